package com.kenai.jbosh;

/**
 * A listener for BOSHClient connection events.
 * BOSHClient连接事件的一个监听器。
 */
public interface BOSHClientConnListener {

    /**
     * Receive notification of an arbitrary {@code BOSHClient} Connection status
     * event.
     *
     * @param ce <code>BOSHClientConnEvent</code> object
     */
    void connectionEvent(final BOSHClientConnEvent ce);

}

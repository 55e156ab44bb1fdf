package com.kenai.jbosh;

/**
 * Listener for BOSH message sent notifications.
 *
 */
public interface BOSHClientRequestListener {

    /**
     * Receive notification of a sent BOSH message.
     *
     * @param event the <code>BOSHMessageEvent</code> object
     */
    void requestSent(final BOSHMessageEvent event);

}

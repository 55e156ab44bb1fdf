package com.kenai.jbosh;

/**
 * Listener for BOSH response received notifications.
 *
 */
public interface BOSHClientResponseListener {

    /**
     * Receive notification of a received BOSH message.
     *
     * @param event the <code>BOSHMessageEvent</code> object
     */
    void responseReceived(final BOSHMessageEvent event);

}

/*
 * Smack connection listener bound to one XmppManager; most callbacks only log. When the connection
 * closes on an error it sets the manager's status to 1 and then disconnects with false, swallowing
 * any failure from that call. After authentication it broadcasts a logged-in action.
 */
package cn.melraro.lib.chat;

import android.content.Intent;
import android.util.Log;

import cn.melraro.lib.utlis.Trace;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class PersistentConnectionListener implements ConnectionListener {

    private final static String LOGTAG = "ChatLog_" + PersistentConnectionListener.class.getSimpleName();

    private final XmppManager xmppManager;

	public PersistentConnectionListener(XmppManager xmppManager) {
        this.xmppManager = xmppManager;
	}


    @Override
    public void connectionClosed() {
        Log.d(LOGTAG + "klwb_time", "connectionClosed()...");
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        Log.d(LOGTAG + "klwb_time", "connectionClosedOnError()...");
        Log.d(LOGTAG + "klwb_time", "connectionClosedOnError()..."+e.getMessage());
        e.printStackTrace();
        // The status is set before disconnect is called, so the manager already reads 1 while
        // disconnect runs.
        xmppManager.setStatus(1);
        try {
            // Exceptions are printed and swallowed so that none escape from this callback back to
            // the connection.
            xmppManager.disconnect(false);
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }

    @Override
    public void reconnectingIn(int seconds) {
        Log.d(LOGTAG, "reconnectingIn()...");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(LOGTAG, "reconnectionFailed()...");
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d(LOGTAG, "reconnectionSuccessful()...");
    }

    @Override
    public void authenticated(XMPPConnection connection) {
        Trace.sysout(LOGTAG + "klwb_time", "authenticated:" + connection.isAuthenticated());
        // Broadcasts only when the connection reports itself authenticated; this intent, unlike
        // the packet broadcasts, is not limited to the app's package.
        if (connection.isAuthenticated()) {
            Intent intent = new Intent("com.talker.client.ACTION_LOGGED");
            xmppManager.getContext().sendBroadcast(intent);
        }

    }

    /**
     * Nothing is done on a plain connect; app-level work waits for authenticated.
     */
    @Override
    public void connected(XMPPConnection connection) {
    }
}

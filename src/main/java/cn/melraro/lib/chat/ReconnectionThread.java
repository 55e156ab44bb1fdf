package cn.melraro.lib.chat;

import android.util.Log;

/**
 * Asks the XmppManager to connect again, waiting longer after each try: 10 s for the first 4
 * tries, then 30 s, 60 s from the 9th, 5 min from the 15th and 10 min from the 22nd, until
 * interrupted.
 */
public class ReconnectionThread extends Thread {

	private static final String LOGTAG = "ReconnectionThread";

	private final XmppManager xmppManager;

	private int waiting;

	ReconnectionThread(XmppManager xmppManager) {
		this.xmppManager = xmppManager;
		this.waiting = 0;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Log.d(LOGTAG, "Trying to reconnect in " + waiting() + " seconds");
				Thread.sleep((long) waiting() * 1000L);
				xmppManager.connect();
				waiting++;
			}
		} catch (InterruptedException e) {
			Log.d(LOGTAG, "reconnection stopped");
		}
	}

	private int waiting() {
		if (waiting > 20) {
			return 600;
		}
		if (waiting > 13) {
			return 300;
		}
		if (waiting > 7) {
			return 60;
		}
		return waiting <= 3 ? 10 : 30;
	}
}

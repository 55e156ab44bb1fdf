// Stand-in for smack-android's SmackAndroid, which Smack 4.0.6 lacks. On a device it set up DNS
// lookups and watched connectivity for Smack; on the JVM that runs the app Smack needs neither, so
// it only keeps the one instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid sInstance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (sInstance == null) {
			sInstance = new SmackAndroid();
		}
		return sInstance;
	}

	public void onDestroy() {
		synchronized (SmackAndroid.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}

// Stand-in for the Weibo SDK's Weibo: the sign-in service. Weibo can't be reached from here, so a
// sign-in always ends cancelled.
package com.weibo.sdk.android;

import android.content.Context;

public class Weibo {

	public static boolean isWifi = false;

	private static Weibo sInstance;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		listener.onCancel();
	}
}

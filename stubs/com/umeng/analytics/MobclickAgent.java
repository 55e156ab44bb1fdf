// Stand-in for Umeng's MobclickAgent (usage statistics and online parameters): counts nothing, and
// no online parameter is set, so each reads as "".
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}

package cn.melraro.lib.imgcache;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	/**
	 * 本应用可用的内存（MB）
	 */
	public static int getMemoryClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}
}

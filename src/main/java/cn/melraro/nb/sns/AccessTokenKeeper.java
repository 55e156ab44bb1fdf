package cn.melraro.nb.sns;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Weibo access token and its expiry time in the app's preferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		pref.edit().putString("token", token.getToken()).putLong("expiresTime", token.getExpiresTime()).commit();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		long expiresTime = pref.getLong("expiresTime", 0);
		// The token keeps the seconds it has left (0: never expires); one that has run out gets a
		// negative count.
		long left = 0;
		if (expiresTime != 0) {
			left = (expiresTime - System.currentTimeMillis()) / 1000;
			if (left == 0) {
				left = -1;
			}
		}
		return new Oauth2AccessToken(pref.getString("token", ""), String.valueOf(left));
	}
}

/*
 * Exposes a static logout hook taking the calling context and a user.
 */
package cn.melraro.nb.utils;

import android.content.Context;

import cn.melraro.nb.data.User;

public class App {
	public static void logout(Context SelfActivity,User mUser) {
	}
}

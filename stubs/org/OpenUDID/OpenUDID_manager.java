// Stand-in for OpenUDID's OpenUDID_manager: a random device id, made once and kept in preferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String sOpenUDID = null;

	/** Reads the kept id, or makes and keeps a new one. */
	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = String.format("%016x", new SecureRandom().nextLong());
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		sOpenUDID = id;
	}

	public static synchronized boolean isInitialized() {
		return sOpenUDID != null;
	}

	/** Null until sync has run. */
	public static synchronized String getOpenUDID() {
		return sOpenUDID;
	}
}

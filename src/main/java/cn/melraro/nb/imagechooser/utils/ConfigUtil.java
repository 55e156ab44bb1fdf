package cn.melraro.nb.imagechooser.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The image chooser's own settings (a preferences file of its own).
 */
public class ConfigUtil {
	private static final String PREFS_NAME = "imagechooser";
	/** Selected images, a comma list (see Util). */
	public static final String C_SELECTED_IMAGES = "selected_images";

	private static ConfigUtil instance;
	private final SharedPreferences mPrefs;

	private ConfigUtil(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized ConfigUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigUtil(context);
		}
		return instance;
	}

	public String get(String key) {
		return mPrefs.getString(key, "");
	}

	public void save(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}
}

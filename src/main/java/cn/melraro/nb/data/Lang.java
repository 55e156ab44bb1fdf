/*
 * Loads lang.json once into static tables and answers lookups from them. The file supplies the
 * ordered language display names, name-to-code values, code-to-name opposite values, and a
 * key-to-integer dictionary. Each public getter calls init first when the table it reads is still
 * null. Each one then returns a fixed default on a miss instead of failing.
 */
package cn.melraro.nb.data;

import android.content.Context;

import cn.melraro.lib.utlis.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lang {

	public enum Countrys {
		China, Tw, Other

	};

	private static String[] lang = null;
	private static JSONObject lang_code = null;
	private static JSONObject opp_lang_code = null;

	private static Map<String, Integer> mLangDictionary = null;

	/**
	 * A null key is treated as "cn"; an unknown key returns -1.
	 */
	public static int getCode(Context context, String lang) {
		if (lang == null) {
			lang = "cn";
		}
		if (mLangDictionary == null) {
			init(context);
		}
		Integer code = mLangDictionary.get(lang);
		if (code == null) {
			return -1;
		}
		return code;
	}

	/**
	 * Scans the dictionary for the first key mapped to the code, so with duplicate values the
	 * map's iteration order decides. Returns "en" when no key matches.
	 */
	public static String getString(Context context, int code) {
		String lang = "en";
		if (mLangDictionary == null) {
			init(context);
		}

		Iterator<Map.Entry<String, Integer>> entries = mLangDictionary
				.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Integer> entry = entries.next();
			if (code == entry.getValue()) {
				lang = entry.getKey();
				break;
			}
		}
		return lang;
	}

	/**
	 * The position indexes the names array directly, so a position outside it throws.
	 */
	public static String getLangCodeBySpinnerPosition(Context context,
			int position) {
		String spinnerName = getLangs(context)[position];
		String languageCode = getLangCodeByName(context, spinnerName);
		return languageCode;
	}

	public static String getDes(Context context, String lang_code) {
		if (opp_lang_code == null) {
			init(context);
		}
		return opp_lang_code.optString(lang_code, "en");
	}

	public static int getPos(Context context, String name) {
		int result = -1;
		if (lang == null) init(context);
		for (int i = 0; i < lang.length; i++) {
			if (lang[i].equals(name)) {
				result = i;
				break;
			}
		}
		return result;
	}

	public static String[] getLangs(Context context) {
		if (lang == null) init(context);
		return lang;
	}

	public static String getLangCodeByName(Context context, String name) {
		if (lang_code == null) init(context);
		// Unknown names fall back to the device's default language code.
		return lang_code.optString(name, Locale.getDefault().getLanguage());
	}

	/**
	 * A JSONException is printed and swallowed; tables assigned before the failure keep their
	 * values and later ones stay null.
	 */
	private static void init(Context context) {
		String langs = Tools.file.getStr(context, "lang.json");
		try {
			JSONObject j = new JSONObject(langs);
			JSONArray names = j.optJSONArray("names");
			lang_code = j.optJSONObject("values");
			opp_lang_code = j.optJSONObject("opposite_values");
			int len = names.length();

			lang = new String[len];
			for (int i = 0; i < len; i++)
				lang[i] = names.getString(i);

			JSONObject dictionary = j.optJSONObject("dictionary");
			JSONArray dictionayr_keys = dictionary.names();
			mLangDictionary = new HashMap<String, Integer>();
			for (int i = 0; i < dictionayr_keys.length(); ++i) {
				String key = dictionayr_keys.optString(i, "en");
				// A dictionary value that is not an integer becomes 4.
				int value = dictionary.optInt(key, 4);
				mLangDictionary.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the default locale's country code, so only exactly "CN" or "TW" map to their own
	 * values.
	 */
	public static Countrys getLocalCountry() {
		String country = Locale.getDefault().getCountry();
		if (country.equals("CN")) {
			return Countrys.China;
		} else if (country.equals("TW")) {
			return Countrys.Tw;
		} else {
			return Countrys.Other;
		}
	}

}

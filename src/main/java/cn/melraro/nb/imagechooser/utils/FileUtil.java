package cn.melraro.nb.imagechooser.utils;

import android.text.TextUtils;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class FileUtil {

	private FileUtil() {
	}

	public static String getFormatFilePath(String path) {
		if (TextUtils.isEmpty(path)) {
			path = "";
		} else {
			if (!path.startsWith("file://")) {
				path = "file://" + path;
			}
		}
		return path;
	}

}

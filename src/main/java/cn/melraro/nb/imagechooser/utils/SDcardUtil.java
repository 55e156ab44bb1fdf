/*
 * Reports whether external storage is mounted with read and write access.
 */
package cn.melraro.nb.imagechooser.utils;

import android.os.Environment;

public class SDcardUtil {
	public static boolean hasExternalStorage() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}

package cn.melraro.lib.utlis;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 存储位置与空间
 */
public class DataStorage {

	/**
	 * 目录不存在时建出来（含上级）
	 */
	public static void ensureDir(String path) {
		if (path == null) return;
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * 可用空间（字节），路径为空或不存在时为 0
	 */
	public static long getUsableSpace(File path) {
		if (path == null || !path.exists()) return 0;
		return path.getUsableSpace();
	}

	public static File getExternalStoragePublicDirectory(String type) {
		return Environment.getExternalStoragePublicDirectory(type);
	}

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	public static File getExternalFileDir(Context context) {
		return context.getExternalFilesDir(null);
	}

	/**
	 * 外部存储已挂载（可读）
	 */
	public static boolean externalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean externalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

package cn.melraro.lib.utlis;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据库文件
 */
public class DBTools {

	/**
	 * 把 assets 中的数据库 dbName 拷到 dbDir 下；已有同名文件时不拷
	 */
	public static void copydb(Context context, String dbDir, String dbName) {
		File dir = new File(dbDir);
		File dbFile = new File(dir, dbName);
		if (dbFile.exists()) return;
		if (!dir.exists()) dir.mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(dbName);
			out = new FileOutputStream(dbFile);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} catch (Exception e) {
			Trace.sysout("copydb failed: " + e.getMessage());
			dbFile.delete();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}
}

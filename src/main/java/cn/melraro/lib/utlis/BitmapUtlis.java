package cn.melraro.lib.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读图片：path 是存在的文件时读文件，否则当作 assets 中的路径（如 cover/a.jpg）
 */
public class BitmapUtlis {

	/**
	 * 读不到时为 null
	 */
	public static Bitmap load(Context context, String path, BitmapFactory.Options options) {
		if (path == null) return null;
		InputStream in = null;
		try {
			in = open(context, path);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Throwable e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * 读出后放进 imageView，读不到时 imageView 不变
	 */
	public static void load(Context context, String path, ImageView imageView,
			BitmapFactory.Options options) {
		Bitmap bm = load(context, path, options);
		if (bm != null && imageView != null) {
			imageView.setImageBitmap(bm);
		}
	}

	/**
	 * 按目标宽高取整倍缩小读入，结果不小于目标
	 */
	public static Bitmap getBitmapFromFileWithWidth(Context context, String path, int width,
			int height) {
		if (path == null) return null;
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = open(context, path);
			BitmapFactory.decodeStream(in, null, opts);
			close(in);
			in = null;

			int sample = 1;
			if (width > 0 && height > 0) {
				while (opts.outWidth / (sample * 2) >= width
						&& opts.outHeight / (sample * 2) >= height) {
					sample *= 2;
				}
			}
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = sample;
			in = open(context, path);
			return BitmapFactory.decodeStream(in, null, decode);
		} catch (Throwable e) {
			return null;
		} finally {
			close(in);
		}
	}

	private static InputStream open(Context context, String path) throws IOException {
		File file = new File(path);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		return context.getAssets().open(path);
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}

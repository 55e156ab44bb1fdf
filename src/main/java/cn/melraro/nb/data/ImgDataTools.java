/*
 * Builds circular-cornered copies of bitmaps, creates an image fetcher sized to the screen and
 * backed by a cache sized from the device memory class, loads bitmaps through BitmapUtlis, and
 * writes images to disk. Files go to a folder under the public Pictures directory (or its temp and
 * shared subfolders), or to the app cache directories. Bitmap-based writers choose a path and then
 * call saveBtimapToFile for the JPEG encoding; path-based writers copy the file bytes unchanged.
 * Every writer returns the written path, or null when nothing was written.
 */
package cn.melraro.nb.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.melraro.lib.imgcache.ImageCache;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.imgcache.ImageFetcher;
import cn.melraro.lib.imgcache.Utils;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.DataStorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImgDataTools {

	/**
	 * Folder name placed under the public Pictures directory; every writer except imgPathForCache
	 * builds its path from it.
	 */
	private static final String Yametei_Pic_Dir = "qinlin";

	/**
	 * The corner radius is half the width, so a 100x100 bitmap becomes a circle and a 100x200 one
	 * becomes a pill with 50 px radius ends.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = bitmap.getWidth() / 2;

		paint.setAntiAlias(true);
		// Starts from fully transparent pixels so everything outside the rounded mask stays
		// transparent in the output.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was drawn, so the grey colour never
		// shows; only its alpha matters.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * The fetcher is sized to the full display, using the width and height in pixels.
	 */
	public static ImageCallback createImgCallBack(Activity context) {
		int w = context.getResources().getDisplayMetrics().widthPixels;
		int h = context.getResources().getDisplayMetrics().heightPixels;

		return new ImageCallback(context, createImgResizer(context, w, h));
	}

	/**
	 * A non-null context must be a FragmentActivity or the cast throws; a null context yields
	 * null.
	 */
	public static ImageFetcher createImgResizer(Context context, int w, int h) {
		ImageFetcher avatar = null;
		if (context != null) {
			ImageCache avatarcache = getCache((FragmentActivity) context);
			avatar = new ImageFetcher(context, w, h);
			avatar.setImageCache(avatarcache);
		}
		return avatar;
	}

	/**
	 * With a memory class of 48, the memory cache gets 48 MB / 6 = 8 MB and the disk cache gets 48
	 * MB. Any failure in findOrCreateCache is swallowed and null is returned.
	 */
	public static ImageCache getCache(FragmentActivity context) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				"thumbs"); // 图片缓存文件
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(context)
				/ 6;
		cacheParams.diskCacheSize = 1024 * 1024 * Utils
				.getMemoryClass(context);
		cacheParams.compressQuality = 50;
		cacheParams.clearDiskCacheOnStart = true;
		ImageCache avatarcache = null;
		try {
			avatarcache = ImageCache.findOrCreateCache(context, cacheParams);
		} catch (Exception e) {
		}
		return avatarcache;
	}

	public static Bitmap load(Context context, String rpath) {
		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		// ARGB_8888 keeps an alpha channel at 4 bytes per pixel.
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return BitmapUtlis.load(context, rpath, mOptions);
	}

	public static void load(Context context, String rpath, ImageView imageView) {
		BitmapUtlis.load(context, rpath, imageView, null);
	}

	/**
	 * Only the directory is created; the returned file path does not exist until a caller writes
	 * it.
	 */
	public static String imgPathForTemp(String imgName) {
		String dirpath = DataStorage.getExternalStoragePublicDirectory("Pictures/")
				+ "/" + Yametei_Pic_Dir + "/temp/";
		String fistimgpath = dirpath + imgName;
		DataStorage.ensureDir(dirpath);
		return fistimgpath;
	}

	/**
	 * Copies the file's bytes without re-encoding, overwriting any file of the same name; any
	 * exception gives null.
	 */
	public static String imgPathToPublicPicturesDir(String imgPath,
			String imgName) {
		String dirpath = DataStorage.getExternalStoragePublicDirectory("Pictures/")
				+ "/" + Yametei_Pic_Dir + "/";
		String writeimgPath = dirpath + imgName;
		DataStorage.ensureDir(dirpath);
		InputStream inStream = null;
		OutputStream fs = null;
		try {
			inStream = new FileInputStream(imgPath);
			fs = new FileOutputStream(writeimgPath);
			int byteread = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) > 0) {
				fs.write(buffer, 0, byteread);
			}
			// Closing here makes the copy complete before the path is returned; the finally block
			// closes the streams again, ignoring errors.
			inStream.close();
			fs.close();
			return writeimgPath;
		} catch (Exception e) {

		} finally {
			closeQuietly(inStream);
			closeQuietly(fs);
		}
		return null;
	}

	public static String imgPathToPublicPicturesDir(Bitmap bitmap,
			String imgName) {
		String writeimgPath = null;
		long imgsize = bitmap.getRowBytes();

		File externalpath = DataStorage.getExternalStoragePublicDirectory("Pictures/");
		long externalfreesize = DataStorage.getUsableSpace(externalpath);
		// The free space must be at least twice the bitmap's row byte count; otherwise the path
		// stays null and nothing is written.
		if (externalfreesize >= 2 * imgsize) {
			DataStorage.ensureDir(externalpath.getAbsolutePath() + "/" + Yametei_Pic_Dir + "/");
			writeimgPath = externalpath.getAbsolutePath() + "/"
					+ Yametei_Pic_Dir + "/" + imgName;
		}

		if (!TextUtils.isEmpty(writeimgPath)) {
			boolean success = saveBtimapToFile(bitmap, writeimgPath, 80);
			if (!success) {
				writeimgPath = null;
			}
		}
		return writeimgPath;
	}

	/**
	 * The internal cache directory is preferred; the external cache is used only when its free
	 * space strictly exceeds twice the row byte count.
	 */
	public static String imgPathForCache(Context context, Bitmap bitmap,
			String imgName) {
		String writeimgPath = null;
		long imgsize = bitmap.getRowBytes();
		File innerpath = context.getCacheDir();
		long innerfreesize = DataStorage.getUsableSpace(innerpath);

		File externalpath = DataStorage.getExternalCacheDir(context);
		long externalfreesize = DataStorage.getUsableSpace(externalpath);
		if (context != null && innerfreesize >= 2 * imgsize) {
			writeimgPath = innerpath.getAbsolutePath() + "/" + imgName;
		} else if (externalfreesize > 2 * imgsize) {
			writeimgPath = externalpath.getAbsolutePath() + "/" + imgName;
		}

		if (!TextUtils.isEmpty(writeimgPath)) {
			boolean success = saveBtimapToFile(bitmap, writeimgPath, 80);
			if (!success) {
				writeimgPath = null;
			}
		}
		return writeimgPath;
	}

	/**
	 * Same byte copy as the path-based imgPathToPublicPicturesDir, but into the shared subfolder.
	 */
	public static String copyImgToWX(String imgPath, String wxImgName) {
		String dirpath = DataStorage.getExternalStoragePublicDirectory("Pictures/")
				+ "/" + Yametei_Pic_Dir + "/shared/";
		String fistimgpath = dirpath + wxImgName;
		DataStorage.ensureDir(dirpath);
		InputStream inStream = null;
		OutputStream fs = null;
		try {
			inStream = new FileInputStream(imgPath);
			fs = new FileOutputStream(fistimgpath);
			int byteread = 0;
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer)) > 0) {
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
			return fistimgpath;
		} catch (Exception e) {

		} finally {
			closeQuietly(inStream);
			closeQuietly(fs);
		}
		return null;
	}

	/**
	 * Writes without checking free space first; null is returned when the save fails.
	 */
	public static String imgPathShareToWX(Bitmap bitmap, String imgName) {
		String dirpath = DataStorage.getExternalStoragePublicDirectory("Pictures/")
				+ "/" + Yametei_Pic_Dir + "/shared/";
		String writeimgPath = dirpath + imgName;
		DataStorage.ensureDir(dirpath);
		boolean success = saveBtimapToFile(bitmap, writeimgPath, 80);
		if (!success) {
			writeimgPath = null;
		}
		return writeimgPath;
	}

	/**
	 * Returns true whether or not the file existed and whatever delete returned; false only when
	 * an exception is thrown, such as the NullPointerException from a null path.
	 */
	public static boolean deleteBitmap(String path) {
		boolean result = false;
		try {
			File imagefile = new File(path);
			if (imagefile.exists()) {
				imagefile.delete();
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Encodes the whole bitmap as JPEG in memory, then copies it one byte at a time to the file.
	 * Quality ranges from 0 to 100, and the callers here pass 80. Returns true only if both the
	 * write and the closes succeed.
	 */
	public static boolean saveBtimapToFile(Bitmap dstbmp, String filepath,
			int quality) {
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		boolean result = false;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(filepath));

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			dstbmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			bis = new BufferedInputStream(new ByteArrayInputStream(baos.toByteArray()));
			int i;
			while ((i = bis.read()) != -1) {
				bos.write(i);
			}
			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			// a failed close (e.g. flushing the output) counts as a failed save
			try {
				bos.close();
				bis.close();
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Ignores null and any exception from close, so it can run in finally blocks after streams
	 * were already closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

}

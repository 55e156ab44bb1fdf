/*
 * Builds directory paths under the external storage root, and saves, moves, loads and downsamples
 * image files. Every directory getter makes sure its folder exists before returning it, and the
 * cache getters also place a .nomedia entry there. getPathByKey spreads cache files over two
 * levels of subfolders named from the first four characters of the key. The thumbnail methods read
 * only the image bounds and derive a target width. They pass it to saveBitmapForBig, which decodes
 * at a reduced sample size and writes through saveBitmap after a free-space check.
 */
package cn.melraro.nb.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.DataStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class QFile {

	private static String root = "/qinlin/";

	public static String getRoot() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ root + "melraro/";
		DataStorage.ensureDir(path);
		return path;
	}

	/**
	 * Creates .nomedia inside path as a directory via mkdirs and marks it read-only. If anything
	 * of that name already exists, it is left untouched. path must end with a slash, since the
	 * name is appended without a separator.
	 */
	private static void mkNoMediaDir(String path) {
		File dirFile = new File(path + ".nomedia");
		if (!dirFile.exists()) {
			dirFile.mkdirs();
			dirFile.setReadOnly();
		}
	}

	public static String getCameraDir() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ root + "melraro/Camera/";
		DataStorage.ensureDir(path);
		return path;
	}

	public static String getCacheDir() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ root + "melraro/Cache/";
		DataStorage.ensureDir(path);
		mkNoMediaDir(path);
		return path;
	}

	public static String getCacheTemp() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ root + "melraro/Cache/temp/";
		DataStorage.ensureDir(path);
		mkNoMediaDir(path);
		return path;
	}

	public static String getCacheImageDir() {
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ root + "melraro/Cache/image/";
		DataStorage.ensureDir(path);
		mkNoMediaDir(path);
		return path;
	}

	/**
	 * Drops any query part after '?', then builds Cache/xx/yy/ from the first four characters and
	 * creates those folders. For big keys the extension stays; otherwise everything from the last
	 * '.' is cut. Example: "abcdef.jpg?v=2" gives Cache/ab/cd/abcdef.jpg when big and
	 * Cache/ab/cd/abcdef when not. Keys shorter than four characters after trimming throw
	 * StringIndexOutOfBoundsException.
	 */
	public static String getPathByKey(String key, boolean big) {

		int pos = key.indexOf("?");
		key = (pos != -1 ? key.substring(0, pos) : key);

		String path = "";
		if (big) {
			String pre = key.substring(0, 2);
			String inter = key.substring(2, 4);
			path = getCacheDir() + pre + "/" + inter + "/";
			DataStorage.ensureDir(path);
			mkNoMediaDir(path);
			path += key;
		} else {
			int endPos = key.lastIndexOf(".");
			key = (endPos != -1 ? key.substring(0, endPos) : key);
			String pre = key.substring(0, 2);
			String inter = key.substring(2, 4);
			path = getCacheDir() + pre + "/" + inter + "/";
			DataStorage.ensureDir(path);
			mkNoMediaDir(path);
			path += key;
		}
		return path;
	}

	/**
	 * Returns false when the source is missing or is a directory; otherwise returns the result of
	 * File.renameTo, which can also be false.
	 */
	public static boolean moveFile(String srcFileName, String destFileName) {
		File file = new File(srcFileName);
		if (file.exists() && file.isFile()) {
			return file.renameTo(new File(destFileName));
		} else {
			return false;
		}
	}

	/**
	 * Writes only when the usable space of the cache folder is at least twice getRowBytes(),
	 * saving at quality 80 through ImgDataTools. Returns false for a null bitmap or too little
	 * space, and otherwise returns the result of ImgDataTools.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String filePath) {
		boolean result = false;
		if (bitmap != null) {
			long bitmapSize = bitmap.getRowBytes();
			File tmp = new File(getCacheDir());
			long availSize = DataStorage.getUsableSpace(tmp);
			if (availSize >= 2 * bitmapSize) {
				result = ImgDataTools.saveBtimapToFile(bitmap, filePath, 80);
			}
		}
		return result;
	}

	public static Bitmap getBitmapByPath(Context context, String thumpath) {

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		Bitmap bm = BitmapUtlis.load(context, thumpath, mOptions);
		return bm;
	}

	/**
	 * Copies the content at uri into path in 1 KB chunks and returns path. If opening, reading or
	 * writing throws, it returns null, and a partly written file may remain at path.
	 */
	public static String saveBitmap(Context context, Uri uri, String path) {
		OutputStream fosto = null;
		InputStream fosfrom = null;
		String saveName = path;
		int byteread = 0;
		try {
			fosfrom = context.getContentResolver().openInputStream(uri);
			fosto = new FileOutputStream(path);

			byte bt[] = new byte[1024];
			while ((byteread = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, byteread);
			}
			fosfrom.close();
			fosto.close();

		} catch (Exception e) {
			saveName = null;
		} finally {
			try {
				if (fosfrom != null) {
					fosfrom.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fosto != null) {
					fosto.close();
				}
			} catch (Exception e) {
			}
		}
		return saveName;
	}

	public static void saveThumbnail(Context context, String srcPath,
			String desPath, int shortEdgeLength) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);

		int imgW = options.outWidth;
		int imgH = options.outHeight;
		int thumbnailWdith = getThumbnailWdith(shortEdgeLength, imgH, imgW);
		saveBitmapForBig(context, srcPath, desPath, thumbnailWdith,
				thumbnailWdith);
	}

	/**
	 * Portrait or square images keep shortEdgeLength; landscape images scale it by width over
	 * height. Example: 200 for an 800x600 image gives 200*800/600 = 266 after integer division. An
	 * imgH of 0 with a wider image throws ArithmeticException.
	 */
	public static int getThumbnailWdith(int shortEdgeLength, int imgH, int imgW) {
		int tw;

		tw = shortEdgeLength;
		// 照片是横拍的
		if (imgW > imgH) {
			tw = shortEdgeLength * imgW / imgH;
		}
		return tw;
	}

	public static void saveThumbnailForChat(Context context, String srcPath,
			String desPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);

		int imgW = options.outWidth;
		int imgH = options.outHeight;
		// 设为屏幕的16%
		int mScreenW = context.getResources().getDisplayMetrics().widthPixels;
		int tw = getThumbnailWidth(imgW, imgH, mScreenW);
		saveBitmapForBig(context, srcPath, desPath, tw, tw);
	}

	/**
	 * The base width is 16% of the screen width; landscape or square images divide it by 0.618.
	 * Example: a 1080 px screen gives 172, then 172/0.618 = 278 for a landscape image.
	 */
	public static int getThumbnailWidth(int imgW, int imgH, int mScreenW) {
		int tw;
		tw = mScreenW * 16 / 100;
		// 照片是横排的
		if (imgW >= imgH) {
			tw = (int) (tw / 0.618);
		}
		return tw;
	}

	/**
	 * Decodes twice: first only the bounds, to pick inSampleSize, then the pixels. If the second
	 * decode yields null, saveBitmap returns false and nothing is reported to the caller.
	 */
	public static void saveBitmapForBig(Context context, String srcPath,
			String desPath, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);

		options.inSampleSize = calculateInSampleSize(options, reqW, reqH);
		options.inJustDecodeBounds = false;
		Bitmap bitmap1 = BitmapFactory.decodeFile(srcPath, options);

		QFile.saveBitmap(bitmap1, desPath);
	}

	private static int calculateInSampleSize2(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight ;
		final int width = options.outWidth ;
		int realheight = height * reqWidth / width;
		options.outHeight = realheight;
		options.outWidth = reqWidth;

		return width / reqWidth;
	}

	/**
	 * Keeps the aspect ratio: realHeight is the height scaled to reqWidth. Example: 4000x3000 at
	 * reqWidth 500 gives realHeight 375 and round(3000/375) = 8. Then 12,000,000/64 = 187,500
	 * equals the 500*375 cap, so 8 is returned. Images no wider than reqWidth return 1.
	 */
	private static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight ;
		int width = options.outWidth ;
		// Zero dimensions, as left by a failed bounds decode, become 1x1. This avoids dividing by
		// zero and yields a sample size of 1 for any positive reqWidth.
		if (width == 0 || height == 0) {
			width = 1;
			height = 1;
		}
		int realHeight = height * reqWidth / width;

		int inSampleSize = 1;

		if (height > realHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			if (width > height) {
				inSampleSize = Math.round((float) height/ realHeight);
			} else {
				inSampleSize = Math.round((float) width / reqWidth);
			}
			// Images with a strange aspect ratio may still have too many
			// pixels, so keep increasing inSampleSize until the sampled
			// size fits the requested pixel count.
			float totalPixels = width * height;

			float totalReqPixelsCap = (reqWidth) * (realHeight );

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++ ;
			}
		}
		return inSampleSize;
	}

}

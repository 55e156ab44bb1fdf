package cn.melraro.lib.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import cn.melraro.lib.utlis.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 两级图片缓存：内存(LRU) + 应用缓存目录下的文件。同名(uniqueName)的缓存在进程内只建一次。
 */
public class ImageCache {

	public static class ImageCacheParams {
		public String uniqueName;
		/** 内存缓存大小（字节） */
		public int memCacheSize = 5 * 1024 * 1024;
		/** 磁盘缓存大小（字节） */
		public int diskCacheSize = 10 * 1024 * 1024;
		/** 存盘时的 JPEG 质量 */
		public int compressQuality = 70;
		/** 建缓存时先清空磁盘缓存 */
		public boolean clearDiskCacheOnStart = false;

		public ImageCacheParams(String uniqueName) {
			this.uniqueName = uniqueName;
		}
	}

	private static final Map<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

	private final ImageCacheParams mParams;
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskDir;

	private ImageCache(Context context, ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		mDiskDir = new File(context.getCacheDir(), params.uniqueName);
		if (params.clearDiskCacheOnStart) {
			clearDiskCache();
		}
		mDiskDir.mkdirs();
	}

	public static ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams params) {
		synchronized (sCaches) {
			ImageCache cache = sCaches.get(params.uniqueName);
			if (cache == null) {
				cache = new ImageCache(activity.getApplicationContext(), params);
				sCaches.put(params.uniqueName, cache);
			}
			return cache;
		}
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url == null || bitmap == null) return;
		if (mMemoryCache.get(url) == null) {
			mMemoryCache.put(url, bitmap);
		}
		File file = diskFile(url);
		if (file.exists()) return;
		synchronized (this) {
			OutputStream out = null;
			try {
				mDiskDir.mkdirs();
				out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, mParams.compressQuality, out);
			} catch (Exception e) {
				file.delete();
			} finally {
				try {
					if (out != null) out.close();
				} catch (Exception e) {
				}
			}
			trimDiskCache();
		}
	}

	public Bitmap getBitmapFromMemCache(String url) {
		if (url == null) return null;
		Bitmap bm = mMemoryCache.get(url);
		if (bm != null && bm.isRecycled()) {
			mMemoryCache.remove(url);
			return null;
		}
		return bm;
	}

	public Bitmap getBitmapFromDiskCache(String url) {
		if (url == null) return null;
		File file = diskFile(url);
		if (!file.exists()) return null;
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bm != null) {
			file.setLastModified(System.currentTimeMillis());
			mMemoryCache.put(url, bm);
		}
		return bm;
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
		clearDiskCache();
	}

	private void clearDiskCache() {
		File[] files = mDiskDir.listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * 超过 diskCacheSize 时从最久未用的文件删起
	 */
	private void trimDiskCache() {
		File[] files = mDiskDir.listFiles();
		if (files == null) return;
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		if (total <= mParams.diskCacheSize) return;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (File f : files) {
			if (total <= mParams.diskCacheSize) break;
			total -= f.length();
			f.delete();
		}
	}

	private File diskFile(String url) {
		return new File(mDiskDir, Tools.MD5.toMd5(url.getBytes()));
	}
}

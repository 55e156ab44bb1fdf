package cn.melraro.lib.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.melraro.lib.utlis.BitmapUtlis;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载图片并缩到不大于所需宽高（按 2 的幂缩小），结果放进 ImageCache
 */
public class ImageFetcher {

	private final Context mContext;
	private final int mImageWidth;
	private final int mImageHeight;
	private ImageCache mImageCache;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mContext = context.getApplicationContext();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * 先查缓存，再下载（非 http 地址当作本地文件或 assets 路径）；失败时为 null。在后台线程调用。
	 */
	public Bitmap fetch(String url) {
		if (url == null || url.length() == 0) return null;
		Bitmap bitmap = null;
		if (mImageCache != null) {
			bitmap = mImageCache.getBitmapFromMemCache(url);
			if (bitmap == null) bitmap = mImageCache.getBitmapFromDiskCache(url);
			if (bitmap != null) return bitmap;
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			byte[] data = download(url);
			if (data != null) bitmap = decode(data);
		} else {
			bitmap = BitmapUtlis.getBitmapFromFileWithWidth(mContext, url, mImageWidth, mImageHeight);
		}
		if (bitmap != null && mImageCache != null) {
			mImageCache.addBitmapToCache(url, bitmap);
		}
		return bitmap;
	}

	private Bitmap decode(byte[] data) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		if (mImageWidth > 0 && mImageHeight > 0) {
			while (opts.outWidth / sample > mImageWidth || opts.outHeight / sample > mImageHeight) {
				sample *= 2;
			}
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, decode);
	}

	private byte[] download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
			if (conn != null) conn.disconnect();
		}
	}
}

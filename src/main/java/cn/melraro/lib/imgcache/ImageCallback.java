package cn.melraro.lib.imgcache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.melraro.lib.utlis.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 异步加载网络图片：交给 ICallback，或直接放进 ImageView（加载中显示 setLoadingImage 的图）
 */
public class ImageCallback {

	private final Activity mActivity;
	private final ImageFetcher mFetcher;
	private int mLoadingImage = 0;
	/** 每个 ImageView 最后一次要显示的地址，列表复用时旧的结果不再放进去 */
	private final Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();
	/** 还在加载中的任务 */
	private static final Set<LoadTask> sRunning = new HashSet<LoadTask>();

	public ImageCallback(Activity activity, ImageFetcher fetcher) {
		mActivity = activity;
		mFetcher = fetcher;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/**
	 * 内存中已有时立即回调 onPostExecute 并返回 null，否则返回加载任务
	 */
	public AsyncTask<String, Integer, Bitmap> loadImage(String url, ICallback callback) {
		return loadImage(url, null, callback);
	}

	public AsyncTask<String, Integer, Bitmap> loadImage(String url, ImageView imageView,
			ICallback callback) {
		if (imageView != null) {
			mViewUrls.put(imageView, url);
		}
		Bitmap cached = null;
		if (mFetcher != null && mFetcher.getImageCache() != null) {
			cached = mFetcher.getImageCache().getBitmapFromMemCache(url);
		}
		if (cached != null) {
			if (imageView != null) imageView.setImageBitmap(cached);
			if (callback != null) callback.onPostExecute(cached);
			return null;
		}
		if (imageView != null && mLoadingImage != 0) {
			imageView.setImageResource(mLoadingImage);
		}
		LoadTask task = new LoadTask(url, imageView, callback);
		synchronized (sRunning) {
			sRunning.add(task);
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		return task;
	}

	/**
	 * 取消地址为 url 的加载（imageView 不为 null 时只取消放进它的那些），有取消的返回 true
	 */
	public static boolean callbackcancelPotentialWork(String url, ImageView imageView) {
		List<LoadTask> cancelled = new ArrayList<LoadTask>();
		synchronized (sRunning) {
			for (LoadTask task : sRunning) {
				if (task.mUrl != null && task.mUrl.equals(url)
						&& (imageView == null || task.mViewRef.get() == imageView)) {
					cancelled.add(task);
				}
			}
			sRunning.removeAll(cancelled);
		}
		for (LoadTask task : cancelled) {
			task.cancel(true);
		}
		return !cancelled.isEmpty();
	}

	/**
	 * 把 url 下载到缓存目录中的文件（同步，在后台线程调用），失败时为 null。
	 * callback 不为 null 时收到下载进度（百分比）。
	 */
	public static File downloadBitmap(Context context, String url, ICallback callback) {
		File dir = context.getExternalCacheDir();
		if (dir == null) dir = context.getCacheDir();
		dir = new File(dir, "download");
		dir.mkdirs();
		File file = new File(dir, Tools.MD5.toMd5(url.getBytes()));
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			int total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			long done = 0;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				done += n;
				if (callback != null && total > 0) {
					callback.onProgressUpdate((int) (done * 100 / total));
				}
			}
			out.flush();
			return file;
		} catch (Exception e) {
			file.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
			if (conn != null) conn.disconnect();
		}
	}

	private class LoadTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> mViewRef;
		private final ICallback mCallback;
		private final String mUrl;

		LoadTask(String url, ImageView imageView, ICallback callback) {
			mUrl = url;
			mViewRef = new WeakReference<ImageView>(imageView);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (mCallback != null) mCallback.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			if (mFetcher == null || isCancelled()) return null;
			return mFetcher.fetch(mUrl);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mCallback != null) mCallback.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			done();
			if (mCallback != null) mCallback.onCancelled();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			done();
			ImageView view = mViewRef.get();
			if (view != null && bitmap != null && mUrl != null && mUrl.equals(mViewUrls.get(view))) {
				view.setImageBitmap(bitmap);
			}
			if (mCallback != null) mCallback.onPostExecute(bitmap);
		}

		private void done() {
			synchronized (sRunning) {
				sRunning.remove(this);
			}
		}
	}
}

package cn.melraro.lib.imgcache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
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
		LoadTask task = new LoadTask(imageView, callback);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		return task;
	}

	private class LoadTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> mViewRef;
		private final ICallback mCallback;
		private String mUrl;

		LoadTask(ImageView imageView, ICallback callback) {
			mViewRef = new WeakReference<ImageView>(imageView);
			mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (mCallback != null) mCallback.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mUrl = params[0];
			if (mFetcher == null || isCancelled()) return null;
			return mFetcher.fetch(mUrl);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (mCallback != null) mCallback.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			if (mCallback != null) mCallback.onCancelled();
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView view = mViewRef.get();
			if (view != null && bitmap != null && mUrl != null && mUrl.equals(mViewUrls.get(view))) {
				view.setImageBitmap(bitmap);
			}
			if (mCallback != null) mCallback.onPostExecute(bitmap);
		}
	}
}

package cn.melraro.lib.imgcache;

import android.graphics.Bitmap;

/**
 * 图片加载的各个阶段，在主线程回调；加载失败时 onPostExecute 收到 null
 */
public interface ICallback {

	public void onPreExecute();

	public void onProgressUpdate(Integer... values);

	public void onCancelled();

	public void onPostExecute(Bitmap bitmap);
}

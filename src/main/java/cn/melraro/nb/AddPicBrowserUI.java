/*
 * Shows one image by key. onCreate draws the cached thumbnail from QFile if it exists, then
 * fetches the original from RestClient's URL through the image callback, hiding the progress bar
 * and fading the bitmap in when it arrives. Tapping the loaded image finishes; the right button
 * returns RESULT_OK with OPERATION set to DELETE, and the left button just finishes.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.view.TouchImageView;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.http.RestClient;

import java.io.File;

import roboguice.inject.InjectView;

/**
 * 图片浏览器
 */
public class AddPicBrowserUI extends BaseActivity implements View.OnClickListener {
	public static final String KEY = "imgkey";
	@InjectView(R.id.left_button) View mLeft;
	@InjectView(R.id.right_button) View mRight;
	@InjectView(R.id.snoop) TouchImageView mImg;
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	private ImageCallback mImgCallback;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 0:
				mProgress.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};
	private static final int FADE_IN_TIME = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addpicbrowserui);

		mImgCallback = ImgDataTools.createImgCallBack(this);
		String key = getIntent().getStringExtra(KEY);
		// With an empty or missing key nothing is loaded and the progress bar stays visible, but
		// both buttons still work.
		if (!TextUtils.isEmpty(key)) {
			String thumpath = QFile.getPathByKey(key, true);
			File file = new File(thumpath);
			if (file.exists()) {
				mImg.setImageBitmap(QFile.getBitmapByPath(
						getApplicationContext(), thumpath));
			}
			String url = RestClient.getOriginationUrl(this, key, null);
			mImgCallback.loadImage(url, new ICallback() {
				@Override
				public void onProgressUpdate(Integer... values) {

				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute(Bitmap bitmap) {
					// The bar is hidden even for a null bitmap, leaving the thumbnail, or an empty
					// view, in place.
					mProgress.setVisibility(View.GONE);
					if (bitmap != null) {
						setImageBitmap(mImg, bitmap);
						// Tap-to-close and the 4x zoom limit are set only after the full image has
						// arrived.
						mImg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						mImg.setMaxZoom(4f);
					}
				}

				@Override
				public void onCancelled() {

				}
			});
		}

		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
	}

	/** 使用透明的方式加载加载图片 */
	private void setImageBitmap(final ImageView imageView, final Bitmap bitmap) {
		// Use TransitionDrawable to fade in
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(this.getResources().getColor(android.R.color.white)),
				new BitmapDrawable(this.getResources(), bitmap) });
		// A white layer fades into the bitmap over FADE_IN_TIME, 200 ms.
		imageView.setImageDrawable(td);
		td.startTransition(FADE_IN_TIME);
	}
	
	public static final int DELETE = 100;
	public static final int PREVIEW_OR_DELETE = 210;
	public static final String OPERATION = "操作";
	public static final int NONE = 0;
	
	@Override
	public void onClick(View v) {
		if (v == mRight) {//删除
			
			Intent data = new Intent();
			// The caller reads the OPERATION extra, which is 100 for a delete request.
			data.putExtra(OPERATION, DELETE);
			setResult(RESULT_OK, data);
			finish();			
		} else if (v == mLeft) {
			finish();
		}
	}
}

/*
 * Shows a transparent prompt telling the current user they have not passed community identity
 * verification and so cannot join. onCreate wires the clicks, renders the message with emoticons
 * and scales the illustration, then requests the current user's info by user name. Tapping the
 * background removes the prompt. The update button opens BeforeAuthedActivity and then removes the
 * prompt. startAflash is the static entry point, and Param is a serializable carrier for display
 * content and a result string.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.activityv2.RoboSherlockActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_flash)
public class FlashActivity extends RoboSherlockActivity implements
		View.OnClickListener {
	public static final String PARAM = "参数";
	public static final String TABH ="高度";
	private Api.userGet mApi;
	@InjectView(R.id.root)
	LinearLayout mRoot;
	@InjectView(R.id.button1)
	Button mRefresh;
	@InjectView(R.id.button2)
	Button mUpdate;
	@InjectView(R.id.mengban)
	View mMengban;

	@InjectView(R.id.textView1)
	TextView mDes;
	@InjectView(R.id.imageView1)
	ImageView mXiaona;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, which sets the annotated content view and
		// injects the fields, so the transparent style is in place when the views inflate.
		this.setTheme(R.style.Theme_DEMO_transparent);
		super.onCreate(savedInstanceState);
		// The injected views are usable only after super.onCreate has run.
		mRoot.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
		String des = "主人！<br/>您还没通过小区身份认证<br/>不能加入小区哟[依依不舍]<br/>邻居们很注重安全隐私的[好棒]";
		// Bracketed emoticon tokens in the text are turned into images by EmotionProvider, and the
		// br tags become line breaks.
		Spanned ssb = EmotionProvider.toHtml(des, this, mDes, 70);
		
		mDes.setText(ssb);
		Tools.ui.fitViewByWidth(getApplicationContext(), mXiaona, 260.0, 300.0,
				640.0);
		// Any exception while building the request is logged, and the prompt still shows.
		try {
			requestUserInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference, since each one is a distinct injected field.
		if (mRoot == v) {
			Tools.activityhelper.remove(this);

		} else if (v == mRefresh) {

		} else if (v == mUpdate) {
			//跳转到认证页面
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), BeforeAuthedActivity.class);
			startActivity(intent);
			//关闭提示
			Tools.activityhelper.remove(this);
		}
	}

	/**
	 * 获取当前用户信息
	 */

	private void requestUserInfo() {

		User mUser = User.getCurrentUser(this);

		final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				// The response body is parsed into mApi, replacing any earlier result.
				mApi = Api.userGet_api(getApplicationContext(), content);
				// TODO 处理错误信息
				int result = mApi.result;

			}

			@Override
			public void onFinish() {
			}

		};
		String url = "/qinqin/userGet";

		RequestParams params = new RequestParams();

		params.put("userName", mUser.getUserName());
		// Sends a GET to the userGet path with the current user's userName.
		RestClient.get(this, url, params, responseHandler);
	}

	/**
	 * Rewrites the target class of the caller's intent, so any extras already on it are carried
	 * into this activity.
	 */
	public static void startAflash(Context c, Intent intent) {

		intent.setClass(c, FlashActivity.class);
		c.startActivity(intent);
	}

	/**
	 * Fields default to empty strings and -1, so getters return non-null text unless a setter
	 * stores null.
	 */
	public static class Param implements Serializable {
		private static final long serialVersionUID = -8011136960260865162L;

		/**
		 * 主要显示的文字、图片、图片url
		 * 
		 */

		private String mShowContent = "";
		private int mShowResource = -1;
		private String mShowResourceUrl = "";

		public String getShowContent() {
			return mShowContent;
		}

		public void setShowContent(String showContent) {
			this.mShowContent = showContent;
		}

		public int getShowResource() {
			return mShowResource;
		}

		public void setShowResource(int showResource) {
			this.mShowResource = showResource;
		}

		public String getShowResourceUrl() {
			return mShowResourceUrl;
		}

		public void setShowResourceUrl(String showResourceUrl) {
			this.mShowResourceUrl = showResourceUrl;
		}

		/**
		 * 结果
		 */

		private String mResult = "";

		public String getResult() {
			return mResult;
		}

		public void setResult(String result) {
			this.mResult = result;
		}

	}

}

package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.melraro.lib.utlis.EncryUtil;
import cn.melraro.nb.data.TalkerNews;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 简单的flash播放器
 */
@ContentView(R.layout.act_flashplay)
public class ActFlashPlay extends BaseActivity {

	@InjectView(R.id.main_content) 
	FrameLayout mContentView;
	
	@InjectView(R.id.fullscreen_custom_content) 
	FrameLayout mFullscreenContainer;//这个虚拟出来的布局容器，用来增加全屏效果   
	@InjectView(R.id.webview_player) WebView mWebView;

	private View mCustomView = null;

	private String importUrl;

	private Serializable importModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The chrome and page clients are installed here, before loadUrl runs, so the first load
		// already uses them.
		initWebView();
		// 开启硬件加速
		if (getPhoneAndroidSDK() >= 14) {
			// getPhoneAndroidSDK returns 0 when parsing fails, so in that case acceleration stays
			// off.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		importUrl = getIntent().getStringExtra("importUrl");
		importModel = getIntent().getSerializableExtra("importModel");
		mWebView.getSettings().setUserAgentString("melraro");
		mWebView.loadUrl(importUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The drawable resource id doubles as the menu item id, and onOptionsItemSelected compares
		// against the same value.
		menu.add(0, R.drawable.ic_group_plus, 0, "告诉朋友").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.drawable.ic_group_plus) {
			// With no model, the raw URL is shared as text. A model of any other type than
			// TalkerNewContent makes the item do nothing.
			if (importModel == null) {
				// 分享功能
				String content = importUrl;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(shareIntent, "告诉朋友"));
			} else {
				if(importModel instanceof TalkerNews.TalkerNewContent) {
					final TalkerNews.TalkerNewContent tnc = ((TalkerNews.TalkerNewContent) importModel);
					Dialog dialog = new AlertDialog.Builder(ActFlashPlay.this)
							.setTitle("微信分享")
							.setItems(R.array.share,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
												int which) {
											// which is the index picked from R.array.share: 0
											// builds the session scene and 1 the timeline scene;
											// any other index does nothing.
											switch (which) {
											case 0:
												// Each field is passed through EncryUtil.encode. The
												// transaction is sscId, an underscore and the
												// current millis, so sscId 42 at 12345 ms gives
												// "42_12345", distinct per share.
												String mUrl = "qinlin://cn.qinlin.wechatv2?ttype=2&scene="
														+ "session"
														+ "&title="
														+ EncryUtil.encode(tnc.title)
														+ "&url="
														+ EncryUtil.encode(tnc.url)
														+ "&text="
														+ EncryUtil.encode(tnc.description)
														+ "&imageurl="
														+ EncryUtil.encode(tnc.image)
														+ "&description="
														+ EncryUtil.encode(tnc.description)
														+ "&transaction="
														+ tnc.sscId + "_"
														+ System.currentTimeMillis();
												Uri uri = Uri.parse(mUrl);
												Intent intent = new Intent(
														Intent.ACTION_VIEW, uri);
												intent.addCategory(Intent.CATEGORY_BROWSABLE);
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												// setClass makes the intent explicit, so
												// CSUrlActivity receives the URI instead of whatever
												// app resolves the scheme.
												intent.setClass(getApplicationContext(),
														CSUrlActivity.class);
												startActivity(intent);
												break;
											case 1:
												String mUrl1 = "qinlin://cn.qinlin.wechatv2?ttype=2&scene="
														+ "timeline"
														+ "&title="
														+ EncryUtil.encode(tnc.title)
														+ "&url="
														+ EncryUtil.encode(tnc.url)
														+ "&text="
														+ EncryUtil.encode(tnc.description)
														+ "&imageurl="
														+ EncryUtil.encode(tnc.image)
														+ "&description="
														+ EncryUtil.encode(tnc.description)
														+ "&transaction="
														+ tnc.sscId
														+ "_"
														+ System
																.currentTimeMillis();
												Uri uri1 = Uri.parse(mUrl1);
												Intent intent1 = new Intent(
														Intent.ACTION_VIEW, uri1);
												intent1.addCategory(Intent.CATEGORY_BROWSABLE);
												intent1.addCategory(Intent.CATEGORY_DEFAULT);
												intent1.setClass(
														getApplicationContext(),
														CSUrlActivity.class);
												startActivity(intent1);
												break;

											default:
												break;
											}
										}
									}).create();
					dialog.show();

				}
			}
		}

		// The super result is returned whether or not the item was handled here.
		return super.onOptionsItemSelected(item);
	}
	
	/**以下是加入的辅助视频播放的代码，设置Client处理些啥事件等 */  
    private void initWebView(){		
    	WebSettings ws = mWebView.getSettings();		
    	ws.setJavaScriptEnabled(true);//设置支持脚本    	
    	ws.setJavaScriptCanOpenWindowsAutomatically(true);//设置JS可以直接开新窗口    	
    	ws.setPluginState(WebSettings.PluginState.ON);//设置是否可以调用插件    	
    	ws.setAllowFileAccess(false);//不允许访问本地文件    	
    	ws.setLoadWithOverviewMode(true);    	
    	mWebView.setWebChromeClient(new MyWebChromeClient());    	
    	mWebView.setWebViewClient(new TalkerWebViewClient(
    			null, this));
    }  
    
    /** 获取系统SDK版本号，解析失败时返回0 */  
	public static int getPhoneAndroidSDK() {
		int version = 0;
		try {
			version = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/** 新建一个内部类MyWebChromeClient继承WebChromeClient，并处理跟全屏播放有关的逻辑 */
	class MyWebChromeClient extends WebChromeClient {
		private CustomViewCallback mCustomViewCallback;
		/**
		 * This default is replaced in onShowCustomView before any restore, because
		 * onHideCustomView restores only while a custom view is held.
		 */
		private int mOriginalOrientation = 1;

		@Override
		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			// Routes through the three-argument version, keeping the current orientation.
			onShowCustomView(view, getRequestedOrientation(), callback);
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// A second fullscreen request while one is shown is refused by telling its callback to
			// hide at once. Below SDK 14 the view is neither shown nor dismissed.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				if (getPhoneAndroidSDK() >= 14) {
					mFullscreenContainer.addView(view);
					mCustomView = view;
					mCustomViewCallback = callback;
					// The current orientation is saved before the requested one is applied, so
					// hiding can put it back.
					mOriginalOrientation = getRequestedOrientation();
					mContentView.setVisibility(View.INVISIBLE);
					mFullscreenContainer.setVisibility(View.VISIBLE);
					mFullscreenContainer.bringToFront();
					setRequestedOrientation(requestedOrientation);
				}
			}
		}

		@Override
		public void onHideCustomView() {
			// Content is made visible even when no custom view is held, so a stray hide never
			// leaves the page blank.
			mContentView.setVisibility(View.VISIBLE);
			if (mCustomView != null) {
				mCustomView.setVisibility(View.GONE);
				mFullscreenContainer.removeView(mCustomView);
				mCustomView = null;
				mFullscreenContainer.setVisibility(View.GONE);
				// Exceptions from the callback are swallowed so the orientation below is still
				// restored.
				try {
					mCustomViewCallback.onCustomViewHidden();
				} catch (Exception e) {
				}
				setRequestedOrientation(mOriginalOrientation);
			}
		}
	}
	
	/** 在onPause处暂停播放，在onResume处继续播放 */
	@Override
	public void onPause() {
		super.onPause();

		mWebView.onPause();
		mWebView.pauseTimers();

		// Any page still loading is stopped, and onResume does not reload it.
		mWebView.stopLoading();
	}

	@Override
	public void onResume() {
		super.onResume();

		mWebView.onResume();
		mWebView.resumeTimers();
	}

}

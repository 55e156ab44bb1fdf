/*
 * Displays a web page in an embedded WebView, with the URL and the first title taken from the
 * intent. A WebChromeClient hides the progress bar at full progress and replaces the action bar
 * title with the page title. TalkerWebViewClient is given the same progress bar.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_webview)
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	public static final String PARAM_URL = "url";
	public static final String PARAM_TITLE = "title";

	@InjectView(R.id.wv1)
	WebView wv;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		Intent mIntent = getIntent();
		String url = mIntent.getStringExtra(WebViewActivity.PARAM_URL);
		String titile = mIntent.getStringExtra(WebViewActivity.PARAM_TITLE);
		getSupportActionBar().setTitle(titile);

		// An empty or missing URL falls back to the default address.
		if(TextUtils.isEmpty(url)){
			url = "http://app.example";

		}
		wv.getSettings().setUserAgentString("melraro");

		wv = (WebView) findViewById(R.id.wv1);
		wv.loadUrl(url);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mProgress.setVisibility(View.VISIBLE);
		wv.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Progress 100 hides the bar, and this client never shows it again.
				if (newProgress == 100) {
					mProgress.setVisibility(View.GONE);

				}

				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// An empty page title leaves the title from the intent in place.
				if (!TextUtils.isEmpty(title)) {
					getSupportActionBar().setTitle(title);
				}
			}

		});
		WebViewClient mWebViewClient = new TalkerWebViewClient(mProgress, this);

		wv.setWebViewClient(mWebViewClient);
	}

	@Override
	public void onClick(View v) {

	}

}

/*
 * WebView client that keeps http links inside the view, turns talker: links into app screens or an
 * in-view shop page, and replaces failed loads with a bundled error page. The optional ProgressBar
 * is shown whenever this client starts an in-view load, and the Context starts the activities.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.melraro.nb.data.Config;

import java.net.URI;

class TalkerWebViewClient extends WebViewClient {

	private ProgressBar mProgress;
	private Context mContext;

	public TalkerWebViewClient(ProgressBar progress, Context context) {
		mProgress = progress;
		mContext = context;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Loads the bundled page and clears history, so back navigation can't return to the failed
		// URL.
		view.loadUrl("file:///android_asset/error.html");
		view.clearHistory();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returns true for every URL handled here. Other schemes such as https, and any URI that
		// fails to parse or lacks a scheme or host (the NPE is caught), return false so the
		// WebView loads them itself.
		try {
			URI path = new URI(url);
			String scheme = path.getScheme();
			String host = path.getHost();
			if (scheme.equals("http")) {
				if (mProgress != null) {
					mProgress.setVisibility(View.VISIBLE);
				}
				view.loadUrl(url);
				return true;
			} else if (scheme.equals("talker")) {
				if (host.equals("getCoin")) {
					Intent intent = new Intent();
					intent.setClass(mContext, InviteActivity.class);
					mContext.startActivity(intent);
					return true;
				} else if (host.equals("authUser")) {
					Intent intent = new Intent();
					intent.setClass(mContext, SchoolVerifyActivity.class);
					intent.putExtra("need_return", true);
					mContext.startActivity(intent);
					return true;
				} else if (host.equals("gotoShop")) {
					// The shop URL carries fromClient=1 and the current access token as query
					// parameters.
					String url2 = Config.MALL_URL
					+ "?fromClient=1&access_token="
					+ Config.getAccessToken(mContext);
					if (mProgress != null) {
						mProgress.setVisibility(View.VISIBLE);
					}
					view.loadUrl(url2);
					return true;
				} else {
					// Unknown talker hosts go to the system as a VIEW intent carrying the full
					// URL.
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					mContext.startActivity(intent);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

}

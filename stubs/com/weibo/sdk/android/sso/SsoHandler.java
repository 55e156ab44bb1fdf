// Stand-in for the Weibo SDK's SsoHandler: sign-in through the Weibo app, which is not on this
// device, so it falls back to the Weibo web sign-in (which ends cancelled here).
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

	private final Activity mActivity;
	private final Weibo mWeibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		mActivity = activity;
		mWeibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		mWeibo.authorize(mActivity, listener);
	}

	/** No Weibo app was started, so no result is ever ours. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

// Stand-in for the Weibo SDK's WeiboAuthListener: told how a Weibo sign-in ended.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();
}

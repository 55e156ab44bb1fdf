/*
 * Advances the WeChat login flow each time the ACTION_STATE broadcast from getIntentFilter
 * arrives. On each receive it shows any message extra as a long toast, then branches on the
 * WXManager's current bind state. A returned code triggers the access-token request, a token
 * triggers the user-info request, user info triggers the login-or-binding call, and failure or a
 * finished binding dismisses the progress callback. canDissmissProgress tells a caller whether the
 * progress indicator may close.
 */
package cn.melraro.nb.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.manager.WXManager.EnumBindState;

public class LoginByWxStateReceiver extends BroadcastReceiver {
	private Context mContext;
	private progressState mProgressState;
	private WXManager mWXmanager;

	public LoginByWxStateReceiver(progressState state) {
		mProgressState = state;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		User.getCurrentUser(context);
		mWXmanager = WXManager.getInstance(context);

		if (intent != null) {

			String message = intent.getStringExtra("cn.melraro.nb.ACTION_STATE_MESSAGE");

			if (TextUtils.isEmpty(message) == false) {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}

			if (mWXmanager.getCurrentBindState() == EnumBindState.return_fail) {//获取state失败
				if (mProgressState != null) {
					mProgressState.dismiss();
				}
			} else if (mWXmanager.getCurrentBindState() == EnumBindState.return_request_code) {//返回令牌
				mWXmanager.getAccesstoken(context);
			} 
			else if (mWXmanager.getCurrentBindState() == EnumBindState.return_access_token) {//返回用户个人信息
				mWXmanager.getuserinfo(context);
			} 
			else if (mWXmanager.getCurrentBindState() == EnumBindState.return_userinfo) {//直接登录
				// Passing null as the second argument sends the login-or-binding call without any
				// extra data from this receiver.
				mWXmanager.LoginByWeiXinOrWeiXinBinding(context, null);
			} 
			else if (mWXmanager.getCurrentBindState() == EnumBindState.return_WeiXinBinding) {//绑定
				if (mProgressState != null) {
					mProgressState.dismiss();
				}
			}
			else if (mWXmanager.getCurrentBindState() == EnumBindState.return_LoginByWeiXin) {//登录
					
			}

		}
	}

	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.melraro.nb.ACTION_STATE");
		return filter;
	}

	public static interface progressState {
		public void show();

		public void dismiss();
	}

	/**
	 * Returns false only when a manager exists, it holds no login result, and a WeChat code is
	 * stored; every other case returns true.
	 */
	public boolean canDissmissProgress() {
		boolean isDismiss = true;

		if (this.mWXmanager != null) {
			Api.Login_api login = mWXmanager.getLogin();
			if (login != null) {
				return isDismiss;
			}
			String code = Var.WXLogin.code;
			if (TextUtils.isEmpty(code) == false) {
				isDismiss = false;
			}

		}

		return isDismiss;
	}

}

/*
 * Receives callbacks from the WeChat SDK. onCreate and onNewIntent pass each incoming intent to
 * the IWXAPI, which calls onReq for requests from WeChat or onResp for results of share or auth
 * calls. onResp logs every response to the server. For an auth response it then either stores the
 * code in Var.WXLogin and broadcasts return_request_code, or toasts the error and broadcasts
 * return_fail. A get-message request forwards the extras to WelcomeActivity tagged
 * launch_args=weixin, which startByWeixin later detects.
 */
package cn.melraro.nb.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.R;
import cn.melraro.nb.WelcomeActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.manager.WXManager.EnumBindState;
import cn.melraro.nb.utils.T;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXEntryActivity";

	/**
	 * Static, so the extras of the last get-message intent stay readable from other code after
	 * this activity finishes.
	 */
	public static Bundle bundle = null;
	private IWXAPI api;
	private WXManager mWxManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		mWxManager = WXManager.getInstance(this);
		api = WXAPIFactory.createWXAPI(this, Config.APP_ID, false);
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent calls, as in goToGetMsg, see the new one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// Reports the installed WeChat version and the saved share transaction to the server.
	public static void ticker(Context context) {
		// Any exception is caught and ignored, so the report never interrupts the caller.
		try {
			if (context == null) {
				// A null context falls back to the application context.
				context = HuotuApplication.getContext();
			}

			String mmversion = Tools.os.GetAppVersion(context, "com.tencent.mm");
			// A missing saved transaction is sent as an empty string.
			String transaction = Config.getSharedPreferences(context, null).getString("transaction", "");
			Trace.sysout(TAG, "tag:" + TAG + "WXEntryActivity.onResuyme()" + mmversion);
			String api = "/qinqin/ShareWeixinLogger";
			RequestParams params = new RequestParams();
			params.put("mmversion", mmversion);
			params.put("transaction", transaction);
			RestClient.get(context, api, params, null);

		} catch (Exception e) {

		}
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		// Per the comments, 3 and 4 are the SDK's type codes for get-message and show-message
		// requests; other types are ignored.
		case 3: // get message from WeChat
			goToGetMsg();
			break;
		case 4: // show message from WeChat
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		String transaction = resp.transaction;
		Trace.sysout(T.T_weixin, "onResp" + resp.toString());
		// Holds a string resource id used for the toast; unmatched codes map to errcode_unknown.
		int result = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}

		// 微信分享日志记录
		String api = "/qinqin/shareingLog";
		// Sent for every response, auth results included, before any handling below.
		RequestParams params = new RequestParams();
		params.put("transaction", transaction);
		params.put("code", String.valueOf(resp.errCode));
		params.put("codeStr", resp.errStr);
		RestClient.get(this, api, params, null);

		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp rLogin = (SendAuth.Resp) resp;
			// 0 is the same value as ERR_OK above.
			if (rLogin.errCode == 0) {
				String code = rLogin.code;
				Trace.sysout(T.T_weixin, "code received");
				Var.WXLogin.code = code;
				mWxManager.setCurrentBindState(EnumBindState.return_request_code);
				mWxManager.sendBoradcast(getApplicationContext(), -1, "");
			} else {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
				mWxManager.setCurrentBindState(EnumBindState.return_fail);
				mWxManager.sendBoradcast(getApplicationContext(), -1, "");
			}
		}

		// Finishes after every response, whether or not it was an auth response.
		finish();
	}

	private void goToGetMsg() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		bundle = getIntent().getExtras();
		// Copies all extras of the incoming intent onto the forwarded one.
		intent.putExtras(getIntent());
		intent.putExtra("launch_args", "weixin");
		startActivity(intent);
		finish();
	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
	}

	/**
	 * 方法功能： 判断该activity是否是从微信启动的
	 *
	 * @param activity
	 */
	public static boolean startByWeixin(Activity activity) {
		boolean isStartFromWeixin = false;
		String flag = activity.getIntent().getStringExtra("launch_args");
		if (TextUtils.isEmpty(flag) == false) {
			// Matches on the suffix, so any value ending in "weixin" counts.
			if (flag.endsWith("weixin")) {
				isStartFromWeixin = true;
			}
		}
		return isStartFromWeixin;
	}

}

// Stand-in for the WeChat SDK's WXAPIFactory. WeChat is not on this device: registering and
// sending answer false. handleIntent reads what WeChat would deliver in the intent's extras:
//   "_wxapi_command_type" (int): 1 sign-in answer, 2 share answer, 3 WeChat asks for a message,
//   4 WeChat shows a message;
//   answers: "_wxapi_baseresp_errcode" (int), "_wxapi_baseresp_errstr", "_wxapi_baseresp_transaction",
//   and for sign-in "_wxapi_sendauth_resp_token" (the code);
//   requests: "_wxapi_basereq_transaction".
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean sendResp(BaseResp resp) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent == null ? null : intent.getExtras();
				if (extras == null || handler == null) {
					return false;
				}
				int type = extras.getInt("_wxapi_command_type", 0);
				if (type == 3 || type == 4) {
					BaseReq req = type == 3 ? new GetMessageFromWX.Req() : new ShowMessageFromWX.Req();
					req.transaction = extras.getString("_wxapi_basereq_transaction");
					handler.onReq(req);
					return true;
				}
				BaseResp resp;
				if (type == 1) {
					SendAuth.Resp auth = new SendAuth.Resp();
					auth.code = extras.getString("_wxapi_sendauth_resp_token");
					resp = auth;
				} else if (type == 2) {
					resp = new SendMessageToWX.Resp();
				} else {
					return false;
				}
				resp.errCode = extras.getInt("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK);
				resp.errStr = extras.getString("_wxapi_baseresp_errstr");
				resp.transaction = extras.getString("_wxapi_baseresp_transaction");
				handler.onResp(resp);
				return true;
			}
		};
	}
}

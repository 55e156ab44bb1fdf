// Stand-in for the upload SDK's JSONObjectRet: a CallRet that gets the upload host's answer as a JSON object.
package com.qiniu.auth;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public abstract class JSONObjectRet extends CallRet {

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] respBody) {
		JSONObject obj;
		try {
			obj = new JSONObject(new String(respBody, "UTF-8"));
		} catch (JSONException e) {
			onFailure(e);
			return;
		} catch (UnsupportedEncodingException e) {
			onFailure(e);
			return;
		}
		onSuccess(obj);
	}
}

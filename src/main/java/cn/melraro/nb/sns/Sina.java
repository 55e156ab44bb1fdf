/*
 * Wraps Sina Weibo OAuth2 login for one activity. `authorize` starts login through SSO when the
 * SSO class loads, or through the `Weibo` web flow otherwise. The host activity must forward its
 * results to `onActivityResult` for SSO to finish. `parse` turns the returned bundle into a token
 * and saves it through `AccessTokenKeeper` when valid. The static `accessToken` is overwritten by
 * each read or parse.
 */
package cn.melraro.nb.sns;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.sso.SsoHandler;
import com.weibo.sdk.android.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Sina {

	public static final String TAG = "sinasdk";

	//授权app的appkey
	private static final String CONSUMER_KEY = "YOUR_APP_KEY";//替换为开发者的appkey
	
	//新浪微博开放平台为App分配的REDIRECT_URL，在新浪开放平台应用管理->高级信息->授权设置-> 填写
	//OAuth2.0 的callback地址。 注意：需与所填写的地址保持一直，否则会导致授权失败。
	private static final String REDIRECT_URL = "http://www.sina.com";

	private BaseActivity mActivity;
	/**
	 * Set only on the SSO path; a null value makes `onActivityResult` ignore results.
	 */
	SsoHandler mSsoHandler;
	private Weibo mWeibo;
	
	public Sina(BaseActivity mContext) {
		mActivity = mContext;
		// 创建微博实例
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
	}
	
	/**
	 * Static, so every `Sina` instance sees the token last read or parsed.
	 */
	public static Oauth2AccessToken accessToken ;
	

	public Oauth2AccessToken getAccessToken(){
		accessToken = AccessTokenKeeper.readAccessToken(mActivity);
		// Returns null for a stored token that is expired or missing, so callers must start
		// `authorize` again.
		if(accessToken.isSessionValid())return accessToken;
		else return null;
	}

	/**
	 * 登录认证对应的listener
	 */
	public void authorize(WeiboAuthListener listener) {
		try {
		    // Probes that the SSO class can be loaded before use; failure falls through to web
		    // authorization.
		    Class.forName("com.weibo.sdk.android.sso.SsoHandler");
			mSsoHandler = new SsoHandler(mActivity, mWeibo);
			mSsoHandler.authorize(listener);
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "com.weibo.sdk.android.sso.SsoHandler not found");
			mWeibo.authorize(mActivity,listener);
		}
	}

	private void check() {
		accessToken = AccessTokenKeeper.readAccessToken(mActivity);
        if (accessToken.isSessionValid()) {
            // Records the current Wi-Fi state on the SDK's static flag.
            Weibo.isWifi = Utility.isWifi(mActivity);
            try {
                Class.forName("com.weibo.sdk.android.api.WeiboAPI");
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
            }

            String date = new java.text.SimpleDateFormat("yyyy/MM/dd hh:mm:ss").format(new java.util.Date(accessToken.getExpiresTime()));
            Trace.logV(TAG, "access_token 仍在有效期内,无需再次登录: \n有效期："+ date);
        }
	}
	
	/**
	 * The host activity must call this from its own `onActivityResult` for SSO results to reach
	 * the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		/**
		 * 仅当sdk支持sso时有效
		 */
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns true only when the bundle yields a valid session; the token is then stored and a
	 * success toast is shown.
	 */
	public boolean parse(Bundle values) {
		boolean is_success=false;
        String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        
        // Built from the "access_token" and "expires_in" strings; the static field is replaced
        // even when the result is invalid.
        accessToken = new Oauth2AccessToken(token, expires_in);
        if (accessToken.isSessionValid()) {
            String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
                    new java.util.Date(accessToken.getExpiresTime()));
            Trace.logV(TAG, "认证成功: \r\n"
                    + "expires_in: " + expires_in + "\r\n有效期："+ date);
            try {
                Class.forName("com.weibo.sdk.android.api.WeiboAPI");
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
            }

            // Persisting here is what lets `getAccessToken` find the token on a later launch.
            AccessTokenKeeper.keepAccessToken(mActivity, accessToken);
            Toast.makeText(mActivity, "认证成功", Toast.LENGTH_SHORT).show();
            is_success=true;
        }
        return is_success;
	}
}

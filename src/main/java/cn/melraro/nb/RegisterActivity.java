/*
 * Collects an account and password, checks them locally, and posts them to the server to create a
 * user. A tap on mRight runs the checks and calls register only when all of them pass; register
 * shows the progress bar and sends the request. The shared responseHandler hides the progress bar
 * in both outcomes. On a success result it stores the returned system config, user, token and XMPP
 * host, then opens SchoolActivity and closes this screen. mAccount and mPassword are written by
 * the click listener and read by register, so register depends on that click having run first.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class RegisterActivity  extends BaseActivity{
	@InjectView(R.id.register_error_tips) 
	TextView mTipsView;
	@InjectView(R.id.register_done) 
	Button mRight;
	@InjectView(R.id.register_account) 
	EditText mAccountView;
	@InjectView(R.id.register_password) 
	EditText mPasswordView;
	@InjectView(R.id.register_password_confirm) 
	EditText mConfirmView;
	@InjectView(R.id.register_agree_checkbox) 
	CheckBox mCheckBox;
	@InjectView(R.id.register_agree_text) 
	TextView mAgreeText;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	/**
	 * Refreshed from the input fields on each tap and sent by register.
	 */
	String mAccount;
	String mPassword;
	@Override
	public void onBackPressed() {
		finish();
	}
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(mRight)) {
				mAccount = mAccountView.getText().toString();
	    		mPassword = mPasswordView.getText().toString();
	    		String confirm = mConfirmView.getText().toString();
	    		boolean emailFlag = StringUtils.emailFormat(mAccount);
	    		// The checks run in a fixed order and only the first failure is shown: email
	    		// format, agreement box, password length, then confirmation match.
	    		if(!emailFlag){
	    			mTipsView.setVisibility(View.VISIBLE);
	    			mTipsView.setText(R.string.email_error);
	    		}else if(!mCheckBox.isChecked()){
	    			mTipsView.setVisibility(View.VISIBLE);
	    			mTipsView.setText(R.string.agreement_tips);
	    		}else{
	    		// Passwords need at least six characters: "abc12" (5) shows password_error, while
	    		// "abc123" (6) moves on to the confirmation check.
	    		if(mPassword == null || mPassword.length()<6){
	    			mTipsView.setVisibility(View.VISIBLE);
	    			mTipsView.setText(R.string.password_error);
	    		}else if(!mPassword.equals(confirm))
	    		{
	    			mTipsView.setVisibility(View.VISIBLE);
	    			mTipsView.setText(R.string.confirm_error);
	    		}else{
	    		register();
	    		}
	    		}
			}
		}
	};
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);
			Api.Register_api api = Api.get_register_api(json);
			// Any result other than 1 counts as a failure and shows the server's msg text.
			if (api.result != 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {
				Api.SystemConfig.SystemSetting setting = api.systemConfig;
				// The returned setting is wrapped in a new SystemConfig before it is saved.
				Api.SystemConfig sysConfig = new Api.SystemConfig();
				sysConfig.systemConfig = setting;
				Config.saveSystemConfig(RegisterActivity.this
						.getApplicationContext(), sysConfig);
				// Earlier activities are cleared through the helper before the next screen is
				// started.
				Tools.activityhelper.clearBefore(RegisterActivity.this);
				String access_token = api.access_token;
				User user = api.user;
				User.updateCurrentUser(getApplicationContext(), mUser, user);
				SharedPreferences.Editor editor = Config.getEditor(RegisterActivity.this, null);
				editor.putString("access_token", access_token);
				editor.putString("user_name", user.getUserName());
				editor.putString("XMPP_HOST", api.xmpp_host);
				// Token, user name and XMPP host are stored under these keys; commit writes them
				// before SchoolActivity is started.
				editor.commit();
				
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, SchoolActivity.class);
				// SchoolActivity receives the "university" school type and the tips text returned
				// by the server.
				intent.putExtra("school_type", "university");
				intent.putExtra("tips",api.tips);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			// On failure a toast is shown and the form keeps what was entered, so the user can tap
			// again.
			mProgress.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络",Toast.LENGTH_SHORT).show();
			Trace.sysout("get failure: " + e.getMessage());
		}
	};
	private void register()
	{
		String url = "/qinqin/regUserInfo";
		RequestParams params = new RequestParams();
		params.put("account", mAccount);
		params.put("password",mPassword);
		mProgress.setVisibility(View.VISIBLE);
		// The response goes to responseHandler, and the progress bar stays visible until one of
		// its callbacks runs.
		RestClient.post(getApplicationContext(), url, params,responseHandler);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mRight.setOnClickListener(mOnClickListener);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Collects a phone number, checks it with StringUtils.emailPhoneNo, and requests a
 * password-recovery verification code from the verifyCodeGet path. On a result of 1 it records the
 * recovery flag and the phone in Var, then opens PhoneVerifyActivity. This screen stays open
 * underneath, so back returns to it. The progress bar shows from the request start until onFinish,
 * and a network failure shows a message in the tips view.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_forget_passwordv2)
public class ForgetPasswordActivityv2 extends BaseActivity {

	@InjectView(R.id.login_done)
	Button mLoginBtn;
	@InjectView(R.id.login_account)
	EditText mLoginView;

	String mAccount;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.login_error_tips)
	TextView mTipsView;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(mLoginBtn)) {
				mAccount = mLoginView.getText().toString();
				boolean emailFlag = StringUtils.emailPhoneNo(mAccount);

				// An invalid number shows the error string and sends no request.
				if (!emailFlag) {
					mTipsView.setVisibility(View.VISIBLE);
					mTipsView.setText(R.string.email_error);
				} else {
					login();
				}
			}
		}
	};

	/**
	 * 获取找回密码的验证码
	 */
	private void login() {
		final String url = "/qinqin/verifyCodeGet";
		RequestParams params = new RequestParams();
		params.put("mobile", mAccount);
		// isForget "1" marks the code as one requested for password recovery.
		params.put("isForget", "1");
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(this.getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(int statusCode, String content) {

						Api.api_basic api = Api.get_api_basic(content);
						// Any result other than 1 shows nothing to the user. Only the progress bar
						// is hidden, by onFinish.
						if (api.result != 1) {
							// 不处理
						} else {
							Intent intent = new Intent();
							intent.setClass(ForgetPasswordActivityv2.this,
									PhoneVerifyActivity.class);
							// Both values are stored before startActivity, so PhoneVerifyActivity
							// can read them when it starts.
							Var.put(Var.login.forgetpassword, true);
							Var.put(Var.register.phone, mAccount);
							startActivity(intent);
						}

					}

					@Override
					public void onFinish() {
						// onFinish hides the progress bar after success and after failure alike.
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						mProgress.setVisibility(View.GONE);
						// Unlike a rejected result, a network failure is reported in the tips
						// view.
						mTipsView.setVisibility(View.VISIBLE);
						mTipsView.setText("网络异常，请检查网络设置");
					}

				});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		mLoginBtn.setOnClickListener(mOnClickListener);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

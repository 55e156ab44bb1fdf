/*
 * Collects an account, checks it with StringUtils.emailPhoneNo, and sends a password-reset request
 * to the passwordForget path. A result of 1 opens EmailVerifyActivity with the server message and
 * the account, then closes this screen. Any other result shows the server message in the tips
 * view. A network failure shows a toast. The progress bar is visible from the request until either
 * callback runs.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_forget_password)
public class ForgetPasswordActivity extends BaseActivity {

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

				// An account that fails the format check shows the error string and sends nothing.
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
	 * 请求找回密码
	 */
	private void login() {
		final String url = "/qinqin/passwordForget";
		RequestParams params = new RequestParams();
		params.put("account", mAccount);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(this.getApplicationContext(), url, params,
				responseHandler);
	}

	/**
	 * One handler instance is shared by every request this screen sends.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			Trace.sysout(content);
			mProgress.setVisibility(View.GONE);
			Api.api_basic api = Api.get_api_basic(content);
			// Any result other than 1 counts as failure, and the server's msg is shown as given.
			if (api.result != 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {
				Intent intent = new Intent();
				intent.setClass(ForgetPasswordActivity.this,
						EmailVerifyActivity.class);
				intent.putExtra("tips", api.msg);
				intent.putExtra("account", mAccount);
				startActivity(intent);
				// This screen is finished, so going back from the verify screen does not return
				// here.
				finish();
			}

		}

		@Override
		public void onFailure(Throwable error) {
			mProgress.setVisibility(View.GONE);

			// Network errors give a toast and a log line, but leave the tips view unchanged.
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络",
					Toast.LENGTH_SHORT).show();
			Trace.sysout("get failure: " + error.getMessage());
		}

	};

	@Override
	public void onBackPressed() {
		// Back always just finishes this screen.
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

/*
 * Asks for a phone number and requests a verification code for it. onCreate prefills the field
 * from the SIM line number and reads from Var whether this is a password-reset flow. Tapping done
 * validates the number and sends a GET to the verify-code endpoint. responseHandler then either
 * shows the server's message or stores the number in Var and moves on to PhoneVerifyActivity.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_phone_register)
public class PhoneRegisterActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.register_done)
	Button mDoneView;
	@InjectView(R.id.register_phone_number)
	EditText mPhoneView;
	@InjectView(R.id.regisger_error_tips)
	TextView mTipsView;
	@InjectView(R.id.phone_tips)
	TextView mPhoneTips;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	String mSchool;
	String mdom;
	String mEnterYear;
	String mSpecial;
	String mCareer;
	String mPhoneNumber;
	boolean isForget = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDoneView.setOnClickListener(this);
		//是否是找回密码
		isForget = (Boolean) Var.opt(Var.login.forgetpassword, false);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		if (tel != null) {
			// Removes the "+86" prefix so that only the local number is prefilled.
			tel = tel.replace("+86", "");
			mPhoneView.setText(tel);
		}
	}

	/**
	 * These callbacks read mPhoneNumber, which onClick sets before the request starts.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);
			Api.api_basic api = Api.get_api_basic(json);
			// Any result other than 1 is treated as an error, and the server's msg text is shown
			// in the tip view.
			if (api.result != 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {
				Intent intent = new Intent();
				intent.setClass(PhoneRegisterActivity.this,
						PhoneVerifyActivity.class);
				// The number is saved in Var before the next screen starts; this screen then
				// finishes, so going back does not return here.
				Var.put(Var.register.phone, mPhoneNumber);
				startActivity(intent);

				finish();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			// A failure only hides the progress bar and logs the error; the user sees no tip.
			mProgress.setVisibility(View.GONE);
			Trace.sysout("get failure: " + e.getMessage());
		}
	};

	private void verifyPhone() {
		String url = "/qinqin/verifyCodeGet";
		RequestParams params = new RequestParams();
		params.put("mobile", mPhoneNumber);
		// Adds isForget=1 only in the reset flow; normal registration sends the mobile number
		// alone.
		if (isForget) {
			params.put("isForget", "1");
		}
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mDoneView)) {
			mPhoneNumber = mPhoneView.getText().toString();
			// Invalid input shows a tip and returns before any request is sent.
			if (!StringUtils.emailPhoneNo(mPhoneNumber)) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText("请输入正确的手机号码");
				return;
			}
			verifyPhone();
		}
	}

}

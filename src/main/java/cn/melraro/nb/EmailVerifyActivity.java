/*
 * Shows a verification tip for an account, both passed in as intent extras, and runs a 60-second
 * countdown on the resend button. A Timer thread decrements mSecondCount each second and posts a
 * message, so handler updates the label on the main thread; at zero the count resets, the button
 * is re-enabled and the timer is cancelled. Resend calls the password-forget endpoint for the
 * account and restarts the countdown; Next finishes, and Back opens LoginActivity.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_email_verify)
public class EmailVerifyActivity extends BaseActivity {

	@InjectView(R.id.verify_tips)
	TextView mTipsView;
	@InjectView(R.id.verify_done)
	Button mResendBtn;
	@InjectView(R.id.verify_next)
	Button mNextBtn;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	int mSecondCount = 60;

	public static final String PARAM_TIPS = "tips";
	public static final String PARAM_ACCOUNT = "account";

	String mTips;
	String mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().hide();
		Intent intent = this.getIntent();
		this.mTips = intent.getStringExtra(PARAM_TIPS);
		this.mAccount = intent.getStringExtra(PARAM_ACCOUNT);

		mResendBtn.setOnClickListener(mOnClickListener);
		mProgress.setVisibility(View.GONE);
		mTimer = new Timer(true);
		// The countdown starts on entry, before any resend, with the first tick after one second.
		mTimer.schedule(new MyTimerTask(), 1000, 1000);
		mTipsView.setText(mTips);
		mResendBtn.setOnClickListener(mOnClickListener);
		mNextBtn.setOnClickListener(mOnClickListener);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);

		startActivity(intent);
		this.finish();
	}

	/**
	 * If the reply has result 1, responseHandler shows the server's msg in the tips view; the
	 * progress bar is hidden on success and on failure.
	 */
	private void sendMail() {
		String url = "/qinqin/passwordForget";
		RequestParams requestParams = new RequestParams();
		requestParams.put("account", mAccount);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, requestParams,
				responseHandler);
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Cancelling the timer and removing pending messages stops queued ticks from reaching the
		// views after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(mResendBtn)) {
				sendMail();
				mResendBtn.setEnabled(false);
				mTimer = new Timer(true);
				mTimer.schedule(new MyTimerTask(), 1000, 1000);

			} else if (v.equals(mNextBtn)) {
				EmailVerifyActivity.this.finish();
			}
		}
	};

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);
			Api.api_basic mResult = Api.get_api_basic(json);
			if (mResult.result == 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(mResult.msg);
			}
		};

		@Override
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout("get failure: " + e.getMessage());
		};

	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The label is built before the check: the first tick shows (59), and after 60 ticks
			// the count is 0, so the button gets its plain text, the count returns to 60 and the
			// timer stops.
			String text = "重新发送  (" + mSecondCount + ")";
			if (mSecondCount <= 0) {
				mSecondCount = 60;
				mResendBtn.setEnabled(true);
				mResendBtn.setText("重新发送");
				mTimer.cancel();
			} else {
				mResendBtn.setText(text);
			}
		};
	};

	Timer mTimer;

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {

			// Runs on the Timer's background thread; the view change is left to handler.
			mSecondCount--;
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);

		}
	}

}

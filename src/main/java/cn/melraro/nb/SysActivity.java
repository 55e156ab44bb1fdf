/*
 * Settings screen for the signed-in account. onCreate wires the rows and the exit button to
 * onClick, and fills the account and registration-date labels from mUser. onClick sends most rows
 * to their own screen. The update row instead installs a Umeng update listener and forces a check,
 * and the exit button asks for confirmation before calling requestLogout. requestLogout arms
 * mTimer with a 30-second timeout that posts to mHandler, shows a progress dialog and calls the
 * logout endpoint; its onFinish cancels the timer, clears the stored login and returns to
 * WelcomeActivity.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_sys)
public class SysActivity extends BaseActivity implements OnClickListener {
	/**
	 * Message code that the logout TimerTask posts to mHandler and that handleMessage switches on.
	 */
	protected static final int MSG_LOGOUT_TIMEOUT = 3;
	protected static final int _0X01 = 0;
	protected static final int _0x02 = 1;

	@InjectView(R.id.registerdate)
	TextView mRegisterdate;
	@InjectView(R.id.sys_exit)
	Button mExitBtn;

	@InjectView(R.id.message_setting)
	LinearLayout mMessage;

	@InjectView(R.id.update)
	LinearLayout mUpdate;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.mail)
	TextView mMail;
	@InjectView(R.id.state)
	TextView mMailState;
	@InjectView(R.id.welcom)
	LinearLayout mWelcome;
	@InjectView(R.id.home_setting)
	LinearLayout mHomeSetting;
	@InjectView(R.id.modify_password)
	LinearLayout mModify;
	@InjectView(R.id.beta)
	LinearLayout mBeta;
	@InjectView(R.id.about)
	LinearLayout mAbout;

	/**
	 * Used only for the logout timeout; once a java.util.Timer is cancelled, in onFinish or
	 * onDestroy, it refuses any further schedule call.
	 */
	private Timer mTimer = new Timer();
	/**
	 * 1000 * 30 = 30 000 ms, so the timeout message is posted 30 seconds after requestLogout
	 * starts.
	 */
	private static final int TIME_OUT = 1000 * 30;

	/**
	 * True only between a tap on the update row and the next update callback, so the no-update,
	 * no-Wi-Fi and timeout toasts appear only for a check started here.
	 */
	boolean mFromMenu = false;

	/**
	 * Built on the main thread, so the timer thread can safely reach the UI through it: on timeout
	 * it cancels the app context's RestClient requests and toasts the user to retry.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGOUT_TIMEOUT:
				RestClient.cancel(getApplicationContext(), true);
				Toast.makeText(getApplicationContext(), "退出超时，请重试",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every row and the exit button get this activity as click handler; home settings is
	 * registered too but hidden right after, so it can't be tapped.
	 */
	public void initUI() {
		mMessage.setOnClickListener(this);
		mExitBtn.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mWelcome.setOnClickListener(this);
		mHomeSetting.setOnClickListener(this);
		mModify.setOnClickListener(this);
		mBeta.setOnClickListener(this);
		mAbout.setOnClickListener(this);

		/* 隐藏首页设置入口 */
		mHomeSetting.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == mMessage) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), Preference.class);
			startActivity(intent);
		} else if (v == mUpdate) {
			// Set before forceUpdate so the callback can tell this check came from the tap.
			mFromMenu = true;
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Status 0 hands the response to the update dialog; statuses 1 to 3 only toast
					// while mFromMenu is set, and any other status does nothing.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(SysActivity.this,
								updateInfo);
						break;
					case 1: // has no update
						if (mFromMenu) {
							Toast toast = Toast.makeText(SysActivity.this,
									"没有更新", Toast.LENGTH_SHORT);
							toast.show();
						}
						break;
					case 2: // none wifi
						if (mFromMenu) {
							Toast toast = Toast.makeText(SysActivity.this,
									"没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT);
							toast.show();
						}
						break;
					case 3: // time out
						if (mFromMenu) {
							Toast toast = Toast.makeText(SysActivity.this,
									"超时", Toast.LENGTH_SHORT);
							toast.show();
						}
						break;
					}
					// Reset after every callback, whatever the status was.
					mFromMenu = false;
				}
			});
			UmengUpdateAgent.forceUpdate(getApplicationContext());
		} else if (v.equals(mExitBtn)) {
			logout();
		} else if (v.equals(mWelcome)) {
			// Clears the first-launch flag in the stored config before opening the guide screen.
			Config.getEditor(this, null).putBoolean("FIRST_LUNCH", false)
					.commit();
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), GuideActivity.class);
			startActivity(intent);
		} else if (v.equals(mHomeSetting)) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), HomeSettingActivity.class);
			startActivity(intent);
		} else if (v.equals(mModify)) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),
					ModifyPasswordActivity.class);
			startActivity(intent);
		} else if (v == mAbout) {
			Intent intent = new Intent();
			intent.setClass(this, AboutActivity.class);
			startActivity(intent);
		} else if (v == mBeta) {
			Intent tent = new Intent();
			tent.setClass(this, BetaActivity.class);
			startActivity(tent);
		}
	}

	private void logout() {
		// Back and outside taps can't dismiss this dialog. Only the "确定" button, set as the
		// negative button, calls requestLogout; the other button closes it with no action.
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("确定退出该帐号？")
				.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						})
				.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								requestLogout();
							}
						}).setCancelable(false).create();
		dialog.show();
	}

	void requestLogout() {
		// The timeout is armed before the request starts. If the request is still running after 30
		// s, mHandler cancels it and toasts; if the request ends first, onFinish cancels the
		// timer.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_LOGOUT_TIMEOUT);
			}
		}, TIME_OUT);
		String url = "/qinqin/logout";
		RequestParams params = new RequestParams();
		// Indeterminate and cancelable; it is dismissed in onFinish.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				"正在退出", true, true);
		RestClient.get(this.getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String json) {
						Api.api_basic api;
						api = Api.get_api_basic(json);
						if (api != null) {
							if (api.result == 1) {
								Toast.makeText(SysActivity.this, api.msg,
										Toast.LENGTH_SHORT).show();
							}
						}

					}

					@Override
					public void onFinish() {
						mTimer.cancel();
						try {
							progressDialog.dismiss();
							Intent intent = new Intent();
							intent.setClass(SysActivity.this,
									WelcomeActivity.class);
							startActivity(intent);
							// WelcomeActivity is started before Config.logout clears the stored
							// login. An exception anywhere in this block is only printed, and the
							// steps after it are skipped.
							Config.logout(SysActivity.this, null);
							SysActivity.this.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// With no user, the account and date labels keep their layout text.
		if (mUser != null) {
			String mailNumber = mUser.getAccount();
			String last4Phone = null;
			// 手机号中间四位用 * 遮住
			if (StringUtils.emailPhoneNo(mailNumber)) {
				String first3Phone = mailNumber.substring(0, 3);
				last4Phone = mailNumber.substring(7);
				mailNumber = first3Phone + "****" + last4Phone;
			}
			// The account, masked or not, is shown only when a phone number is stored; otherwise a
			// fixed label takes its place.
			if (!TextUtils.isEmpty(mUser.getPhone())) {
				mMail.setText(mailNumber);
			} else {
				mMail.setText("微信绑定");
			}
			mMailState.setVisibility(View.GONE);
			// Shows the registration time as a two-digit month and day followed by a four-digit
			// year.
			mRegisterdate.setText(DateFormat.format("MM/dd/yyyy",
					mUser.getRegisterTime()));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending timeout so it can't post to mHandler after the activity is gone.
		mTimer.cancel();
		super.onDestroy();
	}
}

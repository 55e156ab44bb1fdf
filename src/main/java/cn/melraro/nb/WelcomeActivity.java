/*
 * Splash screen shown at launch that decides where the app goes next. onCreate tags crash reports
 * with an account or device identifier, logs the visit, blanks the artwork when no user is signed
 * in, and gets the WXManager. Each onResume then either blocks devices below API level 10 with a
 * dialog that closes the screen, or schedules startMainActivity after a short delay.
 * startMainActivity sends signed-out users to the guide, passes complete profiles straight to
 * WXManager.complete, and refreshes incomplete profiles from the server before doing the same.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.ActionSlideTabActivity;
import cn.melraro.nb.activityv2.CategoryInWxActivity;
import cn.melraro.nb.activityv2.DiscountBeforeRegistActivity;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquInWXActivity;
import cn.melraro.nb.activityv2.PoiSearchXiaoquActivity;
import cn.melraro.nb.activityv2.PoiShopsActivity;
import cn.melraro.nb.activityv2.RegCommunityActivity;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.bugly.crashreport.CrashReport;

import org.OpenUDID.OpenUDID_manager;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseBeforeLoginActivity {
	// 改为true可以跳过去测试自己新增的activity，改为false走正常流程
	static boolean I_AM_TESTING_MY_DEVELOPING_ACTIVITY = false;

	/**
	 * Delay in milliseconds between onResume and the call to startMainActivity, as long as the
	 * screen is not paused first.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 600; // 延迟时间
	@InjectView(R.id.iv_logo)
	ImageView mImglogo;

	@InjectView(R.id.iv_txt)
	ImageView mImgtxt;

	@InjectView(R.id.ll_container)
	LinearLayout mPanel;
	/**
	 * Set in go(), which onCreate runs before any onResume can schedule startMainActivity, so it
	 * is ready by the time complete is called on it.
	 */
	private WXManager mWxManager;
	/**
	 * Built during construction on the main thread, so runnables posted here run on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		
		go();

	}

	private void go() {
		// Crash reports are keyed by the account number when mUser is set, otherwise by the
		// OpenUDID device identifier.
		if (mUser == null) {
			CrashReport.setUserId(OpenUDID_manager.getOpenUDID());
		} else {
			CrashReport.setUserId(mUser.getNumberAccount());
		}
		Api.tongJi(getApplicationContext(), this.getClass().getSimpleName());
		// With no user, the text image, logo and background drawable are removed and the panel is
		// painted white, leaving a plain white splash.
		if (mUser == null) {
			mImgtxt.setImageDrawable(null);
			mImglogo.setImageDrawable(null);
			mPanel.setBackgroundDrawable(null);
			mPanel.setBackgroundColor(getResources().getColor(R.color.white));
		}
		getSupportActionBar().hide();

		mWxManager = WXManager.getInstance(this);

		Trace.sysout("umeng->>" + Tools.os.getDeviceInfo(getApplicationContext()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Build.VERSION.SDK is a string. If parsing it throws, the catch below still calls trueGo,
		// so startup goes on. Below API level 10, the only button of the non-cancellable dialog
		// finishes the activity and no start is scheduled.
		try {
			
			// 判断Android系统版本，是否可升级
			if (Integer.parseInt(android.os.Build.VERSION.SDK) < 10) {
				Dialog dialog = new AlertDialog.Builder(this).setTitle("提示").setCancelable(false).setMessage("您好，您系统版本低于2.3.3，请升级系统版本").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();// 创建

				// 显示对话框
				dialog.show();
			} else {
				trueGo();
			}

		}

		catch (Exception e) {
			trueGo();
		}
	}

	private void trueGo() {

		// This runs on every onResume; onPause removes any delayed start still pending.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				startMainActivity(mUser);

			}
		}, SPLASH_DISPLAY_LENGHT);

	}

	protected void startMainActivity(User user) {
		// Each setClass replaces the previous target, so with the test flag set only the class set
		// last, CategoryInWxActivity, is opened.
		if (I_AM_TESTING_MY_DEVELOPING_ACTIVITY) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), PhoneGapActivity.class);
			intent.setClass(getApplicationContext(), MsgSettingActivity.class);
			intent.setClass(getApplicationContext(), SchoolActivity.class);
			intent.setClass(getApplicationContext(), PhoneVerifyActivity.class);
			intent.setClass(getApplicationContext(), EditIndustryActivity.class);
			intent.setClass(getApplicationContext(), ActionSlideTabActivity.class);
			intent.setClass(getApplicationContext(), TestActivity.class);
			intent.setClass(getApplicationContext(), ContactsActivity.class);
			intent.setClass(getApplicationContext(), FriendsGroupActivity.class);
			intent.setClass(getApplicationContext(), UploadHeaderActivity.class);
			intent.setClass(getApplicationContext(), BeforeAuthedActivity.class);
			intent.setClass(getApplicationContext(), SchoolVerifyActivity.class);
			intent.setClass(getApplicationContext(), NeighborscircleActivity.class);
			intent.setClass(getApplicationContext(), RegCommunityActivity.class);
			intent.setClass(getApplicationContext(), UploadHeaderActivity.class);
			intent.setClass(getApplicationContext(), SuperMarketSelectCoversation.class);
			intent.setClass(getApplicationContext(), DiscountBeforeRegistActivity.class);
			intent.setClass(getApplicationContext(), cn.melraro.nb.activityv2.CategoryActivity.class);
			intent.setClass(getApplicationContext(), LoginByWxActivity.class);
			intent.setClass(getApplicationContext(), HomeLandActivity.class);
			intent.setClass(getApplicationContext(), PoiRegisterXiaoquActivity.class);
			intent.setClass(getApplicationContext(), PoiSearchXiaoquActivity.class);
			intent.setClass(getApplicationContext(), PoiShopsActivity.class);
			intent.setClass(getApplicationContext(), ActFlashPlay.class);
			intent.setClass(getApplicationContext(), TestActivity.class);

			intent.setClass(getApplicationContext(), PoiRegisterXiaoquInWXActivity.class);
			intent.setClass(getApplicationContext(), CategoryInWxActivity.class);

			startActivity(intent);
			finish();

		} else {
			// Signed-out users go to GuideActivity, and finish removes the splash from the back
			// stack.
			if (user == null) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), GuideActivity.class);
				startActivity(intent);
				finish();
			} else {

				Intent intent = new Intent();

				// A profile counts as complete only with a positive school id and a non-empty home
				// city. In that case the in-memory mUser goes to WXManager.complete without a
				// network call.
				if (user.getSchoolId() > 0 && !TextUtils.isEmpty(user.getHome_city())) {
					mWxManager.complete(mUser, intent, this);
					finish();

				} else {

					// Otherwise the profile is reloaded by user name. onSuccess stores the
					// returned user only when parsing gives a result, result is 1 and a user is
					// present.
					String url = "/qinqin/userGet";
					RequestParams params = new RequestParams();
					params.put("userName", user.getUserName());
					RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg0) {
							Trace.sysout(arg0);
							Api.userGet api = Api.userGet_api(getApplicationContext(), arg0);
							if (api != null) {
								if (api.result == 1) {
									if (api.user != null) {
										User.updateCurrentUser(getApplicationContext(), null, api.user);
									}
								}
							}
						}

						@Override
						public void onFinish() {
							// onFinish runs after the request succeeds or fails, so navigation
							// always continues. It rereads the stored current user, which is the
							// refreshed one only if onSuccess updated it.
							Intent intent = new Intent();

							User user = User.getCurrentUser(getApplicationContext());
							mWxManager.complete(user, intent, WelcomeActivity.this);
							finish();

						}
					});
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// A null token matches everything, so every runnable and message still queued on mHandler
		// is dropped.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

	}

}

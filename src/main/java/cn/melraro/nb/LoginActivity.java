/*
 * Signs a user in with an account and password, stores the session, then loads the friend list
 * before opening MainTabActivity. The click listener checks the input and calls login, which posts
 * the credentials. On a result of 1, responseHandler wipes old stored data, saves categories,
 * system settings, the user and the access token, then calls loadFriends. friendResponseHandler
 * stores each returned user as a Friend and navigates on. The nested DialogFragment is a bottom
 * sheet offering the email reset or phone routes for a forgotten password.
 */
package cn.melraro.nb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.StringUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	@InjectView(R.id.login_account)
	EditText mLoginView;
	@InjectView(R.id.login_password)
	EditText mPasswordView;
	@InjectView(R.id.login_error_tips)
	TextView mTipsView;
	@InjectView(R.id.login_done)
	Button mLoginBtn;

	@InjectView(R.id.login_to_register)
	TextView mGotoRegister;

	@InjectView(R.id.login_forget_password)
	TextView mForgetBtn;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	/**
	 * Filled in by the click listener just before login() reads them for the request.
	 */
	String mAccount;
	String mPassword;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mGotoRegister) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						PoiRegisterXiaoquActivity.class);
				startActivity(intent);
			} else if (v.equals(mLoginBtn)) {

				mAccount = mLoginView.getText().toString();
				// The account must pass the email check or, failing that, the phone check; if both
				// fail, the error tip is shown and no request is sent.
				boolean emailFlag = StringUtils.emailFormat(mAccount);
				if (!emailFlag) {
					boolean phoneFlag = StringUtils.emailPhoneNo(mAccount);
					if (!phoneFlag) {
						mTipsView.setVisibility(View.VISIBLE);
						mTipsView.setText(R.string.email_error);
						return;
					}
				}

				mPassword = mPasswordView.getText().toString();
				// Passwords shorter than 6 characters are refused locally: "12345" shows
				// password_error, while "123456" goes on to login().
				if (mPassword.length() < 6) {
					mTipsView.setVisibility(View.VISIBLE);
					mTipsView.setText(R.string.password_error);
				} else {
					login();
				}

			} else if (v.equals(mForgetBtn)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ForgetPasswordActivityv2.class);
				startActivity(intent);
			}

		}
	};

	/**
	 * Removes the stored user and clears every key reachable through Config's editor, so no
	 * previous account's session survives.
	 */
	private void clearOldData() {
		User.deleteUserInfo(LoginActivity.this);
		Config.getEditor(LoginActivity.this, null).clear().commit();
	}

	private void login() {
		String url = "/qinqin/loginAccount";
		RequestParams params = new RequestParams();
		params.put("account", mAccount);
		params.put("password", mPassword);

		mProgress.setVisibility(View.VISIBLE);

		RestClient.post(getApplicationContext(), url, params, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);

			Api.Login_api api = Api.get_login_api(json);

			if (api.result != 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {
				// Must run before the new token and user are written below, because clearing the
				// Config editor afterwards would erase them.
				clearOldData();

				Var.register.saveCats(getApplicationContext(), api.favcats);

				Api.SystemConfig.SystemSetting setting = api.systemConfig;
				// System settings are saved only when the server sends them, wrapped in a new
				// SystemConfig holder.
				if (setting != null) {
					Api.SystemConfig sysConfig = new Api.SystemConfig();
					sysConfig.systemConfig = setting;
					Config.saveSystemConfig(getApplicationContext(), sysConfig);
				}

				Tools.activityhelper.clearBefore(LoginActivity.this);

				String access_token = api.access_token;
				User user = api.user;
				// Merges the server's user into the current user held by mUser.
				User.updateCurrentUser(getApplicationContext(), mUser, user);

				SharedPreferences.Editor editor = Config.getEditor(LoginActivity.this, null);
				editor.putString("access_token", access_token);
				editor.putString("user_name", user.getUserName());
				editor.putString("XMPP_HOST", api.xmpp_host);
				editor.commit();

				Intent intent = new Intent();

				// Navigation waits for the friend list, so the app opens the main screen only
				// after friends are stored.
				loadFriends();
			}
		}

		// A connection failure hides the progress bar, shows a toast and logs the message, leaving
		// the form as it was.
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络",
					Toast.LENGTH_SHORT).show();
			Trace.sysout("get failure: " + e.getMessage());
		};
	};

	/**
	 * Back simply finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Requests the friend list with no parameters, right after the session has been saved.
	 */
	private void loadFriends() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/friendGetList";

		RequestParams params = new RequestParams();
		RestClient.get(LoginActivity.this, url, params, friendResponseHandler);

	}

	AsyncHttpResponseHandler friendResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(json);

			Api.MyFriends_api api1 = Api.get_my_friends_api(json);

			// Each returned user becomes a Friend with the current time, status 1 and empty
			// application content; a null list skips storing but still navigates.
			if (api1.result == 1) {
				List<User> users = api1.users;
				if (users != null) {
					int count = users.size();
					User user = null;
					Friend friend = null;
					for (int i = 0; i < count; i++) {
						user = users.get(i);
						friend = new Friend();
						friend.addTime = new Date();
						friend.setUserName(user.getUserName());
						friend.status = 1;
						friend.applicationContent = "";
						friend.setUser(user);
						Friend.addFriend(LoginActivity.this, friend);
					}
				}

				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

		public void onFailure(Throwable e) {
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络",
					Toast.LENGTH_SHORT).show();
			mProgress.setVisibility(View.GONE);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginBtn.setOnClickListener(mOnClickListener);
		mForgetBtn.setOnClickListener(mOnClickListener);

		mProgress.setVisibility(View.GONE);

		mGotoRegister.setOnClickListener(mOnClickListener);
	}

	/**
	 * The custom title view's click_area closes the screen, and the title is set only when a
	 * custom view exists.
	 */
	@Override
	protected void setActionBarCustormView() {

		super.setActionBarCustormView();
		View view = this.getSupportActionBar().getCustomView();
		if (view != null) {
			View clickArea = view.findViewById(R.id.click_area);

			clickArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			this.setActionBarCustomTitle("登录");
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Bottom sheet with forgot-password options, built by hand on a Dialog with its own style.
	 */
	public static class DialogFragment extends RoboDialogFragment implements
			View.OnClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dlg = new Dialog(getActivity(), R.style.MMTheme_DataSheet);
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_forget_password, null);
			// A minimum width far beyond any screen makes the sheet span the full window width.
			layout.setMinimumWidth(10000);

			Window w = dlg.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();

			lp.x = 0;
			lp.y = -1000;

			// Bottom gravity anchors the sheet to the lower edge of the screen.
			lp.gravity = Gravity.BOTTOM;
			dlg.onWindowAttributesChanged(lp);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setContentView(layout);

			layout.findViewById(R.id.album).setOnClickListener(this);
			layout.findViewById(R.id.email_forget).setOnClickListener(this);
			layout.findViewById(R.id.delete).setOnClickListener(this);

			return dlg;
		}

		public void onClick(View v) {
			// email_forget opens ForgetPasswordActivity, album opens PhoneRegisterActivity after
			// setting Var.login.forgetpassword to true, and delete only closes the sheet.
			if (v.getId() == R.id.email_forget) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ForgetPasswordActivity.class);
				startActivity(intent);
				dismiss();

			} else if (v.getId() == R.id.album) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PhoneRegisterActivity.class);
				Var.put(Var.login.forgetpassword, true);
				startActivity(intent);
				dismiss();

			} else if (v.getId() == R.id.delete) {
				dismiss();
			}

		}
	}
}

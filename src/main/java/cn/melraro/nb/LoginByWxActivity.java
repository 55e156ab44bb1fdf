/*
 * Starts WeChat login from the login button, and opens registration or password recovery from the
 * two text links. The login() path posts account and password. On success it replaces all locally
 * stored user data and settings with the server's reply, then sends the user on by profile state:
 * to school selection, to header upload, or through loadFriends to the main tabs. loadFriends
 * stores each returned user as a friend before opening MainTabActivity. The progress bar is shown
 * when a request starts and hidden in every callback of its handler. A nested dialog fragment
 * offers the password-recovery choices.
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

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_loginbywx)
public class LoginByWxActivity extends BaseActivity {

	@InjectView(R.id.login_account)
	EditText mLoginView;

	@InjectView(R.id.login_password)
	EditText mPasswordView;

	@InjectView(R.id.login_done)
	Button mLoginBtn;

	@InjectView(R.id.login_forget_password)
	TextView mForgetBtn;
	

	@InjectView(R.id.login_to_register)
	TextView mGotoRegister;
	
	@InjectView(R.id.login_error_tips)
	TextView mTipsView;

	@InjectView(R.id.progressBar1)
	 ProgressBar mProgress;

	/**
	 * One listener serves all three click targets and tells them apart by comparing v with the
	 * injected views, so it only fires once onCreate has registered it on each. The login button
	 * hands off to WXManager rather than calling login().
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mGotoRegister) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						PoiRegisterXiaoquActivity.class);
				startActivity(intent);
			} else if (v.equals(mLoginBtn)) {
				WXManager.getInstance(LoginByWxActivity.this).loginByWx();
			} else if (v.equals(mForgetBtn)) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ForgetPasswordActivityv2.class);
				startActivity(intent);
			}
		}
	};

	String mAccount;
	String mPassword;

	/**
	 * Deletes stored user info, then clears every entry in the editor Config.getEditor returns for
	 * a null name. onSuccess calls it before writing the new token, user name and host; clearing
	 * afterwards would erase them.
	 */
	private void clearOldData() {
		User.deleteUserInfo(this);
		SharedPreferences.Editor settings = Config.getEditor(this, null);
		settings.clear().commit();
	}

	/**
	 * Sends whatever mAccount and mPassword hold, so both must be set before the call. The
	 * progress bar shown here is hidden again in responseHandler.
	 */
	private void login() {
		String url = "/qinqin/loginAccount";
		RequestParams params = new RequestParams();
		params.put("account", mAccount);
		params.put("password", mPassword);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.post(getApplicationContext(), url, params, responseHandler);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Any result other than 1 shows the server's msg in the tips view and leaves the screen open
	 * for another try.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		public void onSuccess(String data) {

			mProgress.setVisibility(View.GONE);
			Api.Login_api api = Api.get_login_api(data);
			int result = api.result;
			if (result != 1) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {
				clearOldData();
				Var.register.saveCats(getApplicationContext(), api.favcats);
				// 获取系统设置
				Api.SystemConfig.SystemSetting setting = api.systemConfig;
				// System config is saved only when the reply contains it. It is wrapped in a new
				// Api.SystemConfig because that wrapper is what saveSystemConfig takes.
				if (setting != null) {
					Api.SystemConfig systemSetting = new Api.SystemConfig();
					systemSetting.systemConfig = setting;
					Config.saveSystemConfig(getApplicationContext(),
							systemSetting);
				} 
				Tools.activityhelper.clearBefore(LoginByWxActivity.this);

				String accessToken = api.access_token;
				User user = api.user;
				User.updateCurrentUser(getApplicationContext(), mUser, user);
				// commit() writes synchronously, so the token and XMPP host are stored before the
				// next screen or the friend request starts.
				SharedPreferences.Editor editor = Config.getEditor(
						LoginByWxActivity.this, null);
				editor.putString("access_token", accessToken);
				editor.putString("user_name", user.getUserName());
				editor.putString("XMPP_HOST", api.xmpp_host);
				editor.commit();
				Intent intent = new Intent();
				// School is checked before nick name. A user with school "" and a nick name still
				// goes to SchoolActivity. In these two branches this activity is not finished.
				if ((user.getSchool() == null) || user.getSchool().equals("")) {
					intent.setClass(getApplicationContext(), SchoolActivity.class);
					startActivity(intent);
				
				} else if ((user.getNickName() == null)
						|| user.getNickName().equals("")) {
					intent.setClass(getApplicationContext(),
							UploadHeaderActivity.class);
					startActivity(intent);
				} else {
					loadFriends();
				}
			}
		}

		// Handles failure to reach the server at all, as opposed to a reply with a non-1 result.
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络", Toast.LENGTH_SHORT)
					.show();
			Trace.sysout("get failure: " + e.getMessage());
		}

	};
	/**
	 * On result 1, each returned user becomes a Friend with status 1, addTime set to now and an
	 * empty applicationContent, stored through Friend.addFriend. A null list stores nothing but
	 * still opens MainTabActivity and finishes this screen. Any other result shows a toast and
	 * stays here.
	 */
	AsyncHttpResponseHandler friendResponseHandler = new AsyncHttpResponseHandler() {

		public void onSuccess(String data) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(data);
			Api.MyFriends_api api = Api.get_my_friends_api(data);
			if (api.result == 1) {
				List<User> users = api.users;
				if (users != null) {
					int cnt = users.size();
					for (int i = 0; i < cnt; i++) {
						User f = users.get(i);
						Friend friend = new Friend();
						friend.addTime = new Date();
						friend.setUserName(f.getUserName());
						friend.status = 1;
						friend.applicationContent = "";
						friend.setUser(f);
						Friend.addFriend(LoginByWxActivity.this, friend);

					}

				}
				Intent intent = new Intent();
				intent.setClass(LoginByWxActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT)
						.show();
			}

		}

		public void onFailure(Throwable e) {
			Toast.makeText(getApplicationContext(), "无法连接，请检查手机网络", Toast.LENGTH_SHORT)
					.show();
			mProgress.setVisibility(View.GONE);
		}

	};
	
	/**
	 * Sends an empty parameter set. It runs only after the new access token has been committed.
	 */
	private void loadFriends(){
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/friendGetList";
		RequestParams params = new RequestParams();
		RestClient.get(this, url, params, friendResponseHandler);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginBtn.setOnClickListener(mOnClickListener);
		mForgetBtn.setOnClickListener(mOnClickListener);
		mProgress.setVisibility(View.GONE);
		mGotoRegister.setOnClickListener(mOnClickListener);
	}

	/**
	 * The custom view's click area closes this screen, and the title is set only when the action
	 * bar has a custom view.
	 */
	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			view.findViewById(R.id.click_area).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
			setActionBarCustomTitle("登录");
		}
	}

	
	@Override
	protected void onDestroy () {
		super.onDestroy();
	}

	
	/**
	 * A bottom-anchored dialog with three choices: email recovery, phone recovery, or close.
	 */
	public static class DialogFragment extends RoboDialogFragment implements
			View.OnClickListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dlg = new Dialog(getActivity(),
					R.style.MMTheme_DataSheet);
			LayoutInflater flater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout container = (LinearLayout) flater.inflate(
					R.layout.dialog_forget_password, null);
			// The large minimum width makes the content stretch as wide as the dialog window
			// allows.
			container.setMinimumWidth(10000);
			Window w = dlg.getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.x = 0;
			int offset = -1000;
			lp.y = offset;
			lp.gravity = Gravity.BOTTOM;
			// Applies the edited gravity and offsets to the dialog window.
			dlg.onWindowAttributesChanged(lp);
			dlg.setCanceledOnTouchOutside(true);
			dlg.setContentView(container);
			container.findViewById(R.id.album).setOnClickListener(this);
			container.findViewById(R.id.email_forget).setOnClickListener(this);
			container.findViewById(R.id.delete).setOnClickListener(this);
			return dlg;
		}

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.email_forget) {
				Intent intent = new Intent();
				intent.setClass(getActivity(),
						ForgetPasswordActivity.class);
				startActivity(intent);
				dismiss();
			} else if (v.getId() == R.id.album) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PhoneRegisterActivity.class);
				// The forgetpassword flag is put into Var before the activity starts, so
				// PhoneRegisterActivity can read it when it opens.
				Var.put(Var.login.forgetpassword, true);
				startActivity(intent);
				dismiss();
			} else if (v.getId() == R.id.delete) {
				dismiss();
			}
		}
	}
}

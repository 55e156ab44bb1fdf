package cn.melraro.nb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/*
 * 手机验证码验证
 */
@ContentView(R.layout.activity_phone_verify)
public class PhoneVerifyActivity extends BaseActivity {

	String mAccount;// 用户名 手机号
	String mVerifyCode;//验证码
	String mPassword;//密码
	String mSchool;//学校名字 
	String mSchoolid;//学校ID
	String mEnterYear;//入学年份
	String mSpecial;//专业
	String mCareer;//职业；
	boolean isForget = false;

	@InjectView(R.id.verify_done)
	Button mResendBtn;
	@InjectView(R.id.verify_number)
	EditText mVerifyView;
	@InjectView(R.id.verify_password)
	EditText mPasswordView;
	@InjectView(R.id.verify_tips)
	TextView mTipsView;
	@InjectView(R.id.verify_tips_number)
	TextView mTipsNumber;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	Timer mTimer = null;
	int mSecondCount = 60;

	String mdom;//门牌号
	
	private String mWork;//地址
	private String mShops;//常逛超市
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String resetGetCodeButtonWords = "(" + mSecondCount + ")重新获取";
			if (mSecondCount <= 0) {
				mSecondCount = 60;
				mResendBtn.setEnabled(true);
				// 重设计时器显示按钮
				mResendBtn.setText("重新获取");
				mResendBtn.setTextColor(Color.WHITE);
				mTimer.cancel();
			} else {
				mResendBtn
						.setTextColor(getResources().getColor(R.color.assist_text_color));
				// 重设验证码按钮
				mResendBtn.setText(resetGetCodeButtonWords);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//获取获取参数
		Object obj = Var.get(Var.register.school);
		if( obj instanceof School ){
			School s = (School)obj;
			mSchool = s.getName();
			mSchoolid = String.valueOf(s.getId());
		}else{
			mSchool = Var.opt(Var.register.schoolName, "").toString();
		}
		
		mAccount = Var.get(Var.register.phone).toString();
		mCareer = Var.get(Var.register.career).toString();
		mWork = Var.opt(Var.register.work, "").toString();
		mdom = Var.get(Var.register.doornum).toString();
		mShops = Var.opt(Var.register.shopids, "").toString();
		
		//是否是找回密码
		isForget = (Boolean) Var.opt(Var.login.forgetpassword,false);
		
		mTipsNumber.setText(mAccount);
		mResendBtn.setOnClickListener(mOnClickListener);
		mProgress.setVisibility(View.GONE);

		mTimer = new Timer(true);
		mTimer.schedule(new MyTimerTask(), 1000, 1000);

		mResendBtn.setOnClickListener(mOnClickListener);
		
		SmsContent content = new SmsContent(this, new Handler(), mVerifyView);
		// 注册短信变化监听
		this.getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, content);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		 
		menu.add(Menu.NONE, R.id.tk__location_right, 0, "继续")
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT );	 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getItemId() == R.id.tk__location_right ){
			mVerifyCode = mVerifyView.getText().toString();
			mPassword = mPasswordView.getText().toString();
			if (TextUtils.isEmpty(mVerifyCode)) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText("请输入验证码");
				return false;
			}
			if (TextUtils.isEmpty(mPassword)) {
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText("请设置密码");
				return false;
			}
			if( !TextUtils.isEmpty(mPassword) && mPassword.length()<6){
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(R.string.password_error);
				return false;
			}
			if(isForget){
				loginByMobile();
			}else{
				registerByMobile();
			}
			return true;
		}else 
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(mResendBtn)) {
				verifyPhone();
				mResendBtn.setEnabled(false);

				mTimer = new Timer(true);
				mTimer.schedule(new MyTimerTask(), 1000, 1000);
			}
		}
	};

	class MyTimerTask extends TimerTask {
		public void run() {
			mSecondCount--;
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	/**
	 * 请求发送短信验证码
	 */
	private void verifyPhone() {
		String url = "/qinqin/verifyCodeGet";
		RequestParams requestParams = new RequestParams();
		requestParams.put("mobile", mAccount);
		if (isForget) {
			requestParams.put("isForget", "1");
		}
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, requestParams,
				new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(Throwable error) {
						mProgress.setVisibility(View.GONE);
					}

				});
	}

	/**
	 * 通过手机号和验证码注册
	 */
	private void registerByMobile() {
		String url = "/qinqin/regByMobile";
		RequestParams requestParams = new RequestParams();
		requestParams.put("mobile", mAccount);
		requestParams.put("verifyCode", mVerifyCode);
		requestParams.put("password", mPassword);
		requestParams.put("school", mSchool);
		requestParams.put("schoolId", mSchoolid);
		requestParams.put("entranceYear", mEnterYear);
		requestParams.put("specialty", mSpecial);
		requestParams.put("careername", mCareer);
		requestParams.put("dom", mdom);
		requestParams.put("work", mWork);
		requestParams.put("shopids", mShops);	
		requestParams.put("cats", Var.register.getCats(getApplicationContext()).toString() );
		mProgress.setVisibility(View.VISIBLE);
		RestClient.post(getApplicationContext(), url, requestParams,
				responseHandler);

	}
	
	/**
	 * reset password -> login
	 */
	private void loginByMobile() {
		String url = "/qinqin/PWDReset";
		RequestParams requestParams = new RequestParams();
		requestParams.put("mobile", mAccount);
		requestParams.put("verifyCode", mVerifyCode);
		requestParams.put("password", mPassword);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.post(getApplicationContext(), url, requestParams,
				new AsyncHttpResponseHandler(){
					public void onSuccess(String response) {
						Api.Login_api api = Api.get_login_api(response);
						if (api.result != 1) {//返回失败
							mProgress.setVisibility(View.GONE);
							mTipsView.setVisibility(View.VISIBLE);
							mTipsView.setText(api.msg);
						} else {//成功
							Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_LONG).show();
							String url = "/qinqin/loginAccount";
							RequestParams requestParams = new RequestParams();
							requestParams.put("account", mAccount);
							requestParams.put("password", mPassword);							
							RestClient.post(getApplicationContext(), url, requestParams,
									responseHandler);		
						}
					}

					public void onFailure(Throwable error) {
						mProgress.setVisibility(View.GONE);
						mTipsView.setVisibility(View.VISIBLE);
						mTipsView.setText("网络异常，请检查网络设置");
					}
				});	
		
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		public void onSuccess(String response) {

			mProgress.setVisibility(View.GONE);
			Api.Register_api api = Api.get_register_api(response);

			if (api.result != 1) {//返回失败
				mTipsView.setVisibility(View.VISIBLE);
				mTipsView.setText(api.msg);
			} else {//成功
				
				//保存cat及系统配置
				Api.SystemConfig.SystemSetting sys = api.systemConfig;
				
				Var.register.saveCats(getApplicationContext(), api.favcats);
				Api.SystemConfig systemConfig = new Api.SystemConfig();
				systemConfig.systemConfig = sys;
				Config.saveSystemConfig(getApplicationContext(), systemConfig);
				
				Tools.activityhelper.clearBefore(PhoneVerifyActivity.this);
									
				String token = api.access_token;
				User user = api.user;//服务器返回用户信息
	
				User.updateCurrentUser(getApplicationContext(), mUser, user);
	
	
				// 保存登录信息
				SharedPreferences.Editor editor = Config.getEditor(PhoneVerifyActivity.this, null);
				editor.putString("access_token", token);
				editor.putString("user_name", user.getUserName());
				editor.putString("XMPP_HOST", api.xmpp_host); 
				editor.commit();
	
				//完成后进入上传头像，找回密码则进入主界面
				Intent intent = new Intent();
				if(!isForget){
					intent.setClass(PhoneVerifyActivity.this, UploadHeaderActivity.class);
				}else{
					intent.setClass(PhoneVerifyActivity.this, MainTabActivity.class);
				}
				
				startActivity(intent);
				finish();
		
			}
		}

		@Override
		public void onFailure(Throwable error) {
			mProgress.setVisibility(View.GONE);
			mTipsView.setVisibility(View.VISIBLE);
			mTipsView.setText("网络异常，请检查网络设置");
		}

	};
	public class SmsContent extends ContentObserver {

		public static final String SMS_URI_INBOX = "content://sms/inbox";

		private Activity activity = null;
		private String smsContent = "";
		private EditText verifyText = null;

		public SmsContent(Activity activity, Handler handler, EditText verifyText) {
			super(handler);
			this.activity = activity;
			this.verifyText = verifyText;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			try {
				Cursor cursor = activity.managedQuery(Uri.parse(SMS_URI_INBOX),
						new String[] { "_id", "address", "body", "read" },
						"read=?", new String[] { "0" }, "date desc limit 10");
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String body = cursor.getString(cursor
								.getColumnIndex("body"));

						if (!TextUtils.isEmpty(body) && body.contains("邻宝")) {
							String regEx = "(\\d{4,8})";
							Pattern p = Pattern.compile(regEx);
							Matcher m = p.matcher(body.toString());
							if (m.find()) {
								smsContent = m.group();
								verifyText.setText(smsContent);
								return;
							}
						}

						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
			}

		}
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}
}

/*
 * Runs an invite screen from which the user shares the app by SMS, opens a QR or rules page in
 * WebViewActivity, or names the person who invited them. Naming an inviter takes three steps: the
 * input is checked locally, requestUserInfo looks the number up, and a confirm dialog calls
 * submitInviteCode, whose reply goes to responseHandler. When the server reports closeTextView 1,
 * the code panel is hidden and INVITE_FLAG is saved in shared preferences; onCreate reads that
 * flag to keep the panel hidden on later visits.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class InviteActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Preference key; true once the server has accepted an inviter.
	 */
	static final String INVITE_FLAG = "invited";
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.invite_tips)
	TextView mTipsView;
	@InjectView(R.id.invite_talker_number)
	EditText mTalkerView;
	@InjectView(R.id.invite_rule)
	TextView mRuleView;
	@InjectView(R.id.invite_qrcode_panel)
	RelativeLayout mQRPanel;
	@InjectView(R.id.invite_message_panel)
	RelativeLayout mSmsPanel;
	@InjectView(R.id.invite_code_done)
	Button mInviteDone;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.invite_code_panel)
	View mInvitePanel;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite);

		mInviteDone.setOnClickListener(this);
		mQRPanel.setOnClickListener(this);
		mSmsPanel.setOnClickListener(this);
		mRuleView.setOnClickListener(this);
		mTitle.setText("我要赚学币");
		mRight.setVisibility(View.GONE);
		mLeft.setOnClickListener(this);

		boolean isInvited = Config.getSharedPreferences(this, null).getBoolean(
				InviteActivity.INVITE_FLAG, false);
		if (isInvited) {
			mInvitePanel.setVisibility(View.GONE);
		}
		String numberAccount = mUser.getNumberAccount();
		String src = String.format(getString(R.string.invite_step_2),
				numberAccount);
		// Colours the user's own number inside the tip text; for example, a number "12345" found
		// at index 10 gets the span 10 to 15.
		int index = src.indexOf(numberAccount);
		int length = numberAccount.length();
		SpannableStringBuilder ssb = new SpannableStringBuilder(src);
		ssb.setSpan(new ForegroundColorSpan(0xffcf2d02), index, index + length,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		mTipsView.setText(ssb);
	}

	private void sendSMS(String smsBody) {
		// An "smsto:" Uri with no recipient opens the SMS app with the body filled in, and the
		// user picks the recipient.
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		sendIntent.putExtra("sms_body", smsBody);
		startActivity(sendIntent);
	}

	/**
	 * Reached only from the confirm dialog's positive button; the reply goes to the shared
	 * responseHandler.
	 */
	private void submitInviteCode() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/inviterRecordAdd";
		RequestParams params = new RequestParams();
		params.put("numberAccount", mTalkerView.getText()
				.toString());
		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}

	/**
	 * Message-only dialog; its button just dismisses it.
	 */
	private void inviteDialog(String mes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mes);

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create();
		builder.show();
	}

	private void showConfirmDialog(String mes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mes);

		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitInviteCode();
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create();
		builder.show();
	}

	/**
	 * Looks up the typed number. result 1 with a user asks for confirmation; anything else shows
	 * the not-found message. onFinish hides the progress bar in both cases.
	 */
	private void requestUserInfo() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("phoneAndAccount", mTalkerView.getText()
				.toString());

		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				Api.userGet api = Api.userGet_api(getApplicationContext(),
						content);
				if (api.result == 1
						&& api.user != null) {
					User user = api.user;
					String nickName = user.getNickName();
					String msg = "确定" + nickName + "邻宝号:（"
							+ user.getNumberAccount() + "）为你的邀请人么？";
					showConfirmDialog(msg);
				} else {
					inviteDialog("无此邻宝号，请验证后重新输入");
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mLeft)) {
			finish();
		} else if (v.equals(mSmsPanel)) {
			sendSMS("邀请你安装邻宝.Talker，校园手机装机必备APP，学校里很多同学在用哦，下载地址http://d.campusapp.example/");
		} else if (v.equals(mQRPanel)) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "二维码当面邀请");
			// The QR page gets the user's access token as a query parameter.
			String url = new StringBuilder()
					.append(Config.QR_URL)
					.append("?access_token=")
					.append(Config.getAccessToken(this)).toString();
			Trace.sysout("二维码： " + Config.QR_URL);
			intent.putExtra("url", url);
			startActivity(intent);
		} else if (v.equals(mInviteDone)) {
			// Checked in order: empty input, then the user's own number, and only then a server
			// lookup.
			String inviteCode = mTalkerView.getText().toString();
			if (TextUtils.isEmpty(inviteCode)) {
				inviteDialog("请输入邻宝号");
			} else if (inviteCode.equals(mUser.getNumberAccount())) {
				// 不能填写自己的邻宝号
				inviteDialog("不能填写自己的邻宝号");
			} else {
				requestUserInfo();
			}
		} else if (v.equals(mRuleView)) { //成长体系
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", "成长体系体说明");
			intent.putExtra("url", "http://mobile-web.campusapp.example/scoreHelper/");
			startActivity(intent);	
		}

	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(String content) {
			Trace.sysout(content);
			mProgress.setVisibility(View.GONE);
			Api.inviteRecord api = Api.get_16_1(content);
			// closeTextView 1 hides the panel and saves INVITE_FLAG so it stays hidden. The input
			// is cleared, and the server's msg is shown whatever result is returned.
			if (api.closeTextView == 1) {
				mInvitePanel.setVisibility(View.GONE);
				Config.getEditor(InviteActivity.this, null)
						.putBoolean(INVITE_FLAG, true).commit();
			}
			mTalkerView.setText("");

			if (api.result != 1) {
				inviteDialog(api.msg);
			} else {
				inviteDialog(api.msg);
			}
		}

		@Override
		public void onFinish() {
			mProgress.setVisibility(View.GONE);
		}
	};
}

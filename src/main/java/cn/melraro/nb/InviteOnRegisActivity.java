/*
 * Lets a newly registered user name the account that invited them, or skip straight to
 * MainTabActivity. A click on the done button checks the typed number locally, then
 * requestUserInfo looks the account up on the server. A match opens showConfirmDialog, whose
 * confirm button calls submitInviteCode, and responseHandler reports the outcome through
 * inviteDialog. The progress bar is shown when each request starts and hidden by its handlers. The
 * INVITE_FLAG preference, written when the server says the invite is closed, hides the input panel
 * on later openings.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class InviteOnRegisActivity extends BaseActivity implements
		View.OnClickListener {

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.invite_code_panel)
	View mInvitePanel;

	@InjectView(R.id.invite_code_done)
	Button mInviteDone;

	@InjectView(R.id.invite_talker_number)
	EditText mTalkerView;
	@InjectView(R.id.tiaoguo)
	Button mJump;

	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inviteonregis);
		mInviteDone.setOnClickListener(this);
		
		mTitle.setText("邀请填写");
		mLeft.setVisibility(View.INVISIBLE);
		
		mRight.setBackgroundResource(R.drawable.bg_top_ope_2);
		mRight.setText("跳过");
		mRight.setTextColor(getResources().getColor(R.color.white));

		mRight.setOnClickListener(this);

		mJump.setOnClickListener(this);

		// Defaults to false, so the panel stays visible until responseHandler has stored the flag.
		SharedPreferences s = Config.getSharedPreferences(this, null);
		boolean isInvited = s.getBoolean(INVITE_FLAG, false);
		if (isInvited) {
			mInvitePanel.setVisibility(View.GONE);
		}

		// The current user's own number, shown in the step text and compared against the typed
		// input in onClick.
		String numberAccount = mUser.getNumberAccount();

		String src = String.format(
				getString(R.string.invite_step_2),
				numberAccount);

		// The span covers exactly the inserted number: if src were "ID 12345 ok", index is 3,
		// length 5, and the span runs from 3 to 8.
		int index = src.indexOf(numberAccount);
		int length = numberAccount.length();
		SpannableStringBuilder ssb = new SpannableStringBuilder(src);
		ssb.setSpan(new ForegroundColorSpan(0xffcf2d02), index, index + length,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

	}

	/**
	 * Key of the boolean in Config's shared preferences that marks the invite step as done.
	 */
	static final String INVITE_FLAG = "invited";

	/**
	 * Sends whatever is in the field at the moment of confirmation, not the user returned by the
	 * lookup; reached only from the confirm dialog.
	 */
	private void submitInviteCode() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/inviterRecordAdd";
		RequestParams params = new RequestParams();
		params.put("numberAccount", mTalkerView.getText().toString());
		params.put("apiType", "1");

		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);

			Api.inviteRecord api = Api.get_16_1(json);

			// A closeTextView of 1 hides the panel now and persists INVITE_FLAG so that onCreate
			// hides it next time too.
			if (api.closeTextView == 1) {
				// 已经填写过邀请码就不再显示
				mInvitePanel.setVisibility(View.GONE);
				Config.getEditor(InviteOnRegisActivity.this, null)
						.putBoolean(InviteOnRegisActivity.INVITE_FLAG, true)
						.commit();
			}

			// The field is cleared whatever the result, so a retry starts from an empty input.
			mTalkerView.setText("");
			if (api.result != 1) {
				inviteDialog(api.msg, api.result);
			} else {
				inviteDialog(api.msg, api.result);
			}

		}

		@Override
		public void onFailure(Throwable error, String content) {
			mProgress.setVisibility(View.GONE);
			// Result 0 means pressing OK only dismisses the dialog and keeps the user on this
			// screen.
			inviteDialog("请求失败", 0);
		}

	};

	/**
	 * Shows a message with one OK button; only a result of 1 opens MainTabActivity and finishes
	 * this activity, and the local validation errors pass 0.
	 */
	private void inviteDialog(String message, final int result) {

		AlertDialog.Builder builder = new AlertDialog.Builder(InviteOnRegisActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (result == 1) {
							Intent intent = new Intent();
							intent.setClass(InviteOnRegisActivity.this,
									MainTabActivity.class);
							startActivity(intent);
							finish();
						}
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Cancel has an empty listener, so it only closes the dialog and nothing is submitted.
	 */
	private void showConfirmDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(InviteOnRegisActivity.this);
		builder.setMessage(message);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						submitInviteCode();

					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.create();
		builder.show();
	}

	/**
	 * Looks the typed number up through the phoneAndAccount parameter; onFinish hides the progress
	 * bar for success and failure alike.
	 */
	private void requestUserInfo() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("phoneAndAccount", mTalkerView.getText().toString());
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				Api.userGet api = Api.userGet_api(getApplicationContext(), arg1);

				// Confirmation needs both a result of 1 and a user object; anything else is
				// reported as an unknown number.
				if (api.result == 1 && api.user != null) {
					User user = api.user;
					String name = user.getNickName();
					String msg = "确定" + name + "（邻宝号" + user.getNumberAccount()
							+ "）为你的邀请人么？";
					showConfirmDialog(msg);
				} else {
					inviteDialog("无此邻宝号，请验证后重新输入", 0);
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
		if (v.equals(mInviteDone)) {
			String inviteCode = mTalkerView.getText().toString();
			// Empty input and the user's own number are rejected before any request is sent.
			if (TextUtils.isEmpty(inviteCode)) {
				inviteDialog("请输入邻宝号", 0);
				return;
			}
			if (inviteCode.equals(mUser.getNumberAccount()) ) {
				inviteDialog("不能填写自己的邻宝号", 0);
				return;
			}
			
			
			requestUserInfo();
		} else if (v == mJump || v == mRight) {
			Intent intent = new Intent();
			intent.setClass(InviteOnRegisActivity.this, MainTabActivity.class);
			startActivity(intent);
			finish();
		}
	}

}

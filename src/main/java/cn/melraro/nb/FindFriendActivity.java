/*
 * Searches for a user from one text field: an all-digit entry is looked up as a phone or account
 * number, and anything else as a nickname. onClick sets mName and mFindType, then the matching
 * find method sends a GET whose response handler opens a profile, opens a result list or shows a
 * not-found toast. The contacts row opens ContactsActivity instead.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_find_friends)
public class FindFriendActivity extends BaseActivity implements View.OnClickListener {

	@InjectView(R.id.contacts)
	LinearLayout mAddContacts;

	@InjectView(R.id.find_friends_name)
	EditText mFindFriendsText;

	@InjectView(R.id.right_button1)
	Button mRight1;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	public static final int FIND_ACCOUNT = 0;
	public static final int FIND_NICKNAME = 1;
	/**
	 * Recomputed from the text on each search click, so this default matters only before the first
	 * search.
	 */
	int mFindType = FIND_ACCOUNT;

	String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRight1.setOnClickListener(this);
		mAddContacts.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mRight1)) {
			mName = mFindFriendsText.getText().toString();
			// For example "12345" goes to the account lookup and "abc1" to the nickname search; an
			// empty field also matches and takes the account route.
			if (isNumeric(mName)) {
				mFindType = FIND_ACCOUNT;
			} else {
				mFindType = FIND_NICKNAME;
			}
			if (mFindType == FIND_ACCOUNT) {
				findFriendsByAccount();
			} else if (mFindType == FIND_NICKNAME) {
				findFriendsByNickname();
			}

		} else if (v == mAddContacts) {
			Intent it = new Intent();
			it.setClass(this.getApplicationContext(), ContactsActivity.class);
			this.startActivity(it);
		}
	}

	public static boolean isNumeric(String str) {
		// The star quantifier lets the empty string match, and matches() requires the whole string
		// to be digits.
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	private void findFriendsByAccount() {

		String url = "/qinqin/userGet";
		RequestParams requestParams = new RequestParams();
		// Sent as phoneAndAccount, so the same digits serve as either a phone number or an
		// account.
		requestParams.put("phoneAndAccount", mName);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, requestParams,
				responseHandler);
	}

	private void findFriendsByNickname() {

		String url = "/qinqin/userSearchByNickName";
		RequestParams requestParams = new RequestParams();
		requestParams.put("nickName", mName);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, requestParams,
				nicknameResponseHandler);
	}

	AsyncHttpResponseHandler nicknameResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(json);
			Api.commendNearUser ResultResult = Api.get_8_3(json);
			// One hit opens the profile directly, and two or more go to FindListActivity with the
			// whole list; a result other than 1 or an empty list shows the not-found toast.
			if (ResultResult.result == 1 && ResultResult.users.size() != 0) {
				if (ResultResult.users.size() == 1) {
					Intent it = new Intent();
					it.setClass(FindFriendActivity.this,
							NewUserProfileActivity.class);
					// The extra key ends with a space, and the profile activity must read exactly
					// the same key.
					it.putExtra("用户 ", ResultResult.users.get(0));
					it.putExtra(UserProfileActivity.FRIEND_PARAM, true);
					FindFriendActivity.this.startActivity(it);
				} else {
					Intent it = new Intent();
					it.setClass(FindFriendActivity.this, FindListActivity.class);
					// putExtra needs a Serializable here; the cast fails at runtime if the list
					// type is not one.
					it.putExtra("uses", (Serializable) ResultResult.users);
					FindFriendActivity.this.startActivity(it);

				}

			} else {
				Toast.makeText(FindFriendActivity.this, "查无此人，请检查后重新查找",
						Toast.LENGTH_LONG).show();
			}
		};

		@Override
		public void onFailure(Throwable error, String content) {
			// Both handlers hide the progress bar on failure as well as on success.
			mProgress.setVisibility(View.GONE);
			Toast.makeText(FindFriendActivity.this, "请求失败",
					Toast.LENGTH_SHORT).show();
		}

	};

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(json);
			Api.Login_api ResultResult = Api.get_login_api(json);
			// The account lookup parses a login-style response and treats a missing user as not
			// found.
			if (ResultResult.user == null) {
				Toast.makeText(FindFriendActivity.this, "查无此人，请检查后重新查找",
						Toast.LENGTH_LONG).show();
			} else {
				Intent it = new Intent();
				it.setClass(FindFriendActivity.this,
						NewUserProfileActivity.class);
				it.putExtra("用户 ", ResultResult.user);
                 it.putExtra(UserProfileActivity.FRIEND_PARAM, true);
				FindFriendActivity.this.startActivity(it);
			}

		};

		@Override
		public void onFailure(Throwable error, String content) {
			mProgress.setVisibility(View.GONE);
			Toast.makeText(FindFriendActivity.this, "请求失败",
					Toast.LENGTH_SHORT).show();
		}

	};

	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
		}
	};

	

}

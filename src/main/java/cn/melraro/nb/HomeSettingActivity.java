/*
 * Lets the user choose two home-screen filters, one for questions and one for skills, each from a
 * fixed list of three options, and send both choices to the server. On creation it reads the
 * cached setting from Config. If there is none, initSetting fetches it, caches it and fills in the
 * two labels. Tapping a row stores which filter is being edited in mSettingIndex and opens a
 * popup. Picking an item there writes the position back as that filter's index. The done button
 * sends both indices, and on result 1 the reply JSON replaces the cached setting and the screen
 * closes.
 */
package cn.melraro.nb;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import roboguice.inject.InjectView;

public class HomeSettingActivity extends BaseActivity implements View.OnClickListener {
	public final static String PARAM = "text";
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.setting_root)
	FrameLayout mRootView;
	@InjectView(R.id.help_setting)
	LinearLayout mHelpView;
	@InjectView(R.id.help_spiner)
	TextView mHelpText;
	@InjectView(R.id.skill_setting)
	LinearLayout mSkillView;
	@InjectView(R.id.skill_spiner)
	TextView mSkillText;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	PopupWindow popupWindow;
	/**
	 * Values for mSettingIndex that tell the popup and its item listener which filter they are
	 * editing.
	 */
	static final int HELP = 0;
	static final int SKILL = 1;
	/**
	 * A stored filter index is used directly as a position in these arrays, so an index outside
	 * 0–2 from the cache or the server would throw ArrayIndexOutOfBoundsException.
	 */
	static final String[] mHelpOptions = new String[] { "只看女生问答", "只看男生问答", "男女问答混排" };
	static final String[] mSkillOptions = new String[] { "只看女生技能", "只看男生技能", "男女技能混排" };
	int mHelpIndex = 0;
	int mSkillIndex = 0;
	/**
	 * Stays -1 until a row is tapped; the popup and the item listener act only when it equals HELP
	 * or SKILL.
	 */
	int mSettingIndex = -1;
	String[] mStatusArray;
	/**
	 * Stays null until the cache is read or a server reply is parsed.
	 */
	Api.UserSetting userSetting = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_setting);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setText("完成");
		mHelpView.setOnClickListener(this);
		mSkillView.setOnClickListener(this);
		mTitle.setText("首页设置");
		userSetting = Config.getUserSetting(this);
		// With nothing cached, both labels keep their layout text and both indices stay 0 until
		// the fetch succeeds.
		if (userSetting == null) {
			this.initSetting();
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mHelpIndex = userSetting.userSettingModel.indexQuestionFilter;
			mSkillIndex = userSetting.userSettingModel.indexSkillFilter;
			mHelpText.setText(mHelpOptions[mHelpIndex]);
			mSkillText.setText(mSkillOptions[mSkillIndex]);
		}
	}

	private void showStatusPopWindow() {
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);
		// The 240×320 size is replaced at once: the width matches the question row so the dropdown
		// lines up under it, even when it opens under the skill row, and the height wraps the
		// list.
		popupWindow = new PopupWindow(mRootView, 240, 320);
		popupWindow.setWidth(mHelpView.getWidth());
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		// The popup is focusable, and a non-null background lets it close on a touch outside it or
		// on the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) contentView.findViewById(R.id.status_list);
		listView.setOnItemClickListener(onItemClickListener);
		// If mSettingIndex is neither HELP nor SKILL, the popup is built but never shown.
		if (mSettingIndex == HELP) {
			mStatusArray = mHelpOptions;
			StautsAdapter adapter = new StautsAdapter(this, mStatusArray);
			listView.setAdapter(adapter);
			popupWindow.setFocusable(true);
			popupWindow.showAsDropDown(mHelpView, 0, 4);
		} else if (mSettingIndex == SKILL) {
			mStatusArray = mSkillOptions;
			StautsAdapter adapter = new StautsAdapter(this, mStatusArray);
			listView.setAdapter(adapter);
			popupWindow.setFocusable(true);
			popupWindow.showAsDropDown(mSkillView, 0, 4);
		}
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter lists the option array in order, so the clicked position is the new
			// index, e.g. tapping the third row stores 2.
			popupWindow.dismiss();
			if (mSettingIndex == HELP) {
				mHelpIndex = position;
				mHelpText.setText(mHelpOptions[mHelpIndex]);
			} else if (mSettingIndex == SKILL) {
				mSkillIndex = position;
				mSkillText.setText(mSkillOptions[mSkillIndex]);
			}
		}
	};

	/**
	 * Adapter over a string array: one row per entry, and the item id equals the position.
	 */
	class StautsAdapter extends BaseAdapter {
		String[] mArray = null;

		StautsAdapter(Context context, String[] array) {
			this.mArray = array;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mArray.length;
		}

		@Override
		public Object getItem(int position) {
			return mArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		protected LayoutInflater mInflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only its text is replaced.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.status_list_item, null);
			}
			TextView status = (TextView) convertView.findViewById(R.id.status_content);
			status.setText(mArray[position]);
			return convertView;
		}

	}

	/**
	 * Handles the reply to save(). Only result 1 caches the returned JSON and closes the screen;
	 * any other result shows the server's msg and keeps the screen open.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String json) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(json);
			userSetting = Api.get_2_5(json);
			if (userSetting.result != 1) {
				Toast.makeText(getApplicationContext(), userSetting.msg, Toast.LENGTH_SHORT).show();
			} else {
				Config.saveUserSetting(HomeSettingActivity.this, json);
				finish();
			}
		}

		@Override
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout("get failure: " + e.getMessage());
		}

	};

	/**
	 * Loads the current setting from the server. On success with result 1, it caches the reply and
	 * shows both indices.
	 */
	private void initSetting() {
		String url = "/qinqin/userSettingGet";
		RequestParams params = new RequestParams();
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String json) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(json);
				userSetting = Api.get_2_5(json);
				if (userSetting.result != 1) {
					Toast.makeText(getApplicationContext(), userSetting.msg, Toast.LENGTH_SHORT).show();
				} else {
					Config.saveUserSetting(HomeSettingActivity.this, json);
					mHelpIndex = userSetting.userSettingModel.indexQuestionFilter;
					mSkillIndex = userSetting.userSettingModel.indexSkillFilter;
					mHelpText.setText(mHelpOptions[mHelpIndex]);
					mSkillText.setText(mSkillOptions[mSkillIndex]);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				mProgress.setVisibility(View.GONE);
				// The done button is disabled so that the default indices of 0 are not sent as if
				// they were the user's setting.
				mRight.setEnabled(false);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				Trace.sysout("get failure: " + e.getMessage());
			}

		});
	}

	private void save() {
		String url = "/qinqin/userSettingUpdate";
		RequestParams params = new RequestParams();
		// Both indices go as string query parameters of a GET request, e.g. indexQuestionFilter=2.
		params.put("indexQuestionFilter", "" + mHelpIndex);
		params.put("indexSkillFilter", "" + mSkillIndex);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The click is dispatched by which view was tapped; the two rows share this listener with
		// the title-bar buttons.
		if (v.equals(mLeft)) {
			finish();
		} else if (v.equals(mRight)) {
			save();
		} else if (v.equals(mHelpView)) {
			// mSettingIndex must be set before the popup opens, because both the popup and its
			// item listener read it.
			mSettingIndex = HELP;
			showStatusPopWindow();
		} else if (v.equals(mSkillView)) {
			mSettingIndex = SKILL;
			showStatusPopWindow();
		}
	}
}

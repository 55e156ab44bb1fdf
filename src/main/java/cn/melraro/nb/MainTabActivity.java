package cn.melraro.nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.fragment.ChatListFragment;
import cn.melraro.nb.fragment.DiscountFragment;
import cn.melraro.nb.fragment.FindsFragment;
import cn.melraro.nb.fragment.HomeNewFragment;
import cn.melraro.nb.fragment.MyselfFragment;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.push.PushMessage;

import com.umeng.update.UmengUpdateAgent;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The main tabs after login: 0 supermarket discounts, 1 finds (the neighbourhood), 2 help and
 * skills, 3 messages, 4 me. The extra "tab" picks the tab to show; "checkupdate" asks for an
 * update check.
 */
@ContentView(R.layout.activity_maintab)
public class MainTabActivity extends BaseActivity implements View.OnClickListener {
	private static final String[] TAB_NAMES = { "优惠", "发现", "互助", "消息", "我" };

	@InjectView(R.id.tab_bar)
	ViewGroup mTabBar;

	/** The "me" tab, which the favourite animation of DiscountFragment flies to. */
	public View mFavnotify;

	private final TextView[] mTabTips = new TextView[TAB_NAMES.length];
	private final Fragment[] mFragments = new Fragment[TAB_NAMES.length];
	private int mCurrent = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < TAB_NAMES.length; i++) {
			View tab = inflater.inflate(R.layout.maintab_item, mTabBar, false);
			((TextView) tab.findViewById(R.id.tab_name)).setText(TAB_NAMES[i]);
			mTabTips[i] = (TextView) tab.findViewById(R.id.tab_tips);
			tab.setTag(i);
			tab.setOnClickListener(this);
			mTabBar.addView(tab);
		}
		mFavnotify = mTabBar.getChildAt(4);
		registerReceiver(mMessageReceiver, new IntentFilter(AndroidNotify.MESSAGE_ACTION));
		showTab(getIntent().getIntExtra("tab", 0));
		if (getIntent().getBooleanExtra("checkupdate", false)) {
			UmengUpdateAgent.forceUpdate(getApplicationContext());
		}
	}

	/** A message or push arrived (ChatReceiver, AndroidNotify): the badges and the conversations follow. */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTabStatus();
			if (mFragments[3] != null) {
				((ChatListFragment) mFragments[3]).notifyChatUpdated();
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showTab(intent.getIntExtra("tab", mCurrent));
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTabStatus();
	}

	@Override
	public void onClick(View v) {
		showTab((Integer) v.getTag());
	}

	private Fragment createFragment(int index) {
		switch (index) {
		case 0:
			return new DiscountFragment();
		case 1:
			return new FindsFragment();
		case 2:
			Fragment home = new HomeNewFragment();
			Bundle args = new Bundle();
			args.putInt(HomeNewFragment.PARAM_SEX, mUser == null ? 0 : mUser.getSex());
			home.setArguments(args);
			return home;
		case 3:
			return new ChatListFragment();
		default:
			Fragment me = new MyselfFragment();
			Bundle user = new Bundle();
			user.putSerializable("USER", mUser);
			me.setArguments(user);
			return me;
		}
	}

	public void showTab(int index) {
		if (index < 0 || index >= TAB_NAMES.length || index == mCurrent) {
			return;
		}
		if (mFragments[index] == null) {
			mFragments[index] = createFragment(index);
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, mFragments[index]).commit();
		for (int i = 0; i < TAB_NAMES.length; i++) {
			((TextView) mTabBar.getChildAt(i).findViewById(R.id.tab_name)).setTextColor(i == index ? 0xff2e7d32 : 0xff333333);
		}
		mCurrent = index;
	}

	public int getCurrentTab() {
		return mCurrent;
	}

	/**
	 * Badges from the push counters: new discounts, neighbourhood replies, unread messages and
	 * friend requests.
	 */
	public void updateTabStatus() {
		setTips(0, PushMessage.getNewDiscountCount(this));
		setTips(1, PushMessage.getTimelineMessageCount(this, 0) + Math.max(PushMessage.getNewNeiborsCount(this), 0));
		setTips(2, PushMessage.getAllQuestionMsgCount(this));
		setTips(3, Msg.getALLMsgCount(this));
		setTips(4, PushMessage.getFriendMessageCount(this));
	}

	private void setTips(int index, int count) {
		TextView tips = mTabTips[index];
		if (count > 0) {
			initHW(this, tips, true);
			tips.setText(String.valueOf(count));
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes a badge: a round one that holds a number when withText, else a small dot.
	 */
	public static void initHW(Context context, TextView view, boolean withText) {
		float density = context.getResources().getDisplayMetrics().density;
		int size = (int) ((withText ? 18 : 8) * density);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			lp.width = withText ? ViewGroup.LayoutParams.WRAP_CONTENT : size;
			lp.height = size;
			view.setLayoutParams(lp);
		}
		view.setMinWidth(size);
		view.setMinHeight(size);
	}
}

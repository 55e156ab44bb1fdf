/*
 * Shows discounts filtered by a category or a search key, in a ViewPager that holds a single
 * DiscountFragment tab. onCreate reads the intent extras and turns them into the fragment's
 * argument Bundle. It registers that tab with TabsAdapter under TAB_FRIENDS and records position 0
 * for that tag in mIndex. It then works out mTitle, which setActionBarCustormView writes into the
 * action bar's custom view. getCurrentFragment goes from the pager position to a tag through
 * mIndex, then to a fragment through the adapter's tag map.
 */
package cn.melraro.nb.activityv2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.fragment.DiscountFragment;
import cn.melraro.nb.fragment2.MucSelectFriendsFragment;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_discountbycategory)
public class DiscountByCategoryActivity extends BaseActivity implements
		OnClickListener {

	public static final String TAB_FRIENDS = "friends";
	public static final String TAB_NEIGHBORS = "neighbors";
	public static final String SEARCH_KEY = "searchKey";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_ROOM = "key_room";
	public static final String DISCOUNT_CATEGORY = "discountCategory";

	@InjectView(R.id.viewPager)
	ViewPager mViewPager;

	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;

	private TabsAdapter mTabsAdapter;

	private String mTitle = "邻宝";
	/**
	 * Maps a pager position to its tab tag, which is the key the adapter's fragment map uses.
	 */
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();
	private String mSearchKey;
	private DiscountCategory mDiscountCategory;
	private ProgressDialog mProgressDialog;

	private static final int TIME_OUT = 30 * 1000;
	/**
	 * Message code that mHandler accepts and breaks out of without doing anything else.
	 */
	protected static final int WHEN_NEED_UPDATE_UI = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
		// The adapter constructor makes itself the pager's adapter, so this must run before
		// addTab, setCurrentItem and setViewPager, and mViewPager must already be injected.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		Intent intent = getIntent();
		mSearchKey = intent.getStringExtra(SEARCH_KEY);
		Serializable s = intent.getSerializableExtra(DISCOUNT_CATEGORY);
		if (s != null && s instanceof DiscountCategory) {
			mDiscountCategory = (DiscountCategory) s;
		}
		Bundle args = new Bundle();
		args.putBoolean("customHeader", false);
		// The order of these checks decides the "接口类型" value: a search key written later replaces
		// the category's 3 with 2, and with neither extra the key is never put.
		if (mDiscountCategory != null) {
			args.putInt("接口类型", 3);
		}
		if (!TextUtils.isEmpty(mSearchKey)) {
			args.putInt("接口类型", 2);
		}
		// A category with id 7 gives "7"; with no category the fragment gets "-1".
		args.putString("catid", mDiscountCategory == null ? "-1" : String
				.valueOf(mDiscountCategory.getId()));
		args.putString("searchKey", mSearchKey);
		mTabsAdapter
				.addTab(TAB_FRIENDS, DiscountFragment.class, args);
		// There is only one tab, so position 0 is the only entry getCurrentFragment can find.
		mIndex.put(0, TAB_FRIENDS);
		mViewPager.setCurrentItem(0);
		// The tab strip is bound after the tab is added so that it sees one page.
		mPagerSlidingTabStrip.setViewPager(mViewPager);

		if (mSearchKey != null && !TextUtils.isEmpty(mSearchKey)) {
			mTitle = "搜索：" + mSearchKey;
		}

		// The category name is assigned last, so it wins over the search title when both extras
		// are present; a search alone gives the search prefix followed by the key.
		if (mDiscountCategory != null) {
			mTitle = mDiscountCategory.getName();
		}
	}

	@Override
	protected void setActionBarCustormView() {
		View v = getSupportActionBar().getCustomView();
		// Without a custom view nothing is wired up and mTitle is not shown.
		if (v != null) {
			View _clickArea = v.findViewById(R.id.click_area);
			_clickArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}

			});
			TextView _title = (TextView) v.findViewById(R.id.title_area);
			_title.setText(mTitle);
		}
	}

	/**
	 * Created during construction on the UI thread, so its messages are handled on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.what;
			switch (i) {
			case WHEN_NEED_UPDATE_UI:
				break;
			// Message 0 acts only while the progress dialog is showing: it dismisses the dialog,
			// shows a toast and re-posts WHEN_NEED_UPDATE_UI.
			case 0:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					Toast.makeText(DiscountByCategoryActivity.this,
							"创建多人聊天超时，请重试", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				}
				break;
			}
		}
	};

	/**
	 * Returns null when the position has no tag, when the adapter has not recorded a fragment for
	 * that tag, or when the fragment is not a MucSelectFriendsFragment.
	 */
	public MucSelectFriendsFragment getCurrentFragment() {
		int current = mViewPager.getCurrentItem();
		String tag = mIndex.get(current);
		Fragment f = mTabsAdapter.getItemByTag(tag);
		return f instanceof MucSelectFriendsFragment ? (MucSelectFriendsFragment) f : null;
	}

	public static class TabsAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		private final Context mContext;
		/**
		 * List order is pager order: the index of a TabInfo is its page position.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<DiscountByCategoryActivity.TabsAdapter.TabInfo>();

		/**
		 * Filled only by getItem, which FragmentPagerAdapter calls only for a page whose fragment
		 * the manager does not already hold.
		 */
		private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			private final String tag;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		private final ViewPager mViewPager;

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String tag, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			// Tells the pager to read getCount again after the list grows.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment f =  Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
			// A tag that is added twice keeps only the most recently created fragment.
			mFragments.put(info.tag, f);
			return f;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}
		
		public Fragment getItemByTag(String tag) {
			// A null or empty tag returns null without a map lookup.
			return TextUtils.isEmpty(tag) ? null : mFragments.get(tag);
		}
		
	}

	@Override
	public void onClick(View v) {

	}

}

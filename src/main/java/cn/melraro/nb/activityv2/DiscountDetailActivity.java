/*
 * Shows one discount's details in a ViewPager with a single tab that hosts DiscountDetailFragment.
 * onCreate reads a serialized Discount and a URI string from the intent and hands both to the
 * fragment through its argument Bundle. The product name becomes the action-bar title. TabsAdapter
 * builds fragments from a class name and arguments and keeps them by tag. mIndex maps a page
 * position to that tag so getCurrentFragment can find the fragment on the current page.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.fragment.DiscountDetailFragment;
import cn.melraro.nb.fragment2.MucSelectFriendsFragment;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 优惠详情
 * 
 */
@ContentView(R.layout.activity_discountdetail)
public class DiscountDetailActivity extends BaseActivity implements View.OnClickListener{
	protected static final int WHEN_NEED_UPDATE_UI = 10000;
	private static final int TIME_OUT = 30000;
	public static final String KEY_ROOM = "key_room";
	public static final String SEARCH_KEY = "searchKey";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String TAB_NEIGHBORS = "neighbors";
	public static final String TAB_FRIENDS = "friends";
	public static final String DISCOUNT = "discount";
	public static final String DISCOUNT_URI = "DISCOUNT_URI";
	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;
	@InjectView(R.id.viewPager)
	ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	/**
	 * Used as the title when the intent carries no Discount.
	 */
	private String mTitle = "邻宝";

	private ProgressDialog mProgressDialog;// 创建多人聊天窗口时

	private Discount mDiscount;
	private String mUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

		mTabsAdapter = new TabsAdapter(this, mViewPager);

		Intent intent = getIntent();
		Serializable ser_discount = intent.getSerializableExtra(DISCOUNT);
		if (ser_discount != null && ser_discount instanceof Discount) {
			mDiscount = (Discount) ser_discount;
			mTitle = mDiscount.getProductname();
		}
		
		String tmp_uri = intent.getStringExtra(DISCOUNT_URI);
		// An empty or absent URI leaves mUri null.
		if (!TextUtils.isEmpty(tmp_uri))
			mUri = tmp_uri;

		// init tabs
		// add friends tab
		Bundle args = new Bundle();
		// The fragment receives the discount under the uppercase key "DISCOUNT", not under the
		// lowercase DISCOUNT constant used for the intent extra. Either value may be null.
		args.putSerializable("DISCOUNT", mDiscount);
		args.putString(DISCOUNT_URI, mUri);
		mTabsAdapter.addTab(TAB_FRIENDS, DiscountDetailFragment.class,
				args);
		// Position 0 is mapped to the tab's tag so getCurrentFragment can find it.
		mIndex.put(0, TAB_FRIENDS);

		mViewPager.setCurrentItem(0);

		// then bind ViewPager
		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}

	private Map<Integer, String> mIndex = new HashMap<Integer, String>();

	@Override
	protected void setActionBarCustormView() {
		// Acts only when a custom action-bar view is present. Its click_area finishes the screen
		// and its title_area shows mTitle.
		View actionBarView = getSupportActionBar().getCustomView();
		if (actionBarView != null) {
			View customBack = actionBarView.findViewById(R.id.click_area);
			customBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 返回
					finish();
				}
			});
			TextView titleText = (TextView) actionBarView
					.findViewById(R.id.title_area);
			titleText.setText(mTitle);
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// Message 0 acts only while the progress dialog is showing: it dismisses the dialog,
			// shows a timeout toast and posts WHEN_NEED_UPDATE_UI.
			case 0: {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					Toast.makeText(DiscountDetailActivity.this, "创建多人聊天超时，请重试",
							Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				}
				break;
			}
			}
		}
	};

	@Override
	public void onClick(View v) {
		
	}

	public static class TabsAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		private final Context mContext;
		private final ViewPager mViewPager;

		/**
		 * Filled only in getItem, so a fragment that FragmentPagerAdapter restores from the
		 * FragmentManager without calling getItem is not in this map.
		 */
		private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			// The adapter registers itself with the pager as both its adapter and its page-change
			// listener.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String tag, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);

			// Notifying the pager makes it pick up the new tab count.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		public Fragment getItemByTag(String tag) {
			Fragment result = null;
			if (TextUtils.isEmpty(tag))
				return result;

			// Returns null for an empty tag, or for a tag whose fragment getItem has not created
			// yet.
			result = mFragments.get(tag);

			return result;
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment fragment = Fragment.instantiate(mContext, info.clss
					.getName(), info.args);

			mFragments.put(info.tag, fragment);

			return fragment;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
		}
	}

	public MucSelectFriendsFragment getCurrentFragment() {

		// Resolves the current page to its tag and then to its fragment, and returns null when
		// either step finds nothing.
		int currentItemIndex = mViewPager.getCurrentItem();
		String currentTag = mIndex.get(currentItemIndex);
		Fragment fragment = mTabsAdapter.getItemByTag(currentTag);
		if (fragment != null)
			return (MucSelectFriendsFragment) fragment;
		else
			return null;
	}
}

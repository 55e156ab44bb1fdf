/*
 * Shows the discounts of one shop, given by a Discount extra, with the same single-tab ViewPager
 * and DiscountFragment setup as the category screen. onCreate builds the fragment arguments from
 * the category, search key and shop extras. An options-menu item opens DiscountCategoryActivity
 * for a result. onActivityResult takes the chosen category, applies it to the current fragment
 * through getCurrentFragment and refreshes it. Titles combine the shop name with the category
 * name. getCurrentFragment looks in the adapter's tag map first and falls back to the fragment
 * manager's own tag for the page.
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
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.fragment.DiscountFragment;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_discountbyshop)
public class DiscountByShopActivity extends BaseActivity implements
		OnClickListener {

	public static final String TAB_FRIENDS = "friends";
	public static final String TAB_NEIGHBORS = "neighbors";
	public static final String SEARCH_KEY = "searchKey";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_ROOM = "key_room";
	public static final String DISCOUNT_CATEGORY = "discountCategory";
	/**
	 * Intent extra key for the Discount that supplies the shop id and shop name.
	 */
	public static final String DISCOUNT = "DISCOUNT";
	/**
	 * Used both as the request code for the category picker and as the REQUEST_CODE extra value
	 * sent to it.
	 */
	public static final int REQUEST = 1000;

	@InjectView(R.id.viewPager)
	ViewPager mViewPager;

	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;

	private static final String TAG = "DiscountByShopActivity";

	private TabsAdapter mTabsAdapter;

	private String mTitle = "邻宝";
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();
	private String mSearchKey;
	private DiscountCategory mDiscountCategory;
	private ProgressDialog mProgressDialog;
	/**
	 * Read without a null check in onCreate, onCreateOptionsMenu, setActionBarCustormView and
	 * onActivityResult, so the starting intent must carry DISCOUNT.
	 */
	private Discount mDiscount;

	private static final int TIME_OUT = 30 * 1000;
	protected static final int WHEN_NEED_UPDATE_UI = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		Intent intent = getIntent();
		mSearchKey = intent.getStringExtra(SEARCH_KEY);
		Serializable s = intent.getSerializableExtra(DISCOUNT_CATEGORY);
		if (s != null && s instanceof DiscountCategory) {
			mDiscountCategory = (DiscountCategory) s;
		}

		s = intent.getSerializableExtra(DISCOUNT);
		if (s != null && s instanceof Discount) {
			mDiscount = (Discount) s;
		}

		Bundle args = new Bundle();
		// Later checks overwrite earlier ones: a Discount sets 4 over a search key's 2, and a
		// search key sets 2 over a category's 3.
		if (mDiscountCategory != null) {
			args.putInt("接口类型", 3);
		}
		if (!TextUtils.isEmpty(mSearchKey)) {
			args.putInt("接口类型", 2);
		}
		if (mDiscount != null) {
			args.putInt("接口类型", 4);
		}
		args.putBoolean("customHeader", false);
		args.putString("catid", mDiscountCategory == null ? "-1" : String
				.valueOf(mDiscountCategory.getId()));
		args.putString("searchKey", mSearchKey);
		// The shop id is passed to the fragment as a string, for example 12 becomes "12".
		args.putString("shopid", String.valueOf(mDiscount.getShopid()));
		mTabsAdapter.addTab(TAB_FRIENDS, DiscountFragment.class, args);
		// Position 0 maps to the only tab tag, which getCurrentFragment relies on.
		mIndex.put(0, TAB_FRIENDS);
		mViewPager.setCurrentItem(0);
		mPagerSlidingTabStrip.setViewPager(mViewPager);

		if (mSearchKey != null && !TextUtils.isEmpty(mSearchKey)) {
			mTitle = "搜索：" + mSearchKey;
		}

		// As in the category screen, a category name assigned last takes precedence over the
		// search title.
		if (mDiscountCategory != null) {
			mTitle = mDiscountCategory.getName();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
		// it.
		MenuItem category_btn = menu.add(0, R.string.category, 0,
				R.string.category);
		// Both flags are combined so the item goes into the action bar with its text when there is
		// room.
		category_btn.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		setTitle(mDiscount.getShopname());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		// The picked category comes back through onActivityResult under request code REQUEST.
		if (id == R.string.category) {
			Intent intent = new Intent();
			intent.setClass(this, DiscountCategoryActivity.class);
			intent.putExtra(REQUEST_CODE, REQUEST);
			startActivityForResult(intent, REQUEST);
			handled = true;
		} else {
			// Any other item is left to the base class, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void setActionBarCustormView() {
		View v = getSupportActionBar().getCustomView();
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
			// Set after the title view gets mTitle, so the custom title shows the shop name.
			setActionBarCustomTitle(mDiscount.getShopname());
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int i = msg.what;
			switch (i) {
			case WHEN_NEED_UPDATE_UI:
				break;
			case 0:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					Toast.makeText(DiscountByShopActivity.this, "创建多人聊天超时，请重试",
							Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				}
				break;
			}
		}
	};

	public DiscountFragment getCurrentFragment() {
		int current = mViewPager.getCurrentItem();
		String tag = mIndex.get(current);
		Fragment f = mTabsAdapter.getItemByTag(tag);
		if (f == null) {
			// Before the pager's first layout a restored tab is only in the fragment manager, under
			// FragmentPagerAdapter's tag.
			f = getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + current);
		}
		// The only tab registered is a DiscountFragment, so the cast holds; for position 0 the
		// fallback tag is "android:switcher:" plus the pager id plus ":0".
		return f != null ? (DiscountFragment) f : null;
	}

	/**
	 * Maps each fragment it instantiates to its tab tag. Fragments the manager restores on its own
	 * are recorded in mFragments when instantiateItem hands them to the pager.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<DiscountByShopActivity.TabsAdapter.TabInfo>();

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
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment f = Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
			// Records the fragment only for pages created from scratch; instantiateItem covers the
			// restored case.
			mFragments.put(info.tag, f);
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The parent class returns the manager's existing fragment for this position, or one
			// from getItem, so recording it here keeps mFragments filled on both paths.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mFragments.put(mTabs.get(position).tag, f);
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
			// A null or empty tag returns null.
			return TextUtils.isEmpty(tag) ? null : mFragments.get(tag);
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker usually brings null data, and that is only logged here.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case REQUEST:

				// data is dereferenced only on the RESULT_OK path for REQUEST.
				Serializable s = data
						.getSerializableExtra(DISCOUNT_CATEGORY);
				if (s != null && s instanceof DiscountCategory) {
					mDiscountCategory = (DiscountCategory) s;
					DiscountFragment fragment = getCurrentFragment();
					// Type 5 and the new catid are set before refresh, so the reload runs after
					// both values are in place.
					fragment.setmType(5);
					fragment.setmCatid(String.valueOf(mDiscountCategory
							.getId()));
					fragment.refresh();
					// Shop "A" with category "B" gives the title "A-B".
					setTitle(mDiscount.getShopname() + "-"
							+ mDiscountCategory.getName());
				}

				break;
			}
		}
	}

}

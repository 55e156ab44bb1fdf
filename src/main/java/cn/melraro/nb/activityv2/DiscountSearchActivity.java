/*
 * Searches discounts from a text box. The first search builds a single DiscountFragment tab whose
 * arguments carry the query and any category. Later searches update that fragment's key and type
 * and then call refresh. The intent may carry a search key and a serialized DiscountCategory.
 * These set the title, with the category name overriding the "搜索：" title. They also feed the first
 * fragment's arguments. mFirst ensures the tab is added only once, and getCurrentFragment finds it
 * through mIndex and the adapter's tag map.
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
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.fragment.DiscountFragment;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.actionbarsherlock.view.Menu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 搜索优惠
 * 
 */

@ContentView(R.layout.activity_discountsearch)
public class DiscountSearchActivity extends BaseActivity implements View.OnClickListener{
	protected static final int WHEN_NEED_UPDATE_UI = 10000;
	private static final int TIME_OUT = 30000;
	public static final String KEY_ROOM = "key_room";
	public static final String SEARCH_KEY = "searchKey";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String TAB_NEIGHBORS = "neighbors";
	public static final String TAB_FRIENDS = "friends";
	/**
	 * Intent extra key for a serialized DiscountCategory.
	 */
	public static final String DISCOUNT_CATEGORY = "discountCategory";
	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;
	@InjectView(R.id.viewPager)
	ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private String mTitle = "邻宝";

	private ProgressDialog mProgressDialog;// 创建多人聊天窗口时

	private String mSearchKey;
	private DiscountCategory mDiscountCategory;
	
	@InjectView(R.id.uikit_searchbtn)
	Button mSearch;
	@InjectView(R.id.uikit_searchedit)
	EditText mToSearch;
	private InputMethodManager mInputManager;//软键盘
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();
	/**
	 * True until the first accepted search creates the tab.
	 */
	private boolean mFirst = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used to hide the soft keyboard when a search starts.
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		Intent intent = getIntent();
		mSearchKey = intent.getStringExtra(SEARCH_KEY);

		Serializable ser_category = intent.getSerializableExtra(DISCOUNT_CATEGORY);
		if (ser_category != null && ser_category instanceof DiscountCategory) {
			mDiscountCategory = (DiscountCategory) ser_category;
		}
		
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

		mTabsAdapter = new TabsAdapter(this, mViewPager);

		if (!TextUtils.isEmpty(mSearchKey))
			mTitle = "搜索：" + mSearchKey;
		
		
		// Assigned after the search-key title, so a category name wins when both are present.
		if(mDiscountCategory != null) {
			mTitle = mDiscountCategory.getName();
		}
		
		mSearch.setOnClickListener(this);
	}
	
	private void initFragment(){
		// add friends tab
		Bundle args = new Bundle();
		args.putBoolean("customHeader", false);
		
		if(mDiscountCategory != null) {
			// This line runs before the search-key check, so when both a category and a key are
			// present, type 2 overwrites 3. When neither is present, the key is absent.
			args.putInt("接口类型", 3);
		}
		
		if(!TextUtils.isEmpty(mSearchKey)) {
			args.putInt("接口类型", 2);
		}
		
		
		// Sends "-1" when there is no category, and otherwise the category id as a string.
		args.putString("catid", mDiscountCategory == null ? "-1" : String.valueOf(mDiscountCategory.getId()));
		args.putString("searchKey", mSearchKey);
		mTabsAdapter.addTab(TAB_FRIENDS, DiscountFragment.class, args);
		mIndex.put(0, TAB_FRIENDS);
		mViewPager.setCurrentItem(0);
		
		//再初始化
		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the action bar each time the options menu is created.
		getSupportActionBar().hide();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setActionBarCustormView() {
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
			case 0: {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					Toast.makeText(DiscountSearchActivity.this, "创建多人聊天超时，请重试",
							Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				}
				break;
			}
			}
		}
	};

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

		private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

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

		public Fragment getItemByTag(String tag) {
			Fragment result = null;
			if (TextUtils.isEmpty(tag))
				return result;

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
		public Object instantiateItem(ViewGroup container, int position) {
			// Records the fragment here as well, so one that the FragmentManager reuses without
			// calling getItem is still found by tag.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mFragments.put(mTabs.get(position).tag, fragment);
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

	/**
	 * Maps the current page to its tag and then to the stored fragment, and returns null when
	 * nothing has been registered.
	 */
	public DiscountFragment getCurrentFragment() {

		int currentItemIndex = mViewPager.getCurrentItem();
		String currentTag = mIndex.get(currentItemIndex);
		Fragment fragment = mTabsAdapter.getItemByTag(currentTag);
		if (fragment != null)
			return (DiscountFragment) fragment;
		else
			return null;
	}

	@Override
	public void onClick(View v) {
		if(v == mSearch){
			Editable text = mToSearch.getText();
			String search = text.toString();
			
			// An empty query only shows a toast. The 0 argument is Toast.LENGTH_SHORT.
			if(text == null || TextUtils.isEmpty(search)){
				Toast.makeText(getApplicationContext(), "请输入商品", 0).show();
			}else{
				mInputManager.hideSoftInputFromWindow(mToSearch.getWindowToken(),0); //强制隐藏键盘
				//开始搜索
				if(mFirst){
					// mSearchKey is set before initFragment so the new tab's arguments carry the
					// typed text.
					mSearchKey = search;
					initFragment();
					mFirst = false;
				}else {
					// Reuses the existing tab. Type 2 matches the search-key value set in
					// initFragment, and refresh reloads with the new key.
					getCurrentFragment().setmSearchKey(search);
					getCurrentFragment().setmType(2);
					getCurrentFragment().refresh();
				}
			}
		}
	}

}

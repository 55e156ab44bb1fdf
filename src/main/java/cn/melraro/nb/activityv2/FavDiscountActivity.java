/*
 * Shows a single-tab pager of favourite discounts, configured from the launching Intent: an
 * optional search key and an optional DiscountCategory decide the fragment arguments and the
 * action bar title. onCreate builds the TabsAdapter, adds one tab whose arguments come from those
 * extras, and records its position-to-tag mapping in mIndex. getCurrentFragment later turns the
 * pager's current position back into a tag and asks the adapter for the fragment stored under it.
 * A Handler reacts to message 0 by dismissing a progress dialog that is still showing and showing
 * a timeout toast.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.DiscountCategory;
import cn.melraro.nb.fragment.FavDiscountFragment;
import cn.melraro.nb.fragment2.MucSelectFriendsFragment;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_favdiscount)
public class FavDiscountActivity extends BaseActivity implements OnClickListener {

    public static final String REQUEST_CODE = "REQUEST_CODE";

    public static final String KEY_ROOM = "key_room";

    private String mTitle = "收藏";

    public static final String TAB_FRIENDS = "friends";

    public static final String TAB_NEIGHBORS = "neighbors";

    public static final String SEARCH_KEY = "searchKey";

    protected static final int WHEN_NEED_UPDATE_UI = 10000;

    public static final String DISCOUNT_CATEGORY = "discountCategory";

    private String mSearchKey;

    private TabsAdapter mTabsAdapter;

    private DiscountCategory mDiscountCategory;

    /**
     * Maps pager positions to tab tags so getCurrentFragment can go from the current item to the
     * adapter's tag-keyed fragment map; only position 0 is ever filled.
     */
    private Map<Integer, String> mIndex = new HashMap<Integer, String>();

    @InjectView(R.id.slidingTabStrip)
    PagerSlidingTabStrip mPagerSlidingTabStrip;

    @InjectView(R.id.viewPager)
    ViewPager mViewPager;

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // group chat creation timed out
            case 0:
                // The isShowing check means a late timeout message for a dialog that was already
                // dismissed neither shows the toast nor posts the follow-up message.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    Toast.makeText(FavDiscountActivity.this, "创建多人聊天超时，请重试", 0).show();
                    mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
                }
                break;

            default:
                break;
            }

        }

    };

    private ProgressDialog mProgressDialog;

    private static final int TIME_OUT = 30 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
        // Created after super.onCreate because the constructor immediately dereferences the
        // injected mViewPager to install itself as adapter and page listener.
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        Intent intent = getIntent();
        mSearchKey = intent.getStringExtra(SEARCH_KEY);

        Serializable discountCategorySer = intent.getSerializableExtra(DISCOUNT_CATEGORY);
        // A missing extra or one of another type leaves mDiscountCategory null, which later
        // selects catid "-1" and keeps the default title.
        if (discountCategorySer != null && discountCategorySer instanceof DiscountCategory) {
            mDiscountCategory = (DiscountCategory) discountCategorySer;
        }

        Bundle args = new Bundle();
        // When both a category and a search key are present, the search branch runs second and
        // overwrites the value 3 with 2 under the same key.
        if (mDiscountCategory != null) {
            args.putInt("接口类型", 3);
        }
        if (!TextUtils.isEmpty(mSearchKey)) {
            args.putInt("接口类型", 2);
        }

        args.putBoolean("customHeader", false);
        // The id is turned into a string by concatenation; for example, a category with id 7 gives
        // "7", and no category gives the sentinel "-1".
        args.putString("catid", mDiscountCategory == null ? "-1" : mDiscountCategory.getId() + "");
        args.putString(SEARCH_KEY, mSearchKey);
        mTabsAdapter.addTab(TAB_FRIENDS, FavDiscountFragment.class, args);
        mIndex.put(0, TAB_FRIENDS);

        // Position 0 is the only page, so this and the mIndex entry both refer to the single
        // friends-tagged tab.
        mViewPager.setCurrentItem(0);
        mPagerSlidingTabStrip.setViewPager(mViewPager);
        if (!TextUtils.isEmpty(mSearchKey)) {
            mTitle = "搜索：" + mSearchKey;
        }

        // Runs after the search check, so a category name wins over the search title when both
        // extras are supplied.
        if (mDiscountCategory != null) {
            mTitle = mDiscountCategory.getName();
        }
    }

    @Override
    protected void setActionBarCustormView() {
        // Does nothing when the action bar has no custom view; otherwise it wires the back area to
        // finish and shows whatever mTitle holds at this point.
        View view = getSupportActionBar().getCustomView();
        if (view != null) {
            view.findViewById(R.id.click_area).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FavDiscountActivity.this.finish();

                }
            });
            TextView title = (TextView) view.findViewById(R.id.title_area);
            title.setText(mTitle);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Pager adapter that builds one fragment per added tab and keeps the
     * created fragments so they can be looked up by their tab tag.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements OnPageChangeListener {

        private final Context mContext;

        private final ViewPager mViewPager;

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Filled only as the pager asks for items, so a tag has no entry until its page has been
         * created.
         */
        private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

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

        public TabsAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewPager = pager;
            // Registers this adapter as both data source and page-change listener, so a pager
            // should be given to only one TabsAdapter.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(String tag, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            // Tells the pager that getCount has grown so it can create the new page.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        public Fragment getItemByTag(String tag) {
            // Returns null for an empty or null tag, as well as for a tag whose page has not been
            // built yet.
            return TextUtils.isEmpty(tag) ? null : mFragments.get(tag);
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Each call creates a fresh instance from the class name and the stored Bundle, then
            // replaces any earlier map entry under the same tag.
            Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            mFragments.put(info.tag, fragment);
            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Returns null when the current position has no tag in mIndex or its fragment has not been
     * created yet; otherwise it casts the stored fragment to the return type.
     */
    public MucSelectFriendsFragment getCurrentFragment() {
        int current = mViewPager.getCurrentItem();
        String tag = mIndex.get(current);
        Fragment fragment = mTabsAdapter.getItemByTag(tag);
        if (fragment == null) {
            return null;
        }

        return (MucSelectFriendsFragment) fragment;
    };
}

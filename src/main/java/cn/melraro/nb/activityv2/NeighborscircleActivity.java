/*
 * Shows a neighbour-review screen: a tab strip over a ViewPager whose only page is a
 * NextDoorFragment, under a custom action bar whose left control closes the activity. onCreate
 * builds a TabsAdapter, which registers itself on the pager; each tab is added under a string tag
 * and its page position is recorded in mIndex. getCurrentFragment turns the pager's current
 * position into that tag and asks the adapter for the live fragment. The header title and the
 * current feed option are plain fields that other code can read or set, and the header title is
 * copied into the action bar when the menu is created.
 */
package cn.melraro.nb.activityv2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.NextDoorFragment;
import cn.melraro.nb.R;
import cn.melraro.nb.data.SchoolFeedTag;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_neighbors_circle)
public class NeighborscircleActivity extends BaseActivity implements
        View.OnClickListener {
    private static final int TIME_OUT = 30 * 1000;
    private ProgressDialog mProgressDialog;
    public static final String KEY_ROOM = "key_room";
    public static final String TAB_NEIGHBORS = "neighbors";
    public static final String TAB_FRIENDS = "friends";
    public final static String TAB_NEXTDOOR = "nextdoor";
    public static final String REQUEST_CODE = "REQUEST_CODE";

    @InjectView(R.id.viewPager)
    ViewPager mViewPager;
    @InjectView(R.id.slidingTabStrip)
    PagerSlidingTabStrip mPagerSlidingTabStrip;
    private TabsAdapter mTabsAdapter;
    private SchoolFeedTag mCurrentOption = null;
    private String mHeaderTitle = "";
    /**
     * Maps a pager position to the tag its tab was added under, so that getCurrentFragment can
     * look the fragment up by tag; onCreate must add an entry for every tab it adds.
     */
    private Map<Integer, String> mIndex = new HashMap<Integer, String>();
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
        // The constructor sets itself as the pager's adapter, so this runs after super.onCreate,
        // once the injected mViewPager and mPagerSlidingTabStrip are available.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        Bundle argsForFriends = new Bundle();
        mTabsAdapter.addTab(TAB_NEXTDOOR, NextDoorFragment.class, argsForFriends);
        mIndex.put(0, TAB_NEXTDOOR);
        mViewPager.setCurrentItem(0);
        // The strip is attached only after all tabs are added, so it reads the final page count
        // when it builds its tab views.
        mPagerSlidingTabStrip.setViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);//关闭返回图标  
        /**
         * 自定义ActionBar样式
         */
        getSupportActionBar().setDisplayShowHomeEnabled(false);//隐藏图标  
        getSupportActionBar().setDisplayShowTitleEnabled(false);//隐藏标题  
        getSupportActionBar().setCustomView(R.layout.actionbar_main_custom_area);//加载布局  
        getSupportActionBar().setDisplayShowCustomEnabled(true);//显示布局
        setActionBarCustormView();
        return true;
    }

    
    /**
     * Called from onCreateOptionsMenu after the custom layout has been set, so getCustomView
     * returns that layout; if no custom view is set, nothing is wired.
     */
    protected void setActionBarCustormView() {
        View view = getSupportActionBar().getCustomView();
        if (view != null) {
            View left_menu = view.findViewById(R.id.left_menu);
            left_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	NeighborscircleActivity.this.finish();
                }
            });
            
            TextView title_area2 = (TextView) view.findViewById(R.id.title_area2);
            TextView title_area = (TextView) view.findViewById(R.id.title_area);
            title_area.setText("邻居点评");
            title_area.setVisibility(View.VISIBLE);
            // Shows whatever setHeaderTitle stored before the menu was built, or an empty string
            // if it was never called.
            title_area2.setText(getHeaderTitle());
            
            View right_panel = view.findViewById(R.id.right_panel);
            
            View arrow_area= view.findViewById(R.id.arrow_area);
			arrow_area.setVisibility(View.VISIBLE);
        
            View left_panel = view.findViewById(R.id.left_panel);
        }
    }

    /**
     * Creates one page for each TabInfo, in the order addTab was called, and keeps tag-to-fragment
     * links so callers can reach a live page by tag rather than by position.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements
            ViewPager.OnPageChangeListener
    {
        private final Context mContext;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        /**
         * Filled by instantiateItem, so a tag has no entry until the pager has created or restored
         * that page.
         */
        private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();
        private final ViewPager mViewPager;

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
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(String tag, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            // Telling the pager after each add keeps getCount and the pager's page count in step.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
        
        public Fragment getItemByTag(String tag) {
            // Returns null for a null or empty tag as well as for a tag whose page has not been
            // created yet.
            return TextUtils.isEmpty(tag) ? null : mFragments.get(tag);
        }

        @Override
        public Fragment getItem(int position) {
            // Only runs when the FragmentManager has no fragment for this position; the class name
            // and args are stored, so a page can be rebuilt from them.
            TabInfo info = mTabs.get(position);
            Fragment fragment = Fragment.instantiate(mContext,   
                    info.clss.getName(), info.args);
            mFragments.put(info.tag, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Recorded again here because, when the FragmentManager restores an existing fragment,
            // super.instantiateItem returns it without calling getItem.
            mFragments.put(mTabs.get(position).tag, fragment);
            return fragment;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Messages with this value match no case in the switch below, so handleMessage takes no action
     * for them.
     */
    protected static final int WHEN_NEED_UPDATE_UI = 10000;
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
            // A message with what 0 closes the progress dialog and shows a timeout toast, but only
            // when the dialog exists and is showing.
            case 0:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    Toast.makeText(NeighborscircleActivity.this, "创建多人聊天超时，请重试", Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
                }

                break;
            }
        }
    };
    
    /**
     * Creates the default option lazily on first read: id -1 with the label shown for everything.
     * Later calls return the same object.
     */
    public SchoolFeedTag getmCurrentOption() {
        if (mCurrentOption == null) {
            mCurrentOption = new SchoolFeedTag();
            mCurrentOption.id = -1;
            mCurrentOption.tagName = "全部";
        }

        return mCurrentOption;
    }
    
    public String getHeaderTitle() {
        if (!TextUtils.isEmpty(mHeaderTitle)) {

        }
        return mHeaderTitle;
    }
    
    public void setHeaderTitle(String mHeaderTitle) {
        this.mHeaderTitle = mHeaderTitle;
    }
    
    public NextDoorFragment getCurrentFragment() {
        int index = mViewPager.getCurrentItem();
        String tag = mIndex.get(index);
        Fragment fragment = mTabsAdapter.getItemByTag(tag);
        // Returns null when the position has no tag in mIndex or the page has not been
        // instantiated yet.
        return fragment == null ? null : (NextDoorFragment)fragment;
    }

    @Override
    public void onClick(View v) {
    }
}

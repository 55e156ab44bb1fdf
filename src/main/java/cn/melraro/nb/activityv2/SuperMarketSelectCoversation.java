/*
 * Lets the user pick shops from a nearby-supermarket list shown in a one-tab pager and shows each
 * picked shop as a tile in a horizontal strip at the bottom. The finish button then either sends
 * the picks as shop favorites or opens the phone registration screen, depending on the type passed
 * in the intent. The selection map is the shared state. Its put and remove overrides post messages
 * to mHandler, which adds or removes tiles, tells the list adapters to refresh and enables or
 * disables the finish button. TabsAdapter remembers the fragments it creates by tag, so the
 * activity can reach them later.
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.PhoneRegisterActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.fragment2.NearSuperMarketFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_supermarket_select_conversation)
public class SuperMarketSelectCoversation extends BaseActivity implements
		View.OnClickListener {
    public static final String KEY_APPENDED_MEMBERS = "names";
    public static final String ALLREADY_SELECTED = "ALLREADY_SELECTED";
    public static final int CREATE_AND_ADD_FRIEND_TO_COVERSATION = 300;
    public static final int REQUEST_CODE_ADD_FRIEND_TO_COVERSATION = 100;
    public final static String REQUEST_CODE = "REQUEST_CODE";
    public static final String TAB_FRIENDS = "friends";
    public static final String TAB_NEIGHBORS = "neighbors";
    public static final String WHICH_API = "WHICH_API";
    public static final String WHICH_TYPE = "WHICH_TYPE";
    protected static final int WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION = 200;
    protected static final int WHEN_NEED_UPDATE_UI = 10000;
    /**
     * Message codes for mHandler: 100 is an added shop, 200 a removed shop, 10000 a button refresh
     * and 0 a timeout.
     */
    private static final int WHEN_A_FRIEND_ADD_TO_CONVERSATION = 100;
    private static final String FRIEND_TO_UI = "friend";
    private static final int TIME_OUT = 30000;
    /**
     * Sent to mHandler when the favorite request reports result 1.
     */
    protected static final int after_getData = 101;
    @InjectView(R.id.viewPager)
    ViewPager mViewPager;
    @InjectView(R.id.slidingTabStrip)
    PagerSlidingTabStrip mPagerSlidingTabStrip;
    @InjectView(R.id.horizontalScrollView1)
    HorizontalScrollView mHScroll;
    @InjectView(R.id.address_selectd_avatar_ll)
    LinearLayout mSelectedUIContainer;
    @InjectView(R.id.address_select_finish_btn)
    Button mSelect;
    private TabsAdapter mTabsAdapter;
    private List<Long> mSelectedUserCantCancell = new ArrayList<Long>();
    // 被选中的用户
    private List<Long> mAllReadySelectedList;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the strip's height, not a width, once the delayed measurement in onCreate has run;
     * until then all three values are 0.
     */
    private int mScrollW = 0;
    /**
     * Tile side length, equal to strip height minus both margins: a 60px strip with 6px spacing
     * gives 48px square tiles.
     */
    private int mItemW = 0;
    private int mSpace;
    /**
     * Insertion order is kept, so getSelectedMarketId returns shops in the order they were picked.
     */
    private Map<Long, Shop> mSelectedUser = new LinkedHashMap<Long, Shop>() {
        private static final long serialVersionUID = 6544145364298106864L;

        @Override
        public Shop put(Long key, Shop value) {

            // The message is posted before super.put runs, but it is handled on a later loop pass,
            // so the map already holds the entry by then. Putting an existing key posts again;
            // addFriendUI then only renames the tile. A null value is stored without any message.
            Trace.sysout("mSelectedUser->put:" + value);
            if (null != value) {
                Message msg = getMes(value);
                msg.what = WHEN_A_FRIEND_ADD_TO_CONVERSATION;
                mHandler.sendMessage(msg);
            }

            return super.put(key, value);
        }

        @Override
        public Shop remove(Object key) {
            // A message is posted only if the key was present, so removing an id that is not
            // selected does nothing visible.
            Shop friend = super.remove(key);
            if (null != friend) {
                Message msg = getMes(friend);
                msg.what = WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION;
                mHandler.sendMessage(msg);
            }
            return friend;
        }

        // Carries the shop to the handler as a Serializable extra under FRIEND_TO_UI.
        private Message getMes(Shop friend) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putSerializable(FRIEND_TO_UI, friend);
            msg.setData(bundle);
            return msg;
        }
    };

    /**
     * Read from the WHICH_API extra, defaulting to 0, and passed on to the list fragment.
     */
    private int mWhichApi = 0;

    /**
     * Chooses what the finish button does; an empty or missing WHICH_TYPE extra keeps shopNearAll.
     */
    private String mType = Api.EnumnearShopGet.shopNearAll.toString();

    /**
     * key:tab position value:tag
     */
    private Map<Integer, String> mIndex = new HashMap<Integer, String>();

    /**
     * Builds fragments from TabInfo entries added in order; position i is the i-th addTab call.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements
	    ViewPager.OnPageChangeListener {
	private final Context mContext;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	private final ViewPager mViewPager;
	/**
	 * key:tag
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
	    // The constructor attaches itself to the pager as adapter and page listener, so creating
	    // it is enough to wire the pager.
	    mViewPager.setAdapter(this);
	    mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * notifyDataSetChanged makes the pager see the new tab count.
	 */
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
	    return (TextUtils.isEmpty(tag)) ? null : mFragments.get(tag);
	}

	/**
	 * FragmentPagerAdapter calls this only when the FragmentManager has no fragment for the
	 * position. A fragment restored by the manager is therefore never recorded in mFragments, and
	 * getItemByTag returns null for it.
	 */
	@Override
	public Fragment getItem(int position) {
	    TabInfo info = mTabs.get(position);
	    Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
	    mFragments.put(info.tag, fragment);
	    return fragment;
	}

	/**
	 * The page callbacks do nothing; the adapter is only registered as the listener.
	 */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Intent intent = getIntent();
	if (null != intent) {
	    mWhichApi = intent.getIntExtra(WHICH_API, 0);
	    String stringExtra = intent.getStringExtra(WHICH_TYPE);
	    if (!TextUtils.isEmpty(stringExtra)) {
		mType = stringExtra;
	    }
	}

	// The 20ms delay lets a layout pass finish so the scroll view has a real height; tiles created
	// before this runs get a 0 size.
	mSelectedUIContainer.postDelayed(new Runnable() {
	    @Override
	    public void run() {
		mScrollW = mHScroll.getHeight();
		mSpace = getResources().getDimensionPixelOffset(R.dimen.dimen_3dp);
		mItemW = mScrollW - mSpace * 2;
	    }
	}, 20);

	// The map is empty at this point, so this first refresh disables the finish button.
	mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
	
	mTabsAdapter = new TabsAdapter(this, mViewPager);

	Bundle argsForFriends = new Bundle();
	argsForFriends.putInt(WHICH_API, mWhichApi);
	argsForFriends.putString(WHICH_TYPE, mType.toString());
	mTabsAdapter.addTab(TAB_FRIENDS, NearSuperMarketFragment.class,
		argsForFriends);
	// Ties pager position 0 to its tag so getCurrentFragment can find the fragment.
	mIndex.put(0, TAB_FRIENDS);

	mViewPager.setCurrentItem(0);

	mPagerSlidingTabStrip.setViewPager(mViewPager);

	mSelect.setOnClickListener(this);
    }

    @Override
    protected void setActionBarCustormView() {
	super.setActionBarCustormView();
	// The title is prefixed with the school name only when Var holds a School; otherwise it stays
	// the plain text.
	Object object = Var.opt(Var.register.school, null);
	String title = "附近的超市";
	if (null != object && object instanceof School) {
	    title = ((School) object).getName() + title ;
	}
	setActionBarCustomTitle(title);
    }

    /**
     * Goes from position to tag to fragment; returns null if the fragment has not been created
     * through getItem yet.
     */
    public NearSuperMarketFragment getCurrentFragment() {
	int currentItem = mViewPager.getCurrentItem();
	String key = mIndex.get(currentItem);
	Fragment fragment = mTabsAdapter.getItemByTag(key);
	return (null != fragment) ? ((NearSuperMarketFragment) fragment) : null;
    }

    public void removeFriendUIFromBottomBar(Shop friend1) {
	// Tiles are tagged with the shop id. findViewWithTag compares with equals, so any Long of the
	// same value matches.
	View view = mSelectedUIContainer.findViewWithTag(friend1.getId());
	if (null != view) {
	    mSelectedUIContainer.removeView(view);
	}
    }
    
    /**
     * Tiles are square with side mItemW; the activity click listener set here is replaced in
     * addFriendUI.
     */
    public TextView createItem(Shop  friend) {
	TextView iv = new TextView(getApplicationContext());
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
	lp.leftMargin = mSpace;
	lp.rightMargin = mSpace;
	iv.setLayoutParams(lp);
	iv.setOnClickListener(this);
	iv.setTag(friend.getId());
	iv.setText(friend.getName());
	return iv;
    }

    /**
     * 选中某人的ui,添加一个view到底部
     * 
     * @param friend
     */
    public void addFriendUI(final Shop friend) {
	// If a tile for this id already exists, only its text changes, so one shop never gets two
	// tiles.
	if (null != friend) {
	    View view = mSelectedUIContainer.findViewWithTag(friend.getId());
	    if (null != view) {
		if (view instanceof TextView) {
		    ((TextView) view).setText(friend.getName());
		}
	    } else {
		TextView tv = createItem(friend);
		// The new tile goes before the container's last child: with two tiles and one trailing
		// view, count is 3 and it lands at index 2.
		int count = mSelectedUIContainer.getChildCount();
		// 在倒数第二个位置添加元素
		mSelectedUIContainer.addView(tv, count - 1);
		mHScroll.postDelayed(new Runnable() {
		    @Override
		    public void run() {
			// The oversized x offset is clamped to the end of the strip, bringing the newest tile
			// into view.
			mHScroll.scrollTo(1000000, 0);
		    }
		}, 20);

		// Tapping a tile removes the shop from the map, and the remove override then takes the
		// tile away through mHandler.
		tv.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			getSelectedUser().remove(friend.getId());
		    }
		});

	    }

	}

    }


    /**
     * The finish button is enabled exactly when at least one shop is selected.
     */
    private void updateUI() {

	if (getSelectedUser().size() > 0) {
	    mSelect.setEnabled(true);
	} else if (getSelectedUser().size() == 0) {
	    mSelect.setEnabled(false);
	}

    }

    /**
     * Tags with no created fragment add nothing. An adapter itself may still be null, which the
     * handler checks.
     */
    protected List<NearSuperMarketFragment.thisAdapter> getAdapters() {
	List<NearSuperMarketFragment.thisAdapter> adapters = new ArrayList<NearSuperMarketFragment.thisAdapter>();
	Fragment fragment1 = mTabsAdapter.getItemByTag(TAB_FRIENDS);
	Fragment fragment2 = mTabsAdapter.getItemByTag(TAB_NEIGHBORS);
	if(null!=fragment1){
	    NearSuperMarketFragment fragment = (NearSuperMarketFragment)fragment1;
	    adapters.add(fragment.getAdapter());
	}
	if(null!=fragment2){
	    NearSuperMarketFragment fragment = (NearSuperMarketFragment)fragment2;
	    adapters.add(fragment.getAdapter());
	}
	return adapters;
    }

    @Override
    public void onClick(View v) {
	if (v == mSelect) {
	    // The selected shops are stored in Var before the type is checked, so this happens on
	    // every finish tap.
	    Var.put(Var.register.shopids, Var.register.getMarketParams(getSelectedMarketId()));
	    if (mType.equals(Api.EnumnearShopGet.shopNotMyCare.toString())) {
		int size = Var.VariableHelper.getShops(getApplicationContext());
		int nowselected = getSelectedMarketId().size();
		// At most 10 favorites in total: with 8 already saved and 3 selected, 11 is over the limit
		// and only a toast is shown.
		if ((size + nowselected) > 10) {
		    Toast.makeText(this, "最多关注10个超市",
			    Toast.LENGTH_SHORT).show();
		} else {
		    getData_ShopFavManager(NearSuperMarketFragment.Operate.ADD,
			    Var.opt(Var.register.shopids, "").toString(), "");
		}
		return;
	    } else if (mType.equals(Api.EnumnearShopGet.shopNearAll.toString())) {
		Intent intent = new Intent();
		intent.setClass(this, PhoneRegisterActivity.class);
		startActivity(intent);
	    } else {
		return;
	    }
	}
    }

    /**
     * 收藏/取消收藏超市
     * 
     * @param operate
     * @param shopids
     * @param delshopid
     */
    public void getData_ShopFavManager(NearSuperMarketFragment.Operate operate, String shopids,
	    String delshopid) {

	RequestParams params = new RequestParams();
	// ADD sends shopids, DELETE sends delshopid, and any other operation sends no parameters.
	switch (operate) {
	case ADD:
	    params.put("shopids", shopids);
	    params.put("type", operate.toString());
	    break;
	case DELETE:
	    params.put("delshopid", delshopid);
	    params.put("type", operate.toString());
	    break;
	default:
	    break;
	}
	RestClient.get(this, mUrl_ShopFavManager, params,
		new AsyncHttpResponseHandler() {
		    @Override
		    public void onFinish() {

		    }

		    @Override
		    public void onSuccess(String arg1) {
			Trace.sysout(arg1);
			// An empty response shows a failure toast and keeps the screen open. Any non-empty
			// response shows the server message and finishes, whatever the result.
			if (!TextUtils.isEmpty(arg1)) {
			    mApi = Api.get_api_basic(arg1);
			    if (mApi.result == 1) {
				mHandler.sendEmptyMessage(after_getData);
				Toast.makeText(SuperMarketSelectCoversation.this,
					mApi.msg, Toast.LENGTH_SHORT).show();
			    } else {
				Toast.makeText(SuperMarketSelectCoversation.this,
					mApi.msg, Toast.LENGTH_SHORT).show();
			    }
			    finish();
			} else {
			    Toast.makeText(SuperMarketSelectCoversation.this,
				    "请求失败", Toast.LENGTH_SHORT).show();
			}

		    }
		});
    }

    /**
     * Returns a new list of the selected Shop objects, not ids, in selection order.
     */
    protected List<Shop> getSelectedMarketId() {
	List<Shop> names = new ArrayList<Shop>();
	for (Long key : getSelectedUser().keySet()) {
	    Shop string = getSelectedUser().get(key);
	    names.add(string);
	}
	return names;
    }

    protected int getRequestCode() {
	// Returns -1 when the intent has no REQUEST_CODE extra.
	return getIntent().getIntExtra(REQUEST_CODE, -1);
    }

    public Map<Long, Shop> getSelectedUser() {
	return mSelectedUser;
    }

    /**
     * A replacement map without the put and remove overrides posts no messages, so tiles and the
     * button stop following the selection.
     */
    public void setSelectedUser(Map<Long, Shop> mSelectedUser) {
	this.mSelectedUser = mSelectedUser;
    }

    public List<Long> getSelectedUserCantCancell() {
	return mSelectedUserCantCancell;
    }

    public void setSelectedUserCantCancell(List<Long> mSelectedUserCantCancell) {
	this.mSelectedUserCantCancell = mSelectedUserCantCancell;
    }

    /**
     * Created during field initialization on the main thread, so every case runs on the UI thread.
     */
    Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case WHEN_A_FRIEND_ADD_TO_CONVERSATION:
		Trace.sysout("WHEN_A_FRIEND_ADD_TO_CONVERSATION");
		Bundle data = msg.getData();
		Shop friend = (Shop) data.getSerializable(FRIEND_TO_UI);
		addFriendUI(friend);
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
		break;

	    case WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION:
		Trace.sysout("WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION");
		Bundle data2 = msg.getData();
		Shop friend1 = (Shop) data2.getSerializable(FRIEND_TO_UI);
		removeFriendUIFromBottomBar(friend1);
		// Each existing list adapter is told which shop was removed, so its rows can reflect the
		// new selection.
		List<NearSuperMarketFragment.thisAdapter> adapters = getAdapters();
		for (int i = 0; i < adapters.size(); i++) {
		    NearSuperMarketFragment.thisAdapter adapter = adapters.get(i);
		    if(null!=adapter){
			adapter.updateUIByFriend(friend1);
		    }
		}
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
		break;

	    /*
	     * 当要更新UI的时候
	     */
	    case WHEN_NEED_UPDATE_UI:
		updateUI();
		break;

	    // Timeout case: acts only while the progress dialog is showing, dismissing it and
	    // refreshing the button.
	    case 0:
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
		    mProgressDialog.dismiss();
		    Toast.makeText(SuperMarketSelectCoversation.this, "创建多人聊天超时，请重试",
			    Toast.LENGTH_SHORT).show();
		    updateUI();
		    mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
		}
		break;
	    default:
		break;
	    }
	}
    };
    /**
     * Last response parsed from the favorite request.
     */
    protected Api.api_basic mApi;

    /**
     * Path handed to RestClient.get together with the request parameters.
     */
    private String mUrl_ShopFavManager = "/qinqin/ShopFavManager";
    
}

/*
 * Lets the user pick shops from a single-tab pager of NearSuperMarketFragment pages and collects
 * them in an insertion-ordered map whose put and remove overrides post messages to mHandler. The
 * handler runs on the main thread. It adds or removes a square TextView for the shop in a
 * horizontal bottom bar, tells each fragment adapter about removals, and enables the finish button
 * only while the map is non-empty. Pressing the button stores the chosen shops in Var under
 * register.shopids and asks WXManager to update the user's info, logging in when the reply's
 * result is 1. getData_ShopFavManager sends an add or delete request to a shop-favourites endpoint
 * and closes the activity once a non-empty reply is parsed.
 */
package cn.melraro.nb.activityv2;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Api.EnumnearShopGet;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Var.register;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.fragment2.NearSuperMarketFragment;
import cn.melraro.nb.fragment2.NearSuperMarketFragment.Operate;
import cn.melraro.nb.fragment2.NearSuperMarketFragment.thisAdapter;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@SuppressWarnings("deprecation")
@ContentView(R.layout.activity_supermarket_select_conversation)
@SuppressLint("HandlerLeak")
public class SuperMarketSelectInWXCoversation extends SuperMarketSelectCoversation implements
		OnClickListener {

	/**
	 * Pager adapter that keeps tab descriptions in order and remembers each fragment it creates
	 * under its tab tag, so the activity can reach a page's fragment by tag instead of by
	 * position. The constructor installs it as both the pager's adapter and its page-change
	 * listener, whose callbacks are empty.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			OnPageChangeListener {
		// ------------------------------------------------------------------
		// Fields
		// ------------------------------------------------------------------

		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		/**
		 * Filled only inside getItem. FragmentPagerAdapter calls getItem only when the fragment
		 * manager holds no fragment for that position, so a tag is absent until this adapter
		 * instance has created its page.
		 */
		private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();
		private final ViewPager mViewPager;

		// ------------------------------------------------------------------
		// Init
		// ------------------------------------------------------------------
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
			// Tells the pager the page count grew, since getCount reads mTabs directly.
			notifyDataSetChanged();
		}

		// ------------------------------------------------------------------
		// FragmentPagerAdapter method Override
		// ------------------------------------------------------------------
		@Override
		public int getCount() {
			return mTabs.size();
		}

		public Fragment getItemByTag(String tag) {
			// Empty or null tags, such as the null that mIndex returns for an unknown position,
			// yield null without a map lookup.
			if (TextUtils.isEmpty(tag)) {
				return null;
			}
			return mFragments.get(tag);
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Builds a fresh fragment from the tab's class name and args, then overwrites any
			// earlier entry for the same tag.
			Fragment fragment = Fragment.instantiate(mContext,
					info.clss.getName(), info.args);
			mFragments.put(info.tag, fragment);
			return fragment;
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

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

	}

	private static final int TIME_OUT = 30000;
	private static final String FRIEND_TO_UI = "friend";
	private static final int WHEN_A_FRIEND_ADD_TO_CONVERSATION = 100;
	protected static final int WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION = 200;
	protected static final int after_getData = 101;
	public static final String ALLREADY_SELECTED = "ALLREADY_SELECTED";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_APPENDED_MEMBERS = "names";
	public static final String WHICH_API = "WHICH_API";
	public static final String WHICH_TYPE = "WHICH_TYPE";
	public static final String TAB_NEIGHBORS = "neighbors";
	public static final String TAB_FRIENDS = "friends";
	public static final int REQUEST_CODE_ADD_FRIEND_TO_COVERSATION = 100;
	public static final int CREATE_AND_ADD_FRIEND_TO_COVERSATION = 300;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.viewPager)
	ViewPager mViewPager;
	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;
	@InjectView(R.id.address_select_finish_btn)
	Button mSelect;
	@InjectView(R.id.address_selectd_avatar_ll)
	LinearLayout mSelectedUIContainer;
	private TabsAdapter mTabsAdapter;
	private List<Long> mAllReadySelectedList;
	private List<Long> mSelectedUserCantCancell = new ArrayList<Long>();
	private int mScrollW = 0;
	private int mItemW = 0;
	private int mSpace;
	@InjectView(R.id.horizontalScrollView1)
	HorizontalScrollView mHScroll;
	/**
	 * 保持被选中用户,按照进入时间排序
	 */
	private Map<Long, Shop> mSelectedUser = new LinkedHashMap<Long, Shop>() {
		private static final long serialVersionUID = 6544145364298106864L;

		// Posts the add message before storing, but the handler runs later on the main thread, so
		// the entry is already in the map when the UI reacts. Putting a key that is already
		// present still posts an add message, and addFriendUI then only refreshes that item's
		// text. Null values are stored without any message.
		public Shop put(Long key, Shop value) {
			Trace.sysout("mSelectedUser->put:" + value);
			if (value != null) {
				Message msg = getMes(value);
				msg.what = WHEN_A_FRIEND_ADD_TO_CONVERSATION;
				mHandler.sendMessage(msg);

			}
			return super.put(key, value);
		};

		// Only a real removal posts a message; removing a missing key returns null and leaves the
		// bar alone.
		public Shop remove(Object key) {
			Shop friend = super.remove(key);
			if (friend != null) {
				Message msg = getMes(friend);
				msg.what = WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION;
				mHandler.sendMessage(msg);
			}
			return friend;
		};

		// Carries the shop as a Serializable in the message bundle under FRIEND_TO_UI, where
		// handleMessage reads it back.
		private Message getMes(Shop friend) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable(FRIEND_TO_UI, friend);
			msg.setData(bundle);
			return msg;
		}
	};
	/**
	 * Both this and mType are replaced from the launching intent in onCreate and forwarded to the
	 * fragment in its arguments.
	 */
	private int mWhichApi = 0;

	private String mType = EnumnearShopGet.shopNearAll.toString();
	/**
	 * Maps pager position to tab tag, so getCurrentFragment can look the fragment up through
	 * TabsAdapter.getItemByTag.
	 */
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWxManager = WXManager.getInstance(this);
		Intent intent = getIntent();
		if (intent != null) {
			int WHICH_API_Flag = intent.getIntExtra(WHICH_API, 0);
			mWhichApi = WHICH_API_Flag;
			String WHICH_TYPE_Flag = intent.getStringExtra(WHICH_TYPE);
			// An absent or empty type keeps the shopNearAll default.
			if (!TextUtils.isEmpty(WHICH_TYPE_Flag)) {
				mType = WHICH_TYPE_Flag;
			}

		}
		// Runs after a short delay so the scroll view has been laid out and reports a real height.
		// Items are squares sized to that height minus a margin on each side. For example, a 60 px
		// bar with 3 px spacing gives 54 px items.
		mSelectedUIContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				mScrollW = mHScroll.getHeight();
				mSpace = getResources().getDimensionPixelOffset(
						R.dimen.dimen_3dp);
				mItemW = mScrollW - mSpace * 2;
			}
		}, 20);

		// Sets the finish button's enabled state from the current selection before any shop is
		// picked.
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		Bundle argsForFriends = new Bundle();
		argsForFriends.putInt(WHICH_API, mWhichApi);
		argsForFriends.putString(WHICH_TYPE, mType.toString());
		mTabsAdapter.addTab(TAB_FRIENDS, NearSuperMarketFragment.class,
				argsForFriends);

		mIndex.put(0, TAB_FRIENDS);
		mViewPager.setCurrentItem(0);
		mPagerSlidingTabStrip.setViewPager(mViewPager);

		mSelect.setOnClickListener(this);
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		Object object = Var.opt(register.school, null);
		String title = "附近的超市";
		// The school name is prefixed only when the registered value is a School; otherwise the
		// plain title is used.
		if (object != null && object instanceof School) {
			title = ((School) object).getName() + title;
		}
		setActionBarCustomTitle(title);
	}

	@Override
	public NearSuperMarketFragment getCurrentFragment() {
		// Returns null if the current position has no tag in mIndex or its fragment has not been
		// created yet.
		int current_item = mViewPager.getCurrentItem();
		String key = mIndex.get(current_item);

		Fragment fragment = mTabsAdapter.getItemByTag(key);
		if (fragment != null) {
			return (NearSuperMarketFragment) fragment;
		}
		return null;
	}

	@Override
	public void removeFriendUIFromBottomBar(Shop friend) {
		// Bar items are tagged with the shop id in createItem, so the id finds the matching view;
		// nothing happens if there is none.
		View view = mSelectedUIContainer.findViewWithTag(friend.getId());
		if (view != null) {
			mSelectedUIContainer.removeView(view);
		}
	}

	@Override
	public TextView createItem(Shop friend) {
		TextView iv = new TextView(getApplicationContext());
		LayoutParams lp = new LayoutParams(mItemW, mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		// addFriendUI replaces this listener with one that removes the shop from the selection.
		iv.setOnClickListener(this);
		iv.setTag(friend.getId());
		iv.setText(friend.getName());
		return iv;
	}

	@Override
	public void addFriendUI(final Shop friend) {
		if (friend != null) {
			View view = mSelectedUIContainer.findViewWithTag(friend.getId());
			// A shop already in the bar, such as one put again under the same key, only gets its
			// text refreshed instead of a second item.
			if (view != null) {
				if (view instanceof TextView) {
					((TextView) view).setText(friend.getName());
				}
			} else {
				TextView tv = createItem(friend);
				int count = mSelectedUIContainer.getChildCount();
				// Inserts before the container's last child, keeping whatever view sits at the end
				// last. With an empty container count - 1 is -1, which appends.
				mSelectedUIContainer.addView(tv, count - 1);

				// 新加入后，让已选列表滚动到最右边
				mHScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						// HorizontalScrollView clamps the oversized offset to its maximum scroll,
						// so this lands on the right edge.
						mHScroll.scrollTo(1000000, 0);

					}
				}, 20);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing through the map posts WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION,
						// which deletes this view and updates the fragment lists.
						getSelectedUser().remove(
								Long.valueOf(friend.getId()));

					}
				});
			}
		}

	}

	private void updateUI() {
		// Enables the finish button for one or more selected shops and disables it for none.
		if (getSelectedUser().size() > 0) {
			mSelect.setEnabled(true);
		} else if (getSelectedUser().size() == 0) {
			mSelect.setEnabled(false);
		}
	}

	/**
	 * return the adapters of the two fragments,please don't call before onCreate method
	 * 
	 * @return list of adapters has at most two element
	 */
	@Override
	protected List<thisAdapter> getAdapters() {

		// Only fragments the tabs adapter has already created are included. onCreate adds no
		// TAB_NEIGHBORS tab, so that lookup yields null.
		List<thisAdapter> adapters = new ArrayList<NearSuperMarketFragment.thisAdapter>();
		Fragment fragment1 = mTabsAdapter.getItemByTag(TAB_FRIENDS);
		Fragment fragment2 = mTabsAdapter.getItemByTag(TAB_NEIGHBORS);
		if (fragment1 != null) {
			NearSuperMarketFragment Target_Fragment = (NearSuperMarketFragment) fragment1;
			adapters.add(Target_Fragment.getAdapter());
		}
		if (fragment2 != null) {
			NearSuperMarketFragment Target_Fragment = (NearSuperMarketFragment) fragment2;
			adapters.add(Target_Fragment.getAdapter());
		}
		return adapters;
	}

	@Override
	public void onClick(View v) {
		// A click on anything other than the finish button does nothing here.
		if (v == mSelect) {
			mProgress.setVisibility(View.VISIBLE);
			// The selected shops, in selection order from getSelectedMarketId, are stored in Var
			// under register.shopids before the update request is sent.
			Var.put(register.shopids, register.getMarketParams(getSelectedMarketId()));
			mWxManager.UpdateWeiXinUserInfo(getApplicationContext(),null, new AsyncHttpResponseHandler(){
 
				@Override
				public void onSuccess(int arg0, String arg1) {
					mProgress.setVisibility(View.GONE);
					Trace.sysout(arg1);
					// The response text is parsed into a login result. Result 1 hands it to
					// WXManager.setLogin, any other result shows the server's msg, and an unparsed
					// reply shows a fixed toast.
					Api.Login_api get_login_api = Api.get_login_api(arg1);
					if(get_login_api != null){
						if(get_login_api.result == 1){
							mWxManager.setLogin(get_login_api, SuperMarketSelectInWXCoversation.this);
						}else{
							Toast.makeText(getApplicationContext(), get_login_api.msg, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(),"get_login_api is null", Toast.LENGTH_SHORT).show();
					}
					
				}

				@Override
				public void onFailure(Throwable arg0, String arg1) {
					mProgress.setVisibility(View.GONE);
					// Falls back to a generic error text when the failure body is empty or null.
					Toast.makeText(getApplicationContext(),TextUtils.isEmpty(arg1)?"未知错误":arg1, Toast.LENGTH_SHORT).show();
				}
				
			});

		}
	}

	private ProgressDialog mProgressDialog;

	protected static final int WHEN_NEED_UPDATE_UI = 10000;
	
	/**
	 * Created as a field, so it is bound to the main thread that builds the activity; selection
	 * messages are handled here after the triggering put or remove returns.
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

				// Re-evaluates the finish button because the selection size changed.
				mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

				break;
			case WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION: {
				Trace.sysout("WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION");
				Bundle data1 = msg.getData();
				Shop friend1 = (Shop) data1
						.getSerializable(FRIEND_TO_UI);
				removeFriendUIFromBottomBar(friend1);
				// Each page adapter gets the removed shop so its list can reflect the deselection;
				// null adapters are skipped.
				List<thisAdapter> adapters = getAdapters();
				for (int i = 0; i < adapters.size(); i++) {
					thisAdapter Adapter = adapters.get(i);
					if (Adapter != null)
						Adapter.updateUIByFriend(friend1);
				}

				mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

			}
				break;

			case WHEN_NEED_UPDATE_UI:
				updateUI();
				break;
			
			default:
				break;
			case 0:
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						Toast.makeText(SuperMarketSelectInWXCoversation.this,
								"创建多人聊天超时，请重试", Toast.LENGTH_SHORT).show();

						updateUI();
						mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

					}
				}
				break;

			}
		};
	};

	protected Api.api_basic mApi;
	private String mUrl_ShopFavManager = "/qinqin/ShopFavManager";
	private WXManager mWxManager;

	@Override
	public void getData_ShopFavManager(Operate type, String shopids, String delshopid) {
		RequestParams params = new RequestParams();
		switch (type) {
		case ADD:
			params.put("shopids", shopids);
			params.put("type", type.toString());
			break;
		case DELETE:
			params.put("delshopid", delshopid);
			params.put("type", type.toString());
			break;
		default:
			break;
		}
		RestClient.get(SuperMarketSelectInWXCoversation.this,
				mUrl_ShopFavManager, params, new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(String result) {
						Trace.sysout(result);
						if (!TextUtils.isEmpty(result)) {
							// A non-empty reply is parsed. Result 1 also posts after_getData, and
							// the server's msg is shown and the activity finishes whatever the
							// result. An empty reply only shows a failure toast and keeps the
							// activity open.
							mApi = Api.get_api_basic(result);

							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
							}
							Toast.makeText(SuperMarketSelectInWXCoversation.this,
									mApi.msg, Toast.LENGTH_SHORT).show();
							finish();

						} else {
							Toast.makeText(SuperMarketSelectInWXCoversation.this,
									"请求失败", Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	@Override
	protected List<Shop> getSelectedMarketId() {
		List<Shop> names = new ArrayList<Shop>();
		Iterator<Long> iterator = getSelectedUser().keySet().iterator();
		while (iterator.hasNext()) {
			Long key = (Long) iterator.next();
			Shop carInfo = getSelectedUser().get(key);
			names.add(carInfo);
		}
		return names;
	}

	@Override
	protected int getRequestCode() {
		// Gives -1 when the launching intent carries no REQUEST_CODE.
		return getIntent().getIntExtra(REQUEST_CODE, -1);
	}

	@Override
	public Map<Long, Shop> getSelectedUser() {
		return mSelectedUser;
	}

	@Override
	public void setSelectedUser(Map<Long, Shop> mSelectedUser) {
		// A replacement map drives the bar and button updates only if its put and remove post
		// messages as the default map does.
		this.mSelectedUser = mSelectedUser;
	}

	@Override
	public List<Long> getSelectedUserCantCancell() {
		return mSelectedUserCantCancell;
	}

	@Override
	public void setSelectedUserCantCancell(List<Long> mSelectedUserCantCancell) {
		this.mSelectedUserCantCancell = mSelectedUserCantCancell;
	}

}

package cn.melraro.nb.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.MainTabActivity;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.CategoryActivity;
import cn.melraro.nb.activityv2.DiscountByShopActivity;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.DiscountSearchActivity;
import cn.melraro.nb.activityv2.FavDiscountActivity;
import cn.melraro.nb.activityv2.MyMarketActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class DiscountFragment extends RoboSherlockFragment implements XListView.IXListViewListener, PagerSlidingTabStrip.OnClickTabListener {
	/**
	 * Query modes. Each value is sent as the "type" parameter and picks which extra parameters
	 * getData adds. handleItem also uses it to decide whether the shop name on a row is clickable:
	 * it is only in the three cross-shop modes.
	 */
	public static final int findInShops = 1;
	public static final int findInShopsByKey = 2;
	public static final int findInShopsByCat = 3;
	public static final int findInAShop = 4;
	public static final int findInAShopByCat = 5;
	/**
	 * Argument key under which callers pass one of the query modes above; onCreate falls back to
	 * findInShops.
	 */
	public static final String TYPE = "接口类型";

	/**
	 * Argument keys read in onCreate. When missing, the category defaults to "-1", the search key
	 * and shop id to empty strings, and the custom header to shown.
	 */
	public static final String CATID = "catid";
	public static final String SHOPID = "shopid";
	public static final String SEARCH_KEY = "searchKey";
	public static final String SHOW_CUSTOM_HEADER = "customHeader";
	/**
	 * Labels of the two fixed tabs. They also serve as keys into mTabsCustomMap, so handleNoData
	 * can find the 附近 tab view again.
	 */
	private static final String TAB_NEARBY = "附近";
	private static final String THIRD_PAGE = "常去";
	protected static final int _0x01 = 1000;
	public static String PARAM = "question";
	/**
	 * Transparent overlay added to the window's decor view in onViewCreated; setAnim puts the
	 * flying copy of a row here and clears it when the move ends.
	 */
	private ViewGroup anim_mask_layout;
	private GroupsAdapter mAdapter;
	private String mLastRefreshTime = "";
	/**
	 * Last parsed discount response. It is set to null on a failed or rejected request, so the
	 * handler and onLoad only stop the loading indicators and keep the old cursor.
	 */
	private Api.discountGet mApi;
	private Api.nearShopGet mApi_Myshop, mApi_nearShopGet;
	/**
	 * Cleared when a successful response has a null or empty item list. refresh sets it back, and
	 * onLoadMore checks it before asking for another page.
	 */
	private boolean mHasNextPage = true;
	private String mUrl = "/qinqin/discountGet";
	private String mUrl_Myshop = "/qinqin/nearShopGetLogined";
	private String mUrl_Fav = "/qinqin/favAdd";
	/**
	 * Backing list for GroupsAdapter. The handler clears it only when a first-page response
	 * arrives, so the old rows stay visible while a refresh is in flight.
	 */
	private List<Discount> mList = new ArrayList<Discount>();
	/**
	 * True while the pending request is a first page. The handler then replaces the list and takes
	 * the shop list; more() sets it to false so the response is appended.
	 */
	private boolean mRefresh = true;

	/**
	 * Paging cursor sent as "sortkey". refresh resets it to "-1000", and onLoad replaces it with
	 * the sort key of each successful response, so each more() continues where the last page
	 * ended.
	 */
	private String mSortTime = "-1000";
	private String mWeight = "1000";
	private int mCurrentAnswerIndex = -1;

	/**
	 * Shops from index 2 onward, shown in the 常去 popup. setDynamicMenuTab assigns it as a subList
	 * view of mListShop; with 5 shops it holds the shops at indices 2, 3 and 4.
	 */
	private List<Shop> mListShopForPopMenu = new ArrayList<Shop>();
	/**
	 * Replaced wholesale by each successful nearby-shop response before showPopupWindow2 runs.
	 */
	private List<Shop> mListShopForNearybyPopMenu = new ArrayList<Shop>();
	/**
	 * Shop list taken from favshops on a first-page discount response; its first two entries
	 * become tabs and onClickTab indexes into it.
	 */
	private List<Shop> mListShop = new ArrayList<Shop>();
	/**
	 * Indeterminate dialog shown while the 附近 tab waits for a location fix and the nearby-shop
	 * request. It is created lazily in onClickTab and dismissed by the handler or by the request's
	 * onFinish.
	 */
	ProgressDialog mDialog2;
	protected boolean mRefresh_myshop = true;
	private EmotionProvider mEmojiResProvider;
	private ProgressDialog mProgressDialog;
	/**
	 * The fragment's own location client. Tab 3 starts it, and the listener stops it after the
	 * first non-null fix.
	 */
	LocationClient mLocClient;
	@Deprecated
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Shop shop = mListShopForPopMenu.get(position);
			handlePullMenuUI(shop);
		}
	};

	/**
	 * Attached to the nearby popup's list in showPopupWindow2; picks the shop at the tapped row of
	 * the nearby list.
	 */
	OnItemClickListener onItemClickListener2 = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Shop shop = mListShopForNearybyPopMenu.get(position);
			handlePullMenuUI(shop);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discount, container, false);
	}

	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.ll_nodatapanel)
	LinearLayout mNodata;
	@InjectView(R.id.tv_nodatades)
	TextView mToGuanzhuDes;
	/**
	 * Header views bound in setActionBarCustormView. They stay null until the custom action bar
	 * view exists, which is why the header methods check them first.
	 */
	private TextView mFavNumber;
	private View mTv_tag;
	private View mMiddleTitle;
	private View mTuijian;
	private View mSearch;
	private View mLogo;

	@InjectView(R.id.resizeLayout)
	View mRoot;

	/**
	 * Dimming mask shown behind an open popup. Every path that closes a popup also hides it.
	 */
	@InjectView(R.id.v_zhezhao)
	View mMengceng;
	@InjectView(R.id.tv_tag)
	View mTv_tag_2;
	/**
	 * Popup parts built lazily on the first call to showPopupWindow or showPopupWindow2 and then
	 * reused.
	 */
	private LinearLayout mMenuLayout, mMenuLayout2;
	private LayoutInflater mInflater;
	private ListView mGroup, mGroup2;
	private LinearLayout mLLpanel, mLLpanel2;

	@InjectView(R.id.btn_toguanzhu)
	Button mToGuanzhu;
	@InjectView(R.id.btn_tonear)
	Button mToNear;

	private TextView mTitle;

	private PopupWindow mPw, mPw2;
	/**
	 * Popup and tag width, set to three fifths of the screen width; for a 1080-pixel-wide display,
	 * 1080 * 3 / 5 = 648.
	 */
	private int mMenuWidth;
	private ImageView mIvFavIcon;
	private TextView mTitleTips;

	/**
	 * Cap on a popup's height. For a 1920-pixel-tall display, 1920 * 618 / 1000 = 1186 pixels
	 * after integer division.
	 */
	private int mMenuMaxHeight;

	private TabsAdapter2 mTagsAdapter;

	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;

	@InjectView(R.id.viewPager)
	ViewPager mViewPager;
	private View mSelf;
	private String mCatid = "-1";
	private int mType = findInShops;
	private String mSearchKey;

	/**
	 * Shop id sent as "ashopid" in the single-shop modes. The handler compares it with "-2" to
	 * reset the new-discount badge, so it must not be null.
	 */
	private String mAshopid;

	public Api.discountGet getmApi() {
		return mApi;
	}

	/**
	 * Message codes handled by mHandler; the network callbacks post them so the results are
	 * applied to the views from the handler.
	 */
	protected static final int after_getData_myshop = 0x00;
	protected static final int after_getData = 0x65;
	protected static final int after_getNearShop = 301;

	/**
	 * Runs on the looper of the thread that creates the fragment. Each case reads the response
	 * field its request stored just before posting.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Also posted from onFailure with mApi set to null; that path only ends the refresh
			// and load-more indicators.
			case after_getData:
				if (mApi == null) {
					onLoad();
					return;
				}
				// The shop list is taken only from a first-page response, so loading more pages
				// does not replace the tabs' shops.
				if (mApi != null && mApi.favshops != null && mApi.favshops.size() > 0 && mRefresh) {
					mListShop = mApi.favshops;
				}

				if (mApi.discountitems.size() > 0) {
					{
						// On a first page: hide the no-data panel, store the favourite count from
						// the response, pick the first shop if none is current, and clear the old
						// rows before appending.
						if (mRefresh) {
							mNodata.setVisibility(View.GONE);
							{

								setmGoodsNumber(mApi.favcount);
								setFavCount();
							}

							if (mCurrentShop == null && mListShop != null && mListShop.size() > 0) {
								mCurrentShop = mListShop.get(0);
							}
							mList.clear();
							// reset the new discount count
							if (getSherlockActivity() != null && mAshopid.equals("-2")) {
								PushMessage.setNewDiscountCount(getActivity(), 0);
								if (getActivity() instanceof MainTabActivity) {
									((MainTabActivity) getActivity()).updateTabStatus();
								}
							}
							// Clears the refresh request flag that onResume checks, once a load on
							// the -2 page has satisfied it.
							boolean needrefresh = (Boolean) Var.opt("CategoryActivityneedrefresh", false);
							if (needrefresh && inTuijianPage()) {
								Var.put("CategoryActivityneedrefresh", false);
							}
						}
						// Appending after the optional clear means a refresh replaces the rows and
						// a more() extends them.
						mList.addAll(mApi.discountitems);
						mAdapter.notifyDataSetChanged();
						onLoad();

					}

				} else {
					// An empty first page shows the no-data panel and empties the list; an empty
					// later page leaves the rows as they are and only stops the footer.
					if (mRefresh) {
						handleNoData();
						mList.clear();
					}
					mAdapter.notifyDataSetChanged();
					onLoad();

				}
				// Rebuilds the tabs with the shop list that may have just changed; setDynamicMenu
				// returns early when there are fewer than two shops.
				if (mApi != null && mApi.favshops != null && mApi.favshops.size() > 0 && mRefresh) {
					setDynamicMenu();
				}
				break;
			// Result of getData_MyShop. A first load replaces mListShop, otherwise the shops are
			// appended.
			case after_getData_myshop:

				if (mApi_Myshop != null) {
					if (mRefresh_myshop) {
						mListShop.clear();

					}
					mListShop.addAll(mApi_Myshop.shops);

				}

				break;
			// Result of the nearby-shop lookup. The dialog is dismissed first, and the popup opens
			// only when at least one shop came back.
			case after_getNearShop:
				if (mDialog2 != null && mDialog2.isShowing()) {
					mDialog2.dismiss();
				}
				if (mApi_nearShopGet != null && mApi_nearShopGet.shops.size() > 0) {
					mListShopForNearybyPopMenu = mApi_nearShopGet.shops;
					showPopupWindow2();
				}
				break;

			default:
				break;
			}
			;
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are optional; an empty bundle makes every value below take its default.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		mShowCustom = args.getBoolean(SHOW_CUSTOM_HEADER, true);// 可设置
		mCatid = args.getString(CATID, "-1");
		mType = args.getInt(TYPE, findInShops);
		mSearchKey = args.getString(SEARCH_KEY, "");
		mAshopid = args.getString(SHOPID, "");
		// Both sizes come from the default display, so they are fixed for the life of the fragment
		// even if the window later resizes.
		mMenuWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() * 3 / 5;
		mMenuMaxHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() * 618 / 1000;
		super.onCreate(savedInstanceState);
		// On the first non-null fix, the listener stores the city in Var and requests nearby shops
		// at those coordinates. It then stops the client; otherwise the scan interval set below
		// would keep delivering fixes.
		mLocClient = new LocationClient(getSherlockActivity());
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {

					MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();

					LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
					Var.put(Var.register.city, location.getCity());
					Trace.sysout("坐标：" + ll.toString());
					// Longitude is passed first, matching the parameter order of
					// getDataNearMeShops.
					getDataNearMeShops(String.valueOf(ll.longitude), String.valueOf(ll.latitude));

					mLocClient.stop();
				}
			}
		});

		// 配置定位SDK参数
		LocationClientOption option = new LocationClientOption();
		// With a scan span of 1000 ms the client keeps reporting fixes until stopped. Address data
		// is requested because the listener reads getCity.
		option.setOpenGps(true);
		// 是否打开GPS
		option.setCoorType("bd09ll");
		// 设置坐标类型
		option.setScanSpan(1000);
		// 设置扫描间隔，单位是毫秒 当<1000(1s)时，定时定位无效
		option.setIsNeedAddress(true);
		// 设置是否需要地址信息，默认为无地址
		mLocClient.setLocOption(option);
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
	}

	/**
	 * Toggles the 常去 popup. It is built on the first call, and its panel height is fixed from the
	 * number of shops at that moment. A later call dismisses it if it is showing, or shows it
	 * below mTv_tag_2 otherwise. Nothing happens until the header's middle title is bound.
	 */
	public void showPopupWindow() {

		mUser = User.getCurrentUser(getActivity());

		if (mMenuLayout == null || mPw == null || mGroup == null) {
			mMenuLayout = (LinearLayout) mInflater.inflate(R.layout.discountmiddle_menu, null);
			mGroup = (ListView) mMenuLayout.findViewById(R.id.listView1);
			mLLpanel = (LinearLayout) mMenuLayout.findViewById(R.id.ll_panel);
			View panel = mMenuLayout.findViewById(R.id.panel);
			thisAdapterForGuanzhuMenu adapter = new thisAdapterForGuanzhuMenu();

			mGroup.setAdapter(adapter);

			// The window is created around the list and then given the whole menu layout as
			// content below, so the panel and its surrounding tap area are included.
			mPw = new PopupWindow(mGroup, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mPw.setBackgroundDrawable(new BitmapDrawable());

			int i = getResources().getDimensionPixelOffset(R.dimen.scholle_menu_item_height);
			LayoutParams lp = panel.getLayoutParams();
			lp.width = mMenuWidth;
			// With an item height of 80 pixels, 10 shops need 800 pixels, under a 1186-pixel cap,
			// so the panel wraps its content; 20 shops need 1600 pixels, so the panel is clamped
			// to 1186.
			if (mListShopForPopMenu.size() * i > mMenuMaxHeight) {
				lp.height = mMenuMaxHeight;
			} else {
				lp.height = LayoutParams.WRAP_CONTENT;
			}
			panel.setLayoutParams(lp);
			// Tapping the area around the panel is the popup's own way to close, because it is
			// neither focusable nor outside-touchable.
			mLLpanel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPw.dismiss();
					mMengceng.setVisibility(View.GONE);

				}
			});

			// 设置好参数之后再show
			mPw.setOutsideTouchable(false);
			mPw.setFocusable(false);
			mPw.setContentView(mMenuLayout);

		}
		if (mMiddleTitle != null) {
			// The mask is made visible first and hidden again in the dismiss branch, so it ends up
			// visible only when the popup is being shown.
			mMengceng.setVisibility(View.VISIBLE);
			if (mPw.isShowing()) {
				mPw.dismiss();
				mMengceng.setVisibility(View.GONE);
			} else {
				mPw.showAsDropDown(mTv_tag_2);// This modifies the location of
												// the popup
			}
		}

	}

	/**
	 * Same build-once, toggle-on-call pattern as showPopupWindow, but over the nearby list and the
	 * nearby row layout, with row taps wired through onItemClickListener2. The height cap uses the
	 * list size at build time, so later lookups with more or fewer shops keep the first panel
	 * height.
	 */
	public void showPopupWindow2() {

		mUser = User.getCurrentUser(getActivity());

		if (mMenuLayout2 == null || mPw2 == null || mGroup2 == null) {
			mMenuLayout2 = (LinearLayout) mInflater.inflate(R.layout.discountmiddle_menu, null);
			mGroup2 = (ListView) mMenuLayout2.findViewById(R.id.listView1);
			mLLpanel2 = (LinearLayout) mMenuLayout2.findViewById(R.id.ll_panel);
			View panel = mMenuLayout2.findViewById(R.id.panel);
			thisAdapterForNearbyMenu mAdapterForNearByShops = new thisAdapterForNearbyMenu();
			mGroup2.setOnItemClickListener(onItemClickListener2);
			mGroup2.setAdapter(mAdapterForNearByShops);

			mPw2 = new PopupWindow(mGroup2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mPw2.setBackgroundDrawable(new BitmapDrawable());

			int i = getResources().getDimensionPixelOffset(R.dimen.scholle_menu_item_height);
			LayoutParams lp = panel.getLayoutParams();
			lp.width = mMenuWidth;
			if (mListShopForNearybyPopMenu.size() * i > mMenuMaxHeight) {
				lp.height = mMenuMaxHeight;
			} else {
				lp.height = LayoutParams.WRAP_CONTENT;
			}
			panel.setLayoutParams(lp);
			mLLpanel2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPw2.dismiss();
					mMengceng.setVisibility(View.GONE);

				}
			});

			// 设置好参数之后再show
			mPw2.setOutsideTouchable(false);
			mPw2.setFocusable(false);
			mPw2.setContentView(mMenuLayout2);

		}

		if (mMiddleTitle != null) {
			mMengceng.setVisibility(View.VISIBLE);
			if (mPw2.isShowing()) {
				mPw2.dismiss();
				mMengceng.setVisibility(View.GONE);
			} else {
				mPw2.showAsDropDown(mTv_tag_2);// This modifies the location of
												// the popup
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The custom header is installed only when the arguments allow it; setActionBarCustormView
		// must run after setCustomView so that getCustomView returns the new layout.
		if (getSherlockActivity() != null && mShowCustom) {
			getSherlockActivity().getSupportActionBar().setCustomView(R.layout.discount_fragment_header);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Switches the list to the single-shop mode for the chosen shop, reloads from the first page
	 * and rebuilds the tabs, then closes both popups and the mask, whichever popup the choice came
	 * from.
	 */
	private void handlePullMenuUI(Shop shop) {
		mCurrentShop = shop;
		mType = findInAShop;
		mAshopid = String.valueOf(shop.getId());

		refresh();
		setDynamicMenu();
		if (mPw != null) {
			mPw.dismiss();
		}
		if (mPw2 != null) {
			mPw2.dismiss();
		}
		mMengceng.setVisibility(View.GONE);
	}

	private boolean mShowCustom;
	private Shop mCurrentShop;

	/**
	 * Refreshes the header count and tabs on return. The list is reloaded only when another screen
	 * set the refresh flag and the current shop has id -2; the handler clears the flag after that
	 * load.
	 */
	@Override
	public void onResume() {
		setFavCount();
		setDynamicMenu();
		boolean needrefresh = (Boolean) Var.opt("CategoryActivityneedrefresh", false);
		// 确定数据刷新
		if (mCurrentShop != null) {
			if (needrefresh && mCurrentShop.getId() == -2) {
				refresh();
			}
			updateHeader();
		}
		super.onResume();
	}

	/**
	 * The shop with id -2 shows the category entry and hides search and the logo; any other shop
	 * does the reverse. mLogo is assumed to be bound whenever mTuijian and mSearch are.
	 */
	private void updateHeader() {
		if (mCurrentShop != null) {
			if (mCurrentShop.getId() == -2) {
				if (mTuijian != null && mSearch != null) {
					mTuijian.setVisibility(View.VISIBLE);
					mSearch.setVisibility(View.GONE);
					mLogo.setVisibility(View.GONE);
				}
			} else {
				if (mTuijian != null && mSearch != null) {
					mTuijian.setVisibility(View.GONE);
					mSearch.setVisibility(View.VISIBLE);
					mLogo.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Shows the current shop's name in the header title, with the new-discount badge when the
	 * count is positive. With no current shop it hides the title, which assumes mMiddleTitle is
	 * already bound.
	 */
	private void setDynamicMenuInMiddle() {
		if (mCurrentShop != null) {
			if (mMiddleTitle != null) {
				mMiddleTitle.setVisibility(View.VISIBLE);
				if (mTitle != null) {
					mTitle.setText(mCurrentShop.getName());
					int timelineReplyCount = PushMessage.getNewDiscountCount(getSherlockActivity());
					if (timelineReplyCount > 0) {
						MainTabActivity.initHW(getSherlockActivity(), mTitleTips, true);
						mTitleTips.setVisibility(View.VISIBLE);
						mTitleTips.setText(String.valueOf(timelineReplyCount));
					} else {
						mTitleTips.setVisibility(View.GONE);
					}
				}

			}
		} else {
			mMiddleTitle.setVisibility(View.GONE);
		}

	}

	/**
	 * Binds the header's views and click targets. Search opens the search screen, the title
	 * toggles the 常去 popup, the left panel opens categories and the right panel opens favourites.
	 * It then syncs the count, tabs and left/right state.
	 */
	private void setActionBarCustormView() {
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		if (view != null) {
			mFavNumber = (TextView) view.findViewById(R.id.title_area_right);
			mIvFavIcon = (ImageView) view.findViewById(R.id.right_icon);
			View rightpanel = view.findViewById(R.id.right_panel);
			mTuijian = view.findViewById(R.id.left_panel);
			mSearch = view.findViewById(R.id.tosearch);
			mLogo = view.findViewById(R.id.logo_area);
			mSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), DiscountSearchActivity.class);
					startActivity(intent);
				}
			});
			mMiddleTitle = view.findViewById(R.id.titlepanel);
			mTitle = ((TextView) view.findViewById(R.id.title));
			mTitleTips = ((TextView) view.findViewById(R.id.tv_tips));
			mTv_tag = view.findViewById(R.id.tv_tag);
			// Run 20 ms later so the tag has had a chance to be laid out and getHeight returns its
			// measured height. Its width is then pinned to the popup width, which lines the
			// drop-down up with the tag.
			mTv_tag.postDelayed(new Runnable() {

				@Override
				public void run() {
					LayoutParams lp = mTv_tag.getLayoutParams();
					lp.height = mTv_tag.getHeight();
					lp.width = mMenuWidth;
					mTv_tag.setLayoutParams(lp);
				}
			}, 1 * 20);
			mTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showPopupWindow();

				}
			});

			mTuijian.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toCategory();
				}
			});

			rightpanel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(), FavDiscountActivity.class);
					startActivity(intent);
				}
			});

			setFavCount();
			setDynamicMenu();
			updateHeader();
		}
	}

	/**
	 * Requests shops near the given coordinates, using the limit and distance stored in
	 * Var.register and the shopNearMe type. Result 1 posts after_getNearShop; any other result
	 * shows the server message. onFinish hides the spinner and the dialog on every outcome, so a
	 * failed lookup does not leave the dialog up.
	 */
	public void getDataNearMeShops(String mCurrentLng, String mCurrentLat) {
		// 只负责拿数据 ,用Var里面的数据
		RequestParams params = new RequestParams();
		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);
		params.put("lng", mCurrentLng);
		params.put("lat", mCurrentLat);

		params.put("type", Api.EnumnearShopGet.shopNearMe.toString());

		RestClient.get(getActivity(), mUrl_Myshop, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			};

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					mApi_nearShopGet = Api.get_nearShopGet(content);
					if (mApi_nearShopGet.result == 1) {
						mHandler.sendEmptyMessage(after_getNearShop);
					} else if (mApi_nearShopGet.result == -1) {
						Toast.makeText(getSherlockActivity(), mApi_nearShopGet.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getSherlockActivity(), mApi_nearShopGet.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
				if (mDialog2 != null && mDialog2.isShowing()) {
					mDialog2.dismiss();
				}
			}

		});
	}

	/**
	 * Requests the user's followed shops around their school's coordinates, with the same endpoint
	 * but the shopMyCare type. It reads mUser, which showPopupWindow and showPopupWindow2 assign.
	 */
	@Deprecated
	public void getData_MyShop() {

		// 只负责拿数据 ,用Var里面的数据
		RequestParams params = new RequestParams();

		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);

		params.put("lng", String.valueOf(mUser.getMySchool().getLng()));
		params.put("lat", String.valueOf(mUser.getMySchool().getLat()));

		params.put("type", Api.EnumnearShopGet.shopMyCare.toString());

		RestClient.get(getActivity(), mUrl_Myshop, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					mApi_Myshop = Api.get_nearShopGet(content);
					if (mApi_Myshop.result == 1) {

						mHandler.sendEmptyMessage(after_getData_myshop);
					} else if (mApi_Myshop.result == -1) {
						Toast.makeText(getSherlockActivity(), mApi_Myshop.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getSherlockActivity(), mApi_Myshop.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {

			}

		});
	}

	/**
	 * Creates the animation overlay, pins mTv_tag_2 to the popup width once it has a height, then
	 * sets up the list.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		anim_mask_layout = createAnimLayout();

		mTv_tag_2.postDelayed(new Runnable() {

			@Override
			public void run() {
				LayoutParams lp = mTv_tag_2.getLayoutParams();
				lp.height = mTv_tag_2.getHeight();
				lp.width = mMenuWidth;
				mTv_tag_2.setLayoutParams(lp);
			}
		}, 1 * 20);

		uiLogic();
	}

	/**
	 * mSelf is the favourites view of MainTabActivity and serves as the target of the fly
	 * animation. The first load runs only when mList is empty, so a recreated view over a kept
	 * fragment reuses the rows it already has.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getSherlockActivity() instanceof MainTabActivity) {
			mSelf = ((MainTabActivity) getSherlockActivity()).mFavnotify;
		}

		if (mList.size() <= 0) {
			getData(null, null);
		}
	}

	/**
	 * Reads the last fix of the application-wide client rather than mLocClient; it returns null
	 * when no fix is cached.
	 */
	public BDLocation getLoc() {

		LocationClient mLocClient = ((HuotuApplication) getActivity().getApplicationContext()).mLocationClient;
		BDLocation location = mLocClient.getLastKnownLocation();
		if (location != null) {
			Trace.sysout("init location: " + location.getLatitude() + "  " + location.getLongitude());
		}
		return location;
	}

	/**
	 * A new adapter is bound to the existing mList, and tapping a row opens the detail screen with
	 * that Discount as the "discount" extra.
	 */
	private void uiLogic() {
		mAdapter = new GroupsAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read through the list's own adapter, so positions that include the
				// list header map to the right Discount.
				Discount discount = (Discount) parent.getAdapter().getItem(position);
				Intent intent = new Intent();
				if (getSherlockActivity() != null) {
					intent.setClass(getSherlockActivity(), DiscountDetailActivity.class);
					intent.putExtra("discount", discount);
					getSherlockActivity().startActivity(intent);
				}
			}
		});

		mToGuanzhu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoGuanzhu();
			}
		});

		mRefresh = true;

		// Clears the tab caches so setDynamicMenuTab inflates fresh tab views for this view
		// hierarchy.
		mTabs.clear();
		mTabsMap.clear();
		mTabsCustomMap.clear();
	}

	/**
	 * mTabs is the ordered list handed to the tab strip. mTabsMap caches shop tab views keyed by
	 * Shop, and mTabsCustomMap caches the two fixed tabs keyed by label.
	 */
	private List<View> mTabs = new ArrayList<View>();
	private Map<Shop, View> mTabsMap = new HashMap<Shop, View>();
	private Map<String, View> mTabsCustomMap = new HashMap<String, View>();

	/**
	 * Creates or updates the tab views. Shop tab text and badges are refreshed on every call, and
	 * the strip is filled from mTabs only while it still has no tabs.
	 */
	private void setDynamicMenuTab() {
		int i, count = 0;
		// Only the first two shops become tabs, so mListShop must hold at least two entries;
		// setDynamicMenu rules out shorter lists. Tab order is shop 0, shop 1, 常去, 附近, which
		// matches indices 0 to 3 in onClickTab.
		for (i = 0, count = 2; i < count; i++) {
			Shop _shop = mListShop.get(i);
			View view = mTabsMap.get(_shop);
			if (view == null) {
				view = mInflater.inflate(R.layout.discount_tab_item, null);
				view.setTag(_shop);
				mTabsMap.put(_shop, view);
			}

			TextView name = (TextView) view.findViewById(R.id.tv_title);
			name.setText((_shop.getName()));
			TextView tips = (TextView) view.findViewById(R.id.tv_tips);
			// Only the shop with id -2 carries a badge, and it shows the stored new-discount count
			// when that count is positive.
			if (isNewItem(_shop)) {
				int timelineReplyCount = PushMessage.getNewDiscountCount(getSherlockActivity());
				if (timelineReplyCount > 0) {
					MainTabActivity.initHW(getSherlockActivity(), tips, true);
					tips.setVisibility(View.VISIBLE);
					tips.setText(String.valueOf(timelineReplyCount));
				} else {
					tips.setVisibility(View.GONE);
				}
			} else {
				tips.setVisibility(View.GONE);
			}
			mTabs.add(view);
		}
		View mChaoshiSet = mTabsCustomMap.get(THIRD_PAGE);
		if (mChaoshiSet == null) {

			mChaoshiSet = mInflater.inflate(R.layout.discount_tab_item, null);
			TextView name = (TextView) mChaoshiSet.findViewById(R.id.tv_title);
			name.setText((THIRD_PAGE));
			name.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_qiuzhu_xiala2), null);
			name.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.tk_padding_smaller));

			mTabsCustomMap.put(THIRD_PAGE, mChaoshiSet);
			mTabs.add(mChaoshiSet);
		}
		View mNearSet = mTabsCustomMap.get(TAB_NEARBY);

		if (mNearSet == null) {
			mNearSet = mInflater.inflate(R.layout.discount_tab_item, null);
			TextView name = (TextView) mNearSet.findViewById(R.id.tv_title);
			name.setText((TAB_NEARBY));
			name.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_qiuzhu_xiala2), null);
			name.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.tk_padding_smaller));

			mTabsCustomMap.put(TAB_NEARBY, mNearSet);
			mTabs.add(mNearSet);
		}

		if (mRefresh) {
			// Everything after the two tab shops goes into the 常去 popup; this only runs for
			// first-page loads, matching when mListShop is replaced.
			mListShopForPopMenu = mListShop.subList(count, mListShop.size());

			// The pager and strip are wired once. After that, tab taps come back through
			// onClickTab with the tab's index.
			if (mPagerSlidingTabStrip.getTabCount() == 0) {
				mTagsAdapter = new TabsAdapter2();
				mViewPager.setAdapter(mTagsAdapter);
				mPagerSlidingTabStrip.addTab(mTabs);
				// 完全委托给slide 管理事件
				mPagerSlidingTabStrip.setViewPager(mViewPager);
				mPagerSlidingTabStrip.setOnClickTabListener(this);
			}
		}

	}

	/**
	 * Index 1 switches the header to the category entry and any other index to search. Index 3
	 * toggles the nearby flow and index 2 opens the 常去 popup. Indices 0 and 1 load the matching
	 * shop from mListShop.
	 */
	@Override
	public void onClickTab(View tab, int index) {
		// gengxin title . &进入分类页面的第一个tab 显示推广.
		if (index == 1) {
			if (mTuijian != null && mSearch != null) {
				mTuijian.setVisibility(View.VISIBLE);
				mSearch.setVisibility(View.GONE);
				mLogo.setVisibility(View.GONE);
			}
		} else {
			if (mTuijian != null && mSearch != null) {
				mTuijian.setVisibility(View.GONE);
				mSearch.setVisibility(View.VISIBLE);
				mLogo.setVisibility(View.VISIBLE);
			}
		}

		// If the nearby popup is open, this tap closes it. Otherwise the dialog is shown and the
		// location client started; the popup opens later through the listener, getDataNearMeShops
		// and the handler.
		if (index == 3) {
			if (mPw != null && mPw.isShowing()) {
				mPw.dismiss();
			}
			if (mDialog2 == null) {
				mDialog2 = new ProgressDialog(getSherlockActivity());
				mDialog2.setMessage("正在扫描您附近的商超优惠……");
				mDialog2.setIndeterminate(true);
				mDialog2.setCancelable(false);
			}
			if (mPw2 != null && mPw2.isShowing()) {
				mPw2.dismiss();
			} else {
				mDialog2.show();
				mLocClient.start();
			}
		} else if (index == 2) {
			if (mPw2 != null && mPw2.isShowing()) {
				mPw2.dismiss();
			}
			showPopupWindow();
		} else {
			if (mPw != null && mPw.isShowing()) {
				mPw.dismiss();
			}

			if (mPw2 != null && mPw2.isShowing()) {
				mPw2.dismiss();
			}

			// Only indices 0 and 1 reach here, the same two shops that setDynamicMenuTab placed in
			// the first two tabs.
			Shop shop = mListShop.get(index);
			mCurrentShop = shop;
			mType = findInAShop;
			mAshopid = String.valueOf(shop.getId());
			refresh();
		}
	}

	/**
	 * Supplies four empty pages so the pager has one page per tab (two shop tabs plus 常去 and 附近).
	 * The content itself lives in the list view, not in these pages.
	 */
	public class TabsAdapter2 extends PagerAdapter {

		private List<View> mViewList = new ArrayList<View>();
		private int mCount = 4;

		public TabsAdapter2() {
			for (int i = 0; i < 4; i++) {
				View child = new View(getSherlockActivity());
				mViewList.add(child);
			}
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Pages are created once in the constructor and then added and removed by position, so a
		 * page view is reused rather than rebuilt.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = mViewList.get(position);
			container.removeView(view);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mViewList.get(position);
			container.addView(view);
			return view;
		}

	}

	/**
	 * Tabs need at least two shops and an attached activity, and are built only when the custom
	 * header is enabled.
	 */
	private void setDynamicMenu() {

		if (mListShop.size() < 2) {
			return;
		}

		if (mShowCustom && getSherlockActivity() != null) {
			setDynamicMenuTab();
		}

	}

	private boolean inTuijianPage() {
		boolean inTuijian = (mCurrentShop != null && mCurrentShop.getId() == -2);
		return inTuijian;
	}

	/**
	 * Setters that let a caller change the mode, category, search key or shop before the next
	 * request; they take effect on the next getData and do not reload by themselves.
	 */
	public void setmApi(Api.discountGet mApi) {
		this.mApi = mApi;
	}

	public String getmCatid() {
		return mCatid;
	}

	public void setmCatid(String mCatid) {
		this.mCatid = mCatid;
	}

	public String getmSearchKey() {
		return mSearchKey;
	}

	public void setmSearchKey(String mSearchKey) {
		this.mSearchKey = mSearchKey;
	}

	public String getmAshopid() {
		return mAshopid;
	}

	public void setmAshopid(String mAshopid) {
		this.mAshopid = mAshopid;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	/**
	 * The page number is not sent; the next page is chosen by mSortTime, which onLoad set from the
	 * previous response.
	 */
	public void more(final int pageNo) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Resets the cursor and the load-more state, then loads the first page. The rows are replaced
	 * only when the response reaches the handler.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "-1000";
		mWeight = "1000";
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(null, null);
	}

	/**
	 * Parameters are built from the fragment's fields. For example, findInAShopByCat sends
	 * sortkey, type 5, ashopid and catid, while findInShops sends catid "-1".
	 */
	public void getData(String sortTime, String pageSize) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		{
			params.put("sortkey", mSortTime);

			params.put("type", String.valueOf(mType));
			switch (mType) {
			case findInShops:
				params.put("catid", "-1");
				break;
			case findInShopsByKey:
				params.put("searchkey", mSearchKey);
				break;
			case findInShopsByCat:
				params.put("catid", mCatid);
				break;
			case findInAShop:
				params.put("ashopid", mAshopid);
				break;
			case findInAShopByCat:
				params.put("ashopid", mAshopid);
				params.put("catid", mCatid);
				break;
			default:
				break;
			}
		}

		// The callbacks run on the main looper, and the handler message posted in onSuccess is
		// processed after it returns.
		RestClient.get(getActivity(), mUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					mApi = Api.get_discountGet(content);
					// mHasNextPage is updated after posting but before the handler runs, so the
					// onLoad triggered by this message already sees the end-of-list state.
					if (mApi.result == 1) {

						mHandler.sendEmptyMessage(after_getData);
						List<Discount> list = mApi.discountitems;
						if (list == null) {

							mHasNextPage = false;
						} else if (list != null && list.size() == 0) {
							mHasNextPage = false;
						}
					} else if (mApi.result == -1) {
						Toast.makeText(getActivity(), mApi.msg, Toast.LENGTH_SHORT).show();
						mApi = null;
						onLoad();
					} else {
						Toast.makeText(getActivity(), mApi.msg, Toast.LENGTH_SHORT).show();
						mApi = null;
						onLoad();
					}
				} else {
					Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
					onLoad();
				}
			}

			// Failures go through the handler with mApi null, which only stops the loading
			// indicators.
			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(getActivity(), " " + content, Toast.LENGTH_SHORT).show();
				mApi = null;
				mHandler.sendEmptyMessage(after_getData);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

		});
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Past the last page, the request is skipped and the footer is just stopped and labelled.
	 */
	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(Integer.valueOf(-1));
		} else {
			onLoad();
		}
	}

	/**
	 * Ends both list indicators, stamps the refresh time, and moves the cursor to the last
	 * response's sort key when one is held.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// next page continues from the sort key returned by the server
		if (mApi != null) {
			mSortTime = mApi.sortkey;
		}

		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	/**
	 * Adapter over mList. A String item would get the group header view, and any Discount gets a
	 * discount row. The image size read here is used as both the width and height of each picture
	 * request.
	 */
	class GroupsAdapter extends BaseAdapter {

		private View mHeader;
		private int size;

		public GroupsAdapter() {
			mHeader = (mInflater.inflate(R.layout.groups_header, null));
			mHeader.setVisibility(View.GONE);
			size = getSherlockActivity().getResources().getDimensionPixelOffset(R.dimen.group_list_item_image_heght);
			initHeader();
		}

		private void initHeader() {
			LinearLayout groupchat = (LinearLayout) mHeader.findViewById(R.id.groupchat);
			groupchat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (getActivity() != null) {
						intent.setClass(getActivity(), MucSelectCoversation.class);
						getActivity().startActivity(intent);
					}

				}
			});
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled view is reused only if its tag is a ViewHolder; otherwise a new discount row
		 * is inflated, so views from other row types are never filled as discounts.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof String) {
				view = (mHeader);
			} else if (object instanceof Discount) {
				ViewHolder m;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = (mInflater.inflate(R.layout.discount_item, null));
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = (mInflater.inflate(R.layout.discount_item, null));
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					Discount q = (Discount) getItem(position);
					handleItem(m, q);
				}
				view = convertView;
			}
			return view;
		}

		/**
		 * Fills a row from its Discount. The discount label appears only when the rate is
		 * negative. The struck-through price is the mean of hprice and tprice; for 10 and 14, 12.0
		 * is passed with 2 digits requested.
		 */
		private void handleItem(ViewHolder m, final Discount q) {

			m.mName.setText(q.getProductname());
			m.mPrice.setText("￥" + Var.getPrice(q));
			if (q.getRate() < 0) {
				String zhe = Var.getZhe(q);
				m.mZhekou.setText(zhe + "折");
				m.mZhekouPanel.setVisibility(View.VISIBLE);
			} else {
				m.mZhekouPanel.setVisibility(View.GONE);
			}

			m.mHighPrice.setText(Var.getXiaoshu((q.getHprice() + q.getTprice()) / 2.0f, 2));
			m.mHighPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

			m.mWhere.setText(q.getShopname());
			boolean cantowhere = false;
			// In single-shop modes the listener is removed explicitly, so a recycled row cannot
			// keep a listener from an earlier cross-shop row.
			switch (mType) {
			case findInShops:
				cantowhere = true;
				break;
			case findInShopsByKey:
				cantowhere = true;
				break;
			case findInShopsByCat:
				cantowhere = true;
				break;
			case findInAShop:
				cantowhere = false;
				break;
			case findInAShopByCat:
				cantowhere = false;
				break;
			default:
				break;
			}
			if (cantowhere) {
				m.mWhere.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getSherlockActivity(), DiscountByShopActivity.class);
						intent.putExtra("DISCOUNT", q);
						startActivity(intent);
					}
				});
			} else {
				m.mWhere.setOnClickListener(null);
			}
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)

			.showImageOnLoading(R.drawable.ic_louding).build();
			String picurl = q.getPicurl();
			picurl = RestClient.getImgUrl2(picurl, 1, 100, size, size, getSherlockActivity());
			mImageLoader.displayImage(picurl, m.mGourpbg, options);
			m.mLastTime.setText(Html.fromHtml(Var.getShowTips(q)));
			dealwithZanButton(m, q);
		}

		/**
		 * Redraws one row in place. A list index is turned into a child index by adding 1 for the
		 * list header and subtracting the first visible position; item 5 with position 3 first on
		 * screen gives child 3. Off-screen rows return null and are left for getView.
		 */
		public void updateUIByAnswer(Discount newAnswer) {
			int i = mList.indexOf(newAnswer);
			int visiblePosition = mListView.getFirstVisiblePosition();
			// skip the list header
			i = i + 1;
			View convertView = mListView.getChildAt(i - visiblePosition);
			ViewHolder m = new ViewHolder();
			if (convertView != null) {
				init(convertView, m);
				handleItem(m, newAnswer);
			}
		}

		/**
		 * A positive fav value marks the item as a favourite. The button then shows the cancel
		 * state and sends type 0 to remove it; otherwise it shows the add state and sends type 1.
		 */
		private void dealwithZanButton(ViewHolder m, final Discount q) {
			boolean hasZan = (q.getFav() > 0);

			if (hasZan) {
				m.mFav.setBackgroundResource(R.drawable.bg_likecancel_panel);
				m.mIcLike.setImageResource(R.drawable.ic_likecancel);
				m.mLikeTips.setText("已收藏");
				m.mLikeTips.setTextColor(getResources().getColor(R.color.white));

				m.mFav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(m.mgroupitemview, q, 0);
					}
				});
			} else {
				m.mFav.setBackgroundResource(R.drawable.bg_like_panel);
				m.mIcLike.setImageResource(R.drawable.ic_like);
				m.mLikeTips.setText("收藏");
				m.mLikeTips.setTextColor(getResources().getColor(R.color.red));
				m.mFav.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(m.mgroupitemview, q, 1);
					}
				});
			}
		}

		private void init(View convertView, ViewHolder m) {
			m.mZhekou = ((TextView) convertView.findViewById(R.id.tv_zhekou));
			m.mZhekouPanel = ((LinearLayout) convertView.findViewById(R.id.ll_zhekou));
			m.mName = ((TextView) convertView.findViewById(R.id.tv_name));
			m.mgroupitemview = ((LinearLayout) convertView.findViewById(R.id.view_groupitem));
			m.mGourpbg = (ImageView) convertView.findViewById(R.id.image_gourpbg);

			m.mHighPrice = ((TextView) convertView.findViewById(R.id.tv_originalprice));
			m.mPrice = ((TextView) convertView.findViewById(R.id.tv_jiaqian));
			m.mWhere = ((TextView) convertView.findViewById(R.id.tv_where));

			m.mFav = ((LinearLayout) convertView.findViewById(R.id.iv_fav));
			m.mIcLike = ((ImageView) convertView.findViewById(R.id.iv_icfav));
			m.mLikeTips = ((TextView) convertView.findViewById(R.id.tv_liketips));
			m.mLastTime = ((TextView) convertView.findViewById(R.id.tv_lasttime));
		}
	}

	static class ViewHolder {
		public LinearLayout mFav;
		public ImageView mIcLike;
		public TextView mLikeTips;
		TextView mName;
		public TextView mLastTime;
		LinearLayout mgroupitemview;
		public TextView mPrice;
		TextView mZhekou;
		public LinearLayout mZhekouPanel;
		TextView mHighPrice;
		public TextView mWhere;
		ImageView mGourpbg;
	}

	static class ViewHolderForMenu {
		public TextView mLikeList;
		public TextView mTips;
		public LinearLayout mLike;

	}

	static class ViewHolderForNearByMeMenu {
		public TextView mLikeList;
		public TextView mTips;
		public LinearLayout mLike;
		public TextView mAddress;

	}

	/**
	 * Adapter for the 常去 popup. It has one extra last row, marked by the String "bottom bar",
	 * whose button opens the followed-shops screen; that row is inflated again each time it is
	 * drawn.
	 */
	class thisAdapterForGuanzhuMenu extends BaseAdapter {

		private View mBottomer;

		public thisAdapterForGuanzhuMenu() {
			mBottomer = (mInflater.inflate(R.layout.myshopmenu_bottomer, null));
			initHeader();
		}

		public void updateHeader() {
			initHeader();
		}

		@Override
		public int getCount() {
			return mListShopForPopMenu.size() + 1;
		}

		@Override
		public Object getItem(int position) {

			// With 3 shops, positions 0 to 2 return shops and position 3 returns the bottom-bar
			// marker.
			return position == mListShopForPopMenu.size() ? "bottom bar" : mListShopForPopMenu.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void initHeader() {
			Button btn = (Button) mBottomer.findViewById(R.id.button1);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoGuanzhu();
				}
			});

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof String) {
				mBottomer = (mInflater.inflate(R.layout.myshopmenu_bottomer, null));
				initHeader();
				view = (mBottomer);
			} else if (object instanceof Shop) {
				ViewHolderForMenu m;
				if (convertView == null) {
					m = new ViewHolderForMenu();
					convertView = (mInflater.inflate(R.layout.home_middle_menu_item, null));
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolderForMenu) {
						m = (ViewHolderForMenu) tag;
					} else {
						m = new ViewHolderForMenu();
						convertView = (mInflater.inflate(R.layout.home_middle_menu_item, null));
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					Shop q = (Shop) getItem(position);
					handleItem(m, q);
				}
				view = convertView;
			}
			return view;
		}

		private void handleItem(ViewHolderForMenu m, final Shop q) {
			if (q == null) {
				return;
			}
			if (q == null) {
				return;
			}
			{
				String show = q.getName();
				if (TextUtils.isEmpty(show)) {
					show = q.getName();
				}
				String w = show;

				// A count of 7 shows as "（7）"; a negative count hides the bracket entirely.
				String count = "（" + q.getDiscountCNT() + "）";
				if (q.getDiscountCNT() < 0) {
					count = "";
				}
				m.mLikeList.setText(w + count);
				if (isNewItem(q)) {
					int timelineReplyCount = PushMessage.getNewDiscountCount(getSherlockActivity());
					if (timelineReplyCount > 0) {
						MainTabActivity.initHW(getSherlockActivity(), m.mTips, true);
						m.mTips.setVisibility(View.VISIBLE);
						m.mTips.setText(String.valueOf(timelineReplyCount));
					} else {
						m.mTips.setVisibility(View.GONE);
					}
				} else {
					m.mTips.setVisibility(View.GONE);
				}

				m.mLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handlePullMenuUI(q);
					}
				});

			}

		}

		private void init(View convertView, ViewHolderForMenu m) {
			m.mLikeList = ((TextView) convertView.findViewById(R.id.button1));
			m.mLike = ((LinearLayout) convertView.findViewById(R.id.container));

			m.mTips = ((TextView) convertView.findViewById(R.id.tv_tips));
		}
	}

	/**
	 * Adapter for the nearby popup. Unlike the 常去 menu, its count equals the list size, so there
	 * is no bottom-bar row.
	 */
	class thisAdapterForNearbyMenu extends BaseAdapter {

		private View mBottomer;

		public thisAdapterForNearbyMenu() {
			mBottomer = (mInflater.inflate(R.layout.myshopmenu_bottomer, null));
			initHeader();
		}

		public void updateHeader() {
			initHeader();
		}

		@Override
		public int getCount() {
			return mListShopForNearybyPopMenu.size();
		}

		@Override
		public Object getItem(int position) {

			return position == mListShopForNearybyPopMenu.size() ? "bottom bar" : mListShopForNearybyPopMenu.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private void initHeader() {
			Button btn = (Button) mBottomer.findViewById(R.id.button1);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoGuanzhu();
				}
			});

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof String) {
				mBottomer = (mInflater.inflate(R.layout.myshopmenu_bottomer, null));
				initHeader();
				view = (mBottomer);
			} else if (object instanceof Shop) {
				ViewHolderForNearByMeMenu m;
				if (convertView == null) {
					m = new ViewHolderForNearByMeMenu();
					convertView = (mInflater.inflate(R.layout.neary_shop_item, null));
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolderForNearByMeMenu) {
						m = (ViewHolderForNearByMeMenu) tag;
					} else {
						m = new ViewHolderForNearByMeMenu();
						convertView = (mInflater.inflate(R.layout.neary_shop_item, null));
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					Shop q = (Shop) getItem(position);
					handleItem(m, q);
				}
				view = convertView;
			}
			return view;
		}

		private void handleItem(ViewHolderForNearByMeMenu m, final Shop q) {
			if (q == null) {
				return;
			}
			if (q == null) {
				return;
			}

			String show = q.getName();
			if (TextUtils.isEmpty(show)) {
				show = q.getName();
			}
			String w = show;
			// the name has the form "shop name-address"
			int index = w.indexOf("-");
			String shopname = "";
			String address = "";
			if (index != -1) {
				shopname = w.substring(0, index);
				address = w.substring(index + 1);
			}
			m.mLikeList.setText(shopname);
			m.mAddress.setText(address);

			// The raw discount count is shown as is, negative values included.
			String count = String.valueOf(q.getDiscountCNT());
			m.mTips.setText(count);

			m.mLike.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handlePullMenuUI(q);
				}
			});
		}

		private void init(View convertView, ViewHolderForNearByMeMenu m) {
			m.mLikeList = ((TextView) convertView.findViewById(R.id.button1));
			m.mLike = ((LinearLayout) convertView.findViewById(R.id.container));

			m.mTips = ((TextView) convertView.findViewById(R.id.tv_tips));
			m.mAddress = ((TextView) convertView.findViewById(R.id.tv_address));
		}
	}

	private int AnimationDuration = 500;

	/**
	 * 创建动画层
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) getSherlockActivity().getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(getSherlockActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(R.id.age);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * 将View添加到动画层
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {
		int x = location[0];
		int y = location[1];
		vg.addView(view);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * 创建动画: 收藏的条目缩小并飞向收藏入口
	 * 
	 * @param v
	 *            起点的条目视图
	 * @param q
	 *            被收藏的特价
	 */
	private void setAnim(final View v, Discount q) {
		// Scales from 1.2 times down to 0.1 times, pivoting on a point 10% in from the left and
		// top, and keeps the final scale.
		Animation mScaleAnimation = new ScaleAnimation(1.2f, 0.1f, 1.2f, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.1f);
		mScaleAnimation.setDuration(AnimationDuration);
		mScaleAnimation.setFillAfter(true);
		int[] start_location = new int[2];
		v.getLocationInWindow(start_location);
		// A fresh copy of the row is filled and animated, so the real list row stays in place.
		View convertView = (mInflater.inflate(R.layout.discount_item, null));
		ViewHolder vHolder = new ViewHolder();
		mAdapter.init(convertView, vHolder);
		mAdapter.handleItem(vHolder, q);
		convertView.setLayoutParams(v.getLayoutParams());
		final View view = addViewToAnimLayout(anim_mask_layout, convertView, start_location);
		int[] end_location = new int[2];
		mSelf.getLocationInWindow(end_location);

		// The move is relative to the copy's starting position. endY is the gap between the two
		// tops: a start at y 600 and a target at y 1800 moves it 1200 pixels down.
		int endX = end_location[0] - mSelf.getWidth();
		int endY = end_location[1] - start_location[1];
		Animation mTranslateAnimation = new TranslateAnimation(0, endX, 0, endY);
		mTranslateAnimation.setDuration(AnimationDuration);

		AnimationSet mAnimationSet = new AnimationSet(false);
		// The set does not keep its end state, so the copy does not linger after the move; the
		// overlay is also emptied when the translation ends.
		mAnimationSet.setFillAfter(false);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);
		view.startAnimation(mAnimationSet);
		mTranslateAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// Refreshes the header count after the copy arrives, clamping a negative stored count
			// to 0 first.
			@Override
			public void onAnimationEnd(Animation animation) {

				setmGoodsNumber((getmGoodsNumber() < 0 ? 0 : getmGoodsNumber()));
				setFavCount();
				anim_mask_layout.removeAllViews();

			}
		});

	}

	/**
	 * The label shows the shared count; for 4 it reads "（4件）".
	 */
	private void setFavCount() {
		if (mFavNumber != null) {
			mFavNumber.setText("（" + getmGoodsNumber() + "件）");
		}
	}

	/**
	 * Fallback used when Var holds no count yet. The setter writes through to Var, so the count is
	 * shared under Var.tips.newDiscount.
	 */
	private int mGoodsNumber = 0;

	private int getmGoodsNumber() {
		return (Integer) Var.opt(Var.tips.newDiscount, mGoodsNumber);
	}

	private void setmGoodsNumber(int mGoodsNumber) {
		Var.put(Var.tips.newDiscount, (mGoodsNumber));
		this.mGoodsNumber = mGoodsNumber;
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Sends the favourite change for one price id; type 1 adds it and type 0 removes it. On
	 * success the item takes the server's new fav value, its row is redrawn, and the shared count
	 * moves by one.
	 */
	private void removeMyFeedBack(final LinearLayout mgroupitemview, final Discount q, final int replyType) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("priceid", String.valueOf(q.getPriceid()));
		params.put("type", String.valueOf(replyType));

		RestClient.get(getSherlockActivity(), mUrl_Fav, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(content);
				// Stops once the fragment is detached, since the toasts and views below need an
				// activity.
				if (getSherlockActivity() == null) {
					return;
				}
				if (!TextUtils.isEmpty(content)) {
					Api.favAdd api = Api.get_favAdd(content);
					if (api.result == 1) {
						/*
						 * refresh the UI here and update the favorite count.
						 */
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
						q.setFav(api.fav);// 用上面一步得到新数据，更新mlist;
						mAdapter.updateUIByAnswer(q);
						if (replyType == 1) {
							// After an add, the header label is updated by the animation's end
							// callback, which runs only when the custom header is shown.
							setmGoodsNumber(getmGoodsNumber() + 1);
							if (mShowCustom) {
								setAnim(mgroupitemview, q);
							}
						} else {
							setmGoodsNumber(getmGoodsNumber() - 1);
							// Removal is clamped at zero: a count of 0 minus 1 gives -1, which is
							// stored back as 0.
							setmGoodsNumber((getmGoodsNumber() < 0 ? 0 : getmGoodsNumber()));

							setFavCount();
						}
					} else if (api.result == -1) {
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getSherlockActivity(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Opens the followed-shops screen and closes the 常去 popup and the mask.
	 */
	private void gotoGuanzhu() {
		Intent intent = new Intent();
		intent.setClass(getSherlockActivity(), MyMarketActivity.class);
		startActivity(intent);

		if (mPw != null) {
			mPw.dismiss();
		}
		mMengceng.setVisibility(View.GONE);
	}

	/**
	 * A shop with id -2 is the special entry whose badge shows the new-discount count and whose
	 * page shows the category entry in the header.
	 */
	private boolean isNewItem(Shop q) {
		return (q.getId() == -2);
	}

	private void toCategory() {
		Intent intent = new Intent();
		intent.setClass(getSherlockActivity(), CategoryActivity.class);
		startActivity(intent);

	}

	/**
	 * Fills the no-data panel. On the -2 page both buttons are hidden. Otherwise they offer
	 * setting the followed shops, or the nearby flow through a click on the cached 附近 tab view.
	 */
	private void handleNoData() {
		mNodata.setVisibility(View.VISIBLE);
		if (inTuijianPage()) {
			String text = "亲，" + " " + "没有合适的特价产品" + "喔.  [大哭]...可以在顶部点击<br/><br/><big>" + "<font color='black'>"
					+ "设置我喜欢的特价" + "</font>" + "</big><br/><br/>" + "添加更多";
			mToGuanzhuDes.setText(EmotionProvider.toHtml(text, getSherlockActivity()));
			mToGuanzhu.setText("查看更多分类");
			mToGuanzhu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toCategory();
				}
			});
			mToNear.setVisibility(View.GONE);
			mToGuanzhu.setVisibility(View.GONE);
		} else {
			String text = "你设置的 “常去超市”<br/>" + "现在没有特价产品喔[可怜]<br/>" + "你可以：<br/>";

			mToGuanzhuDes.setText(EmotionProvider.toHtml(text, getSherlockActivity()));
			mToGuanzhu.setText("设置 “常去超市”");
			mToGuanzhu.setVisibility(View.VISIBLE);

			mToNear.setVisibility(View.VISIBLE);
			mToNear.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click is sent to the 附近 tab view itself so it goes through the tab
					// strip's own handling; nothing happens if that tab has not been built.
					View mNearSet = mTabsCustomMap.get(TAB_NEARBY);
					if (mNearSet != null) {
						mNearSet.performClick();
					}
				}
			});
			mToGuanzhu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoGuanzhu();
				}
			});
		}
	}
}

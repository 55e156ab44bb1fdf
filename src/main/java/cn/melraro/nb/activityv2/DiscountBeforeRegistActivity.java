/*
 * Shows a scrollable list of nearby discounts before the user has signed in, fetched page by page
 * from the server around the device's current location. Each location fix from the location client
 * calls refresh(), which resets the paging cursor and calls getData(); the HTTP callback stores
 * the parsed result in mApi and posts after_getData to mHandler, which fills mList for
 * GroupsAdapter. onLoad() then copies the server's sortkey into mSortTime, so the next load-more
 * request continues from where the last page ended. Opening an item, loading more or tapping an
 * item's favourite area first goes through handleLogin(), which shows a login dialog when no user
 * is present.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.LoginActivity;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Var.register;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.wxapi.LoginByWxStateReceiver;
import cn.melraro.nb.wxapi.LoginByWxStateReceiver.progressState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_discountbeforeregist)
public class DiscountBeforeRegistActivity extends BaseActivity implements
		OnClickListener, IXListViewListener {
	/**
	 * Message codes for mHandler; only after_getData triggers any work, and the other two cases
	 * are accepted but do nothing.
	 */
	protected static final int _0x01 = 1000;
	protected static final int after_getData_myshop = 0;
	protected static final int after_getData = 101;
	protected static final int after_getNearShop = 301;
	public static String PARAM = "question";

	/**
	 * Last refresh time shown in the list header, rebuilt by onLoad() on each finished load.
	 */
	private String mLastRefreshTime = "";
	/**
	 * Set to false when a successful response carries no items; refresh() sets it back to true,
	 * and onLoadMore() stops requesting while it is false.
	 */
	private boolean mHasNextPage = true;
	private String mUrl = "/qinqin/DiscountGetBeforLogin";
	private GroupsAdapter mAdapter;

	private List<Discount> mList = new ArrayList<Discount>();

	/**
	 * When true the next after_getData message replaces mList; when false the new items are
	 * appended to it.
	 */
	private boolean mRefresh = true;

	private Api.discountGet mApi;
	/**
	 * Paging cursor sent as "sortkey"; refresh() resets it to "-1000" and onLoad() replaces it
	 * with the sortkey of the last response.
	 */
	private String mSortTime = "-1000";
	private String mWeight = "1000";

	private EmotionProvider mEmojiResProvider;
	private LayoutInflater mInflater;
	private ProgressDialog mProgressDialog;

	/**
	 * Registered in onCreate and unregistered in onDestroy; its dismiss callback hides the
	 * progress panel that the register button shows before starting the login.
	 */
	private LoginByWxStateReceiver mStateReceiver = new LoginByWxStateReceiver(
			new progressState() {

				@Override
				public void show() {

				}

				@Override
				public void dismiss() {
					mProgress.setVisibility(View.GONE);
				}
			});

	private WXManager mWxmManager;

	@Override
	public void onResume() {
		// Restarts location so that returning to the screen produces a fresh fix, and with it a
		// refresh().
		mLocClient.start();
		super.onResume();
	}

	LocationClient mLocClient;

	@Override
	protected void onDestroy() {
		mLocClient.stop();
		unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWxmManager = WXManager.getInstance(this);

		mLocClient = new LocationClient(getApplicationContext());
		// Every non-null fix stores the coordinates and city, reloads the list, and then stops the
		// client, so each start() yields about one reload even though the scan span is 1000 ms.
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(location.getRadius())
							.direction(100)
							.latitude(location.getLatitude())
							.longitude(location.getLongitude()).build();
					// getData() reads mLatLng without a null check, so it must be set before
					// refresh() is called here.
					mLatLng = new LatLng(location.getLatitude(),
							location.getLongitude());
					Var.put(register.city, location.getCity());

					Trace.sysout("坐标：" + mLatLng.toString());
					refresh();

					mLocClient.stop();
				}
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);

		// mInflater must be assigned before uiLogic(), because GroupsAdapter's field initializer
		// inflates its header with it.
		mEmojiResProvider = EmotionProvider
				.getInstance(getApplicationContext());
		mInflater = LayoutInflater.from(getApplicationContext());
		uiLogic();
		registerReceiver(mStateReceiver, LoginByWxStateReceiver
				.getIntentFilter());
	}

	@Override
	protected void setActionBarCustormView() {
		View actionbarView = getSupportActionBar().getCustomView();
		if (null != actionbarView) {
			actionbarView.findViewById(R.id.click_area).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
			setActionBarCustomTitle("邻宝");
		}
	}

	@InjectView(R.id.ll_nodatapanel)
	LinearLayout mNodata;
	@InjectView(R.id.resizeLayout)
	View mRoot;
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.ll_progressbar)
	LinearLayout mProgress;
	@InjectView(R.id.btn_login)
	Button mLogin;
	@InjectView(R.id.btn_regis)
	Button mRegis;
	@InjectView(R.id.tv_tag)
	View mTv_tag_2;
	@InjectView(R.id.btn_toguanzhu)
	Button mToGuanzhu;
	@InjectView(R.id.v_zhezhao)
	View mMengceng;

	LatLng mLatLng = null;

	private AlertDialog mDialogForSearch;
	private TextView mTitle;

	/**
	 * Wires the list to this activity for pull-to-refresh and load-more, and sends item taps to
	 * the detail screen only for a signed-in user.
	 */
	private void uiLogic() {
		mAdapter = new GroupsAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adadpterview, View view,
					int position, long id) {
				if (handleLogin()) {
					Discount q = ((Discount) adadpterview.getAdapter().getItem(
							position));
					Intent intent = new Intent();
					intent.setClass(getApplication(),
							DiscountDetailActivity.class);
					intent.putExtra("discount", q);
					startActivity(intent);
				}
			}
		});

		mRefresh = true;
		mRegis.setOnClickListener(this);
		mLogin.setOnClickListener(this);
	}

	/**
	 * Builds the login prompt on first use and caches it, so later calls reuse the same dialog;
	 * its positive button starts the login through mWxmManager.
	 */
	private AlertDialog getmDialogForSearch() {
		if (null == mDialogForSearch) {
			TextView tv = new TextView(getApplicationContext());
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			int pad = getResources().getDimensionPixelOffset(
					R.dimen.padding_14dp);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(getResources().getColor(R.color.black));
			tv.setPadding(pad, pad, pad, pad);
			String str = "主人，邻宝为您准备了更多贴心功能哦[色]<br/><br/>1.按住宅自动选择超市<br/>2.每日推送最新特价"
					+ "<br/>"
					+ "3.指定产品降价通知！<br/>"
					+ "等等<br/><br/>神秘功能： <br/>可以和附近的邻居聊天喔![嘘]<br/>二手买卖，小孩教育交流，<br/>远亲不如近邻！";
			// The HTML string is turned into a Spanned by EmotionProvider; LinkMovementMethod on
			// the TextView makes any links in it respond to taps.
			Spanned span = EmotionProvider.toHtml(str, getApplicationContext());
			tv.setText(span);

			mDialogForSearch = new AlertDialog.Builder(this)
					.setView(tv)
					.setPositiveButton("微信登录",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mWxmManager.loginByWx();
								}
							}).create();
		}
		return mDialogForSearch;
	}

	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int STATE = msg.what;
			switch (STATE) {
			case after_getData:
				// An empty or missing page leaves the list unchanged, so the previous results stay
				// visible; clearing happens only here, once new items have arrived.
				if (null != mApi && mApi.discountitems.size() > 0) {
					if (mRefresh) {
						mNodata.setVisibility(View.GONE);
						mList.clear();
					}
					mList.addAll(mApi.discountitems);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			case after_getData_myshop:
				break;
			case after_getNearShop:
				break;
			}
		}

	};

	/**
	 * Returns true when the inherited mUser is set; otherwise it shows the login dialog and
	 * returns false, so callers skip their action.
	 */
	private boolean handleLogin() {
		boolean handled = false;
		if (mUser != null) {
			handled = true;
		} else {
			getmDialogForSearch().show();
		}
		return handled;
	}

	public void more(int curr_page_num) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Resets the paging state to the first page before fetching, and mRefresh makes the handler
	 * replace the list rather than append to it.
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
	 * city_id and shop_id are not read; the request is built from the cursor, the category string
	 * from Var.register and the last location fix.
	 */
	public void getData(String city_id, String shop_id) {
		mProgress.setVisibility(View.VISIBLE);

		String cats = Var.register.getCats(getApplicationContext());
		RequestParams params = new RequestParams();
		params.put("sortkey", mSortTime);
		params.put("cats", cats);
		params.put("lng", String.valueOf(mLatLng.longitude));
		params.put("lat", String.valueOf(mLatLng.latitude));

		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Trace.sysout(response);
						if (TextUtils.isEmpty(response) == false) {
							mApi = Api.get_discountGet(response);

							// The message is posted before mHasNextPage is updated, but because it
							// is handled later on the main looper, the handler sees the updated
							// flag.
							if (1 == mApi.result) {
								mHandler.sendEmptyMessage(after_getData);
								List<Discount> list = mApi.discountitems;
								if (list == null
										|| (list != null && list.size() == 0)) {
									mHasNextPage = false;
								}
							} else {
								Toast.makeText(getApplication(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast
									.makeText(getApplication(), "请求失败",
											Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						mListView.stopRefresh();
						mListView.stopLoadMore();
					}
				});
	}

	@Override
	public void onRefresh() {
		mLocClient.start();
	}

	@Override
	public void onLoadMore() {
		// Load-more needs a signed-in user, a remaining page and a known location; in every other
		// case onLoad() just ends the load-more animation.
		if (handleLogin()) {
			if (mHasNextPage && mLatLng != null) {
				Trace.sysout("onloadMore: " + mSortTime);
				more(-1);
			} else {
				onLoad();
			}
		} else {
			onLoad();
		}
	}

	/**
	 * Ends the list animations, stamps the refresh time and advances the paging cursor, so it must
	 * run after mApi holds the newest response.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// no response has arrived yet when load-more is pulled before the first fetch
		if (mApi != null) {
			mSortTime = mApi.sortkey;
		}
		// Once no further pages remain, the load-more label is switched until refresh() sets it
		// back.
		if (mHasNextPage == false) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onClick(View v) {
		// Register starts the login through mWxmManager and shows the progress panel, which
		// mStateReceiver hides later; the login button opens LoginActivity.
		if (v == mRegis) {
			mProgress.setVisibility(View.VISIBLE);
			mWxmManager.loginByWx();
		} else if (v == mLogin) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Adapter over mList; its header view starts hidden, and opens group chat selection when
	 * tapped.
	 */
	class GroupsAdapter extends BaseAdapter {
		private View mHeader = mInflater.inflate(R.layout.groups_header, null);

		public GroupsAdapter() {
			mHeader.setVisibility(View.GONE);
			initHeader();

		}

		private void initHeader() {
			LinearLayout groupchat = (LinearLayout) mHeader
					.findViewById(R.id.groupchat);
			groupchat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (getApplication() != null) {
						intent.setClass(getApplication(),
								MucSelectCoversation.class);
						startActivity(intent);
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
			// Every row reports id 0, so only position identifies an item.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rootView = null;
			Object item = getItem(position);
			// A String item would render the shared header; Discount items get a row view, and any
			// other type returns null.
			if (item instanceof String) {
				rootView = mHeader;
			} else if (item instanceof Discount) {
				ViewHolder m = null;
				if (null == convertView) {
					m = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.discountbeforeregis_item, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					// A recycled view without a ViewHolder tag is not reused; a new row is
					// inflated in its place.
					Object t = convertView.getTag();
					if (t instanceof ViewHolder) {
						m = (ViewHolder) t;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.discountbeforeregis_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (null != m) {
					Discount q = (Discount) item;
					handleItem(m, q);
				}
				rootView = convertView;
			}
			return rootView;
		}

		private void handleItem(ViewHolder m, Discount q) {
			m.mName.setText(q.getProductname());
			m.mPrice.setText("￥" + Var.getPrice(q));

			// The discount label and its panel appear only for a negative rate; otherwise the
			// panel is hidden so a recycled row shows no stale value.
			if (q.getRate() < 0) {
				String zhe = Var.getZhe(q);
				m.mZhekou.setText(zhe + "折");
				m.mZhekouPanel.setVisibility(View.VISIBLE);
			} else {
				m.mZhekouPanel.setVisibility(View.GONE);
			}

			// The struck-through price is the mean of hprice and tprice at two decimals; for
			// example hprice 10 and tprice 6 give 8.0, which goes to Var.getXiaoshu with 2.
			m.mHighPrice.setText(Var.getXiaoshu((q.getHprice() + q.getTprice())
					/ 2.0F, 2));
			m.mHighPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			m.mWhere.setText(q.getShopname());

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).showImageOnLoading(
							R.drawable.ic_louding).build();
			// Images are cached in memory and on disk, with a placeholder drawable shown while
			// they load.
			mImageLoader.displayImage(q.getPicurl(), m.mGourpbg, options);

			m.mLastTime.setText(Html.fromHtml(Var.getShowTips(q)));

			// Tapping favourite only checks sign-in; a signed-out user sees the login dialog and
			// nothing else happens.
			m.mFav.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					handleLogin();
				}
			});

		}

		/**
		 * Looks up each row's child views once, so getView() can rebind recycled rows without
		 * searching again.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mZhekou = (TextView) convertView.findViewById(R.id.tv_zhekou);
			m.mZhekouPanel = (LinearLayout) convertView
					.findViewById(R.id.ll_zhekou);
			m.mName = (TextView) convertView.findViewById(R.id.tv_name);

			m.mgroupitemview = (LinearLayout) convertView
					.findViewById(R.id.view_groupitem);
			m.mGourpbg = (ImageView) convertView
					.findViewById(R.id.image_gourpbg);
			m.mHighPrice = (TextView) convertView
					.findViewById(R.id.tv_originalprice);
			m.mPrice = (TextView) convertView.findViewById(R.id.tv_jiaqian);
			m.mWhere = (TextView) convertView.findViewById(R.id.tv_where);
			m.mFav = (LinearLayout) convertView.findViewById(R.id.iv_fav);
			m.mIcLike = (ImageView) convertView.findViewById(R.id.iv_icfav);
			m.mLikeTips = (TextView) convertView.findViewById(R.id.tv_liketips);
			m.mLastTime = (TextView) convertView.findViewById(R.id.tv_lasttime);
		}
	}

	/**
	 * Holds the child views of one discount row, kept as the row view's tag.
	 */
	static class ViewHolder {
		TextView mName;
		LinearLayout mgroupitemview;
		ImageView mGourpbg;
		TextView mPrice;
		TextView mHighPrice;
		TextView mZhekou;
		public LinearLayout mFav;
		public ImageView mIcLike;
		public TextView mLikeTips;
		public TextView mWhere;
		public TextView mLastTime;
		public LinearLayout mZhekouPanel;
	}
}

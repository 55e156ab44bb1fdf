/*
 * Shows the shops the current user follows in a pull-to-refresh XListView and lets the user
 * unfollow one. getData requests "/qinqin/nearShopGetLogined" with the user's school coordinates,
 * stores the parsed reply in mApi_Myshop and posts after_getData to mHandler. The handler then
 * clears mList when mRefresh is set, appends the shops and redraws through thisAdapter. The
 * adapter puts a fixed header row at position 0 and one row per shop; a row's delete control calls
 * removeMyFeed, which sends the unfollow request and drops the shop locally on success. onLoad
 * closes the list's refresh and load-more indicators after each round.
 */
package cn.melraro.nb.fragment2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment2.NearSuperMarketFragment.Operate;
import cn.melraro.nb.http.RestClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MyMarketFragment extends RoboSherlockFragment implements XListView.IXListViewListener {

	public static String PARAM = "question";
	protected static final int after_getData = 101;
	private ProgressDialog mProgressDialog; // 载入动画

	@InjectView(R.id.resizeLayout)
	View mRoot;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.listView1)
	XListView mListView;

	private thisAdapter mAdapter;
	private String mLastRefreshTime = "";

	/**
	 * Set false when a reply carries no shops; onLoadMore then skips the request and onLoad
	 * switches the footer text, and refresh sets it back to true.
	 */
	private boolean mHasNextPage = true;

	private String mUrl_ShopFavManager = "/qinqin/ShopFavManager";

	private List<Shop> mList = new ArrayList<Shop>();
	/**
	 * Chooses replace or append in mHandler: refresh sets it true, more sets it false.
	 */
	private boolean mRefresh = false;

	private long mSortTime = 0;

	private EmotionProvider mEmojiResProvider;

	private LayoutInflater mInflater;
	private String mWeight = "1000";

	/**
	 * Index into mList of the row whose delete control was pressed, or -1 before any press;
	 * getCurrentAnswer reads it.
	 */
	private int mCurrentAnswerIndex = -1;

	private User mUser;

	private String mUrl_Myshop = "/qinqin/nearShopGetLogined";
	private Api.nearShopGet mApi_Myshop;

	protected Api.api_basic mApi;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (getSherlockActivity() != null) {

			setActionBarCustormView();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hides the right panel of the action bar's custom view when one exists; the caller checks
	 * that the fragment is attached to an activity before calling it.
	 */
	private void setActionBarCustormView() {

		final ActionBar bar = getSherlockActivity().getSupportActionBar();
		final View view = bar.getCustomView();
		if (view != null) {

			final View rightPanel = view.findViewById(R.id.right_panel);
			rightPanel.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());

		mInflater = LayoutInflater.from(getActivity());

		mUser = User.getCurrentUser(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_mymarket, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		uiLogic();
		// The fetch here runs only while no rows are held.
		if (mList.size() <= 0) {
			getData();
		}
	}

	/**
	 * Created when the fragment is constructed, so handleMessage runs on that thread's looper,
	 * which is where mList and the adapter are changed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				if (mApi_Myshop != null) {
					// A refresh replaces the rows and stores the reply's shop count, e.g. 3 shops
					// gives updateShops(…, 3); the delete guard later reads this count.
					if (mRefresh) {
						mList.clear();
						int size = mApi_Myshop.shops == null ? 0 : mApi_Myshop.shops.size();
						try {
							Var.VariableHelper.updateShops(getSherlockActivity(), size);
						} catch (Exception e) {
							Log.e("MyMarketFragment", e == null ? "e is null" : TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage());
						}
					}
					// append
					if (mApi_Myshop.shops != null) {
						mList.addAll(mApi_Myshop.shops);
					}
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			}

		}
	};

	@Override
	public void onResume() {

		// Every resume reloads from the first page and resets the paging state.
		refresh();

		super.onResume();
	}

	public BDLocation getLoc() {
		LocationClient mLocClient = ((HuotuApplication) getActivity().getApplicationContext()).mLocationClient;
		BDLocation loc = mLocClient.getLastKnownLocation();

		if (loc != null) {
			Trace.sysout("init location: " + loc.getLatitude() + "  " + loc.getLongitude());
		}

		return loc;
	}

	private void uiLogic() {

		mAdapter = new thisAdapter();
		// Load-more starts disabled; the listener still receives pull-to-refresh.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
	}

	public void more(int first_id) {
		mRefresh = false;
		getData();
	}

	public void refresh() {

		mRefresh = true;
		mSortTime = 0;
		mWeight = "1000";
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");

		getData();
	}

	/**
	 * Needs mUser, set in onCreate, to have a school, because the coordinates sent are the
	 * school's and not the device location from getLoc.
	 */
	public void getData() {
		RequestParams params = new RequestParams();
		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);

		params.put("lng", String.valueOf(mUser.getMySchool().getLng()));
		params.put("lat", String.valueOf(mUser.getMySchool().getLat()));

		params.put("type", Api.EnumnearShopGet.shopMyCarePure.toString());

		RestClient.get(getActivity(), mUrl_Myshop, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi_Myshop = Api.get_nearShopGet(response);
					if (mApi_Myshop.result == 1) {
						// An empty or missing shop list marks the last page. The message is still
						// posted, so a refresh that returns no shops empties the list.
						mHandler.sendEmptyMessage(after_getData);
						List<Shop> shops = mApi_Myshop.shops;
						// if last page
						if (shops == null || (shops != null && shops.size() == 0)) {
							mHasNextPage = false;
						}
					} else {
						Toast.makeText(getSherlockActivity(), mApi_Myshop.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				onLoad();
			}
		});
	}

	/**
	 * Maps list positions to views: position 0 is the header built once in the constructor, and
	 * position n is mList.get(n - 1).
	 */
	class thisAdapter extends BaseAdapter {
		String url = "/qinqin/answerGradeUpdate";
		private View mHeader;

		public thisAdapter() {
			// The header is inflated once and returned for position 0 on every call; its click
			// opens SuperMarketSelectCoversation with the shopNotMyCare type.
			mHeader = mInflater.inflate(R.layout.mymarket_header, null);
			initHeader();
		}

		private void initHeader() {

			LinearLayout groupchat = (LinearLayout) mHeader.findViewById(R.id.groupchat);
			groupchat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (getActivity() != null) {
						intent.setClass(getActivity(), SuperMarketSelectCoversation.class);
						intent.putExtra("WHICH_API", 1);
						intent.putExtra("WHICH_TYPE", Api.EnumnearShopGet.shopNotMyCare.toString());
						getActivity().startActivity(intent);
					}
				}
			});
		}

		@Override
		public int getCount() {
			// With 3 shops this gives 4 rows, and position 2 maps to mList.get(1).
			return mList.size() + 1;  // add header
		}

		@Override
		public Object getItem(int position) {
			return (position == 0) ? "创建群组" : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret = null;

			Object o = getItem(position);
			// The header is recognised by its String item. A shop row reuses convertView only when
			// its tag is a ViewHolder, because the untagged header view can come back as
			// convertView.
			if (o instanceof String) {
				ret = mHeader;
			} else if (o instanceof Shop) {
				ViewHolder m;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(R.layout.mymarket_item, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object t = convertView.getTag();
					if (t instanceof ViewHolder) {
						m = (ViewHolder) t;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(R.layout.mymarket_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					Shop q = (Shop) o;
					handleItem(m, q);
				}
				ret = convertView;
			}

			return ret;
		}

		public void removeCurrent(Shop current) {
			// The row goes with its entry: a ListView takes no removeViews of its own children.
			mList.remove(current);
			notifyDataSetChanged();
		}

		private void handleItem(ViewHolder m, final Shop room) {
			m.mGroupname.setText(room.getName());
			m.mDiscountCount.setText("（"+room.getDiscountCNT()+"）");
			m.mGroupDesc.setText(room.getAddress());
			// Both the description and the members text show the shop address.
			m.mGroupMembers.setText(room.getAddress());
			m.mDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A stored count of 1 means this is the last followed shop, so the delete is
					// refused. Any exception from the lookup or the request is swallowed.
					if (Var.VariableHelper.getShops(getSherlockActivity()) == 1) {
						Toast.makeText(getSherlockActivity(), "请至少关注一个超市", Toast.LENGTH_SHORT).show();
						
					} else {
						try {
							// indexOf gives -1 if the shop is no longer in mList.
							int index = mList.indexOf(room);
							mCurrentAnswerIndex = index;
							removeMyFeed(room.getId());
						} catch (Exception e) {
						}
					}
				}
			});
		}

		private void init(View convertView, ViewHolder m) {
			m.mYijiaru = (TextView) convertView.findViewById(R.id.tv_yijiaru);
			m.mGroupname = (TextView) convertView.findViewById(R.id.tv_groupname);
			m.mDiscountCount = (TextView) convertView.findViewById(R.id.tv_count);
			m.mgroupitemview = (LinearLayout) convertView.findViewById(R.id.view_groupitem);
			m.mDelete = (LinearLayout) convertView.findViewById(R.id.ll_delete);
			m.mGroupDesc = (TextView) convertView.findViewById(R.id.tv_roomdesc);
			m.mGourpbg = (ImageView) convertView.findViewById(R.id.image_gourpbg);
			m.mGroupMembers = (TextView) convertView.findViewById(R.id.tv_schoolmembers);
		}

	}

	static class ViewHolder {
		TextView mYijiaru;
		LinearLayout mgroupitemview;
		ImageView mGourpbg;
		public TextView mDiscountCount;
		
		TextView mGroupname;
		TextView mGroupDesc;
		TextView mGroupMembers;
		LinearLayout mDelete;
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		refresh();
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {

		// 如果上一页是加载无数据 禁用
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(-1);
		} else {
			// With no next page, only the indicators are closed, and the footer shows "没有更多了".
			onLoad();
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		// The refresh time is formatted as month/day/year with a 12-hour clock and an AM/PM
		// marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int last = mList.size() - 1;
		}
		// 上拉加载取消了
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	protected static final int _0x01 = 1000;

	public Shop getCurrentAnswer() {
		// Returns null when no delete has been pressed. Otherwise it reads mList at the recorded
		// index, so the list must not have shrunk below it since then.
		return (mCurrentAnswerIndex != -1) ? mList.get(mCurrentAnswerIndex) : null;
	}

	/**
	 * Captures the pressed shop before the request so that the success callback removes that
	 * object, even if mCurrentAnswerIndex changes meanwhile.
	 */
	private void removeMyFeed(final long feedId) {

		final Shop currentAnswer = getCurrentAnswer();

		RequestParams params = new RequestParams();

		// The switch is on the constant Operate.DELETE, so the DELETE case runs and sends
		// delshopid plus type.
		switch (Operate.DELETE) {
		case ADD:
			params.put("type", Operate.DELETE.toString());
			break;
		case DELETE:
			params.put("delshopid", String.valueOf(feedId));
			params.put("type", Operate.DELETE.toString());
			break;
		default:
			break;
		}
		RestClient.get(getActivity(), mUrl_ShopFavManager, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					// A result of 1 means the unfollow succeeded; any other result shows the
					// server's msg as a toast.
					mApi = Api.get_api_basic(response);
					if (mApi.result == 1) {
						
						mAdapter.removeCurrent(currentAnswer);

						// Also removes any entry equal to a Shop carrying only feedId, then lowers
						// the stored count by one, e.g. 3 becomes 2.
						Shop sf = new Shop();
						sf.setId(feedId);
						mList.remove(sf);
						
						int size= Var.VariableHelper.getShops(getSherlockActivity());
						Var.VariableHelper.updateShops(getSherlockActivity(), size-1);
						
					} else {
						Toast.makeText(getSherlockActivity(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// Hides the progress bar after the unfollow round, whether it succeeded or failed.
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	protected void dismissProgressDialog() {
		// The dialog is dismissed only when it exists and is showing, so calling this without an
		// open dialog does nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}

/*
 * Shows the signed-in user's favourited discounts in a pull-to-refresh list and lets each row be
 * favourited or un-favourited. getData requests a page from the favourites list endpoint, keyed by
 * the cursor in mSortTime, and stores the parsed reply in mApi. mHandler then appends that reply's
 * items to mList and calls onLoad, which moves the cursor to the reply's sortkey. refresh resets
 * the cursor and sets mRefresh so the next result replaces the list instead of extending it.
 * GroupsAdapter binds mList to rows, and a row's favourite button calls removeMyFeedBack, which
 * repaints only that row once the server answers.
 */
package cn.melraro.nb.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.HuotuApplication;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.DiscountByShopActivity;
import cn.melraro.nb.activityv2.DiscountCategoryActivity;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.FavDiscountActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Registered as the list's listener in uiLogic, so the list's refresh and load-more gestures
 * arrive here as onRefresh and onLoadMore.
 */
public class FavDiscountFragment extends RoboSherlockFragment implements
		IXListViewListener {
	/**
	 * Argument key read in onCreate; when no arguments are given, the custom action-bar header is
	 * shown by default.
	 */
	public static final String SHOW_CUSTOM_HEADER = "customHeader";
	public static final String CATID = "catid";
	public static final String SEARCH_KEY = "searchKey";
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.resizeLayout)
	View mRoot;
	private boolean mShowCustom;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	private LayoutInflater mInflater;
	private GroupsAdapter mAdapter;

	private String mLastRefreshTime = "";
	private ProgressDialog mProgressDialog;
	/**
	 * Becomes false only inside getData's success path, after mApi has been assigned, when a page
	 * comes back empty or null; refresh sets it back to true.
	 */
	private boolean mHasNextPage = true;
	private String mUrl = "/qinqin/favListGet";
	private String mUrl_Fav = "/qinqin/favAdd";
	/**
	 * Backing list for GroupsAdapter; it is a field, so it outlives the fragment's view, and
	 * onActivityCreated fetches only while it is empty.
	 */
	private List<Discount> mList = new ArrayList<Discount>();
	protected static final int after_getData = 101;
	/**
	 * Read by mHandler: true clears mList before the new page is appended; refresh sets it and
	 * more clears it.
	 */
	private boolean mRefresh = false;
	/**
	 * Paging cursor sent as "sortkey"; "-1000" requests the first page, and onLoad replaces it
	 * with the sortkey from the last reply.
	 */
	private String mSortTime = "-1000";
	private User mUser;
	/**
	 * Last parsed list reply, shared by getData's callback, mHandler and onLoad.
	 */
	private Api.favListGet mApi;
	private int mCurrentAnswerIndex = -1;
	private EmotionProvider mEmojiResProvider;

	public static String PARAM = "question";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_discount, container,
				false);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The header is installed only while the fragment is attached and the SHOW_CUSTOM_HEADER
		// argument allowed it.
		if (getSherlockActivity() != null && mShowCustom) {
			getSherlockActivity().getSupportActionBar().setCustomView(
					R.layout.discount_fragment_header);
			getSherlockActivity().getSupportActionBar()
					.setDisplayShowCustomEnabled(true);
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setActionBarCustormView() {
		// Without a custom view there is nothing to wire, so the method returns before any
		// lookups.
		View v = getSherlockActivity().getSupportActionBar().getCustomView();
		if (v == null) {
			return;
		}
		View rightpanel = v.findViewById(R.id.right_panel);
		View tosearch2 = v.findViewById(R.id.click_area);
		View tosearch1 = v.findViewById(R.id.tosearch);
		tosearch1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getSherlockActivity(),
						DiscountCategoryActivity.class);
				startActivity(intent);
			}
		});
		tosearch2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getSherlockActivity(),
						DiscountCategoryActivity.class);
				startActivity(intent);
			}
		});
		rightpanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getSherlockActivity(),
						FavDiscountActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle arg = getArguments();
		if (arg == null) {
			arg = new Bundle();
		}
		// Arguments are read before super.onCreate; a missing bundle is replaced by an empty one
		// so getBoolean falls back to true.
		mShowCustom = arg.getBoolean(SHOW_CUSTOM_HEADER, true);
		super.onCreate(savedInstanceState);
		mEmojiResProvider = EmotionProvider.getInstance(getActivity());
		mInflater = LayoutInflater.from(getActivity());
		mUser = User.getCurrentUser(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		uiLogic();
		// Skipping the request when mList already holds items keeps the loaded pages after the
		// view is rebuilt.
		if (mList.size() <= 0) {
			getData(null, null);
		}
	}

	/**
	 * Returns the application's last known location, which can be null; it is logged only when
	 * present.
	 */
	public BDLocation getLoc() {
		// 获取最近一次定位
		LocationClient mLocClient = ((HuotuApplication) getActivity()
				.getApplicationContext()).mLocationClient;
		BDLocation loc = mLocClient.getLastKnownLocation();
		if (loc != null) {
			Trace.sysout("init location: " + loc.getLatitude() + "  "
					+ loc.getLongitude());
		}
		return loc;
	}

	private void uiLogic() {
		mAdapter = new GroupsAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked Discount travels to the detail screen as the "discount" extra;
				// nothing happens once the fragment is detached.
				final Discount discount = (Discount) parent.getAdapter()
						.getItem(position);
				Intent intent = new Intent();
				if (getSherlockActivity() != null) {
					intent.setClass(getSherlockActivity(),
							DiscountDetailActivity.class);
					intent.putExtra("discount", discount);
					getSherlockActivity().startActivity(intent);
				}
			}
		});
	}

	public void more(int pageNo) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Resets paging to the first page and restores the load-more text before requesting, so a list
	 * that had reached its end can load again.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "-1000";
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData(null, null);
	}

	public void getData(String sortTime, String pageSize) {

		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		// Sends only the cursor field; the reply's items are applied later in mHandler rather than
		// here.
		params.put("sortkey", mSortTime);

		RestClient.get(getSherlockActivity(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi = Api.get_favListGet(content);
							// The handler message is only queued here; the item list is appended
							// when mHandler processes it.
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);

								List<Discount> answers = mApi.resultlist;
								// An empty or missing page marks the end, and onLoad then changes
								// the load-more text.
								if (answers == null || (answers != null && answers.size() == 0)) {
									mHasNextPage = false;
								}
							} else if (getSherlockActivity() != null) {
								Toast.makeText(getSherlockActivity(), mApi.msg,
										Toast.LENGTH_SHORT).show();
							}
						} else if (getSherlockActivity() != null) {
							Toast.makeText(getSherlockActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFinish() {
						// Runs whether the request succeeded or failed, so the progress bar and
						// the list's refresh and load-more spinners never stay visible.
						mProgress.setVisibility(View.GONE);
						mListView.stopRefresh();
						mListView.stopLoadMore();
					}
				});

	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// At the end of the data no request is made; onLoad just stops the spinners. mApi is
		// non-null here because mHasNextPage turns false only after a reply was parsed.
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Called after each applied page and from onLoadMore at the end of data: stops both list
	 * spinners, stamps the refresh time, hides the progress bar and advances the cursor.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// Advancing the cursor here means the next load-more asks for the page after the one just
		// shown.
		mSortTime = mApi.sortkey;
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	protected static final int _0x01 = 1000;

	/**
	 * Applies a parsed page on the thread this handler was created on, because the list and
	 * adapter it changes are views.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case after_getData:
				if (mApi == null) {
					return;
				}
				// On refresh the old rows go first, so the first page replaces rather than
				// duplicates them.
				if (mRefresh) {
					mList.clear();
				}
				if (mApi.resultlist != null) {
					mList.addAll(mApi.resultlist);
				}
				mAdapter.notifyDataSetChanged();
				onLoad();
				break;
			}
		}
	};

	// 收藏或取消收藏（type 1 收藏，0 取消）
	private void removeMyFeedBack(final Discount dalao, final int replyType) {
		// Sends the row's shop, product, price and favourite ids with the requested type; the row
		// is repainted only when the server returns result 1.
		mProgress.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("shopid", String.valueOf(dalao.getShopid()));
		params.put("productid", String.valueOf(dalao.getProductid()));
		params.put("priceid", String.valueOf(dalao.getPriceid()));
		params.put("favid", String.valueOf(dalao.getFav()));
		params.put("type", String.valueOf(replyType));

		RestClient.get(getSherlockActivity(), mUrl_Fav, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						// The progress bar is already hidden above, so a detached fragment simply
						// drops the reply without showing toasts.
						if (getSherlockActivity() == null) {
							return;
						}
						if (!TextUtils.isEmpty(content)) {
							Api.favAdd dalaoApi = Api.get_favAdd(content);
							if (dalaoApi.result == 1) {
								Toast.makeText(getSherlockActivity(),
										dalaoApi.msg, Toast.LENGTH_SHORT)
										.show();
								// The server's fav value decides the new button state, since
								// dealwithZanButton reads getFav when the row is rebound.
								dalao.setFav(dalaoApi.fav);
								mAdapter.updateUIByAnswer(dalao);
							} else if (dalaoApi.result == -1) {
								Toast.makeText(getSherlockActivity(),
										dalaoApi.msg, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getSherlockActivity(),
										dalaoApi.msg, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getSherlockActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}
				});
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Adapts mList to discount_item rows; it also inflates a hidden groups header whose groupchat
	 * area opens MucSelectCoversation.
	 */
	class GroupsAdapter extends BaseAdapter {
		private View mHeader;

		public GroupsAdapter() {
			super();
			mHeader = mInflater.inflate(R.layout.groups_header, null);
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
					if (getActivity() != null) {
						intent.setClass(getActivity(),
								MucSelectCoversation.class);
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
			// Every row reports id 0, so item clicks rely on the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder = null;
			Object item = getItem(position);
			if (item instanceof String) {
				v = mHeader;
				return v;
			} else if (item instanceof Discount) {
				// A recycled view is reused only when its tag holds a ViewHolder; otherwise a
				// fresh row is inflated and tagged.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.discount_item,
							null);
					init(convertView, holder);

					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.discount_item,
								null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				final Discount discount = (Discount) item;
				if (holder != null) {
					handleItem(holder, discount);

				}
				return convertView;
			} else {
				return v;
			}
		}

		private void handleItem(ViewHolder holder, final Discount discount) {
			holder.mName.setText(discount.getProductname());
			holder.mPrice.setText("￥" + Var.getPrice(discount));
			// A negative rate shows the discount badge with text from Var.getZhe; any other rate
			// hides it, which matters because rows are recycled.
			if (discount.getRate() < 0) {
				String zhe = Var.getZhe(discount);
				holder.mZhekou.setText(zhe + "折");
				holder.mZhekouPanel.setVisibility(View.VISIBLE);
			} else {
				holder.mZhekouPanel.setVisibility(View.GONE);
			}
			// The struck-through price is the mean of getHprice and getTprice, e.g. 80 and 120
			// give 100, passed to Var.getXiaoshu with 2.
			holder.mHighPrice.setText(Var.getXiaoshu(
					(discount.getHprice() + discount.getTprice()) / 2, 2));
			holder.mHighPrice.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			holder.mWhere.setText(discount.getShopname());
			// The listener is set on every bind so a recycled row opens the shop of the discount
			// it currently shows.
			holder.mWhere.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getSherlockActivity(),
							DiscountByShopActivity.class);
					intent.putExtra("DISCOUNT", discount);
					startActivity(intent);
				}
			});

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.showImageOnLoading(R.drawable.ic_louding).build();
			// Memory and disk caching are enabled, and the loading drawable fills the image until
			// the picture arrives.
			mImageLoader.displayImage(discount.getPicurl(), holder.mGourpbg,
					options);

			holder.mLastTime.setText(Html.fromHtml(Var.getShowTips(discount)));
			dealwithZanButton(holder, discount);
		}

		/**
		 * Repaints one row in place instead of notifying the whole adapter.
		 */
		public void updateUIByAnswer(Discount newAnswer) {
			int i = mList.indexOf(newAnswer);
			int index = i;
			int visiblePosition = mListView.getFirstVisiblePosition();
			// Child index is the data index plus one minus the first visible position, e.g. item 5
			// with first visible position 3 maps to child 3; a row scrolled out of view gives null
			// and is skipped.
			View lastestAnswerView = mListView.getChildAt(index + 1
					- visiblePosition);

			ViewHolder holder = new ViewHolder();
			if (lastestAnswerView != null) {
				init(lastestAnswerView, holder);
				handleItem(holder, newAnswer);
			}

		}

		private void dealwithZanButton(ViewHolder holder,
				final Discount discount) {
			boolean hasZan = false;
			// Any fav value above zero counts as favourited; zero or below shows the plain
			// favourite button.
			if (discount.getFav() > 0) {
				hasZan = true;
			} else {
				hasZan = false;
			}

			if (hasZan) {
				holder.mFav.setBackgroundResource(R.drawable.bg_likecancel_panel);
				holder.mIcLike.setImageResource(R.drawable.ic_likecancel);
				holder.mLikeTips.setText("已收藏");
				holder.mLikeTips
						.setTextColor(getResources().getColor(R.color.white));
				// Favourited rows send type 0 to undo it, the others send type 1; the listener is
				// replaced on each bind so it always holds this row's discount.
				holder.mFav.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int i = mList.indexOf(discount);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(discount, 0);
					}
				});
			} else {
				holder.mFav.setBackgroundResource(R.drawable.bg_like_panel);
				holder.mIcLike.setImageResource(R.drawable.ic_like);
				holder.mLikeTips.setText("收藏");
				holder.mLikeTips.setTextColor(getResources().getColor(R.color.red));
				holder.mFav.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int i = mList.indexOf(discount);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(discount, 1);
					}
				});
			}
		}

		/**
		 * Looks up every view of one discount_item row; used both on inflation and by
		 * updateUIByAnswer for a visible row.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mZhekou = (TextView) convertView.findViewById(R.id.tv_zhekou);
			holder.mZhekouPanel= (LinearLayout) convertView.findViewById(R.id.ll_zhekou);
			holder.mName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.mgroupitemview = (LinearLayout) convertView
					.findViewById(R.id.view_groupitem);
			holder.mGourpbg = (ImageView) convertView
					.findViewById(R.id.image_gourpbg);
			holder.mHighPrice = (TextView) convertView.findViewById(R.id.tv_originalprice);
			holder.mPrice = (TextView) convertView.findViewById(R.id.tv_jiaqian);
			holder.mWhere = (TextView) convertView.findViewById(R.id.tv_where);
			holder.mFav = (LinearLayout) convertView
					.findViewById(R.id.iv_fav);
			holder.mIcLike = (ImageView) convertView
					.findViewById(R.id.iv_icfav);
			holder.mLikeTips = (TextView) convertView
					.findViewById(R.id.tv_liketips);
			holder.mLastTime = (TextView) convertView.findViewById(R.id.tv_lasttime);
		}
	}

	/**
	 * Caches one row's views in the row's tag so getView can rebind a recycled row without further
	 * lookups.
	 */
	static class ViewHolder {
		TextView mZhekou;
		public LinearLayout mZhekouPanel;
		TextView mName;
		LinearLayout mgroupitemview;
		ImageView mGourpbg;
		TextView mHighPrice;
		public TextView mPrice;
		public TextView mWhere;
		public LinearLayout mFav;
		public ImageView mIcLike;
		public TextView mLikeTips;
		public TextView mLastTime;

	}
}

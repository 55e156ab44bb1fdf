/*
 * Shows shops near a coordinate as a checkable list, and lets the user search them by name. The
 * shop list is fetched from a REST endpoint; the response is posted to mHandler, which fills mList
 * and redraws the list through thisAdapter. Checked shops are kept in a map owned by the host
 * SuperMarketSelectCoversation activity, so selection outlives list reloads. A Baidu
 * LocationClient keeps mCurrentLat/mCurrentLng up to date for the next request. onCreate must run
 * before onActivityCreated, because the adapter constructor inflates with mInflater.
 */
package cn.melraro.nb.fragment2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.PhoneRegisterActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.UploadHeaderActivity;
import cn.melraro.nb.activityv2.CityActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class NearSuperMarketFragment extends RoboSherlockFragment implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Each constant's toString yields the numeric code "1" or "2" in place of the enum name.
	 */
	public enum Operate {
		ADD {
			@Override
			public String toString() {
				return "1";
			}
		},
		DELETE {
			@Override
			public String toString() {
				return "2";
			}
		};

	}


	private static final String TAG = "PoiRegisterXiaoquActivity";

	/**
	 * Message codes that mHandler switches on; after_getData marks a loaded nearby list, and
	 * after_search (below) marks loaded search results.
	 */
	protected static final int after_getData = 101;
	protected static final int _0x01 = 1000;
	private static final String FRIEND_TO_UI = "friend";

	public static final String KEYWORD = "KEYWORD";
	public static final String ALLREADY_SELECTED = "ALLREADY_SELECTED";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_APPENDED_MEMBERS = "names";
	public static final int CREATE_AND_ADD_FRIEND_TO_COVERSATION = 300;
	public static final int REQUEST_CODE_ADD_FRIEND_TO_COVERSATION = 100;
	public static final String VILLAGE = "village";
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.tv_headertips)
	TextView mHeaderTips;
	@InjectView(R.id.city)
	EditText mCity;
	@InjectView(R.id.searchkey)
	EditText mSearchkey;
	@InjectView(R.id.search)
	Button mSearch;
	
	/**
	 * Fallback coordinates, used until onCreate finds a stored school or the location listener
	 * reports a fix.
	 */
	private double mCurrentLng = 113.939144;
	private double mCurrentLat = 22.519061;
	/**
	 * Toggles a shop in or out of the shared selection map by flipping its row checkbox.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// Rows are offset by one, so list row n maps to mList index n-1; the trailing
			// bottom-bar row gives n-1 == mList.size() and is ignored here.
			if (position - 1 >= mList.size())
				return;
			Shop friend = mList.get(position - 1);
			CheckBox ck = (CheckBox) v.findViewById(R.id.contactitem_select_cb);

			Long userName = friend.getId();
			// Shops in the host's fixed list stay selected and can't be toggled from a click.
			if (getSelectedList().contains(userName))
				return;
			// 没有添加,直接添加
			boolean isChecked = ck.isChecked();
			// The checkbox state before the click decides the action: unchecked adds the shop
			// under its id, and checked removes it.
			if (!isChecked) {
				getMap().put(userName, friend);
				ck.setChecked(true);
			}

			else {
				getMap().remove(userName);
				ck.setChecked(false);
			}

		}
	};
	/**
	 * mApi holds the last parsed nearby response and mApi_search the last search response;
	 * mHandler reads them after a success.
	 */
	private Api.nearShopGet mApi;
	private Api.nearShopGet mApi_search;
	private School mCurrentSchool;
	private String mDistance;
	private String mLimit;
	private thisAdapter mAdapter;
	private InputMethodManager mInputManager;
	private List<String> mAllReadySelectedList;
	private EmotionProvider mEmojiResProvider;
	private LayoutInflater mInflater;
	/**
	 * Last keyword confirmed in the search dialog, restored into the dialog's input each time its
	 * view is fetched.
	 */
	private String mCurrentSearchWord = "";
	private AlertDialog mDialogForSearch;
	private View mViewForSearchDialog;
	/**
	 * normal | search
	 */
	private int mCurrentState = 0;
	@InjectView(R.id.ll_createpanel)
	LinearLayout mCreatePanel;
	protected static final int after_search = 111;
	protected static final int REQUEST_CREATE = 1200;
	protected static final int after_create = 201;

	public NearSuperMarketFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_nearysupermarket, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Applies a parsed response to the list once the HTTP callback has stored it in mApi or
	 * mApi_search.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			boolean onregis = true;
			switch (what) {
			case after_getData:
				if (mApi != null) {
					if (mCurrentState == 0) {
						mHeaderTips.setText("附近的商超");
					}

					// Only a refresh replaces the list; without mRefresh the new shops are
					// appended to what is already shown.
					if (mRefresh) {
						if (mType.equals(Api.EnumnearShopGet.shopNotMyCare.toString())) {
							onregis = false;
						}
						try {
							if (onregis) {
								// Preselects the first shops only when nothing is selected yet,
								// and not for the shopNotMyCare type; with 5 shops, all stays 3
								// and shops 0 to 2 are put in the map, while with 2 shops all
								// becomes 2.
								if (getMap().size() == 0) {
									int i = 0;
									int all = 3;
									if (mApi.shops.size() <= 3) {
										all = mApi.shops.size();
									}
									for (; i < all; i++) {
										Shop s = mApi.shops.get(i);
										getMap().put(s.getId(), s);
									}
								}
							}
						} catch (Exception e) {
						}
						mList.clear();
					}
					mList.addAll(mApi.shops);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			case after_search:
				if (mApi_search != null) {
					// Entering search state switches the bottom bar from the search link to the
					// search-result panel via updateHeader.
					mCurrentState = 1;
					mAdapter.updateHeader();
					mHeaderTips.setText("搜索结果");
					List<Shop> schoolList = mApi_search.shops;

					if (schoolList == null) {
						schoolList = new ArrayList<Shop>();
					}
					// Search results always replace the list, so a null shop list leaves it empty.
					mRefresh = true;
					if (mRefresh) {
						mList.clear();
					}
					mList.addAll(schoolList);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;

			default:
				break;
			}
		}

	};
	private String mLastRefreshTime = "";
	/**
	 * Backing data for thisAdapter; the adapter reports one more row than this holds, for the
	 * bottom bar.
	 */
	private List<Shop> mList = new ArrayList<Shop>();
	private boolean mRefresh = true;
	/**
	 * Endpoint path; onCreate picks it from the WHICH_API argument.
	 */
	private String mUrl = "/qinqin/nearShopGet";
	// 定位相关
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private int mWhichApi = 0;
	/**
	 * Request type sent as the type parameter; onCreate overrides it from the WHICH_TYPE argument.
	 */
	private String mType = Api.EnumnearShopGet.shopNearAll.toString();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);
		// The adapter must be built here, not in a field initializer, because its constructor uses
		// mInflater, which is set in onCreate.
		mAdapter = new thisAdapter();
		// Paging is off, so only pull-to-refresh reaches this fragment through onRefresh.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mSearch.setOnClickListener(this);

		dealWithNearbyMarket();

	}

	private void dealWithNearbyMarket() {

		getData(null, null);
	}

	/**
	 * 获取附近的商超
	 */
	public void getData(String sortTime, String pageSize) {
		// Builds a nearby query from the stored limit and distance, the current coordinates and
		// mType; the sortTime and pageSize arguments are not put into it.
		RequestParams params = new RequestParams();
		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);
		params.put("lng", String.valueOf(mCurrentLng));
		params.put("lat", String.valueOf(mCurrentLat));
		params.put("type", mType.toString());
		RestClient.get(getActivity(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(String arg1) {
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi = Api.get_nearShopGet(arg1);
							// Only result == 1 reaches the handler; any other result shows the
							// server's msg and leaves the list unchanged.
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
							} else {
								Toast.makeText(getSherlockActivity(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getSherlockActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						// Hides the progress bar and ends the pull-refresh state whether the
						// request succeeded or failed.
						mProgress.setVisibility(View.GONE);
						onLoad();
					}
				});
	}

	/**
	 * 获取已选用户的用户名列表
	 * 
	 */
	protected List<String> getNameListFromMap() {
		List<String> names = new ArrayList<String>();
		// Collects the user names of the host's selected friends; this cast requires the host to
		// be a MucSelectCoversation.
		Iterator<String> values = ((MucSelectCoversation) getActivity())
				.getSelectedUser().keySet().iterator();
		while (values.hasNext()) {
			String key = values.next();
			Friend f = (Friend) ((MucSelectCoversation) getActivity())
					.getSelectedUser().get(key);
			names.add(f.getUser().getUserName());
		}
		return names;
	}

	/**
	 * Both this and getMap return the same selection map held by the host activity, so the host
	 * must be a SuperMarketSelectCoversation.
	 */
	private Map<Long, Shop> getSelectedMap() {
		return ((SuperMarketSelectCoversation) getActivity())
				.getSelectedUser();
	}

	/**
	 * Ids in this list are shown checked and disabled, and clicks on them are ignored.
	 */
	protected List<Long> getSelectedList() {
		return ((SuperMarketSelectCoversation) getActivity())
				.getSelectedUserCantCancell();
	}

	private Map<Long, Shop> getMap() {

		return ((SuperMarketSelectCoversation) getActivity())
				.getSelectedUser();
	}

	public thisAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(thisAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	protected String getCity() {
		Editable text = mCity.getText();
		// Returns null rather than an empty string when the city field has no text.
		return (text != null) ? text.toString() : null;
	}

	/**
	 * Renders every shop row plus one trailing bottom-bar view, which holds the search links.
	 */
	public class thisAdapter extends BaseAdapter {
		/** 底部栏 */
		private View mBottomer;

		public thisAdapter() {
			// A single bottom-bar view is inflated once and reused, so initHeader can change its
			// visibility later.
			mBottomer = mInflater.inflate(R.layout.shops_bottomer, null);
			initHeader();
		}

		@Override
		public int getCount() {
			// For 4 shops the count is 5, and position 4 is the bottom bar.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == mList.size() ? "bottom bar" : mList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			// The String returned by getItem for the last position marks the bottom bar; each shop
			// row is inflated anew rather than reused from convertView.
			if (object instanceof String) {
				view = mBottomer;
			} else if (object instanceof Shop) {
				view = mInflater
						.inflate(R.layout.neary_supermarket_item, null);
				Shop q = (Shop) object;
				handleItem(view, q);
			}
			return view;
		}

		private void handleItem(View convertView, Shop friend) {
			convertView.findViewById(R.id.parent);
			CheckBox ck = (CheckBox) convertView
					.findViewById(R.id.contactitem_select_cb);
			ImageView headView = (ImageView) convertView
					.findViewById(R.id.friends_contact_head_image);
			TextView nicknameView = (TextView) convertView
					.findViewById(R.id.friends_contact_nick_name);
			TextView address = (TextView) convertView
					.findViewById(R.id.tv_nbschoolname);

			TextView juli = (TextView) convertView
					.findViewById(R.id.tv_nbduty);
			// Shows the shop's distance as "距离：<juli>米".
			juli.setText("距离：" + friend.getJuli() + "米");
			// head
			String headPic = "";
			if (!TextUtils.isEmpty(headPic)) {
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getSherlockActivity());
				mImageLoader.displayImage(headPic, headView);
			}
			Long id = friend.getId();
			nicknameView.setText(friend.getName());
			address.setText(friend.getAddress());

			// A fixed-list shop is shown locked as checked; any other shop reflects whether the
			// shared map holds its id.
			if (getSelectedList().contains(id)) {

				ck.setChecked(true);
				ck.setEnabled(false);
			} else {
				// 未选 但是可以click
				ck.setEnabled(true);
				// Because the map lives in the host, checks survive a refresh that rebuilds every
				// row.
				if (getMap().containsKey(id)) {

					ck.setChecked(true);
				} else {

					// 未添加
					ck.setChecked(false);

				}

				// 存储
				ck.setTag(friend);
			}

		}

		CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (buttonView instanceof CheckBox) {

					Object object = buttonView.getTag();
					if (object instanceof Shop) {
						Shop friend = (Shop) object;
						Long userName = friend.getId();
						if (isChecked) {

							getMap().put(userName, friend);
							final Bundle bundle = new Bundle();
							bundle.putSerializable(FRIEND_TO_UI, friend);

						} else {

							getMap().remove(userName);

						}
					}
				}
			}
		};

		/**
		 * Sets which bottom-bar views show for mCurrentState: state 0 shows the tv_0 link and
		 * hides ll_1, state 1 does the reverse.
		 */
		private void initHeader() {
			TextView tv0 = (TextView) mBottomer.findViewById(R.id.tv_0);
			TextView tv1 = (TextView) mBottomer.findViewById(R.id.tv_1);
			TextView tv2 = (TextView) mBottomer.findViewById(R.id.tv_2);
			LinearLayout ll2 = (LinearLayout) mBottomer.findViewById(R.id.ll_1);

			switch (mCurrentState) {
			case 0:
				tv0.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.GONE);
				break;
			case 1:
				tv0.setVisibility(View.GONE);
				ll2.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			// Underlines all three links; tv_0 and tv_1 open the search dialog, and no click
			// action is set for tv_2 here.
			tv0.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv0.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getmDialogForSearch().show();
				}
			});

			tv1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					getmDialogForSearch().show();
				}
			});
		}

		/**
		 * Redraws one shop's row in place if it is on screen; with the shop at index 5 and the
		 * first visible position 3, child 5-3+1 = 3 is updated.
		 */
		public void updateUIByFriend(Shop friend) {
			int i = mList.indexOf(friend);
			int index = i;
			int visiblePosition = mListView.getFirstVisiblePosition();
			View convertView = mListView.getChildAt(index - visiblePosition
					+ 1);
			if (convertView != null) {
				handleItem(convertView, friend);
			}
		}

		public void updateHeader() {
			initHeader();
		}

	}

	/**
	 * 创建对话框 用于搜索超市
	 */
	private AlertDialog getmDialogForSearch() {
		// Builds the dialog once and keeps it; later calls return the same instance, so
		// getmViewForSearchDialog runs only on the first build.
		if (mDialogForSearch == null) {
			mDialogForSearch = new AlertDialog.Builder(getSherlockActivity())
					.setTitle("输入超市名称")
					.setView(getmViewForSearchDialog())
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									EditText mInput = (EditText) mViewForSearchDialog
											.findViewById(R.id.editText1);
									Editable editable = mInput.getText();
									// Blank input closes the dialog without searching; otherwise
									// the text becomes mCurrentSearchWord and is searched.
									if (editable != null
											&& editable.toString().length() > 0) {
										String s = (mInput.getText() == null ? ""
												: mInput.getText().toString());

										mCurrentSearchWord = s;

										// 搜索
										search(mCurrentSearchWord);
									}

								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
		return mDialogForSearch;
	}

	private View getmViewForSearchDialog() {
		// The dialog's content view is inflated once; the city label and input text are set again
		// on every call.
		if (mViewForSearchDialog == null) {
			mViewForSearchDialog = mInflater.inflate(
					R.layout.alert_dialog_search_shop, null);
		}
		 final EditText mInput = (EditText) mViewForSearchDialog
				.findViewById(R.id.editText1);
		TextView city = (TextView) mViewForSearchDialog
				.findViewById(R.id.textView2);
		// Shows the stored city, or 深圳 when none is stored.
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		city.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getSherlockActivity(), CityActivity.class);
				startActivity(intent);
				// Keeps the typed keyword, so it is restored into the input the next time the
				// dialog view is fetched.
				mCurrentSearchWord = (mInput.getText() == null ? ""
						: mInput.getText().toString());
			}
		});
		mInput.setText(mCurrentSearchWord);
		return mViewForSearchDialog;
	}

	private void next() {

		// Opens UploadHeaderActivity when mUser is set, else PhoneRegisterActivity.
		if (mUser != null) {
			Intent intent = new Intent();
			intent.setClass(getSherlockActivity(), UploadHeaderActivity.class);
			startActivity(intent);

		} else {
			Intent intent = new Intent();
			intent.setClass(getSherlockActivity(), PhoneRegisterActivity.class);
			startActivity(intent);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == mSearch) {
			Editable city = mCity.getText();
			Editable village = mSearchkey.getText();
			// Both the city and the keyword field must hold text; a null Editable gets its own
			// toast, and empty text gets a combined one.
			if (city == null || village == null) {
				if (city == null) {
					Toast.makeText(getSherlockActivity(), "请输入城市名称",
							Toast.LENGTH_SHORT).show();
				}
				if (village == null) {
					Toast.makeText(getSherlockActivity(), "请输入小区名称",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (city != null && village != null) {
					String c = city.toString();
					String v2 = village.toString();
					if (TextUtils.isEmpty(c) || TextUtils.isEmpty(v2)) {
						Toast.makeText(getSherlockActivity(), "请输入城市和小区",
								Toast.LENGTH_SHORT).show();
					} else {
						mProgress.setVisibility(View.VISIBLE);
						// Hides the keyboard before the search; only the keyword is sent, and the
						// city text is not part of the request.
						mInputManager
								.hideSoftInputFromWindow(
										mSearchkey.getWindowToken(), 0);
						search(v2);
					}
				}

			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate; missing ones fall back to API 0 and the
		// shopNearAll type.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// 0 ; 1
		mWhichApi = args.getInt("WHICH_API", 0);
		String type = args.getString("WHICH_TYPE",
				Api.EnumnearShopGet.shopNearAll.toString());
		mType = type;
		// WHICH_API 0 selects the plain endpoint and 1 the logged-in one; any other value keeps
		// the field's default path.
		if (mWhichApi == 0) {
			mUrl = "/qinqin/nearShopGet";
		} else if (mWhichApi == 1) {
			mUrl = "/qinqin/nearShopGetLogined";
		}
		super.onCreate(savedInstanceState);
		// Set here because thisAdapter and getmViewForSearchDialog inflate through it.
		mInflater = LayoutInflater.from(getSherlockActivity());
		mInputManager = (InputMethodManager) getSherlockActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 初始化定位
		mLocClient = new LocationClient(getSherlockActivity());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a location update every 1000 ms; each update overwrites the coordinates that
		// the next request uses.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
		// 获取当前学校坐标
		Object opt = Var.opt(Var.register.school, null);

		// A stored school's coordinates replace the fallback; mUser's school is used only when no
		// school is stored.
		if (opt != null) {
			mCurrentSchool = (School) opt;
			mCurrentLat = mCurrentSchool.getLat();
			mCurrentLng = mCurrentSchool.getLng();
		}
		if (mCurrentSchool == null && mUser != null) {
			mCurrentLat = mUser.getMySchool().getLat();
			mCurrentLng = mUser.getMySchool().getLng();
		}

	}

	@Override
	public void onDestroy() {
		// Stops location updates so the listener no longer writes to this fragment's views after
		// it is destroyed.
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Receive Location
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Fills the city field only while it is empty, so typed input is kept, but the stored
			// city is overwritten on every fix.
			if (TextUtils.isEmpty(mCity.getText())) {
				mCity.setText(location.getCity());
			}
			Var.put(Var.register.city, location.getCity());
			Trace.sysout("坐标：" + ll.toString());
			// New coordinates don't trigger a reload; they take effect at the next refresh or
			// search.
			mCurrentLat = ll.latitude;
			mCurrentLng = ll.longitude;
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void onLoad() {
		// Ends both pull states and stamps the header with the current time, e.g. 03/05/14 2:30PM
		// in the "MM/dd/yy h:mmaa" pattern.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);

		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int i = mList.size() - 1;
		}
	}

	@Override
	public void onLoadMore() {
		onLoad();

	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/** 刷新 */
	public void refresh() {
		// A refresh replaces the list and resets the header text, but leaves mCurrentState as a
		// prior search set it.
		mRefresh = true;
		mHeaderTips.setText("附近的商超");
		getData(null, null);
	}

	/**
	 * 搜索指定名称的商超
	 * 
	 * @param communityName
	 */
	public void search(String communityName) {
		mCurrentState = 1;
		mRefresh = true;
		// Clearing the shared selection means results arrive with nothing checked, and the
		// after_search branch never preselects.
		getMap().clear();
		mHeaderTips.setText("附近的" + communityName);
		RequestParams params = new RequestParams();
		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);
		params.put("lng", String.valueOf(mCurrentLng));
		params.put("lat", String.valueOf(mCurrentLat));
		// Searches send the shopSearch type with a keyword, whatever mType holds, but use the same
		// endpoint as the nearby list.
		params.put("type", Api.EnumnearShopGet.shopSearch.toString());
		params.put("keyword", communityName);
		RestClient.get(getActivity(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_search = Api.get_nearShopGet(arg1);
							if (mApi_search.result == 1) {
								// Search results replace the list under the 搜索结果 header, with
								// the selection that search() has just emptied.
								mHandler.sendEmptyMessage(after_search);
							} else {
								Toast.makeText(getSherlockActivity(),
										mApi_search.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getSherlockActivity(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}
				});
	}

	// 设置头部提示
	protected void setTips(String text) {
		mHeaderTips.setText(text);

	}

}

/*
 * Drives the step where a user picks their residential community (xiaoqu) and then finishes login.
 * The Baidu location client supplies coordinates, which load nearby communities. The user can also
 * search by name within a city, or create a new community through PoiSearchXiaoquActivity. Every
 * network reply is posted to mHandler, which fills mList and sets mCurrentState; the adapter shows
 * mList between a header row and a bottom row, and the bottom row's links follow that state.
 * Picking or creating a community stores it in Var.register.school and calls next(), which sends
 * the coordinates and logs the user in. The location client is stopped after each load and
 * restarted by onResume or a pull-to-refresh.
 */
package cn.melraro.nb.activityv2;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Village;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_poiregisterxiaoqu)
public class PoiRegisterXiaoquInWXActivity extends BaseActivity implements OnClickListener ,IXListViewListener {

	/**
	 * 类内部Handler传递消息的参数<br>
	 * 
	 */
	protected static final int _0x01 = 1000;

	/**
	 * Extra key under which PoiSearchXiaoquActivity hands back the chosen Village;
	 * onActivityResult reads it for REQUEST_CREATE.
	 */
	public static final String VILLAGE = "village";
	/**
	 * Extra key that passes the current search word to PoiSearchXiaoquActivity, so the create
	 * screen starts from what the user already typed.
	 */
	public static final String KEYWORD = "KEYWORD";
	/**
	 * 请求创建新小区
	 */
	protected static final int REQUEST_CREATE = 0x4b0;
	
	/**
	 * Holds the two text views of a recycled school row, so getView skips the findViewById lookups
	 * when it reuses a row.
	 */
	static class ViewHolder {
		TextView mName;
		TextView mAddress;

	}

	/**
	 * 列表适配器，显示头部、小区条目和底部栏
	 * 
	 */
	class thisAdapter extends BaseAdapter {
		/**
		 * Replaced on every getView of the bottom row, so updateHeader always restyles the most
		 * recently built bottom view.
		 */
		private View mBottomer;
		private View mHeader;

		/**
		 * Inflates the header and bottom rows once up front; getView still re-inflates them each
		 * time those rows are drawn.
		 */
		public thisAdapter() {
			mBottomer = mInflater.inflate(R.layout.xiaoqu_bottomer, null);
			initBottomer();
			mHeader = mInflater.inflate(R.layout.xiaoqu_header, null);
			initHeader();
		}

		private void initHeader() {
			LinearLayout groupchat = (LinearLayout) mHeader.findViewById(R.id.groupchat);
			groupchat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSearch();
				}
			});
		}

		@Override
		public int getCount() {
			// Two extra rows wrap the schools: position 0 is the header and the last position is
			// the bottom bar, so an empty mList still gives a count of 2.
			return mList.size()+2;
		}

		@Override
		public Object getItem(int position) {
			// With three schools, positions 1 to 3 map to mList indexes 0 to 2 and position 4 is
			// the bottom bar.
			if (position == 0) {
				return "header bar";
			} else if (position == mList.size() + 1) {
				 return "bottom bar";
			} else {
				return mList.get(position-1);
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works from the position alone.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			// The marker strings from getItem pick the header or bottom layout; both are rebuilt
			// fresh each time rather than recycled.
			if (object instanceof String) {
				if (object.toString().equals("bottom bar")) {
					mBottomer = mInflater.inflate(R.layout.xiaoqu_bottomer, null);
					initBottomer();
					view = mBottomer;
				} else if (object.toString().equals("header bar")) {
					mHeader = mInflater.inflate(R.layout.xiaoqu_header, null);
					initHeader();
					view = mHeader;
				} 
			} else if (object instanceof School) {
				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(R.layout.scholl_item, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					// A recycled header or bottom view carries no ViewHolder tag, so a new school
					// row is inflated in its place.
					Object _tag = convertView.getTag();
					if (_tag instanceof ViewHolder) {
						m = (ViewHolder) _tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(R.layout.scholl_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					School school = (School) object;
					handleItem(m, school);
				}
				view = convertView;
			}

			return view;
		}

		private void handleItem(ViewHolder m, School school) {
			String name = school.getName();
			m.mName.setText(name);
			
			String address = school.getAddress();
			// Rows with an empty address hide that line entirely, so recycled rows never show a
			// stale address.
			if (!TextUtils.isEmpty(address)) {
				m.mAddress.setVisibility(View.VISIBLE);
				m.mAddress.setText(address);
			} else {
				m.mAddress.setVisibility(View.GONE);
			}
		}

		private void init(View convertView, ViewHolder m) {
			m.mName = (TextView) convertView.findViewById(R.id.tv_villagename);
			m.mAddress = (TextView) convertView.findViewById(R.id.tv_villageaddress);

		}

		/**
		 * 初始化FooterView的选项。
		 */
		private void initBottomer() {
			TextView tv0 = (TextView) mBottomer.findViewById(R.id.tv_0);
			TextView tv1 = (TextView) mBottomer.findViewById(R.id.tv_1);
			TextView tv2 = (TextView) mBottomer.findViewById(R.id.tv_2);

			LinearLayout ll2 = (LinearLayout) mBottomer.findViewById(R.id.ll_1);
			
			// State 0 (nearby list) shows only tv_0; state 1 (search results) hides tv_0 and shows
			// the ll_1 panel with its search-again and create links.
			final int currentState = mCurrentState;

			switch (currentState) {
			case 0:
				tv0.setVisibility(View.VISIBLE);
				ll2.setVisibility(View.GONE);
				break;
			case 1:
				tv0.setVisibility(View.GONE);
				ll2.setVisibility(View.VISIBLE);
				break;
			}

			// Underlines the three links so they read as clickable text.
			tv0.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

			tv0.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSearch();
				}
			});

			tv1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handleSearch();
				}
			});

			tv2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewXiaoqu();
				}
			});

		}

		/**
		 * Called by mHandler after every message so the bottom row tracks mCurrentState.
		 */
		public void updateHeader() {
			initBottomer();
		}
	}

	/**
	 * Requires mCurrentVillage to be set, as onActivityResult does before calling this. Sends the
	 * city id and the village's address and coordinates; a result of 1 posts after_create, and any
	 * other result shows the server message.
	 */
	protected void createCommunity(String roomName) {
		RequestParams params = new RequestParams();
		String cityId = getCityId();
		params.put("cityid", cityId);
		params.put("name", roomName);
		// The city name is sent only when a location is known; the other fields are always sent.
		if (getmLocation() != null) {
			params.put("cityname", getmLocation().getCity());
		}
		params.put("address", mCurrentVillage.getAddress());
		params.put("latitude", String.valueOf(mCurrentVillage.getLatitude()));
		params.put("longitude", String.valueOf(mCurrentVillage.getLongitude()));

		RestClient.get(getApplicationContext(), mUrlCreate, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi_create = Api.get_schoolAdd(response);
					if (mApi_create.result == 1) {
						mHandler.sendEmptyMessage(after_create);
					} else if (mApi_create.result == -1) {
						Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The result comes back in onActivityResult under REQUEST_CREATE, which then registers the
	 * returned Village on the server.
	 */
	private void createNewXiaoqu() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), PoiSearchXiaoquActivity.class);
		intent.putExtra(KEYWORD, mCurrentSearchWord);
		this.startActivityForResult(intent, REQUEST_CREATE);

	}

	/**
	 * 获取输入框城市名
	 */
	protected String getCity() {
		// Returns null only if the field has no Editable; an empty field gives an empty string.
		Editable cityOri = mCity.getText();
		if (cityOri != null) {
			String city = cityOri.toString();
			return city;
		} else {
			return null;
		}
	}

	/**
	 * 根据输入框城市名获取城市ID
	 */
	protected String getCityId() {
		// Returns an empty string when the city field is empty or no city in mIndex matches.
		String ret = "";
		String city = getCity();
		if (!TextUtils.isEmpty(city)) {
			List<HomeLandActivity.City> list = mIndex.allcity;
			// Every city is checked and the last match wins. A name matches exactly or with the
			// "市" suffix added on either side, so typing 深圳 matches a list entry 深圳市.
			for (int i = 0; i < list.size(); i++) {
				HomeLandActivity.City c = list.get(i);
				if (c.city.equals(city)) {
					ret = String.valueOf(c.cityID);
				} else if (c.city.equals(city + "市")) {
					ret = String.valueOf(c.cityID);
				} else if (city.equals(c.city + "市")) {
					ret = String.valueOf(c.cityID);
				}
			}
			return ret;
		} else {
			return ret;
		}
	}

	private Village mCurrentVillage;
	/**
	 * 请求获取城市列表api
	 */
	private Api.allcityGet mIndex;

	/**
	 * 列表适配器
	 */
	private thisAdapter mAdapter;

	@InjectView(R.id.tv_headertips)
	TextView mHeaderTips;

	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.city)
	EditText mCity;
	@InjectView(R.id.searchkey)
	EditText mSearchkey;
	@InjectView(R.id.search)
	Button mSearch;

	@InjectView(R.id.ll_createpanel)
	LinearLayout mCreatePanel;
	@InjectView(R.id.create)
	Button mCreate;

	/**
	 * Sends the current mLat and mLng. A result of 1 goes to mHandler as after_getData, and
	 * onFinish always calls onLoad to end the list's refresh state.
	 */
	public void getData() {
		mProgress.setVisibility(View.VISIBLE);
		String url = mUrl;
		RequestParams params = new RequestParams();
		params.put("lat", String.valueOf(mLat));
		params.put("lng", String.valueOf(mLng));
		RestClient.get(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
				onLoad();
			}

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi = Api.get_nearSchoolGet(response);
					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
						List<School> list = mApi.schools;
						// An empty or missing school list marks that no further page exists, which
						// onLoad shows as the load-more text.
						if (list == null || (list != null && list.size() == 0)) {
							mHasNextPage = false;
						}
					} else {
						Toast.makeText(PoiRegisterXiaoquInWXActivity.this, mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PoiRegisterXiaoquInWXActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The dialog is built once and reused; its content view is the cached view from
	 * getmViewForSearchDialog.
	 */
	private AlertDialog getmDialogForSearch() {
		if (mDialogForSearch == null) {
			mDialogForSearch = new AlertDialog.Builder(this).setTitle("输入您的小区名称").setView(getmViewForSearchDialog())
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);
							Editable mEditable = mInput.getText();
							String searchKeyEdit = "";
							// Empty input is ignored and the dialog just closes. Otherwise the
							// text becomes mCurrentSearchWord and is searched in the city resolved
							// by getCityId.
							if (mEditable != null && mEditable.toString().length() > 0) {
								searchKeyEdit = mInput.getText() == null ? "" : mInput.getText().toString();
								mCurrentSearchWord = searchKeyEdit;
								search(mCurrentSearchWord);

							}

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
		return mDialogForSearch;
	}

	private String mCurrentSearchWord = "";
	private int mCurrentState = 0;
	private AlertDialog mDialogForSearch;
	private View mViewForSearchDialog;

	private LayoutInflater mInflater;

	/**
	 * Inflates once but rebinds the city label, its click handler and the input text on every
	 * call. That is how onResume refreshes the label after CityActivity returns.
	 */
	private View getmViewForSearchDialog() {
		if (mViewForSearchDialog == null) {
			mViewForSearchDialog = mInflater.inflate(R.layout.alert_dialog_search_community_2, null);
		}

		final EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);

		TextView city = (TextView) mViewForSearchDialog.findViewById(R.id.textView2);
		// The label shows the city stored in Var.register.city, falling back to 深圳 when none is
		// stored.
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		city.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PoiRegisterXiaoquInWXActivity.this, CityActivity.class);
				PoiRegisterXiaoquInWXActivity.this.startActivity(intent);
				// Saves the typed word before leaving for CityActivity; the next call to this
				// method puts it back into the input.
				mCurrentSearchWord = mInput.getText() == null ? "" : mInput.getText().toString();
			}
		});
		mInput.setText(mCurrentSearchWord);
		return mViewForSearchDialog;
	}

	/**
	 * Shows the search dialog from the header or bottom links.
	 */
	private void handleSearch() {
		// Without a location fix, the city label is clicked in code first, so CityActivity opens
		// and the user can choose a city by hand.
		if (mLat == 0 || mLng == 0) {
			getmViewForSearchDialog().findViewById(R.id.textView2).performClick();
		}
		getmDialogForSearch().show();
	}

	private EmotionProvider mEmojiResProvider;
	private InputMethodManager mInputManager;
	private WXManager mWxManager;

	/**
	 * 启动定位用变量
	 */
	LocationClient mLocClient;
	boolean isFirstLoc = true;
	public MyLocationListenner myListener = new MyLocationListenner();

	private Api.schoolAdd mApi_create;
	private Api.nearSchoolGet mApi;
	private Api.schoolListSearch mApi_search;
	/**
	 * Cleared by an empty nearby result and reset by refresh; onLoad and onLoadMore read it.
	 */
	private boolean mHasNextPage = true;
	private String mLastRefreshTime = "";
	private List<School> mList = new ArrayList<School>();
	/**
	 * True makes after_getData replace mList instead of appending to it; refresh sets it and more
	 * clears it.
	 */
	private boolean mRefresh = false;
	/**
	 * Relative paths that RestClient resolves; the nearby, create and search requests each use one
	 * of them.
	 */
	private String mUrl = "/qinqin/nearSchoolGet";

	private String mUrlCreate = "/qinqin/schoolAdd";
	private String mUrlSearch = "/qinqin/schoolListSearch";

	/**
	 * Message codes that carry each request's outcome from its HTTP callback to mHandler; the
	 * parsed reply waits in the matching mApi field.
	 */
	protected static final int after_search = 0x6f;
	protected static final int after_getData = 0x65;
	protected static final int after_create = 0xc9;

	/**
	 * Applies parsed replies to the list and state. The mApi fields must be set before the message
	 * is sent, as each onSuccess does.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int msgID = msg.what;

			switch (msgID) {
			case after_getData:
				if (mApi != null) {
					mCurrentState = 0;
					mHeaderTips.setText("附近的小区");
					// A refresh replaces the list; a load-more (mRefresh false) appends the same
					// nearby query's schools to it.
					if (mRefresh)
						mList.clear();
					if (mApi.schools != null)
						mList.addAll(mApi.schools);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			case after_search:
				if (mApi_search != null) {
					mCurrentState = 1;
					mHeaderTips.setText("搜索结果");
					List<School> schoolList = mApi_search.schoolList;
					if (schoolList == null)
						schoolList = new ArrayList<School>();
					// Search results always replace the list and leave mRefresh true, so a
					// following load-more of nearby data also replaces it.
					mRefresh = true;
					if (mRefresh)
						mList.clear();
					mList.addAll(schoolList);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			case after_create:
				// Only a reply that carries the new school moves on: it is stored as the chosen
				// school, echoed into the search field, and next() is called.
				if (mApi_create != null && mApi_create.newSchool != null) {
					Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
					
					Var.put(Var.register.school, mApi_create.newSchool);
					mSearchkey.setText(mApi_create.newSchool.getName());
					next();
				}
				break;

			default:
				break;
			}
			// Runs for every message, including unknown ones, so the bottom row always matches
			// mCurrentState.
			mAdapter.updateHeader();
		}
	};


	OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Clicks carry a one-row offset beyond the adapter's own positions, so mList.size() +
			// 2 is the bottom bar and school index 0 sits at position 2.
			if (position == mList.size() + 2) {
				return;
			}
			// With three schools, positions 2 to 4 map to indexes 0 to 2; position 0 or 1 falls
			// out of range and shows the retry toast.
			position = position - 2;
			if (position < 0 || position > mList.size()-1) {
				Toast.makeText(getApplicationContext(),"列表读取错误，请下拉刷新重试", Toast.LENGTH_SHORT).show();
				return;
			} 
			School school = mList.get(position);
			Var.put(Var.register.school, school);
			next();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 新的小区创建以后执行这块代码,创建完毕后直接进入下一处理步骤
		 */
		if (resultCode == Activity.RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case REQUEST_CREATE:
				// A Village in the VILLAGE extra is registered on the server under its own name;
				// any other result is ignored.
				Serializable object = data.getSerializableExtra(VILLAGE);
				if (object != null && object instanceof Village) {
					mCurrentVillage = (Village) object;
					createCommunity(mCurrentVillage.getName());
				}
				break;
			}
		} else {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		}
	}

	/**
	 * 定位回调，获取坐标和城市后刷新附近的小区
	 */
	public class MyLocationListenner implements BDLocationListener {
		/**
		 * Each fix fills in the city, stores it in Var.register.city and, when both coordinates
		 * are non-zero and a network is present, reloads the nearby list through refresh.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix zeroes the coordinates, which makes handleSearch send the user to
			// CityActivity.
			if (location == null) {
				mLat = 0;
				mLng = 0;
				return;
			}
			new MyLocationData.Builder().accuracy(location.getRadius())
			// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			// Only an empty city field is filled from the fix, so a city the user typed or chose
			// is kept.
			if (TextUtils.isEmpty(mCity.getText())) {
				mCity.setText(location.getCity());
			}
			Var.put(Var.register.city, location.getCity());
			Trace.sysout("坐标：" + ll.toString());
			mLat = ll.latitude;
			mLng = ll.longitude;
			// A zero latitude or longitude counts as no position; the user is told to search
			// instead.
			if (mLat == 0 || mLng == 0) {
				Toast.makeText(getApplicationContext(), "无法获取位置，您可以尝试搜索", Toast.LENGTH_LONG).show();
			} else {
				if (Tools.os.networkDetect(getApplicationContext())) {
					refresh();
				} else {
					// Cancels pending requests and ends the list's refresh state when offline.
					RestClient.cancel(getApplicationContext(), true);
					Toast.makeText(getApplicationContext(), "无网络链接，请检查网络设置", Toast.LENGTH_LONG).show();
					onLoad();
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onClick(View v) {
		// The create button opens the create flow, and the search button searches the typed
		// community in the typed city.
		if (v == mCreate) {
			createNewXiaoqu();
		} else if (v == mSearch) {

			Editable city = mCity.getText();
			Editable village = mSearchkey.getText();

			if (city != null && village != null) {
				if (city != null && village != null) {
					String c = city.toString();
					String villageName = village.toString();
					// Both fields must be non-empty; otherwise only a toast is shown and no
					// request is sent.
					if (TextUtils.isEmpty(c) || TextUtils.isEmpty(villageName)) {
						Toast.makeText(getApplicationContext(), "请输入城市和小区", Toast.LENGTH_SHORT).show();
						return;
					}
					mProgress.setVisibility(View.VISIBLE);
					// Hides the keyboard so the results list is visible.
					mInputManager.hideSoftInputFromWindow(mSearchkey.getWindowToken(), 0);
					search(villageName);
				}

			} else {
				if (city == null) {
					Toast.makeText(getApplicationContext(), "请输入城市名称", Toast.LENGTH_SHORT).show();
				}
				if (village == null) {
					Toast.makeText(getApplicationContext(), "请输入小区名称", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	private static final String TAG = "PoiRegisterXiaoquActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(this);
		mInputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 开启定位，并进行初始化监听
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// 打开gps
		option.setOpenGps(true);
		// 设置坐标类型
		option.setCoorType("bd09ll");
		// Asks for a fix every 1000 ms in bd09ll coordinates with address data, so a city name is
		// available; onLoad stops the client after each load.
		option.setScanSpan(1 * 1000);
		// 需要返回地址信息
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);

		// 设置列表
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);
		mAdapter = new thisAdapter();
		// Pull-up loading is turned off, so the list fills from the location-driven refresh and
		// from searches.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		
		mSearch.setOnClickListener(this);
		
		// City list that getCityId searches to turn a city name into an id.
		mIndex = Var.getallcityGet(getApplicationContext());

		mCreate.setOnClickListener(this);

	}
	

	@Override
	protected void onDestroy() {
		// 退出时停止定位
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 恢复状态
	 */
	private void onLoad() {
		// Stopping location here ends the periodic fixes, so each start produces roughly one
		// nearby reload instead of one every second.
		mLocClient.stop();

		mListView.stopRefresh();
		mListView.stopLoadMore();
		// Shows the time of the last load, such as 03/07/24 9:05PM.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);

		// After an empty nearby result, the footer reads 没有更多了 until refresh resets it.
		if (mHasNextPage == false) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onLoadMore() {
		// The -1 page number is not sent; more() repeats the nearby request in append mode.
		if (mHasNextPage == true) {
			more(-1);
		} else {
			onLoad();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// A pull-to-refresh restarts location, and the next fix triggers refresh() through the
		// listener rather than calling getData directly.
		boolean isconnect = Tools.os.networkDetect(getApplicationContext());
		if (isconnect) {
			mProgress.setVisibility(View.VISIBLE);
			mLocClient.start();
		} else {
			RestClient.cancel(getApplicationContext(), true);
			Toast.makeText(getApplicationContext(), "无网络链接，请检查网络设置", Toast.LENGTH_LONG).show();
			mProgress.setVisibility(View.GONE);
			onLoad();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts location each time the screen returns, since onLoad and onDestroy stop it.
		mLocClient.start();
		getmViewForSearchDialog();
		// The city chosen in CityActivity is the one the search asks for.
		mCity.setText(Var.opt(Var.register.city, mCity.getText()).toString());
	}
	
	/**
	 * Resets paging so the next reply replaces the list and the footer offers more again.
	 */
	public void refresh() {
		mRefresh = true;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData();
	}

	/**
	 * Clears mRefresh so after_getData appends.
	 */
	public void more(int pageNo) {
		mRefresh = false;
		getData();
	}

	/**
	 * Searches by name within the city id from the city field; a result of 1 posts after_search,
	 * which switches the list to state 1.
	 */
	public void search(String communityName) {
		RequestParams params = new RequestParams();
		String cityid = getCityId();
		params.put("cityid", cityid);
		params.put("name", communityName);
		// Marks the query as a name search.
		params.put("searchtype", "name");

		RestClient.get(getApplicationContext(), mUrlSearch, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi_search = Api.get_schoolListSearch(response);
					if (mApi_search.result == 1) {
						mHandler.sendEmptyMessage(after_search);
					} else if (mApi_search.result == -1) {
						Toast.makeText(getApplicationContext(), mApi_search.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), mApi_search.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("选择居住小区");
	}
	
		
	protected void setTips(String string){
		mHeaderTips.setText(string);
	}
	
	/**
	 * Final step after a school is chosen. It sends the current coordinates through
	 * WXManager.UpdateWeiXinUserInfo and, on a result of 1, hands the login reply to setLogin.
	 */
	private void next(){
		mWxManager = WXManager.getInstance(this);
		RequestParams params = new RequestParams();
		params.put("lat", String.valueOf(mLat));
		params.put("lng", String.valueOf(mLng));
		mWxManager.UpdateWeiXinUserInfo(getApplicationContext(), params, new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, String json) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(json);
				Api.Login_api api = Api.get_login_api(json);
				if (api != null) {
					// Result 1 completes the login; any other result only shows the server message
					// and leaves the user on this screen.
					if (api.result == 1) {
						mWxManager.setLogin(api,PoiRegisterXiaoquInWXActivity.this);
					} else {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "get_login_api is null", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), TextUtils.isEmpty(content) ? "未知错误" : content, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

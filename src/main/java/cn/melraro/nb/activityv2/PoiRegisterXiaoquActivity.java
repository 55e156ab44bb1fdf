/*
 * Lets the user pick or register their residential community. Starting the activity starts a Baidu
 * location client, and the first fix fills the city field and loads nearby communities. A name
 * search, from the search button or the dialog, replaces that list with results for the city's id.
 * Each network result is posted to mHandler, which fills mList, sets the list mode and refreshes
 * the adapter. Tapping a row, or creating a community through PoiSearchXiaoquActivity, stores the
 * school in Var under register.school and then calls next().
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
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

import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.UploadHeaderActivity;
import cn.melraro.nb.activityv2.HomeLandActivity.City;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Village;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_poiregisterxiaoqu)
public class PoiRegisterXiaoquActivity extends BaseActivity implements OnClickListener, IXListViewListener {
	/**
	 * Request code passed to startActivityForResult in createNewXiaoqu and matched again in
	 * onActivityResult.
	 */
	protected static final int REQUEST_CREATE = 1200;
	private static final String TAG = "PoiRegisterXiaoquActivity";
	@InjectView(R.id.listView1)
	private XListView mListView;
	@InjectView(R.id.searchkey)
	private EditText mSearchkey;
	@InjectView(R.id.ll_createpanel)
	private LinearLayout mCreatePanel;
	@InjectView(R.id.tv_headertips)
	private TextView mHeaderTips;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.search)
	private Button mSearch;
	@InjectView(R.id.create)
	private Button mCreate;
	@InjectView(R.id.city)
	private EditText mCity;

	/**
	 * Fixes arrive every 1000 ms (the scan span set in onCreate), but this flag lets only the
	 * first one fill the city and load data.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	public static final String KEYWORD = "KEYWORD";
	protected static final int _0x01 = 1000;
	private LayoutInflater mInflater;
	private InputMethodManager mInputManager;
	/**
	 * Shared by the dialog, the city-label click and createNewXiaoqu: it prefills the dialog input
	 * and is sent on as the KEYWORD extra.
	 */
	private String mCurrentSearchWord = "";

	// 定位相关
	LocationClient mLocClient;

	private AlertDialog mDialogForSearch;

	private View mViewForSearchDialog;

	protected static final int after_getData = 101;

	protected static final int after_search = 111;

	protected static final int after_create = 201;

	/**
	 * Loaded once in onCreate; getCityId reads it with no null check, so it must be loaded before
	 * any search or create runs.
	 */
	private Api.allcityGet mIndex;

	/**
	 * Called from onActivityResult right after mCurrentVillage is set, because the address and
	 * coordinates are read from that village. The cityid is "" when the city text has no match in
	 * the index. A result of 1 posts after_create; any other result shows the server message.
	 */
	protected void createCommunity(String roomName) {
		RequestParams params = new RequestParams();
		String cityid = getCityId();
		params.put("cityid", cityid);
		params.put("name", roomName);
		// cityname is added only when the base activity holds a location.
		if (getmLocation() != null) {
			params.put("cityname", getmLocation().getCity());
		}
		params.put("address", mCurrentVillage.getAddress());
		params.put("latitude", String.valueOf(mCurrentVillage.getLatitude()));
		params.put("longitude", String.valueOf(mCurrentVillage.getLongitude()));

		RestClient.get(getApplicationContext(), mUrlCreate, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {
					}

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi_create = Api.get_schoolAdd(content);

							// Result -1 and every other non-1 result both just show the server
							// message.
							if (mApi_create.result == 1) {
								mHandler.sendEmptyMessage(after_create);
							} else if (mApi_create.result == -1) {
								Toast.makeText(getApplicationContext(),
										mApi_create.msg, 0).show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_create.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败", 0)
									.show();
						}
					}
				});
	}

	/**
	 * Opens the POI search screen seeded with the current search word; the chosen Village comes
	 * back in onActivityResult under REQUEST_CREATE.
	 */
	private void createNewXiaoqu() {
		Intent intent=new Intent();
		intent.setClass(getApplicationContext(),PoiSearchXiaoquActivity.class);
		intent.putExtra(KEYWORD, mCurrentSearchWord);
		startActivityForResult(intent,REQUEST_CREATE);
	}

	/**
	 * Returns null only when the field has no Editable; otherwise it returns the text, which may
	 * be empty.
	 */
	protected String getCity() {
		String value = null;
		Editable text = mCity.getText();
		if (text != null) {
			value = text.toString();
		}
		return value;
	}

	/**
	 * Matches the city text against the index and allows a trailing "市" on either side. Typed "深圳"
	 * matches an entry "深圳市" through the second test, and typed "深圳市" matches an entry "深圳"
	 * through the third. The loop never breaks, so the last matching entry wins. Empty text or no
	 * match gives "".
	 */
	protected String getCityId() {
		String cityid = "";
		String city = getCity();
		if (!TextUtils.isEmpty(city)) {
			List<City> allcity = mIndex.allcity;
			for (int i = 0; i < allcity.size(); i++) {
				City cityItem = allcity.get(i);
				if (cityItem.city.equals(city)
						|| cityItem.city.equals(city + "市")
						|| city.equals(cityItem.city + "市")) {
					cityid = String.valueOf(cityItem.cityID);
				}
			}
		}

		return cityid;
	}

	private Api.schoolAdd mApi_create;

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// The first fix shows the city, stores it under register.city (which the dialog label
			// and onResume read), saves the coordinates and loads nearby communities.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				mCity.setText(location.getCity());
				Var.put(Var.register.city, location.getCity());
				Trace.sysout("坐标：" + ll.toString());
				mLat = ll.latitude;
				mLng = ll.longitude;
				getData();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	public MyLocationListenner myListener = new MyLocationListenner();

	/**
	 * The request carries only lat and lng, with no page number. Those coordinates are set only at
	 * the first fix, so each call, including calls from more(), sends the same values.
	 */
	public void getData() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("lat", String.valueOf(mLat));
		params.put("lng", String.valueOf(mLng));

		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi = Api.get_nearSchoolGet(content);

							// after_getData is posted before the empty check, but the handler runs
							// it only after this callback returns. So an empty or null list has
							// already cleared mHasNextPage when onLoad reads it.
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
								List<School> schools = mApi.schools;
								if (schools == null
										|| schools.size() == 0) {
									mHasNextPage = false;
								}
							} else {
								Toast.makeText(
										PoiRegisterXiaoquActivity.this,
										mApi.msg, 0).show();
							}
						} else {
							Toast.makeText(PoiRegisterXiaoquActivity.this, "请求失败", 0)
									.show();
						}
					}
				});
	}

	/**
	 * Applies each network result on the main thread. Every message, matched or not, ends with
	 * updateHeader, so the footer always reflects mCurrentState.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {

			case after_getData:
				if (mApi != null) {
					// The mode is set before updateHeader runs, so nearby mode shows only tv0 in
					// the footer and search mode shows the panel with the search and create links.
					mCurrentState = STATE_GETDATA;
					mHeaderTips.setText("附近的小区");
					// mRefresh is true after refresh(), which replaces the list, and false after
					// more(), which appends to it.
					if (mRefresh) {
						mList.clear();
					}
					if (mApi.schools != null) {
						mList.addAll(mApi.schools);
					}
					mAdapter.notifyDataSetChanged();
					onLoad();
				}
				break;
			case after_search:

				if (mApi_search != null) {
					mCurrentState = STATE_SEARCH;
					mHeaderTips.setText("搜索结果");

					List<School> schoolList = mApi_search.schoolList;
					if (schoolList == null) {
						schoolList = new ArrayList<School>();
					}

					// Search results always replace the list; a null schoolList clears it to
					// empty.
					mRefresh = true;
					if (mRefresh) {
						mList.clear();
					}
					mList.addAll(schoolList);

					mAdapter.notifyDataSetChanged();

					onLoad();
				}

				break;
			case after_create:
				// Stores the new school, shows its name in the search box, then continues with
				// next(); a response without newSchool does nothing.
				if (mApi_create != null && mApi_create.newSchool != null) {

					Toast.makeText(getApplicationContext(), mApi_create.msg, 0)
							.show();
					Var.put(Var.register.school, mApi_create.newSchool);
					mSearchkey.setText(mApi_create.newSchool.getName());

					next();
				}

				break;
			}
			mAdapter.updateHeader();
		}
	};
	/**
	 * Cleared when a nearby request returns no schools and set again only by refresh().
	 */
	private boolean mHasNextPage = true;

	private thisAdapter mAdapter;

	private String mLastRefreshTime = "";

	private Api.schoolListSearch mApi_search;

	static class ViewHolder {
		TextView mName, mAddress;
	}

	/**
	 * Adapter rows are a header, then the mList entries, then a footer. With 3 schools there are 5
	 * rows: 0 is the header, 1 to 3 are schools and 4 is the footer.
	 */
	class thisAdapter extends BaseAdapter {
		private View mBottomer;
		private View mHeader;

		public thisAdapter() {
			mBottomer = mInflater.inflate(R.layout.xiaoqu_bottomer, null);

			initBottomer();

			mHeader = mInflater.inflate(R.layout.xiaoqu_header, null);

			initHeader();

		}

		private void initHeader() {
			LinearLayout groupchat = (LinearLayout) mHeader
					.findViewById(R.id.groupchat);

			groupchat.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getmDialogForSearch().show();
				}
			});
		}

		@Override
		public int getCount() {
			// The two extra rows are the header and footer, so an empty list still gives a count
			// of 2.
			return mList.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			// The marker strings "header bar" and "bottom bar" are what getView checks to tell
			// these rows from schools.
			return position == 0 ? "header bar" : (position == mList.size() + 1 ? "bottom bar"
					: mList.get(position - 1));
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Header and footer are inflated fresh on each call and replace mHeader and mBottomer, so
		 * updateHeader acts on the newest footer. Only school rows reuse convertView, through the
		 * ViewHolder tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rst = null;
			Object item = getItem(position);
			if (item instanceof String) {
				if (item.toString().equals("bottom bar")) {
					// get bottom bar
					mBottomer = mInflater.inflate(R.layout.xiaoqu_bottomer,
							null);

					initBottomer();

					rst = mBottomer;
				} else if (item.toString().equals("header bar")) {
					// get header bar
					mHeader = mInflater.inflate(R.layout.xiaoqu_header, null);

					initHeader();

					rst = mHeader;
				}
			} else if (item instanceof School) {
				// get school

				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(R.layout.scholl_item, null);

					init(convertView, m);

					convertView.setTag(m);
				} else {
					// A recycled view may be a header or footer with no ViewHolder tag; in that
					// case a new school row is inflated instead.
					Object obj = convertView.getTag();
					if (obj instanceof ViewHolder) {
						m = (ViewHolder) obj;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(R.layout.scholl_item,
								null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}

				if (m != null) {
					School school = (School) item;
					handleItem(m, school);
				}

				rst = convertView;
			}
			return rst;
		}

		/**
		 * The address line is hidden when empty, so rows without an address show only the name.
		 */
		private void handleItem(ViewHolder m, School school) {
			{
				String name = school.getName();
				m.mName.setText(name);
				String address = school.getAddress();

				if (!TextUtils.isEmpty(address)) {
					m.mAddress.setVisibility(View.VISIBLE);
					m.mAddress.setText(address);
				} else {
					m.mAddress.setVisibility(View.GONE);
				}
			}
		}

		private void init(View convertView, ViewHolder m) {
			m.mName = (TextView) convertView.findViewById(R.id.tv_villagename);
			m.mAddress = (TextView) convertView.findViewById(R.id.tv_villageaddress);
		}

		/**
		 * Works on whichever footer view is current. tv0 and tv1 open the search dialog, and tv2
		 * starts the create flow.
		 */
		private void initBottomer() {
			TextView tv0 = (TextView) mBottomer.findViewById(R.id.tv_0);
			TextView tv1 = (TextView) mBottomer.findViewById(R.id.tv_1);
			TextView tv2 = (TextView) mBottomer.findViewById(R.id.tv_2);
			LinearLayout llPanel = (LinearLayout) mBottomer
					.findViewById(R.id.ll_1);

			// mCurrentState starts at 0, which is STATE_GETDATA, so the footer starts in nearby
			// mode.
			switch (mCurrentState) {
			case STATE_GETDATA:
				tv0.setVisibility(android.view.View.VISIBLE);
				llPanel.setVisibility(android.view.View.GONE);
				break;
			case STATE_SEARCH:
				tv0.setVisibility(android.view.View.GONE);
				llPanel.setVisibility(android.view.View.VISIBLE);
				break;
			}

			// setFlags replaces the paint's whole flag set, leaving underline as its only flag.
			tv0.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG); // 下划线
			tv1.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG); // 下划线
			tv2.getPaint().setFlags(TextPaint.UNDERLINE_TEXT_FLAG); // 下划线

			tv0.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getmDialogForSearch().show();
				}
			});
			tv1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getmDialogForSearch().show();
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
		 * Called after every handler message to apply the current mode to the footer.
		 */
		public void updateHeader() {
			initBottomer();
		}
	}

	private Api.nearSchoolGet mApi;

	/**
	 * Backing list read by the adapter and the row click listener, and changed only by mHandler.
	 */
	private List<School> mList = new ArrayList<School>();

	private boolean mRefresh = false;

	private String mUrl = "/qinqin/nearSchoolGet";
	private String mUrlCreate = "/qinqin/schoolAdd";
	private String mUrlSearch = "/qinqin/schoolListSearch";

	/**
	 * Holds STATE_GETDATA or STATE_SEARCH and decides which footer controls are visible.
	 */
	private int mCurrentState = 0;

	private static final int STATE_GETDATA = 0;
	private static final int STATE_SEARCH = 1;
	private Village mCurrentVillage;

	private EmotionProvider mEmojiResProvider;

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("选择居住小区");
	}

	/**
	 * The dialog is built once and reused. Its positive button ignores empty input; otherwise it
	 * saves the word to mCurrentSearchWord and searches for it.
	 */
	private AlertDialog getmDialogForSearch() {
		if (mDialogForSearch == null) {
			mDialogForSearch = new AlertDialog.Builder(this)
					.setTitle("输入您的小区名称").setView(getmViewForSearchDialog())

					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							

							EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);

							Editable editable = mInput.getText();

							if (editable != null && editable.toString().length() > 0) {
								String word = mInput.getText() == null ? "" : mInput.getText().toString();
								mCurrentSearchWord = word;
								search(mCurrentSearchWord);
							}

						}

					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();

		}
		return mDialogForSearch;
	}

	/**
	 * The view is inflated only once. Each call still reloads the city label from register.city,
	 * defaulting to "深圳", sets the click listener again and writes mCurrentSearchWord into the
	 * input. Because onResume calls it, coming back from CityActivity refreshes the label and
	 * restores the typed word.
	 */
	private View getmViewForSearchDialog() {
		if (mViewForSearchDialog == null) {
			mViewForSearchDialog = mInflater.inflate(
					R.layout.alert_dialog_search_community_2, null);
		}

		final EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);

		TextView city = (TextView) mViewForSearchDialog.findViewById(R.id.textView2);
		
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		
		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(PoiRegisterXiaoquActivity.this, CityActivity.class);
				startActivity(intent);
				// Saves the typed word before leaving, so the onResume call can put it back into
				// the input.
				mCurrentSearchWord = mInput.getText() == null ? "" : mInput.getText().toString();
			}
		});

		mInput.setText(mCurrentSearchWord);
		
		return mViewForSearchDialog;
	}

	/**
	 * pageNo is not used; clearing mRefresh makes after_getData append the results instead of
	 * replacing the list.
	 */
	public void more(int pageNo) {
		mRefresh = false;

		getData();
	}

	/**
	 * Picks the next screen from mUser in the base activity: UploadHeaderActivity when it is set,
	 * SuperMarketSelectCoversation otherwise.
	 */
	private void next() {
		if (mUser != null) {
			Intent intent = new Intent();
			intent.setClass(this, UploadHeaderActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, SuperMarketSelectCoversation.class);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are only logged; only REQUEST_CREATE is handled, reading a
		// Village from the VILLAGE extra.
		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case REQUEST_CREATE:
				Serializable obj = data.getSerializableExtra(VILLAGE);

				// instanceof is already false for null, so a missing extra skips the create.
				if (obj != null && obj instanceof Village) {
					mCurrentVillage = (Village) obj;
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

	@Override
	public void onClick(View v) {

		// The create and search buttons share this handler and are told apart by identity.
		if (v == mCreate) {

			createNewXiaoqu();

		} else if (v == mSearch) {
			// 发起搜索
			Editable city = mCity.getText();
			Editable village = mSearchkey.getText();

			if (city != null && village != null) {
				if (city != null && village != null) {
					String c = city.toString();
					String searchName = village.toString();
					// Both the city and the community name must be non-empty. The spinner is shown
					// and the keyboard hidden before the search is sent.
					if (!TextUtils.isEmpty(c)
							&& !TextUtils.isEmpty(searchName)) {
						mProgress.setVisibility(View.VISIBLE);
						mInputManager.hideSoftInputFromWindow(
								mSearchkey.getWindowToken(), 0);
						search(searchName);
					} else {
						Toast.makeText(getApplicationContext(), "请输入城市和小区",
								0).show();
					}
				}
			} else {
				if (city == null) {
					Toast.makeText(getApplicationContext(), "请输入城市名称", 0).show();
				}
				if (village == null) {
					Toast.makeText(getApplicationContext(), "请输入小区名称", 0).show();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 开启定位
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();

		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);

		//init
		mAdapter = new thisAdapter();
		// Pull-to-load is turned off here, so loading more depends on onLoadMore being called in
		// some other way.
		mListView.setPullLoadEnable(false);
		
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		mSearch.setOnClickListener(this);

		// The city index is needed by getCityId, which runs only on a search or create.
		mIndex = Var.getallcityGet(getApplicationContext());
		
		mCreate.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * Ends the refresh and load-more animations, stamps the refresh time in the "MM/dd/yy h:mmaa"
	 * pattern and hides the spinner.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);

		mProgress.setVisibility(View.GONE);

		if (mList.size() > 0) {
			int position = mList.size() - 1;
		}
		// The label is changed only when there is no next page; refresh() sets it back to "查看更多".
		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	@Override
	public void onLoadMore() {
		// When there is no next page, only onLoad runs, which stops the loading spinner without a
		// new request.
		if (mHasNextPage) {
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
		// 刷新
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the dialog view so the label and input pick up changes made while the activity
		// was away.
		getmViewForSearchDialog();
		// The city chosen in CityActivity is the one the search asks for.
		mCity.setText(Var.opt(Var.register.city, mCity.getText()).toString());
	}

	/**
	 * Sets replace mode and resets the page flag and label before loading nearby communities
	 * again.
	 */
	public void refresh() {
		mRefresh = true;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");

		getData();
	}

	/**
	 * Searches by name within the city's id; an unmatched city still sends an empty cityid. The
	 * spinner is shown on start and hidden on finish whatever the result.
	 */
	public void search(String communityName) {
		RequestParams params = new RequestParams();
		String cityid = getCityId();

		params.put("cityid", cityid);
		params.put("name", communityName);
		params.put("searchtype", "name");

		RestClient.get(getApplicationContext(), mUrlSearch, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi_search = Api.get_schoolListSearch(content);

							if (mApi_search.result == 1) {
								mHandler.sendEmptyMessage(after_search);
							} else if (mApi_search.result == -1) {
								Toast.makeText(getApplicationContext(),
										mApi_search.msg, 0).show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_search.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败", 0)
									.show();
						}
					}
				});

	}

	protected void setTips(String string) {
		mHeaderTips.setText(string);
	}

	/**
	 * Extra key under which PoiSearchXiaoquActivity returns the chosen Village.
	 */
	public static final String VILLAGE = "village";
	OnItemClickListener onItemClickListener=new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The click position is taken as two past the list index, so with 3 schools positions
			// 2 to 4 select mList entries 0 to 2; every other position is skipped.
			if (position >= 2 && position - 2 < mList.size()) {
				School school = mList.get(position - 2);
				Var.put(Var.register.school, school);
				next();
			}
		}
	};
}

/*
 * Lets the user search for a community by city name and keyword through Baidu POI search, then
 * returns the picked entry to the caller as a Village extra with RESULT_OK. onCreate starts a
 * Baidu location client whose first fix that carries a city pre-fills the city field, and it
 * registers this activity as the POI search listener. A tap on the search button checks both
 * fields and sends a city search for page load_Index. onGetPoiResult replaces the list contents
 * with the converted results and installs a new adapter. Tapping either a list item or a row's
 * layout ends the activity with the chosen Village.
 */
package cn.melraro.nb.activityv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.contact.ContactListAdapter;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Village;
import cn.melraro.nb.view.FriendsContactListView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_poisearch)
public class PoiSearchXiaoquActivity extends BaseActivity implements
		OnGetPoiSearchResultListener, View.OnClickListener {
	private static final String TAG = "PoiSearchXiaoquActivity";
	public static final String VILLAGE = "village";
	@InjectView(R.id.city)
	EditText mCity;
	@InjectView(R.id.searchkey)
	EditText mSearchkey;
	@InjectView(R.id.search)
	Button mSearch;
	@InjectView(R.id.friends_contact_list)
	FriendsContactListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	private InputMethodManager mInputManager;

	/**
	 * Holds only Village objects, because onGetPoiResult fills it from userToFriends; the click
	 * handlers depend on that when they cast.
	 */
	private List<ContactItemInterface> mContactList = new ArrayList<ContactItemInterface>();
	private int LAYOUT_frienditem = R.layout.village_item;
	private thisAdapter mAdapter;

	public LocationClient mLocationClient = null;
	/**
	 * Cleared after the first fix with a non-empty city, so later fixes every second never
	 * overwrite a city the user has typed.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	public MyLocationListenner myListener = new MyLocationListenner();
	BitmapDescriptor mCurrentMarker;
	private String mKeyWord;
	private int load_Index = 0;
	LocationClient mLocClient;
	public static final String KEYWORD = "KEYWORD";

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		if (!TextUtils.isEmpty(getmKeyWord())) {
			setActionBarCustomTitle("新建小区");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The keyword extra is read before super.onCreate, so setActionBarCustormView sees it if
		// it runs during the base setup and then switches the title for a keyword search.
		setmKeyWord(getIntent().getStringExtra(KEYWORD));
		super.onCreate(savedInstanceState);
		Var.put(Var.login.forgetpassword, false);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Scan span in milliseconds. Here it is 1000, so a fix arrives about every second while
		// the client runs; only the first fix that carries a city fills mCity.
		option.setScanSpan(1000);// 定位频次：每隔1单位主动定位一次
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		// The client keeps running until onDestroy stops it.
		mLocClient.start();

		// 初始化搜索模块，注册搜索事件监听
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		initViewAndEvent();
	}

	private void initViewAndEvent() {
		mListView.setFastScrollEnabled(true);
		// Set onclick listener for the list view
		mListView.setOnItemClickListener(onItemClickListener);
		mSearch.setOnClickListener(this);
		// Shows the keyword passed in the intent, or leaves the field empty if there was none.
		mSearchkey.setText(mKeyWord);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Returns early on a null fix, so a missing location never touches the city field.
			if (location == null) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			LatLng cenpt = new LatLng(location.getLatitude(),
					location.getLongitude());

			if (isFirstLoc && !TextUtils.isEmpty(location.getCity())) {
				isFirstLoc = false;
				mCity.setText(location.getCity());
			}
			Trace.sysout("坐标：" + cenpt.toString());
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	// Listener for item click
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// The position indexes mContactList directly, which matches the adapter because both
			// are built from the same list in onGetPoiResult.
			Village friend = (Village) mContactList.get(position);
			Intent intent = new Intent();
			intent.putExtra(VILLAGE, friend);
			PoiSearchXiaoquActivity.this.setResult(Activity.RESULT_OK, intent);
			PoiSearchXiaoquActivity.this.finish();
		}
	};

	/**
	 * 查询小区
	 */
	private PoiSearch mPoiSearch = null;

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Only hides the progress bar and shows a toast; a detail result never changes the list.
		mProgress.setVisibility(View.GONE);
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(PoiSearchXiaoquActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					PoiSearchXiaoquActivity.this,
					result.getName() + ": "
							+ result.getAddress(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {

		mProgress.setVisibility(View.GONE);
		// A null result or RESULT_NOT_FOUND ends here with a toast, and the list keeps its
		// previous rows.
		if (result == null
				|| result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {

			Toast.makeText(PoiSearchXiaoquActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {

			// 获取POI检索结果
			List<PoiInfo> list = result.getAllPoi();
			List<Village> myFriends = userToFriends(list);
			// The old rows are cleared before adding new ones: a search that returns 3 POIs after
			// one that returned 10 shows exactly 3 rows.
			mContactList.clear();
			mContactList.addAll(myFriends);
			// A new adapter is built for each successful search and stored through setAdapter
			// before the list view is pointed at it.
			mAdapter = new thisAdapter(getApplicationContext(),
					LAYOUT_frienditem, mContactList);
			setAdapter(mAdapter);

			mListView.setAdapter(PoiSearchXiaoquActivity.this.getAdapter());
			getAdapter().notifyDataSetChanged();
			mProgress.setVisibility(View.GONE);

		}

		// An ambiguous keyword gets the same not-found toast. Any other error code only hides the
		// progress bar.
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

			Toast.makeText(PoiSearchXiaoquActivity.this, "抱歉，未找到结果",
					Toast.LENGTH_SHORT).show();

		}
	}

	private List<Village> userToFriends(List<PoiInfo> list) {
		// Keeps the POI order one-to-one, so row i is the Village built from POI i, and logs each
		// converted entry.
		List<Village> myFriends = new ArrayList<Village>(list.size());
		for (int i = 0; i < list.size(); i++) {
			Village friend = Village.poiInfoToVillage(list.get(i));
			myFriends.add(friend);
			Trace.sysout(TAG, friend.getName() + ":" + friend.getLatitude()
					+ "," + friend.getLongitude() + "," + friend.getAddress()
					+ "," + friend.getCity());
		}
		return myFriends;
	}

	/**
	 * Binds each Village's name and address into a row of village_item; the section header view
	 * comes from sectionTextView.
	 */
	public class thisAdapter extends ContactListAdapter {
		private Context context;

		public thisAdapter(Context _context, int _resource,
				List<ContactItemInterface> _items) {

			super(_context, _resource, _items);
			context = _context;
		}

		public int getCount() {
			return super.getCount();
		}

		@Override
		public void populateDataForRow(View parentView,
				ContactItemInterface value, int position) {
			final Village friend = (Village) value;
			TextView name = (TextView) parentView
					.findViewById(R.id.tv_villagename);
			TextView address = (TextView) parentView
					.findViewById(R.id.tv_villageaddress);
			RelativeLayout rl_village_item = (RelativeLayout) parentView
					.findViewById(R.id.rl_village_item);
			name.setText(friend.getName());
			address.setText(friend.getAddress());
			// The row layout handles taps itself and returns the same result as
			// onItemClickListener, so either tap path closes the screen with that Village.
			rl_village_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra(VILLAGE, friend);
					PoiSearchXiaoquActivity.this.setResult(Activity.RESULT_OK,
							intent);
					PoiSearchXiaoquActivity.this.finish();

				}
			});
		};

		public TextView getSectionTextView(View rowView) {
			TextView sectionView = (TextView) rowView
					.findViewById(R.id.sectionTextView);
			return sectionView;
		}
	}

	public thisAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(thisAdapter adapter) {
		this.mAdapter = adapter;
	}

	@Override
	public void onClick(View v) {
		if (v == mSearch) {
			Editable mCityEdit = mCity.getText();
			Editable mSearchkeyEdit = mSearchkey.getText();
			// Rejects a missing Editable with a toast for each missing field; an empty field is
			// rejected further down.
			if (mCityEdit == null || mSearchkeyEdit == null) {
				if (mCityEdit == null) {
					Toast.makeText(getApplicationContext(), "请输入城市名称",
							Toast.LENGTH_SHORT).show();
				}
				if (mSearchkeyEdit == null) {
					Toast.makeText(getApplicationContext(), "请输入小区名称",
							Toast.LENGTH_SHORT).show();
				}

				return;
			}
			if (mCityEdit != null && mSearchkeyEdit != null) {
				String city = mCityEdit.toString();
				String searchkey = mSearchkeyEdit.toString();
				// The keyword is stored before the empty check, so getmKeyWord holds the typed
				// text even when the search is rejected.
				setmKeyWord(searchkey);
				if (TextUtils.isEmpty(city) || TextUtils.isEmpty(searchkey)) {
					Toast.makeText(getApplicationContext(), "请输入城市和小区",
							Toast.LENGTH_SHORT).show();
					return;
				}
				mProgress.setVisibility(View.VISIBLE);
				// load_Index is 0 in this class, so each search asks for the first page of
				// results; the reply comes back through onGetPoiResult.
				mPoiSearch
						.searchInCity((new PoiCitySearchOption()).city(city)
								.keyword(getmKeyWord()).pageNum(load_Index));
				// The keyboard is hidden only after a request is actually sent, so it stays open
				// when a field is empty.
				mInputManager.hideSoftInputFromWindow(
						mSearchkey.getWindowToken(), 0);
			}
		}
	}

	private String getmKeyWord() {
		return mKeyWord;
	}

	private void setmKeyWord(String mKeyWord) {
		this.mKeyWord = mKeyWord;
	}

}

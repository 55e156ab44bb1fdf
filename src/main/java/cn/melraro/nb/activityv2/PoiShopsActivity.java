/*
 * Lets the user pick a shop and then registers that choice with the server before moving on. The
 * shop can come from the nearby shops the server returns, from a keyword search, or from a
 * typed-in entry. Each RestClient callback stores its parsed response in a field and posts a
 * message code to mHandler, which changes mList or mListCategories on the main thread and notifies
 * the adapters. A keyword search runs in two stages: a Baidu nearby POI search fills mList with
 * Village rows, then a server search for the same word puts its Shop rows in front of them.
 * Tapping a row, or confirming the create dialog, fills mCurrentVillage and calls create(); on
 * success the new shop goes to ContentProductionManager.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import cn.melraro.nb.data.Var;
import cn.melraro.nb.data.Village;
import cn.melraro.nb.data.poi.PoiCategory;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.ContentProductionManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.actionbarsherlock.view.Menu;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_poishops)
public class PoiShopsActivity extends BaseActivity implements OnClickListener, IXListViewListener, OnGetSuggestionResultListener,
		OnGetPoiSearchResultListener {

	public static final String VILLAGE = "village";

	public static final String KEYWORD = "KEYWORD";

	private static final String TAG = "PoiShopsActivity";

	/**
	 * Message codes posted to mHandler by the request callbacks; each one selects a branch of
	 * handleMessage.
	 */
	protected static final int after_getData = 101;

	protected static final int after_create = 201;
	protected static final int after_createshop = 301;
	protected static final int REQUEST_CREATE = 1200;
	protected static final int _0x01 = 1000;
	protected static final int after_search = 111;
	protected static final int after_getData_keys = 801;
	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.lv_category)
	XListView mListViewCategory;
	
	@InjectView(R.id.editText1)
	AutoCompleteTextView mAutoCompleteTextViewForSearch;

	@InjectView(R.id.uikit_searchbtn)
	Button mSearchButton;

	@InjectView(R.id.create)
	Button mCreate;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.tv_headertips)
	TextView mHeaderTips;

	@InjectView(R.id.ll_category)
	LinearLayout mCategoryPanel;

	@InjectView(R.id.ll_createpanel)
	LinearLayout mCreatePanel;

	/**
	 * mAdapter renders mList plus a bottom bar row, while mAdapterKeys renders mListCategories as
	 * rows of category buttons.
	 */
	private thisAdapter mAdapter;
	private thisAdapter2 mAdapterKeys;

	/**
	 * Shared keyword. It is set by typing, by tapping a suggestion or category button, or by the
	 * create dialog, and read by poiSearch, the suggestion highlighter and the dialog prefill.
	 */
	private String mCurrentSearchWord = "";

	/**
	 * Checked by onLoadMore and onLoad; when false, load-more only closes the spinner and shows
	 * the no-more text.
	 */
	private boolean mHasNextPage = true;

	private String mLastRefreshTime = "";
	/**
	 * Holds both Shop rows from the server and Village rows from Baidu POI results, so the row
	 * binding and the item click both check the runtime type.
	 */
	private List<Serializable> mList = new ArrayList<Serializable>();
	private List<PoiCategory> mListCategories = new ArrayList<PoiCategory>();

	private PoiSearch mPoiSearch = null;

	/**
	 * When true, the next after_getData message clears mList before adding; more() sets it false
	 * so a new batch is appended instead.
	 */
	private boolean mRefresh = false;
	/**
	 * Same role as mRefresh, but for the category list.
	 */
	protected boolean mRefreshKeys = true;

	private SuggestionSearch mSuggestionSearch = null;
	/**
	 * Request type sent by getData; search() sends a different type to the same mUrl.
	 */
	private String mType = Api.EnumnearShopGet.shopNearMySchool.toString();
	private String mUrl = "/qinqin/nearShopGetLogined";
	private String mUrl_ShopsSearchKeys = "/qinqin/ShopsSearchKeys";
	private String mUrl_ShopAdd = "/qinqin/ShopAdd";
	/**
	 * Runs on the main thread, so the RestClient callbacks only store results and post a code
	 * here. All list changes and adapter notifications happen in these branches.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			int what = msg.what;
			switch (what) {
			case after_getData:

				if (mApi != null) {

					mHeaderTips.setText("附近的店铺");
					if (mRefresh) {
						mList.clear();
					}
					// The batch is added after the optional clear, so a load-more batch ends up
					// below the rows already shown.
					mList.addAll(mApi.shops);
					mAdapter.notifyDataSetChanged();
					onLoad();
				}

				break;

			case after_search:

				if (mApi != null) {
					List<Shop> schoolList = mApi.shops;
					if (schoolList == null) {
						schoolList = new ArrayList<Shop>();
					}
					mHeaderTips.setText("搜索结果");
					mRefresh = true;
					// Shop rows go to index 0, in front of the Village rows that onGetPoiResult
					// already put in mList. For example, 2 server shops and 5 POIs give 7 rows,
					// with the shops first.
					mList.addAll(0, schoolList);
					mAdapter.notifyDataSetChanged();
					onLoad();

					// Search results replace the category panel; the back key in onKeyDown brings
					// it back.
					mCategoryPanel.setVisibility(View.GONE);
				}

				break;

			case after_getData_keys:

				// Success path: fresh categories from getPoiKeysData replace or extend the list.
				// It returns instead of breaking, so the updateHeader call at the end is skipped
				// for this case only.
				if (mApi_PoiCategories != null && mApi_PoiCategories.keys != null && mApi_PoiCategories.keys.size() > 0) {
					if (mRefreshKeys) {
						mListCategories.clear();
					}
					mListCategories.addAll(mApi_PoiCategories.keys);
					mAdapterKeys.notifyDataSetChanged();
					mListViewCategory.stopRefresh();
					mListViewCategory.setRefreshTime(DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString());
					mProgress.setVisibility(View.GONE);
					return;
				} else {
					// fall back to the cached categories
					String poikeys = Tools.file.getStr(PoiShopsActivity.this, "poikeys.json");
					if (!TextUtils.isEmpty(poikeys)) {
						Gson gson = new Gson();
						// The cached text is parsed into the same PoiCategories shape the server
						// returns.
						mPoiCategories = gson.fromJson(poikeys, Api.PoiCategories.class);
					}

					if (mPoiCategories != null && mPoiCategories.keys != null) {
						// The field is reassigned rather than filled. The adapter still shows the
						// new list, because thisAdapter2 reads mListCategories on every call.
						mListCategories = mPoiCategories.keys;
					}
					mAdapterKeys.notifyDataSetChanged();
					mListViewCategory.stopRefresh();
				}

				break;

			case after_create:

				// Stores the created school in Var.register before advancing with next().
				if (mApi_create != null && mApi_create.newSchool != null) {
					Toast.makeText(getApplicationContext(), mApi_create.msg, Toast.LENGTH_SHORT).show();
					Var.put(Var.register.school, mApi_create.newSchool);
					next();
				}

				break;

			case after_createshop:

				if (mApi_ShopAdd != null && mApi_ShopAdd.newshop != null) {
					Toast.makeText(getApplicationContext(), mApi_ShopAdd.msg, Toast.LENGTH_SHORT).show();
					// The new shop becomes the current one in ContentProductionManager before
					// next() hands off.
					mManagerContentProduction.setCurrentSchool(mApi_ShopAdd.newshop);
					next();
				}

				break;

			}

			// Rebinds the bottom bar after every message except a successful category load, which
			// returned early.
			mAdapter.updateHeader();
		};
	};
	/**
	 * Parsed responses are kept in fields so that mHandler can read them after a callback posts
	 * its code.
	 */
	private Api.ShopAdd mApi_ShopAdd;
	private Api.PoiCategories mApi_PoiCategories;
	/**
	 * Categories read from the cached file; used only on the fallback path of after_getData_keys.
	 */
	private Api.PoiCategories mPoiCategories;

	private Api.nearShopGet mApi;
	/**
	 * Built once by getmDialogForCreate and reused every time the dialog is opened.
	 */
	private AlertDialog mDialogForCreate;
	/**
	 * The shop to register. It is set from a tapped row or from the create dialog, then read by
	 * create().
	 */
	private Village mCurrentVillage;
	private LayoutInflater mInflater;

	private View mViewForCreateDialog;

	private InputMethodManager mInputManager;

	/**
	 * Sends mCurrentVillage to the shop-add endpoint. A result of 1 posts after_createshop, any
	 * other result toasts the server message, and an empty body toasts a failure. A Village built
	 * by the create dialog has only name and address set, so the other parameters carry whatever
	 * Village holds by default.
	 */
	public void create() {

		RequestParams params = new RequestParams();
		String shopName = mCurrentVillage.getName();
		String shopAddress = mCurrentVillage.getAddress();
		long shopid = mCurrentVillage.getShopid();
		// A non-zero shopid marks a row copied from a server Shop, so the request names that shop.
		// Baidu and typed entries leave it at 0, and the parameter is omitted.
		if (shopid != 0) {
			params.put("shopid", String.valueOf(shopid));
		}
		params.put("shopname", shopName);
		params.put("shopaddress", shopAddress);
		params.put("longitude", String.valueOf(mCurrentVillage.getLongitude()));
		params.put("latitude", String.valueOf(mCurrentVillage.getLatitude()));
		params.put("phoneNum", mCurrentVillage.getPhoneNum());
		params.put("postCode", mCurrentVillage.getPostCode());
		params.put("poitype", String.valueOf(mCurrentVillage.getType()));
		params.put("baidu_uid", mCurrentVillage.getUid());
		params.put("baidu_hasCaterDetails", String.valueOf(mCurrentVillage.isHasCaterDetails()));
		params.put("baidu_isPano", String.valueOf(mCurrentVillage.isPano()));
		params.put("city", mCurrentVillage.getCity());

		// onStart and onFinish show and hide the progress bar around the request.
		RestClient.get(getApplicationContext(), mUrl_ShopAdd, params, new AsyncHttpResponseHandler() {

			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String arg0) {

				Trace.sysout(arg0);
				if (!TextUtils.isEmpty(arg0)) {
					mApi_ShopAdd = Api.get_ShopAdd(arg0);

					if (mApi_ShopAdd.result == 1) {
						mHandler.sendEmptyMessage(after_createshop);
					} else {
						Toast.makeText(PoiShopsActivity.this, mApi_ShopAdd.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PoiShopsActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	private void createNewShop() {
		// 包含一个表单的对话框
		getmDialogForCreate().show();
	}

	public void getKeys() {
		new Gson();
	}

	/**
	 * Fetches the category list for the category panel. The handler message is posted from
	 * onFinish, which loopj calls after onSuccess, so after_getData_keys sees the freshly parsed
	 * mApi_PoiCategories. onFailure also posts it, so a failed request reaches the cached-file
	 * fallback.
	 */
	public void getPoiKeysData() {

		RequestParams params = new RequestParams();

		RestClient.get(getApplicationContext(), mUrl_ShopsSearchKeys, params, new AsyncHttpResponseHandler() {

			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);

				mHandler.sendEmptyMessage(after_getData_keys);
			}

			@Override
			public void onFailure(Throwable arg0) {
				mHandler.sendEmptyMessage(after_getData_keys);
			}

			@Override
			public void onSuccess(String arg0) {

				Trace.sysout(arg0);

				if (!TextUtils.isEmpty(arg0)) {
					mApi_PoiCategories = Api.get_PoiCategories(arg0);

					// A non-1 result still leaves mApi_PoiCategories set. The handler decides by
					// whether keys is non-empty, not by this code.
					if (mApi_PoiCategories.result != 1) {
						Toast.makeText(PoiShopsActivity.this, mApi_PoiCategories.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PoiShopsActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Loads one batch of shops of type mType near mLng/mLat, with limit and distance taken from
	 * Var.register. Whether the batch replaces or extends mList depends on mRefresh, which
	 * refresh() or more() set before calling. onFinish runs onLoad, so the pull spinners stop even
	 * when the request fails.
	 */
	public void getData() {

		RequestParams params = new RequestParams();

		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);

		params.put("lng", String.valueOf(mLng));
		params.put("lat", String.valueOf(mLat));

		String type = mType.toString();

		params.put("type", type);

		RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {

			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
				onLoad();
			}

			@Override
			public void onSuccess(String arg0) {

				Trace.sysout(arg0);

				if (!TextUtils.isEmpty(arg0)) {
					mApi = Api.get_nearShopGet(arg0);

					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
					} else {
						Toast.makeText(PoiShopsActivity.this, mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PoiShopsActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Builds the create dialog once. The confirm button needs a non-empty name and address and
	 * toasts the missing one otherwise. On success it stores the name in mCurrentSearchWord,
	 * builds a fresh Village from the two fields and calls create().
	 */
	private AlertDialog getmDialogForCreate() {
		if (mDialogForCreate == null) {
			mDialogForCreate = new AlertDialog.Builder(this).setTitle("输入店铺名称")
					.setView(getmViewForCreateDialog())
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							EditText mInput = (EditText) mViewForCreateDialog.findViewById(R.id.editText1);

							EditText mAddress = (EditText) mViewForCreateDialog.findViewById(R.id.editText2);
							Editable editable = mInput.getText();
							if (editable != null && editable.toString().length() > 0) {
								String name = "";
								if (mInput.getText() != null) {
									name = mInput.getText().toString();
								}

								String address = "";

								Editable aditable2 = mAddress.getText();
								if (aditable2 != null && aditable2.toString().length() > 0) {
									if (mAddress.getText() != null) {
										address = mAddress.getText().toString();
									}
								} else {
									// AlertDialog buttons dismiss the dialog by default, so it
									// also closes after this toast. Reopening keeps the typed text
									// because the same dialog and view are reused.
									Toast.makeText(getApplicationContext(), "亲，地址必填", Toast.LENGTH_SHORT).show();
									return;
								}
								
								// Saved so that a later poiSearch uses the typed name.
								mCurrentSearchWord = name;
								mCurrentVillage = new Village();
								mCurrentVillage.setName(mCurrentSearchWord);
								mCurrentVillage.setAddress(address);
								create();

							} else {
								Toast.makeText(getApplicationContext(), "亲，名称必填", Toast.LENGTH_SHORT).show();
							}

						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}

		return mDialogForCreate;
	}

	/**
	 * Inflates the dialog body once. It sets the city label from Var.register.city, with the
	 * literal as default, and prefills the name field with mCurrentSearchWord. It is called only
	 * while getmDialogForCreate first builds the dialog.
	 */
	private View getmViewForCreateDialog() {
		if (mViewForCreateDialog == null) {
			mViewForCreateDialog = mInflater.inflate(R.layout.alert_dialog_create_shop, null);
		}

		final EditText mInput = (EditText) mViewForCreateDialog.findViewById(R.id.editText1);
		TextView city = (TextView) mViewForCreateDialog.findViewById(R.id.textView2);
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PoiShopsActivity.this, CityActivity.class);
				startActivity(intent);
				// Keeps the typed name in mCurrentSearchWord while CityActivity is open.
				mCurrentSearchWord = mInput.getText() == null ? "" : mInput.getText().toString();
			}
		});

		mInput.setText(mCurrentSearchWord);

		return mViewForCreateDialog;
	}

	/**
	 * pageNo is not read. Appending relies only on mRefresh being false when the next
	 * after_getData arrives.
	 */
	public void more(int pageNo) {

		mRefresh = false;
		getData();
	}

	/**
	 * 进入下一个步骤
	 */
	private void next() {
		// Passes an empty Intent. The chosen shop travels through the ContentProductionManager
		// state set in after_createshop, not through extras.
		mManagerContentProduction.onShopSelected(this, new Intent());
	}

	public void onClick(View v) {

		if (v == mSearchButton) {
			poiSearch();
		} else if (v == mCreate) {
			createNewShop();
		}
	}

	/**
	 * Uses the user's school coordinates, falling back to the user's own position when either
	 * school coordinate is exactly 0. For example, a school at (22.5, 0) counts as unset, so the
	 * user's location is used.
	 */
	private LatLng getLatLng() {
		LatLng mLatLng = new LatLng(//
				mUser.getMySchool().getLat(),//
				mUser.getMySchool().getLng());

		if (mLatLng.latitude == 0 || mLatLng.longitude == 0) {
			mLatLng = new LatLng(//
					mUser.getLat(),//
					mUser.getLng());
		}
		return mLatLng;
	}

	/**
	 * 开始poi搜索
	 */
	private void poiSearch() {
		// The list is cleared and shown before the keyword is checked, so an empty keyword still
		// leaves an empty list on screen.
		mList.clear();
		mAdapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);

		String keyword = mCurrentSearchWord;
		if (TextUtils.isEmpty(keyword)) {
			Toast.makeText(getApplicationContext(), "请输入搜索关键词", Toast.LENGTH_SHORT).show();
		} else {
			// Writing the keyword back into the search box fires mWatcher, which also requests
			// suggestions for it.
			mAutoCompleteTextViewForSearch.setText(mCurrentSearchWord);
			PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
			poiNearbySearchOption.keyword(keyword);

			LatLng mLatLng = getLatLng();
			poiNearbySearchOption.location(mLatLng);

			// Only one page of up to 50 POIs is requested; no later page is fetched in this class.
			poiNearbySearchOption.pageCapacity(50);
			// $ Page start with 0
			poiNearbySearchOption.pageNum(0);

			/**
			 * 搜索范围，单位米 搜索的相对中心点的范围
			 */
			poiNearbySearchOption.radius(100000);
			mProgress.setVisibility(View.VISIBLE);
			// Results arrive asynchronously in onGetPoiResult, which hides the progress bar again.
			mPoiSearch.searchNearby(poiNearbySearchOption);
			mInputManager.hideSoftInputFromWindow(mAutoCompleteTextViewForSearch.getWindowToken(), 0);
		}

	}

	/**
	 * Order matters here: mInflater must be set before thisAdapter is built, because its
	 * constructor inflates the header and bottom bar. The category list only pulls to refresh,
	 * while the shop list has load-more disabled and its refresh handled by this activity. The
	 * method ends by requesting categories and nearby shops at the same time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mManagerContentProduction = ContentProductionManager.getInstance(this.getApplicationContext());

		mInflater = LayoutInflater.from(this);

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		mListViewCategory.setFastScrollEnabled(true);
		mListViewCategory.setPullLoadEnable(false);
		mListViewCategory.setPullRefreshEnable(true);
		// Pulling the category list sets mRefreshKeys, so the handler clears the old categories
		// before adding.
		mListViewCategory.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				// 来这里刷新
				mRefreshKeys = true;
				getPoiKeysData();
			}

			@Override
			public void onLoadMore() {

			}
		});
		
		
		mAdapterKeys = new thisAdapter2();
		
		mListViewCategory.setAdapter(mAdapterKeys);
		

		// 初始化建议搜索模块，注册建议搜索事件监听
		mSuggestionSearch = SuggestionSearch.newInstance();
		mSuggestionSearch.setOnGetSuggestionResultListener(this);
		
		// 搜索
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		
		
		// Feeds Baidu suggestion keys to the search box dropdown.
		sugAdapter = new SuggestAdapter(this, R.layout.pca_item2);

		mAdapter = new thisAdapter();

		// 绑定
		mCreate.setOnClickListener(this);
		// 绑定
		mSearchButton.setOnClickListener(this);

		mAutoCompleteTextViewForSearch.setAdapter(sugAdapter);
		// Suggestions appear after a single typed character.
		mAutoCompleteTextViewForSearch.setThreshold(1);
		// 这里可以指定化item
		mAutoCompleteTextViewForSearch.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The suggestion row is a TextView, so its text is the chosen keyword, and a tap
				// starts the search straight away.
				TextView tv = ((TextView) view);
				if (tv.getText() != null) {
					String word = tv.getText().toString();
					if (!TextUtils.isEmpty(word)) {
						mCurrentSearchWord = word;
						poiSearch();
					}
				}
			}

		});

		mAutoCompleteTextViewForSearch.addTextChangedListener(mWatcher);

		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		getPoiKeysData();
		getData();
	}

	@Override
	protected void onDestroy() {
		// The Baidu search objects are released before the base class tears down.
		mSuggestionSearch.destroy();
		mPoiSearch.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the action bar whenever the menu is built; the menu itself is left to the base
		// class.
		getSupportActionBar().hide();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only toasts the place's name and address; no list state changes.
	 */
	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// 获取Place详情页检索结果

		mProgress.setVisibility(View.GONE);

		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, result.getName() + ": " + result.getAddress(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null result or RESULT_NOT_FOUND shows the not-found toast, and AMBIGUOUS_KEYWORD shows the
	 * same toast further down. Only NO_ERROR changes mList.
	 */
	@Override
	public void onGetPoiResult(PoiResult result) {
		// 获取POI检索结果

		mProgress.setVisibility(View.GONE);

		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
		}

		if (result == null) {
			return;
		}

		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// The Baidu objects are converted to Village first, because they cannot be cached (see
			// userToFriends).
			List<PoiInfo> list = result.getAllPoi();
			List<Village> myFriends = userToFriends(list);

			// mRefresh is forced to true, so the branch always runs. mList becomes exactly this
			// POI list, then the server search for the same keyword adds its Shop rows in front
			// via after_search. The adapter is not notified here; the view updates when
			// after_search is handled.
			mRefresh = true;

			if (mRefresh) {
				mList.clear();
				mList.addAll(myFriends);

				search(mCurrentSearchWord);
			}

		}

		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {

			Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();

		}

	}

	@Override
	public void onGetSuggestionResult(SuggestionResult res) {
		// Ignored when Baidu returns nothing, so the previous suggestions stay.
		if (res == null || res.getAllSuggestions() == null) {
			return;
		}
		// Keys and SuggestionInfo objects are kept in two parallel lists in the same order;
		// entries with a null key are skipped in both.
		sugAdapter.clear();
		sugAdapter.clearSuggestionInfos();
		for (SuggestionInfo info : res.getAllSuggestions()) {
			if (info.key != null) {
				sugAdapter.add(info.key);
				sugAdapter.addSuggestionInfo(info);
				Trace.sysout(TAG, info.key + " at " + info.district + "。" + info.toString());
			}
		}

		sugAdapter.notifyDataSetChanged();
	}

	/**
	 * Ends both pull states, stamps the refresh time and hides the progress bar. It runs after
	 * every getData request and in the after_getData and after_search branches.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);

		mProgress.setVisibility(View.GONE);

		if (mList.size() > 0) {
			mList.get(mList.size() - 1);

		}

		if (!mHasNextPage) {
			mListView.setLoadMoreText("没有更多了");
		}
	}

	/**
	 * Load-more with no next page only closes the spinner through onLoad.
	 */
	public void onLoadMore() {
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

	public void onRefresh() {

		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Resets the paging state and reloads; mRefresh set to true makes after_getData replace the
	 * list.
	 */
	public void refresh() {
		mRefresh = true;
		mHasNextPage = true;
		mListView.setLoadMoreText("查看更多");
		getData();
	}

	/**
	 * Server-side keyword search near getLatLng(), on the same URL as getData but with the
	 * not-Baidu type. It posts after_search whatever result code comes back, and the handler puts
	 * the returned shops in front of mList. getLatLng() is called twice, once for each coordinate.
	 */
	public void search(String communityName) {

		mRefresh = true;

		RequestParams params = new RequestParams();

		params.put("limit", Var.register.nearShopGetLimit);
		params.put("distance", Var.register.nearShopGetDistance);
		double mLng = getLatLng().longitude;
		double mLat = getLatLng().latitude;

		params.put("lng", String.valueOf(mLng));
		params.put("lat", String.valueOf(mLat));

		String type = Api.EnumnearShopGet.shopSearchNearbyAllNotBaidu.toString();

		params.put("type", type);

		params.put("keyword", communityName);

		RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {

			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String arg0) {

				Trace.sysout(arg0);

				if (!TextUtils.isEmpty(arg0)) {
					mApi = Api.get_nearShopGet(arg0);

					int result = mApi.result;
					mHandler.sendEmptyMessage(after_search);
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		setActionBarCustomTitle("选择店铺");
	}

	/**
	 * XListView puts its header at position 0, so list position n maps to mList index n-1. With 3
	 * rows, for example, taps at positions 1 to 3 pick indexes 0 to 2. Any index outside 0 to
	 * size-1 shows the retry toast.
	 */
	OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

			// Taps at this position are ignored.
			if (position == mList.size() + 2) {

			} else {

				position = position - 1;
				if (position >= 0 && position <= mList.size() - 1) {
					Serializable serializable = mList.get(position);

					if (serializable instanceof Shop) {

						// A server Shop is copied into a new Village. Its int flags map 0 to false
						// and anything else to true, and its id goes into shopid so create() sends
						// it.
						Shop shop = (Shop) serializable;

						mCurrentVillage = new Village();
						mCurrentVillage.setShopid(shop.getId());
						mCurrentVillage.setAddress(shop.getAddress());
						mCurrentVillage.setCity(shop.getCity());
						mCurrentVillage.setHasCaterDetails(shop.getBaidu_hasCaterDetails() == 0 ? false : true);
						mCurrentVillage.setLatitude(shop.getLat());
						mCurrentVillage.setLongitude(shop.getLng());
						mCurrentVillage.setName(shop.getName());
						mCurrentVillage.setPano(shop.getBaidu_isPano() == 0 ? false : true);
						mCurrentVillage.setPhoneNum(shop.getPhoneNum());
						mCurrentVillage.setPostCode(shop.getPostCode());
						mCurrentVillage.setType(shop.getTypeid());
						mCurrentVillage.setUid(shop.getBaidu_uid());

					} else if (serializable instanceof Village) {
						// Baidu results are already Village objects and are used as they are.
						mCurrentVillage = (Village) serializable;
					}

					// 开始创建
					create();
				} else {
					Toast.makeText(getApplicationContext(), "列表读取错误，请下拉刷新重试", Toast.LENGTH_SHORT).show();

				}

			}
		}

	};
	private Api.schoolAdd mApi_create;
	private ContentProductionManager mManagerContentProduction;

	protected void setTips(String tips) {
		mHeaderTips.setText(tips);
	}

	/**
	 * @param list
	 *            内部是baidu的临时对象，不能缓存
	 * @return 转换后的列表
	 */
	private List<Village> userToFriends(List<PoiInfo> list) {
		// The output keeps the input order and size, one Village per PoiInfo.
		List<Village> myFriends = new ArrayList<Village>(list.size());

		// 循环生成
		for (int i2 = 0; i2 < list.size(); i2++) {
			Village friend = Village.poiInfoToVillage(list.get(i2));
			myFriends.add(friend);

			Trace.sysout(TAG, friend.getName() + ":" + friend.getLatitude() + "," + friend.getLongitude() + "," + friend.getAddress() + ","
					+ friend.getCity());
		}
		return myFriends;
	}

	/**
	 * Back while the results list is showing only closes it: pending requests are cancelled if the
	 * progress bar is visible, the category panel returns, and the key is consumed. Other keys,
	 * and back with the list hidden, go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK && mListView.getVisibility() == View.VISIBLE) {
			// 如果listview显示，就不响应back
			mListView.setVisibility(View.GONE);

			if (mProgress.getVisibility() == View.VISIBLE) {
				mProgress.setVisibility(View.GONE);
				RestClient.cancel(getApplicationContext(), true);
			}
			mCategoryPanel.setVisibility(View.VISIBLE);
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * On any non-empty text, records it as mCurrentSearchWord and asks Baidu for suggestions near
	 * getLatLng(). The search uses the school's city or, if that is empty, the user's city.
	 * Clearing the box sends no request and leaves mCurrentSearchWord unchanged.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count) {

			if (cs.length() > 0) {
				String city = mUser.getMySchool().getCityName();
				Trace.sysout(TAG, mUser.toString());
				if (TextUtils.isEmpty(city)) {
					city = mUser.getCityName();
				}

				String keyWord = cs.toString();

				mCurrentSearchWord = keyWord;

				Trace.sysout(TAG, keyWord);
				Trace.sysout(TAG, city);
				mSuggestionSearch.requestSuggestion((new SuggestionSearchOption()).keyword(keyWord).city(city).location(getLatLng()));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private SuggestAdapter sugAdapter = null;

	/**
	 * ArrayAdapter of suggestion keys that also keeps the matching SuggestionInfo objects in the
	 * same order.
	 */
	class SuggestAdapter extends ArrayAdapter<String> {
		private List<SuggestionInfo> mSuggestionInfos = new ArrayList<SuggestionInfo>();
		public SuggestAdapter(Context context, int resource) {
			super(context, resource);
		}

		public void addSuggestionInfo(SuggestionInfo suggestionInfo) {
			mSuggestionInfos.add(suggestionInfo);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only the first occurrence of mCurrentSearchWord is wrapped in an orange font tag.
			// For example, item "coffee shop" with word "fee" becomes "cof", the tagged "fee",
			// then " shop", which EmotionProvider.toHtml renders.
			final View view = super.getView(position, convertView, parent);
			if (view instanceof TextView) {
				final TextView tv = (TextView) view;
				String item = getItem(position);
				StringBuilder htmlString = new StringBuilder();
				if (item.contains(mCurrentSearchWord)) {
					int beginIndex = item.indexOf(mCurrentSearchWord);
					htmlString.append(item.substring(0, beginIndex));
					htmlString.append("<font color='#f68939'>");
					htmlString.append(mCurrentSearchWord);
					htmlString.append("</font>");
					htmlString.append(item.substring(beginIndex + mCurrentSearchWord.length()));
				} else {
					htmlString.append(item);
				}

				tv.setText(EmotionProvider.toHtml(htmlString.toString(), getApplicationContext()));
			}

			return view;
		}

		public void clearSuggestionInfos() {
			this.mSuggestionInfos.clear();
		}
	}

	/**
	 * Caches the row views of near_shop_item so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView mImageDes;
		TextView mName;
		TextView mAddress;
	}

	/**
	 * The same cache for the category rows of scene_list_item.
	 */
	static class ViewHolder2 {
		public ImageView mIcon;
		public FrameLayout mScene_secondary;
		LinearLayout mPrimaryBtn;
		TextView mPrimary;
	}

	/**
	 * Shows mList followed by one extra bottom bar row, whose second link opens the create dialog.
	 */
	class thisAdapter extends BaseAdapter {

		private View mBottomer;
		private View mHeader;

		public thisAdapter() {
			mBottomer = mInflater.inflate(R.layout.shop_bottomer, null);
			mHeader = mInflater.inflate(R.layout.shop_header, null);
			initBottomer();
		}

		@Override
		public int getCount() {
			// bottomer
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {

			// The index just past the last shop is the bottom bar, and the marker string tells
			// getView which layout to build.
			if (position == mList.size()) {
				return "bottom bar";
			} else {
				return mList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object item = getItem(position);
			View result = null;

			if (item instanceof String) {
				if (item.toString().equals("bottom bar")) {
					// The bottom bar is inflated fresh on each bind and its link wired again, so
					// mBottomer always points at the latest copy.
					mBottomer = mInflater.inflate(R.layout.shop_bottomer, null);
					initBottomer();
					result = mBottomer;
				} else if (item.toString().equals("header bar")) {
					mHeader = mInflater.inflate(R.layout.shop_header, null);
					result = mHeader;
				}

			} else if (item instanceof Serializable) {

				ViewHolder viewHolder = null;
				if (convertView == null) {
					viewHolder = new ViewHolder();

					convertView = mInflater.inflate(R.layout.near_shop_item, null);
					init(convertView, viewHolder);
					convertView.setTag(viewHolder);
				} else {
					Object tag = convertView.getTag();

					// A recycled view with any other tag, such as the untagged bottom bar, is not
					// reused; a fresh row is inflated instead.
					if (tag instanceof ViewHolder) {
						viewHolder = (ViewHolder) tag;
					} else {
						viewHolder = new ViewHolder();

						convertView = mInflater.inflate(R.layout.near_shop_item, null);
						init(convertView, viewHolder);
						convertView.setTag(viewHolder);
					}
				}

				if (viewHolder != null) {
					Serializable address = (Serializable) item;
					handleItem(viewHolder, address);
				}

				result = convertView;
			}

			return result;
		}

		/**
		 * Name and address come from either a Shop or a Village. An empty address hides its line,
		 * and the image view is always hidden.
		 */
		private void handleItem(ViewHolder viewHolder, final Serializable item) {

			String name = "";
			String address = "";

			if (item instanceof Shop) {
				name = ((Shop) item).getName();
				address = ((Shop) item).getAddress();
				((Shop) item).getPicurl();
			} else if (item instanceof Village) {
				name = ((Village) item).getName();
				address = ((Village) item).getAddress();
			}

			viewHolder.mName.setText(name);
			
			

			if (!TextUtils.isEmpty(address)) {
				viewHolder.mAddress.setVisibility(View.VISIBLE);
				viewHolder.mAddress.setText(address);
			} else {
				viewHolder.mAddress.setVisibility(View.GONE);
			}
			viewHolder.mImageDes.setVisibility(View.GONE);

		}

		private void init(View convertView, ViewHolder viewHolder) {

			viewHolder.mName = (TextView) convertView.findViewById(R.id.tv_villagename);
			viewHolder.mAddress = (TextView) convertView.findViewById(R.id.tv_villageaddress);
			viewHolder.mImageDes = (ImageView) convertView.findViewById(R.id.iv_des);

		}

		/**
		 * Underlines both links and makes the second one open the create dialog; it works on
		 * whichever view mBottomer currently holds.
		 */
		private void initBottomer() {
			TextView tv_1 = (TextView) mBottomer.findViewById(R.id.tv_1);
			TextView tv_2 = (TextView) mBottomer.findViewById(R.id.tv_2);
			LinearLayout ll_1 = (LinearLayout) mBottomer.findViewById(R.id.ll_1);
			ll_1.setVisibility(View.VISIBLE);
			tv_1.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			tv_2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

			tv_2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNewShop();
				}
			});
		}

		/**
		 * Re-runs initBottomer on the bottom bar; the header view is not touched.
		 */
		public void updateHeader() {
			initBottomer();
		}

	}
	
	/**
	 * Renders mListCategories. Each row has one primary button and up to six secondary buttons,
	 * and tapping any of them searches for its tag text.
	 */
	class thisAdapter2 extends BaseAdapter {
	
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the button's title, set in handleItem, and becomes the search
				// keyword.
				String string = v.getTag().toString();
				mCurrentSearchWord = string;
				poiSearch();
			}
		};
		
		/**
		 * Image options are built once per adapter from the base activity's builder and shared by
		 * every row's icon.
		 */
		DisplayImageOptions build = mImageLoaderOptionsBuilder.build();
		
		public thisAdapter2() {

		}

		@Override
		public int getCount() {
			return mListCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return mListCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object item = getItem(position);
			View result = null;
			if (item instanceof PoiCategory) {

				ViewHolder2 viewHolder = null;
				if (convertView == null) {
					viewHolder = new ViewHolder2();

					convertView = mInflater.inflate(R.layout.scene_list_item, null);
					init(convertView, viewHolder);
					convertView.setTag(viewHolder);
				} else {
					Object tag = convertView.getTag();

					if (tag instanceof ViewHolder2) {
						viewHolder = (ViewHolder2) tag;
					} else {
						viewHolder = new ViewHolder2();

						convertView = mInflater.inflate(R.layout.scene_list_item, null);
						init(convertView, viewHolder);
						convertView.setTag(viewHolder);
					}
				}

				if (viewHolder != null) {
					PoiCategory address = (PoiCategory) item;
					handleItem(viewHolder, address);
				}

				result = convertView;
			}

			return result;
		}

		/**
		 * Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
		 * txtcolor, bgcolor, sdbgcolor and sdtxtcolor must be valid color strings such as #RRGGBB.
		 */
		private void handleItem(ViewHolder2 viewHolder, final PoiCategory item) {

			String primary = item.primary.title;
			viewHolder.mPrimary.setText(primary);
			viewHolder.mPrimary.setTextColor(Color.parseColor(item.primary.txtcolor));
			viewHolder.mPrimary.setTag(primary);
			viewHolder.mPrimaryBtn.setTag(primary);
			viewHolder.mPrimaryBtn.setOnClickListener(onClickListener);

			viewHolder.mPrimaryBtn.setBackgroundColor(Color.parseColor(item.primary.bgcolor));
			
			mImageLoader.displayImage(item.primary.icon, viewHolder.mIcon, build);

			// The layout has buttons scene_secondary_button0 to scene_secondary_button5, looked up
			// by name in package cn.melraro.nb. secondary must hold at least 6 entries; an empty
			// entry hides its button.
			for (int j = 0; j < 6; j++) {
				String name = "scene_secondary_button" + j;
				int resID = getResources().getIdentifier(name, "id", "cn.melraro.nb");

				Button tv = (Button) viewHolder.mScene_secondary.findViewById(resID);
				String secondary = item.secondary.get(j);
				if (!TextUtils.isEmpty(secondary)) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(secondary);
					tv.setBackgroundColor(Color.parseColor(item.primary.sdbgcolor));
					tv.setTextColor(Color.parseColor(item.primary.sdtxtcolor));
					// The secondary title is also the tag, so the shared listener searches for
					// exactly the text shown.
					tv.setTag(secondary);

					tv.setOnClickListener(onClickListener);
				} else {
					tv.setVisibility(View.GONE);
				}
			}

		}

		private void init(View convertView, ViewHolder2 viewHolder) {

			viewHolder.mPrimary = (TextView) convertView.findViewById(R.id.tv_scene_primary_text);
			viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.iv_scene_photo);
			viewHolder.mPrimaryBtn = (LinearLayout) convertView.findViewById(R.id.scene_primary_button);
			viewHolder.mScene_secondary = (FrameLayout) convertView.findViewById(R.id.scene_list_item_border_kuang);

		}
	}


}

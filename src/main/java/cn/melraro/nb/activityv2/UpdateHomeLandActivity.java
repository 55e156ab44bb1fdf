/*
 * Lets the signed-in user pick a home province, city and district from three chained spinners and
 * sends the choice to the server. onCreate parses the three region tables from bundled JSON files
 * and preselects the user's stored ids. Each spinner's selection listener rebuilds the next
 * spinner from the entries whose father matches the chosen id, and keeps a parallel object list so
 * spinner positions map back to entries. getData sends the ids. On success the returned user
 * replaces the current one, and if the reply asks for an inviter, a dialog collects an invitation
 * code that search sends.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.activityv2.HomeLandActivity.Area;
import cn.melraro.nb.activityv2.HomeLandActivity.City;
import cn.melraro.nb.activityv2.HomeLandActivity.Province;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.actionbarsherlock.view.Menu;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_homeland)
public class UpdateHomeLandActivity extends BaseActivity implements
		OnClickListener {
	@InjectView(R.id.sparea)
	Spinner sparea;
	@InjectView(R.id.spcity)
	Spinner spcity;
	@InjectView(R.id.spprovince)
	Spinner spprovince;
	@InjectView(R.id.button1)
	Button mCommit;
	/**
	 * Layout for the closed spinner item; the next field is for drop-down rows, and all three
	 * spinners share both.
	 */
	private int LAYOUT_frienditem = R.layout.pca_item2;
	private int LAYOUT_frienditem_2 = R.layout.pca_item;

	private ProgressDialog mProgressDialog;
	private Api.citys mCities;
	private Api.areas mAreas;
	private Api.provinces mProvinces;
	Map<Integer, List<City>> mCityMap = new HashMap<Integer, List<City>>();
	/**
	 * Cities of the chosen province in spinner order, rebuilt by getCityListByProvinceID; entry i
	 * matches spinner position i+1 because position 0 is the prompt.
	 */
	List<City> mCurrentCityInProvince = new ArrayList<City>();
	/**
	 * Districts of the chosen city, kept aligned with the district spinner the same way as the
	 * city list above.
	 */
	List<Area> mCurrentAreaInCity = new ArrayList<Area>();
	String selectedProvince = "";
	/**
	 * Current picks; null means nothing is chosen at that level, and choosing a new parent clears
	 * the levels below it.
	 */
	private Province mSelecteProvince;
	private City mSelecteCity;
	private Area mSelecteArea;
	private AlertDialog mDialogForSearch;
	private View mViewForSearchDialog;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWxManager = WXManager.getInstance(this);
		// The region tables are read through Tools.file; an empty read leaves the matching field
		// null.
		String cityStr = Tools.file.getStr(this, "homeland/city.json");
		String areaStr = Tools.file.getStr(this, "homeland/area.json");
		String provinceStr = Tools.file.getStr(this, "homeland/province.json");
		if (!TextUtils.isEmpty(cityStr)) {
			Gson gson = new Gson();
			mCities = gson.fromJson(cityStr, Api.citys.class);
		}
		if (!TextUtils.isEmpty(areaStr)) {
			Gson gson = new Gson();
			mAreas = gson.fromJson(areaStr, Api.areas.class);
		}
		if (!TextUtils.isEmpty(provinceStr)) {
			Gson gson = new Gson();
			mProvinces = gson.fromJson(provinceStr, Api.provinces.class);
		}
		// Restores the stored home ids. Each lookup builds a probe holding only ids and finds the
		// loaded entry with indexOf. An unmatched id gives -1 and get(-1) throws, as do a
		// non-numeric id or a missing table. The catch then skips the remaining levels, leaving
		// them null.
		try {
			String provinceId = this.mUser.getHome_province();
			String cityId = this.mUser.getHome_city();
			String areaId = this.mUser.getHome_area();
			if (!TextUtils.isEmpty(provinceId)) {
				Province temp = new Province();
				temp.provinceID = Integer.parseInt(provinceId);
				int index = mProvinces.provinces.indexOf(temp);
				mSelecteProvince = mProvinces.provinces.get(index);
			}
			// The city probe also carries the province id as its father, so both stored ids must
			// be present.
			if (!TextUtils.isEmpty(cityId) && !TextUtils.isEmpty(provinceId)) {
				City temp = new City();
				temp.cityID = Integer.parseInt(cityId);
				temp.father = Integer.parseInt(provinceId);
				int index = mCities.cities.indexOf(temp);
				mSelecteCity = mCities.cities.get(index);
			}
			if (!TextUtils.isEmpty(areaId) && !TextUtils.isEmpty(cityId)) {
				Area temp = new Area();
				temp.areaID = Integer.parseInt(areaId);
				temp.father = Integer.parseInt(cityId);
				int index = mAreas.areas.indexOf(temp);
				mSelecteArea = mAreas.areas.get(index);
			}

		} catch (Exception e) {

		}

		// Must run after the restore above so the province spinner can be set to the saved name.
		InitialProvince();
		// This button sends the current picks without the checks the action-bar label makes;
		// missing levels go as empty strings.
		mCommit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setActionBarCustormView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setActionBarCustormView() {
		// Wiring happens only when a custom action-bar view exists; its right-hand label becomes
		// the confirm action.
		View view = getSupportActionBar().getCustomView();
		if (view != null) {

			View backArea = view.findViewById(R.id.click_area);
			backArea.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			TextView tv = (TextView) view.findViewById(R.id.title_area_right);
			view.findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
			tv.setText("确定");
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A province is required, then a city; the district stays optional.
					if(mSelecteProvince==null){
						Toast.makeText(getApplicationContext(), "请选择[省][市]",
								0).show();
						return;
					}
					if(mSelecteCity==null){
						Toast.makeText(getApplicationContext(), "请选择[市]",
								0).show();
						return;
					}
					getData();
				}
			});
			tv.setVisibility(View.VISIBLE);
			super.setActionBarCustomTitle("籍贯");
		}
	}

	private void InitialProvince() {
		try {
			final List<String> provinceList = getProvinceList();
			ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(
					this.getApplicationContext(), LAYOUT_frienditem,
					provinceList);
			provinceAdapter.setDropDownViewResource(LAYOUT_frienditem_2);
			spprovince.setAdapter(provinceAdapter);
			spprovince.setOnItemSelectedListener(itemSelectedListener);
			if (mSelecteProvince != null) {
				// provinceList starts with the prompt, so indexOf already gives the spinner
				// position; for example, the third province in the table is at index 3.
				int index = provinceList.indexOf(mSelecteProvince.province);
				spprovince.setSelection(index);
			}
			
		} catch (Exception e) {
			Log.d("WineStock", "InitialProvince:" + e.getMessage());
		}

	}

	private List<String> getProvinceList() {
		List<String> provinceNames = new ArrayList<String>();
		// The prompt occupies position 0, which shifts every province down by one.
		provinceNames.add("您老家是哪个省？");
		for (Province province : mProvinces.provinces) {
			provinceNames.add(province.province);
		}
		return provinceNames;
	}

	private android.widget.AdapterView.OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try {

				// Position 0 is the prompt; position p maps to provinces entry p-1, so position 3
				// gives entry 2.
				if (position >= 1) {
					Province temp = mProvinces.provinces.get(position - 1);
					// This compares references. When setSelection reselects the province object
					// restored in onCreate, it is the same object, so the restored city and
					// district are kept and reapplied below instead of being cleared.
					if (temp != mSelecteProvince) {
						mSelecteProvince = temp;
						mSelecteCity = null;
						mSelecteArea = null;
					}
				} else {
					mSelecteProvince = null;
					mSelecteArea = null;
					mSelecteCity = null;
					spcity.setVisibility(View.GONE);
					sparea.setVisibility(View.GONE);
				}
				// This call also refills mCurrentCityInProvince, which citySelectedListener
				// indexes into.
				final List<String> cityList = getCityListByProvinceID(mSelecteProvince.provinceID);
				ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
						UpdateHomeLandActivity.this.getApplicationContext(),
						LAYOUT_frienditem, cityList);
				cityAdapter.setDropDownViewResource(LAYOUT_frienditem_2);
				spcity.setAdapter(cityAdapter);
				spcity.setOnItemSelectedListener(citySelectedListener);
				spcity.setVisibility(View.VISIBLE);
				// Restores the city, and the resulting selection callback fills the district
				// spinner in turn.
				if (mSelecteCity != null) {
					int index = cityList.indexOf(mSelecteCity.city);
					spcity.setSelection(index);
				}
			} catch (Exception e) {
				Log.d("WineStock", "Select Province error:" + e.getMessage());
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	String selectedCity = "";

	private android.widget.AdapterView.OnItemSelectedListener citySelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				if (position >= 1) {
					// Indexes the list that getCityListByProvinceID filled in the same order as
					// the shown names.
					City temp = mCurrentCityInProvince.get(position - 1);
					// Same reference check as for provinces, so a restored district survives the
					// first callback.
					if (temp != mSelecteCity) {
						mSelecteCity = temp;
						mSelecteArea = null;
					}
				} else {
					mSelecteCity = null;
					mSelecteArea = null;
					sparea.setVisibility(View.GONE);

				}

				// This call also refills mCurrentAreaInCity for areaSelectedListener.
				final List<String> listArea = getAreaListByCityID(mSelecteCity.cityID);

				ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(
						UpdateHomeLandActivity.this.getApplicationContext(),
						LAYOUT_frienditem, listArea);

				areaAdapter.setDropDownViewResource(LAYOUT_frienditem_2);
				sparea.setAdapter(areaAdapter);
				sparea.setOnItemSelectedListener(areaSelectedListener);
				sparea.setVisibility(View.VISIBLE);
				if (mSelecteArea != null) {
					int index = listArea.indexOf(mSelecteArea.area);
					sparea.setSelection(index);
				}
			} catch (Exception e) {
				Log.d("WineStock", "Select City error:" + e.getMessage());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	String selectedArea = "";
	private android.widget.AdapterView.OnItemSelectedListener areaSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Spinner spArea = (Spinner) parent;
				if (position >= 1) {
					// Position p maps to mCurrentAreaInCity entry p-1; position 0, the prompt,
					// clears the district.
					mSelecteArea = mCurrentAreaInCity.get(position - 1);
				} else {
					mSelecteArea = null;
				}
				// Keeps the displayed text, which is the prompt when position is 0.
				selectedArea = (String) spArea.getItemAtPosition(position);
			} catch (Exception e) {
				Log.d("WineStock", "Select Area error:" + e.getMessage());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Scans every city and keeps those whose father equals provinceID. Names and objects are
	 * appended in lockstep, so the object list lines up with spinner positions offset by one. With
	 * no match, only the prompt is returned.
	 */
	private List<String> getCityListByProvinceID(int provinceID) {
		List<String> result = new ArrayList<String>();
		result.add("请选择[市]");
		mCurrentCityInProvince = new ArrayList<City>();
		for (City city : mCities.cities) {
			if (city.father == provinceID) {
				mCurrentCityInProvince.add(city);
				result.add(city.city);
			}
		}
		return result;
	}

	/**
	 * Same scheme as getCityListByProvinceID, filtering districts by their father city id.
	 */
	private List<String> getAreaListByCityID(int cityID) {
		List<String> result = new ArrayList<String>();
		result.add("请选择[区]");
		mCurrentAreaInCity = new ArrayList<Area>();
		for (Area area : mAreas.areas) {
			if (area.father == cityID) {
				mCurrentAreaInCity.add(area);
				result.add(area.area);
			}
		}
		return result;
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {

			default:
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {

	}

	private String mUrl = "/qinqin/UpdateHomeLandLogined";

	public void getData() {
		RequestParams params = new RequestParams();
		// Each unset level is sent as an empty string, and home_country is always blank.
		params.put("home_area",mSelecteArea==null?"":String.valueOf(mSelecteArea.areaID));
		params.put("home_city",mSelecteCity==null?"":String.valueOf(mSelecteCity.cityID));
		params.put("home_province",mSelecteProvince==null?"":String.valueOf(mSelecteProvince.provinceID));
		params.put("home_country", "");
		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							// result 1 means the update went through; every other code only shows
							// the server's message.
							Api.Login_api api = Api.get_login_api(content);
							if (api.result== 1) {
								// The chat account and password are copied from the current user
								// onto the returned one before it replaces the current user, so
								// the stored user keeps them.
								User user = api.user;
								user.setXmppAccount(UpdateHomeLandActivity.this.mUser
										.getXmppAccount());
								user.setXmppPwd(UpdateHomeLandActivity.this.mUser
										.getXmppPwd());
								User.updateCurrentUser(getApplicationContext(),
										UpdateHomeLandActivity.this.mUser, user);
								// When the server asks for an inviter, the activity stays open for
								// the invitation dialog; otherwise it closes.
								if (api.invitation_required == 1) {
									try {
										getmDialogForSearch().show();

									} catch (Exception e) {
									}

								}else{
									finish();
								}

							} else if (api.result == -1) {
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {

					}

				});

	}

	/**
	 * Only asks WXManager to load friends. It runs after a successful code, an empty code, or a
	 * confirmed skip.
	 */
	private void test(WXManager mWxManager) {
		mWxManager.loadFriends();

	}

	/**
	 * Built once and cached. It is not cancelable, so it closes only through its two buttons. Its
	 * content view comes from getmViewForSearchDialog.
	 */
	private AlertDialog getmDialogForSearch() {
		if (mDialogForSearch == null) {
			mDialogForSearch = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("请输入邀请人邻宝号")
					.setView(getmViewForSearchDialog())
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									EditText mInput = (EditText) mViewForSearchDialog
											.findViewById(R.id.editText1);
									Editable editable = mInput.getText();
									// A non-empty code is remembered and sent by search. An empty
									// one only runs test, and the activity stays open behind the
									// dismissed dialog.
									if (editable != null
											&& editable.toString().length() > 0) {

										String s = mInput.getText() == null ? ""
												: mInput.getText().toString();
										mCurrentSearchWord = s;
										search(mCurrentSearchWord);
									} else {
										test(mWxManager);
									}
							}
									
							}).setNegativeButton("跳过",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Skipping asks for a second confirmation. "返回填写" reopens
											// the invitation dialog, which its button has already
											// dismissed.
											Dialog confirmDialog = new AlertDialog.Builder(
													UpdateHomeLandActivity.this)
													.setTitle("提示")
													.setCancelable(false)
													.setMessage("确认跳过（此选项不可更改）？")
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	// Confirming the skip loads friends without sending
																	// any code.
																	test(mWxManager);
																}
															})
													.setNegativeButton(
															"返回填写",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	getmDialogForSearch().show();
																}
															}).create();
											confirmDialog.show();
										}
									}).create();
		}
		return mDialogForSearch;
	}

	private String mCurrentSearchWord = "";
	/**
	 * Set in onCreate; the invitation callbacks read it.
	 */
	private WXManager mWxManager;
	private String mUrl_yaoqingma = "/qinqin/inviterRecordAdd";

	/**
	 * Sends the code as numberAccount. Any non-empty reply shows the server message and closes the
	 * activity, and result 1 also loads friends first. An empty reply keeps the activity open.
	 */
	private void search(String yaoqingma) {

		RequestParams params = new RequestParams();
		params.put("numberAccount", yaoqingma);
		RestClient.get(getApplicationContext(), mUrl_yaoqingma, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(String content) {

						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {

							Api.api_basic mApi = Api.get_api_basic(content);

							if (mApi.result == 1) {
								test(mWxManager);
								Toast.makeText(UpdateHomeLandActivity.this,
										mApi.msg, 0).show();
								
							} else {
								Toast.makeText(UpdateHomeLandActivity.this,
										mApi.msg, 0).show();
							}
							UpdateHomeLandActivity.this.finish();

						} else {
							Toast.makeText(UpdateHomeLandActivity.this, "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}

	private View getmViewForSearchDialog() {

		// The view is inflated once and reused, but its label text, click listener and input text
		// are set again on every call.
		mInflater = LayoutInflater.from(this);
		if (mViewForSearchDialog == null) {

			mViewForSearchDialog = mInflater.inflate(
					R.layout.alert_dialog_yaoqingma, null);

		}
		final EditText mInput = (EditText) mViewForSearchDialog
				.findViewById(R.id.editText1);

		final TextView city = (TextView) mViewForSearchDialog
				.findViewById(R.id.textView2);
		// Shows the registration city saved in Var, or a fixed default when none is stored.
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens CityActivity and saves the typed code, which is written back into the
				// input the next time this method runs.
				Intent intent = new Intent();
				intent.setClass(UpdateHomeLandActivity.this, CityActivity.class);
				startActivity(intent);
				String s = mInput.getText() == null ? "" : mInput.getText()
						.toString();
				mCurrentSearchWord = s;

			}
		});
		mInput.setText(mCurrentSearchWord);
		return mViewForSearchDialog;
	}

}

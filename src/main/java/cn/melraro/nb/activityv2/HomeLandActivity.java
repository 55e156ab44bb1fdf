/*
 * Lets the user pick a home province, city and optional district from three chained spinners, then
 * sends the chosen IDs to the server. onCreate reads three JSON strings under a homeland/ path and
 * parses them with Gson into province, city and area lists. InitialProvince fills the first
 * spinner. Each selection listener then rebuilds the next spinner from the records whose father
 * field equals the chosen parent's ID. getData submits the IDs; on a successful reply the current
 * user is updated, and either an inviter-number dialog opens or WXManager.loadFriends runs. That
 * dialog holds itself open by toggling the Dialog's private mShowing flag until an inviter number
 * is accepted or a skip is confirmed.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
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

import cn.melraro.lib.contact.ContactItemInterface;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;

import com.actionbarsherlock.view.Menu;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_homeland)
public class HomeLandActivity extends BaseActivity implements OnClickListener {

	@InjectView(R.id.spprovince)
	Spinner spprovince;
	@InjectView(R.id.spcity)
	Spinner spcity;
	@InjectView(R.id.sparea)
	Spinner sparea;

	@InjectView(R.id.button1)
	Button mCommit;

	private AlertDialog mDialogForSearch;

	/**
	 * The first layout renders the closed spinner item and the second renders each drop-down row,
	 * for all three spinners.
	 */
	private int LAYOUT_frienditem = R.layout.pca_item2;
	private int LAYOUT_frienditem_2 = R.layout.pca_item;

	/**
	 * The current pick at each level; null means the placeholder row is selected, and getData then
	 * sends an empty string for that level.
	 */
	private Province mSelecteProvince;
	private City mSelecteCity;
	private Area mSelecteArea;
	private ProgressDialog mProgressDialog;

	private WXManager mWxManager;

	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWxManager = WXManager.getInstance(this);
		// If a string comes back empty, its field stays null; getProvinceList would then throw
		// inside InitialProvince's try, and the province spinner gets no adapter.
		String strCity = cn.melraro.lib.utlis.Tools.file.getStr(this, "homeland/" + "city.json");
		String strArea = Tools.file.getStr(this, "homeland/" + "area.json");
		String strProvince = Tools.file.getStr(this, "homeland/" + "province.json");
		if (!TextUtils.isEmpty(strCity)) {
			Gson mGson = new Gson();
			mCities = mGson.fromJson(strCity, Api.citys.class);
		}
		if (!TextUtils.isEmpty(strArea)) {
			Gson mGson = new Gson();
			mAreas = mGson.fromJson(strArea, Api.areas.class);
		}
		if (!TextUtils.isEmpty(strProvince)) {
			Gson mGson = new Gson();
			mProvinces = mGson.fromJson(strProvince, Api.provinces.class);
		}
		// Must run after parsing, because it reads mProvinces.
		InitialProvince();
		// Unlike the action-bar button, this path does no selection checks and sends empty strings
		// for any unset level.
		mCommit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The custom action-bar view is wired here rather than in onCreate, so the back area and
		// confirm button work once the menu is created.
		setActionBarCustormView();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setActionBarCustormView() {
		// With no custom view, neither the back area nor the confirm button gets a listener.
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			view.findViewById(R.id.click_area).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					HomeLandActivity.this.finish();
				}
			});
			TextView tv = (TextView) view.findViewById(R.id.title_area_right);
			view.findViewById(R.id.right_panel).setVisibility(View.VISIBLE);

			tv.setText("确定");

			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Province and city are required before submitting; district is optional.
					if (mSelecteProvince == null) {
						Toast.makeText(getApplicationContext(), "请选择[省][市]", 0).show();
						return;
					}

					if (mSelecteCity == null) {
						Toast.makeText(getApplicationContext(), "请选择[市]", 0).show();
						return;
					}
					getData();

				}
			});
			tv.setVisibility(View.VISIBLE);
			setActionBarCustomTitle("籍贯");

		}
	}

	private void InitialProvince() {
		try {

			List<String> list = getProvinceList();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), LAYOUT_frienditem, list);
			adapter.setDropDownViewResource(LAYOUT_frienditem_2);
			spprovince.setAdapter(adapter);
			spprovince.setOnItemSelectedListener(itemSelectedListener);
		}
		catch (Exception e) {
			Log.d("WineStock", "InitialProvince:" + e.getMessage());
		}
	}

	/**
	 * Row 0 is a prompt, so spinner row i maps to mProvinces.provinces.get(i - 1); the province
	 * listener relies on this offset.
	 */
	private List<String> getProvinceList() {
		List<String> provinces = new ArrayList<String>();
		provinces.add("您老家是哪个省？");
		for (Province province : mProvinces.provinces) {
			provinces.add(province.province);
		}
		return provinces;
	}

	/**
	 * Scans every city, keeping those whose father equals provinceID, and replaces
	 * mCurrentCityInProvince so its order matches rows 1..n. For example, if cities 51 and 52 have
	 * father 5, the rows are [prompt, 51, 52], and row 2 maps to mCurrentCityInProvince.get(1),
	 * which is city 52.
	 */
	private List<String> getCityListByProvinceID(int provinceID) {
		List<String> cities = new ArrayList<String>();
		cities.add("请选择[市]");
		mCurrentCityInProvince = new ArrayList<City>();
		for (City city : mCities.cities) {
			if (city.father == provinceID) {
				mCurrentCityInProvince.add(city);
				cities.add(city.city);
			}
		}
		return cities;
	}

	/**
	 * Same scheme as the city list: areas whose father equals cityID, with mCurrentAreaInCity kept
	 * parallel to rows 1..n.
	 */
	private List<String> getAreaListByCityID(int cityID) {
		List<String> areas = new ArrayList<String>();
		areas.add("请选择[区]");
		mCurrentAreaInCity = new ArrayList<Area>();
		for (Area area : mAreas.areas) {
			if (area.father == cityID) {
				mCurrentAreaInCity.add(area);
				areas.add(area.area);
			}
		}
		return areas;
	}

	Map<Integer, List<City>> mCityMap = new HashMap<Integer, List<City>>();
	private Api.citys mCities;
	private Api.areas mAreas;
	private Api.provinces mProvinces;
	/**
	 * Parallel to the city or area spinner rows after the prompt; each list must be replaced
	 * together with that spinner's adapter, or the index - 1 lookups pick the wrong record.
	 */
	List<City> mCurrentCityInProvince = new ArrayList<City>();
	List<Area> mCurrentAreaInCity = new ArrayList<Area>();

	String selectedProvince = "";
	private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
			try {
				// Row 0 is the prompt and clears the selection.
				if (index >= 1) {
					mSelecteProvince = mProvinces.provinces.get(index - 1);
				}
				else
					mSelecteProvince = null;
				List<String> list;
				if (mSelecteProvince != null)
					list = getCityListByProvinceID(mSelecteProvince.provinceID);
				else {
					// Clears the lower levels so getData cannot send a city or district without a
					// province.
					mSelecteCity = null;
					mSelecteArea = null;
					list = new ArrayList<String>();
					list.add("请选择[市]");
					mCurrentCityInProvince = new ArrayList<City>();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), LAYOUT_frienditem, list);
				adapter.setDropDownViewResource(LAYOUT_frienditem_2);
				// A fresh adapter is built on every province change, and the city listener is
				// attached again each time.
				spcity.setAdapter(adapter);
				spcity.setOnItemSelectedListener(citySelectedListener);
				spcity.setVisibility(View.VISIBLE);

			}
			catch (Exception e) {
				Log.d("WineStock", "Select Province error:" + e.getMessage());

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	String selectedCity = "";
	private OnItemSelectedListener citySelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
			try {
				// Offsets past the prompt row into the list built for the current province.
				if (index >= 1) {
					mSelecteCity = mCurrentCityInProvince.get(index - 1);
				}
				else
					mSelecteCity = null;
				List<String> list;
				if (mSelecteCity != null)
					list = getAreaListByCityID(mSelecteCity.cityID);
				else {
					// Clears the district so a stale area ID is not sent after the city is reset.
					mSelecteArea = null;
					list = new ArrayList<String>();
					list.add("请选择[区]");
					mCurrentAreaInCity = new ArrayList<Area>();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), LAYOUT_frienditem, list);
				adapter.setDropDownViewResource(LAYOUT_frienditem_2);
				sparea.setAdapter(adapter);
				sparea.setOnItemSelectedListener(areaSelectedListener);
				sparea.setVisibility(View.VISIBLE);

			}
			catch (Exception e) {
				Log.d("WineStock", "Select City error:" + e.getMessage());

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	String selectedArea = "";
	private OnItemSelectedListener areaSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
			try {
				// Besides the area record, keeps the row's display text in selectedArea; at row 0
				// that text is the prompt string.
				Spinner spArea = (Spinner) parent;
				if (index >= 1) {
					mSelecteArea = mCurrentAreaInCity.get(index - 1);
				}
				else
					mSelecteArea = null;
				selectedArea = (String) spArea.getItemAtPosition(index);

			}
			catch (Exception e) {
				Log.d("WineStock", "Select Area error:" + e.getMessage());

			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	@Override
	public void onClick(View v) {

	}

	private String mUrl = "/qinqin/UpdateHomeLand";

	/**
	 * Each ID is sent as a decimal string, or as an empty string for an unset level; home_country
	 * is always empty. For example, province 44 and city 4403 with no district send home_area="",
	 * home_city="4403", home_province="44".
	 */
	public void getData() {
		RequestParams params = new RequestParams();
		// home_country 国家
		params.put("home_area", mSelecteArea == null ? "" : mSelecteArea.areaID + "");
		params.put("home_city", mSelecteCity == null ? "" : mSelecteCity.cityID + "");
		params.put("home_province", mSelecteProvince == null ? "" : mSelecteProvince.provinceID + "");
		params.put("home_country", "");
		RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					// The reply is parsed as a login response, where result 1 means the update was
					// stored.
					Api.Login_api api = Api.get_login_api(content);
					if (api.result == 1) {
						User user = api.user;
						// The returned user's XMPP account and password are overwritten with the
						// current user's before it replaces the stored user.
						user.setXmppAccount(mUser.getXmppAccount());
						user.setXmppPwd(mUser.getXmppPwd());
						User.updateCurrentUser(getApplicationContext(), mUser, user);
						if (api.invitation_required == 1) {
							try {
								// SHOW_Invitation is set to -1 before the dialog opens; it becomes
								// 0 on a confirmed skip and 1 after the server accepts an inviter
								// number.
								Config.getEditor(getApplicationContext(), null).putInt("SHOW_Invitation", -1).commit();
								// Any exception while building or showing the dialog is swallowed,
								// and the friend load is then not started from this path.
								getmDialogForSearch().show();
							}
							catch (Exception e) {
							}
						}
						else {
							test(mWxManager);
						}
					}
					else if (api.result == -1) {
						// Both non-success branches show the server's msg text.
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// Network-level failures get the same generic toast as an empty reply.
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Only forwards to loadFriends on the given manager.
	 */
	private void test(WXManager mWxManager2) {
		mWxManager2.loadFriends();
	}

	// 创建-输入邀请人邻宝号Dialog
	private AlertDialog getmDialogForSearch() {
		// Built once and reused, with a cached content view, so typed text survives later shows.
		if (mDialogForSearch == null) {
			// setCancelable(false) stops the back key from closing it; it closes only through the
			// paths that set mShowing back to true and call dismiss.
			mDialogForSearch = new AlertDialog.Builder(this).setCancelable(false).setTitle("请输入邀请人邻宝号").setView(getmViewForSearchDialog())
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// AlertDialog closes itself after any button click. Setting the
								// Dialog superclass's private mShowing flag to false makes that
								// automatic dismiss do nothing, so the dialog stays open until a
								// valid inviter number is accepted or the skip is confirmed.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为false，表示对话框已关闭
								field.set(dialog, false);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// Reads from the cached dialog view, the same view whose field
							// getmViewForSearchDialog fills.
							EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);
							Editable search = mInput.getText();
							// Empty input only shows a toast; because mShowing was cleared, the
							// dialog stays up for another try.
							if (search == null || search.toString().length() <= 0) {
								Toast.makeText(getApplicationContext(), "亲，邀请人邻宝号必填", Toast.LENGTH_SHORT).show();

							}
							else {
								String s = mInput.getText() == null ? "" : mInput.getText().toString();
								mCurrentSearchWord = s;
								// The dialog stays open while the request runs; getInvitation
								// closes it only when the server returns result 1.
								getInvitation(mCurrentSearchWord);
							}

						}

					}).setNegativeButton("跳过", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// Same flag trick, so the inviter dialog stays behind the
								// confirmation prompt.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// The confirmation prompt is built fresh on every skip press.
							AlertDialog ad = new AlertDialog.Builder(HomeLandActivity.this).setTitle("提示").setCancelable(false).setMessage("确认跳过？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											// Records the skip before closing the inviter dialog
											// and loading friends.
											Config.getEditor(getApplicationContext(), null).putInt("SHOW_Invitation", 0).commit();
											try {
												// mShowing must be true again, because dismiss does
												// nothing while the flag says the dialog is hidden.
												Field field = mDialogForSearch.getClass().getSuperclass().getDeclaredField("mShowing");
												field.setAccessible(true);
												field.set(mDialogForSearch, true);
												mDialogForSearch.dismiss();
											}
											catch (Exception e) {
											}
											test(mWxManager);
										}

									})
					.setNegativeButton("返回填写", new DialogInterface.OnClickListener() {
						// Does nothing itself; the confirmation closes as normal, and the inviter
						// dialog, still open, can be filled in.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
							ad.show();
						}

					}).create();
		}
		return mDialogForSearch;
	}

	private String mUrl_yaoqingma = "/qinqin/inviterRecordAdd";
	private String mCurrentSearchWord = "";

	/**
	 * Sends the typed inviter number as numberAccount; only a reply with result 1 closes the
	 * dialog.
	 */
	private void getInvitation(String yaoqingma) {
		RequestParams params = new RequestParams();
		params.put("numberAccount", yaoqingma);
		RestClient.get(getApplicationContext(), mUrl_yaoqingma, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					cn.melraro.nb.data.Api.api_basic mApi = cn.melraro.nb.data.Api.get_api_basic(content);
					// On success, stores flag 1, restores mShowing so dismiss takes effect, then
					// loads friends and shows the server message.
					if (mApi.result == 1) {
						Config.getEditor(getApplicationContext(), null).putInt("SHOW_Invitation", 1).commit();
						try {
							Field field = mDialogForSearch.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量设为true，使dismiss能关闭对话框
							field.set(mDialogForSearch, true);
							getmDialogForSearch().dismiss();
						}
						catch (Exception e) {
						}
						test(mWxManager);
						Toast.makeText(HomeLandActivity.this, mApi.msg, Toast.LENGTH_SHORT).show();
					}
					else {
						// Any other result only shows the message, and the dialog remains open for
						// a new number.
						Toast.makeText(HomeLandActivity.this, mApi.msg, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(HomeLandActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private View mViewForSearchDialog;

	/**
	 * Inflates the view only once, but every call re-wires the city label and writes
	 * mCurrentSearchWord back into the input.
	 */
	private View getmViewForSearchDialog() {

		if (mInflater == null)
			mInflater = LayoutInflater.from(this);

		if (mViewForSearchDialog == null) {
			mViewForSearchDialog = mInflater.inflate(R.layout.alert_dialog_yaoqingma, null);
		}

		EditText mInput = (EditText) mViewForSearchDialog.findViewById(R.id.editText1);
		TextView city = (TextView) mViewForSearchDialog.findViewById(R.id.textView2);
		// Shows the registered city from Var, or a fixed default name when none is set.
		city.setText(Var.opt(Var.register.city, "深圳").toString());
		city.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(HomeLandActivity.this, CityActivity.class);
				startActivity(intent);
				// Saves the typed number before leaving, so a later call to this method can
				// restore it into the input.
				String s = mInput.getText() == null ? "" : mInput.getText().toString();
				mCurrentSearchWord = s;
			}
		});
		mInput.setText(mCurrentSearchWord);
		return mViewForSearchDialog;
	}

	/**
	 * One province record parsed from JSON; equality and hash use provinceID only, so two records
	 * with the same ID but different names are equal.
	 */
	public static class Province implements Serializable, ContactItemInterface {
		private static final long serialVersionUID = -6640121872755902658L;
		public int id;
		public String province;
		public int father;
		public int provinceID;

		/**
		 * Cached index letter; an empty string means it is not computed yet.
		 */
		String key = "";

		@Override
		public int hashCode() {
			// Reduces to 31 + provinceID; for example, provinceID 44 gives 75.
			final int prime = 31;
			int result = 1;
			result = prime * result + provinceID;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Province other = (Province) obj;
			if (provinceID != other.provinceID) return false;
			return true;
		}

		@Override
		public String getItemForIndex() {
			return province;
		}

		@Override
		public String getKeyForIndex() {
			// Takes the first character's first uppercase toneless pinyin reading and keeps its
			// initial, so a reading GUANG gives "G". For a character with no reading, PinyinHelper
			// returns null; the length check then throws, the catch keeps the original character,
			// and that character becomes the key. An empty name throws from charAt before the try.
			if (key.equals("")) {
				HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();
				hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
				hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				char c = province.charAt(0);
				try {
					String[] outPutPinYin = PinyinHelper.toHanyuPinyinStringArray(c, hanYuPinOutputFormat);
					if (outPutPinYin.length > 0) {
						Trace.sysout("getKeyForIndex: " + outPutPinYin[0]);
						c = outPutPinYin[0].charAt(0);
					}
				}
				catch (Exception e) {
				}
				StringBuffer key_buf = new StringBuffer();
				key_buf.append(c);
				key = key_buf.toString();
			}
			return key;
		}
	}

	/**
	 * One city record; equality and hash use both cityID and father, so the same cityID under two
	 * provinces counts as two cities.
	 */
	public static class City implements Serializable, ContactItemInterface {
		private static final long serialVersionUID = -6640121872755902658L;
		public int id;
		public String city;
		public int father;
		public int cityID;

		String key = "";

		@Override
		public String getItemForIndex() {
			return city;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// For example, cityID 4403 and father 44 give (31 + 4403) * 31 + 44 = 137498.
			result = prime * result + cityID;
			result = prime * result + father;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			City other = (City) obj;
			if (cityID != other.cityID) return false;
			if (father != other.father) return false;
			return true;
		}

		@Override
		public String getKeyForIndex() {
			if (key.equals("")) {
				HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();
				hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
				hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				// Same initial-letter scheme as Province, applied to the city name.
				char c = city.charAt(0);
				try {
					String[] outPutPinYin = PinyinHelper.toHanyuPinyinStringArray(c, hanYuPinOutputFormat);
					if (outPutPinYin.length > 0) {
						Trace.sysout("getKeyForIndex: " + outPutPinYin[0]);
						c = outPutPinYin[0].charAt(0);
					}
				}
				catch (Exception e) {
				}
				StringBuffer key_buf = new StringBuffer();
				key_buf.append(c);
				key = key_buf.toString();
			}
			return key;
		}
	}

	/**
	 * One district record; like City, it is identified by its own ID together with its father.
	 */
	public static class Area implements Serializable, ContactItemInterface {
		private static final long serialVersionUID = -6640121872755902658L;

		public int id;
		public String area;
		public int father;
		public int areaID;

		String key = "";

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + areaID;
			result = prime * result + father;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Area other = (Area) obj;
			if (areaID != other.areaID) return false;
			if (father != other.father) return false;
			return true;
		}

		@Override
		public String getItemForIndex() {
			return area;
		}

		@Override
		public String getKeyForIndex() {
			if (key.equals("")) {
				HanyuPinyinOutputFormat hanYuPinOutputFormat = new HanyuPinyinOutputFormat();
				hanYuPinOutputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
				hanYuPinOutputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
				// Same initial-letter scheme, applied to the district name.
				char c = area.charAt(0);
				try {
					String[] outPutPinYin = PinyinHelper.toHanyuPinyinStringArray(c, hanYuPinOutputFormat);
					if (outPutPinYin.length > 0) {
						Trace.sysout("getKeyForIndex: " + outPutPinYin[0]);
						c = outPutPinYin[0].charAt(0);
					}
				}
				catch (Exception e) {
				}
				StringBuffer key_buf = new StringBuffer();
				key_buf.append(c);
				key = key_buf.toString();
			}
			return key;
		}
	}
}

/*
 * Collects the profile details a user supplies before verification (a verification photo, a head
 * picture, industry, occupation, city and residential community) and submits them from the options
 * menu. A picked image arrives in onActivityResult. setImage saves it, downscales it, moves it to
 * a key-named file and shows it in the matching preview, then uploadPhoto uploads it and the key
 * the server returns replaces the local one in the slot's Helper. mCurrentKey is set by the panel
 * tap that opens a picker and decides which slot, KEY_AUTH or KEY_HEADER, a result fills. mMap
 * holds each slot's path and key until updateUserInfo sends them. Community lookup runs from
 * getData through mHandler's after_getData list dialog, and can go on to showCreateCommunityDialog
 * and createCommunity, whose result returns through after_create.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.CityActivity;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_beforeauthed)
public class BeforeAuthedActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "BeforeAuthedActivity";
	public static final String PARAM = "参数";
	public static final String NEED_RETURN = "need_return";
	@InjectView(R.id.authpic)
	LinearLayout mAuthpicPanel;
	@InjectView(R.id.hangye)
	LinearLayout mHangyePanel;
	@InjectView(R.id.zhiye)
	LinearLayout mZhiyePanel;
	@InjectView(R.id.header)
	LinearLayout mHeaderPanel;
	@InjectView(R.id.city)
	LinearLayout mCityPanel;
	@InjectView(R.id.xiaoqu)
	LinearLayout mXiaoquPanel;
	@InjectView(R.id.authpicimg)
	ImageView mAuthpicImg;
	@InjectView(R.id.headerimg)
	ImageView mHeaderImg;
	@InjectView(R.id.hangyetxt)
	TextView mHangyeTxt;
	@InjectView(R.id.zhiyetxt)
	TextView mZhiyeTxt;
	@InjectView(R.id.xiaoqutxt)
	TextView mXiaoquTxt;
	@InjectView(R.id.citytxt)
	TextView mCityTxt;
	/**
	 * These two strings are the slot keys shared by mMap, mMapForPreview and mCurrentKey, so a
	 * picked image is stored, previewed and uploaded under the same key.
	 */
	private static String KEY_HEADER = "头像";
	private static String KEY_AUTH = "认证";
	@InjectView(R.id.textView1)
	TextView mProgress;

	/**
	 * Holds the source URI just before a crop is launched (camera capture or gallery pick for the
	 * head picture), so that a result other than RESULT_OK can still apply the uncropped image.
	 */
	private Uri imageUri = null;
	/**
	 * Empty until a photo panel is tapped; every picker result is routed by this value, so it must
	 * be set before the picker opens.
	 */
	private String mCurrentKey = "";
	/**
	 * One Helper per slot, created on the first setImage for that slot; valid() treats a missing
	 * entry as no new image picked.
	 */
	private Map<String, Helper> mMap = new HashMap<String, Helper>();
	/**
	 * setImage previews and uploads only for keys registered here, which initViews does for both
	 * slots.
	 */
	private Map<String, ImageView> mMapForPreview = new HashMap<String, ImageView>();
	/**
	 * getCityId returns an empty id while this is null.
	 */
	private Api.allcityGet mIndex;

	/**
	 * Fills the fields from the stored user, shows existing server photos, and registers the two
	 * preview views that setImage depends on.
	 */
	private void initViews() {

		mAuthpicPanel.setOnClickListener(this);
		mHangyePanel.setOnClickListener(this);
		mZhiyePanel.setOnClickListener(this);
		mHeaderPanel.setOnClickListener(this);
		mCityPanel.setOnClickListener(this);
		// The community listener sits on the text view itself, not on its panel, and onClick
		// matches it as mXiaoquTxt.
		mXiaoquTxt.setOnClickListener(this);

		mCityTxt.setText(mUser.getCityName());
		mXiaoquTxt.setText(mUser.getSchool());
		String career = mUser.getCareeName();
		mHangyeTxt.setText(career);
		String work = mUser.getWork();
		mZhiyeTxt.setText(work);

		String authPhoto = mUser.getAuthPhoto();
		if (!TextUtils.isEmpty(authPhoto)) {
			mImageLoader.displayImage(authPhoto, mAuthpicImg);
		}
		mMapForPreview.put(KEY_AUTH, mAuthpicImg);
		String headPic = mUser.getHeadPic();
		if (!TextUtils.isEmpty(headPic)) {
			mImageLoader.displayImage(headPic, mHeaderImg);
		}

		mMapForPreview.put(KEY_HEADER, mHeaderImg);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			// Camera capture: the captured file is cropped before use, and the crop's result comes
			// back under case 3.
			case 1:
				imageUri = GetPicNewFragment.captureUri;
				GetPicNewFragment.cropImageUri(this,
						GetPicNewFragment.captureUri, 640, 640, 3);
				break;
			case 2:
				setImage(GetPicFragment.imageUri, getCurrentKey());
				break;
			case 3:// 剪切系统拍摄的图片完毕开始设置图片
				setImage(GetPicNewFragment.imageUri, getCurrentKey());
				break;
			// Gallery pick: the verification photo is used uncropped, while the head picture goes
			// through the same 640x640 crop as a capture.
			case 4:
				if (getCurrentKey().equals(KEY_AUTH)) {
					if (data != null) {
						Uri img = data.getData();
						setImage(img, getCurrentKey());
					}
				} else if (getCurrentKey().equals(KEY_HEADER)) {
					imageUri = data.getData();
					GetPicNewFragment.cropImageUri(this, data.getData(), 640,
							640, 3);
				}
				break;
			case 5:
				setImage(GetPicNewFragment.imageUri, getCurrentKey());
				break;
			default:
				break;
			}

		} else {
			// imageUri is cleared whenever a panel opens a picker, so only the source from the
			// current pick is applied.
			if (imageUri != null) {
				setImage(imageUri, getCurrentKey());
			}
		}
	}

	/**
	 * Returns "" when there is no location, no city index or no city name matches; if several
	 * match, the last one wins.
	 */
	protected String getCityId() {
		String cityid = "";
		if (getmLocation() != null && this.mIndex != null) {
			String city = getmLocation().getCity();
			List<HomeLandActivity.City> cities = this.mIndex.allcity;
			for (int i = 0; i < cities.size(); i++) {
				HomeLandActivity.City c = cities.get(i);
				if (c.city.equals(city)) {
					cityid = String.valueOf(c.cityID);
				}
			}
			return cityid;
		} else {
			return cityid;
		}
	}

	private ProgressDialog mProgressDialog;
	private Api.schoolListSearch mApi;
	private Api.schoolAdd mApi_create;
	/**
	 * Relative paths that RestClient resolves for the community search and create requests.
	 */
	private String mUrlSearch = "/qinqin/schoolListSearch";
	private String mUrlCreate = "/qinqin/schoolAdd";

	/**
	 * Does nothing when no progress dialog was ever created or it is already closed, so every
	 * result path can call it.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The input is prefilled with the current community text. Empty input is ignored, and
	 * non-empty text passes through EmotionProvider's conversion before it becomes the new
	 * community name.
	 */
	protected void showCreateCommunityDialog(String title) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_create_community, null);
		final EditText mInput = (EditText) textEntryView
				.findViewById(R.id.editText1);
		mInput.setText(mXiaoquTxt.getText());
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title).setView(textEntryView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Editable editable = mInput.getText();
						if (editable != null && editable.toString().length() > 0) {
							String roomName = EmotionProvider
									.convertCustomFormatToMsg(
											mInput.getText().toString(),
											getApplicationContext());
							createCommunity(roomName);
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		alertDialog.show();
	}

	/**
	 * The request carries the located city id, which may be "", and the located city name, or ""
	 * without a location. On result 1 the parsed response is kept in mApi_create and the UI update
	 * is posted to mHandler; any other result only shows the server message.
	 */
	protected void createCommunity(String roomName) {
		RequestParams params = new RequestParams();

		String cityId = getCityId();
		params.put("cityid", cityId);
		params.put("name", roomName);
		params.put("cityname", getmLocation() == null ? "" : getmLocation().getCity());

		RestClient.get(getApplicationContext(), mUrlCreate, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							mApi_create = Api.get_schoolAdd(response);
							if (mApi_create.result == 1) {
								mHandler.sendEmptyMessage(after_create);
							} else if (mApi_create.result == -1) {
								Toast.makeText(getApplicationContext(),mApi_create.msg,
										0).show();
							} else {
								Toast.makeText(getApplicationContext(),mApi_create.msg,
										0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败", 0).show();
						}
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * Created on the main thread, so handleMessage updates views on the UI thread. Network
	 * callbacks leave their parsed result in mApi or mApi_create and send only the message code.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			switch (what) {
			case after_getData:
				dismissProgressDialog();
				if (mApi != null) {
					// The menu lists the school names followed by one create entry, so an index
					// below list.size() maps straight to list; with 3 schools the menu has 4 items
					// and index 3 opens the create dialog.
					if ((mApi.schoolList != null) && (mApi.schoolList.size() > 0)) {
						final List<School> list = mApi.schoolList;
						List<String> itemlist = new ArrayList<String>(
								list.size());
						for (int i = 0; i < list.size(); i++) {
							School school = list.get(i);
							itemlist.add(school.getName());
						}

						itemlist.add("如果没有您的小区，请点这里新建");
						final String[] menus = new String[itemlist.size()];
						itemlist.toArray(menus);
						AlertDialog dialog = new AlertDialog.Builder(
								BeforeAuthedActivity.this)
								.setTitle("请选择或新建小区")
								.setItems(menus, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String text = menus[which];
										if (text.equals("如果没有您的小区，请点这里新建")) {
											showCreateCommunityDialog("新建您的小区");
										} else {
											School school = list.get(which);
											// The chosen school and its name are kept in Var for
											// the registration flow; the text view shows the name.
											Var.put(Var.register.school,
													school);
											Var.put(Var.register.schoolName,
													school.getName());
											mXiaoquTxt.setText(text);
										}
									}
								}).create();
						dialog.show();
					} else {
						showCreateCommunityDialog("没找到您的小区，快来新建吧");
					}
				}
				break;
			case after_create:
				dismissProgressDialog();
				// A new school is stored and shown only when the response carried one.
				if ((mApi_create != null) && (mApi_create.newSchool != null)) {
					Toast.makeText(getApplicationContext(),mApi_create.msg, 0).show();
					Var.put(Var.register.school,
							mApi_create.newSchool);
					mXiaoquTxt.setText(mApi_create.newSchool.getName());
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Message codes for mHandler; the two values only need to differ.
	 */
	protected static final int after_getData = 101;
	protected static final int after_create = 201;

	/**
	 * Searches communities by name within the located city. On result 1 the progress dialog stays
	 * open until after_getData closes it, and otherwise onFinish closes it.
	 */
	private void getData(String name) {
		RequestParams params = new RequestParams();

		String cityid = getCityId();
		params.put("cityid", cityid);
		params.put("name", name);
		params.put("searchtype", "name");
		// Cleared first so onFinish can tell that this request produced no successful parse.
		mApi = null;

		RestClient.get(getApplicationContext(), mUrlSearch, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							mApi = Api.get_schoolListSearch(response);
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
							} else if (mApi.result == -1) {
								Toast.makeText(getApplicationContext(),
										mApi.msg, 0).show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败", 0)
									.show();
						}
					}

					@Override
					public void onFinish() {
						if (mApi == null || mApi.result != 1) {
							dismissProgressDialog();
						}
					}
				});

	}

	/**
	 * Per-slot record of the local image path and of the image key, first the local hash and,
	 * after a successful upload, the key the server returned.
	 */
	class Helper {
		private String key = "";
		private String path = "";

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

	}

	@Override
	public void onClick(View v) {
		// Industry and occupation open the same editor. Its choice is read back from Var in
		// onResume, not through an activity result.
		if (v == mHangyePanel || v == mZhiyePanel) {
			Intent intent = new Intent();
			intent.putExtra("需要返回", true);
			intent.setClass(this, EditIndustryActivity.class);
			startActivity(intent);
		} else if (v == this.mCityPanel) {
			Intent intent = new Intent();
			intent.setClass(this, CityActivity.class);
			startActivity(intent);
		} else if (v == mXiaoquTxt) {
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_search_community, null);
			final EditText mInput = (EditText) textEntryView
					.findViewById(R.id.editText1);
			mInput.setText(mXiaoquTxt.getText());
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("输入您的小区名称")
					.setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Editable editable = mInput.getText();
									if (editable != null
											&& editable.toString().length() > 0) {
										mProgressDialog = ProgressDialog.show(
												BeforeAuthedActivity.this, "",
												"正在查找", true, true);
										String s = mInput.getText() == null ? ""
												: mInput.getText().toString();
										getData(s);
									}
								}
							})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			alertDialog.show();
		} else if (v.equals(mAuthpicPanel)) {
			// The verification photo is picked without cropping. imageUri is reset so a stale URI
			// from an earlier pick is not applied.
			setCurrentKey(KEY_AUTH);
			imageUri = null;

			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment
					.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v.equals(mHeaderPanel)) {
			// The head picture is picked with cropping, which routes through the crop request in
			// onActivityResult.
			setCurrentKey(KEY_HEADER);
			imageUri = null;

			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", true);

			GetPicNewFragment mGetDialogFragment = GetPicNewFragment
					.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before and after super.onCreate. The injected views exist once
		// super.onCreate has set the content view, which initViews relies on.
		this.setTheme(R.style.Theme_DEMO_transparent);
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_DEMO_transparent);
		this.registerLocationReceiver();
		initViews();
	}

	@Override
	protected void onResume() {
		// A city saved in Var (from CityActivity or the location callback) is shown directly.
		// Otherwise location is started if needed and a placeholder is shown until
		// onBDLocationChanged fills it.
		String sCity = Var.opt(Var.register.city, "").toString();
		if (TextUtils.isEmpty(sCity)) {
			if (!this.mLocationClient.isStarted()) {
				mLocationClient.start();
			}
			mCityTxt.setText("自动获取中...");
		} else {
			mCityTxt.setText(sCity);
		}

		// Var values set by the industry editor take precedence, and the stored user's values are
		// the fallback.
		String mCareer = Var.opt(Var.register.career, mUser.getCareeName())
				.toString();
		String mWork = Var.opt(Var.register.work, mUser.getWork()).toString();
		mHangyeTxt.setText(mCareer);
		mZhiyeTxt.setText(mWork);

		super.onResume();
	}

	@Override
	protected void onBDLocationChanged(BDLocation bdLocation) {
		super.onBDLocationChanged(bdLocation);
		// Saving the city in Var lets later onResume calls show it without starting location
		// again; an empty city leaves the placeholder.
		String city = getmLocation().getCity();
		if (!TextUtils.isEmpty(city)) {
			Var.put(Var.register.city, city);
			mCityTxt.setText(city);
			mCityTxt.setTextColor(getResources().getColor(
					R.color.tk_actionbar_bg));
		}
	}

	public String getCurrentKey() {
		return mCurrentKey;
	}

	public void setCurrentKey(String currentKey) {
		this.mCurrentKey = currentKey;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 1, 0, "删除认证照片");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The submit action shares id tk__right with the check in onOptionsItemSelected.
		menu.add(0, R.id.tk__right, 0, "提交").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.tk__right) {
			if (valid()) {
				updateUserInfo();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks run in order and only the first failure is reported. A photo slot passes with either
	 * a newly picked image in mMap or an existing server photo. Work and career come from Var,
	 * with the user's stored values as fallback.
	 */
	private boolean valid() {
		boolean result = false;

		if (mMap.get(KEY_AUTH) == null
				&& TextUtils.isEmpty(mUser.getAuthPhoto())) {

			Toast.makeText(getApplicationContext(), "认证单据不能为空", 1).show();

		} else if (mMap.get(KEY_HEADER) == null
				&& TextUtils.isEmpty(mUser.getHeadPic())) {
			Toast.makeText(getApplicationContext(), "头像不能不能为空", 1).show();

		} else {

			String mWork = Var.opt(Var.register.work, mUser.getWork())
					.toString();
			if (TextUtils.isEmpty(mWork)) {
				Toast.makeText(getApplicationContext(), "请输入您的职业", 1).show();

			} else {
				String mCareer = Var.opt(Var.register.career, mUser.getCareeName())
						.toString();
				if (TextUtils.isEmpty(mCareer)) {
					Toast.makeText(getApplicationContext(), "请选择您的行业", 1)
							.show();

				} else {
					result = true;
				}
			}
		}
		return result;
	}

	private void setImage(Uri uri, String usekey) {
		// The name has minute precision, so two picks within the same minute write to the same
		// local path.
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm", // 照片使用时间命名
				System.currentTimeMillis()).toString() + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath = dir + imgName;

		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		// The temp path depends only on the package name, so each call reuses one temp file, which
		// moveFile then clears into the key path.
		String cachPath = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640,
				640);
		// The key comes from RestClient.getMd5 over the downscaled file and names its final
		// location. It serves as the slot key until an upload returns its own.
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		String path = QFile.getPathByKey(key, true);

		// An existing Helper is reused, so a repeat pick replaces the slot's path and key instead
		// of adding an entry.
		Helper helper = mMap.get(usekey);
		if (helper == null) {
			helper = new Helper();
		}
		helper.setPath(path);
		helper.setKey(key);
		mMap.put(usekey, helper);
		QFile.moveFile(cachPath, path);
		Bitmap bitmap = BitmapFactory.decodeFile(path);

		ImageView imageView = mMapForPreview.get(usekey);
		// The preview and upload read the moved file at path, so the move above must come first.
		if (imageView != null) {
			imageView.setImageBitmap(bitmap);
			uploadPhoto(usekey);
		}
	}

	protected Api.updateUserInfo mApi_User;

	/**
	 * Sends only non-empty values: each slot's current key (the server key if its upload
	 * succeeded, otherwise the local hash) and the industry and occupation texts that onResume
	 * filled from Var.
	 */
	private void updateUserInfo() {
		String url = "/qinqin/updateUserInfo";
		RequestParams params = new RequestParams();
		Helper headerHelper = mMap.get(KEY_HEADER);
		if (headerHelper != null && !TextUtils.isEmpty(headerHelper.getKey())) {
			params.put("headPic", headerHelper.getKey());
		}
		Helper authHelper = mMap.get(KEY_AUTH);
		if (authHelper != null && !TextUtils.isEmpty(authHelper.getKey())) {
			params.put("authPhoto", authHelper.getKey());
		}
		String career = mHangyeTxt.getText() == null ? "" : mHangyeTxt
				.getText().toString();
		if (!TextUtils.isEmpty(career)) {
			params.put("careeName", career);
		}
		String work = mZhiyeTxt.getText() == null ? "" : mZhiyeTxt.getText()
				.toString();
		if (!TextUtils.isEmpty(work)) {
			params.put("work", work);
		}

		RestClient.get(getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String response) {
						// On result 1 with a user, this clears the stored "COVER" value, updates
						// both the saved and the in-memory user, and removes this activity from
						// Tools.activityhelper; a message toast follows in every case.
						mApi_User = Api.get_2_1(response,
								getApplicationContext());
						if (mApi_User.result == 1) {
							if (mApi_User.user != null) {
								Toast.makeText(getApplicationContext(),
										mApi_User.msg, Toast.LENGTH_SHORT)
										.show();
								Config.getEditor(getApplicationContext(),
										null).putString("COVER", "")
										.commit();
								User.updateUser(getApplicationContext(),
										null, mApi_User.user);
								User.updateCurrentUser(
										getApplicationContext(), mUser,
										mApi_User.user);

								Tools.activityhelper.remove(BeforeAuthedActivity.this);
							}
							Toast.makeText(getApplicationContext(),
									mApi_User.msg, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(),
									mApi_User.msg, Toast.LENGTH_SHORT).show();
						}

						Tools.activityhelper.remove(BeforeAuthedActivity.this);
					}

				});

	}

	/**
	 * Shows the progress text during upload. On success the returned key is stored only if the
	 * slot still holds the path that was uploaded, so an older upload finishing late cannot
	 * overwrite the key of a newer pick.
	 */
	private void uploadPhoto(final String type_key) {
		mProgress.setVisibility(View.VISIBLE);
		final Helper helper = this.mMap.get(type_key);
		final String uploadPath = helper.getPath();
		RestClient.uploadFile(this, uploadPath, new JSONObjectRet() {
			@Override
			public void onProcess(long current, long total) {
				// Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "正在上传 25".
				String text = String.valueOf(current * 100L / total);
				mProgress.setText("正在上传 " + text);
				mProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(JSONObject resp) {
				mProgress.setVisibility(View.GONE);
				try {
					Toast.makeText(getApplicationContext(), "上传图片成功", 0).show();
					String key = resp.optString("key");
					Helper helper = BeforeAuthedActivity.this.mMap
							.get(type_key);
					// A newer pick for the same slot changed the path, so this older result is
					// dropped.
					if (!uploadPath.equals(helper.getPath()))
						return;
					helper.setKey(key);

				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Trace.sysout("uploadFile : " + resp.toString());
			}

			@Override
			public void onFailure(Exception ex) {
				// On failure the slot keeps its local hash key, which updateUserInfo would then
				// send.
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "图片上传失败", 0).show();
			}
		});
	}

}

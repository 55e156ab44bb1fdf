/*
 * Shows the user's avatar, job, community and identity check status, and lets them pick an avatar
 * or proof photo, search or create their community, then continue. Tapping the avatar or upload
 * button records the target slot in mCurrentKey and opens a picker fragment. Its result returns
 * through onActivityResult to setImage, which saves and resizes the file, records it in mMap and
 * starts uploadPhoto; a successful upload stores the server key and calls updateUserInfo.
 * Community search and creation run as HTTP callbacks that post codes to mHandler, which shows the
 * follow-up dialogs on the main thread.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
public class BeforeAuthedActivitybak extends BaseActivity implements
		View.OnClickListener {
    @InjectView(R.id.head_root)
    LinearLayout mRootView;
	@InjectView(R.id.header_image)
	ImageView mHeader;
	@InjectView(R.id.zhiye)
	TextView mZhiye;
    @InjectView(R.id.textView8)
    TextView mMyXiaoqu;
	@InjectView(R.id.textView4)
	TextView mDaxue;
	@InjectView(R.id.textView3)
	TextView mXiaoqu;
	@InjectView(R.id.verify_image)
	ImageView mImageView;
	@InjectView(R.id.verify_done)
	Button mUploadBtn;
    @InjectView(R.id.verify_tips)
    TextView mVerifyTips;
    @InjectView(R.id.verify_done_panel)
    LinearLayout mDonePanel;
    @InjectView(R.id.verify_enter_panel)
    LinearLayout mEnterPanel;
    @InjectView(R.id.verify_enter)
    TextView mEnterView;
    @InjectView(R.id.verify_school_panel)
    LinearLayout mSchoolPanel;
    @InjectView(R.id.verify_school)
    TextView mSchoolView;
    @InjectView(R.id.verify_subject_panel)
    LinearLayout mSubjectPanel;
    @InjectView(R.id.verify_subject)
    TextView mSubjectView;
    @InjectView(R.id.head_tips)
    TextView mHeadTips;
	@InjectView(R.id.shili1)
	LinearLayout mShili1;
	@InjectView(R.id.shili2)
	LinearLayout mShili2;

	/**
	 * Uri of a captured or picked image that is waiting for the crop step; onActivityResult falls
	 * back to it when the crop returns a non-OK result.
	 */
	private Uri imageUri = null;
	/**
	 * Read from the NEED_RETURN extra in onCreate; onOptionsItemSelected uses it to choose between
	 * finishing and moving on to UploadHeaderActivity.
	 */
	boolean mNeedReturn = false;
	private ProgressDialog mProgressDialog;
    /**
     * Last parsed search response; getData clears it before each request so onFinish can tell
     * whether this request succeeded.
     */
    private Api.schoolListSearch mApi;
    private Api.schoolAdd mApi_create;
    /**
     * City list that getCityId scans; while it is null the city id sent to the server is an empty
     * string.
     */
    private Api.allcityGet mIndex;

    public static final String PARAM = "参数";
	public static final String NEED_RETURN = "need_return";
	/**
	 * Slot, KEY_HEADER or KEY_AUTH, that the next picker result belongs to; it must be set before
	 * the picker is shown because onActivityResult reads it.
	 */
	private String mCurrentKey = "";
	private static String KEY_HEADER = "头像";
	private static String KEY_AUTH = "认证";
	/**
	 * One Helper per slot key, holding that image's local path and current key; updateUserInfo
	 * sends only the slots present here.
	 */
	private Map<String, Helper> mMap = new HashMap<String, Helper>();

    private static final String TAG = "BeforeAuthedActivity";
    /**
     * Message codes for mHandler: after_create follows a successful community creation and
     * after_getData a successful search.
     */
    protected static final int after_create = 201;
    protected static final int after_getData = 101;
    private String mUrlSearch = "/qinqin/schoolListSearch";
    private String mUrlCreate = "/qinqin/schoolAdd";

	/**
	 * Fills every view from mUser and sets listeners; it runs from both onCreate and onResume, so
	 * it is written to be safe to repeat.
	 */
	private void initViews() {
		mImageLoader.displayImage(mUser.getHeadPic(), mHeader);
		mHeader.setOnClickListener(this);
        mMyXiaoqu.setText(mUser.getSchool());
        mMyXiaoqu.setOnClickListener(this);
		mZhiye.setText(mUser.getWork());
		mShili1.setOnClickListener(this);
		mShili2.setOnClickListener(this);
		mUploadBtn.setOnClickListener(this);

		String xiaoqu = "水电单/信用卡单/网费单/房产证/租赁合同任选其一的照片，要能看清楚房号。";
		String daxue = "校园卡/学生证任选其一的照片，要能看清楚校名。";
		SpannableStringBuilder bXiaoqu = new SpannableStringBuilder(xiaoqu);
		SpannableStringBuilder bDaxue = new SpannableStringBuilder(daxue);
		int color = getResources().getColor(R.color.tk_actionbar_bg);
		ForegroundColorSpan greenSpan = new ForegroundColorSpan(color);
		// Span offsets count characters of the literal strings above (the first 21 and the first
		// 7), so editing either text means recounting its offset.
		bXiaoqu.setSpan(greenSpan, 0, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bDaxue.setSpan(greenSpan, 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mXiaoqu.setText(bXiaoqu);
		mDaxue.setText(bDaxue);

		int auth = mUser.getAuth();
		String authPhoto = mUser.getAuthPhoto();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVerifyTips.getLayoutParams();
        // Falls back to the given literal when no community name was stored during registration.
        String name = Var.opt(Var.register.schoolName,"社区里").toString();
        String tips = "["+name+"]的邻居们都认证过身份了,您也简单认证一下吧";
        mVerifyTips.setText(tips);
		// The status texts show -1 as rejected (re-upload offered), 9 as submitted and 1 as
		// verified (community and building shown, up navigation enabled); any other value keeps
		// the invitation tip set above.
		if (auth == -1) {
			mVerifyTips.setText("你的证件审核不通过，请上传有效证件");
			mVerifyTips.setTextColor(Color.RED);
			mUploadBtn.setText("重新上传");
		} else if (auth == 9) {
			mVerifyTips.setText("你提供的证件已提交审核，请点继续");
			mVerifyTips.setTextColor(0xFF28A63A);
            mDonePanel.setVisibility(View.GONE);
        } else if(auth == 1){
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mVerifyTips.setLayoutParams(params);
            mVerifyTips.setText("你的认证信息：");
            mVerifyTips.setTextColor(Color.BLACK);
            mDonePanel.setVisibility(View.GONE);
            mSchoolPanel.setVisibility(View.VISIBLE);
            mSubjectPanel.setVisibility(View.VISIBLE);
            mSchoolView.setText("小区："+mUser.getSchool());
            mSubjectView.setText("楼号："+mUser.getDorm());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		// An empty value or the "del" marker leaves the proof image view as it is.
		if (!TextUtils.isEmpty(authPhoto)&&!authPhoto.equals("del")) {
			mImageLoader.displayImage(authPhoto, mImageView);
        }
		Tools.ui.fitViewByWidth(this, mImageView, 500.0, 168.0, 640.0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed step still applies a pending uncropped image from imageUri, then
		// clears it so it is not reused.
		if (resultCode != RESULT_OK) {
			if (imageUri != null)
				setImage(imageUri, getCurrentKey());
			imageUri = null;
			return;
		}

		Trace.logV(TAG, "data = " + data);
		switch (requestCode) {
		// Camera capture: keep the uri as the fallback and send it to a 640x640 crop whose last
		// argument, 3, routes the crop result to case 3.
		case 1:
			imageUri = GetPicNewFragment.captureUri;
			GetPicNewFragment.cropImageUri(this,
					GetPicNewFragment.captureUri, 640, 640, 3);
			break;
		case 2:
			setImage(GetPicFragment.imageUri, getCurrentKey());
			break;
		case 3:
			setImage(GetPicNewFragment.imageUri, getCurrentKey());
			imageUri = null;
			break;
		case 4:
			// Gallery pick: a proof photo is used as picked, while an avatar goes through the same
			// crop as case 1.
			if (getCurrentKey().equals(KEY_AUTH)) {
				if (data != null) {
					Uri img = data.getData();
					setImage(img, getCurrentKey());
				}
			} else if (getCurrentKey().equals(KEY_HEADER)) {
				imageUri = data.getData();
				GetPicNewFragment.cropImageUri(this, data.getData(), 640, 640, 3);
			}

			break;
		case 5:
			setImage(GetPicNewFragment.imageUri, getCurrentKey());
			break;
		default:

			break;
		}
	}

    protected String getCityId() {
        String name = null;
        String cityid = "";
        if(getmLocation()!=null && mIndex != null){
            name = getmLocation().getCity();
            // Without a location or a city list the result is "". Every city is checked with no early exit, so if
            // several share the name the last one's id wins; no match also gives "".
            List<HomeLandActivity.City> cities = mIndex.allcity;
            for (int i = 0; i < cities.size(); i++) {
                HomeLandActivity.City c = cities.get(i);
                if (c.city.equals(name)) {
                    cityid = String.valueOf(c.cityID);
                }
            }
            return cityid;
        }else{
            return cityid;}
    }

	/**
	 * Checks for null and whether the dialog is showing, so it can be called from both the handler
	 * and the request's onFinish without failing.
	 */
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

    /**
     * The input starts with the current community text; confirming with empty text does nothing,
     * otherwise the text is converted from the custom emotion format and sent to createCommunity.
     */
    protected void showCreateCommunityDialog(String title) {
        // 这个是设置我们自定义的布局文件
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_create_community, null);
        final EditText mInput = (EditText) textEntryView.findViewById(R.id.editText1);
        mInput.setText(mMyXiaoqu.getText());
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
                title).setView(textEntryView).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable editable = mInput.getText();
                        if (editable != null && editable.toString().length() > 0) {
                            String roomName = EmotionProvider.convertCustomFormatToMsg(mInput.getText().toString(),
                                    getApplicationContext());
                            createCommunity(roomName);
                        }
                    }
                }).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Sends the city id (empty when unknown), the name and the location's city name; result 1
     * posts after_create, any other result shows the server's message and an empty body shows a
     * failure toast.
     */
    protected void createCommunity(String roomName) {
        String url = mUrlCreate;
        RequestParams params = new RequestParams();
        String cityId = getCityId();
        params.put("cityid", cityId);
        params.put("name", roomName);
        // With no location the city name is sent as an empty string rather than skipped.
        params.put("cityname", getmLocation() == null ? "" : getmLocation().getCity());
        RestClient.get(getApplicationContext(), url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String arg1) {
                        Trace.sysout(arg1);
                        if (!TextUtils.isEmpty(arg1)) {
                            mApi_create = Api.get_schoolAdd(arg1);
                            if (mApi_create.result == 1) {
                                mHandler.sendEmptyMessage(after_create);
                            } else if (mApi_create.result == -1) {
                                Toast.makeText(getApplicationContext(),
                                        mApi_create.msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        mApi_create.msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "请求失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

	/**
	 * Searches communities by name within the detected city; a result of 1 posts after_getData,
	 * other results toast the server message.
	 */
	private void getData(String communityName) {
		String url = mUrlSearch;
		RequestParams params = new RequestParams();
        String cityid = getCityId();
        params.put("cityid", cityid);
        params.put("name", communityName);
        params.put("searchtype", "name");
        mApi = null;
        RestClient.get(getApplicationContext(), url, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String arg1) {
                        Trace.sysout(arg1);
                        if (!TextUtils.isEmpty(arg1)) {
                            mApi = Api.get_schoolListSearch(arg1);
                            if (mApi.result == 1) {
                                mHandler.sendEmptyMessage(after_getData);
                            } else if (mApi.result == -1) {
                                Toast.makeText(getApplicationContext(),
                                        mApi.msg, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        mApi.msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "请求失败",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // After a successful search the handler dismisses the progress dialog
                        // itself, so it is dismissed here only for an empty body, a non-1 result
                        // or a failed request.
                        if (mApi == null || mApi.result != 1) {
                            dismissProgressDialog();
                        }
                    }
                });
	}

	/**
	 * Created as a field on the main thread, so these cases run on the UI thread even though they
	 * are triggered from HTTP callbacks.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
                case after_create:
                    dismissProgressDialog();
                    // Only a response with a newSchool updates the stored community and the label;
                    // this path sets Var.register.school but not Var.register.schoolName.
                    if (mApi_create != null) {
                       if(mApi_create.newSchool !=null){
                           Toast.makeText(getApplicationContext(), mApi_create.msg,
                                   Toast.LENGTH_SHORT).show();
                           Var.put(Var.register.school, mApi_create.newSchool);
                           mMyXiaoqu.setText(mApi_create.newSchool.getName());
                       }
                    }
                    break;
                case after_getData:
                    dismissProgressDialog();
                    if (mApi != null) {
                        if (mApi.schoolList != null && mApi.schoolList.size() > 0) {
                            final List<School> list = mApi.schoolList;
                            // Menu is the school names in server order plus a final create entry,
                            // so positions below list.size() map straight to list; e.g. two
                            // schools give three items and position 2 is the create entry.
                            final List<String> itemlist = new ArrayList<>(list.size());
                            for (int i = 0; i < list.size(); i++) {
                                School school = list.get(i);
                                itemlist.add(school.getName());
                            }
                            final String[] menus;
                            itemlist.add("如果没有您的小区，请点这里新建");
                            menus = new String[itemlist.size()];
                            itemlist.toArray(menus);
                            AlertDialog dialog = new AlertDialog.Builder(BeforeAuthedActivitybak.this).setTitle("请选择或新建小区")
                                    .setItems(menus, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String text = menus[which];
                                            // The create entry is matched by its text, then the
                                            // school at the same position is stored as both the
                                            // registered school and its name.
                                            if (text.equals("如果没有您的小区，请点这里新建")) {
                                                showCreateCommunityDialog("新建您的小区");
                                                return;
                                            }
                                            School school = list.get(which);
                                            Var.put(Var.register.school, school);
                                            Var.put(Var.register.schoolName, school.getName());
                                            mMyXiaoqu.setText(text);
                                        }
                                    }).create();
                            dialog.show();
                            return;
                        }
                        // An empty or missing school list goes straight to the create dialog with
                        // a different title.
                        showCreateCommunityDialog("没找到您的小区，快来新建吧");
                    }
                    break;
                default:
                    break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		// Community label: ask for a name, show a cancelable progress dialog, then search; empty
		// input sends nothing.
		if(v == mMyXiaoqu){
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.alert_dialog_search_community, null);
            final EditText mInput = (EditText) textEntryView.findViewById(R.id.editText1);
            mInput.setText(mMyXiaoqu.getText());
            final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
                    "输入您的小区名称").setView(textEntryView).setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable editable = mInput.getText();
                            if (editable != null && editable.toString().length() > 0) {
                                mProgressDialog = ProgressDialog.show(BeforeAuthedActivitybak.this, "", "正在查找", true, true);
                                String s = mInput.getText() == null ? "" : mInput.getText().toString();
                                getData(s);
                            }
                        }
                    }).setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alertDialog.show();
        }else if(v==mShili1){
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ImageViewActivity.class);
            String xiaoqu = "http://images.example/xiaoqu-big.jpg";
            intent.putExtra("imgkey", xiaoqu);
            startActivity(intent);
		} else if (v == mShili2) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ImageViewActivity.class);
			String xuesheng = "http://images.example/student-big.jpg";
			intent.putExtra("imgkey", xuesheng);
			startActivity(intent);
		} else if (v.equals(mUploadBtn)) {
			// Proof photos use GetPicFragment without cropping, avatars use GetPicNewFragment with
			// cropping; the slot is set first so onActivityResult can route the result.
			setCurrentKey(KEY_AUTH);
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v.equals(mHeader)) {
			setCurrentKey(KEY_HEADER);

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
		setTheme(R.style.Theme_DEMO_transparent);
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_DEMO_transparent);
		// mNeedReturn must be read before initViews, which runs next and again in onResume.
		mNeedReturn = getIntent().getBooleanExtra(NEED_RETURN, false);
		initViews();
	}

	@Override
	protected void onResume() {
		// Rerunning initViews on each resume makes the screen reflect any change to mUser; on
		// first launch it therefore runs twice.
		initViews();
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Registered on mImageView by setImage, so the menu only appears once an image has been
		// set there.
		menu.add(0, 1, 0, "删除认证照片");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.tk__right, 0, "继续")
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.tk__right) {
			if (mNeedReturn) {
				// getKeyByPath returns null, so this check reduces to auth == 0: for example auth
				// 0 shows the toast and stays, while auth 9 finishes.
				if (TextUtils.isEmpty(getKeyByPath()) && mUser.getAuth() == 0)
					Toast.makeText(this, "请上传证件照片", Toast.LENGTH_SHORT).show();
				else
					finish();
			} else {
                Intent intent = new Intent();
                intent.setClass(this, UploadHeaderActivity.class);
                startActivity(intent);
                finish();
            }
			// Runs after either branch, including when the toast kept the screen open, so the
			// current keys are sent each time "继续" is pressed.
			updateUserInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	private String getKeyByPath() {
        return null;
	}

	/**
	 * The file name has minute resolution, so two images saved in the same minute share one camera
	 * file, and the temp path is the package name's MD5, so each call reuses the same cache file.
	 */
	private void setImage(Uri uri, String usekey) {
		String imgName = new StringBuilder(String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis()).toString())).append(".jpg")
				.toString();
		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder(String.valueOf(dir)).append(imgName).toString();
		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		String cachPath = new StringBuilder(String.valueOf(QFile.getCacheTemp())).append(
				Tools.MD5.toMd5(getPackageName().getBytes())).toString();
		// Writes a copy of the saved image scaled to 640 by 640 into the temp file; the MD5 of
		// that copy becomes the provisional key and decides the final path.
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		String path = QFile.getPathByKey(key, true);

		// The slot's Helper is reused when present, and its path is replaced before the upload
		// starts so that older uploads for the slot see a changed path.
		Helper helper = mMap.get(usekey);
		if (helper == null)
			helper = new Helper();
		helper.setPath(path);
		helper.setKey(key);
		mMap.put(usekey, helper);
		QFile.moveFile(cachPath, path);

		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// Both slots are previewed in mImageView, then the upload begins.
		mImageView.setImageBitmap(bitmap);
		mImageView.setOnCreateContextMenuListener(this);

		uploadPhoto(usekey);
	}

	/**
	 * Sends the stored keys for whichever of the header and the auth photo have been picked, and an empty job.
	 */
	private void updateUserInfo() {
		String url = "/qinqin/updateUserInfo";
		RequestParams params = new RequestParams();
		Helper header = mMap.get(KEY_HEADER);
		if (header != null)
			params.put("headPic", header.getKey());
		params.put("job", "");
		Helper auth = mMap.get(KEY_AUTH);
		if (auth != null)
			params.put("authPhoto", auth.getKey());

		RestClient.get(getApplicationContext(), url, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, String arg1) {
						// On success this activity is removed from Tools.activityhelper; no other
						// response is handled.
						Tools.activityhelper.remove(BeforeAuthedActivitybak.this);
					}
				});
	}

	/**
	 * Needs the Helper that setImage stored for type_key, since the path is read from it with no
	 * null check.
	 */
	private void uploadPhoto(final String type_key) {
		Helper helper = mMap.get(type_key);
		final String uploadPath = helper.getPath();
		RestClient.uploadFile(this, uploadPath, new JSONObjectRet() {
			@Override
			public void onFailure(Exception arg0) {
				Toast.makeText(getApplicationContext(), "图片上传失败",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(JSONObject resp) {
				try {
					String key = resp.optString("key");
					Helper helper = mMap.get(type_key);
					// If the slot was given another image while this upload ran, its path differs
					// and this response is dropped, so an older upload cannot overwrite the newer
					// key.
					if (!uploadPath.equals(helper.getPath()))
						return;
					helper.setKey(key);
					// Each successful upload swaps the provisional MD5 key for the server key and
					// resends all current keys right away.
					updateUserInfo();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// Logged only when the key was stored; the early returns skip it.
				Trace.sysout("uploadFile : " + resp.toString());
			}

			private void setKeyByPath(String optString, String path) {
			}
		});
	}

	public String getCurrentKey() {
		return mCurrentKey;
	}

	public void setCurrentKey(String key) {
		this.mCurrentKey = key;
	}

	// Uploaded image: server key and local file path
	class Helper {
		/**
		 * Both start empty; setImage fills the path and a provisional MD5 key, and a successful
		 * upload replaces the key with the server's.
		 */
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
}

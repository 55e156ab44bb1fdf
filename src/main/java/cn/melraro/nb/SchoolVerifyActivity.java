/*
 * Lets the user attach a proof-of-residence photo, upload it, and register it on their account.
 * The flow runs in one direction: onClick opens a GetPicFragment picker; its result comes back
 * through onActivityResult to setImage, which writes a 640-sized local copy under a key-derived
 * path and calls uploadPhoto. uploadPhoto sends the file with RestClient.uploadFile, and
 * updateUserInfo then reports the returned key as authPhoto to /qinqin/updateUserInfo.
 * responseHandler merges the returned user into mUser. Deleting through the image's context menu
 * sends the marker "del" down the same update path. initViews lays out the screen from
 * mUser.getAuth(), and mKey is the shared state the continue item and the response handler both
 * read.
 */
package cn.melraro.nb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_school_verify)
public class SchoolVerifyActivity extends BaseActivity implements
		View.OnClickListener, View.OnCreateContextMenuListener {
	/** 
	 * 0未认证、1校内认证、-1未通过、9审核中
	 */
	private static final String TAG = "SchoolVerifyActivity";
	/**
	 * Intent extra: when true, the continue item returns to the caller (refusing while the account
	 * has auth 0 and no photo key), otherwise it moves on to UploadHeaderActivity.
	 */
	public static final String NEED_RETURN = "need_return";
	ImageCallback mImageLoader;
	/**
	 * Path of the processed local photo, written by setImage and read by uploadPhoto.
	 */
	String mPath = "";
	/**
	 * Either the key from the last successful upload or "del" after a deletion; sent as authPhoto,
	 * and read by the continue item and responseHandler.
	 */
	String mKey = "";
	int mSex = -1;
	boolean mNeedReturn = false;
	int mStatus = 0;
	@InjectView(R.id.verify_image)
	ImageView mImageView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.verify_done_panel)
	LinearLayout mDonePanel;
	@InjectView(R.id.verify_done)
	Button mUploadBtn;
	@InjectView(R.id.verify_tips)
	TextView mVerifyTips;
	@InjectView(R.id.textView3)
	TextView mXiaoqu;
	@InjectView(R.id.textView4)
	TextView mDaxue;
	@InjectView(R.id.shili1)
	LinearLayout mShili1;
	@InjectView(R.id.shili2)
	LinearLayout mShili2;

	@InjectView(R.id.verify_school)
	TextView mSchoolView;
	@InjectView(R.id.verify_subject)
	TextView mSubjectView;
	@InjectView(R.id.verify_enter)
	TextView mEnterView;
	@InjectView(R.id.verify_school_panel)
	LinearLayout mSchoolPanel;
	@InjectView(R.id.verify_subject_panel)
	LinearLayout mSubjectPanel;
	@InjectView(R.id.verify_enter_panel)
	LinearLayout mEnterPanel;

	String mNickname;
	String[] mStatusArray;

	PopupWindow popupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImgDataTools.createImgCallBack(this);
		mNeedReturn = getIntent().getBooleanExtra(NEED_RETURN, false);
		initViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			// Request codes: 1 is a camera shot that still needs cropping, 2 and 3 are read back
			// from GetPicFragment.imageUri, and 4 is a gallery pick whose Uri arrives in data.
			switch (requestCode) {
			case 1: // 拍照
				// The crop is requested with code 3, so its result re-enters this method and
				// reaches setImage through the case below.
				GetPicFragment.cropImageUri(this, GetPicFragment.imageUri,
						640, 640, 3);

				break;
			case 2:
			case 3: // 裁剪返回
				setImage(GetPicFragment.imageUri);
				break;
			case 4:
				if (data != null) {
					Uri img = data.getData();
					setImage(img);

				}
				break;
			default:
				break;
			}
		} else {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		}
	}

	/**
	 * True when the current user record has a nickname; initViews only uses it to enable the up
	 * button for users with no other matching auth state.
	 */
	private boolean isLogined() {
		return !TextUtils.isEmpty(mUser.getNickName());
	}

	private void setImage(Uri uri) {
		// Names the camera file after the current minute, for example 2024_05_01_14_30.jpg, so two
		// photos taken in the same minute get the same name.
		String imgName = String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis()).toString()) + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath = dir + imgName;

		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		// Fixed temporary name built from the MD5 of the package name; it only lives until the
		// move below.
		String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		// Passes 640 by 640 as the target size for the upload copy, matching the crop size used
		// for camera shots.
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);
		// Derives a key from the scaled file with RestClient.getMd5, and QFile.getPathByKey turns
		// it into the permanent path that mPath keeps.
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPath = QFile.getPathByKey(key, true);

		QFile.moveFile(cachPath, mPath);

		Bitmap bitmap = BitmapFactory.decodeFile(mPath);
		mImageView.setImageBitmap(bitmap);
		mImageView.setOnCreateContextMenuListener(this);

		// The upload starts as soon as the preview is shown; there is no separate confirm step.
		uploadPhoto();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.tk__right, 0, "继续").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setActionBarCustormView() {
		View v = this.getSupportActionBar().getCustomView();
		if (v != null) {
			TextView textView = (TextView) v.findViewById(R.id.title_area);
			textView.setText("小区居民认证");
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.tk__right) {
			if (mNeedReturn) {

				// Blocks leaving only when no photo key is held (empty or deleted) and auth is
				// still 0; for example auth 9 with an empty mKey finishes at once.
				if ((TextUtils.isEmpty(mKey) || mKey.equals("del")) && mUser.getAuth() == 0) {
					Toast.makeText(SchoolVerifyActivity.this, "请上传证件照片", 0)
							.show();
				} else {
					finish();
				}
			} else {
				// Without NEED_RETURN the sign-up flow continues to UploadHeaderActivity, and this
				// screen is closed so back does not return here.
				Intent it = new Intent();
				it.setClass(this, UploadHeaderActivity.class);
				startActivity(it);
				finish();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 1 is the one onContextItemSelected matches to delete the photo.
		menu.add(0, 1, 0, "删除认证照片");
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		try {
			switch (item.getItemId()) {
			case 1:
				// Resets the preview and reuses updateUserInfo with the "del" marker;
				// responseHandler checks that marker to show the deletion message instead of the
				// review message.
				mImageView.setImageResource(R.drawable.bg_default_verify);
				mKey = "del";
				updateUserInfo();
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}

		return super.onContextItemSelected(item); // 注意把返回值返回；
	}

	private void uploadPhoto() {

		// On success the spinner stays visible; updateUserInfo and its responseHandler hide it, so
		// only the failure branch here hides it directly.
		mProgress.setVisibility(View.VISIBLE);
		RestClient.uploadFile(this, mPath, new JSONObjectRet() {

			@Override
			public void onFailure(Exception ex) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "图片上传失败",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(JSONObject resp) {
				try {

					// optString returns an empty string when the reply has no key field, and that
					// empty value is then sent as authPhoto.
					mKey = resp.optString("key");
					updateUserInfo();

				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}

				Trace.sysout("uploadFile : " + resp.toString());
			}

			@Override
			public void onProcess(long current, long total) {
				// Integer percentage, for example 300 of 1200 bytes gives "25".
				String percent = String.valueOf(current * 100 / total);
				mUploadBtn.setText("正在上传 " + percent);
			}
		});
	}

	private void initViews() {
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		mImageView.setOnClickListener(this);
		mShili1.setOnClickListener(this);
		mShili2.setOnClickListener(this);
		mProgress.setVisibility(View.GONE);
		mUploadBtn.setOnClickListener(this);
		String xiaoqu = "水电单/信用卡单/网费单/房产证/租赁合同任选其一的照片，要能看清楚住址。";
		String daxue = "校园卡/学生证任选其一的照片，要能看清楚校名。";
		SpannableStringBuilder bXiaoqu = new SpannableStringBuilder(xiaoqu);
		SpannableStringBuilder bDaxue = new SpannableStringBuilder(daxue);

		int color = getResources().getColor(R.color.tk_actionbar_bg);
		ForegroundColorSpan greenSpan = new ForegroundColorSpan(color);
		// Colours only the list of accepted documents: the 21 characters of the five
		// slash-separated bill and contract names here, and the 7 characters of the two campus
		// card names below.
		bXiaoqu.setSpan(greenSpan, 0, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bDaxue.setSpan(greenSpan, 0, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mXiaoqu.setText(bXiaoqu);
		mDaxue.setText(bDaxue);
		int auth = mUser.getAuth();
		String authPhoto = mUser.getAuthPhoto();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mVerifyTips
				.getLayoutParams();
		// The community name comes from the registration data, with a fallback wording when none
		// is set.
		String name = Var.opt(Var.register.schoolName, "社区里").toString();
		String tips = "[" + name + "]的邻居们都认证过身份了,您也认证一下吧";
		mVerifyTips.setText(tips);

		// Layout per auth value: -1 shows a red rejection and relabels the button, 9 shows the
		// submitted notice and hides the upload panel, 1 hides the upload panel and shows
		// community and building, and any other value keeps the invitation text.
		if (auth == -1) {
			mVerifyTips.setText("你的证件审核不通过，请上传有效证件");
			mVerifyTips.setTextColor(Color.RED);
			mUploadBtn.setText("重新上传");

		} else if (auth == 9) {
			mVerifyTips.setText("你提供的证件已提交审核，请点继续");
			mVerifyTips.setTextColor(0xFF28A63A);
			mDonePanel.setVisibility(View.GONE);
		} else if (auth == 1) {

			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			mVerifyTips.setLayoutParams(params);
			mVerifyTips.setText("你的认证信息：");
			mVerifyTips.setTextColor(Color.BLACK);
			mDonePanel.setVisibility(View.GONE);
			mSchoolPanel.setVisibility(View.VISIBLE);
			mSubjectPanel.setVisibility(View.VISIBLE);
			mSchoolView.setText("小区：" + mUser.getSchool());
			mSubjectView.setText("楼号：" + mUser.getDorm());
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		} else {
			if (isLogined()) {
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// Loads the previously stored photo unless none is recorded or it holds the deletion
		// marker.
		if (!TextUtils.isEmpty(authPhoto) && !authPhoto.equals("del")) {
			mImageLoader.loadImage(authPhoto, mImageView, null);

		}

		Tools.ui.fitViewByWidth(this, mImageView, 500.0, 168.0, 640.0);

	}

	/**
	 * Sends mKey as authPhoto with a GET request; upload and deletion share the single
	 * responseHandler below.
	 */
	private void updateUserInfo() {
		String path = "/qinqin/updateUserInfo";
		RequestParams params = new RequestParams();
		params.put("authPhoto", mKey);
		mProgress.setVisibility(View.VISIBLE);
		RestClient.get(getApplicationContext(), path, params, responseHandler);
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(String response) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout(response);
			Api.Login_api item = Api.get_login_api(response);
			// Result 1 copies the server's user into mUser through User.updateCurrentUser, so
			// later getAuth and getAuthPhoto calls see the new state; any other result shows the
			// server's msg.
			if (item.result == 1) {
				User user = item.user;
				User.updateCurrentUser(getApplicationContext(), mUser,
						user);

				// The message follows the action that triggered the request, as recorded in mKey.
				if (!TextUtils.isEmpty(mKey) && mKey.equals("del")) {
					mVerifyTips.setText("删除成功");
					mVerifyTips.setTextColor(Color.RED);

				} else {
					mVerifyTips.setText("你提供的证件已提交审核，请点继续");
					mVerifyTips.setTextColor(0xFF28A63A);
				}
			} else {
				Toast.makeText(SchoolVerifyActivity.this, item.msg,
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onFailure(Throwable e) {
			mProgress.setVisibility(View.GONE);
			Trace.sysout("get failure: " + e.getMessage());
		}
	};

	@Override
	public void onClick(View v) {
		// Tapping the image and tapping the upload button open the same picker with need_crop
		// false; the chosen picture comes back through onActivityResult.
		if (v == mImageView) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		}
		// The two example panels open full-size sample images in ImageViewActivity, passing the
		// image address as the "imgkey" extra.
		if (v == mShili1) {
			Intent it = new Intent();
			it.setClass(getApplicationContext(), ImageViewActivity.class);
			final String key = "http://images.example/xiaoqu-big.jpg";
			it.putExtra("imgkey", key);
			startActivity(it);
		} else if (v == mShili2) {
			Intent it = new Intent();
			it.setClass(getApplicationContext(), ImageViewActivity.class);
			final String key = "http://images.example/student-big.jpg";
			it.putExtra("imgkey", key);
			startActivity(it);
		} else if (v.equals(mUploadBtn)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		}

	}
}

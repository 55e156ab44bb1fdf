/*
 * Collects a new user's profile: a head picture, nickname, sex, birthday and status. It sends the
 * profile to the server before opening the main tabs. Tapping the picture opens GetPicNewFragment,
 * whose camera, gallery and crop results come back through onActivityResult, and setImage turns
 * the chosen image into a local file whose path goes into mPath. The continue menu item runs
 * processIllegalInput, then uploadPhoto sends that file, and updateUserInfo sends the form only
 * after the upload succeeds, using the returned key. responseHandler ends the chain: when the
 * result is 1 it stores the returned user, opens MainTabActivity and finishes this screen.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_head)
public class UploadHeaderActivity extends BaseActivity implements
		View.OnClickListener {
	
	private static final String TAG = "UploadHeaderActivity";
	@InjectView(R.id.head_root)
	LinearLayout 		mRootView;
	@InjectView(R.id.header_image)
	ImageView 			mHeader;
	@InjectView(R.id.progressBar1)
	ProgressBar			mProgress;
	@InjectView(R.id.head_tips)
	TextView 			mHeadTips;
	@InjectView(R.id.head_nickname)
	EditText 			mNicknameView;
	@InjectView(R.id.head_male_text)
	RelativeLayout 		mMaleText;
	@InjectView(R.id.head_male_ok)
	ImageView 			mMaleOk;
	@InjectView(R.id.head_female_text)
	RelativeLayout 		mFemaleText;
	@InjectView(R.id.head_female_ok)
	ImageView 			mFemaleOk;
	@InjectView(R.id.head_astro_text)
	TextView 			mAstroText;
	@InjectView(R.id.head_stauts_text)
	TextView 			mStautsText;
	
	/**
	 * mPath stays empty until setImage runs, and processIllegalInput rejects the form while it is
	 * empty. mKey is filled from the upload reply and sent as headPic.
	 */
	String mPath 	= "";
	String mKey 	= "";
	/**
	 * -1 means no sex chosen yet; onClick sets 0 for female and 1 for male.
	 */
	int mSex 		= -1 ;
	/**
	 * These fields follow DatePicker's zero-based months, so the default 06 means July and
	 * updateUserInfo sends it as 1990-7-14.
	 */
	private int mYear 	= 1990;
	private int mMonth	= 06;
	private int mDay	= 14;
	/**
	 * The sex tips dialog shows only on the first tap of either sex option.
	 */
	private boolean mFirstSelectSex = true;
	/**
	 * Holds the last camera or gallery source, so onActivityResult can fall back to it when a
	 * later step does not return RESULT_OK.
	 */
	private Uri imageUri = null ;
	
	/**
	 * Stores the picked date and refreshes the constellation label; the stored values also seed
	 * the next DatePickerDialog opened from onClick.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                	mYear = year ;
                	mMonth = monthOfYear ;
                	mDay = dayOfMonth ;
                    updateDateDisplay();
                }
            };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews uses the injected view fields, so it runs after super.onCreate.
		initViews();
		mUser = User.getCurrentUser(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The item reuses the id tk__location_right, which is how onOptionsItemSelected recognises
		// it.
		menu.add(0, R.id.tk__location_right, 0, "继续")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.tk__location_right) {
			// The nickname is read only at submit time, not on each edit.
			mNickname = mNicknameView.getText().toString();
			if (processIllegalInput()) {
				// The bar is shown only when validation passes; the failure paths in uploadPhoto
				// and responseHandler hide it again.
				mProgress.setVisibility(View.VISIBLE);
				uploadPhoto();
			}
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any non-OK result, for example a cancelled crop, falls back to the uncropped source URI
		// if one was captured or picked.
		if (resultCode != RESULT_OK) {
			if (imageUri != null) {
				setImage(imageUri);
			}
			return;
		}
		Trace.logV(TAG, "data = " + data);
		
		// 1: camera capture, 4: gallery pick, 3 and 5: crop results
		switch (requestCode) {
			case 1:
				// Remembers the capture URI, then asks for a 640x640 crop under request code 3, so
				// the cropped image arrives in case 3.
				imageUri = GetPicNewFragment.captureUri;
				GetPicNewFragment.cropImageUri(this, GetPicNewFragment.captureUri, 640, 640, 3);
				break;
				
			case 3:
				// The cropped image is read from GetPicNewFragment.imageUri, not from the result
				// Intent.
				setImage(GetPicNewFragment.imageUri);
				break;
				
			case 4:
				// The gallery URI comes from the result Intent and is cropped the same way as a
				// camera shot.
				imageUri = data.getData();
				GetPicNewFragment.cropImageUri(this, data.getData(), 640, 640, 3);
				break;
				
			case 5:
				setImage(GetPicNewFragment.imageUri);
				break;
		}
		
	}
	
	/**
	 * Sets mPath, the only value that lets processIllegalInput pass the photo check. The original
	 * is saved to the camera dir under a millisecond-resolution name, so each pick has its own
	 * file. It is then scaled to 640x640 into one fixed temp file. The MD5 must be taken
	 * before moveFile, since it names the final path.
	 */
	private void setImage(Uri uri) {
    	
    	// The millisecond remainder is not zero-padded, so 347 ms gives a name ending in _347.jpg
    	// and 7 ms one ending in _7.jpg.
    	long nowMillis = System.currentTimeMillis();
    	String datePat = DateFormat.format("yyyy_MM_dd_kk_mm_ss",
				nowMillis).toString() + "_" + (nowMillis % 1000) + ".jpg";
    	String path_file = QFile.getCameraDir() + datePat;
		QFile.saveBitmap(getApplicationContext(), uri , path_file ) ;
		
		// The temp name is the MD5 of the package name, so each call overwrites the same temp file
		// before it is moved.
		final String path = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), path_file , path , 640, 640);
		
		// The hash of the scaled file's contents chooses the final path through getPathByKey.
		String md5 = RestClient.getMd5(getApplicationContext() , path ) ;
		mPath = QFile.getPathByKey(md5, true);
		QFile.moveFile(path, mPath);
        Bitmap bitmap = BitmapFactory.decodeFile(mPath);
        mHeader.setImageBitmap(bitmap);
	}
	
	
	private void uploadPhoto() {
		RestClient.uploadFile(this, mPath, new JSONObjectRet() {
				@Override
				public void onProcess(long current, long total) {
	
				}
	
				@Override
				public void onSuccess(JSONObject obj) {
					// The try also covers updateUserInfo, so an exception there shows the same
					// upload-failure toast. On success the bar stays visible until responseHandler
					// hides it.
					try {
						mKey = obj.optString("key");
						updateUserInfo();
					} catch (Exception e) {
						mProgress.setVisibility(View.GONE) ;
						Toast.makeText(
								getApplicationContext(),
								"图片上传失败", Toast.LENGTH_SHORT)
								.show();
						e.printStackTrace();
						return;
					}
					Trace.sysout("uploadFile : " + obj.toString());
				}

				@Override
				public void onFailure(Exception ex) {
					mProgress.setVisibility(View.GONE) ;
					Toast.makeText(getApplicationContext(),
							"图片上传失败", Toast.LENGTH_SHORT)
							.show();
				}
			});
	}
	
	private void initViews() {
		// All five clickable views route to this activity's onClick.
		mHeader.setOnClickListener(this);
		mProgress.setVisibility(View.GONE);
		mMaleText.setOnClickListener(this);
		mFemaleText.setOnClickListener(this);
		mAstroText.setOnClickListener(this) ;
		mStautsText.setOnClickListener(this);
		Tools.ui.fitViewByWidth(this, mHeader , 346.0 , 346.0 , 640.0) ;
		
		mNicknameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for Enter key events, which marks them as handled. Editor actions
				// that arrive without a key event get the default handling.
				return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			}
		});
	}
	
	private void updateDateDisplay() {
		Calendar calendar = Calendar.getInstance();
		// Uses the same zero-based month as DatePicker, so the constellation matches the chosen
		// date.
		calendar.set(mYear, mMonth, mDay);
		String astro = TimeUtils.dateToConstellation(calendar.getTime());
		mAstroText.setText(astro);
	}
	
	private void showSexTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.sex_tips);
    	builder.setTitle(R.string.tips);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	builder.show();
	}
	
	private void showStatusPopWindow() {
		View contentView = LayoutInflater.from(getApplicationContext()).
				inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);
		// The 240x320 size is replaced at once by wrap-content, so the list's own size decides the
		// popup's size.
		popupWindow = new PopupWindow(mRootView, 240, 320);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		popupWindow.setContentView(contentView);
		ListView listView = (ListView) contentView.findViewById(R.id.status_list);
		listView.setOnItemClickListener(onItemClickListener);
		
		mStatusArray = getResources().getStringArray(R.array.status_array);
		StautsAdapter adapter = new StautsAdapter(UploadHeaderActivity.this, mStatusArray);
		listView.setAdapter(adapter);
		
		// Focusable lets the list take key focus while the popup is open.
		popupWindow.setFocusable(true);
		popupWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
	}
	
	String[] mStatusArray;
	PopupWindow popupWindow;
	/**
	 * position indexes the same mStatusArray the adapter shows. The index, not the text, is stored
	 * in mStatus and later sent as job.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			popupWindow.dismiss();
			mStatus = position;
			mStautsText.setText(mStatusArray[position]);
		}
	};
	
	/**
	 * Shows one row per status string. getView inflates a row only when no recycled convertView is
	 * given.
	 */
	class StautsAdapter extends BaseAdapter {
		String[] mArray = null;
		protected LayoutInflater mInflater;
		
		StautsAdapter(Context context, String[] array) {
			this.mArray = array;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mArray.length;
		}

		@Override
		public Object getItem(int position) {
			return mArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.status_list_item, null);
			}
			TextView status = (TextView) convertView.findViewById(R.id.status_content);
			status.setText(mArray[position]);
			return convertView;
		}
		
	}
	
	private static final String ACTION_REGISTRATION = "/qinqin/updateUserInfo";
	String mNickname;
	int mStatus = 0;
	/**
	 * Checks run in order and only the first failure shows a toast. A one-character nickname fails
	 * the first check, while a three-character nickname with a sex chosen and mPath set passes.
	 * Returns true only when every check passes.
	 */
	private boolean processIllegalInput() {
		if (mNickname == null || mNickname.length() < 2) {
			Toast.makeText(this, R.string.nickname_tips, Toast.LENGTH_SHORT).show();
		} else if (mNickname.length() > 10) {
			Toast.makeText(this, "昵称不能超过10个字", Toast.LENGTH_SHORT).show();
		} else if (mSex == -1) {
			Toast.makeText(this, R.string.sex_error_tips, Toast.LENGTH_SHORT).show();
		} else if (mPath.equals("")) {
			Toast.makeText(this, R.string.photo_error, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}
	
	private void updateUserInfo() {
		// Month is shifted from zero-based and nothing is zero-padded, so year 2001, month 0, day
		// 5 gives 2001-1-5.
		String date = new StringBuilder()
		.append(mYear).append("-").append(mMonth + 1).append("-")
		.append(mDay).toString();
		
		String url = ACTION_REGISTRATION;
		RequestParams params = new RequestParams();
		params.put("sex", "" + mSex);
		params.put("nickName", mNickname);
		params.put("headPic", mKey);
		params.put("job", mStatus + "");
		params.put("birthday", date);
		
		mProgress.setVisibility(View.VISIBLE);
		// The profile fields travel as query parameters of a GET request, and the reply goes to
		// responseHandler.
		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by comparing the clicked view with each injected view.
		if (v.equals(mAstroText)) {
			DatePickerDialog dialog = new DatePickerDialog(
					UploadHeaderActivity.this, mDateSetListener, mYear, mMonth, mDay);
			dialog.setTitle(R.string.set_birthday);
			dialog.show();
		} else if (v.equals(mFemaleText)) {
			if (mFirstSelectSex) {
				showSexTipsDialog();
				mFirstSelectSex = false;
			}
			// Choosing female sets mSex to 0 and swaps the check mark and selected background away
			// from the male option; the male branch mirrors this.
			mSex = 0;
			mFemaleOk.setVisibility(View.VISIBLE) ;
			mMaleOk.setVisibility(View.GONE);
			mFemaleText.setBackgroundResource(R.drawable.bg_profile_sex_selected);
			mMaleText.setBackgroundResource(R.drawable.bg_profile_sex);
		} else if (v.equals(mMaleText)) {
			if (mFirstSelectSex) {
				showSexTipsDialog();
				mFirstSelectSex = false;
			}
			mSex = 1;
			mFemaleOk.setVisibility(View.GONE) ;
			mMaleOk.setVisibility(View.VISIBLE) ;
			mMaleText.setBackgroundResource(R.drawable.bg_profile_sex_selected);
			mFemaleText.setBackgroundResource(R.drawable.bg_profile_sex);
		} else if (v.equals(mHeader)) {
			Bundle bundle = new Bundle();
			// need_crop asks the fragment for a cropped image; its camera and gallery results
			// return through onActivityResult.
			bundle.putBoolean("need_crop", true) ;
			GetPicNewFragment mGetDialogFragment = GetPicNewFragment.create( bundle ) ;
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            mGetDialogFragment.show(ft, "getpic");
		} else if (v.equals(mStautsText)) {
			showStatusPopWindow();
		}
	}

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String response) {
			mProgress.setVisibility(View.GONE) ;
			Trace.sysout(response);
			Api.Login_api api = Api.get_login_api(response);
			// Any result other than 1 shows the server's msg and keeps this screen open, so the
			// user can submit again.
			if (api.result != 1) {
				Toast.makeText(
						UploadHeaderActivity.this,
						api.msg,
						Toast.LENGTH_LONG)
						.show();
			} else {
				User user = api.user;
				// The current user is updated from the returned user. The XMPP account and
				// password from mUser are then copied onto the returned object before navigating
				// on.
				User.updateCurrentUser(UploadHeaderActivity.this.getApplicationContext(),
						UploadHeaderActivity.this.mUser, user);
				user.setXmppAccount(mUser.getXmppAccount());
				user.setXmppPwd(mUser.getXmppPwd());
				final Intent intent = new Intent();
				intent.setClass(UploadHeaderActivity.this, MainTabActivity.class);
				startActivity(intent);
				finish();
			}
		}
		
		public void onFailure(Throwable e) {
			// A failed profile request shows the same toast text as a failed photo upload.
			mProgress.setVisibility(View.GONE) ;
			Toast.makeText(getApplicationContext(),
					"图片上传失败", Toast.LENGTH_SHORT)
					.show();
            Trace.sysout("get failure: " + e.getMessage());
        }
	};

}

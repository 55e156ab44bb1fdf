/*
 * Runs a compose screen where the user types text with emoji, may attach one picture, and gets a
 * Result back. onCreate reads an optional Param extra to prefill the text, hint and picture
 * controls, then uiLogic wires the listeners. The emotion panel is inflated from its stub on first
 * use. mHandler messages, sent on taps and on ResizeLayout height changes, switch between the
 * panel and the input area. A picture returned in onActivityResult goes through set, which writes
 * the files and stores a key in mPics; commit then either uploads that picture or returns the text
 * with RESULT_OK.
 */
package cn.melraro.nb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_input)
public class InputActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.et_mblog)
	EditText mEditText;
	@InjectView(R.id.placeholder)
	TextView mSize;
	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;
	@InjectView(R.id.ib_add)
	ImageButton mTakePic;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	private InputMethodManager mInputManager;
	private EmotionProvider mEmojiResProvider;
	private EmotionPanel mEmotionPanel;
	/**
	 * Screen width in pixels, read once in onCreate and passed to QFile.saveThumbnail as the
	 * thumbnail width in set.
	 */
	private int mThumbnailWidth = 0;
	/**
	 * Picture keys; set and the upload callback clear the list before adding one key, and getImg
	 * reads only index 0, so an empty list means no picture.
	 */
	public List<String> mPics = new ArrayList<String>();
	private Param mParam;

	/**
	 * Message codes for mHandler: show_emotion_panel shows the panel, show_input hides it and
	 * shows mInputPanel.
	 */
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;
	protected static final int CODE_1000 = 1000;

	private static final String TAG = "InputActivity";
	public static String PARAM = "param_param";
	public static String RESULT = "param";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());

		Serializable extra = getIntent().getSerializableExtra(PARAM);

		// Without a Param extra, mParam stays null, the views keep their layout defaults, and
		// uiLogic passes -1 as the limit.
		if (extra != null && extra instanceof Param) {
			mParam = (Param) extra;
			if (!TextUtils.isEmpty(mParam.old)) {
				// The stored custom format is turned into spans so emoji show as images, and the
				// counter is then computed against 140.
				mEditText.setText(EmotionProvider.convetCustomFormatToHtml(
						mParam.old, getApplicationContext()));
				mSize.setText(CustomeTW.calute(mEditText, 140));
			}
			if (!TextUtils.isEmpty(mParam.hint)) {
				mEditText.setHint(mParam.hint);
			}
			if (mParam.size != -1) {
				mSize.setText(String.valueOf(mParam.size));
				mSize.setText(CustomeTW.calute(mEditText, 140));
			}
			// GONE removes the preview from the layout, while INVISIBLE keeps the add button's
			// space so the toolbar does not shift.
			if (mParam.needpic) {
				mPreview.setVisibility(View.VISIBLE);
				mTakePic.setVisibility(View.VISIBLE);
			} else {
				mPreview.setVisibility(View.GONE);
				mTakePic.setVisibility(View.INVISIBLE);
			}
		}
		uiLogic();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);
		} else if (v == mSmile) {
			// A ViewStub can inflate only once, so the panel is inflated on the first tap and the
			// reference is reused after that.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// If the panel is hidden, the keyboard is asked to hide now and the panel shows 100 ms
			// later. Otherwise the keyboard is shown and show_input hides the panel.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mTakePic) {
			Bundle args = new Bundle();
			args.putBoolean("need_crop", true);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(args);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			mGetDialogFragment.show(ft, "getpic");

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.tk__right, 0, "完成").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home only sets the canceled result; the call to super handles the rest of the item.
			setResult(RESULT_CANCELED);
			break;
		case R.id.tk__right:
			// The keyboard is hidden before commit, because commit may finish the activity.
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			commit();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	/**
	 * Converts the text from display spans back to message format. With no picture and no text,
	 * the field shakes and the screen stays open. With a picture, the picture is uploaded. With
	 * text only, a Result carrying just str is returned with RESULT_OK.
	 */
	public void commit() {
		String imgKey = getImg();
		String txt = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());
		if (TextUtils.isEmpty(imgKey) && TextUtils.isEmpty(txt)) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			String imageKey = getImg();
			if (!TextUtils.isEmpty(imageKey)) {
				upload(imageKey);
			} else {
				Intent data = new Intent();
				Result result = new Result();
				result.str = txt;
				data.putExtra(RESULT, result);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	private void upload(String imgKey) {
		// The big image that set saved under this key is the file that gets uploaded; on success
		// the local key in mPics is replaced by the server's "key" value.
		String path = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(),
				path, new JSONObjectRet() {

					@Override
					public void onSuccess(JSONObject ret) {
						Trace.sysout(ret.toString());
						String key = ret.optString("key");
						mPics.clear();
						mPics.add(key);
						String txt = EmotionProvider.convertCustomFormatToMsg(mEditText
						                .getText().toString(), getApplicationContext());
						if (!TextUtils.isEmpty(txt)) {
						} else {

						}

					}

					@Override
					public void onFailure(Exception e) {
					}

				});
	}

	protected static final int MSG_DIMESS_INPUT = 10;
	/**
	 * Created during field initialization on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case show_emotion_panel:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;

			case show_input:
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
				break;
			// Sent when the layout grows; it only logs.
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			}
		};
	};

	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View v) {
			// When handleDel returns false, the emoji's custom format is converted to a span and
			// appended at the end of the text, not at the cursor.
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				mEditText.append(ssb);
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the preview gets menu_2; picking del clears mPics and hides the preview, so a later
		// commit sends text only.
		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == R.id.del) {
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);
	}

	private void uiLogic() {
		// A long press on the preview opens its context menu.
		registerForContextMenu(mPreview);

		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mSize.setOnClickListener(this);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);

		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height, as when the keyboard opens, shows the input state and hides
				// the panel; a growing height sends MSG_DIMESS_INPUT.
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});

		// mParam.size is -1 when the caller set no limit; without a Param there is no limit either.
		mEditText.addTextChangedListener(new CustomeTW(mEditText, mSize, this,
				mParam != null ? mParam.size : -1));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled or failed picks are logged and leave the current picture unchanged.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		}
		Trace.logV(TAG, "data = " + data);
		switch (requestCode) {
		// camera
		case 1:

			// For the camera, the image Uri is read from GetPicFragment's static imageUri, not
			// from data.
			if (GetPicFragment.imageUri != null) {
				Uri uri = GetPicFragment.imageUri;
				set(uri);

			}

			break;

		// gallery
		case 5:
			// For the gallery, the picked Uri comes in the returned Intent.
			if (data != null) {
				Uri uri = data.getData();
				set(uri);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Replaces the current picture. The original is saved to the camera dir under a
	 * millisecond-resolution name, so each shot gets its own file. A 640,640 copy goes to a
	 * temp file, which is moved under the key as the big image, and a thumbnail is written beside
	 * it.
	 */
	private void set(Uri uri) {
		mPics.clear();

		long nowMillis = System.currentTimeMillis();
		// Example: if nowMillis ends in 007, the suffix is "_7" because it is not zero-padded,
		// giving a name like yyyy_MM_dd_kk_mm_ss_7.jpg.
		String name = new StringBuilder(String.valueOf(DateFormat.format(
				"yyyy_MM_dd_kk_mm_ss", nowMillis).toString()))
				.append("_").append(nowMillis % 1000).append(".").append("jpg").toString();

		String path = QFile.getCameraDir();

		path = new StringBuilder(String.valueOf(path)).append(name).toString();

		// 保存原图
		QFile.saveBitmap(getApplicationContext(), uri, path);

		// The temp path is the cache dir plus the MD5 of the package name, so each call reuses one
		// temp file, and moveFile clears it out before the next call.
		String fileTempPath = new StringBuilder(String.valueOf(QFile
				.getCacheTemp())).append(Tools.MD5.toMd5(getPackageName()
				.getBytes())).toString();

		// 保存大图到缓存
		QFile.saveBitmapForBig(getApplicationContext(), path, fileTempPath, 640,
				640);

		// RestClient.getMd5 derives the key from the resized temp file, and the key then names
		// both the big image and the thumbnail.
		String key = RestClient.getMd5(getApplicationContext(), fileTempPath);

		mPics.add(key);

		// 重命名保存到img下
		String bigPath = QFile.getPathByKey(key, true);

		QFile.moveFile(fileTempPath, bigPath);

		// 转换小图保存到img下
		String smallPath = QFile.getPathByKey(key, false);

		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mThumbnailWidth);

		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);

		mPreview.setImageBitmap(bm);
		int width = mPreview.getWidth();

		// The height keeps the bitmap's aspect ratio: a view 720 wide with a 640x480 thumbnail
		// gets 720*480/640 = 540. A view with zero width gets height 0.
		int height = width * bm.getHeight() / bm.getWidth();
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.height = height;
		lp.width = width;

		mPreview.setLayoutParams(lp);

		mPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Passed in under PARAM: old is the prefilled custom-format text, size -1 means no limit,
	 * needpic defaults to true.
	 */
	public static class Param implements Serializable {
		// 已经输入的
		public String old;
		// 限多少个字
		public int size = -1;
		// 是否需要图片
		public boolean needpic = true;
		public String hint;
	}

	/**
	 * Returned under RESULT with RESULT_OK.
	 */
	public static class Result implements Serializable {
		public String str;
		public String imgKey;
	}
}

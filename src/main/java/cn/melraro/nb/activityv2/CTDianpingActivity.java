/*
 * Compose screen for a star-rated shop review with text and at most one photo, which is queued for
 * upload rather than sent directly. onCreate looks up the review category and wires the listeners.
 * Photos arrive through camera or gallery results, or from the image list saved by Util; set and
 * dealWithPic scale, key and thumbnail them into mPics and the preview. commit checks the text and
 * rating, wraps them in HTML that links the current shop, and hands the parameters, keyed by user
 * name and time, to SendService. mHandler and the resize listener switch between the keyboard and
 * the emotion panel.
 */
package cn.melraro.nb.activityv2;

import android.app.Activity;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.draft.SendService;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.Util;
import cn.melraro.nb.manager.ContentProductionManager;

import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_ctdianping)
public class CTDianpingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Character limit passed to the CustomeTW watcher together with the counter view mSize.
	 */
	private static final int TEXTCOUNT = 1000;

	private static final String TAG = "CTDianpingActivity";

	private String mContent;

	@InjectView(R.id.et_mblog)
	EditText mEditText;

	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;

	@InjectView(R.id.placeholder)
	TextView mSize;

	@InjectView(R.id.spinner1)
	Spinner mSpinner_catlist;

	@InjectView(R.id.ib_add)
	ImageButton mTakePic;

	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	private InputMethodManager mInputManager;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.tv_shop)
	TextView mShop;

	@InjectView(R.id.photo_panel)
	LinearLayout mPhotoPanel;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;

	@InjectView(R.id.forweixin)
	ImageView mWexin;

	@InjectView(R.id.forother)
	LinearLayout mOther;

	@InjectView(R.id.rb_star)
	RatingBar mStar;

	/**
	 * Category id sent with the review. onCreate replaces the -1 default with the id registered
	 * for the review content type.
	 */
	private String catid = "-1";

	// 表情面板
	private EmotionPanel mEmotionPanel;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	// 显示输入法
	private static final int show_input = 0;

	// 显示表情面板
	private static final int show_emotion_panel = 100;

	protected static final int MSG_DIMESS_INPUT = 10;

	protected static final int _0x01 = 1000;

	/**
	 * Switches the bottom area between keyboard and emotion panel. The panel can still be null
	 * here because the ViewStub is inflated only on the first smiley tap. MSG_DIMESS_INPUT is only
	 * logged.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case show_input:
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
				break;

			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;

			case show_emotion_panel:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}

				break;

			default:
				break;
			}
		};
	};

	public void commit() {
		String string = mEditText.getText().toString();
		// The text must be non-empty and at least 10 characters long, and a rating must be chosen,
		// before anything is built. Each failure only shows a toast and leaves the screen open.
		if (!TextUtils.isEmpty(string) && string.length() >= 10) {

			if (mStarCount != 0) {

				StringBuilder sb = new StringBuilder();
				// Always five tokens: for mStarCount 3 this gives [正星][正星][正星][反星][反星]. The whole
				// snippet then goes through convertCustomFormatToMsg.
				for (int i = 0; i < 5; i++) {

					if (i < mStarCount) {
						sb.append("[正星]");
					} else {
						sb.append("[反星]");
					}

				}
				String star = sb.toString();

				String shopid = String.valueOf(mManagerContentProduction.getCurrentShop().getId());
				String shopname = TextUtils.htmlEncode(String.valueOf(mManagerContentProduction.getCurrentShop().getName()));

				// The shop name and body are HTML-escaped because they are embedded in the markup
				// below. The shop name appears both as a link parameter and as the #name# link
				// text.
				String content = TextUtils.htmlEncode(string);

				mContent = String.format("<big><a href='qinlin://cn.qinlin.activity?which=shopdianpingdetail&shopid=%s&shopname=%s'>#%s#</a></big><br/>评分：%s<br/>%s", shopid, shopname,
						shopname, star, content);

				mContent = EmotionProvider.convertCustomFormatToMsg(mContent, getApplicationContext());

				RequestParamsToFile requestParamsToFile = new RequestParamsToFile();
				// The key is userName_currentMillis, so reviews from one user get distinct keys
				// unless they are sent in the same millisecond.
				String Identifier = new StringBuilder(String.valueOf(mUser.getUserName())).append("_").append(System.currentTimeMillis()).toString();
				requestParamsToFile.setKey(Identifier);
				requestParamsToFile.setParams(getReaquestParams(mContent).toString());
				// If queuing fails, a message is shown and the screen stays open so the text is
				// kept.
				try {

					SendService.startUpload(this, requestParamsToFile);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "亲，发送失败，请重试", Toast.LENGTH_SHORT).show();
					return;
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "亲，发送失败，请重试", Toast.LENGTH_SHORT).show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "亲，发送失败，请重试", Toast.LENGTH_SHORT).show();
					return;
				}

				Tools.activityhelper.clearAfter(NeighborscircleActivity.class);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "亲，请选择星级", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(getApplicationContext(), "亲，内容至少10个字", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Only the first entry is sent. dealWithPic clears mPics before adding its key.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	/**
	 * content and catid are URL-encoded here. pics is a JSON array holding the single image key
	 * and is left out when there is no image. anonymous is always "3".
	 */
	private RequestParams getReaquestParams(String questionContent) {
		RequestParams params = new RequestParams();
		params.put("content", URLEncoder.encode(questionContent));
		params.put("catid", URLEncoder.encode(catid));

		String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey)) {
			params.put("pics", URLEncoder.encode("[\"" + imageKey + "\"]"));
		}
		params.put("anonymous", "3");

		return params;
	}

	@Override
	protected void onResume() {
		// The current shop and the saved image selection are reread on every resume, so whatever
		// they hold after returning from another screen is shown.
		mShop.setText(mManagerContentProduction.getCurrentShop().getName());
		initPreview();
		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Saving an empty selection means the next review screen starts without this screen's
		// picture.
		Util.saveSelectedImags(getApplicationContext(), new ArrayList<String>());
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results are only logged. For camera results the photo location is taken from the
		// static GetPicFragment.imageUri, not from data.
		if (resultCode != Activity.RESULT_OK) {

			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {

			// 拍照返回
			case 1:
				if (GetPicFragment.imageUri != null) {

					Uri uri = GetPicFragment.imageUri;
					set(uri);

				}

				break;

			// 相册选图返回
			case 5:

				if (data != null) {

					set(data.getData());
				}

				break;
			}

		}

	}

	@Override
	public void onClick(View v) {

		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);
		} else if (v == mSmile) {
			// A ViewStub can be inflated only once, so the panel is created and given its listener
			// on the first tap and reused after that.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// The panel change is posted 100 ms later, after the request to hide or show the
			// keyboard.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		}

		else if (v == mTakePic) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", true);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,

			android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mPreview) {

			Intent intent = new Intent();
			intent.setClass(this, QLImageListActivity.class);

			startActivity(intent);
		}

		else if (v == mShop) {

			Intent intent = new Intent();
			intent.setClass(this, PoiShopsActivity.class);

			startActivity(intent);
		}

	}

	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {

			// handleDel gets the emoji first. Only when it returns false is the emoji's custom
			// format converted and appended to the text.
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(emoji.getCustomFormat(), getApplicationContext());
				mEditText.append(ssb);
			}

		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.del:
			// Dropping the key from mPics means commit sends no pics parameter.
			mPics.clear();
			mPreview.setImageDrawable(null);

			break;
		}

		return super.onContextItemSelected(item);
	}

	private ContentProductionManager mManagerContentProduction;

	public List<String> mPics = new ArrayList<String>();

	private int mThumbnailWidth = 0;

	private int mStarCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mManagerContentProduction = ContentProductionManager.getInstance(getApplicationContext());
		// The full screen width is used as the thumbnail width passed to saveThumbnail.
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		catid = String.valueOf(mManagerContentProduction.getCatIdbyContentType(ContentProductionManager.ContentType.CT_dianping));
		uiLogic();
		mPhotoPanel.setVisibility(View.VISIBLE);
		initPreview();

	}

	private void initPreview() {

		// The list is read now but used 500 ms later, and its last entry is shown. An empty list
		// makes get(-1) throw, and the empty catch turns that into no preview.
		final List<String> selectedPic = Util.getSeletedImages(getApplicationContext());
		mPreview.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					int i = selectedPic.size();
					dealWithPic(selectedPic.get(i - 1));
				} catch (Exception e) {

				}
			}
		}, 500);
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.tk__right, 0, "发送").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tk__right:

			commit();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void set(Uri uri) {

		mPics.clear();
		Util.saveSelectedImags(getApplicationContext(), new ArrayList<String>());
		// The camera file name has minute resolution, so picks made within the same minute map to
		// the same path.
		String name = new StringBuilder(String.valueOf(DateFormat.format("yyyy_MM_dd_kk_mm", System.currentTimeMillis()).toString())).append(".jpg").toString();

		String camPath = QFile.getCameraDir();
		String localPath = new StringBuilder(String.valueOf(camPath)).append(name).toString();

		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		dealWithPic(localPath);

	}

	private void dealWithPic(String localPath) {
		mPics.clear();
		// The temp path is the cache dir plus the MD5 of the package name, so every call reuses
		// one temp file before moving it to the path derived from the key.
		String cachPath = new StringBuilder(String.valueOf(QFile.getCacheTemp())).append(Tools.MD5.toMd5(getPackageName().getBytes())).toString();
		// The image is rewritten with 640 and 640 passed as sizes, then keyed through
		// RestClient.getMd5. The key, not a path, goes into mPics and later into the pics
		// parameter.
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPics.add(key);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mThumbnailWidth);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		mPreview.setImageBitmap(bm);
		if (bm == null) {
			return;
		}
		// The height keeps the bitmap's aspect at the preview's current width. For example, a
		// 320x240 thumbnail in a 720-pixel preview gives 240*720/320 = 540. If the preview has not
		// been laid out yet, getWidth returns 0 and the height is 0 too.
		int w = mPreview.getWidth();
		int h = bm.getHeight() * w / bm.getWidth();

		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

		lp.height = h;
		lp.width = w;

		mPreview.setLayoutParams(lp);
		mPreview.setVisibility(View.VISIBLE);

	}

	private void uiLogic() {

		registerForContextMenu(mPreview);

		mStar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {

				// The rating is truncated to an int, so 3.5 stars counts as 3, and a value of 0
				// blocks commit.
				mStarCount = (int) arg1;
				Trace.sysout(TAG, "rating:" + arg1 + ",fromUser:" + arg2);

			}
		});

		mShop.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mSize.setOnClickListener(this);

		ResizeLayout rl = ((ResizeLayout) findViewById(R.id.resizeLayout));
		// When the layout shrinks, as it does when the keyboard opens, the input panel is shown
		// and the emotion panel hidden. When it grows, only the logged MSG_DIMESS_INPUT is posted.
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
		mEditText.addTextChangedListener(new CustomeTW(mEditText, mSize, this, TEXTCOUNT));

	}
}

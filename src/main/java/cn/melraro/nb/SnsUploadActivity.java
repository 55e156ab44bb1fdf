/*
 * Builds a post from text, one picked picture, or an imported article link, then hands it to
 * SendService as a saved request. The mode comes from the shared preference stored under TYPE
 * (default PIC) and is read in onCreate to pick which panels show. It is read again in
 * dealWithYindao and commit. Picture picks arrive through onActivityResult or the delayed
 * selected-image lookup and pass through dealWithPic, which fills mPics and the preview. The
 * category spinner and the import fields feed getReaquestParams. The toolbar's right action calls
 * commit, which first requires a real category to be selected.
 */
package cn.melraro.nb;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.activityv2.NeighborsActivity;
import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.SchoolFeedTag;
import cn.melraro.nb.data.exception.FeedTagsNotReadyException;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.draft.SendService;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.utils.Util;

import com.actionbarsherlock.view.Menu;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_snsupload)
/**
 * 发布动态：图片、文字或导入文章
 *
 */
public class SnsUploadActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SnsUploadActivity";
	/**
	 * Public key string kept for other screens; nothing in this class reads it.
	 */
	public static String PARAM = "param_param";


	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;

	@InjectView(R.id.ib_add)
	ImageButton mTakePic;
	@InjectView(R.id.et_mblog)
	EditText mEditText;
	@InjectView(R.id.imageView1)
	ImageView mPicForImport;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.link_for_import)
	EditText mLinkForImport;
	@InjectView(R.id.title_for_import)
	EditText mTitleForImport;
	/**
	 * Preference key whose value is one of the Type names; Type.valueOf parses it in onCreate,
	 * dealWithYindao and commit.
	 */
	public static final String TYPE = "类型";

	private static final int TEXTCOUNT = 1000;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.placeholder)
	TextView mSize;
	@InjectView(R.id.forweixin)
	ImageView mWexin;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.photo_panel)
	LinearLayout mPhotoPanel;

	@InjectView(R.id.forother)
	LinearLayout mOther;
	@InjectView(R.id.spinner1)
	Spinner mSpinner_catlist;
	/**
	 * Both defaults are replaced in onCreate by the stored KEY_catId and KEY_catName values.
	 */
	private String cat_name = "全部";
	private String catid = "-1";
	private boolean isSecrect = false;
	protected static final int _0x01 = 1000;
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;
	protected static final int MSG_DIMESS_INPUT = 10;

	private EmotionPanel mEmotionPanel;
	/**
	 * Runs on the main thread. show_emotion_panel reveals the emoji panel, show_input hides it and
	 * shows mInputPanel, and MSG_DIMESS_INPUT is only logged.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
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
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			}
		}
	};
	/**
	 * handleDel decides first whether the emoji is the delete key. If it is not, the emoji's
	 * custom format is turned into a styled span and appended at the end of the text rather than
	 * at the cursor.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				mEditText.append(ssb);
			}
		}

	};

	public void commit() {
		/**
		 * 这里主要分三步
		 */
		/*
		 * 第一步 获取图片的key
		 */
		String imgKey = getImg();

		// The text is converted from its displayed emoji form back to the custom message format
		// before the empty check, so an emoji-only post still counts as content.
		mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
				.toString(), getApplicationContext());

		Type t = Type.valueOf(Config.getSharedPreferences(
				getApplicationContext(), null).getString(TYPE,
				Type.PIC.toString()));

		/*
		 * 第二步检查内容 是否可以上传
		 */
		if (!TextUtils.isEmpty(imgKey) || !TextUtils.isEmpty(mContent)
				|| t == Type.IMPORT) {
			/*
			 * 第三部 添加到上传队列 并结束当前页面
			 */

			RequestParamsToFile requestParamsToFile = new RequestParamsToFile();

			// Unique upload key built from the user name and the current milliseconds, for example
			// "name_<millis>". Two commits in the same millisecond would share a key.
			String Identifier = mUser.getUserName() + "_"
					+ System.currentTimeMillis();

			requestParamsToFile.setKey(Identifier);
			requestParamsToFile.setParams(getReaquestParams(mContent)
					.toString());

			// Every exception from startUpload is only printed, and the navigation below runs
			// either way.
			try {
				SendService.startUpload(this, requestParamsToFile);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Tools.activityhelper.clearAfter(NeighborscircleActivity.class);
			// The screen finishes back to NeighborscircleActivity when that activity is still
			// known to the helper. Otherwise it starts NeighborsActivity without finishing itself.
			if (Tools.activityhelper.contains(NeighborscircleActivity.class)) {
				finish();
			} else {
				Intent tent = new Intent();
				tent.setClass(getApplicationContext(), NeighborsActivity.class);
				startActivity(tent);
			}
		} else {
			Toast.makeText(getApplicationContext(), "亲，内容不能为空哦",
					Toast.LENGTH_SHORT).show();
		}
	}

	public List<String> mPics = new ArrayList<String>();
	private String mContent;
	private int mThumbnailWidth = 0;

	/**
	 * 从选中列表中得到图片的key
	 * 
	 * @return null 或者 key
	 */
	private String getImg() {

		// Only the first key is used. set() clears the list before adding, so there is normally at
		// most one key.
		return mPics.size() > 0 ? mPics.get(0) : null;

	}

	/**
	 * 得到发送的网络请求参数
	 * 
	 * @param questionContent
	 * @return
	 */
	private RequestParams getReaquestParams(String questionContent) {
		RequestParams params = new RequestParams();

		// Each value is URL-encoded here, before RequestParams stores it. The request is then
		// turned into a string for the draft file.
		params.put("content", URLEncoder.encode(questionContent));
		params.put("catid", URLEncoder.encode(catid));

		String imgKey = getImg();
		if (!TextUtils.isEmpty(imgKey)) {
			// A single key, for example abc, is wrapped as the one-element array ["abc"] before it
			// is encoded.
			params.put("pics", URLEncoder.encode("[\"" + imgKey + "\"]"));
		}
		if (isSecrect) {
			params.put("anonymous", URLEncoder.encode("1"));
		}

		// hasImport is set only in onCreate, when the IMPORT mode found something to import.
		if (hasImport) {

			params.put("importUrl", URLEncoder.encode(mUrlOutSide));
			params.put("importTitle", URLEncoder.encode(mUrlTitle));
			params.put("importContent", URLEncoder.encode(clipdata));
			params.put("importPicUrl", URLEncoder.encode(mPicUrl));

		}

		return params;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are only logged, and the current picture is left untouched.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case 1:
				// Request code 1 carries no data of its own. The picture URI is read from the
				// static GetPicFragment.imageUri.
				if (GetPicFragment.imageUri != null) {
					Uri uri = GetPicFragment.imageUri;
					set(uri);
				}
				break;
			// Request code 5 takes the picture URI from the returned intent.
			case 5:

				if (data != null) {
					set(data.getData());
				}

				break;

			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);

		} else if (v == mSmile) {
			// A ViewStub can be inflated only once, so the panel is kept and reused after the
			// first tap.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// This toggles between the emoji panel and the keyboard. The panel change is posted
			// 100 ms later while the keyboard call runs at once.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);

			}

		} else if (v == mTakePic) {

			Bundle bundle = new Bundle();
			// Asks GetPicFragment to crop the chosen picture.
			bundle.putBoolean("need_crop", true);

			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			mGetDialogFragment.show(ft, "getpic");

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		if (item_id == R.id.del) {
			// Dropping the key means getImg returns null, so no pics parameter is sent unless
			// another picture is picked.
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);
	}

	// 0 是导入 1 是图片 2 是文字
	public enum Type {
		IMPORT, PIC, TEXT;

	}

	private InputMethodManager mInputManager;
	private EmotionProvider mEmojiResProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen width in pixels, used later as the thumbnail width in dealWithPic.
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;

		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider
				.getInstance(getApplicationContext());

		catid = Config.getSharedPreferences(getApplicationContext(), null)
				.getString("KEY_catId", "0");
		cat_name = Config.getSharedPreferences(getApplicationContext(), null)
				.getString("KEY_catName", "请选择内容分类");
		// Falls back to category 4, "文章分享", when no category id was read.
		if (catid == null) {
			catid = "4";
			cat_name = "文章分享";
		}
		uiLogic();
		Type t = Type.valueOf(Config.getSharedPreferences(
				getApplicationContext(), null).getString(TYPE,
				Type.PIC.toString()));

		switch (t) {
		case IMPORT:
			((View) mTitleForImport.getParent()).setVisibility(View.VISIBLE);
			((View) mLinkForImport.getParent()).setVisibility(View.VISIBLE);

			mPhotoPanel.setVisibility(View.GONE);

			// The article is already available, so its title, link and optional picture are shown.
			// The category is forced to 4.
			if (isNeedImport()) {
				hasImport = true;

				mTitleForImport.setText(mUrlTitle);
				mLinkForImport.setText(mUrlOutSide);
				if (!TextUtils.isEmpty(mPicUrl)) {
					String picUrl = RestClient.getImgUrl(mPicUrl, -1, -1, -1,
							-1, getApplicationContext());
					mImageLoader.displayImage(picUrl, mPicForImport);
					mPicForImport.setVisibility(View.VISIBLE);
				} else {

					mPicForImport.setVisibility(View.GONE);
				}

				catid = "4";
				cat_name = "文章分享";
			} else {

				// There is nothing to import, so the guide image replaces the input area. This
				// same case makes dealWithYindao return true.
				mWexin.setVisibility(View.VISIBLE);
				mOther.setVisibility(View.GONE);

				Tools.ui.fitViewByWidth(getApplicationContext(), mWexin, 720,
						1005, 640);
			}

			break;
		case PIC:
			((View) mTitleForImport.getParent()).setVisibility(View.GONE);
			((View) mLinkForImport.getParent()).setVisibility(View.GONE);
			mPhotoPanel.setVisibility(View.VISIBLE);

			// 延迟处理最后一张选中的图片
			final List<String> selectedPic = Util
					.getSeletedImages(getApplicationContext());
			// dealWithPic sizes the preview from mPreview.getWidth(), which is 0 before the first
			// layout pass, so the work waits 500 ms. An empty selection makes get(-1) throw, and
			// the empty catch leaves the preview hidden.
			mPreview.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						int size = selectedPic.size();
						dealWithPic(selectedPic.get(size - 1));
					} catch (Exception e) {
					}
				}
			}, 500);

			break;

		case TEXT:
			((View) mTitleForImport.getParent()).setVisibility(View.GONE);
			((View) mLinkForImport.getParent()).setVisibility(View.GONE);
			mPhotoPanel.setVisibility(View.GONE);

			break;

		default:
			break;
		}
		dealWithFenlei();

	}

	private List<SchoolFeedTag> mTags;

	private void dealWithFenlei() {
		DynamicConfig dynamicConfig = DynamicConfig
				.getInstance(getApplicationContext());
		try {
			// If the cached tags are not ready, a one-item list with tag id 1, "谈天说地", is used
			// instead.
			mTags = dynamicConfig.getFeedTagsFromCache();
		} catch (FeedTagsNotReadyException e) {
			e.printStackTrace();
			SchoolFeedTag s = new SchoolFeedTag();
			s.id = 1;
			s.tagName = "谈天说地";

			if (mTags == null) {
				mTags = new ArrayList<SchoolFeedTag>();
			}
			mTags.add(s);
		}
		final List<String> tagnamelist = new ArrayList<String>();
		final String def_cat_name = "请选择内容分区";
		// The placeholder sits at spinner position 0, so the tag at list index i appears at
		// position i + 1.
		tagnamelist.add(def_cat_name);
		int pos = 0;
		for (SchoolFeedTag t : mTags) {
			tagnamelist.add(t.tagName);
			// Example: tags with ids 3, 4 and 7 and catid "4" give pos 1 and spinner position 2.
			// With no match, pos stays 0 and the first real tag is selected.
			if (t.id == new Integer(catid)) {
				pos = mTags.indexOf(t);
			}
		}
		// A negative stored id, such as the "-1" written when the placeholder was chosen, also
		// selects the first real tag.
		if(new Integer(catid)<0){
			pos=0;
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, tagnamelist);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		mSpinner_catlist.setAdapter(adapter);
		mSpinner_catlist.setSelection(pos + 1, true);
		mSpinner_catlist
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						int catid = -1;
						String sname = adapter.getItem(position);
						// The category is found by tag name, and the first tag with that name
						// wins. The placeholder matches no tag, so catid becomes "-1".
						for (SchoolFeedTag t : mTags) {
							if (t.tagName.equals(sname)) {
								catid = t.id;
								break;
							}
						}
						SnsUploadActivity.this.catid = new Integer(catid)
								.toString();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	private boolean hasImport = false;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v == mPreview) {
			// Only the preview gets a context menu. Its del item is handled in
			// onContextItemSelected.
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showYindao = dealWithYindao();

		// Both labels use the same item id. "知道了" closes the guide and "发送" sends, and
		// onOptionsItemSelected tells them apart with dealWithYindao.
		if (showYindao && !hasImport) {

			menu.add(Menu.NONE, R.id.tk__right, Menu.NONE, "知道了")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {
			menu.add(Menu.NONE, R.id.tk__right, Menu.NONE, "发送")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private boolean dealWithYindao() {
		Type t = Type.valueOf(Config.getSharedPreferences(
				getApplicationContext(), null).getString(TYPE,
				Type.PIC.toString()));
		boolean showYindao = false;
		// True only in IMPORT mode with nothing to import, which is when onCreate shows the guide
		// image.
		if (t == Type.IMPORT && !isNeedImport()) {
			showYindao = true;

		}
		return showYindao;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.tk__right) {
			boolean showYindao = dealWithYindao();
			if (showYindao) {
				finish();
				// An import loaded in onCreate is still sent below.
				if (!hasImport) {
					return true;
				}
			}
			// Sending requires a true result from handleAuth; a false result returns false with
			// nothing sent.
			boolean hasAuth = handleAuth();

			if (hasAuth) {
				// Position 0 is the "请选择内容分区" placeholder, which is no category, so the
				// spinner is opened instead of sending.
				if (mSpinner_catlist.getSelectedItemPosition() != 0) {
					commit();
					return true;
				} else {

					mSpinner_catlist.performClick();

				}

			}

			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private void set(Uri uri) {

		mPics.clear();
		// The file name has minute precision, so picks within the same minute reuse the same name
		// in the camera directory.
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis()).toString() + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath = dir + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		dealWithPic(localPath);
	}

	private void dealWithPic(String localPath) {

		// The temporary path depends only on the package name, so every call reuses the same cache
		// file. The file is then moved away under its key.
		final String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		// The picture is scaled to the 640 by 640 limits before its key is computed, so the key
		// describes the scaled file.
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);

		final String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPics.add(key);

		final String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		final String smallPath = QFile.getPathByKey(key, false);
		// The thumbnail is saved at mThumbnailWidth, the screen width set in onCreate.
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath,
				mThumbnailWidth);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		mPreview.setImageBitmap(bm);
		int w = mPreview.getWidth();
		// Keeps the bitmap's aspect ratio at the preview's current width. Example: width 600 and a
		// 640 by 480 bitmap give 600 * 480 / 640 = 450.
		int h = w * bm.getHeight() / bm.getWidth();
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.height = h;
		lp.width = w;
		mPreview.setLayoutParams(lp);
		mPreview.setVisibility(View.VISIBLE);
	}

	private void uiLogic() {

		registerForContextMenu(mPreview);

		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);

		mSize.setOnClickListener(this);
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		// A shrinking layout height posts show_input, so the emoji panel is hidden. A growing
		// height posts MSG_DIMESS_INPUT, which only logs.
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

		// CustomeTW receives the edit text, the mSize view, this activity and the TEXTCOUNT value
		// of 1000.
		CustomeTW cTW = new CustomeTW(mEditText, mSize, this, TEXTCOUNT);
		mEditText.addTextChangedListener(cTW);

	}

}

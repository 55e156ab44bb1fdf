/*
 * Composes a school feed post from emoji-bearing text, one optional picture, a category chosen in
 * a spinner, an anonymous flag and, in import mode, the imported link's title, text and picture.
 * The send menu item calls commit, which builds the request with getReaquestParams, stores it in a
 * RequestParamsToFile and hands it to SendService. It then returns a SchoolFeed built from those
 * same params to the caller and finishes. Pictures come back through onActivityResult into set,
 * which stores a processed copy and puts its key in mPics for getImg to read. A Handler delays the
 * switches between the soft keyboard and the emotion panel, and both clicks and ResizeLayout
 * height changes send it messages.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedTag;
import cn.melraro.nb.data.exception.FeedTagsNotReadyException;
import cn.melraro.nb.draft.DraftManager;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.draft.SendService;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_send_timeline)
public class SendTimelineActivity extends BaseActivity implements
		View.OnClickListener {
	public static String PARAM = "user";

	/**
	 * Extra key under which the resulting SchoolFeed is returned in the result Intent, by commit
	 * and by post alike.
	 */
	public static String PARAM_FEED = "send_feed";
	public static final int SEND_REQUEST = 100;
	public static final int First_ADD = 111;
	private static final String TAG = "SendTimelineActivity";
	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	private EmotionPanel mEmotionPanel;
	@InjectView(R.id.et_mblog)
	EditText mEditText;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.spinner1)
	Spinner mSpinner_catlist;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	/**
	 * Relative endpoint used only by post; RestClient.post resolves it.
	 */
	private String mUrl = "/qinqin/schoolFeedAdd";
	private InputMethodManager mInputManager;
	private String mContent;
	/**
	 * Keys of the attached picture. set and upload clear the list before adding, so it has one
	 * entry after either, and getImg reads only index 0.
	 */
	public List<String> mPics = new ArrayList<String>();
	/**
	 * Becomes true in onCreate when the incoming catid is "0"; getReaquestParams then adds
	 * anonymous=1.
	 */
	boolean isSecrect = false;
	@InjectView(R.id.rl_all_edit)
	LinearLayout mAllEdit;
	@InjectView(R.id.textView1)
	TextView mTv_import;
	@InjectView(R.id.imageView1)
	ImageView mPic_import;
	@InjectView(R.id.import_kepper)
	LinearLayout mImportPanel;

	/**
	 * Rejects a post with neither a picture key nor text, otherwise queues it for background
	 * sending and finishes at once. Exceptions from startUpload are only printed, and the activity
	 * still returns RESULT_OK with the local feed.
	 */
	public void commit() {
		String imgKey = getImg();
		// Emoji in the custom format are converted to message form first, so the emptiness check
		// applies to the converted text.
		mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
				.toString(), getApplicationContext());

		if (TextUtils.isEmpty(imgKey) && TextUtils.isEmpty(mContent)) {
			Toast.makeText(getApplicationContext(), "亲，内容不能为空哦",
					Toast.LENGTH_SHORT).show();
		} else {
			RequestParamsToFile requestParamsToFile = new RequestParamsToFile();

			// User name plus current milliseconds, for example "name_123456789", used as the
			// queued request's key.
			String Identifier = mUser.getUserName() + "_"
					+ System.currentTimeMillis();
			requestParamsToFile.setKey(Identifier);
			// The params are stored in their string form so the send service can rebuild the
			// request later.
			requestParamsToFile.setParams(getReaquestParams(mContent)
					.toString());
			try {
				SendService.startUpload(getApplicationContext(),
						requestParamsToFile);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The feed is built from the same stored params and the current user, so the caller
			// can show it before the server confirms.
			SchoolFeed f = DraftManager
					.convert(requestParamsToFile, this.mUser);
			Intent data = new Intent();
			data.putExtra(PARAM_FEED, f);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	protected static final int MSG_DIMESS_INPUT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageCallback = ImgDataTools.createImgCallBack(this);

		// Screen width in pixels, which set later uses as the thumbnail width.
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) this.getSystemService("input_method");

		uiLogic();

		// In import mode the imported title and optional picture are shown and the picture picker
		// is hidden; otherwise only the picker preview is shown.
		if (isNeedImport()) {
			mTv_import.setText(mUrlTitle);
			if (!TextUtils.isEmpty(mPicUrl)) {
				String picUrl = RestClient.getImgUrl(mPicUrl, -1, -1, -1, -1,
						getApplicationContext());
				mImageCallback.loadImage(picUrl, mPic_import, null);
				mPic_import.setVisibility(View.VISIBLE);
			} else {
				mPic_import.setVisibility(View.GONE);
			}

			mImportPanel.setVisibility(View.VISIBLE);
			mPreview.setVisibility(View.GONE);
		} else {
			mPreview.setVisibility(View.VISIBLE);
			mImportPanel.setVisibility(View.GONE);
		}
		// The category comes from the launching Intent; without one it defaults to "3" with its
		// display name.
		catid = getIntent().getStringExtra("catid");
		cat_name = getIntent().getStringExtra("cat_name");
		if (catid == null) {
			catid = "3";
			cat_name = "文章分享";
		}
		if ("0".equals(catid))
			isSecrect = true;
		DynamicConfig dynamicConfig = DynamicConfig
				.getInstance(getApplicationContext());
		try {
			mTags = dynamicConfig.getFeedTagsFromCache();
		} catch (FeedTagsNotReadyException e) {
			// Tags not cached yet: fall back to a single default tag
			e.printStackTrace();
			mTags = new ArrayList<SchoolFeedTag>();
			SchoolFeedTag s = new SchoolFeedTag();
			s.id = 1;
			s.tagName = "谈天说地";
			mTags.add(s);
		}
		int pos;
		// Index 0 holds a placeholder prompt, and tag names follow in mTags order, so a tag's
		// spinner position is its list index plus one. For example, a catid matching mTags[1]
		// selects position 2.
		List<String> tagnamelist = new ArrayList<String>();
		tagnamelist.add("请选择内容分区");
		pos = 0;
		for (SchoolFeedTag t : mTags) {
			tagnamelist.add(t.tagName);
			if (t.id == new Integer(catid)) {
				// the first spinner entry is the placeholder
				pos = mTags.indexOf(t) + 1;
			}
		}
		// A negative catid keeps the placeholder selected.
		if (new Integer(catid) < 0)
			pos = 0;
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, tagnamelist);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		mSpinner_catlist.setAdapter(adapter);
		mSpinner_catlist.setSelection(pos, true);// 设置默认选中项
		mSpinner_catlist
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						// Maps the chosen display name back to a tag id, taking the first tag with
						// that name. The placeholder matches no tag, so catid becomes "-1".
						String sname = (String) adapter.getItem(position);
						int scatid = -1;
						for (SchoolFeedTag t : mTags) {
							if (t.tagName.equals(sname)) {
								scatid = t.id;
								break;
							}
						}
						catid = new Integer(scatid).toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

	}

	private class AdapterForSpinnerCat extends BaseAdapter {
		private List<SchoolFeedTag> mtaglist;
		private Context mContex;

		public AdapterForSpinnerCat(Context pContext, List<SchoolFeedTag> t) {
			mContex = pContext;
			mtaglist = t;
		}

		public int getCount() {
			return mtaglist.size();
		}

		public Object getItem(int position) {
			return mtaglist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	private Api.schoolFeedAdd mApi;

	/**
	 * Uploads the stored big image for key. On success mPics is replaced by the key the server
	 * returns and the current text is posted; on failure the progress bar is hidden and a toast is
	 * shown.
	 */
	private void upload(String key) {
		String imgPath = QFile.getPathByKey(key, true);
		RestClient.uploadFile(getApplicationContext(), imgPath,
				new JSONObjectRet() {

					@Override
					public void onFailure(Exception ex) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "图片上传失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(JSONObject obj) {
						Trace.sysout(obj.toString());
						// The server's key replaces whatever local key was in mPics, so the post
						// refers to the uploaded object.
						final String key = obj.optString("key");

						mPics.clear();
						mPics.add(key);

						mContent = EmotionProvider.convertCustomFormatToMsg(
								mEditText.getText().toString(),
								getApplicationContext());
						post(mContent);
					}
				});
	}

	/**
	 * Posts the params to mUrl. A result of 1 returns the server's feed, with mUser attached, as
	 * the result and finishes. Any other result shows the server's msg, and an empty response or
	 * an HTTP failure shows a generic toast.
	 */
	private void post(final String questionContent) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams pr = getReaquestParams(questionContent);
		RestClient.post(getApplicationContext(), mUrl, pr,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
						Trace.sysout("onFailure: " + error.toString());
					}

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							// The response is parsed into mApi; result 1 means success.
							mApi = Api.get_11_1(response);
							if (mApi.result == 1) {
								Toast.makeText(getApplicationContext(), "发布成功",
										Toast.LENGTH_SHORT).show();

								SchoolFeed f = mApi.schoolfeed;
								f.setUser(mUser);
								Intent data = new Intent();
								data.putExtra(PARAM_FEED, f);
								setResult(RESULT_OK, data);
								finish();
							} else {
								Toast.makeText(getApplicationContext(), mApi.msg,
										Toast.LENGTH_SHORT).show();

							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	/**
	 * Placeholder values; onCreate replaces both from the Intent or its defaults.
	 */
	private String catid = "-1", cat_name = "全部";
	private List<SchoolFeedTag> mTags;

	/**
	 * Every value is URL-encoded before it is put. pics is sent only when a key exists, and
	 * anonymous and the four import fields only when their flags are set.
	 */
	private RequestParams getReaquestParams(String questionContent) {
		RequestParams pr = new RequestParams();
		pr.put("content", (URLEncoder.encode(questionContent)));
		pr.put("catid", (URLEncoder.encode(catid)));
		String p = getImg();
		if (!TextUtils.isEmpty(p)) {
			// The single key is wrapped as a JSON array string, so key abc becomes ["abc"] before
			// encoding.
			pr.put("pics", (URLEncoder.encode("[\""+p+"\"]")));
		}
		if (isSecrect)
			pr.put("anonymous", (URLEncoder.encode("1")));
		if (isNeedImport()) {
			pr.put("importUrl", (URLEncoder.encode(mUrlOutSide)));
			pr.put("importTitle", (URLEncoder.encode(mUrlTitle)));
			pr.put("importContent", (URLEncoder.encode(clipdata)));
			pr.put("importPicUrl", (URLEncoder.encode(mPicUrl)));
		}
		return pr;
	}

	/**
	 * Null when no picture is attached, which commit and getReaquestParams treat as empty.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	@Override
	protected void onResume() {
		// The import flag is read before super.onResume and written back after it, so the value it
		// had on entry survives whatever the base class does during resume.
		boolean needImport = super.isNeedImport();
		super.onResume();
		setNeedImport(needImport);
	}

	/**
	 * handleDel from the base class gets the first chance at each tap; otherwise the emoji's
	 * custom format is turned into a span and appended at the end of the text.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			boolean handled = handleDel(emoji, mEditText);
			if (!handled) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				mEditText.append(ssb);
			}
		}
	};
	private ImageCallback mImageCallback;

	@Override
	public void onClick(View v) {

		if (v == mEditText) {

			mHandler.sendEmptyMessage(show_input);

		} else if (v == mSmile) {
			// The ViewStub can be inflated only once, so the panel is kept and reused on later
			// taps.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}

			int visibility = mEmotionPanel.getVisibility();
			// When the panel is hidden, the keyboard is hidden now and the panel is shown 100 ms
			// later, after the keyboard has had time to leave. When the panel is visible, the
			// keyboard is shown and the panel is hidden after the same delay.
			if (visibility == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mPreview) {
			// Opens the picture picker without cropping; the chosen image returns through
			// onActivityResult.
			Bundle b = new Bundle();
			b.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(b);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mAllEdit) {
			// Tapping the edit area hides the panel immediately and brings the keyboard back.
			if (mEmotionPanel != null)
				mEmotionPanel.setVisibility(View.GONE);
			mHandler.sendEmptyMessageDelayed(show_input, 100);
			mInputManager.showSoftInput(mEditText, 0);
		}

	}

	/**
	 * Message codes for mHandler; their values 100, 0, 102480 and MSG_DIMESS_INPUT's 10 are
	 * distinct, so the switch cases cannot collide.
	 */
	private static final int show_emotion_panel = 100;

	private static final int show_input = 0;

	private static final int show_question_list_panel = show_input + 102480;

	/**
	 * The Handler is created while the activity is constructed on the main thread, so its delayed
	 * messages may touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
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
				// show_input always shows the input row and hides the panel if it exists.
				mInputPanel.setVisibility(View.VISIBLE);
				break;
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");

				break;
			case show_question_list_panel:
				mInputPanel.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registers the preview for the delete context menu, routes clicks to onClick and sends an
	 * initial show_input. Resize events then follow the keyboard.
	 */
	private void uiLogic() {

		registerForContextMenu(mPreview);

		mSmile.setOnClickListener(this);

		mPreview.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mAllEdit.setOnClickListener(this);
		mEditText.setOnClickListener(this);
		mHandler.sendEmptyMessage(show_input);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height, for example from 1200 to 700 when the keyboard opens, sends
				// show_input; a growing height sends MSG_DIMESS_INPUT, which only logs.
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v,
			android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// Only the preview gets the delete menu.
		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem mMenuItem = menu.add(0, R.id.tk__right, 0, "发送");
		mMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// Sending needs handleAuth to pass. While the placeholder is still selected, the spinner
		// is opened to force a category choice and handled stays false.
		if (item.getItemId() == R.id.tk__right) {
			if (handleAuth()) {
				if (mSpinner_catlist.getSelectedItemPosition() == 0) {
					mSpinner_catlist.performClick();
				} else {
					commit();
					handled = true;
				}
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {
		// 点击删除按钮
		int id = item.getItemId();
		// Clearing mPics makes getImg return null, so no picture is sent.
		if (id == R.id.del) {
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);

	}

	private boolean already() {
		return true;
	}

	private int mThumbnailWidth = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are only logged.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		}

		Trace.logV(TAG, "data = " + data);

		switch (requestCode) {
		// Request 2 reads the URI kept statically by GetPicFragment; request 4 uses the returned
		// Intent's data URI.
		case 2:
			if (GetPicFragment.imageUri != null) {
				set(GetPicFragment.imageUri);
			}
			break;
		case 4:
			if (data != null) {
				Uri imageUri = data.getData();
				set(imageUri);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Copies the picked image under a timestamped name and scales it into a temp file bounded at
	 * 640 by 640. It keys that file through RestClient.getMd5, moves it to the key's big path and
	 * writes a thumbnail at screen width, which is shown in the preview.
	 */
	private void set(Uri uri) {
		mPics.clear();
		String path = null;
		long nowMillis = System.currentTimeMillis();
		// nowMillis % 1000 adds the milliseconds, so a time ending in 567 ms ends the name with
		// _567.jpg.
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss",
				nowMillis).toString() + "_" + (nowMillis % 1000)
				+ ".jpg";
		String localPath = QFile.getCameraDir() + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		// The temp name depends only on the package name, so each pick reuses the same temp file
		// before it is moved.
		path = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(this.getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), localPath, path, 640, 640);
		String key = RestClient.getMd5(getApplicationContext(), path);
		mPics.add(key);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(path, bigPath);

		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mThumbnailWidth);

		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);

		mPreview.setImageBitmap(bm);
		int w = mPreview.getWidth();

		// Keeps the bitmap's aspect ratio at the preview's current width, multiplying before
		// dividing to keep integer precision: width 720 with a 1080 by 1440 bitmap gives height
		// 960.
		int h = w * bm.getHeight() / bm.getWidth();

		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.height = h;
		lp.width = w;
		mPreview.setLayoutParams(lp);
		mPreview.setVisibility(View.VISIBLE);
	}
}

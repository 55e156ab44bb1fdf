/*
 * Composes and sends a friend timeline post made of emoji-converted text, at most one picture and
 * an optional anonymous flag. The send button calls commit(), which either uploads the picture
 * through upload() and then calls post(), or calls post() directly. post() sends the request and,
 * when the parsed result is 1, hands the created feed back to the caller and closes. The list
 * mPics is shared by set(), upload(), commit() and post(), and holds the picture key. mHandler
 * switches between the emoji panel and the input panel in response to clicks and layout resizes.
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
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class SendFriendTimelineActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "SendTimelineActivity";

	public static String PARAM = "user";
	/**
	 * Extra key under which post() returns the created SchoolFeed in the result Intent.
	 */
	public static String PARAM_FEED = "send_feed";
	public static final int First_ADD = 111;
	public static final int SEND_REQUEST = 100;// 发送

	protected static final int MSG_DIMESS_INPUT = 10;

	/**
	 * Message codes handled by mHandler; show_input is 0, so it is also the code sent by uiLogic()
	 * for the initial state.
	 */
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;
	private static final int show_question_list_panel = 102480;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;

	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;

	@InjectView(R.id.rl_all_edit)
	LinearLayout mAllEdit;

	@InjectView(R.id.et_mblog)
	EditText mEditText;

	@InjectView(R.id.left_button)
	Button mLeft;

	@InjectView(R.id.right_button)
	Button mRight;

	@InjectView(R.id.send_check)
	CheckBox mCheckBox;

	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	private EmotionPanel mEmotionPanel;

	private InputMethodManager mInputManager;

	private Api.schoolFeedAdd mApi;

	private String mContent;

	/**
	 * Endpoint path passed to RestClient.get in post().
	 */
	private String mUrl = "/qinqin/friendFeedAdd";

	/**
	 * Picture keys, of which only index 0 is read, through getImg(). set() and the upload success
	 * callback each clear the list before adding, so this code keeps at most one key in it.
	 */
	public List<String> mPics = new ArrayList<String>();

	/**
	 * When handleDel returns false, the emoji's custom format is converted to a spannable and
	 * appended at the end of the text, not at the cursor.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext()); // 转换
				mEditText.append(ssb);
			}
		}
	};

	/**
	 * The send button is disabled before any request and re-enabled on every failure path, so
	 * repeated taps cannot start a second submission. If both the picture key and the converted
	 * text are empty, the button is re-enabled at once and a toast is shown.
	 */
	public void commit() {
		String imgKey = getImg();
		mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
				.toString(), getApplicationContext());
		mRight.setEnabled(false);
		if (TextUtils.isEmpty(imgKey)
				&& TextUtils.isEmpty(mContent)) {
			mRight.setEnabled(true);
			Toast.makeText(getApplicationContext(), "亲，内容不能为空哦", Toast.LENGTH_SHORT).show();
		} else {
			String imageKey = getImg();
			mProgress.setVisibility(View.VISIBLE);
			// With a picture, post() is not called here; it runs from the upload success callback,
			// after the key has been replaced.
			if (!TextUtils.isEmpty(imageKey)) {
				upload(imageKey);
			} else {
				post(mContent);
			}
		}

	}

	/**
	 * All panel visibility changes go through this handler. onClick posts them with a 100 ms
	 * delay, while the keyboard show or hide call runs right away.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {

			case show_emotion_panel:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;

			// Hides the emoji panel, if it has been inflated, and shows the input panel.
			case show_input:
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.GONE);
				mInputPanel.setVisibility(View.VISIBLE);
				break;

			case show_question_list_panel:
				mInputPanel.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Screen width in pixels, read in onCreate and used as the thumbnail width in set().
	 */
	private int mThumbnailWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_friend_timeline);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mThumbnailWidth = dm.widthPixels;

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		uiLogic();

	}

	private void upload(String k) {
		final String key = k;
		// Path of the full-size file that set() stored under this key (second argument true).
		String file = QFile.getPathByKey(key, true);
		RestClient.uploadFile(getApplicationContext(), file,
				new JSONObjectRet() {
					@Override
					public void onFailure(Exception ex) {
						// 请求失败
						mRight.setEnabled(true);
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "图片上传失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(final JSONObject obj) {
						Trace.sysout(obj.toString());

						// The key returned by the server replaces the locally computed one, so the
						// request made by post() carries the server's key.
						String key = obj.optString("key");
						mPics.clear();
						mPics.add(key);

						// The text is converted again here so that edits made while the upload ran
						// are included.
						mContent = EmotionProvider
								.convertCustomFormatToMsg(mEditText.getText()
										.toString(), getApplicationContext());
						post(mContent);

					}
				});
	}

	private void post(String questionContent) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("content", questionContent);// 问题内容
		String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey)) {
			// The single key is sent as a one-element JSON array string, so key abc becomes
			// ["abc"].
			params.put("pics", "[\"" + imageKey + "\"]");
		}

		// When the box is unchecked, the anonymous parameter is left out entirely rather than sent
		// as 0.
		if (mCheckBox.isChecked()) {
			params.put("anonymous", "1");// 1表示匿名
		}
		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable ex) {
						// 请求失败
						mRight.setEnabled(true);
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
						Trace.sysout("onFailure: " + ex.toString());
					}

					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							// Api.get_11_1 parses the response body. A result of 1 means success;
							// any other value shows the server's msg and re-enables sending.
							mApi = Api.get_11_1(content);
							if (mApi.result == 1) {
								Toast.makeText(getApplicationContext(), "发布成功",
										Toast.LENGTH_SHORT).show();
								SchoolFeed feed = mApi.schoolfeed;
								// The feed goes back to the caller as RESULT_OK under PARAM_FEED
								// before the activity finishes.
								Intent data = new Intent();
								data.putExtra(PARAM_FEED, feed);
								setResult(RESULT_OK, data);
								finish();
							} else {
								mRight.setEnabled(true);
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							}

						} else {
							mRight.setEnabled(true);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
	}

	private String getImg() {
		// Returns null when no picture is set, which commit() and post() treat as text-only.
		return mPics.size() > 0 ? mPics.get(0) : null;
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

			// The ViewStub is inflated only on the first emoji tap, and the reference is kept
			// because a ViewStub can be inflated only once.
			if (mEmotionPanel == null) {
				// 展开EmotionPanel
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}

			// When the panel is hidden, the keyboard is closed and the panel is shown 100 ms
			// later. Otherwise the input state is posted and the keyboard is requested.
			int visibility = mEmotionPanel.getVisibility();
			if (visibility == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);

			}

		} else if (v == mPreview) {

			Bundle bundle = new Bundle();
			// The picker is opened without cropping, and its result arrives in onActivityResult
			// with request code 2 or 4.
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mRight) {
			// 发布
			commit();

		} else if (v == mLeft) {
			// 返回，取消操作
			finish();
		} else if (v == mAllEdit) {
			if (mEmotionPanel != null)
				mEmotionPanel.setVisibility(View.GONE);
			mHandler.sendEmptyMessageDelayed(show_input, 100);
			mInputManager.showSoftInput(mEditText, 0);
		}

	}

	private boolean already() {
		return true;
	}

	private void uiLogic() {
		// Long-pressing the preview opens the menu built in onCreateContextMenu, whose del item
		// removes the picture.
		registerForContextMenu(mPreview);

		mSmile.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mAllEdit.setOnClickListener(this);

		mRight.setText("发送");
		mLeft.setText("返回");

		mEditText.setOnClickListener(this);
		mHandler.sendEmptyMessage(show_input);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// When the layout gets shorter, for example from 1200 px to 700 px tall,
				// show_input is posted. When it grows, only MSG_DIMESS_INPUT is posted, and that
				// message just logs.
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}	
			}
		});
	}

	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.del:
			// Clearing mPics makes getImg() return null, so the next commit sends text only.
			mPics.clear();
			mPreview.setVisibility(View.GONE);
			break;
		default:

			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK is only logged, and the method returns without touching
		// the picture.
		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
		} else {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		}

		switch (requestCode) {
		// Code 2 reads the static GetPicFragment.imageUri because the camera result brings no
		// data, and code 4 takes the gallery Uri from the Intent.
		case 2:
			// 拍照返回
			if (GetPicFragment.imageUri != null)
				set(GetPicFragment.imageUri);
			break;
		case 4:
			// 相册返回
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
	 * Saves the picked image under a timestamped name in the camera directory. It then writes a
	 * copy scaled for 640 by 640 to a fixed cache name derived from the package name, and takes
	 * that copy's MD5 from RestClient.getMd5 as the key. Next it moves the copy to the key's
	 * full-size path, writes a thumbnail at screen width and shows it in the preview.
	 */
	private void set(Uri uri) {
		mPics.clear();
		String path01 = DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis())
				+ ".jpg";
		String path = QFile.getCameraDir() + path01;
		QFile.saveBitmap(getApplicationContext(), uri, path);

		String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), path, cachPath, 640,
				640);
		// 计算md5key
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPics.add(key);

		// 移动到大图路径,以key命名
		String to = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, to);
		// 生成缩略图
		String thumbnail = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), to, thumbnail,
				mThumbnailWidth);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), thumbnail, null);
		mPreview.setImageBitmap(bm);

		int width = mPreview.getWidth();
		// Height is scaled to keep the aspect ratio, multiplying before dividing. A 1080x810
		// bitmap in a 720 px wide preview gives 810 * 720 / 1080 = 540.
		int height = bm.getHeight() * width / bm.getWidth();
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.height = height;
		lp.width = width;
		mPreview.setLayoutParams(lp);
		mPreview.setVisibility(View.VISIBLE);
	}

}

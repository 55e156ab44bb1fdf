/*
 * Runs the screen for writing a question (text with emoji, one optional picture, a reward in coins
 * and a tag) and sending it to the server; when started with an existing question it edits or
 * deletes that question instead. onCreate fills the fields from the intent extras, wires the
 * listeners, builds the reward list and asks the server for the tag list. Pressing the right
 * button runs commit, then upload when a picture is attached, then post, which calls the add or
 * the update URL depending on whether mNewQuestion is set. mPics holds the single image key that
 * set, upload, onActivityResult and getImg share. mHandler switches between the soft keyboard and
 * the emotion panel.
 */
package cn.melraro.nb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.adapter.SearchSchoolAdapter;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.QuestionTag;
import cn.melraro.nb.data.School;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Serves as the click listener for its own buttons, preview and selector rows, and onClick tells
 * them apart by comparing the clicked view.
 */
public class AddRequestActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra key for a NewQuestion to edit; PARAM_TAG carries a QuestionTag to preselect.
	 */
	public static String PARAM = "skll";
	public static String PARAM_TAG = "tag";
	public static final int ADD_SKILL = 1001;

	@InjectView(R.id.delete_layout)
	LinearLayout mDelete;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.placeholder)
	TextView mOther;
	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;
	@InjectView(R.id.et_mblog)
	EditText mEditText;
	/**
	 * Stays null until the first smile click inflates it from mViewStub, which is why the handler
	 * checks it for null.
	 */
	private EmotionPanel mEmotionPanel;
	@InjectView(R.id.ib_capture_image)
	ImageButton mTakePic;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.my_total_coins)
	TextView mTotalCoins;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	/**
	 * Non-null only in edit mode; post uses it to choose the update URL over the add URL.
	 */
	private NewQuestion mNewQuestion;
	@InjectView(R.id.tag_text)
	TextView mTagText;
	@InjectView(R.id.wealthy_text)
	TextView mWealthyText;
	@InjectView(R.id.wealthy_layout)
	LinearLayout mWealthyView;
	@InjectView(R.id.tag_layout)
	LinearLayout mTagView;
	/**
	 * Shared by both selectors: each show replaces it, and each item listener dismisses whichever
	 * popup was shown last.
	 */
	PopupWindow popupWindow;
	protected ImageCallback mImageLoader;
	/**
	 * Set to the screen width in onCreate and passed to QFile.saveThumbnail as the thumbnail
	 * width.
	 */
	private int mThumbnailWidth = 0;
	private InputMethodManager mInputManager;
	private static final int DIALOG2_KEY = 1;
	protected static final int MSG_DIMESS_INPUT = 10;
	/**
	 * show_emotion_panel (100) and show_input (0) are message codes for mHandler, not view states.
	 */
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;
	protected static final int _0x01 = 1000;
	private static final String TAG = "AddSkill";
	private String mUrl = "/qinqin/questionAdd";
	public static final int UPDATE_SKILL = 1201;
	/**
	 * Holds at most one image key: set clears it before adding, upload replaces the local key with
	 * the server's key, and getImg reads index 0.
	 */
	public List<String> mPics = new ArrayList<String>();
	QuestionTag mTag;
	private String mContent;
	/**
	 * Display labels, kept in the same order as mWealthyArray so that a list position picks the
	 * matching value.
	 */
	List<String> mWealthyValues = new ArrayList<String>();
	/**
	 * Stays null until a reward is picked; post then leaves out rewardCoin.
	 */
	String mWealthy;
	/**
	 * When handleDel returns false, the emoji's custom format is turned into a styled span and
	 * inserted at the cursor position of mEditText.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				int index = mEditText.getSelectionStart();
				Editable editable = mEditText.getText();
				editable.insert(index, ssb);
			}
		}

	};
	List<QuestionTag> mTags;
	/**
	 * Values sent as rewardCoin; position 3 in the popup gives "15", matching the label "15 学币".
	 */
	String[] mWealthyArray = { "0", "5", "10", "15", "20", "30", "50", "80",
			"100" };
	SearchSchoolAdapter<String> mTagAdapter;
	SearchSchoolAdapter<String> mWealthyAdapter;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_add_request);
		mImageLoader = ImgDataTools.createImgCallBack(this);
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mRight.setText(R.string.done);
		Intent intent = getIntent();
		// Edit mode starts only when the extra is a NewQuestion; the text, image, delete button
		// and fixed reward are then taken from it.
		Serializable serializable = intent.getSerializableExtra(PARAM);
		if (serializable != null) {
			if (serializable instanceof NewQuestion) {
				mNewQuestion = (NewQuestion) serializable;
				final String desc = mNewQuestion.getQuestion();
				if (!TextUtils.isEmpty(desc)) {
					mEditText.setText(EmotionProvider.convetCustomFormatToHtml(
							desc, getApplicationContext()));
					// Updates the counter text against the 140-character limit that the CustomeTW
					// watcher also uses.
					mOther.setText(CustomeTW.calute(mEditText, 140));
				}
				final String img = mNewQuestion.getQuestionImage();
				if (!TextUtils.isEmpty(img)) {
					mPreview.setVisibility(View.VISIBLE);
					// The existing image key goes into mPics, so commit and upload treat it like a
					// newly picked image.
					mPics.add(img);
					mPreview.setImageDrawable(getResources().getDrawable(
							R.drawable.bg_loading));
					// Runs 30 ms later on the preview's queue, after the loading placeholder is
					// set: it first tries the local file for the key and, if that gives no usable
					// bitmap, loads host plus key from the network.
					mPreview.postDelayed(new Runnable() {

						@Override
						public void run() {
							String smallPath = QFile.getPathByKey(img, true);
							Bitmap bm = BitmapUtlis.load(
									getApplicationContext(), smallPath, null);
							if (bm != null && !bm.isRecycled()) {
								setPreview(bm);
							} else {
								final String url = new StringBuilder()
										.append(mNewQuestion
												.getQuestionImageHost())
										.append(mNewQuestion.getQuestionImage())
										.toString();
								mImageLoader.loadImage(url, mPreview, null);
							}
						}
					}, 30);
				}
				mDelete.setVisibility(View.VISIBLE);
				mDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteNewQuestion(String.valueOf(mNewQuestion.getId()));
					}
				});
				// In edit mode the reward selector is disabled and shows the stored reward; the
				// update request sends no rewardCoin.
				mWealthyView.setEnabled(false);
				mWealthyText.setText(new StringBuilder()
						.append(mNewQuestion.rewardCoin).append(" 学币")
						.toString());
			}
		} else {
			mDelete.setVisibility(View.GONE);
		}
		// May be null; post then omits questionTagId until a tag is picked from the popup.
		mTag = (QuestionTag) intent.getSerializableExtra(PARAM_TAG);
		if (mTag != null) {
			mTagText.setText(mTag.tagName);
		}
		uiLogic();
		mWealthyValues.add("0 学币");
		mWealthyValues.add("5 学币");
		mWealthyValues.add("10 学币");
		mWealthyValues.add("15 学币");
		mWealthyValues.add("20 学币");
		mWealthyValues.add("30 学币");
		mWealthyValues.add("50 学币");
		mWealthyValues.add("80 学币");
		mWealthyValues.add("100 学币");
		// Created here so that it exists before the reward selector can be clicked.
		mWealthyAdapter = new SearchSchoolAdapter<String>(this,
				R.layout.talker_dropdown_item_line, mWealthyValues);
		// The tag selector stays closed until this request fills mTags with at least one tag.
		requestData();
	}

	/**
	 * Sends the question id to the delete URL; on result 1 it clears the activities between
	 * MyRequest830Activity and this one and finishes, otherwise it shows the server's message.
	 */
	private void deleteNewQuestion(String skillId) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionId", skillId);
		RestClient.get(getApplicationContext(), mUrl_del, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_del = Api.get_5_2(arg1);
							if (mApi_del.result == 1) {
								Toast.makeText(getApplicationContext(),
										mApi_del.msg, Toast.LENGTH_SHORT)
										.show();
								Tools.activityhelper.clearBetween(
										MyRequest830Activity.class,
										AddRequestActivity.class);
								finish();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_del.msg, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Fetches the tag list with no parameters; the reply is handled by responseHandler.
	 */
	private void requestData() {
		String url = "/qinqin/questionTagGetList";
		RequestParams params = new RequestParams();
		RestClient.get(getApplicationContext(), url, params, responseHandler);
	}

	/**
	 * On result 1 stores the tags and builds an adapter of their names in the same order, so a
	 * clicked position indexes straight into mTags. A failed request overrides nothing here, so
	 * mTags stays null.
	 */
	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(String json) {
			Trace.sysout(json);
			mProgress.setVisibility(View.GONE);
			Api.questionTagList api = Api.get_5_29(json);
			if (api.result == 1) {
				mTags = api.questionTags;
				List<String> tagNames = new ArrayList<String>();
				for (int i = 0; i < mTags.size(); i++) {
					tagNames.add(mTags.get(i).tagName);
				}
				mTagAdapter = new SearchSchoolAdapter<String>(
						AddRequestActivity.this,
						R.layout.talker_dropdown_item_line, tagNames);
			}
		}
	};

	/**
	 * Shows the reward list under mWealthyView, 4 px below it, as wide as the anchor and wrapping
	 * its content in height.
	 */
	private void showSubjectPopWindow() {
		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);
		// The 240 by 320 size passed here is replaced by the setWidth and setHeight calls that
		// follow.
		popupWindow = new PopupWindow(mWealthyView, 240, 320);
		popupWindow.setWidth(mWealthyView.getWidth());
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		// A background drawable is set together with focusable so that the popup can close on
		// touches outside it or on back.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) contentView
				.findViewById(R.id.status_list);
		listView.setFastScrollEnabled(false);
		listView.setOnItemClickListener(onWealthyItemClickListener);
		listView.setAdapter(mWealthyAdapter);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(mWealthyView, 0, 4);
	}

	private void showTagPopWindow() {
		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.status_popwindow, null);
		contentView.setBackgroundColor(Color.WHITE);
		popupWindow = new PopupWindow(mTagView, 240, 320);
		popupWindow.setWidth(mTagView.getWidth());
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(contentView);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) contentView
				.findViewById(R.id.status_list);
		listView.setFastScrollEnabled(false);
		listView.setOnItemClickListener(onTagItemClickListener);
		listView.setAdapter(mTagAdapter);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(mTagView, 0, 4);
	}

	AdapterView.OnItemClickListener onTagItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			// The position indexes mTags because the tag adapter was built from mTags in order.
			popupWindow.dismiss();
			mTag = mTags.get(position);
			mTagText.setText(mTag.tagName);
		}

	};
	AdapterView.OnItemClickListener onWealthyItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {

			popupWindow.dismiss();
			// Maps the position into mWealthyArray, for example position 6 gives "50" and the
			// label "50 学币".
			mWealthy = mWealthyArray[position];
			mWealthyText.setText(new StringBuilder().append(mWealthy)
					.append(" 学币").toString());
		}

	};
	/**
	 * show_input hides the emotion panel and shows the input panel; show_emotion_panel shows the
	 * panel; MSG_DIMESS_INPUT only logs.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			case show_input:
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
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

	@Override
	public void onClick(View v) {
		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);
		} else if (v == mSmile) {
			if (null == mEmotionPanel) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// Toggles the panel: when it is hidden, the keyboard is hidden and the panel appears
			// 100 ms later; otherwise the keyboard is shown and show_input hides the panel 100 ms
			// later.
			if (mEmotionPanel.getVisibility() == View.GONE) {

				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {

				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mTakePic) {
			// Opens the picture picker without cropping; its results arrive in onActivityResult
			// with request code 2 for the camera and 4 for the gallery.
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment
					.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == this.mLeft) {
			mInputManager.hideSoftInputFromWindow(
					this.mEditText.getWindowToken(), 0);
			this.finish();
		} else if (v.equals(mWealthyView)) {
			mInputManager.hideSoftInputFromWindow(
					this.mEditText.getWindowToken(), 0);
			this.showSubjectPopWindow();
		} else if (v.equals(mTagView)) {
			// The tag popup opens only once the tag list has loaded and is not empty.
			if (mTags != null && mTags.size() > 0) {
				mInputManager.hideSoftInputFromWindow(
						this.mEditText.getWindowToken(), 0);
				this.showTagPopWindow();
			}
		} else if (v == this.mRight) {
			// Exceptions from commit are only printed, so the screen stays open with whatever
			// state it had reached.
			try {
				commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == this.mPreview) {
			// Opens the browser for the first image key with request code 210; a reply with "操作"
			// equal to 100 removes the picture.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AddPicBrowserUI.class);
			intent.putExtra("imgkey", mPics.get(0));
			startActivityForResult(intent, 210);

		}
	}

	/**
	 * Sets the title and the user's coin count, registers this activity as the click listener and
	 * watches layout height changes to follow the keyboard.
	 */
	private void uiLogic() {
		registerForContextMenu(mPreview);
		mTitle.setText("提问");
		mTotalCoins.setText("我的学币:" + String.valueOf(mUser.getCoin()));
		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mWealthyView.setOnClickListener(this);
		mTagView.setOnClickListener(this);
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height, for example from 1200 to 700, is taken as the keyboard
				// opening and posts show_input; a growing height only posts MSG_DIMESS_INPUT,
				// which logs.
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
		mEditText.addTextChangedListener(new CustomeTW(mEditText, mOther, this,
				140));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK; any other result is only logged.
		if (resultCode == -1) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case 2:// 根据imageUri加载照相所得，（如未保存：data=null）
				// The camera case reads the static GetPicFragment.imageUri, because data can be
				// null when the photo is saved to that URI.
				if (GetPicFragment.imageUri != null) {
					set(GetPicFragment.imageUri);
				}
				break;
			case 4:// 加载相册所选图片
				if (data != null) {
					Uri img = data.getData();
					set(img);
				}
				break;

			case 210:
				if (data != null) {
					int deleted = data.getIntExtra("操作", 0);
					if (deleted == 100) {
						mPics.clear();
						mPreview.setVisibility(View.GONE);
					}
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
	 * Copies the picked image to the camera directory under a name of the current time to the
	 * minute, writes a copy limited to 720 by 720 to a temp path named by the MD5 of the package
	 * name, keys it with RestClient.getMd5, moves it to the key's big path, makes a thumbnail and
	 * shows the big bitmap.
	 */
	private void set(Uri uri) {
		// Cleared first so that a new pick replaces any earlier image and only one key is kept.
		mPics.clear();
		String imgName = new StringBuilder().append(
				DateFormat.format("yyyy_MM_dd_kk_mm",
						System.currentTimeMillis()).toString()).append(".jpg")
				.toString();
		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder().append(dir).append(imgName)
				.toString();
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		String cachPath = new StringBuilder()
				.append(QFile.getCacheTemp())
				.append(Tools.MD5
						.toMd5((getPackageName().getBytes())))
				.toString();
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 720, 720);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		// The key is stored before the file moves, so getImg returns it even if a later step
		// fails.
		mPics.add(key);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath,
				mThumbnailWidth);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), bigPath, null);
		setPreview(bm);
	}

	private void setPreview(Bitmap bm) {
		mPreview.setImageBitmap(bm);
		mPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Rejects a question with neither text nor image; otherwise it shows the progress dialog and
	 * uploads the image first when there is one, or posts the text alone.
	 */
	public void commit() {
		String imgKey = getImg();
		// Converts the edit text's emoji spans back to the custom message format that the server
		// receives.
		String txt = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());
		if (TextUtils.isEmpty(imgKey) && TextUtils.isEmpty(txt)) {
			Toast.makeText(getApplicationContext(), "亲，问题内容不能为空哦", Toast.LENGTH_SHORT)
					.show();
			return;
		}else{
			showDialog(DIALOG2_KEY);
		}
		String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey)) {
			upload(imageKey);
		} else {
			post(txt);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch (id) {
		case DIALOG2_KEY:
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在发布问答…");
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * When a local big file exists for the key, it is uploaded and post runs with the key the
	 * server returns; without a local file the current key is posted unchanged.
	 */
	private void upload(String imgKey) {
		String path = QFile.getPathByKey(imgKey, true);
		if (Tools.file.exits(getApplicationContext(), path)) {
			RestClient.uploadFile(getApplicationContext(), path,
					new JSONObjectRet() {
						@Override
						public void onSuccess(JSONObject obj) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(obj.toString());
							// The server's key replaces the local one in mPics, so post's getImg
							// sends the uploaded key.
							String key = obj.optString("key");
							mPics.clear();
							mPics.add(key);
							String txt = EmotionProvider
									.convertCustomFormatToMsg(
											mEditText.getText().toString(),
											AddRequestActivity.this
													.getApplicationContext());
							post(txt);
						}

						@Override
						public void onFailure(Exception ex) {
							mProgress.setVisibility(View.GONE);
							dismissDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			String txt = EmotionProvider.convertCustomFormatToMsg(mEditText
					.getText().toString(), getApplicationContext());
			post(txt);
		}
	}

	private String mUrl_del = "/qinqin/questionDel";
	private String mUrl_update = "/qinqin/questionUpdate";
	private Api.questionDel mApi_del;
	private Api.api_basic mApi;
	private Api.questionUpdate mApi_update;

	/**
	 * New questions go to the add URL with optional image, reward, tag and school; edits go to the
	 * update URL with id, text and image only.
	 */
	private void post(String questionContent) {
		if (mNewQuestion == null) {
			RequestParams params = new RequestParams();
			params.put("question", questionContent);
			String imageKey = getImg();
			if (!TextUtils.isEmpty(imageKey)) {
				params.put("questionImage", imageKey);
			}
			// A picked reward of "0" is still sent, because only a null or empty value is left
			// out.
			if (!TextUtils.isEmpty(mWealthy)) {
				params.put("rewardCoin", mWealthy);
			}
			if (mTag != null) {
				params.put("questionTagId",
						new StringBuilder().append(mTag.id).toString());
			}
			School school = Config.getCurrentSchool(this);
			// The school is sent only when one is set and its id is not 0.
			if (school != null && school.getId() != 0) {
				params.put("schoolId", new StringBuilder().append(
						school.getId()).toString());
			}
			RestClient.get(getApplicationContext(), mUrl, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg1) {
							mProgress.setVisibility(View.GONE);
							dismissDialog(DIALOG2_KEY);
							// The flag is put into the editor as soon as any reply arrives, before
							// the result code is checked.
							Config.getEditor(AddRequestActivity.this, null)
									.putBoolean("flag_for_user_info_update",
											true);
							if (!TextUtils.isEmpty(arg1)) {
								mApi = Api.get_api_basic(arg1);
								if (mApi.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
									// On success AboutHelpActivity is removed from the helper's
									// list, the request list is opened and this screen finishes.
									Tools.activityhelper
											.remove(AboutHelpActivity.class);
									Intent intent = new Intent();
									intent.setClass(AddRequestActivity.this,
											MyRequest830Activity.class);
									AddRequestActivity.this
											.startActivity(intent);
									AddRequestActivity.this.finish();
								} else {
									Toast.makeText(getApplicationContext(),
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "请求失败",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							mProgress.setVisibility(View.GONE);
							dismissDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			RequestParams params = new RequestParams();
			String imageKey = getImg();
			// questionImage is always sent in an update, as an empty string when no image is
			// attached.
			if (imageKey == null) {
				imageKey = "";
			}
			params.put("questionImage", imageKey);
			params.put("questionId", String.valueOf(mNewQuestion.getId()));
			params.put("question", questionContent);
			RestClient.get(getApplicationContext(), mUrl_update, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg1) {
							mProgress.setVisibility(View.GONE);
							dismissDialog(DIALOG2_KEY);
							Trace.sysout(arg1);
							if (!TextUtils.isEmpty(arg1)) {
								mApi_update = Api.get_5_18(arg1);
								if (mApi_update.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg,
											Toast.LENGTH_SHORT).show();
									Tools.activityhelper
											.remove(AboutHelpActivity.class);
									Intent tent = new Intent();
									tent.setClass(AddRequestActivity.this,
											MyRequest830Activity.class);
									// The update path opens the request list but does not call
									// finish, unlike the add path.
									AddRequestActivity.this.startActivity(tent);
								} else {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "请求失败",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Throwable arg0) {
							mProgress.setVisibility(View.GONE);
							dismissDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * Returns the first stored key, or null when no image is attached.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}
}

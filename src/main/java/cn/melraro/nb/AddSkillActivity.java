/*
 * Screen for adding a new skill or editing an existing one. The user types a name and a
 * description (with emoji), may attach one picture, and sends the result to the server. When the
 * launching intent carries a Skill under PARAM, the form is prefilled and update and delete are
 * used; otherwise the skill is added as new. Submission runs commit, which validates the input,
 * then upload (only when a picture key is held), then post, with a progress dialog shown until a
 * response arrives. mPics holds the picture key shared by the preview, the picker result, the
 * upload and the request, and mHandler switches the bottom area between the input bar and the
 * emotion panel.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.CustomeTW;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AddSkillActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AddSkill";

	/**
	 * Intent extra key for a Skill; when a Skill arrives under it, onCreate switches the screen
	 * into edit mode.
	 */
	public static String PARAM = "skll";

	public final static int ADD_SKILL = 1001;// 添加技能
	public final static int UPDATE_SKILL = 1201;// 更新技能

	private Vibrator mVibrator;// 震动效果
	private int mThumbnailWidth = 0;
	/**
	 * In the shown code this holds at most one key, because every path that adds to it either
	 * clears it first or adds to a fresh list; index 0 is the picture that is previewed, uploaded
	 * and sent.
	 */
	public List<String> mPics = new ArrayList<>();

	/**
	 * Relative request paths passed to RestClient: add here, update on the next line, delete
	 * further down in mUrl_del.
	 */
	private String mUrl = "/qinqin/skillAdd";
	private String mUrl_update = "/qinqin/skillUpdate";
	private Api.skillAdd mApi;
	private Api.api_basic mApi_update;

	@InjectView(R.id.et_mblog)
	EditText mEditText;// 编辑文字
	@InjectView(R.id.ib_face_keyboard)
	ImageButton mSmile;
	@InjectView(R.id.ib_add)
	View mTakePic;
	@InjectView(R.id.ib_add_2)
	View mTakePic_2;
	private InputMethodManager mInputManager;// 软键盘管理类
	private EmotionProvider mEmojiResProvider;
	/**
	 * Message codes for mHandler: 100 reveals the emotion panel and 0 (show_input) shows the input
	 * bar while hiding the panel.
	 */
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0x00;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	private EmotionPanel mEmotionPanel;// 表情盘

	private String mContent;// 介绍

	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;
	// 头像相关
	@InjectView(R.id.home_head_image)
	RoundImageView mHeadView;
	@InjectView(R.id.home_nickname)
	TextView mNameView;// 昵称
	@InjectView(R.id.home_info)
	TextView mResumeView;
	@InjectView(R.id.home_age)
	TextView mAgeView;
	@InjectView(R.id.home_school_info)
	TextView mSchoolView;
	// 头像相关
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;// 底部输入栏

	protected static final int MSG_DIMESS_INPUT = 10;
	protected static final int _0x01 = 0x01 * 1000;
	/**
	 * Id for showDialog and onCreateDialog; each response path calls removeDialog, so every
	 * submission builds a fresh progress dialog.
	 */
	private static final int DIALOG2_KEY = 1;// 上传进度对话框

	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.name)
	EditText mName;// 输入技能名
	@InjectView(R.id.placeholder)
	TextView mOther;// 几个字

	@InjectView(R.id.placeholder_2)
	TextView mDescCount;// 还可以输入几字

	/**
	 * Inserts the tapped emoji, converted to a styled span, at the cursor of the description
	 * field; nothing is inserted when handleDel returns true for it.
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

	@InjectView(R.id.delete_layout)
	LinearLayout mDelete;

	/**
	 * Non-null only in edit mode; post uses it to choose between add and update, and its id is
	 * sent by update and delete.
	 */
	private Skill mSkill;
	private String mSkillName;
	private String mUrl_del = "/qinqin/skillDel";
	private Api.skillDel mApi_del;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_skill);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Screen width in pixels, used later by set as the thumbnail width.
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider.getInstance(
				getApplicationContext());

		mRight.setText(R.string.done);

		Intent intent = getIntent();

		Serializable object = intent.getSerializableExtra(PARAM);

		// An extra that is present but not a Skill matches neither branch, so mSkill stays null
		// and the delete row keeps its layout visibility.
		if (object != null) {

			if (object instanceof Skill) {
				mTitle.setText("修改技能");
				Skill Entity = (Skill) object;
				mSkill = Entity;
				String desc = mSkill.getSkillDesc();
				if (!TextUtils.isEmpty(desc)) {
					mEditText.setText(EmotionProvider.convetCustomFormatToHtml(
							desc, getApplicationContext()));
					// The counter label is filled by hand here because the text watchers are only
					// attached later in uiLogic and do not see this prefilled text.
					mDescCount.setText(CustomeTW.calute(mEditText, 500));
				}
				String name = mSkill.getSkillName();
				if (!TextUtils.isEmpty(name)) {
					mName.setText(EmotionProvider.convetCustomFormatToHtml(
							name, getApplicationContext()));
					mOther.setText(CustomeTW.calute(mName, 10));
				}

				final String img = mSkill.getSkillImage();
				if (!TextUtils.isEmpty(img)) {// 加载预览
					mPreview.setVisibility(View.VISIBLE);
					// The existing key goes into mPics so that saving without picking a new
					// picture still sends it; upload posts it unchanged when no local file exists
					// at its path.
					mPics.add(img);

					mPreview.setImageDrawable(getResources().getDrawable(
							R.drawable.bg_loading));
					// Loading is deferred 30 ms through the view's queue. It first tries the local
					// file at the key's path and falls back to downloading host plus key with
					// memory and disk caching.
					mPreview.postDelayed(new Runnable() {

						@Override
						public void run() {
							String smallPath = QFile.getPathByKey(img, true);
							Bitmap bm = BitmapUtlis.load(
									getApplicationContext(), smallPath, null);
							if (bm != null && !bm.isRecycled()) {
								setPreview(bm);
							} else {
								String url = new StringBuilder(String.valueOf(mSkill
										.getSkillImageHost())).append(
										mSkill.getSkillImage()).toString();
								DisplayImageOptions options = new DisplayImageOptions.Builder()
										.cacheInMemory(true)
										// 设置下载的图片是否缓存在SD卡中
										.cacheOnDisk(true)
										.showImageOnLoading(
												R.drawable.bg_loading)
										.build();
								mImageLoader.displayImage(url, mPreview, options);
							}
						}
					}, 30);
				}

				mDelete.setVisibility(View.VISIBLE);
				mDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						deleteSkill(String.valueOf(mSkill.getId()));
					}

				});
			}

		} else {// 新增
			mDelete.setVisibility(View.GONE);
		}

		// Listeners and text watchers are attached only after the fields are prefilled above.
		uiLogic();

		// The header shows the current user from mUser.
		User user = mUser;
		String headPic = user.getHeadPic();
		if (headPic != null && !headPic.equals("")) {
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, this);

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					// 设置下载的图片是否缓存在SD卡中
					.cacheOnDisk(true)
					.showImageOnLoading(R.drawable.bg_loading).build();
			mImageLoader.displayImage(headPic, mHeadView, options);
		}

		mNameView.setText(user.getNickName());

		String resume = user.getResume();
		if (!TextUtils.isEmpty(resume)) {
			mResumeView.setText(resume);
		}

		String school = user.getSchool();
		// An empty or null school shows the post instead; otherwise the line reads school and
		// specialty joined by two spaces.
		if (school == null || school.equals("")) {
			mSchoolView.setText(user.getPost());
		} else {
			mSchoolView.setText(new StringBuilder(String.valueOf(user.getSchool())).append("  ")
					.append(user.getSpecialty()).toString());
		}

		// Age is shown only when the birthday string parses into a date.
		Date birthDay = TimeUtils.StringToDate(mUser.getBirthDay());
		if (birthDay != null) {
			int age = TimeUtils.getAge(birthDay);
			mAgeView.setText(new StringBuilder(String.valueOf(age)).toString());
		}
	}

	/**
	 * Sends the skill id with a GET to the delete path. On result 1 it shows the server message,
	 * clears the activities between MySkillsActivity and this one, and finishes. Any other result
	 * shows the server message, and an empty response shows a generic failure toast.
	 */
	private void deleteSkill(String skillId) {
		mProgress.setVisibility(View.VISIBLE);

		RequestParams requestParams = new RequestParams();
		requestParams.put("skillId", skillId);
		RestClient.get(getApplicationContext(), mUrl_del, requestParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);

						if (!TextUtils.isEmpty(response)) {
							mApi_del = Api.get_3_2(response);
							if (mApi_del.result == 1) {
								Toast.makeText(getApplicationContext(),
										mApi_del.msg, Toast.LENGTH_SHORT)
										.show();

								Tools.activityhelper.clearBetween(
										MySkillsActivity.class,
										AddSkillActivity.class);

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
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		// Tapping the description field brings back the input bar and hides the emotion panel.
		if (v == mEditText) {
			mHandler.sendEmptyMessage(show_input);
		} else if (v == mSmile) {
			// The panel stub is inflated on the first tap only, and the emoji listener is attached
			// once at that point.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}

			// When the panel is hidden, the keyboard is hidden at once and the panel appears 100
			// ms later; otherwise the keyboard is requested and the input bar is shown after the
			// same delay.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
						0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		}

		else if (v == mTakePic || v == mTakePic_2) {
			Bundle args = new Bundle();
			// The picker is opened without cropping; the chosen image comes back through
			// onActivityResult and set.
			args.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(args);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mLeft) {
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			finish();
		} else if (v == mRight) {
			// Exceptions from commit, such as an encoding failure from getBytes, are only printed.
			try {
				commit();

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (v == mPreview) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AddPicBrowserUI.class);
			// The preview is only visible while a picture is held, so index 0 is expected to
			// exist; the browser's reply arrives as request code 210.
			intent.putExtra("imgkey", mPics.get(0));
			startActivityForResult(intent, 210);
		}
	}

	/**
	 * Returns the held picture key, or null when none is held.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	/**
	 * Both fields are converted from displayed emoji spans to message format before checking. The
	 * checks run in order: an empty name vibrates and shakes the field; a name of at most 2 GBK
	 * bytes shows a toast; a description of at most 20 GBK bytes shows a dialog. In GBK a Chinese
	 * character takes 2 bytes and ASCII takes 1, so a one-character Chinese name (2 bytes) is
	 * rejected and a two-character one (4 bytes) passes. A description of 10 Chinese characters
	 * (20 bytes) is rejected and one of 11 (22 bytes) passes.
	 */
	public void commit() throws Exception {

		mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
				.toString(), getApplicationContext());

		mSkillName = EmotionProvider.convertCustomFormatToMsg(mName.getText()
				.toString(), getApplicationContext());

		if (TextUtils.isEmpty(mSkillName)) {
			mVibrator.vibrate(100);

			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			mName.startAnimation(shake);

		} else if (mSkillName.getBytes("GBK").length <= 2) {
			mVibrator.vibrate(100);
			Toast.makeText(getApplicationContext(), "技能名太短，请用心输入",
					Toast.LENGTH_LONG).show();
		} else if (mContent.getBytes("GBK").length <= 20) {

			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle("邻宝提示：")
					.setMessage(
							"技能描述字数太少，详细的描述可以获得更多同学的支持。")
					.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {

								}
							}).setCancelable(false).create();
			dialog.show();
		} else {

			// The dialog is shown before any request, and each response callback of upload and
			// post removes it.
			showDialog(DIALOG2_KEY);
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			String imageKey = getImg();
			if (!TextUtils.isEmpty(imageKey)) {
				upload(imageKey);
			} else {
				post();
			}
		}
	}

	/**
	 * If a local file exists at the key's path, it is uploaded first and the "key" from the
	 * response replaces mPics, so post sends the server's key. Without a local file, post runs at
	 * once with the key as held.
	 */
	private void upload(String imgKey) {

		String path = QFile.getPathByKey(imgKey, true);

		if (Tools.file.exits(getApplicationContext(), path)) {
			RestClient.uploadFile(getApplicationContext(), path,
					new JSONObjectRet() {

						@Override
						public void onFailure(Exception ex) {
							mProgress.setVisibility(View.GONE);
							removeDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onSuccess(JSONObject obj) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(obj.toString());
							// optString yields an empty string when "key" is absent; add then
							// omits skillImage, and update sends it empty.
							String key = obj.optString("key");
							mPics.clear();
							mPics.add(key);
							post();
						}
					});
		} else {
			post();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog mProgressBox;
		switch (id) {
			case DIALOG2_KEY:
				mProgressBox = new ProgressDialog(this);
				mProgressBox.setMessage("正在上传技能…");
				mProgressBox.setIndeterminate(true);
				mProgressBox.setCancelable(true);
				mProgressBox.setCanceledOnTouchOutside(false);
				break;
			default:
				mProgressBox = null;
				break;
		}
		return mProgressBox;
	}

	/**
	 * Branches on mSkill. Both branches send the name and description as a GET. The update branch
	 * also sends skillId and always includes skillImage, as an empty string when no picture is
	 * held, while the add branch sends skillImage only when a key exists.
	 */
	private void post() {

		if (mSkill == null) {
			RequestParams requestParams = new RequestParams();

			String imageKey = getImg();
			if (!TextUtils.isEmpty(imageKey)) {
				requestParams.put("skillImage", imageKey);
			}

			requestParams.put("skillName", mSkillName);
			requestParams.put("skillDesc", mContent);

			RestClient.get(getApplicationContext(), mUrl, requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							mProgress.setVisibility(View.GONE);
							removeDialog(DIALOG2_KEY);
							Trace.sysout(response);

							if (!TextUtils.isEmpty(response)) {
								mApi = Api.get_3_1(response);
								// On result 1 the about-skill activity is removed through the
								// helper and MySkillsActivity is started; this activity is not
								// finished here.
								if (mApi.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi.msg, Toast.LENGTH_SHORT)
											.show();

									Tools.activityhelper
											.remove(AboutSkillActivity.class);
									Intent tent = new Intent();
									tent.setClass(AddSkillActivity.this,
											MySkillsActivity.class);
									startActivity(tent);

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
							removeDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		} else {
			RequestParams requestParams = new RequestParams();
			String imageKey = getImg();
			// A null key becomes an empty string so that skillImage is still sent.
			if (imageKey == null) {
				imageKey = "";
			}

			requestParams.put("skillImage", imageKey);
			requestParams.put("skillId", String.valueOf(mSkill.getId()));
			requestParams.put("skillName", mSkillName);
			requestParams.put("skillDesc", mContent);

			RestClient.get(getApplicationContext(), mUrl_update, requestParams,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							mProgress.setVisibility(View.GONE);
							removeDialog(DIALOG2_KEY);
							Trace.sysout(response);

							if (!TextUtils.isEmpty(response)) {
								mApi_update = Api.get_api_basic(response);
								if (mApi_update.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg, Toast.LENGTH_SHORT)
											.show();

									Tools.activityhelper
											.remove(AboutSkillActivity.class);
									Intent tent = new Intent();
									tent.setClass(AddSkillActivity.this,
											MySkillsActivity.class);
									startActivity(tent);

								} else {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg, Toast.LENGTH_SHORT)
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
							removeDialog(DIALOG2_KEY);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					});
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// Only the preview gets this menu; its del item clears the picture in
		// onContextItemSelected.
		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Clearing mPics means the next commit sends no picture: add omits it and update sends an
		// empty value.
		if (item.getItemId() == R.id.del) {
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);
	}

	private void uiLogic() {
		// Registering the preview for a context menu lets a long press offer removal of the
		// picture.
		registerForContextMenu(mPreview);
		mSmile.setOnClickListener(this);

		mTakePic.setOnClickListener(this);
		mTakePic_2.setOnClickListener(this);

		mEditText.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);

		mPreview.setOnClickListener(this);

		mHeadView.setRoundBackground(R.drawable.bg_male_photo);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);

		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			public void OnResize(int w, int h, int oldw, int oldh) {

				// A shrinking layout, as when the keyboard opens, shows the input bar and hides
				// the emotion panel; a growing layout sends MSG_DIMESS_INPUT, which the handler
				// only logs.
				if (oldh > h) {

					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {

					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});

		// Live counters: the description is limited to 500 and the name to 10, each reported in
		// its own label.
		mEditText.addTextChangedListener(new CustomeTW(mEditText, mDescCount,
				this, 500));

		mName.addTextChangedListener(new CustomeTW(mName, mOther, this, 10));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are only logged, and nothing changes on screen.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		}

		Trace.logV(TAG, "data = " + data);

		switch (requestCode) {
			// Code 2 reads the static GetPicFragment.imageUri rather than the returned intent,
			// while code 4 takes the URI from data.getData().
			case 2:
				if (GetPicFragment.imageUri != null) {
					set(GetPicFragment.imageUri);
				}
				break;
			case 4: {
				if (data != null) {
					Uri img = data.getData();
					set(img);
				}
				break;
			}
			case 210: {

				if (data != null) {
					// The browser reports its action under the extra "操作" (default 0); 100 removes
					// the picture.
					int code = data.getIntExtra("操作", 0);
					if (code == 100) {
						mPics.clear();
						mPreview.setVisibility(View.GONE);
					}
				}

				break;
			}
			default:
				break;
		}
	}

	/**
	 * Copies the picked image into the camera directory under a name built from year, month, day,
	 * hour and minute. It then resizes that image into a fixed cache file named by the MD5 of the
	 * package name, with 720 by 720 passed as the limits. The key comes from RestClient.getMd5 on
	 * that file. The image is moved to the key's "true" path, a thumbnail is written to the
	 * "false" path at screen width, and the result is loaded into the preview.
	 */
	private void set(Uri uri) {

		mPics.clear();
		// 编辑图片
		String imgName = new StringBuilder(

				DateFormat.format("yyyy_MM_dd_kk_mm", System.currentTimeMillis())
						.toString()).append(".jpg").toString();

		String dir = QFile.getCameraDir();

		String localPath = new StringBuilder(String.valueOf(dir)).append(imgName).toString();
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		String cachPath = new StringBuilder(String.valueOf(QFile.getCacheTemp())).append(
				Tools.MD5.toMd5(getPackageName().getBytes())).toString();

		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				720, 720);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPics.add(key);
		// save big pic and thumbnail

		String bigPath = QFile.getPathByKey(key, true);
		// After the move, the file sits at getPathByKey(key, true), the same path that upload and
		// the preview loading in onCreate read.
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
	 * Runs on the main thread. show_input hides the emotion panel (if inflated) and shows the
	 * input bar, show_emotion_panel reveals the panel, and MSG_DIMESS_INPUT only logs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			switch (what) {
				case show_input: {
					Trace.sysout("MSG_SHOW_INPUT");
					if (mEmotionPanel != null) {
						mEmotionPanel.setVisibility(View.GONE);
					}
					mInputPanel.setVisibility(View.VISIBLE);
					break;
				}
				case MSG_DIMESS_INPUT: {
					Trace.sysout("MSG_DIMESS_INPUT");

					break;
				}
				case show_emotion_panel: {
					Trace.sysout("MSG_PANEL_STATE_CHANGE");
					if (mEmotionPanel != null) {
						mEmotionPanel.setVisibility(View.VISIBLE);
					}
					break;
				}

				default:
					break;
			}
		}
	};
}

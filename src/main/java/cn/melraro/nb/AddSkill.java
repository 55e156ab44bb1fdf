/*
 * Runs the screen for creating a new skill, or for editing one passed in the intent under PARAM,
 * with a name, an emoji-capable description and an optional picture. Tapping done runs commit,
 * which validates the text and then either uploads the picture first (upload) or goes straight to
 * post. post calls the add or the update endpoint depending on whether mSkill is set, and on
 * result 1 returns the skill as the activity result and finishes. mPics is shared by onCreate,
 * set, upload, post and the delete menu, and the code here keeps at most one key in it. mHandler
 * switches between the emotion panel and the input panel, driven by clicks and by ResizeLayout
 * height changes.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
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

public class AddSkill extends BaseActivity implements View.OnClickListener {
	protected static final int _0x01 = 1000;
	private static final String TAG = "AddSkill";
	/**
	 * Message codes handled by mHandler; show_input is 0 and is also sent when the layout shrinks.
	 */
	private final static int show_emotion_panel = 100;
	private final static int show_input = 0;

	@InjectView(R.id.title) TextView mTitle;
	@InjectView(R.id.left_button) Button mLeft;
	@InjectView(R.id.right_button) Button mRight;
	@InjectView(R.id.ib_face_keyboard) ImageButton mSmile;
	@InjectView(R.id.ib_add) ImageButton mTakePic;
	@InjectView(R.id.progressBar1) ProgressBar mProgress;
	// 插入其它
	@InjectView(R.id.placeholder) TextView mOther;
	// 显示图片
	@InjectView(R.id.imageView2) SmartImageView mPreview;
	// 技能描述
	@InjectView(R.id.et_mblog) EditText mEditText;
	@InjectView(R.id.stub_emotion_panel) ViewStub mViewStub;
	@InjectView(R.id.name) EditText mName;
	// 输入
	@InjectView(R.id.aboutinput) LinearLayout mInputPanel;
	/**
	 * mHandler only logs this message, sent when the layout grows back.
	 */
	protected static final int MSG_DIMESS_INPUT = 10;

	/**
	 * Intent extra key; a Skill found under it switches the screen to edit mode and selects the
	 * update endpoint in post.
	 */
	public static String PARAM = "skill";
	public static int OPERATE_CODE = 10000;

	private EmotionPanel mEmotionPanel;

	// 技能描述
	private String mContent;
	// 没改动之前的技能
	private Skill mSkill;
	// 技能名称
	private String mSkillName;

	/**
	 * Screen width in pixels, passed as the thumbnail width in set.
	 */
	private int mThumbnailWidth = 0;
	private InputMethodManager mInputManager;
	private EmotionProvider mEmojiResProvider;
	private Vibrator mVibrator;
	// 图片
	public List<String> mPics = new ArrayList<String>();
	/**
	 * Both endpoints are relative paths sent through RestClient.get; the update one is used only
	 * when mSkill is non-null.
	 */
	private String mUrl = "/qinqin/skillAdd";
	private Api.skillAdd mApi;
	private Api.api_basic mApi_update;
	private String mUrl_update = "/qinqin/skillUpdate";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_addskill);
		mVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider.getInstance(this
				.getApplicationContext());
		mRight.setText(R.string.done);
		Serializable serializable = getIntent().getSerializableExtra(PARAM);
		if (serializable != null && serializable instanceof Skill) {
			mTitle.setText("修改技能");
			mSkill = (Skill) serializable;
			String desc = mSkill.getSkillDesc();
			if (!TextUtils.isEmpty(desc))
				mEditText.setText(EmotionProvider.convetCustomFormatToHtml(desc,
						getApplicationContext()));
			String name = mSkill.getSkillName();
			if (!TextUtils.isEmpty(name))
				mName.setText(EmotionProvider.convetCustomFormatToHtml(name,
						getApplicationContext()));
			// The existing image key goes into mPics as-is, so commit uploads that file again even
			// if the picture was not changed.
			final String img = mSkill.getSkillImage();
			if (!TextUtils.isEmpty(img)) {
				mPics.add(img);
				// setPreview derives the height from the view's current width, so loading is
				// queued on the view with a 30 ms delay instead of running inside onCreate.
				mPreview.postDelayed(new Runnable() {
					public void run() {
						String smallPath = QFile.getPathByKey(img, false);
						Bitmap bm = BitmapUtlis.load(getApplicationContext(),
								smallPath, null);
						setPreview(bm);
					}
				}, 30);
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
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// The panel is GONE both before its first show and after show_input hides it; the 100
			// ms delayed message makes the visibility switch follow the keyboard hide or show
			// request.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}

		} else if (v == mTakePic) {
			Bundle bundle = new Bundle();
			// Cropping is turned off; the chosen picture comes back through onActivityResult with
			// request code 2 or 4.
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mLeft) {
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			finish();
		} else if (v == mRight) {
			// Failures in commit, such as an unsupported GBK encoding, are only printed and leave
			// the screen open.
			try {
				commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	public void commit() throws Exception {
		mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
				.toString(), getApplicationContext());
		mSkillName = EmotionProvider.convertCustomFormatToMsg(mName.getText()
				.toString(), getApplicationContext());
		// Emoji spans are first converted to message form, so lengths are measured on that text.
		// Checks run in order and stop at the first failure.
		if (TextUtils.isEmpty(mSkillName)) {
			mVibrator.vibrate(100); // 振动
			Animation shake = AnimationUtils.loadAnimation(AddSkill.this,
					R.anim.shake);
			mName.startAnimation(shake);
		} else if (mSkillName.getBytes("GBK").length <= 2) {
			mVibrator.vibrate(100); // 振动
			// 太短了
			Toast.makeText(getApplicationContext(), "技能名太短，请用心输入",
					Toast.LENGTH_LONG).show();
		} else if (mContent.getBytes("GBK").length <= 20) {
			Dialog dialog = new AlertDialog.Builder(AddSkill.this)
					.setTitle("泡妞大神提示：")
					.setMessage("技能描述没有20个字符你还想把妹？")
					.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).setCancelable(false).create();
			dialog.show();
		} else {
			mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			String imageKey = getImg();
			// Any non-empty key is uploaded before posting, so post always sends the key returned
			// by the upload when a picture exists.
			if (!TextUtils.isEmpty(imageKey)) {
				upload(imageKey);
			} else {
				post();
			}
		}
	}

	private void upload(String imgKey) {
		mProgress.setVisibility(View.VISIBLE);
		String path = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(), path,
				new JSONObjectRet() {

					@Override
					public void onFailure(Exception ex) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(JSONObject obj) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(obj.toString());
						String key = obj.optString("key");
						// The server key replaces the local key so post and the returned Skill
						// refer to the uploaded file.
						mPics.clear();
						mPics.add(key);
						post();
					}
				});
	}

	private void post() {
		mProgress.setVisibility(View.VISIBLE);
		if (mSkill == null) {
			RequestParams params = new RequestParams();
			String imageKey = getImg();
			// For a new skill the image parameter is omitted when there is no picture.
			if (!TextUtils.isEmpty(imageKey))
				params.put("skillImage", imageKey);
			params.put("skillName", mSkillName);
			params.put("skillDesc", mContent);
			RestClient.get(getApplicationContext(), mUrl, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg1) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(arg1);
							if (!TextUtils.isEmpty(arg1)) {
								mApi = Api.get_3_1(arg1);
								// result 1 means success; the returned Skill takes its id from the
								// response and its text from the fields validated in commit.
								if (mApi.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
									Skill skill = new Skill();
									skill.setId(mApi.skillId);
									skill.setSkillDesc(mContent);
									skill.setSkillName(mSkillName);
									if (mPics.size() > 0) {
										String skillImage = mPics.get(0);
										if (!TextUtils.isEmpty(skillImage)) {
											skill.setSkillImage(skillImage);
										}
									}
									Intent data = new Intent();
									data.putExtra("skill", skill);
									setResult(RESULT_OK, data);
									finish();
								} else {
									Toast.makeText(getApplicationContext(),
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"请求失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		} else {
			RequestParams params = new RequestParams();
			String imageKey = getImg();
			// Unlike the add request, the update always sends skillImage, as an empty string when
			// the picture was deleted.
			if (imageKey == null)
				imageKey = "";
			params.put("skillImage", imageKey);
			params.put("skillId", String.valueOf(mSkill.getId()));
			params.put("skillName", mSkillName);
			params.put("skillDesc", mContent);
			RestClient.get(getApplicationContext(), mUrl_update, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg1) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(arg1);
							if (!TextUtils.isEmpty(arg1)) {
								mApi_update = Api.get_api_basic(arg1);
								if (mApi_update.result == 1) {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg,
											Toast.LENGTH_SHORT).show();
									mSkill.setSkillDesc(mContent);
									mSkill.setSkillName(mSkillName);
									if (mPics.size() > 0) {
										String skillImage = mPics.get(0);
										if (!TextUtils.isEmpty(skillImage)) {
											mSkill.setSkillImage(skillImage);
										}
									} else {
										// With no picture left, the returned skill's image is set
										// to an empty string so the caller sees the removal.
										mSkill.setSkillImage("");
									}
									Intent data = new Intent();
									data.putExtra("skill", mSkill);
									setResult(RESULT_OK, data);
									finish();
								} else {
									Toast.makeText(getApplicationContext(),
											mApi_update.msg, Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"请求失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Long-pressing the preview (registered in uiLogic) offers menu_2, whose del item clears
		// the picture.
		if (v == mPreview) {
			getMenuInflater().inflate(R.layout.menu_2, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.del) {
			// Clearing mPics makes the next commit skip the upload and, for an edit, send an empty
			// image.
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);
	}

	private void uiLogic() {
		registerForContextMenu(mPreview);
		mSmile.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mEditText.setOnClickListener(this);
		mOther.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height is treated as the keyboard opening and brings back the input
				// panel; a growing height only sends the log-only message.
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
	}

	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View itemView) {
			// When handleDel returns false, the emoji's custom format is rendered as spans and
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			// 拍照
			case 2:
				// The camera case reads the Uri that GetPicFragment stored statically rather than
				// the result intent.
				if (GetPicFragment.imageUri != null) {
					set(GetPicFragment.imageUri);
				}
				break;
			// 选择
			case 4:
				if (data != null) {
					Uri img = data.getData();
					set(img);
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

	private void set(Uri uri) {
		mPics.clear();
		// The local file name comes from the current time plus its millisecond remainder, e.g.
		// "..._12_30_05_123.jpg", so two pictures taken in the same second still differ.
		long nowMillis = System.currentTimeMillis();
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss",
				nowMillis).toString() + "_" + (nowMillis % 1000) + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath = dir + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		// The temp path is named from the package name's MD5, so every call overwrites the same
		// cache file.
		String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		// The saved original is re-encoded to fit within 640 by 640 before the key is computed.
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);
		// The key is computed from the scaled file and must exist before the move, because it
		// decides bigPath and smallPath.
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		mPics.add(key);
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		// The thumbnail is built from the moved big file and loaded back for the preview; onCreate
		// reads the same small path for an existing key.
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath,
				mThumbnailWidth);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		setPreview(bm);
	}

	private void setPreview(Bitmap bm) {
		mPreview.setImageBitmap(bm);
		int w = mPreview.getWidth();
		// The height keeps the bitmap's aspect ratio at the view's width. Multiplying before
		// dividing keeps integer precision: an 800 by 600 bitmap in a 1080-wide view gives
		// 600*1080/800 = 810.
		int h = bm.getHeight() * w / bm.getWidth();
		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.height = h;
		lp.width = w;
		mPreview.setLayoutParams(lp);
		mPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Created during field initialisation on the activity's thread, so its messages change views
	 * on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case show_emotion_panel:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				// The panel exists only after the first smile click inflates the stub, so both
				// cases check for null.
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
		};
	};
}

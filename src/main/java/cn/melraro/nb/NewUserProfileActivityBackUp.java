/*
 * Shows a user's profile: the User passed in the launching intent fills the header (name, account
 * number, distance, age, constellation, avatar and card background), a horizontal strip of photo
 * tiles, and short lists of help requests and skills. Once the first layout pass is done, a
 * delayed runnable sizes the tiles, renders the intent's User and calls requestUserInfo. Its
 * response replaces mTargetUser and posts INIT_UI to mHandler, which renders the screen again. On
 * the viewer's own profile an add tile opens GetPicFragment. onActivityResult passes the chosen
 * image to addPicUI, which saves, compresses, uploads and then registers the photo through
 * postPic. Long-pressing a tile deletes it through deletePic, and mList and mMap carry upload keys
 * between those steps.
 */
package cn.melraro.nb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.pullrefreshscrollview.PullRefreshScrollView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Photo;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Acts as its own click, long-click and pull-to-refresh listener. The framework callbacks arrive
 * in onClick, onLongClick and onReferesh, which dispatch on the view that fired them.
 */
@Deprecated
public class NewUserProfileActivityBackUp extends BaseActivity implements
		View.OnClickListener, View.OnLongClickListener,
		PullRefreshScrollView.OnRefereshListener {
	/**
	 * Message code posted by requestUserInfo after a successful response, so that the screen is
	 * rebuilt through mHandler rather than directly inside the HTTP callback.
	 */
	protected static final int INIT_UI = 1000;

	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.scrollvew)
	PullRefreshScrollView mScrollView;
	/**
	 * Verification text typed in the verify dialog. addFriends sends it as verifyContent only when
	 * it is non-empty.
	 */
	private String mContent = "";

	/**
	 * Intent extra key read as a boolean that defaults to true. When it is false,
	 * initPicAndSkillQuestion leaves the request and skill panel untouched.
	 */
	public static final String SHOW_SKILL_QUESTION = "显示求助";
	private String mLastRefreshTime = "";

	private ImageCallback mImageCallback;

	private ImageCallback mImageCallback2;
	/**
	 * Side length in pixels of one square photo tile. It stays 0 until the runnable posted in
	 * onIntent has measured the strip, so tiles built earlier have zero size.
	 */
	private int mItemW = 0;
	private LayoutInflater mInflater;

	/**
	 * Upload keys returned by the storage service and not yet registered with the server. postPic
	 * sends only the last entry and clears the list on success, and onLongClick removes a key when
	 * its tile is deleted.
	 */
	private List<String> mList = new ArrayList<String>();

	LinearLayout mSkillPanel;
	HorizontalScrollView mHScroll;
	private ImageView mAdd;
	private String mUrl_del_pic = "/qinqin/photoDel";
	private Api.api_basic mApi_del_pic;
	private boolean mShow = true;

	LinearLayout mInfo;
	TextView mPicTips;
	TextView mInfoTips;

	/**
	 * Intent extra key under which the caller must put a User. onIntent shows a toast when the
	 * value is missing or of another type.
	 */
	public static final String PARAM = "用户 ";
	/**
	 * Maps an upload key to the photoId the server returned in postPic. onLongClick uses it to
	 * find the id for tiles tagged with a String key.
	 */
	private Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * Set when the edit screen is opened, so that onResume fetches the profile again on return.
	 * addPic clears it so that coming back from the image picker does not reload the profile.
	 */
	private boolean mR = false;
	private Api.userGet mApi;
	/**
	 * Runs on the main thread. It copies a non-null user from mApi, re-runs the full init
	 * sequence, then stamps the refresh time and hides the progress bar in onLoad.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case INIT_UI:
				if (mApi != null) {

					if (mApi.user != null) {
						mTargetUser = mApi.user;
					}

					init();

					onLoad();
				}
				break;

			default:
				break;
			}
		};
	};
	private User mTargetUser;
	private Api.photoAdd mApi_addpics;
	private String mUrl_addpics = "/qinqin/photoAdd";
	private int mSpace;
	TextView mSchool;
	TextView mZhuanye;
	TextView mName;
	TextView mTalkNo;
	TextView mDistance;
	TextView mAddress;
	TextView mIntroduce;
	TextView mAge;
	TextView mXingzuo;
	View mTag;
	RoundImageView mAvatar;
	ImageView mCardView;
	LinearLayout mToEdit;
	LinearLayout mPanel;

	private AlertDialog mAlertDialog;
	Button mOpe;
	LinearLayout mPicpanle_show;
	ImageView mInfotips;
	ImageView mAddresstips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newuserprofile);
		mInflater = LayoutInflater.from(getApplicationContext());
		// Two separate loaders are kept: this one serves the avatar, card background and server
		// photo tiles, while the second shows ic_upload as its loading image for request and skill
		// thumbnails.
		mImageCallback = ImgDataTools.createImgCallBack(this);
		mImageCallback2 = ImgDataTools.createImgCallBack(this);
		mImageCallback2.setLoadingImage(R.drawable.ic_upload);
		// The profile body is inflated once and handed to the pull-refresh scroll view at the end
		// of onCreate. Every later lookup goes through this view rather than the activity layout.
		mInfo = (LinearLayout) mInflater.inflate(R.layout.snap_userprofile,
				null);
		mPicpanle_show = (LinearLayout) mInfo.findViewById(R.id.picpanle_show);
		mToEdit = (LinearLayout) mInfo.findViewById(R.id.edituserinfo);
		mPanel = (LinearLayout) mInfo.findViewById(R.id.panel);
		mSkillPanel = (LinearLayout) mInfo.findViewById(R.id.linearlayout1);
		mHScroll = (HorizontalScrollView) mInfo
				.findViewById(R.id.horizontalScrollView1);

		mOpe = (Button) mInfo.findViewById(R.id.profile_add_friends);
		mCardView = (ImageView) mInfo.findViewById(R.id.profile_card);
		mInfotips = (ImageView) mInfo.findViewById(R.id.infotips);
		mAddresstips = (ImageView) mInfo.findViewById(R.id.addresstips);

		mName = (TextView) mInfo.findViewById(R.id.name);
		mTalkNo = (TextView) mInfo.findViewById(R.id.tuokehao);
		mDistance = (TextView) mInfo.findViewById(R.id.distance);
		mIntroduce = (TextView) mInfo.findViewById(R.id.textView2);
		mAge = (TextView) mInfo.findViewById(R.id.textView4);
		mXingzuo = (TextView) mInfo.findViewById(R.id.textView6);
		mAvatar = (RoundImageView) mInfo.findViewById(R.id.avatar);

		mAddress = (TextView) mInfo.findViewById(R.id.textView10);
		mSchool = (TextView) mInfo.findViewById(R.id.textView12);
		mZhuanye = (TextView) mInfo.findViewById(R.id.textView14);
		mPicTips = (TextView) mInfo.findViewById(R.id.textView16);
		mInfoTips = (TextView) mInfo.findViewById(R.id.textView15);
		mTag = mInfo.findViewById(R.id.tags);

		// Hides the footer loading text, since this screen only uses pull-down refresh.
		mScrollView.getmFootLoadingView().noTxt();
		mScrollView.setContentView(mInfo);

		Intent intent = getIntent();
		onIntent(intent);

	}

	/**
	 * Handles both the first launch and onNewIntent. It reads the extras, clears the photo strip
	 * and posts the sizing runnable. uiLogic runs right away, before that runnable, so labels and
	 * titles appear before the tiles do.
	 */
	private void onIntent(Intent intent) {
		mShow = intent.getBooleanExtra(SHOW_SKILL_QUESTION, true);
		Serializable se = intent.getSerializableExtra(PARAM);
		if (se != null) {
			if (se instanceof User) {
				mTargetUser = (User) se;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是User对象",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入User对象",
					Toast.LENGTH_SHORT).show();
		}

		// Clears tiles left from a previous user when the activity is reused through onNewIntent.
		mSkillPanel.removeAllViews();

		// 等布局完成后再按横向滚动区宽度计算图片尺寸
		mSkillPanel.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The strip's width is only known after layout, which is why this runs 20 ms after
				// posting instead of directly in onCreate.
				mScrollW = mHScroll.getWidth();
				mSpace = getResources()
						.getDimensionPixelOffset(R.dimen.dimen_3dp);
				// Four tiles share the width with five gaps. For example, a width of 400 and a
				// space of 6 give (400 - 30) / 4 = 92.5, which is truncated to 92.
				mItemW = (int) ((mScrollW - 5 * mSpace) / 4.0);
				// Only the owner gets the add tile, added here as the first child. Later inserts
				// in initPicAndSkillQuestion and addPicUI place photos before it so that it stays
				// last.
				if (isMe()) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.bg_addpic);
					drawable.setBounds(0, 0, mItemW, mItemW);
					mAdd = new ImageView(getApplicationContext());
					mAdd.setBackgroundDrawable(drawable);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							mItemW, mItemW);
					lp.leftMargin = mSpace;
					mAdd.setLayoutParams(lp);
					mSkillPanel.addView(mAdd);
					mAdd.setOnClickListener(NewUserProfileActivityBackUp.this);
				}
				// The screen is drawn from the intent's User first, and then refreshed with the
				// server copy once requestUserInfo answers.
				init();
				requestUserInfo();
			}
		}, 20);
		uiLogic();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onIntent(intent);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The profile is fetched again only after returning from EditProfileActivity, where mR was
		// set.
		if (mR) {
			requestUserInfo();
		}
	}

	@Override
	public void onReferesh() {
		requestUserInfo();
		// The header is closed immediately instead of when the response arrives. The progress bar
		// shown by requestUserInfo covers the request itself.
		mScrollView.refreshOver();
	}

	private void onLoad() {
		// Records the time of the last successful load and shows it in the pull-down header.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mScrollView.getmHeadLoadingView().setOpeTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
	}

	/**
	 * Sets up the parts that do not depend on the server response: the title, the photo and info
	 * captions, the right button, the sex icon and the card size. Sex 0 selects the female wording
	 * and icon, and any other value selects the male ones.
	 */
	private void uiLogic() {
		mScrollView.setOnRefereshListener(this);
		if (mTargetUser != null) {
			if (isMe()) {
				mTitle.setText("我");
				mOpe.setVisibility(View.GONE);
				mPicTips.setText("我的照片");
				mInfoTips.setText("我的信息");
			} else {
				mTitle.setText(mTargetUser.getNickName());
				if (mTargetUser.getSex() == 0) {
					mPicTips.setText("她的照片");
					mInfoTips.setText("她的信息");
				} else {
					mPicTips.setText("他的照片");
					mInfoTips.setText("他的信息");
				}
			}
		}
		mLeft.setOnClickListener(this);
		// Same test as isMe. The owner gets an edit action on both the info row and the right
		// button, while other users get a hidden report button.
		if (mTargetUser.equals(mUser)) {
			mToEdit.setOnClickListener(this);
			mRight.setText("编辑");
			mRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mR = true;
					Intent tent = new Intent();
					tent.setClass(NewUserProfileActivityBackUp.this,
							EditProfileActivity.class);
					startActivity(tent);
				}
			});
		} else {
			mRight.setText("...");

			mRight.setVisibility(View.GONE);
			mRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Toast.makeText(getApplicationContext(), "举报功能暂时没有",
							Toast.LENGTH_LONG).show();
				}
			});
		}

		if (mTargetUser.getSex() == 0) {
			mTag.setBackgroundResource(R.drawable.ic_female);
		} else {
			mTag.setBackgroundResource(R.drawable.ic_male);
		}

		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_card_back);
		int height = bd.getBitmap().getHeight();
		int width = bd.getBitmap().getWidth();
		int sW = getResources().getDisplayMetrics().widthPixels;

		// Scales the default card background to full screen width while keeping its aspect ratio.
		// For example, a 720x360 bitmap on a 1080-pixel screen gives 360 * 1080 / 720 = 540.
		int sH = height * sW / width;
		ViewGroup.LayoutParams lp = mCardView.getLayoutParams();
		lp.width = sW;
		lp.height = sH;
		mCardView.setLayoutParams(lp);
	}

	/**
	 * Order matters for the reader only in that all three steps read mTargetUser and mApi. Each is
	 * safe to repeat because it overwrites text or clears its panel before adding views.
	 */
	private void init() {
		initOpeBtn();
		initUserBasicInfo();
		initPicAndSkillQuestion();
	}

	private void initUserBasicInfo() {
		mName.setText(mTargetUser.getNickName());
		mTalkNo.setText("邻宝号：" + mTargetUser.getNumberAccount());
		// Distance is computed between the target's coordinates and the activity's mLat/mLng, and
		// is shown with a "km" suffix exactly as the double prints.
		double distance = LocationFragment.getDistance(mTargetUser.getLat(),
				mTargetUser.getLng(), mLat, mLng);
		mDistance.setText(String.valueOf(distance) + "km");
		mIntroduce.setText(mTargetUser.getResume());
		// 计算年龄
		String birthDay = mTargetUser.getBirthDay();
		// Age and constellation are set only when a birthday string exists. Otherwise the views
		// keep their previous text.
		if (!TextUtils.isEmpty(birthDay)) {
			mAge.setText(String.valueOf(TimeUtils.getAge(TimeUtils
					.StringToDate(birthDay))));
			// 计算星座
			Date date = TimeUtils.StringToDate(birthDay);
			String astro = TimeUtils.dateToConstellation(date);
			mXingzuo.setText(astro);
		}

		mSchool.setText(mTargetUser.getSchool());
		mZhuanye.setText(mTargetUser.getSpecialty());

		String headPic = mTargetUser.getHeadPic();
		// The raw key is kept for the image viewer, while the converted URL is used only for
		// loading the avatar here.
		final String hp = headPic;
		headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, this);
		System.out.println("+++++++++++++++++++++++++" + headPic);
		mAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ImageViewActivity.class);
				intent.putExtra("imgkey", hp);
				// Starts the viewer with request code 210. onActivityResult has no case for it, so
				// its result falls through to the default branch.
				startActivityForResult(intent, 210);
			}
		});
		mImageCallback.loadImage(headPic, new ICallback() {

			@Override
			public void onProgressUpdate(Integer... values) {

			}

			@Override
			public void onPreExecute() {

			}

			@Override
			public void onPostExecute(Bitmap bitmap) {
				mAvatar.setImageBitmap(bitmap);
			}

			@Override
			public void onCancelled() {

			}
		});
		String bgImage = mTargetUser.getBgImage();
		// The card is resized to the loaded image's aspect ratio using the same width-scaling as
		// uiLogic. A null or recycled bitmap leaves the default card in place.
		if (!TextUtils.isEmpty(bgImage)) {
			mImageCallback.loadImage(bgImage, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... values) {

				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute(Bitmap bitmap) {
					if (bitmap == null || bitmap.isRecycled()) {

					} else {
						int height = bitmap.getHeight();
						int width = bitmap.getWidth();
						int sW = getResources().getDisplayMetrics().widthPixels;

						int sH = height * sW / width;
						ViewGroup.LayoutParams lp = mCardView.getLayoutParams();
						lp.width = sW;
						lp.height = sH;
						mCardView.setLayoutParams(lp);
						mCardView.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onCancelled() {

				}
			});
		}

		// On the owner's profile, hint icons are shown next to an empty resume or address and
		// hidden once the field is filled.
		if (isMe()) {
			if (TextUtils.isEmpty(mTargetUser.getResume())) {
				mInfotips.setVisibility(View.VISIBLE);
			} else {
				mInfotips.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(mTargetUser.getAddress())) {
				mAddresstips.setVisibility(View.VISIBLE);
			} else {
				mAddresstips.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * indexOfChild returns -1 for a view that is not in the photo strip, so index + 1 != 0 means
	 * the view is a tile. Only then is the delete menu shown and the long-click consumed by
	 * returning true.
	 */
	@Override
	public boolean onLongClick(final View v) {
		int index = mSkillPanel.indexOfChild(v);
		boolean z = false;
		if ((index + 1) != 0) {
			Dialog dialog = new AlertDialog.Builder(this).setItems(
					R.array.pic_del, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] items = getResources().getStringArray(
									R.array.pic_del);
							// The choice is matched by the label text of the pic_del array entry,
							// so renaming that string would disable deletion.
							if (items[which].equals("删除图片")) {
								String key = "";
								Object tag = v.getTag();
								// A Photo tag marks a server tile from createItem_web, whose id is
								// used directly. A String tag marks a tile uploaded in this
								// session, whose id comes from mMap. An empty key, such as when
								// postPic has not registered the photo yet, leaves the tile in
								// place and sends no request.
								if (tag instanceof Photo) {
									Photo p = (Photo) tag;
									key = String.valueOf(p.getId());
								} else if (tag instanceof String) {
									String tEMP = tag.toString();
									mList.remove(tEMP);
									key = mMap.get(tEMP);
								}

								if (!TextUtils.isEmpty(key)) {
									mSkillPanel.removeView(v);
									deletePic(key);
								}
							}
						}
					}).create();
			dialog.show();
			z = true;
		}
		return z;
	}

	/**
	 * Sends the photo id to the delete endpoint and treats result 1 as success. The server message
	 * is toasted in both outcomes, and an empty response shows a generic failure toast.
	 */
	private void deletePic(final String key) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("photoId", key);
		RestClient.get(getApplicationContext(), mUrl_del_pic, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							mApi_del_pic = Api.get_api_basic(response);
							if (mApi_del_pic.result == 1) {
								Toast.makeText(getApplicationContext(),
										mApi_del_pic.msg, Toast.LENGTH_SHORT)
										.show();
								if (mSkillPanel != null) {
									// After a delete, the add tile is put back once the strip is
									// down to three children and the tile is detached, mirroring
									// postPic removing it at five.
									if (mSkillPanel.getChildCount() == 3
									&& mAdd.getParent() == null) {
										if (mAdd == null) {
											Drawable drawable = getResources()
													.getDrawable(
															R.drawable.bg_addpic);
											drawable.setBounds(0, 0, mItemW,
													mItemW);
											mAdd = new ImageView(
													getApplicationContext());
											mAdd.setBackgroundDrawable(drawable);
											LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
													mItemW, mItemW);
											lp.leftMargin = mSpace;
										}
										mSkillPanel.addView(mAdd);
									}
								}
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_del_pic.msg, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Loads an asset into a drawable. The stream is closed in the finally block, and the method
	 * returns null when the asset cannot be opened.
	 */
	public Drawable getBG(String path) {
		Drawable drawable = null;
		try {
			InputStream is = getAssets().open(path);
			try {
				drawable = new BitmapDrawable(getResources(), is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * 初始化照片和技能求助
	 */
	private void initPicAndSkillQuestion() {
		// With no photos the strip is left as it is, so the add tile from onIntent stays. An owner
		// with up to three photos gets a rebuilt strip ending with the add tile; any other case
		// gets a strip with photos only.
		if (mTargetUser != null) {
			if (mTargetUser.getPhotos() != null
					&& mTargetUser.getPhotos().size() > 0) {
				if (isMe() && mTargetUser.getPhotos().size() <= 3) {
					mSkillPanel.removeAllViews();
					if (mAdd == null) {
						Drawable drawable = getResources().getDrawable(
								R.drawable.bg_addpic);
						drawable.setBounds(0, 0, mItemW, mItemW);
						mAdd = new ImageView(getApplicationContext());
						mAdd.setBackgroundDrawable(drawable);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								mItemW, mItemW);
						lp.leftMargin = mSpace;
					}
					mSkillPanel.addView(mAdd);
				} else {
					mSkillPanel.removeAllViews();
				}
				mHScroll.setVisibility(View.VISIBLE);
				mPicpanle_show.setVisibility(View.VISIBLE);
				List<Photo> photos = mTargetUser.getPhotos();

				for (int i = 0; i < photos.size(); i++) {
					Photo key = photos.get(i);
					SmartImageView siv = createItem_web(key);
					int count = mSkillPanel.getChildCount();
					// Inserting at count - 1 keeps the add tile as the last child. Without the add
					// tile in the panel, each photo is appended at the end.
					if (mAdd != null && mAdd.getParent() == mSkillPanel) {
						count = count - 1;
					}
					mSkillPanel.addView(siv, count);
					mHScroll.postDelayed(new Runnable() {
						@Override
						public void run() {
							// A large x offset scrolls to the far right, since the scroll view
							// clamps it to the content width, so the newest tiles are visible.
							mHScroll.scrollTo(1000000, 0);
						}
					}, 20);
				}

			}
			// Each section shows at most totalShow rows. For example, five requests give two rows
			// plus a "全部求助（5）>>" link that opens the full list with the User under the "用户" extra.
			if (mShow) {
				mPanel.removeAllViews();
				List<Skill> skills = mTargetUser.getSkills();
				List<NewQuestion> questions = mTargetUser.getQuestions();
				int totalShow = 2;
				int size;
				View child;
				if (questions != null && questions.size() > 0) {
					child = mInflater.inflate(R.layout.question_header, null);
					TextView tv = (TextView) child.findViewById(R.id.tv);
					String content = "他的求助";
					if (mTargetUser.getSex() == 0) {
						content = "她的求助";
					}

					tv.setText(content);
					mPanel.addView(child);
					size = questions.size();
					if (size <= totalShow) {
						for (int i = 0; i < size; i++) {
							NewQuestion q = questions.get(i);
							View view = getNewQuestionView(q);
							mPanel.addView(view);
						}
					} else {
						for (int i = 0; i < totalShow; i++) {
							NewQuestion q = questions.get(i);
							View view = getNewQuestionView(q);
							mPanel.addView(view);
						}

						View child1 = mInflater.inflate(R.layout.question_more,
								null);
						TextView moreView = (TextView) child1
								.findViewById(R.id.tv);
						moreView.setText("全部求助（" + size + "）>>");
						moreView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent tent = new Intent();
								tent.setClass(
										NewUserProfileActivityBackUp.this,
										MyRequest830Activity.class);
								tent.putExtra("用户", mTargetUser);
								startActivity(tent);
							}
						});
						mPanel.addView(child1);
					}

				}
				// Skills follow the same pattern as requests, with their own header and a link to
				// MySkillsActivity. An empty or null list adds no header.
				if (skills != null && skills.size() > 0) {
					child = mInflater.inflate(R.layout.question_header, null);
					TextView tv = (TextView) child.findViewById(R.id.tv);
					String content = "他的技能";
					if (mTargetUser.getSex() == 0) {
						content = "她的技能";
					}

					tv.setText(content);
					mPanel.addView(child);
					size = skills.size();
					if (size <= totalShow) {
						for (int j = 0; j < size; j++) {
							Skill skill = skills.get(j);
							View view = getSkillView(skill);
							mPanel.addView(view);
						}
					} else {
						for (int j = 0; j < totalShow; j++) {
							Skill skill = skills.get(j);
							View view = getSkillView(skill);
							mPanel.addView(view);
						}
						View child1 = mInflater.inflate(R.layout.question_more,
								null);
						TextView moreView = (TextView) child1
								.findViewById(R.id.tv);
						moreView.setText("全部技能（" + size + "）>>");
						moreView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent tent = new Intent();
								tent.setClass(
										NewUserProfileActivityBackUp.this,
										MySkillsActivity.class);
								tent.putExtra("用户", mTargetUser);
								startActivity(tent);
							}
						});

						mPanel.addView(child1);
					}

				}

			}

		}
	}

	/**
	 * Sex 1, or a confirmed friendship in mApi, gives a message button. For sex 0, friendStatus -1
	 * offers adding a friend, while 0 and 3 disable the button with a pending label. Other status
	 * values leave the button as it was.
	 */
	private void initOpeBtn() {
		if (mTargetUser.getSex() == 1 || (mApi != null && mApi.isFriend)) {// 如果是男的或者已经加为好友，显示发消息
			mOpe.setText("发消息");
			mOpe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NewUserProfileActivityBackUp.this,
							ChatUiActivity.class);
					intent.putExtra("用户参数", mTargetUser);
					startActivity(intent);
				}
			});
		} else if (mTargetUser.getSex() == 0) {
			if (mApi != null) {
				int friendStatus = mApi.friendStatus;
				if (friendStatus == -1) {
					mOpe.setText("加好友");
					mOpe.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							verify();
						}
					});
				} else if (friendStatus == 0) {
					mOpe.setEnabled(false);
					mOpe.setTextColor(Color.BLACK);
					mOpe.setText("正在验证");
				} else if (friendStatus == 3) {
					mOpe.setText("等待验证");
					mOpe.setEnabled(false);
					mOpe.setTextColor(Color.BLACK);
				}
			} else {
				// Before the first response, mApi is null and a sex-0 profile defaults to the
				// add-friend action.
				mOpe.setText("加好友");
				mOpe.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						verify();
					}
				});
			}
		}
	}

	/**
	 * Sends the friend request by user name, attaching the verification text only when present.
	 * Result 1 switches the button to the disabled waiting state, and other results change nothing
	 * on screen.
	 */
	protected void addFriends() {
		String url = "/qinqin/friendAddByCommon";
		RequestParams params = new RequestParams();
		params.put("userName", mTargetUser.getUserName());

		if (!TextUtils.isEmpty(mContent)) {
			params.put("verifyContent", mContent);
		}
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String json) {
				if (!TextUtils.isEmpty(json)
						&& Api.get_api_basic(json).result == 1) {
					mOpe.setText("等待验证");
					mOpe.setEnabled(false);
					mOpe.setTextColor(Color.BLACK);
				}
				Trace.sysout(json);
			}

		});
	}

	/**
	 * Builds the dialog on the first call and reuses it afterwards. Cancel only dismisses it,
	 * while confirm stores the typed text, or an empty string, in mContent and then calls
	 * addFriends.
	 */
	public void verify() {
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_verify, null);
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(this).setView(textEntryView)
					.create();
		}
		final Button quxiao = (Button) textEntryView
				.findViewById(R.id.quxiao);
		final Button queding = (Button) textEntryView
				.findViewById(R.id.commit);
		final EditText context = (EditText) textEntryView
				.findViewById(R.id.username_edit);

		mAlertDialog.show();
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (!TextUtils.isEmpty(context.getText())) {
						String comment = context.getText().toString();
						mContent = comment;
					} else {
						mContent = "";
					}
					addFriends();
					mAlertDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Dispatches on view identity. Clicks on views without a matching branch, such as photo tiles
	 * with their own listeners, are not handled here.
	 */
	@Override
	public void onClick(View v) {
		if (v == mAdd) {
			addPic();
		} else if (v == mToEdit) {
			mR = true;
			Intent tent = new Intent();
			tent.setClass(NewUserProfileActivityBackUp.this,
					EditProfileActivity.class);
			startActivity(tent);
		} else if (v == mLeft) {
			finish();
		}
	}

	/**
	 * Clears mR so that returning from the picker does not reload the profile. Cropping is turned
	 * off in the fragment's arguments, and the image comes back through onActivityResult.
	 */
	public void addPic() {
		mR = false;
		Bundle bundle = new Bundle();
		bundle.putBoolean("need_crop", false);
		GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		mGetDialogFragment.show(ft, "getpic");
	}

	/**
	 * Compares the target with mUser using User.equals. It throws if mTargetUser is null, so
	 * callers run it only after onIntent has set the user.
	 */
	private boolean isMe() {
		return mTargetUser.equals(mUser);
	}

	

	private void initSkills() {
	}

	/**
	 * Builds one skill row. Emotion markup in the description becomes styled text, and the sort
	 * time in milliseconds is shown as month-day hour:minute. The thumbnail appears only when both
	 * the image host and the image name are non-empty, and it is loaded from their concatenation.
	 */
	public View getSkillView(final Skill q) {
		View convertView = mInflater.inflate(R.layout.skill_item_profile, null);
		LinearLayout mPanel = (LinearLayout) convertView
				.findViewById(R.id.longclick);
		TextView mQuestionContent = (TextView) convertView
				.findViewById(R.id.textView5);
		TextView mT = (TextView) convertView.findViewById(R.id.textView6);
		TextView mName = (TextView) convertView.findViewById(R.id.textView71);
		SmartImageView mPic = (SmartImageView) convertView
				.findViewById(R.id.imageView2);
		String skillDesc = q.getSkillDesc();
		if (skillDesc != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(skillDesc, getApplicationContext());
			mQuestionContent.setText(ssb);
		}

		mName.setText(q.getSkillName());
		String fmtStr = "MM-dd HH:mm";

		SimpleDateFormat format = new SimpleDateFormat(fmtStr);
		String result = format.format(new Date(q.getSortTime()));
		mT.setText(result);

		mPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tent = new Intent();
				tent.setClass(NewUserProfileActivityBackUp.this,
						NewSkillDetailActivity.class);
				// The target user is attached to the skill before it is passed on, so the detail
				// screen receives its owner with it.
				q.setSkillUser(mTargetUser);
				tent.putExtra(NewSkillDetailActivity.PARAM, q);
				startActivity(tent);
			}
		});

		if (!TextUtils.isEmpty(q.getSkillImageHost())
				&& !TextUtils.isEmpty(q.getSkillImage())) {
			mPic.setVisibility(View.VISIBLE);
			String key = q.getSkillImageHost() + q.getSkillImage();
			key = RestClient.getImgUrl(key, -1, -1, -1, -1, this);
			mImageCallback2.loadImage(key, mPic, null);
		} else {
			mPic.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Builds one help-request row the same way as a skill row. Status 0 shows the state label and
	 * status 1 hides it, while other values keep the layout default. The click opens
	 * NewTalkerGroupActivity2 with the request under the "参数" extra.
	 */
	public View getNewQuestionView(final NewQuestion q) {
		View convertView = mInflater.inflate(R.layout.request_item_profile,
				null);
		LinearLayout mPanel = (LinearLayout) convertView
				.findViewById(R.id.longclick);
		TextView mQuestionContent = (TextView) convertView
				.findViewById(R.id.textView5);
		TextView mT = (TextView) convertView.findViewById(R.id.textView6);
		TextView mState = (TextView) convertView.findViewById(R.id.textView7);
		SmartImageView mPic = (SmartImageView) convertView
				.findViewById(R.id.imageView2);
		String questionText = q.getQuestion();
		if (questionText != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(questionText,
							getApplicationContext());
			mQuestionContent.setText(ssb);
		}
		String fmtStr = "MM-dd HH:mm";
		SimpleDateFormat format = new SimpleDateFormat(fmtStr);
		String result = format.format(new Date(q.getSortTime()));
		mT.setText(result);
		if (q.getQuestionStatus() == 0) {
			mState.setVisibility(View.VISIBLE);
		} else if (q.getQuestionStatus() == 1) {
			mState.setVisibility(View.GONE);
		}
		mPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tent = new Intent();
				tent.setClass(NewUserProfileActivityBackUp.this,
						NewTalkerGroupActivity2.class);
				q.setQuestionUser(mTargetUser);
				tent.putExtra("参数", q);
				startActivity(tent);
			}
		});

		if (!TextUtils.isEmpty(q.getQuestionImageHost())
				&& !TextUtils.isEmpty(q.getQuestionImage())) {
			mPic.setVisibility(View.VISIBLE);
			String key = q.getQuestionImageHost() + q.getQuestionImage();
			key = RestClient.getImgUrl(key, 1, -1, -1, -1, this);
			mImageCallback2.loadImage(key, mPic, null);
		} else {
			mPic.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Fetches the profile by user name. On result 1, a non-null user replaces mTargetUser and
	 * INIT_UI is posted; any other result leaves the screen unchanged. onFinish hides the progress
	 * bar on both success and failure.
	 */
	private void requestUserInfo() {
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("userName", mTargetUser.getUserName());
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String response) {
				mApi = Api.userGet_api(getApplicationContext(), response);
				if (mApi.result == 1) {
					if (mApi.user != null) {
						mTargetUser = mApi.user;
					}
					mHandler.sendEmptyMessage(INIT_UI);
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is processed. Any other outcome is only logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:// 拍照返回
				if (GetPicFragment.imageUri != null) {
					Uri temp = GetPicFragment.imageUri;
					// The camera result goes to a 640x640 crop with request code 3, which comes
					// back into the crop case below.
					GetPicFragment.cropImageUri(this, temp, 640, 640, 3);
				}
				break;
			// A result of 2, or of 3 from the crop, reads the shared image Uri kept by GetPicFragment.
			case 2:
			case 3:// 裁剪返回

				if (GetPicFragment.imageUri != null) {
					Uri temp = GetPicFragment.imageUri;
					addPicUI(temp);
				}
				break;
			// Gallery picks return the image Uri in the result intent instead of the shared
			// GetPicFragment field.
			case 4:// 从相册选择返回
				if (data != null) {
					Uri img = data.getData();
					addPicUI(img);
				}
				break;
			default:
				break;
			}
		} else {
			Trace.sysout("requestCode = " + requestCode);
			Trace.sysout("resultCode = " + resultCode);
			Trace.sysout("data = " + data);
		}

	}

	/**
	 * Saves a copy named from the current time, for example a name ending "_123.jpg" when the
	 * millisecond part is 123. It then compresses that copy to 640x640 into a fixed cache file,
	 * keys it by content MD5, moves it to the large path and writes an mItemW thumbnail. The large
	 * file is uploaded, and postPic registers the returned key with the server.
	 */
	private void addPicUI(Uri uri) {
		long nowMillis = System.currentTimeMillis();
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss",
				nowMillis).toString() + "_" + (nowMillis % 1000)
				+ ".jpg";
		String dir = QFile.getCameraDir();
		// 保存图片，临时使用
		String localPath = dir + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		// 压缩图片
		String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);

		String key = RestClient.getMd5(getApplicationContext(), cachPath);

		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mItemW);

		// A tile already tagged with this key means the same image is already shown, so no second
		// tile is added. The upload still runs.
		View view = mSkillPanel.findViewWithTag(key);
		SmartImageView newItem = null;
		if (view == null) {
			int i = key.indexOf("?");
			key = key.substring(0, i);
			SmartImageView siv = createItem(key);
			newItem = siv;
			int count = mSkillPanel.getChildCount();
			// Inserting at count - 1 puts the new tile before the add tile, which is expected to
			// be the last child.
			mSkillPanel.addView(siv, count - 1);
		}
		final View tile = newItem;

		mProgress.setVisibility(View.VISIBLE);

		RestClient.uploadFile(this, bigPath, new JSONObjectRet() {
			@Override
			public void onFailure(Exception ex) {
				mProgress.setVisibility(View.GONE);
				// A failed upload removes the tile that was added optimistically for this image.
				if (tile != null) {
					mSkillPanel.removeView(tile);
				}
				ex.printStackTrace();
				Trace.sysout(ex.toString());
			}

			@Override
			public void onSuccess(JSONObject obj) {
				mProgress.setVisibility(View.GONE);
				String key = obj.optString("key", "");
				if (!TextUtils.isEmpty(key)) {
					mList.add(key);
					try {
						postPic();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		Trace.sysout("mItemW===" + mItemW);
	}

	/**
	 * Registers the most recent upload key as a photo. On result 1 it records the returned photoId
	 * in mMap for later deletion and empties mList. The add tile is removed once the strip reaches
	 * five children, which means four photos plus the add tile.
	 */
	private void postPic() throws Exception {
		if (mList.size() > 0) {
			RequestParams params = new RequestParams();
			final String key = mList.get(mList.size() - 1);

			params.put("photoName", key);

			RestClient.get(getApplicationContext(), mUrl_addpics, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String response) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(response);
							if (!TextUtils.isEmpty(response)) {
								mApi_addpics = Api.get_2_3(response);
								if (mApi_addpics.result == 1) {
									mMap.put(key, mApi_addpics.photoId);
									Toast.makeText(getApplicationContext(),
											mApi_addpics.msg,
											Toast.LENGTH_SHORT).show();
									mList.clear();

									if (mSkillPanel != null) {
										if (mSkillPanel.getChildCount() >= 5) {
											if (mAdd != null) {
												mSkillPanel.removeView(mAdd);
											}
										}
									}
								} else {
									Toast.makeText(getApplicationContext(),
											mApi_addpics.msg, Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "请求失败",
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Throwable throwable, String content) {
							// Failure shows the response body text as a toast. The progress bar
							// was already hidden by the upload callback.
							Toast.makeText(getApplicationContext(), content,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish() {
						}
					});
		}
	}

	/**
	 * Builds a tile for a photo stored on the server, tagged with its Photo so that onLongClick
	 * can read its id. Long-press is enabled only on the owner's profile. The query string
	 * requests a thumbnail of mItemW by mItemW at quality 50 in JPEG.
	 */
	private SmartImageView createItem_web(final Photo key) {
		SmartImageView iv = new SmartImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW,
				mItemW);
		lp.leftMargin = mSpace;
		iv.setLayoutParams(lp);
		if (isMe()) {
			iv.setOnLongClickListener(this);
		}
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ImageViewActivity.class);
				intent.putExtra("imgkey", key.getPhotoName());
				startActivity(intent);
			}
		});
		iv.setTag(key);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		iv.setBackgroundResource(R.drawable.bg_pic);
		String url = RestClient.getOriginationUrl(this, key.getPhotoName(),
				null);

		mImageCallback.loadImage(url + "?" + "imageView/1/w/" + mItemW + "/h/"
				+ mItemW + "/q/50/format/jpg", iv, null);
		return iv;
	}

	/**
	 * Builds a tile for a freshly uploaded image from its local thumbnail. It is tagged with the
	 * String key, so deletion goes through mMap, and it has margins on both sides, unlike server
	 * tiles.
	 */
	public SmartImageView createItem(final String key) {
		String smallPath = QFile.getPathByKey(key, false);
		SmartImageView iv = new SmartImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW,
				mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		iv.setOnLongClickListener(this);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ImageViewActivity.class);
				intent.putExtra("imgkey", key);
				startActivity(intent);
			}
		});
		iv.setTag(key);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
		iv.setImageBitmap(bm);
		return iv;
	}

	private int mScrollW = 0;
}

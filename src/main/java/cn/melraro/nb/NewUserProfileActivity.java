/*
 * Shows a user's profile page inside a pull-to-refresh scroll view and lets the viewer act on it.
 * The target User comes in the intent. After a short delay the photo tile size is computed, the
 * page is filled from that User, and /qinqin/userGet is requested; its reply replaces the User and
 * rebuilds the page through mHandler. On one's own profile, photos are added by the chain
 * GetPicFragment, onActivityResult, addPicUI, upload, postPic, and removed by long press through
 * deletePic, with mList, mMap and mAllReadyUploadList tracking each key's stage. Other profiles
 * offer messaging, friend requests driven by friendStatus, and reports that attach recent chat
 * messages.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.pullrefreshscrollview.PullRefreshScrollView;
import cn.melraro.nb.PhotosActivity.Params;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.Photo;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.qiniu.auth.JSONObjectRet;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The inflated snap_userprofile view is placed inside the injected PullRefreshScrollView. The
 * activity is its own click, long-click and refresh listener, and onClick tells the sources apart
 * by comparing view identity.
 */
@ContentView(R.layout.activity_newuserprofile)
public class NewUserProfileActivity extends BaseActivity implements
		OnClickListener, OnLongClickListener,
		PullRefreshScrollView.OnRefereshListener {
	/**
	 * Add-photo tile, created only on one's own profile and kept as the last child of mSkillPanel.
	 * postPic removes it once the panel reaches five children, and deletePic appends it again when
	 * three remain.
	 */
	private ImageView mAdd;
	private Api.api_basic mApi_del_pic;
	View mTag;
	ImageView mAvatar;
	LinearLayout mPanel;
	LinearLayout mSkillPanel;
	HorizontalScrollView mHScroll;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.scrollvew)
	PullRefreshScrollView mScrollView;
	@InjectView(R.id.ll)
	View mll;

	@InjectView(R.id.profile_add_friends)
	Button mOpe;

	TextView mCoinView;
	TextView mScoreView;
	private TextView mHome;
	private View mDaoshi;
	LinearLayout mToEdit;
	TextView mTalkNo;
	private TextView mCareework;
	@InjectView(R.id.profile_add_friends_add_friends)
	Button mRight;
	private ImageView mAuthIcon;
	private TextView mAuthTips;
	private TextView mSex;
	TextView mName;
	ImageView mAddressName;
	private View mAuthT;
	TextView mDistance;
	TextView mScore;
	TextView mIntroduce;
	TextView mAge;
	View mLLLLL;
	LinearLayout gotointro;
	ImageView mResumIcon;
	ImageView mAddresstips;
	TextView mXingzuo;
	TextView mAddress;
	TextView mSchool;
	TextView mZhuanye;

	/**
	 * Message code that requestUserInfo posts after a successful reply; mHandler answers it by
	 * rebuilding the page on the main thread.
	 */
	protected static final int INIT_UI = 1000;

	/**
	 * Built at the end of onCreate and used only by createItem_web. It shows ic_upload while
	 * loading, for an empty URI and on failure, and caches in memory and on disk.
	 */
	DisplayImageOptions mOptions;

	LinearLayout mInfo;

	private LayoutInflater mInflater;
	/**
	 * Verification text typed in verify() and read by addFriends. It becomes empty when the field
	 * is blank, so no verifyContent parameter is sent.
	 */
	private String mContent = "";

	/**
	 * Intent extra keys. PARAM must carry a User object. SHOW_SKILL_QUESTION decides whether the
	 * question and skill sections are built.
	 */
	public static final String PARAM = "用户 ";
	public static final String SHOW_SKILL_QUESTION = "显示问题";
	/**
	 * User whose profile is shown. It stays null until onIntent receives a User and is replaced by
	 * every successful userGet reply. Most methods dereference it without a check, so they must
	 * run only after it is set.
	 */
	private User mTargetUser;

	@InjectView(R.id.profile_add_friends_jubao)
	Button mJubao;

	private String mJubaoDes = "举报会提交你们最近的聊天记录，供邻宝举报中心调查";

	private AlertDialog mJubaoD = null;

	/**
	 * Last parsed userGet reply. initOpeBtn reads friendStatus from it, and while it is still null
	 * the friend button falls back to the add-friend state.
	 */
	private Api.userGet mApi;

	private String mLastRefreshTime = "";
	TextView mInfoTips;

	/**
	 * All three stay zero until the delayed runnable in onIntent measures mHScroll. Tiles built
	 * before that would get zero size, so every tile creation goes through that runnable or runs
	 * after it.
	 */
	private int mScrollW, mSpace, mItemW = 0;

	/**
	 * Keys returned by a finished upload that postPic has not yet registered with the profile.
	 */
	private List<String> mList = new ArrayList<String>();

	private Api.photoAdd mApi_addpics;

	/**
	 * Keys registered through photoAdd during this session. The click handler in createItem opens
	 * them as a gallery.
	 */
	private List<String> mAllReadyUploadList = new ArrayList<String>();
	private String mUrl_addpics = "/qinqin/photoAdd";
	private String mUrl_del_pic = "/qinqin/photoDel";

	private boolean mShow = false;

	/**
	 * Maps each upload key to the photoId returned by photoAdd. onLongClick uses it to delete
	 * tiles that were added during this session.
	 */
	private Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * While true, onResume requests the user info again. The edit entry points set it and addPic
	 * clears it; nothing else resets it.
	 */
	private boolean mR = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflater is taken from the application context and is also reused for the question
		// and skill rows.
		mInflater = LayoutInflater.from(getApplicationContext());

		// Inflated with no parent. All the lookups that follow search this detached view, which
		// only becomes visible once setContentView on the scroll view attaches it.
		mInfo = (LinearLayout) mInflater.inflate(R.layout.snap_userprofile,
				null);

		mToEdit = (LinearLayout) mInfo.findViewById(R.id.edituserinfo);
		mAuthIcon = (ImageView) mInfo.findViewById(R.id.auth);
		mAuthTips = (TextView) mInfo.findViewById(R.id.auth_tips);
		mCoinView = (TextView) mInfo.findViewById(R.id.my_coin);
		mScoreView = (TextView) mInfo.findViewById(R.id.my_score);
		mCareework = (TextView) mInfo.findViewById(R.id.careework);
		mHome = (TextView) mInfo.findViewById(R.id.home);
		mDaoshi = mInfo.findViewById(R.id.daoshi);

		mAuthT = mInfo.findViewById(R.id.no_auth);
		mSex = (TextView) mInfo.findViewById(R.id.sex);
		mPanel = (LinearLayout) mInfo.findViewById(R.id.panel);
		mSkillPanel = (LinearLayout) mInfo.findViewById(R.id.linearlayout1);
		mHScroll = (HorizontalScrollView) mInfo
				.findViewById(R.id.horizontalScrollView1);
		mResumIcon = (ImageView) mInfo.findViewById(R.id.infotips);
		mAddresstips = (ImageView) mInfo.findViewById(R.id.addresstips);
		mName = (TextView) mInfo.findViewById(R.id.name);
		mLLLLL = mInfo.findViewById(R.id.llllllll);
		mScore = (TextView) mInfo.findViewById(R.id.my_scorecoins);
		mAddressName = (ImageView) mInfo.findViewById(R.id.addressname);
		mTalkNo = (TextView) mInfo.findViewById(R.id.tuokehao);
		mDistance = (TextView) mInfo.findViewById(R.id.distance);
		mIntroduce = (TextView) mInfo.findViewById(R.id.textView2);
		gotointro = (LinearLayout) mInfo.findViewById(R.id.gotointro);
		mAge = (TextView) mInfo.findViewById(R.id.textView4);
		mXingzuo = (TextView) mInfo.findViewById(R.id.textView6);
		mAvatar = (ImageView) mInfo.findViewById(R.id.avatar);
		mAddress = (TextView) mInfo.findViewById(R.id.textView10);
		mSchool = (TextView) mInfo.findViewById(R.id.textView12);
		mZhuanye = (TextView) mInfo.findViewById(R.id.textView14);
		mInfoTips = (TextView) mInfo.findViewById(R.id.textView15);

		mTag = mInfo.findViewById(R.id.tags);

		mScrollView.getmFootLoadingView().noTxt();
		mScrollView.setContentView(mInfo);

		Intent intent = getIntent();
		// onIntent runs before mOptions is built. That order still works because createItem_web,
		// the only user of mOptions, is reached only from the delayed runnable, which runs after
		// onCreate returns.
		onIntent(intent);

		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_upload)
				.showImageForEmptyUri(R.drawable.ic_upload)
				.showImageOnFail(R.drawable.ic_upload).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * The edit item exists only on one's own profile. Its id and title are both R.string._edit,
	 * and onOptionsItemSelected matches on that same id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (mTargetUser.equals(mUser)) {
			menu.add(0, R.string._edit, 0, R.string._edit).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean z = true;
		if (item.getItemId() == R.string._edit) {
			// Setting mR makes the resume after editing fetch the profile again, so the edits show
			// up.
			mR = true;
			Intent tent = new Intent();
			tent.setClass(NewUserProfileActivity.this, EditProfileActivity.class);
			startActivity(tent);
		} else {
			z = super.onOptionsItemSelected(item);
		}
		return z;
	}

	private void onIntent(Intent intent) {
		// Shared by onCreate and onNewIntent. A missing or non-User extra only shows a toast and
		// leaves mTargetUser as it was, which is null on first launch.
		mShow = intent.getBooleanExtra(SHOW_SKILL_QUESTION, false);
		Serializable serializable = intent.getSerializableExtra(PARAM);
		if (serializable != null) {
			if (serializable instanceof User) {
				mTargetUser = (User) serializable;
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是User对象",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入User对象",
					Toast.LENGTH_SHORT).show();
		}

		// Clears the tiles left from an earlier intent before the delayed rebuild.
		mSkillPanel.removeAllViews();

		// 等布局完成后再按横向滚动区域宽度计算照片尺寸
		mSkillPanel.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollW = mHScroll.getWidth();
				mSpace = getResources().getDimensionPixelOffset(
						R.dimen.dimen_3dp);
				// Four tiles share the width with five gaps. For example, a 720 px scroll width
				// and a 6 px space give (720 - 30) / 4 = 172.5, which is truncated to 172.
				mItemW = (int) ((mScrollW - mSpace * 5) / 4.0);
				// On one's own profile the add tile goes in first. Photo tiles are later inserted
				// in front of it, so it stays last.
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
					mAdd.setOnClickListener(NewUserProfileActivity.this);
				}

				// init draws the page from the intent's User first. requestUserInfo then refreshes
				// it asynchronously and redraws through mHandler.
				init();

				requestUserInfo();

			}
		}, 20);

		// Runs at once, before the delayed runnable, using only the User from the intent.
		uiLogic();
	}

	public void more() {

		// The three report categories. Whichever is picked opens a confirm dialog whose 确认 button,
		// set as the negative button, calls jubao with 1 for 骚扰信息, 2 for 垃圾广告 or 3 for 色情相关.
		List<String> menu = new ArrayList<String>();
		menu.add("骚扰信息");
		menu.add("垃圾广告");
		menu.add("色情相关");
		int t = menu.size();
		final String[] menus = new String[t];
		menu.toArray(menus);
		AlertDialog jubao = new AlertDialog.Builder(this).setTitle("提示")
				.setItems(menus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String menu = menus[which];
						// The choice is matched by label text, so these strings must stay equal to
						// the ones added to the menu above.
						if (menu.equals("骚扰信息")) { // 骚扰信息
							mJubaoD = new AlertDialog.Builder(
									NewUserProfileActivity.this)
									.setTitle("确认举报")
									.setMessage(mJubaoDes)
									.setNegativeButton(
											"确认",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													jubao(1);

												}
											})
									.setPositiveButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							mJubaoD.show();
						} else if (menu.equals("垃圾广告")) { // 垃圾广告
							mJubaoD = new AlertDialog.Builder(
									NewUserProfileActivity.this)
									.setTitle("确认举报")
									.setMessage(mJubaoDes)
									.setNegativeButton(
											"确认",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													jubao(2);
												}
											})
									.setPositiveButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							mJubaoD.show();
						} else if (menu.equals("色情相关")) { // 色情相关
							mJubaoD = new AlertDialog.Builder(
									NewUserProfileActivity.this)
									.setTitle("确认举报")
									.setMessage(mJubaoDes)
									.setNegativeButton(
											"确认",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													jubao(3);
												}
											})
									.setPositiveButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).create();
							mJubaoD.show();
						}

					}
				}).create();

		jubao.show();

	}

	public void jubao(int type) {
		// Posts to /qinqin/userReport. uId and reportNumberAccount are added only when the
		// matching user is non-null.
		mProgress.setVisibility(View.VISIBLE);
		String mJubaoUrl = "/qinqin/userReport";
		RequestParams params = new RequestParams();
		params.put("type", type + "");
		if (mUser != null) {
			params.put("uId", mUser.getNumberAccount() + "");
		}
		if (mTargetUser != null) {
			params.put("reportNumberAccount",
					mTargetUser.getNumberAccount() + "");
		}
		// The evidence is built inside a try block. If it throws, the report is still sent, just
		// without messagecontent.
		try {
			String zhengju = getZhengju();
			params.put("messagecontent", zhengju);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Trace.sysout(params.toString());
		RestClient.post(this, mJubaoUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, String arg1) {
				// Every result code shows the server's msg; only an empty body shows the local
				// 请求失败 text.
				if (!TextUtils.isEmpty(arg1)) {
					Api.api_basic api = Api.get_api_basic(arg1);
					if (api.result == 1) {
						Toast.makeText(NewUserProfileActivity.this, api.msg,
								Toast.LENGTH_SHORT).show();
					} else if (api.result == -1) {
						Toast.makeText(NewUserProfileActivity.this, api.msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NewUserProfileActivity.this, api.msg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(NewUserProfileActivity.this, "请求失败",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// The progress bar is hidden on success and failure alike.
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	public String getZhengju() throws Exception {
		// Passes the target's and the current user's XMPP accounts, -1 and 20 to Msg.getMsgList.
		// Each non-null message becomes a one-entry object keyed by its send time, so a message
		// sent at 123 with body "hi" gives {"evidence":[{"123":"hi"}],"time":<now>}. It needs both
		// mTargetUser and mUser to be non-null.
		String mWithWho = mTargetUser.getXmppAccount();
		List<TMessage> list = Msg.getMsgList(this, mWithWho,
				mUser.getXmppAccount(), -1, 20);

		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		for (int i = 0; i < list.size(); i++) {
			TMessage cmsg = list.get(i);
			if (cmsg != null) {
				String xml = cmsg.getBody();
				JSONObject _jo = new JSONObject();
				String key = String.valueOf(cmsg.getSendtime());
				_jo.put(key, xml);
				ja.put(_jo);
			}

		}

		jo.put("evidence", ja);

		jo.put("time", System.currentTimeMillis());

		return jo.toString();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses onIntent, so an existing instance rebuilds its page for the newly passed user.
		super.onNewIntent(intent);
		onIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches again only after an edit screen was opened; the first load comes from the
		// runnable in onIntent.
		if (mR) {
			requestUserInfo();
		}
	}

	@Override
	public void onReferesh() {

		// refreshOver ends the pull animation right away instead of waiting for the reply. onLoad
		// later stamps the header time when the data arrives.
		requestUserInfo();

		mScrollView.refreshOver();
	}

	private void onLoad() {
		// Formatted with the "MM/dd/yy h:mmaa" pattern and shown as the last refresh time in the
		// pull header.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();

		mScrollView.getmHeadLoadingView().setOpeTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
	}

	private void uiLogic() {

		mJubao.setOnClickListener(this);
		mScrollView.setOnRefereshListener(this);

		// 是我
		if (mTargetUser != null) {
			if (isMe()) {
				mOpe.setVisibility(View.GONE);
				mll.setVisibility(View.GONE);
				mInfoTips.setText("我的信息");
			} else {

				if (mTargetUser.getSex() == 0) {
					mInfoTips.setText("她的信息");
				} else {
					mInfoTips.setText("他的信息");
				}
			}
		}

		// Runs here with mApi possibly null, and again from init once data has arrived.
		initOpeBtn();

		if (mTargetUser != null) {
			if (mTargetUser.getSex() == 0) {
				mTag.setBackgroundResource(R.drawable.ic_female);
			} else {
				mTag.setBackgroundResource(R.drawable.ic_male);
			}
		}

	}

	/**
	 * Called first from the delayed runnable and again for each INIT_UI. Every step rebuilds its
	 * views from the current mTargetUser.
	 */
	private void init() {
		initOpeBtn();

		initUserBasicInfo();

		initPicAndSkillQuestion();

	}
	private void initUserBasicInfo() {
		// Only userType 2 shows mDaoshi, which opens an explanation page in WebViewActivity.
		if (mTargetUser.getUserType() == 2) {
			mDaoshi.setVisibility(View.VISIBLE);
			mDaoshi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent tent = new Intent();
					tent.setClass(NewUserProfileActivity.this,
							WebViewActivity.class);
					tent.putExtra("url",
							"http://mobile-web.example/teacherHelper/");
					tent.putExtra("title", "导师说明");
					startActivity(tent);
				}
			});
		} else {
			mDaoshi.setVisibility(View.GONE);
		}

		// Authenticated users get the authed icon and mAuthT hidden. Otherwise one's own profile
		// shows an underlined red prompt rendered from HTML, and other profiles show plain 未认证.
		if (mTargetUser.getAuth() == User.Auth._1) {
			mAuthIcon.setImageResource(R.drawable.ic_authed);
			mAuthTips.setText("认证用户");
			mAuthT.setVisibility(View.GONE);
		} else {
			mAuthIcon.setImageResource(R.drawable.ic_auth);
			if (mTargetUser.equals(mUser)) {
				mAuthTips
						.setText(Html
								.fromHtml("未认证(<u><span style=\"color:#e53333;\">立即去认证>></span></u>)"));
			} else {
				mAuthTips.setText("未认证");
			}
			// mAuthT shows only on one's own profile and only when auth is not 9.
			if (isMe() && (mTargetUser.getAuth() != 9)) {
				mAuthT.setVisibility(View.VISIBLE);
			} else {
				mAuthT.setVisibility(View.GONE);
			}
		}
		// These views lead to BeforeAuthedActivity through onClick, and they get click listeners
		// only on one's own profile.
		if (isMe()) {
			mAuthIcon.setOnClickListener(this);
			mAuthTips.setOnClickListener(this);
			mAuthT.setOnClickListener(this);
		}
		StringBuilder sb2 = new StringBuilder();
		String nianji = mTargetUser.getEntranceYear();
		// Sex 0 gives ♀ and 1 gives ♂, each with its own dashed background. Any other value leaves
		// the text empty and the background unchanged.
		if (mTargetUser.getSex() == 0) {
			sb2.append("♀");
			mSex.setBackgroundResource(R.drawable.bg_dash_female);
		} else if (mTargetUser.getSex() == 1) {
			sb2.append("♂");
			mSex.setBackgroundResource(R.drawable.bg_dash_male);
		}

		mSex.setText(sb2.toString());

		if (!TextUtils.isEmpty(nianji))
			;

		// mScoreView, mLLLLL and mAddressName all open the same 说明 page through
		// gotoDesForScoreSys.
		mScoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDesForScoreSys(NewUserProfileActivity.this,
						WebViewActivity.class, "说明");
			}
		});
		mLLLLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDesForScoreSys(NewUserProfileActivity.this,
						WebViewActivity.class, "说明");
			}
		});
		mAddressName.setImageDrawable(getDrawableForAddressName(mTargetUser
				.getLevelName()));
		mAddressName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoDesForScoreSys(NewUserProfileActivity.this,
						WebViewActivity.class, "说明");
			}
		});

		mScore.setText(String.valueOf(mTargetUser.getScore()));
		mName.setText(mTargetUser.getNickName());

		String careeName = mTargetUser.getCareeName();
		String work = mTargetUser.getWork();

		// Career and work are joined with "|" when both exist, so "Teacher" and "Math" give
		// "Teacher|Math". When only one exists it is shown alone, and when neither exists the view
		// is hidden.
		mCareework.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(careeName) && !TextUtils.isEmpty(work)) {
			String text = new StringBuilder(careeName).append("|").append(work)
					.toString();
			mCareework.setText(text);
		} else if (!TextUtils.isEmpty(careeName)) {
			mCareework.setText(careeName);
		} else if (!TextUtils.isEmpty(work)) {
			mCareework.setText(work);
		} else {
			mCareework.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mTargetUser.getHomeLand())) {
			mHome.setText(mTargetUser.getHomeLand());
			mHome.setVisibility(View.VISIBLE);
		} else {
			mHome.setVisibility(View.GONE);
		}
		mTalkNo.setText("邻宝号：" + mTargetUser.getNumberAccount());
		// Distance goes from the target's coordinates to mLat and mLng, with "km" appended to the
		// raw double. One's own profile always shows 0km.
		if (mTargetUser != null && !mTargetUser.equals(mUser)) {
			double distance = LocationFragment.getDistance(
					mTargetUser.getLat(),
					mTargetUser.getLng(), mLat, mLng);
			mDistance.setText(String.valueOf(distance) + "km");
		} else {
			mDistance.setText("0km");
		}
		String tv1 = mTargetUser.getResume();
		// A null resume leaves the view's previous text in place. Otherwise custom emotion codes
		// are converted into styled text.
		if (tv1 != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(tv1, getApplicationContext());
			mIntroduce.setText(ssb);
		}
		// mAge
		String birthDay = mTargetUser.getBirthDay();

		// Age and constellation both come from the same parsed birthday. An empty birthday leaves
		// both views as they were.
		if (!TextUtils.isEmpty(birthDay)) {
			mAge.setText(String
					.valueOf(TimeUtils.getAge(TimeUtils.StringToDate(birthDay))));
			Date date = TimeUtils.StringToDate(birthDay);
			String astro = TimeUtils.dateToConstellation(date);
			mXingzuo.setText(astro);
		}

		mSchool.setText(mTargetUser.getSchool());
		mZhuanye.setText(mTargetUser.getDorm());

		String headPic = mTargetUser.getHeadPic();

		// hp keeps the raw head-picture key for ImageViewActivity, while the shown image uses the
		// URL from getImgUrl. Request code 210 falls to the default branch of onActivityResult.
		final String hp = headPic;
		headPic = RestClient
				.getImgUrl(headPic, -1, -1, -1, -1, NewUserProfileActivity.this);
		mAvatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ImageViewActivity.class);
				intent.putExtra("imgkey", hp);
				startActivityForResult(intent, 210);
			}
		});
		mImageLoader.displayImage(headPic, mAvatar);
		// On one's own profile the intro row opens the editor, and the tip icons appear only while
		// resume or address is empty.
		if (isMe()) {
			gotointro.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mR = true;
					Intent tent = new Intent();
					tent.setClass(NewUserProfileActivity.this, EditProfileActivity.class);
					startActivity(tent);
				}
			});
			if (TextUtils.isEmpty(mTargetUser.getResume())) {
				mResumIcon.setVisibility(View.VISIBLE);
			} else {
				mResumIcon.setVisibility(View.GONE);
			}

			if (TextUtils.isEmpty(mTargetUser.getAddress())) {
				mAddresstips.setVisibility(View.VISIBLE);
			} else {
				mAddresstips.setVisibility(View.GONE);
			}
		}
		// Coin is written only when it is non-zero, and the level name only when it is non-empty.
		// Otherwise the text from the layout or from an earlier pass stays.
		if (mTargetUser.getCoin() != 0) {
			mCoinView.setText(mTargetUser.getCoin() + "");
		}
		if (!TextUtils.isEmpty(mTargetUser.getLevelName())) {
			mScoreView.setText(mTargetUser.getLevelName());
		}
	}

	@Override
	public boolean onLongClick(final View v) {

		// indexOfChild gives -1 for a view that is not a direct child of mSkillPanel. The test i +
		// 1 != 0 therefore opens the dialog only for panel tiles.
		int i = mSkillPanel.indexOfChild(v);
		boolean z = false;
		if (i + 1 != 0) {
			z = true;
			AlertDialog dialog = new AlertDialog.Builder(this).setItems(
					R.array.pic_del, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String[] items = getResources().getStringArray(
									R.array.pic_del);

							if (items[which].equals("删除图片")) {
								Object tag = v.getTag();
								String key = "";
								// Server tiles carry a Photo, whose id is the photoId. Tiles added
								// this session carry their upload key, which is dropped from mList
								// and looked up in mMap.
								if (tag instanceof Photo) {
									Photo pk = (Photo) tag;
									key = String.valueOf(pk.getId());
								} else if (tag instanceof String) {
									String key1 = tag.toString();
									mList.remove(key1);
									key = mMap.get(key1);
								}
								// A tile whose key has no photoId yet stays in place, since the
								// server has nothing to delete for it.
								if (!TextUtils.isEmpty(key)) {
									mAllReadyUploadList.remove(tag);
									mSkillPanel.removeView(v);
									deletePic(key);
								}

							}
						}
					}).create();
			dialog.show();
		}

		return z;
	}

	// 删除个人主页已有的照片
	private void deletePic(String key) {

		// Sends GET /qinqin/photoDel with the photoId. The tile has already left the panel before
		// this request goes out.
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("photoId", key);
		RestClient.get(getApplicationContext(), mUrl_del_pic, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg1) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_del_pic = Api.get_api_basic(arg1);
							if (mApi_del_pic.result == 1) {

								Toast.makeText(getApplicationContext(),
										mApi_del_pic.msg, Toast.LENGTH_SHORT)
										.show();

								// With three tiles left and the add tile detached, the add tile is
								// appended again so another photo can be added.
								if (mSkillPanel != null
										&& mSkillPanel.getChildCount() == 3
										&& mAdd.getParent() == null) {

									if (mAdd == null) {
										Drawable drawable = getResources()
												.getDrawable(R.drawable.bg_addpic);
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

	public Drawable getBG(String path) {
		// Decodes an asset file into a BitmapDrawable and returns null if the asset cannot be
		// opened.
		Drawable drawable = null;
		try {
			final InputStream is = getAssets().open(path);
			drawable = new BitmapDrawable(getResources(), is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	private void initPicAndSkillQuestion() {

		// Builds the photo strip first. Unless mShow is set, it stops there; otherwise it adds one
		// question and one skill preview below.
		if (mTargetUser != null) {

			// 填充照片
			if (mTargetUser.getPhotos() != null) {
				boolean cuowei = false;

				// On one's own profile with at most three photos, cuowei marks that the add tile
				// sits in the panel. Each photo is then inserted at childCount - 1, so it lands
				// just before that tile.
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
					cuowei = true;
					mSkillPanel.addView(mAdd);
				} else {
					mSkillPanel.removeAllViews();
				}

				mHScroll.setVisibility(View.VISIBLE);

				final List<Photo> photos = mTargetUser.getPhotos();
				for (int i = 0; i < photos.size(); i++) {
					final Photo key = photos.get(i);
					SmartImageView siv = createItem_web(key);

					int count = mSkillPanel.getChildCount();

					if (cuowei) {
						// For example, [add] becomes [p1, add] after the first photo and [p1, p2,
						// add] after the second.
						mSkillPanel.addView(siv, count - 1);
					} else {
						mSkillPanel.addView(siv);
					}

					// Scrolls to the far right once layout has run, so the newest tiles, or the
					// add tile, are in view.
					mHScroll.postDelayed(new Runnable() {

						@Override
						public void run() {
							mHScroll.scrollTo(1000000, 0);
						}
					}, 20);

				}
			} else {
				// With a null photo list the strip is hidden. An empty list keeps it visible but
				// holds no photos.
				mHScroll.setVisibility(View.GONE);
			}

			if (!mShow) {
				return;
			}

			mPanel.removeAllViews();

			List<Skill> skills = mTargetUser.getSkills();
			List<NewQuestion> questions = mTargetUser.getQuestions();

			// Only the first question and the first skill are shown. The header states the full
			// count, and its more link opens the complete list.
			int totalShow = 1;

			if (questions != null) {
				int size = questions.size();
				View child1 = mInflater.inflate(R.layout.question_more, null);
				View more = child1.findViewById(R.id.more);
				TextView tv1 = (TextView) child1.findViewById(R.id.tv);
				tv1.setText("TA的提问（" + size + "）");

				more.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent tent = new Intent();
						tent.setClass(NewUserProfileActivity.this,
								MyRequest830Activity.class);
						tent.putExtra("用户", mTargetUser);
						startActivity(tent);
					}
				});
				mPanel.addView(child1);

				// An empty list shows a 暂无问答 placeholder instead of a row.
				if (size == 0) {
					View child = mInflater.inflate(R.layout.question_header,
							null);
					TextView tv = (TextView) child.findViewById(R.id.tv);
					tv.setText("暂无问答");
					mPanel.addView(child);
				} else {
					for (int i = 0; i < totalShow; i++) {
						final NewQuestion q = questions.get(i);

						View view = getNewQuestionView(q);
						mPanel.addView(view);
					}
				}

			}

			if (skills != null) {
				int size = skills.size();
				View child1 = mInflater.inflate(R.layout.question_more, null);
				TextView tv1 = (TextView) child1.findViewById(R.id.tv);
				View more = child1.findViewById(R.id.more);
				tv1.setText("TA的技能（" + size + "）");
				more.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent tent = new Intent();
						tent.setClass(NewUserProfileActivity.this,
								MySkillsActivity.class);
						tent.putExtra("用户", mTargetUser);
						startActivity(tent);

					}
				});
				mPanel.addView(child1);

				if (size == 0) {
					View child = mInflater.inflate(R.layout.question_header,
							null);
					TextView tv = (TextView) child.findViewById(R.id.tv);
					tv.setText("暂无技能");
					mPanel.addView(child);
				} else {
					for (int i = 0; i < totalShow; i++) {
						final Skill q = skills.get(i);
						View view = getSkillView(q);
						mPanel.addView(view);
					}
				}

			}
		}
	}

	private void initOpeBtn() {
		final User user = mUser;

		if (mTargetUser != null) {
			// On one's own profile mToEdit opens the editor and the friend button is hidden.
			if (mTargetUser.equals(user)) { // 是我
				mToEdit.setOnClickListener(this);
				mRight.setVisibility(View.GONE);
			} else { // 不是我
				mRight.setVisibility(View.VISIBLE);
				Friend friend = new Friend();
				friend.setUser(mTargetUser);
				friend.setUserName(mTargetUser.getUserName());
				boolean isFriend = Friend.isExsit(getApplicationContext(),
						friend);
				if (isFriend) {
				}

				// 刚进入页面的缺省值为(不是好友)
				int friendStatus = -1;
				if (mApi != null) {
					friendStatus = mApi.friendStatus;
				}

				// 发消息 opens ChatUiActivity only when the current user's auth is Auth._1. Otherwise
				// a dialog offers SchoolVerifyActivity with need_return set.
				mOpe.setText("发消息");
				mOpe.setTextColor(getResources().getColor(R.color.white));
				mOpe.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NewUserProfileActivity.this.mUser.getAuth() == User.Auth._1) {
							Intent intent = new Intent();
							intent.setClass(NewUserProfileActivity.this,
									ChatUiActivity.class);
							intent.putExtra("用户参数", mTargetUser);
							startActivity(intent);
						} else {
							AlertDialog mdialog = new AlertDialog.Builder(
									NewUserProfileActivity.this)
									.setIconAttribute(
											android.R.attr.alertDialogIcon)
									.setTitle("提示")
									.setMessage("你还没通过校园身份认证，请先认证")
									.setPositiveButton("现在去认证>>",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													Intent tent = new Intent();
													tent.setClass(
															NewUserProfileActivity.this,
															SchoolVerifyActivity.class);
													tent.putExtra(
															"need_return", true);
													startActivity(tent);
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

												}
											}).create();
							mdialog.show();
						}

					}
				});

				// friendStatus -1 offers 加好友, which opens verify(). 0 shows a disabled 正在验证 and 3
				// a disabled 等待验证. 1 or 4 hides the button, and other values leave it as it was.
				if (mApi != null) {
					friendStatus = mApi.friendStatus;

					if (friendStatus == -1) {
						mRight.setText("加好友");
						mRight.setTextColor(getResources().getColor(
								R.color.white));
						mRight.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								verify();
							}
						});
					} else if (friendStatus == 0) {
						mRight.setEnabled(false);
						mRight.setTextColor(getResources().getColor(
								R.color.white_low));
						mRight.setText("正在验证");
					} else if (friendStatus == 3) {
						mRight.setText("等待验证");
						mRight.setTextColor(getResources().getColor(
								R.color.white_low));
						mRight.setEnabled(false);

					} else if ((friendStatus == 4 || friendStatus == 1)) {
						mRight.setVisibility(View.GONE);
					}
				} else {
					mRight.setText("加好友");
					mRight.setTextColor(getResources().getColor(R.color.white));
					mRight.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							verify();
						}
					});
				}
			}
		}

	}

	protected void addFriends() {

		// Sends GET /qinqin/friendAddByCommon with the target's userName, adding verifyContent
		// only when mContent is non-empty.
		String url = "/qinqin/friendAddByCommon";
		RequestParams params = new RequestParams();
		params.put("userName", mTargetUser.getUserName());
		if (!TextUtils.isEmpty(mContent)) {
			params.put("verifyContent", mContent);
		}
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String json) {
				// Only result 1 switches the button to "等待验证".
				if (!TextUtils.isEmpty(json)
						&& Api.get_api_basic(json).result == 1) {
					mRight.setText("等待验证");
					mRight.setTextColor(getResources().getColor(R.color.white_low));
					mRight.setEnabled(false);
				}
				Trace.sysout(json);
			}
		});
	}

	/**
	 * Created on the first call to verify() and reused for every later call.
	 */
	private AlertDialog mAlertDialog;

	public void verify() {
		// The text entry view is inflated again on every call, and the buttons and field below are
		// looked up from this new view.
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_verify, null);
		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(this).setView(textEntryView)
					.create();
		}
		final Button quxiao = (Button) textEntryView.findViewById(R.id.quxiao);
		final Button queding = (Button) textEntryView.findViewById(R.id.commit);
		final EditText context = (EditText) textEntryView
				.findViewById(R.id.username_edit);
		mAlertDialog.show();
		quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAlertDialog.dismiss();
			}
		});
		queding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Confirm copies the typed text into mContent before calling addFriends, which
					// reads it, and then closes the dialog.
					if (!TextUtils.isEmpty(context.getText())) {
						mContent = context.getText().toString();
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

	@Override
	public void onClick(View v) {
		// Dispatches by view identity. mAdd is null on other users' profiles, so that branch only
		// matters on one's own.
		if (v == mJubao) {
			more();
		} else if (v == mAdd) {
			addPic();
		} else if (v == mToEdit) {
			mR = true;
			Intent tent = new Intent();
			tent.setClass(this, EditProfileActivity.class);
			startActivity(tent);
		} else if (v == mAuthIcon || v == mAuthTips || v == mAuthT) {
			Intent tent = new Intent();
			tent.setClass(this, BeforeAuthedActivity.class);
			startActivity(tent);
		}
	}

	public void addPic() {

		// Clearing mR stops the resume after picking a picture from fetching the profile again.
		mR = false;

		Bundle bundle = new Bundle();
		// Asks GetPicFragment not to crop; the result comes back through onActivityResult.
		bundle.putBoolean("need_crop", false);
		GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		mGetDialogFragment.show(ft, "getpic");

	}

	private boolean isMe() {
		// Compares mTargetUser with mUser through equals. mTargetUser must be non-null.
		return mTargetUser.equals(mUser);
	}

	public View getSkillView(final Skill q) {
		// Builds one skill row. The text is "name：description" after emotion conversion, and
		// tapping the row opens NewNewSkillDetailActivity.
		View convertView = mInflater.inflate(R.layout.skill_item_profile, null);
		LinearLayout mPanel = (LinearLayout) convertView
				.findViewById(R.id.longclick);
		TextView mQuestionContent = (TextView) convertView
				.findViewById(R.id.textView5);
		TextView mT = (TextView) convertView.findViewById(R.id.textView6);
		TextView mName = (TextView) convertView.findViewById(R.id.textView71);
		SmartImageView mPic = (SmartImageView) convertView
				.findViewById(R.id.imageView2);

		String tv1 = q.getSkillName() + "：" + q.getSkillDesc();

		if (tv1 != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(tv1, getApplicationContext());
			mQuestionContent.setText(ssb);
		}

		mName.setText(q.getSkillName());

		String fmtStr = "MM-dd HH:mm";
		// getSortTime is read as epoch milliseconds and shown as month-day hour:minute in the
		// device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat(fmtStr);
		String result = format.format(new Date(q.getSortTime()));
		mT.setText(result);

		mPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tent = new Intent();
				tent.setClass(NewUserProfileActivity.this,
						NewNewSkillDetailActivity.class);
				// Attaches the profile owner to the skill before passing it on, so the detail
				// screen gets the user along with it.
				q.setSkillUser(mTargetUser);
				tent.putExtra(NewNewSkillDetailActivity.PARAM, q);
				startActivity(tent);
			}
		});

		// The picture shows only when both host and image name are present, and the two are joined
		// into one URL.
		if (!TextUtils.isEmpty(q.getSkillImageHost())
				&& !TextUtils.isEmpty(q.getSkillImage())) {
			mPic.setVisibility(View.VISIBLE);
			String url = q.getSkillImageHost() + q.getSkillImage();
			url = RestClient.getImgUrl(url, -1, -1, -1, -1,
					NewUserProfileActivity.this);
			mImageLoader.displayImage(url, mPic);
		} else {
			mPic.setVisibility(View.GONE);
		}

		return convertView;
	}

	public View getNewQuestionView(final NewQuestion q) {
		// Builds one question row. Tapping it opens NewTalkerGroupActivity2 with the question,
		// after setting its user to the profile owner.
		View convertView = mInflater
				.inflate(R.layout.request_item_profile, null);
		LinearLayout mPanel = (LinearLayout) convertView
				.findViewById(R.id.longclick);
		TextView mQuestionContent = (TextView) convertView
				.findViewById(R.id.textView5);
		TextView mT = (TextView) convertView.findViewById(R.id.textView6);
		TextView mState = (TextView) convertView.findViewById(R.id.textView7);
		SmartImageView mPic = (SmartImageView) convertView
				.findViewById(R.id.imageView2);

		String tv1 = q.getQuestion();

		if (tv1 != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(tv1, getApplicationContext());
			mQuestionContent.setText(ssb);
		}

		String fmtStr = "MM-dd HH:mm";
		SimpleDateFormat format = new SimpleDateFormat(fmtStr);
		String result = format.format(new Date(q.getSortTime()));
		mT.setText(result);

		// Status 0 shows mState and 1 hides it. Other values keep the layout's default visibility.
		if (q.getQuestionStatus() == 0) {
			mState.setVisibility(View.VISIBLE);
		} else if (q.getQuestionStatus() == 1) {
			mState.setVisibility(View.GONE);
		}

		mPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent tent = new Intent();
				tent.setClass(NewUserProfileActivity.this,
						NewTalkerGroupActivity2.class);
				q.setQuestionUser(mTargetUser);
				tent.putExtra("参数", q);
				startActivity(tent);
			}
		});

		if (!TextUtils.isEmpty(q.getQuestionImageHost())
				&& !TextUtils.isEmpty(q.getQuestionImage())) {
			mPic.setVisibility(View.VISIBLE);
			String url = q.getQuestionImageHost() + q.getQuestionImage();
			url = RestClient.getImgUrl(url, 1, -1, -1, -1,
					NewUserProfileActivity.this);
			mImageLoader.displayImage(url, mPic);

		} else {
			mPic.setVisibility(View.GONE);
		}

		return convertView;
	}

	private void requestUserInfo() {

		// Sends GET /qinqin/userGet with the target's userName. The reply is parsed by
		// Api.userGet_api and kept in mApi.
		mProgress.setVisibility(View.VISIBLE);
		String url = "/qinqin/userGet";
		RequestParams params = new RequestParams();
		params.put("userName", mTargetUser.getUserName());
		RestClient.get(this, url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int arg0, String arg1) {
				mApi = Api.userGet_api(NewUserProfileActivity.this
						.getApplicationContext(), arg1);
				// Only result 1 triggers a rebuild. The handler redraws the page on the main
				// thread and stamps the refresh time.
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

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case INIT_UI:
				if (mApi != null) {
					if (mApi.user != null) {
						mTargetUser = mApi.user;
						User.updateUser(getApplicationContext(), null,
								mTargetUser);
					}

					init();

					onLoad();
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result is only logged, and the picture flow stops here.
		if (resultCode != RESULT_OK) {
			Trace.sysout("requestCode = " + requestCode);
			Trace.sysout("resultCode = " + resultCode);
			Trace.sysout("data = " + data);
			return;
		}
		switch (requestCode) {
		// Code 1 hands the shared GetPicFragment.imageUri to cropImageUri. Code 2 adds that URI
		// directly, as does code 3 once the crop has written to it, and code 4 adds the URI
		// returned in data.
		case 1:
			if (GetPicFragment.imageUri != null) {
				Uri temp = GetPicFragment.imageUri;
				GetPicFragment.cropImageUri(this, temp, 640, 640, 3);
			}
			break;

		case 2:
		case 3:
			if (GetPicFragment.imageUri != null) {
				Uri temp = GetPicFragment.imageUri;
				addPicUI(temp);
			}
			break;
		case 4:
			if (data != null) {
				Uri img = data.getData();
				addPicUI(img);
			}
			break;

		default:
			break;
		}
	}

	private void addPicUI(Uri uri) {
		// The local copy is named after the current minute in yyyy_MM_dd_kk_mm form with .jpg
		// appended.
		String imgName = new StringBuilder(String.valueOf(
				DateFormat.format("yyyy_MM_dd_kk_mm",
						System.currentTimeMillis()).toString()))
				.append(".jpg").toString();
		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder(String.valueOf(dir))
				.append(imgName).toString();
		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		// The cache path is the temp directory plus an MD5 of the package name, so it is the same
		// on every call and each picture overwrites the last one.
		String cachPath = new StringBuilder(String.valueOf(QFile
				.getCacheTemp())).append(Tools.MD5.toMd5(getPackageName().getBytes()))
				.toString(); // 覆盖

		// 缩放适当尺寸
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);

		// The key is computed from the scaled file. It names both the full-size file and the
		// thumbnail through QFile.getPathByKey.
		String key = RestClient.getMd5(getApplicationContext(), cachPath); // 用于传递的key
																			// 根据图片生成

		// 根据key保存真实文件位置
		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);

		// 根据key保存缩略图
		String smallPath = QFile.getPathByKey(key, false);
		// The thumbnail is scaled to mItemW, the tile width.
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mItemW);

		// 更新UI
		View view = mSkillPanel.findViewWithTag(key);
		SmartImageView newItem = null;
		if (view == null) {
			int i = key.indexOf("?");
			// The key is cut at its first "?" before it becomes the tile's tag and thumbnail key.
			key = key.substring(0, i);

			SmartImageView smartImageView = createItem(key);
			newItem = smartImageView;
			int count = mSkillPanel.getChildCount();
			// Inserted before the last child, so the add tile stays at the end.
			mSkillPanel.addView(smartImageView, count - 1);
		}

		// 上传
		final View tile = newItem;
		mProgress.setVisibility(View.VISIBLE);
		// Uploads the full-size file. The JSON reply's key, not the local key, is what postPic
		// registers.
		RestClient.uploadFile(this, bigPath, new JSONObjectRet() {
			@Override
			public void onFailure(Exception ex) {
				ex.printStackTrace();
				Trace.sysout(ex.toString());
				mProgress.setVisibility(View.GONE);
				if (tile != null) {
					mSkillPanel.removeView(tile);
				}
			}

			@Override
			public void onSuccess(JSONObject obj) {
				mProgress.setVisibility(View.GONE);

				// Upload failures log the error and remove the new tile. A non-empty key returned
				// by the upload queues the picture for registration with the profile.
				String key = obj.optString("key", "");
				if (!TextUtils.isEmpty(key)) {
					mList.add(key);
					try {
						postPic();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		});

		Trace.sysout("mItemW===" + mItemW);
	}

	// 添加自己主页的个人照片
	private void postPic() throws Exception {

		// Does nothing when no uploaded key is waiting.
		if (mList.size() > 0) {

			RequestParams params = new RequestParams();
			// Registers only the newest uploaded key. On success the key is mapped to the returned
			// photoId, and the key moves from mList to mAllReadyUploadList.
			// With one upload in flight, the first and last entries are the same key.
			final String key = mList.get(mList.size() - 1);
			params.put("photoName", key);
			RestClient.get(getApplicationContext(), mUrl_addpics, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String arg1) {
							// The progress bar shown by addPicUI is hidden here, because onFinish
							// is empty.
							mProgress.setVisibility(View.GONE);
							Trace.sysout(arg1);
							if (!TextUtils.isEmpty(arg1)) {
								mApi_addpics = Api.get_2_3(arg1);
								if (mApi_addpics.result == 1) {
									mMap.put(key, mApi_addpics.photoId);
									Toast.makeText(getApplicationContext(),
											mApi_addpics.msg, Toast.LENGTH_SHORT)
											.show();
									// 标志着完全上传完毕,做好查看大图的准备
									mAllReadyUploadList.add(key);
									mList.remove(key);
									// Four photos plus the add tile make five children, and at
									// that point the add tile is taken out.
									if (mSkillPanel != null
											&& mSkillPanel.getChildCount() >= 5) {
										if (mAdd != null) {
											mSkillPanel.removeView(mAdd);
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
						public void onFailure(Throwable arg0, String arg1) {
							// On a network failure the key stays in mList and the tile stays in
							// the panel.
							Toast.makeText(getApplicationContext(), arg1,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFinish() {
						}

					});
		}
	}

	// 加载主页照片
	private SmartImageView createItem_web(final Photo key) {
		// Builds a tile for a photo already stored on the server, sized mItemW square with mSpace
		// margin and padding.
		SmartImageView iv = new SmartImageView(NewUserProfileActivity.this
				.getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW,
				mItemW);
		lp.leftMargin = mSpace;
		iv.setLayoutParams(lp);
		// Long-press deletion is offered only on one's own profile.
		if (isMe()) {
			iv.setOnLongClickListener(this);
		}
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens PhotosActivity with every photo of the profile, starting at this photo's
				// position in the list.
				List<Photo> photos = mTargetUser.getPhotos();

				PhotosActivity.Params params = new Params();
				params.setKeys(photos);
				params.setmCurrentIndex(photos.indexOf(key));

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), PhotosActivity.class);
				intent.putExtra("参数", params);
				startActivity(intent);
			}
		});

		// The Photo tag is what onLongClick reads to get the photoId.
		iv.setTag(key);

		iv.setScaleType(ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		iv.setBackgroundResource(R.drawable.bg_pic);

		String url = RestClient.getOriginationUrl(NewUserProfileActivity.this,
				key.getPhotoName(), null);
		// The query string asks for an mItemW by mItemW image at quality 50 in jpg. With mItemW
		// 172 that gives ?imageView/1/w/172/h/172/q/50/format/jpg.
		mImageLoader.displayImage(url+ "?imageView/1/w/"
				+ mItemW + "/h/" + mItemW + "/q/50/format/jpg",iv,mOptions);
		return iv;
	}

	// 自定义添加新方块(个人照片框)
	public SmartImageView createItem(final String key) {

		// Builds a tile for a picture added in this session, showing the local thumbnail saved by
		// addPicUI under the same key.
		String smallPath = QFile.getPathByKey(key, false);

		SmartImageView iv = new SmartImageView(NewUserProfileActivity.this
				.getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW,
				mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		// Long press is always wired, because these tiles appear only on one's own profile.
		iv.setOnLongClickListener(this);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// With nothing registered yet, the tile opens as a single image by key. Otherwise
				// it opens a gallery of the registered keys at this key's position.
				if (mAllReadyUploadList.size() == 0) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							ImageViewActivity.class);
					intent.putExtra("imgkey", key);
					startActivity(intent);
				} else {
					PhotosActivity.Params params = new Params();
					params.setKeysFromStringList(mAllReadyUploadList);
					params.setmCurrentIndex(mAllReadyUploadList.indexOf(key));

					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
							PhotosActivity.class);
					intent.putExtra("参数", params);
					startActivity(intent);
				}

				// 调用查看大图的Activity,根据key来做分类操作
			}
		});

		// The tag is the plain key string that onLongClick and findViewWithTag match against.
		iv.setTag(key);

		iv.setScaleType(ScaleType.CENTER_CROP);
		iv.setPadding(mSpace, mSpace, mSpace, mSpace);
		// 获得缩略图
		Bitmap bm = BitmapUtlis.load(
				getApplicationContext(), smallPath, null);
		iv.setImageBitmap(bm);
		return iv;
	}

}

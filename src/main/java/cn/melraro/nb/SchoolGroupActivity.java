/*
 * Drives a school feed screen. It pages a list of school posts from the server and shows each post
 * with its likes and up to ten replies. The user can like, reply to, or delete posts and replies.
 * The timeline request is built from shared fields: the current school, the paging cursor
 * mSortTime and the anonymous filter. Its parsed result reaches the UI through mHandler, which
 * also coordinates the reply input panel, soft keyboard and emoji panel. Like, reply and delete
 * actions first record the target post in mCurrentAnswerIndex, then send their request and patch
 * the visible row through thisAdapter.updateUIByAnswer. A cached first page is shown before the
 * network load, a pop-up menu switches schools, and a broadcast receiver keeps the header's unread
 * count current.
 */
package cn.melraro.nb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.custominterface.NoLineClickSpan;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewAnswer;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedBack;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.PatchedTextView;
import cn.melraro.nb.view.TDialog;
import cn.melraro.nb.view.TitleView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class SchoolGroupActivity extends BaseActivity implements
		XListView.IXListViewListener, View.OnClickListener {

	private static final String MORE = "...";
	public static final String PARAM = "参数";
	/**
	 * Preference key in the "cache" file under which the last refreshed timeline response is
	 * stored as JSON and read back in onCreate.
	 */
	private static final String SCHOOLGROUP_TIMELINE_CACHE_KEY = "schoolgroup_timeline";
	private static final String TAG = "SchoolGroupActivity";
	/**
	 * Preference key under which the anonymous filter flag mAnonymousArgs persists between
	 * launches; it defaults to 1 when absent.
	 */
	private static final String anonynmousArgs = "ONLAY_NI";
	private XListView mGroup;
	@InjectView(R.id.add)
	ImageButton mAdd;
	private PopupWindow mPw;
	private thisAdapter mAdapter;
	List<School> mSchoolList;
	private School mCurrentSchool;
	/**
	 * Message codes handled by mHandler. dimess_input has no case in handleMessage, so sending it
	 * falls through to default and changes nothing.
	 */
	protected static final int dimess_input = 10;
	protected static final int after_getData = 101;
	protected static final int toXiao = 200;
	private static final int show_input = 0;
	private static final int after_send_success = 102480;

	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.chatting_content_et)
	EditText mEditText;

	private Vibrator mVibrator;
	private ImageCallback mImageCallback;
	private AlertDialog mAlertDialog2;
	private LayoutInflater mInflater;
	private static final int show_emotion_panel = 100;
	private EmotionPanel mEmotionPanel;
	private int mMenuMaxHeight;

	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	private EmotionProvider mEmojiResProvider;

	@InjectView(R.id.fav)
	ImageView mfav;

	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.send)
	Button mSend;
	private int mMenuWidth;
	private LinearLayout mMenuLayout;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.titlepanel)
	FrameLayout mTitlePanel;

	private AlertDialog mAlertDialog;
	/**
	 * Endpoint paths passed to RestClient.get, which receives them relative, together with the
	 * query parameters built per request.
	 */
	private String mUrl = "/qinqin/schoolFeedGet";
	private String mUrl_reply = "/qinqin/schoolFeedReplyAdd";
	private String mUrl_del_feedback = "/qinqin/schoolFeedReplyDel";
	private String mUrl_del_feed = "/qinqin/schoolFeedDel";
	private int mPageSize = 10;
	/**
	 * Paging cursor sent as sortTime. "0" asks for the newest page, and after each network load
	 * onLoad sets it to the sortTime of the last post in mList.
	 */
	private String mSortTime = "0";
	/**
	 * True when the next timeline response should replace mList and be cached, false when it
	 * should be appended as a further page.
	 */
	private boolean mRefresh = true;
	private String mLastRefreshTime = "";
	private boolean mHasNextPage = true;
	private List<SchoolFeed> mList = new ArrayList<SchoolFeed>();
	private int mUpdates = 0;
	/**
	 * Index into mList of the post the next reply, like or delete applies to, or -1 when none is
	 * chosen; getCurrentAnswer and test read it.
	 */
	private int mCurrentAnswerIndex = -1;
	/**
	 * User being replied to when the input panel opens. Null means a plain comment on the post; it
	 * is cleared when each reply request finishes.
	 */
	private User mBeUser;
	private String mContent = "";
	private InputMethodManager mInputManager;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	MessageReceiver messageReceiver = new MessageReceiver();
	/**
	 * Operation panel of the one row whose like/comment buttons are currently open, so opening
	 * another row or scrolling can hide it.
	 */
	private View mOperatePanel;
	@InjectView(R.id.operatePanel)
	SlidingDrawer mOperate;
	private Api.schoolFeedGet mApi;
	private Api.api_basic mApi_close;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		// Runs on the UI thread. Network callbacks and layout listeners send codes here rather
		// than touching the views directly.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Opens the reply box. The hint names mBeUser when replying to a specific person, and
			// the emoji panel is hidden so that only one input surface is showing.
			case show_input:
				Trace.sysout("show_input接收一次");
				if (mBeUser != null) {
					mEditText.setHint("回复" + mBeUser.getNickName());
				} else {
					mEditText.setHint("请输入回复内容");
				}

				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
				// Posted so that focus and the keyboard request run after the panel has become
				// visible; showSoftInput on a view that is not yet shown and focused has no
				// effect.
				mEditText.post(new Runnable() {
					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
						mInputManager.showSoftInput(mEditText, 0);
					}
				});

				break;
			// Sent only after a response with result 1 has been parsed into mApi.
			case after_getData:

				if (mApi != null) {
					// A refresh replaces the list, and only a refresh's response is serialized
					// back to the cache. The date format matches the one the feed dates must be
					// parsed with on reload.
					if (mRefresh) {
						mList.clear();
						Gson gson = new GsonBuilder()
								.setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						String json = gson.toJson(mApi);
						Config.getEditor(SchoolGroupActivity.this, "cache")
								.putString(SCHOOLGROUP_TIMELINE_CACHE_KEY, json)
								.commit();
					}
					// Appends the page; onLoad(false) afterwards moves mSortTime to the new last
					// post so the next load-more continues from there.
					mList.addAll(mApi.schoolFeeds);
					mAdapter.notifyDataSetChanged();
					mAdapter.updateHeader();
					onLoad(false);
				}

				break;
			case show_emotion_panel:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
			// Keyboard just opened (see the resize listener), so the emoji panel is hidden and the
			// chosen post is scrolled into view above the keyboard.
			case toXiao:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				test();
				break;
			// Nothing sends after_send_success in this class; the reply success path hides the
			// input panel itself.
			case after_send_success:
				mInputPanel.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Builds the school menu pop-up on first use and reuses it afterwards. It then drops it below
	 * the title panel. mSchoolList must be non-null here, which holds because the title only gets
	 * its click listener once the list has loaded.
	 */
	public void showPopupWindow() {
		mUser = User.getCurrentUser(this);
		// The pop-up is created only if any of its parts is missing, so later calls just show the
		// same window again.
		if (null == mMenuLayout || null == mPw || null == mGroup) {

			mMenuLayout = (LinearLayout) mInflater.inflate(
					R.layout.home_middle_menu, null);
			mGroup = (XListView) mMenuLayout.findViewById(R.id.listView1);
			mGroup.setPullLoadEnable(false);
			mGroup.setPullRefreshEnable(false);
			thisAdapter2 adapter = new thisAdapter2();
			mGroup.setAdapter(adapter);
			mPw = new PopupWindow(mGroup, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			// 设置popWindow的背景图（与显示和关闭动画有关）
			mPw.setBackgroundDrawable(new BitmapDrawable());

			mPw.setWidth(mMenuWidth);
			int mBaseItemHeight = getResources().getDimensionPixelOffset(
					R.dimen.scholle_menu_item_height);
			// Caps the pop-up height when the items would overflow. With a 48 px item height, 20
			// schools need 960 px; on a 1280 px tall display mMenuMaxHeight is 791, so the height
			// is set to 791 and the list scrolls.
			if (mSchoolList.size() * mBaseItemHeight > mMenuMaxHeight) {
				mPw.setHeight(mMenuMaxHeight);
			} else {
				mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			// 设置点击窗口外边窗口消失
			mPw.setOutsideTouchable(true);
			// 设置此参数获得焦点，否则无法点击
			mPw.setFocusable(true);
			mPw.setContentView(mMenuLayout);

		}
		mPw.showAsDropDown(mTitlePanel);
	}

	/**
	 * Sets up the screen in a fixed order: measurements, school list, services, views (uiLogic
	 * creates mAdapter), cached timeline, fresh request, then the push receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schoolgroup);
		mInflater = LayoutInflater.from(this);
		// Menu width is two fifths of the display width, e.g. 1080 * 2 / 5 = 432 px; initTitleMenu
		// gives the title panel the same width.
		mMenuWidth = getWindowManager().getDefaultDisplay().getWidth() * 2 / 5;
		// Integer arithmetic: a 1280 px display gives 1280 * 618 / 1000 = 791 px as the menu's
		// maximum height.
		mMenuMaxHeight = getWindowManager().getDefaultDisplay().getHeight() * 618 / 1000;

		DynamicConfig dynamicConfig = DynamicConfig.getInstance(this);
		mSchoolList = dynamicConfig.get("学校菜单列表");
		// No cached school list, so it is fetched. Until the answer arrives mCurrentSchool is null
		// and the first timeline request sends an empty schoolId.
		if (mSchoolList == null) {
			dynamicConfig
					.getMenuSchoolList(new AsyncHttpResponseHandler() {
						Api.schoolGetList mApi;

						@Override
						public void onFinish() {
						}

						@Override
						public void onSuccess(String response) {
							Trace.sysout(response);
							if (!TextUtils.isEmpty(response)) {
								mApi = Api.get_8_11(response);
								// On success the title menu is rebuilt from the first school and
								// the header is redrawn; mAdapter may still be null if this answer
								// is handled before uiLogic has run.
								if (mApi.result == 1) {
									mSchoolList = mApi.schoolList;
									initTitleMenu();
									if (mAdapter != null) {
										mAdapter.updateHeader();
									}
								} else if (mApi.result == -1) {
									Toast.makeText(SchoolGroupActivity.this,
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(SchoolGroupActivity.this,
											mApi.msg, Toast.LENGTH_SHORT)
											.show();
								}
							} else {
								Toast.makeText(SchoolGroupActivity.this, "请求失败",
										Toast.LENGTH_SHORT).show();
							}
						}

					});
		}

		mVibrator = (Vibrator) this
				.getSystemService(Context.VIBRATOR_SERVICE);

		mImageCallback = ImgDataTools.createImgCallBack(this);

		// 获取InputMethodManager，用于显示和隐藏软键盘
		mInputManager = ((InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE));
		mEmojiResProvider = EmotionProvider.getInstance(this
				.getApplicationContext());

		// Unread timeline message count shown in the list header; it is refreshed again in
		// onResume and on each push broadcast.
		mUpdates = PushMessage.getTimelineMessageCount(
				getApplicationContext(), 0);

		// Must run before the cache is read below, because it creates mAdapter, which that code
		// uses.
		uiLogic();

		// 初始化数据，本地缓存

		String json = Config.getSharedPreferences(this, "cache").getString(
				SCHOOLGROUP_TIMELINE_CACHE_KEY, "");
		// Shows the cached first page at once. onLoad(true) keeps mSortTime at "0", so the network
		// request below still fetches from the newest post. Because mRefresh starts true, that
		// response replaces these cached items.
		if (!TextUtils.isEmpty(json)) {
			mApi = Api.get_11_2(json);
			mList.addAll(mApi.schoolFeeds);
			mAdapter.notifyDataSetChanged();
			mAdapter.updateHeader();
			onLoad(true);
		}

		// Both arguments are null; the request is built from mSortTime, mAnonymousArgs and
		// mCurrentSchool.
		getData(null, null);
		mProgress.setVisibility(View.VISIBLE);

		registerNotificationReceiver();

	}

	@Override
	protected void onDestroy() {
		unregisterNotificationReceiver();
		super.onDestroy();
	}

	/**
	 * Receives the push action registered in registerNotificationReceiver and re-reads the unread
	 * count into the header.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			mUpdates = PushMessage.getTimelineMessageCount(context, 0);
			mAdapter.updateHeader();

		}
	}

	/**
	 * Deletes a reply (replyType 0) or a like (replyType 1) by its server id. The caller must set
	 * mCurrentAnswerIndex to the post first; the post is captured now so a later index change does
	 * not redirect the local update.
	 */
	private void removeMyFeedBack(final int replyId, final int replyType) {

		mProgress.setVisibility(View.VISIBLE);

		// Null if mCurrentAnswerIndex is -1, and the success path would then fail on it, so every
		// caller sets the index first.
		final SchoolFeed currentAnswer = getCurrentAnswer();

		RequestParams params = new RequestParams();
		params.put("replyId", String.valueOf(replyId));
		RestClient.get(getApplicationContext(), mUrl_del_feedback, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.api_basic api = Api.get_11_7(response);

							if (api.result == 1) {

								List<SchoolFeedBack> toDele;
								// Picks which of the post's lists holds the item, matching the
								// replyType used when it was added in the private getData.
								if (replyType == 0) {
									toDele = currentAnswer.getReplys();
								} else {
									toDele = currentAnswer.getZans();
								}
								// The probe carries only the reply id, so removal goes through
								// SchoolFeedBack.equals against the items in the list.
								SchoolFeedBack sfb = new SchoolFeedBack();
								sfb.setReplyId(replyId);
								toDele.remove(sfb);
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
								mAdapter.updateUIByAnswer(currentAnswer);
							} else if (api.result == -1) {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

	}

	/**
	 * Deletes one of the user's own posts on the server and, on success, removes its row view and
	 * its entry in mList. mCurrentAnswerIndex must point at the post beforehand.
	 */
	private void removeMyFeed(final int feedId) {

		mProgress.setVisibility(View.VISIBLE);

		final SchoolFeed currentAnswer = getCurrentAnswer();

		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(feedId));
		RestClient.get(getApplicationContext(), mUrl_del_feed, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.api_basic api = Api.get_11_8(response);
							if (api.result == 1) {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
								// Removes the on-screen row before the data changes, using the
								// post's current index in mList; after mList.remove that index
								// would no longer be valid.
								mAdapter.removeCurrent(currentAnswer);
								SchoolFeed sf = new SchoolFeed();
								sf.setId(feedId);
								mList.remove(sf);
								mAdapter.notifyDataSetChanged();
							} else if (api.result == -1) {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

	}

	/**
	 * Returns the post at mCurrentAnswerIndex, or null when no post is selected (-1).
	 */
	public SchoolFeed getCurrentAnswer() {
		SchoolFeed currentAnswer = null;
		if (mCurrentAnswerIndex != -1) {
			currentAnswer = mList.get(mCurrentAnswerIndex);
		}
		return currentAnswer;
	}

	/**
	 * Wires the views once: title menu, saved anonymous flag, click handlers, the timeline list
	 * with its adapter, scroll behaviour, and the resize listener that reacts to the keyboard.
	 */
	private void uiLogic() {

		initTitleMenu();
		registerForContextMenu(mPreview);

		// Read before the first request, since getData sends this value as withAnonymous.
		mAnonymousArgs = Config.getSharedPreferences(getApplicationContext(), null)
				.getInt(anonynmousArgs, 1);

		mfav.setOnClickListener(this);
		mPreview.setOnClickListener(this);

		mAdd.setOnClickListener(this);

		mRight.setOnClickListener(this);
		mRight.setText("发表");
		mLeft.setOnClickListener(this);
		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setLoadMoreText("");
		// When the user starts dragging the list, every transient input surface is dismissed: the
		// open row panel, the reply box with its keyboard, and the sliding drawer.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mOperatePanel != null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					int visible = mInputPanel.getVisibility();
					switch (visible) {
					case View.VISIBLE:
						visible = View.GONE;
						mInputPanel.setVisibility(visible);
						// The keyboard is hidden after a 20 ms delay, once the input panel has
						// gone.
						mInputPanel.postDelayed(new Runnable() {
							@Override
							public void run() {

								if (mInputManager.isActive())
									// 如果开启
									mInputManager.hideSoftInputFromWindow(
											mEditText.getWindowToken(), 0); // 强制隐藏键盘
							}
						}, 20);
						break;

					}
					mOperate.close();
					break;

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mListView.getChildAt(0);

			}
		});

		mSend.setOnClickListener(this);

		mSmile.setOnClickListener(this);

		// The root layout reports its own size changes. A shrinking height is taken as the
		// keyboard opening and a growing one as it closing.
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// For example, height 1700 to 1100 means the keyboard appeared, so toXiao scrolls
				// the chosen post above it. 1100 to 1700 sends dimess_input, which the handler
				// ignores.
				if (oldh > h) {
					mHandler.sendEmptyMessage(toXiao);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(dimess_input);
				}
			}
		});

	}

	/**
	 * Shows the first school of mSchoolList in the title. The list must be non-empty when
	 * non-null, because get(0) is called unconditionally.
	 */
	protected void initTitleMenu() {
		if (mSchoolList != null) {
			// With a single school there is nothing to switch to, so the title gets no click
			// listener and its compound drawables are cleared.
			if (mSchoolList.size() > 1) {
				mTitle.setOnClickListener(this);
			} else {
				mTitle.setCompoundDrawables(null, null, null, null);
			}
			mCurrentSchool = mSchoolList.get(0);
			String show = mCurrentSchool.shortName;
			if (TextUtils.isEmpty(show)) {
				show = mCurrentSchool.getName();
			}
			mTitle.setText(show);

			// Delayed until the title panel has been laid out. Its current height is then fixed
			// and its width set to mMenuWidth, so the drop-down of the same width lines up under
			// it.
			mTitlePanel.postDelayed(new Runnable() {

				@Override
				public void run() {
					ViewGroup.LayoutParams lp = mTitlePanel.getLayoutParams();
					lp.height = mTitlePanel.getHeight();
					lp.width = mMenuWidth;
					mTitlePanel.setLayoutParams(lp);
				}
			}, 20);
			
		}

	}

	/**
	 * Scrolls the list after a 20 ms delay so that the chosen post's row sits directly above the
	 * bottom edge, which after a keyboard resize is the top of the keyboard.
	 */
	private void test() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				int mListViewH = mListView.getHeight();
				// Adapter position is the mList index + 1 because the header occupies position 0.
				// A fresh, unattached row is built and measured to learn its height.
				View itemView = mAdapter.getView(mCurrentAnswerIndex + 1, null,
						mListView);
				itemView.measure(0, 0);
				int mItemHeight = itemView.getMeasuredHeight()
						+ mListView.getDividerHeight();
				// The list position is one further than the adapter position. Placing the row's
				// top at list height minus row height puts its bottom at the list's bottom: with a
				// 900 px list and a 300 px row, the top goes to 600.
				mListView.setSelectionFromTop(mCurrentAnswerIndex + 2,
						mListViewH - mItemHeight);
			}
		}, 20);

	}

	/**
	 * Loads the next page; the page argument is ignored and the cursor comes from mSortTime.
	 */
	public void more(int page) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Resets paging to the newest posts and marks the response to replace the list and the cache.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "0";
		getData(null, null);
	}

	/**
	 * Requests a timeline page for mCurrentSchool starting at mSortTime. On result 1 it hands the
	 * parsed mApi to mHandler; any other result shows the server's message.
	 */
	public void getData(String sortTime, String pageSize) {

		RequestParams params = new RequestParams();
		// mSortTime is never empty in this class, so sortTime is always sent; "0" requests the
		// first page.
		if (!TextUtils.isEmpty(mSortTime)) {
			params.put("sortTime", mSortTime);
		}
		// 1 or 0, as toggled by the fav button and saved under anonynmousArgs.
		params.put("withAnonymous", mAnonymousArgs + "");
		params.put("schoolId", mCurrentSchool == null ? "" : String
				.valueOf(mCurrentSchool.getId()));

		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						if (!TextUtils.isEmpty(response)) {
							mApi = Api.get_11_2(response);
							if (mApi.result == 1) {
								// mApi is a field written here on the network callback and read by
								// the after_getData case, so only one page response should be in
								// flight at a time.
								mHandler.sendEmptyMessage(after_getData);
								List<SchoolFeed> schoolFeeds = mApi.schoolFeeds;
								
								
							} else if (mApi.result == -1) {
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi.msg, Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					// Always runs after success or failure, so the pull-to-refresh and load-more
					// indicators are stopped in every case.
					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						onLoad(false);
					}

					@Override
					public void onFailure(Throwable error) {
						onLoad(false);
					}
				});

	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Called by XListView when the user asks for more. Without a further page the loading state is
	 * just ended.
	 */
	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(-1);
		} else {
			onLoad(false);
		}
	}

	/**
	 * Ends the list's refresh/load states and stamps the refresh time. For network data it also
	 * advances the cursor to the last post, e.g. a last post with sortTime 1234 makes the next
	 * load-more send sortTime=1234.
	 */
	private void onLoad(boolean fromCache) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		// Cached data does not move the cursor, so the first live request after a cache load still
		// starts at "0".
		if (!fromCache && mList.size() > 0) {
			int i = mList.size() - 1;
			mSortTime = String.valueOf(mList.get(i).getSortTime());
			Trace.sysout("sortTime:" + mSortTime);
		}
		if (!mHasNextPage) {
			mListView.setLoadMoreText("");
		} else {
			mListView.setLoadMoreText("查看更多");
		}
		// The fav icon mirrors the current anonymous flag after every load, including the one a
		// toggle triggers.
		mfav.setImageResource(mAnonymousArgs == 1 ? R.drawable.ic_nolookniming
				: R.drawable.ic_lookniming);
	}

	int position = 0;
	int fromTop = 0;
	private int mAnonymousArgs = 1;

	@Override
	public void onClick(View v) {
		// Flips the anonymous filter between 1 and 0, saves it, and reloads from the top, since
		// the existing pages were fetched with the old setting.
		if (v == mfav) {
			mAnonymousArgs = mAnonymousArgs == 0 ? 1 : 0;
			Config.getEditor(getApplicationContext(), null).putInt(anonynmousArgs,
					mAnonymousArgs).commit();
			mProgress.setVisibility(View.VISIBLE);
			refresh();
		} else if (v == mAdd) {

			// Opens the picture picker dialog fragment without cropping, sliding in from the left.
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mSend) {

			try {
				commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == mLeft) {
			finish();

		} else if (v == mEditText) {
			// 点击输入框不做处理

		} else if (v == mSmile) {
			// A ViewStub can only be inflated once, so the inflated panel is kept and reused on
			// later taps.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			if (mEmotionPanel.getVisibility() == View.GONE) {
				// The keyboard is hidden now and the panel shown 100 ms later, so both do not
				// compete for the same space during the resize.
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}

		} else if (v == mRight) {

			// Request code 100 is matched in onActivityResult, which inserts the newly posted item
			// at the top.
			Intent intent = new Intent();
			intent.setClass(this, SendTimelineActivity.class);
			startActivityForResult(intent, 100);

		} else if (v == mTitle) {
			showPopupWindow();

		}

	}

	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		// Delete emojis are handled by handleDel; any other emoji's custom format is converted to
		// styled text and appended to the input.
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

	/**
	 * Validates the typed reply and sends it as a comment (replyType 0) on the post at
	 * mCurrentAnswerIndex. An empty reply vibrates the device and shakes the input instead.
	 */
	public void commit() throws Exception {

		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());

		if (TextUtils.isEmpty(mContent)) {
			mVibrator.vibrate(100);
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			// Length is measured in GBK bytes, where a Chinese character counts 2 and ASCII 1, so
			// 140 Chinese characters (280 bytes) pass and 141 are rejected.
			int length = mContent.getBytes("GBK").length;

			if (length < 1) {
				mVibrator.vibrate(100);
				Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (length > 280) {
				Toast.makeText(getApplicationContext(), "回复太长",
						Toast.LENGTH_LONG).show();
				return;
			}
			// Resolves to the private getData(String, int), not the timeline request.
			getData(mContent, 0);

		}

	}

	/**
	 * Adds a reply (replyType 0, with text) or a like (replyType 1, empty text) to the post at
	 * mCurrentAnswerIndex. On success it appends the new item to that post's list and redraws the
	 * row in place.
	 */
	private void getData(final String answer, final int replyType) {
		// The input is cleared as soon as the request starts, before the result is known.
		mEditText.setText("");
		mProgress.setVisibility(View.VISIBLE);
		// Must be non-null: it and getCurrentAnswer() are dereferenced just below, so callers set
		// mCurrentAnswerIndex first.
		final SchoolFeed currentAnswer = getCurrentAnswer();

		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(currentAnswer.getId()));
		params.put("feedUserName", getCurrentAnswer().getUser().getUserName());

		String beUser = "";
		if (mBeUser != null) {
			beUser = mBeUser.getUserName();
			Trace.sysout("回复：" + beUser);
		}
		// An empty beUserName sends the reply to the post itself rather than to a particular
		// person.
		params.put("beUserName", beUser);
		params.put("replyType", String.valueOf(replyType));
		params.put("replyContent", answer);
		RestClient.get(getApplicationContext(), mUrl_reply, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						mBeUser = null;
					}

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.schoolFeedReplyAdd api = Api.get_11_3(response);

							if (api.result == 1) {
								// Builds the local copy of the new item from the server's replyId,
								// so it can later be deleted through removeMyFeedBack without a
								// reload.
								SchoolFeedBack answerReply = new SchoolFeedBack();
								answerReply.setReplyType(replyType);
								answerReply.setFeedId(currentAnswer.getId());
								answerReply.setReplyId(api.replyId);
								answerReply.setUser(mUser);
								answerReply.setBeUser(mBeUser);
								answerReply.setReplyContent(answer);
								// Same split as removeMyFeedBack: type 0 goes to replies, any
								// other type to likes.
								if (replyType == 0) {
									currentAnswer.getReplys().add(answerReply);
								} else {
									currentAnswer.getZans().add(answerReply);
								}
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
								mAdapter.updateUIByAnswer(currentAnswer);

								// After a successful send the reply box is hidden and the keyboard
								// dismissed 20 ms later, as in the scroll listener.
								int visible = mInputPanel.getVisibility();
								switch (visible) {
								case View.VISIBLE:
									visible = View.GONE;
									mInputPanel.setVisibility(visible);
									mInputPanel.postDelayed(new Runnable() {
										@Override
										public void run() {

											if (mInputManager.isActive())
												// 如果开启
												mInputManager
														.hideSoftInputFromWindow(
																mEditText.getWindowToken(),
																0); // 强制隐藏键盘
										}
									}, 20);
									break;

								}

							} else if (api.result == -1) {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

				});

	}

	/**
	 * Sends a loveAction request with isLove 1 for the current user and the converted input text;
	 * the caller supplies the response handler.
	 */
	public void answer(AsyncHttpResponseHandler handler) {
		String url = "/yameidie/loveAction";
		RequestParams params = new RequestParams();
		params.put("beUserName", mUser.getUserName());
		params.put("isLove", "1");
		params.put(
				"answer",
				EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
						.toString(), getApplicationContext()));
		RestClient.get(getApplicationContext(), url, params, handler);
	}

	/**
	 * Redraws the list and re-reads the unread count, since another screen, such as the feed
	 * detail, may have changed either.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();

		mUpdates = PushMessage.getTimelineMessageCount(
				getApplicationContext(), 0);
		mAdapter.updateHeader();
	}

	/**
	 * Adapter for the school pop-up menu, one row per entry of mSchoolList.
	 */
	class thisAdapter2 extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater
				.from(SchoolGroupActivity.this);

		public thisAdapter2() {
		}

		@Override
		public int getCount() {
			return mSchoolList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSchoolList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			if (object instanceof School) {
				ViewHolder holder = null;
				// Row views are recycled only when their tag is this adapter's ViewHolder;
				// otherwise a new row is inflated.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.home_middle_menu_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.home_middle_menu_item, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}

				if (holder != null) {
					School q = (School) getItem(position);
					handleItem(holder, q);
				}

				view = convertView;
			}

			return view;
		}

		private void handleItem(ViewHolder holder, final School q) {
			if (q == null) {
				return;
			}
			School s = q;
			if (s == null) {
				return;
			}
			String show = s.shortName;
			if (TextUtils.isEmpty(show)) {
				show = s.getName();
			}

			holder.mLikeList.setText(show);

			// Choosing a school makes it current, reloads the timeline from the top for it, closes
			// the menu and shows its short name, or its full name if that is empty, in the title.
			holder.mLikeList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// 点击时切换到所选学校
					mCurrentSchool = q;
					refresh();
					mPw.dismiss();

					String show = mCurrentSchool.shortName;
					if (TextUtils.isEmpty(show)) {
						show = mCurrentSchool.getName();
					}
					mTitle.setText(show);

				}
			});

		}

		private void init(View convertView, ViewHolder holder) {
			holder.mLikeList = (TextView) convertView.findViewById(R.id.button1);
			holder.mLike = (LinearLayout) convertView.findViewById(R.id.container);

		}
	}

	/**
	 * Timeline adapter. Position 0 is a fixed header view (current user, school background, unread
	 * count); positions 1..n show mList[0..n-1].
	 */
	class thisAdapter extends BaseAdapter {

		private int height;
		String url = "/qinqin/answerGradeUpdate";
		private int width = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		private LayoutInflater mInflater;

		private View mHeader;
		private int dimensionPixelSize;
		private int color;

		public thisAdapter() {
			super();
			mInflater = LayoutInflater.from(getApplicationContext());
			dimensionPixelSize = (int) getResources().getDimension(
					R.dimen.ts_4);
			color = getResources().getColor(R.color.black);
			mHeader = mInflater.inflate(R.layout.sns_header_item, null);
			updateHeader();
		}

		/**
		 * Removes a post's row view directly from the list. Adapter position is the mList index +
		 * 1, and the child index is one further minus the first visible position: index 2 gives
		 * adapter position 3, and with first visible 1 the child removed is 4 - 1 = 3.
		 */
		public void removeCurrent(SchoolFeed currentAnswer) {
			int i = mList.indexOf(currentAnswer);

			int index = i + 1;

			int visiblePosition = mListView.getFirstVisiblePosition();

			mListView.removeViews(index + 1 - visiblePosition, 1);

		}

		/**
		 * Rebinds the single header view: downloads the school background in the background, shows
		 * or hides the unread tip, and loads the user's avatar and nickname with links to their
		 * own feed.
		 */
		private void updateHeader() {
			final User user = mUser;
			TextView name = (TextView) mHeader.findViewById(R.id.nickname_tv);
			TextView notify_tips = (TextView) mHeader
					.findViewById(R.id.sns_notify_tips);
			final View notify_tips_panel = mHeader
					.findViewById(R.id.sns_notify_list);

			final ImageView mSns_back_ll = (ImageView) mHeader
					.findViewById(R.id.sns_back_ll);
			if (mCurrentSchool != null) {
				String url = mCurrentSchool.bgImage;
				
				if (!TextUtils.isEmpty(url)) {
					// The download and file work run off the UI thread; the drawable is applied in
					// onPostExecute, and nothing changes if the download throws or returns null.
					new AsyncTask<String, Integer, File>() {

						@Override
						protected File doInBackground(String... params) {
							File file = null;
							try {
								file = DynamicConfig.downloadSchoolBg(
										getApplicationContext(),
										mCurrentSchool);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return file;
						}

						@SuppressWarnings("deprecation")
						@Override
						protected void onPostExecute(File result) {
							if (result != null) {
								mSns_back_ll.setBackgroundDrawable(Drawable
										.createFromPath(result
												.getAbsolutePath()));
							}
						}

					}.execute(url);

				}
			}

			// A positive count shows the tip. Tapping it opens the feed messages screen and resets
			// the stored count, which the next onResume reads back.
			if (mUpdates > 0) {
				notify_tips.setText(new StringBuilder().append(mUpdates)
						.append("条消息").toString());
				notify_tips_panel.setVisibility(View.VISIBLE);
				notify_tips_panel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								SchoolFeedsActivity.class);
						startActivity(intent);
						PushMessage.resetTimelineMessageCount(
								getApplicationContext(), 0);
					}
				});
			} else {
				notify_tips_panel.setVisibility(View.GONE);
			}

			final ImageView avatar = (ImageView) mHeader
					.findViewById(R.id.avatar_iv);
			avatar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra(UserFeedsActivity.PARAM, user);
					tent.setClass(SchoolGroupActivity.this,
							UserFeedsActivity.class);
					startActivity(tent);
				}
			});

			name.setText(user.getNickName());
			name.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra(UserFeedsActivity.PARAM, user);
					tent.setClass(SchoolGroupActivity.this,
							UserFeedsActivity.class);
					startActivity(tent);
				}
			});

			String url = mUser.getHeadPic();

			url = RestClient.getImgUrl(url, -1, -1, -1, -1,
					getApplicationContext());
			mImageCallback.loadImage(url, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... values) {

				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute(Bitmap bitmap) {
					if (bitmap != null) {
						if (!bitmap.isRecycled()) {
							avatar.setImageBitmap(bitmap);
						}
					}
				}

				@Override
				public void onCancelled() {

				}
			});
		}

		@Override
		public int getCount() {
			// One extra row for the header at position 0.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// A String marks the header, so getView can tell it from feed items by type.
			return position == 0 ? "个人背景" : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			// The header view is returned as-is and never recycled, since there is only one.
			if (object instanceof String) {
				view = mHeader;
			} else if (object instanceof SchoolFeed) {
				ViewHolder holder = null;

				if (convertView == null) {

					holder = new ViewHolder();

					convertView = mInflater.inflate(
							R.layout.schoolgroup_item2, null);
					init(convertView, holder);
					convertView.setTag(holder);

				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.schoolgroup_item2, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}

				if (holder != null) {
					SchoolFeed q = (SchoolFeed) getItem(position);
					handleItem(holder, q);
				}

				view = convertView;
			}

			return view;
		}

		/**
		 * Binds one post row. It sets up owner-only deletion, the like toggle, comment and
		 * operation buttons, the first picture, anonymous or named author info, content, the like
		 * list, and at most ten replies.
		 */
		private void handleItem(final ViewHolder holder, final SchoolFeed q) {
			if (q == null) {
				return;
			}
			User feedUser = q.getUser();
			if (feedUser == null) {
				return;
			}

			// 如果是我的说说就可以删除
			if (q.getUser().equals(mUser)) {
				// Only the author's own posts show a delete action.
				holder.mDel.setVisibility(View.VISIBLE);
				holder.mDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The confirming action sits on the negative button; the positive button
						// only closes the dialog. The post's index is looked up at tap time, since
						// mList may have shifted since binding.
						mAlertDialog2 = new AlertDialog.Builder(
								SchoolGroupActivity.this)
								.setTitle("提示")
								.setMessage("确认删除嘛？")
								.setNegativeButton(
										"确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												int i = mList.indexOf(q);
												mCurrentAnswerIndex = i;
												removeMyFeed(q.getId());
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
						mAlertDialog2.show();
					}

				});
			} else {
				holder.mDel.setVisibility(View.GONE);
			}

			// 处理赞和点赞事件
			List<SchoolFeedBack> toDele = q.getZans();
			// Scans the likes for one by the current user. If several match, the last one's
			// replyId is kept, and that is the like an unlike will remove.
			int _replyId = -1;
			boolean hasZan = false;
			for (SchoolFeedBack sfb : toDele) {
				if (sfb.getUser().equals(mUser)) {
					hasZan = true;
					_replyId = sfb.getReplyId();
				}
			}
			final int replyId = _replyId;

			// Already liked: tapping removes the like by its replyId (type 1). Not liked: tapping
			// sends an empty like (type 1) through the private getData.
			if (hasZan) {
				holder.mLikeTips.setText("已赞");
				holder.mLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						holder.mOperationPanel.setVisibility(View.GONE);

						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;

						removeMyFeedBack(replyId, 1);

					}
				});
			} else {
				holder.mLikeTips.setText("赞");
				holder.mLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						holder.mOperationPanel.setVisibility(View.GONE);

						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						getData("", 1);

					}
				});
			}

			//评论事件
			holder.mComment.setOnClickListener(new View.OnClickListener() {

				// Opens the reply box for a plain comment on this post. It warns the author of an
				// anonymous post that their reply will not be anonymous.
				@Override
				public void onClick(View v) {
					if (mUser.equals(q.getUser())) {
						if (q.getAnonymous() == 1) {
							Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份",
									Toast.LENGTH_LONG).show();
						}
					}
					mBeUser = null;
					int i = mList.indexOf(q);
					mCurrentAnswerIndex = i;
					mHandler.sendEmptyMessage(show_input);
				}
			});

			// Each bind starts with the operation panel closed, so a recycled row does not carry
			// over an open panel.
			holder.mOperationPanel.setVisibility(View.GONE);
			holder.mOperation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opening one row's panel closes the previously open one, so at most one panel
					// is shown across rows.
					int visibility = holder.mOperationPanel.getVisibility();
					if (visibility == View.VISIBLE) {
						visibility = View.GONE;
					} else {
						visibility = View.VISIBLE;
						if (mOperatePanel != null) {
							mOperatePanel.setVisibility(View.GONE);
						}
						mOperatePanel = holder.mOperationPanel;
					}
					holder.mOperationPanel.setVisibility(visibility);

				}
			});

			// Only the first picture is shown, and only when both host and name are present.
			if (q.getPics() != null && q.getPics().size() > 0) {
				final SchoolFeedPic schoolFeedPic = (SchoolFeedPic) q.getPics().get(0);

				if (TextUtils.isEmpty(schoolFeedPic.getPicHost())
						|| TextUtils.isEmpty(schoolFeedPic.getPicName())) {
					holder.mPic.setVisibility(View.GONE);
				} else {
					holder.mPic.setVisibility(View.VISIBLE);
					// The full URL is the host followed by the picture name; only the name is
					// passed to the image viewer.
					String url = schoolFeedPic.getPicHost()
							+ schoolFeedPic.getPicName();

					url = RestClient.getImgUrl(url, 1, -1, -1, -1,
							SchoolGroupActivity.this);
					mImageCallback.loadImage(url, holder.mPic, null);

					holder.mPic.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									ImageViewActivity.class);
							intent.putExtra("imgkey",
									schoolFeedPic.getPicName());
							startActivity(intent);

						}
					});

				}
			} else {
				holder.mPic.setVisibility(View.GONE);
			}

			holder.mTitleView.setUser(feedUser, SchoolGroupActivity.this);

			// anonymous 0 shows the author's sex, school/specialty and avatar with a profile link.
			// Otherwise all identifying views are hidden and avatar clicks are removed.
			if (q.getAnonymous() == 0) {
				String birthDay = feedUser.getBirthDay();
				StringBuilder sb2 = new StringBuilder();

				if (feedUser.getSex() == 0) {
					sb2.append("♀");
					holder.mSex.setTextColor(getResources().getColor(
							R.color.female));

				} else if (feedUser.getSex() == 1) {

					sb2.append("♂");
					holder.mSex.setTextColor(getResources().getColor(
							R.color.male));
				}

				holder.mSex.setText(sb2.toString());
				holder.mInfo.setText(q.getUser().getSchool() + "/"
						+ q.getUser().getSpecialty());

				holder.mAvatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra(UserFeedsActivity.PARAM, feedUser);
						tent.setClass(SchoolGroupActivity.this,
								UserFeedsActivity.class);
						startActivity(tent);

					}
				});

				// The old bitmap is cleared first so a recycled row does not show the previous
				// author's avatar while the new one loads.
				holder.mAvatar.setImageBitmap(null);
				holder.mAvatar.setBackgroundResource(R.drawable.mini_avatar_shadow);
				String url = feedUser.getHeadPic();
				url = RestClient.getImgUrl(url, -1, -1, -1, -1,
						getApplicationContext());
				mImageCallback.loadImage(url, new ICallback() {

					@Override
					public void onProgressUpdate(Integer... values) {

					}

					@Override
					public void onPreExecute() {

					}

					@Override
					public void onPostExecute(Bitmap bitmap) {
						if (bitmap != null) {
							if (!bitmap.isRecycled()) {
								holder.mAvatar.setImageBitmap(bitmap);
							}
						}
					}

					@Override
					public void onCancelled() {

					}
				});
				TextView mName = holder.mTitleView.getNickNameView();
				mName.setText(feedUser.getNickName());
				mName.setTextColor(getResources().getColor(
						R.color.skill_header));
				holder.mSex.setVisibility(View.VISIBLE);
				holder.mInfo.setVisibility(View.VISIBLE);
			} else {
				holder.mTitleView.setNiming(true);
				holder.mAvatar.setImageBitmap(null);
				holder.mAvatar.setBackgroundResource(R.drawable.ic_niming_avator);
				holder.mAvatar.setOnClickListener(null);
				holder.mSex.setVisibility(View.GONE);
				holder.mInfo.setVisibility(View.GONE);
			}

			String feedContent = q.getContent();
			if (!TextUtils.isEmpty(feedContent)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(feedContent,
								getApplicationContext());

				holder.mAnswerContent.setText(ssb);
				holder.mAnswerContent.setOnLongClickListener(TDialog
						.getHandleLongclickCopyListener(
								SchoolGroupActivity.this, holder.mAnswerContent,
								feedContent));

				holder.mAnswerContent.setVisibility(View.VISIBLE);
			} else {
				holder.mAnswerContent.setVisibility(View.GONE);
			}

			// The add time is shown relative to now through TimeUtils.calTimeBefore.
			holder.mTime.setText(TimeUtils.calTimeBefore(q.getAddTime()
					.getTime()));
			// Cleared on every bind so a recycled row with no likes does not keep the previous
			// post's names.
			holder.mLikeList.setText("");
			holder.mLikeList.setMovementMethod(LinkMovementMethod.getInstance());
			holder.mLikeList.setBackgroundResource(R.drawable.bg_up_item);
			List<SchoolFeedBack> zans = q.getZans();
			if (zans != null && zans.size() > 0) {
				SpannableStringBuilder header = new SpannableStringBuilder();

				// Builds "name1 name2 ..." with a clickable span per name. For likes by "Ann" and
				// "Bo" the text is "Ann Bo ", with spans 0..3 and 4..6, since each name is
				// followed by one space.
				int from = 0;
				for (int i = 0; i < zans.size(); i++) {
					final SchoolFeedBack nar = zans.get(i);
					String nickName = nar.getUser().getNickName();
					header.append(nickName).append(" ");
					int start = from;
					int end = start + nickName.length();
					header.setSpan(new NoLineClickSpan(
							getApplicationContext(),
							new NoLineClickSpan.onNickClickListener() {

								@Override
								public void onNickClick() {

									Intent tent = new Intent();
									tent.putExtra(UserFeedsActivity.PARAM,
											nar.getUser());
									tent.setClass(getApplicationContext(),
											UserFeedsActivity.class);
									startActivity(tent);
								}
							}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					from += nickName.length() + 1;
				}
				holder.mLikeList.setText(header);
			}

			List<SchoolFeedBack> replies = q.getReplys();
			// Reply views are rebuilt from scratch on each bind, so any old ones from a recycled
			// row are dropped.
			holder.mReplyPanel.removeAllViews();
			int size = replies.size();
			if (replies != null && size > 0) {

				// More than ten replies: a link to the detail screen shows the remainder and the
				// loop below stops at ten. For 13 replies the link reports 3 more.
				if (size > 10) {
					final SchoolFeed feed = q;
					holder.mMoreReply.setVisibility(View.VISIBLE);
					holder.mMoreReply.setText("查看更多" + (size - 10) + "条回复>>");
					holder.mMoreReplyPanel
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {

									Intent intent = new Intent();
									intent.setClass(SchoolGroupActivity.this,
											SchoolFeedDetailActivity.class);
									intent.putExtra("feed_id", feed);
									intent.putExtra("feed_name", feed.getUser()
											.getUserName());
									startActivity(intent);

								}
							});

					size = 10;

				} else {
					holder.mMoreReply.setVisibility(View.GONE);
					holder.mMoreReplyPanel.setOnClickListener(null);
				}

				// Each reply gets its own text view styled like the like list, with link movement
				// enabled so the name spans can be clicked.
				for (int i = 0; i < size; i++) {
					PatchedTextView tv = new PatchedTextView(
							getApplicationContext());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					tv.setLayoutParams(lp);
					tv.setBackgroundResource(R.drawable.bg_up_item);
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							dimensionPixelSize);
					tv.setTextColor(color);
					tv.setMovementMethod(LinkMovementMethod.getInstance());

					final SchoolFeedBack nar = replies.get(i);

					SpannableStringBuilder header = new SpannableStringBuilder();

					String fromName = nar.getUser().getNickName();
					if (nar.getBeUser() != null) {
						String beName = nar.getBeUser().getNickName();

						String hs = new StringBuilder().append(fromName)
								.append("回复").append(beName).append(": ")
								.toString();
						header.append(hs);
						// The replier's name gets span 0..fromName length. The replied-to name
						// starts 2 characters later, past the text inserted between the names, and
						// runs to the end of the prefix. For "Ann" and "Bo" the prefix is 9
						// characters, so the second span is 5..9.
						int fromNameLength = fromName.length();

						// 设置回复人事件

						header.setSpan(new NoLineClickSpan(
								getApplicationContext(),
								new NoLineClickSpan.onNickClickListener() {

									@Override
									public void onNickClick() {
										Intent tent = new Intent();
										tent.putExtra(UserFeedsActivity.PARAM,
												nar.getUser());
										tent.setClass(getApplicationContext(),
												UserFeedsActivity.class);
										startActivity(tent);
									}
								}), 0, fromNameLength,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						// 设置被回复人事件

						header.setSpan(
								new NoLineClickSpan(getApplicationContext(),
										new NoLineClickSpan.onNickClickListener() {

											@Override
											public void onNickClick() {
												Intent tent = new Intent();
												tent.putExtra(
														UserFeedsActivity.PARAM,
														nar.getBeUser());
												tent.setClass(
														getApplicationContext(),
														UserFeedsActivity.class);
												startActivity(tent);

											}
										}), fromNameLength + 2, hs.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					} else {
						// Without a replied-to user the whole "name: " prefix is one link to the
						// replier's profile.
						String hs = new StringBuilder().append(fromName)
								.append(": ").toString();
						header.append(hs);
						header.setSpan(new NoLineClickSpan(
								getApplicationContext(),
								new NoLineClickSpan.onNickClickListener() {

									@Override
									public void onNickClick() {
										Intent tent = new Intent();
										tent.putExtra(UserFeedsActivity.PARAM,
												nar.getUser());
										tent.setClass(getApplicationContext(),
												UserFeedsActivity.class);
										startActivity(tent);
									}
								}), 0, hs.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					}

					String replyContent = nar.getReplyContent();

					// The reply text is appended only when present; without it the view gets no
					// text set.
					if (replyContent != null) {
						SpannableStringBuilder ssb = EmotionProvider
								.convetCustomFormatToHtml(replyContent,
										getApplicationContext(), 45);
						header.append(ssb);

						tv.setText(header);
						tv.setOnLongClickListener(TDialog
								.getHandleLongclickCopyListener(
										SchoolGroupActivity.this, tv,
										replyContent));

					}

					holder.mReplyPanel.addView(tv);

					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// A tag set under handle_nick tells the row to ignore this click, so
							// the tap is handled only by the nickname span.
							Object tag = v.getTag(R.id.handle_nick);
							if (tag != null
									&& tag.toString() == "已处理昵称问题") {
								return;
							}
							// Tapping one's own reply offers deletion (type 0); tapping someone
							// else's opens the reply box addressed to that person.
							if (nar.getUser().equals(mUser)) {
								mAlertDialog = new AlertDialog.Builder(
										SchoolGroupActivity.this)
										.setTitle("删除我的评论")
										.setNegativeButton(
												"确认删除",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														int i = mList.indexOf(q);
														mCurrentAnswerIndex = i;
														removeMyFeedBack(
																nar.getReplyId(),
																0);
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
								mAlertDialog.show();
							} else {

								if (mUser.equals(q.getUser())) {
									if (q.getAnonymous() == 1) {
										Toast.makeText(
												getApplicationContext(),
												"回复不会匿名，请注意回复的内容，避免暴露身份",
												Toast.LENGTH_LONG).show();
									}
								}
								// Sets the addressee before show_input is handled, so the hint and
								// the request name this user.
								mBeUser = nar.getUser();
								int i = mList.indexOf(q);
								mCurrentAnswerIndex = i;
								mHandler.sendEmptyMessage(show_input);

							}
						}
					});
				}

			} else {
				holder.mMoreReply.setVisibility(View.GONE);
			}

			// Visibility of the likes/replies block: the divider shows only when both likes and
			// replies are present, and the block is hidden entirely when neither is.
			boolean hasLike = zans != null ? zans.size() > 0 : false;
			boolean hasReply = replies == null ? false : size > 0;
			if (hasLike || hasReply) {
				holder.mReplyPanelRoot.setVisibility(View.VISIBLE);
				if (hasLike) {
					holder.mLikeList.setVisibility(View.VISIBLE);
				} else {
					holder.mLikeList.setVisibility(View.GONE);
				}
				if (hasReply) {
					holder.mReplyPanel.setVisibility(View.VISIBLE);
				} else {
					holder.mReplyPanel.setVisibility(View.GONE);
				}
				if (hasLike && hasReply) {
					holder.mLine.setVisibility(View.VISIBLE);
				} else {
					holder.mLine.setVisibility(View.GONE);
				}
			} else {
				holder.mReplyPanelRoot.setVisibility(View.GONE);

			}

		}

		/**
		 * Rebinds a post's row in place after its likes or replies change. It does nothing if the
		 * row is scrolled off screen, in which case getView later binds it from the updated data.
		 */
		public void updateUIByAnswer(SchoolFeed newAnswer) {
			int i = mList.indexOf(newAnswer);

			int index = i + 1;

			int visiblePosition = mListView.getFirstVisiblePosition();

			// Same position arithmetic as removeCurrent: mList index + 1 for the header, + 1 more,
			// minus the first visible position.
			View convertView = mListView.getChildAt(index + 1 - visiblePosition);

			ViewHolder holder = new ViewHolder();
			if (convertView != null) {
				init(convertView, holder);
				handleItem(holder, newAnswer);
			}
		}

		/**
		 * Looks up every sub-view of a post row once, so recycled rows and in-place rebinds reuse
		 * the holder.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mTitleView = (TitleView) convertView
					.findViewById(R.id.titleview);
			holder.mLine = convertView.findViewById(R.id.album_list_line);
			holder.mSex = (TextView) convertView.findViewById(R.id.sex);
			holder.mInfo = (TextView) convertView.findViewById(R.id.with_info_tv);
			holder.mLikeList = (TextView) convertView
					.findViewById(R.id.album_liked_list_tv);
			holder.mDel = (TextView) convertView.findViewById(R.id.album_del);
			holder.mAnswerContent = (TextView) convertView
					.findViewById(R.id.desc_collapse_tv);
			holder.mTime = (TextView) convertView
					.findViewById(R.id.album_publish_time);
			holder.mAvatar = (ImageView) convertView
					.findViewById(R.id.album_avatar_iv);
			holder.mPic = (ImageView) convertView.findViewById(R.id.pic_1);
			holder.mReplyPanel = (LinearLayout) convertView
					.findViewById(R.id.album_comment_list_li);
			holder.mReplyPanelRoot = (LinearLayout) convertView
					.findViewById(R.id.album_list_fatherview);
			holder.mReply = (TextView) convertView.findViewById(R.id.myreply);
			holder.mLikeTips = (TextView) convertView
					.findViewById(R.id.album_like_tv);
			holder.mAddPanel = (LinearLayout) convertView
					.findViewById(R.id.replypanel);

			holder.mOperationPanel = (LinearLayout) convertView
					.findViewById(R.id.album_comment_container);

			holder.mComment = (LinearLayout) convertView
					.findViewById(R.id.album_comment_li);

			holder.mLike = (LinearLayout) convertView
					.findViewById(R.id.album_like_img);

			holder.mOperation = (ImageButton) convertView
					.findViewById(R.id.album_show_comment_tv);

			holder.mMoreReply = (TextView) convertView
					.findViewById(R.id.more_reply);
			holder.mMoreReplyPanel = convertView
					.findViewById(R.id.more_reply_panel);

		}

	}

	/**
	 * Cached sub-views of one row, shared by both adapters; the menu adapter fills only mLikeList
	 * and mLike.
	 */
	static class ViewHolder {
		TextView mAnswerContent;
		public TextView mDel;
		TextView mTime;
		ImageView mAvatar;
		public TextView mInfo;
		public TextView mSex;
		public TextView mLikeList;
		public LinearLayout mComment;
		TextView mReply;
		public TextView mLikeTips;
		public LinearLayout mLike;
		public ImageView mPic;
		TitleView mTitleView;
		public LinearLayout mOperationPanel;
		public ImageButton mOperation;
		LinearLayout mAddPanel;
		LinearLayout mReplyPanel;
		public TextView mMoreReply;
		public View mMoreReplyPanel;
		public LinearLayout mReplyPanelRoot;
		public View mLine;
	}

	/**
	 * Returns false only when the answer has a user and that user is the current user; a missing
	 * answer user counts as a private chat.
	 */
	public boolean gotoPrivateChat(NewAnswer q) {
		boolean isPrivateChat;
		if (q.getAnswerUser() == null) {
			isPrivateChat = true;
		} else if (mUser.equals(q.getAnswerUser())) {
			isPrivateChat = false;
		} else {
			isPrivateChat = true;
		}
		return isPrivateChat;
	}

	@Override
	public void onBackPressed() {

		finish();
	}

	/**
	 * On RESULT_OK for request 100, the new post returned by the publishing screen is put at the
	 * top of the list without a reload. Any other result is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case Activity.RESULT_OK:
			Trace.logV(TAG, "data = " + data);

			switch (requestCode) {
			case 100: {
				// 发表成功后把新动态插入列表顶部
				SchoolFeed feed = (SchoolFeed) data
						.getSerializableExtra(SendTimelineActivity.PARAM_FEED);
				if (feed != null) {
					mList.add(0, feed);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;

			}

			break;
		default:
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			break;
		}
	}

	/**
	 * Listens for the push message action so the header count can update while this screen is
	 * open; onCreate registers it and onDestroy unregisters it.
	 */
	public void registerNotificationReceiver() {
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(AndroidNotify.MESSAGE_ACTION);
		registerReceiver(messageReceiver, messageFilter);
	}

	/**
	 * Paired with the registration in onCreate and called from onDestroy.
	 */
	public void unregisterNotificationReceiver() {
		unregisterReceiver(messageReceiver);
	}

}

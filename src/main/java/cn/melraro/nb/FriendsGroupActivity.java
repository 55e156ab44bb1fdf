/*
 * Shows a paged timeline of friends' feeds for a chosen school and lets the user like, reply to
 * and delete feeds and replies. getData(String, String) fetches a page and posts after_getData to
 * mHandler, which clears or appends mList; onLoad then moves the paging cursor mSortTime to the
 * last loaded feed. A tap on a row stores that feed's position in mCurrentAnswerIndex. The reply,
 * like and delete requests read it back through getCurrentAnswer, then patch the loaded feed and
 * redraw only its row with updateUIByAnswer. thisAdapter draws one header row plus one row per
 * feed, and thisAdapter2 fills the school drop-down menu, where picking a school reloads the list.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Serves as the list's pull listener (onRefresh, onLoadMore) and as the single click listener for
 * the title bar, input bar and anonymous toggle; onClick tells the sources apart by comparing the
 * clicked view with the injected fields.
 */
public class FriendsGroupActivity extends BaseActivity implements XListView.IXListViewListener,
        View.OnClickListener {

    /**
     * Message codes handled by mHandler. dimess_input is sent when the root layout grows, and its
     * case in the handler does nothing.
     */
    protected static final int dimess_input = 10;

    /**
     * Sent when the root layout shrinks; its case hides the emotion panel and scrolls the
     * replied-to feed into view through test().
     */
    protected static final int toXiao = 200;

    /**
     * Posted by the page request's onSuccess after a result of 1, so that mList is changed in
     * handleMessage from the page left in mApi.
     */
    protected static final int after_getData = 101;

    private static final int show_emotion_panel = 100;

    /**
     * Opens the reply input bar with a hint that depends on whether mBeUser is set.
     */
    private static final int show_input = 0;

    public static final String PARAM = "参数";

    private static final String SCHOOLGROUP_TIMELINE_CACHE_KEY = "schoolgroup_timeline";

    private static final String TAG = "FriendsGroupActivity";

    /**
     * Config key under which mAnonymousArgs is written each time mfav toggles it.
     */
    private static final String anonynmousArgs = "ONLAY_NI";

    @InjectView(R.id.titlepanel)
    FrameLayout mTitlePanel;

    @InjectView(R.id.title)
    TextView mTitle;

    @InjectView(R.id.left_button)
    Button mLeft;

    @InjectView(R.id.right_button)
    Button mRight;

    @InjectView(R.id.listView1)
    XListView mListView;

    @InjectView(R.id.operatePanel)
    SlidingDrawer mOperate;

    @InjectView(R.id.add)
    ImageButton mAdd;

    @InjectView(R.id.contacts)
    LinearLayout mAddContacts;

    @InjectView(R.id.chatting_content_et)
    EditText mEditText;

    @InjectView(R.id.chatting_smiley_btn)
    ImageButton mSmile;

    @InjectView(R.id.send)
    Button mSend;

    @InjectView(R.id.stub_emotion_panel)
    ViewStub mViewStub;

    @InjectView(R.id.imageView2)
    SmartImageView mPreview;

    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;

    @InjectView(R.id.aboutinput)
    LinearLayout mInputPanel;

    @InjectView(R.id.fav)
    ImageView mfav;

    /**
     * Server paths passed to RestClient.get: the feed page here, then the reply or like add, the
     * reply delete and the feed delete.
     */
    private String mUrl = "/qinqin/friendFeedGet";

    private String mUrl_reply = "/qinqin/friendFeedReplyAdd";

    private String mUrl_del_feedback = "/qinqin/friendFeedReplyDel";

    private String mUrl_del_feed = "/qinqin/friendFeedDel";

    private int mPageSize = 10;

    /**
     * 发起时间
     */
    private String mSortTime = "0";

    /**
     * When true, the next page replaces mList instead of being appended; refresh() sets it and
     * more() clears it.
     */
    private boolean mRefresh = true;

    /**
     * Last refresh time as shown in the list header; rewritten by every onLoad.
     */
    private String mLastRefreshTime = "";

    /**
     * Read by onLoadMore to choose between requesting a page and only resetting the footer, and by
     * onLoad to choose the footer text.
     */
    private boolean mHasNextPage = true;

    /**
     * Feeds in display order. Adapter position p maps to mList index p - 1 because position 0 is
     * the header.
     */
    private List<SchoolFeed> mList = new ArrayList<SchoolFeed>();

    /**
     * Most recently parsed feed page; written in the network callback and read in the
     * after_getData case.
     */
    private Api.schoolFeedGet mApi;

    /**
     * User that the next reply answers; null means a reply to the feed itself. A tap on another
     * user's reply sets it, a tap on the comment button clears it, and the reply request's
     * onFinish clears it again.
     */
    private User mBeUser;

    /**
     * Unread timeline message count shown in the header. It is reloaded from PushMessage in
     * onCreate, in onResume and on each broadcast to MessageReceiver.
     */
    private int mUpdates = 0;

    private Api.api_basic mApi_close;

    /**
     * mList index of the feed that the next reply, like or delete targets. A value of -1 means
     * none, and getCurrentAnswer then returns null.
     */
    private int mCurrentAnswerIndex = -1;

    private thisAdapter mAdapter;

    private String mContent = "";

    private LayoutInflater mInflater;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * the activity exists.
     */
    MessageReceiver messageReceiver = new MessageReceiver();

    private static final int after_send_success = 102480;

    /**
     * Applies the UI change for each message code on the main thread. The network callbacks and
     * the resize listener only post codes here.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case after_send_success:
                    mInputPanel.setVisibility(View.GONE);
                    break;
                case show_input:
                    Trace.sysout("show_input接收一次");
                    // The hint names the user being answered, or falls back to a generic prompt
                    // when the reply goes to the feed.
                    if (mBeUser != null) {
                        mEditText.setHint("回复" + mBeUser.getNickName());
                    } else {
                        mEditText.setHint("请输入回复内容");
                    }
                    // The emotion panel is inflated only on the first smiley tap, so it may still
                    // be null here.
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.GONE);
                    }
                    mInputPanel.setVisibility(View.VISIBLE);
                    // Focus and the keyboard are requested in a posted runnable, so they run after
                    // the input bar has been made visible.
                    mEditText.post(new Runnable() {

                        @Override
                        public void run() {
                            mEditText.performClick();
                            mEditText.requestFocus();
                            mInputManager.showSoftInput(mEditText, 0);
                        }

                    });

                    break;
                case show_emotion_panel:
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case toXiao:
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.GONE);
                    }
                    test();
                    break;
                case after_getData:
                    // mApi holds the page from the last successful request. A refresh empties
                    // mList first so the page replaces the old feeds; a load-more appends to them.
                    if (mApi != null) {
                        if (mRefresh) {
                            mList.clear();
                            Gson gson = new GsonBuilder().setDateFormat(
                                    "yyyy-MM-dd HH:mm:ss").create();
                            gson.toJson(mApi);
                        }
                        mList.addAll(mApi.schoolFeeds);
                        mAdapter.notifyDataSetChanged();
                        mAdapter.updateHeader();
                        // onLoad runs again here, after the new feeds are in mList. This way
                        // mSortTime is taken from the last item of the updated list, even if the
                        // request's onFinish already ran onLoad on the old list.
                        onLoad(false);
                        // An empty timeline shows the add-contacts link in place of feeds.
                        if (mList.size() == 0) {
                            mAddContacts.setVisibility(View.VISIBLE);
                        } else {
                            mAddContacts.setVisibility(View.GONE);
                        }
                    }
                    break;
                case dimess_input:
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Inflated from mViewStub on the first smiley tap, so every handler case checks it for null.
     */
    private EmotionPanel mEmotionPanel;

    private LinearLayout mMenuLayout;

    private PopupWindow mPw;

    private XListView mGroup;

    private Vibrator mVibrator;

    private AlertDialog mAlertDialog;

    private ImageCallback mImageCallback;

    private AlertDialog mAlertDialog2;

    /**
     * School whose feeds are requested. It stays null until initTitleMenu runs with a list, and
     * until then getData sends an empty schoolId.
     */
    private School mCurrentSchool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendsgroup);
        mInflater = LayoutInflater.from(this);
        // The menu is two fifths of the screen width, and its height is capped at 618/1000 of the
        // screen height; on a 1080 x 1920 screen that gives 432 and 1186 pixels. Both are set
        // before uiLogic runs, because initTitleMenu reads mMenuWidth.
        mMenuWidth = getWindowManager().getDefaultDisplay().getWidth() * 2 / 5;
        mMenuMaxHeight = getWindowManager().getDefaultDisplay().getHeight() * 618 / 1000;
        DynamicConfig dynamicConfig = DynamicConfig.getInstance(this);
        // A cached school list lets uiLogic build the title menu immediately; otherwise the list
        // is fetched below.
        mSchoolList = dynamicConfig.get("学校菜单列表");

        // When the school list is not cached it is fetched. On success the title menu is set up
        // and the header is redrawn.
        if (mSchoolList == null) {
            dynamicConfig.getMenuSchoolList(new AsyncHttpResponseHandler() {
                private Api.schoolGetList mApi;

                @Override
                public void onFinish() {
                }

                @Override
                public void onSuccess(String response) {
                    Trace.sysout(response);
                    if (!TextUtils.isEmpty(response)) {
                        mApi = Api.get_8_11(response);
                        // Only a result of 1 carries a school list; any other result only shows
                        // the server's message.
                        if (mApi.result == 1) {
                            mSchoolList = mApi.schoolList;
                            initTitleMenu();
                            // The adapter exists by the time this callback runs, but the check
                            // guards the header redraw in case the response arrives early.
                            if (mAdapter != null) {
                                mAdapter.updateHeader();
                            }
                        } else if (mApi.result == -1) {
                            Toast.makeText(FriendsGroupActivity.this, mApi.msg, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(FriendsGroupActivity.this, mApi.msg, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Toast.makeText(FriendsGroupActivity.this, "请求失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mImageCallback = ImgDataTools.createImgCallBack(this);
        mInputManager = (InputMethodManager) getSystemService("input_method");
        mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());
        // Count of unread type-1 timeline messages, shown as a tip in the header that thisAdapter
        // builds.
        mUpdates = PushMessage.getTimelineMessageCount(getApplicationContext(), 1);
        uiLogic();
        // The first page request goes out here. When the school list was not cached,
        // mCurrentSchool is still null at this point, so schoolId is sent empty.
        getData(null, null);

        mProgress.setVisibility(View.VISIBLE);
        registerNotificationReceiver();

    }

    @Override
    protected void onDestroy() {
        unregisterNotificationReceiver();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    public void showPopupWindow() {
        // mUser is reloaded from the stored current user each time the menu opens.
        mUser = User.getCurrentUser(this);
        if (mMenuLayout == null || mPw == null || mGroup == null) {
            mMenuLayout = (LinearLayout) mInflater.inflate(R.layout.home_middle_menu, null);
            mGroup = (XListView) mMenuLayout.findViewById(R.id.listView1);
            mGroup.setPullLoadEnable(false);
            mGroup.setPullRefreshEnable(false);
            thisAdapter2 adapter = new thisAdapter2();
            mGroup.setAdapter(adapter);
            mPw = new PopupWindow(mGroup, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // PopupWindow dismisses on outside touches only when it has a background, so an empty
            // BitmapDrawable is set alongside setOutsideTouchable and setFocusable.
            mPw.setBackgroundDrawable(new BitmapDrawable());
            mPw.setWidth(mMenuWidth);
            int i = getResources().getDimensionPixelOffset(R.dimen.scholle_menu_item_height);
            if ((mSchoolList.size() * i) > mMenuMaxHeight) {
                mPw.setHeight(mMenuMaxHeight);
            } else {
                mPw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            mPw.setOutsideTouchable(true);
            mPw.setFocusable(true);
            mPw.setContentView(mMenuLayout);
        }
        mPw.showAsDropDown(mTitlePanel);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {

        if (v == mfav) {
            // Flips between 0 and 1, stores the value under anonynmousArgs and reloads from the
            // first page. getData sends the value as withAnonymous, and onLoad switches the mfav
            // icon to match.
            mAnonymousArgs = (mAnonymousArgs == 1) ? 0 : 1;
            Config.getEditor(getApplicationContext(), null).putInt(anonynmousArgs,
                    mAnonymousArgs).commit();
            mProgress.setVisibility(View.VISIBLE);
            refresh();
        } else if (v == mAdd) {
            Bundle bundle = new Bundle();
            // The picture picker fragment is opened with cropping turned off.
            bundle.putBoolean("need_crop", false);
            GetPicFragment mGetDialogFragment = GetPicFragment
                    .create(bundle);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.setCustomAnimations(android.R.anim.slide_in_left, // enter
                    android.R.anim.slide_out_right); // exit
            mGetDialogFragment.show(ft, "getpic");
        } else if (v == mAddContacts) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), ContactsActivity.class);
            startActivity(intent);
        } else if (v == mSend) {
            // commit throws when the GBK charset is unavailable. In that case the stack trace is
            // printed and nothing is sent.
            try {
                commit();
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else if (v == mLeft) {
            finish();
        } else if (v == mEditText) {

        } else if (v == mSmile) {
            // The ViewStub is inflated only on first use, and the emotion click listener is
            // attached at that time.
            if (mEmotionPanel == null) {
                mEmotionPanel = (EmotionPanel) mViewStub.inflate();
                mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
            }
            // Opening the panel hides the keyboard at once and shows the panel 100 ms later
            // through show_emotion_panel. Closing it only asks for the keyboard; the layout shrink
            // that follows sends toXiao, and that case hides the panel.
            if (mEmotionPanel.getVisibility() == View.GONE) {
                mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
                mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            } else {
                mInputManager.showSoftInput(mEditText, 0);
            }
        } else if (v == mRight) {
            Intent intent = new Intent();
            intent.setClass(this, SendFriendTimelineActivity.class);
            // Request code 100 is matched in onActivityResult, which inserts the newly published
            // feed at the top.
            startActivityForResult(intent, 100);
        } else if (v == mTitle) {
            showPopupWindow();
        }

    }

    private int mMenuWidth;

    private int mMenuMaxHeight;

    List<School> mSchoolList;

    private InputMethodManager mInputManager;

    private EmotionProvider mEmojiResProvider;

    /**
     * Deletes a reply (replyType 0) or a like (any other type) by replyId, then drops it from the
     * matching list of the current feed and redraws that row. The target feed is read from
     * mCurrentAnswerIndex before the request goes out, so a tap that moves the index while the
     * request is pending does not change which feed is patched.
     */
    private void removeMyFeedBack(int replyId, final int replyType) {
        mProgress.setVisibility(View.VISIBLE);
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
                                if (replyType == 0) {
                                    toDele = currentAnswer.getReplys();
                                } else {
                                    toDele = currentAnswer.getZans();
                                }
                                // The object removed carries only the replyId, so the local
                                // removal depends on SchoolFeedBack equality comparing replyId.
                                // Otherwise the server delete succeeds but the row keeps the item.
                                SchoolFeedBack sfb = new SchoolFeedBack();
                                sfb.setReplyId(replyId);
                                toDele.remove(sfb);
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                                mAdapter.updateUIByAnswer(currentAnswer);
                            } else if (api.result == -1) {
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), api.msg,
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
     * Deletes a feed by id on the server, and on a result of 1 drops it from mList.
     */
    private void removeMyFeed(int feedId) {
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
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                                // The feed leaves mList first and the adapter is then notified
                                // so the list redraws without it.
                                SchoolFeed sf = new SchoolFeed();
                                // The same pattern as removeMyFeedBack: only the id is set, so
                                // mList.remove depends on SchoolFeed equality by id.
                                sf.setId(feedId);
                                mList.remove(sf);
                                mAdapter.notifyDataSetChanged();
                            } else if (api.result == -1) {
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), api.msg,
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
     * Returns the feed at mCurrentAnswerIndex, or null when the index is -1. A feed that is no
     * longer in mList also gives -1 from indexOf, and so null. Callers that use the result set the
     * index from mList.indexOf just before, as the listeners in handleItem do.
     */
    public SchoolFeed getCurrentAnswer() {
        return mCurrentAnswerIndex != -1 ? mList.get(mCurrentAnswerIndex) : null;
    }

    /**
     * Wires up the listeners, the feed adapter and the list behaviour; it runs once, from
     * onCreate, after the layout is set.
     */
    private void uiLogic() {
        initTitleMenu();
        registerForContextMenu(mPreview);
        mfav.setOnClickListener(this);
        mPreview.setOnClickListener(this);
        mAddContacts.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        mRight.setOnClickListener(this);
        mRight.setText("发表");

        mLeft.setOnClickListener(this);
        mAdapter = new thisAdapter();
        // Load-more starts enabled. onLoadMore turns it off while a page request is pending, and
        // onLoad turns it back on.
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setLoadMoreText("");

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // A scroll driven by the finger closes any open row operation panel, the reply
                    // bar and the sliding drawer. The keyboard is hidden 20 ms after the bar is
                    // gone.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (mOperatePanel != null) {
                            mOperatePanel.setVisibility(View.GONE);
                        }
                        int visible = mInputPanel.getVisibility();
                        if (visible == View.VISIBLE) {
                            visible = View.GONE;
                            mInputPanel.setVisibility(visible);
                            mInputPanel.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (mInputManager.isActive()) {
                                        mInputManager.hideSoftInputFromWindow(
                                                mEditText.getWindowToken(), 0);
                                    }
                                }
                            }, 20);
                        }
                        mOperate.close();
                        break;
                }

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                View firstChildView = mListView.getChildAt(0);
            }
        });

        mSend.setOnClickListener(this);
        mSmile.setOnClickListener(this);

        ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
        // A shrink of the root layout (oldh > h, for example from 1800 to 1000 px) sends toXiao,
        // and growth sends dimess_input; equal heights send nothing.
        rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                if (oldh > h) {
                    mHandler.sendEmptyMessage(toXiao);
                } else if (oldh < h) {
                    mHandler.sendEmptyMessage(dimess_input);
                }

            }
        });
    }

    /**
     * Makes the first school current and shows its short name, or its full name when the short
     * name is empty. With more than one school the title opens the menu; with exactly one, the
     * title's compound drawables are cleared. A non-null list must hold at least one school,
     * because get(0) is read unconditionally. This runs from uiLogic and again when the list
     * arrives from the network.
     */
    protected void initTitleMenu() {
        if (mSchoolList != null) {
            if (mSchoolList.size() > 1) {
                mTitle.setOnClickListener(this);
            } else {
                mTitle.setCompoundDrawables(null, null, null, null);
            }
            // 选择默认的学校
            mCurrentSchool = mSchoolList.get(0);
            String show = mCurrentSchool.shortName;
            if (TextUtils.isEmpty(show)) {
                show = mCurrentSchool.getName();
            }
            mTitle.setText(show);
            // After 20 ms the title panel's height is pinned to its measured height, and its width
            // is set to mMenuWidth, the same width given to the drop-down anchored on this panel.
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
     * Measures the adapter row of the current feed (adapter position index + 1), then selects list
     * position index + 2 with its top at the list height minus that row's height and the divider.
     * For example, a 1000 px list, a 300 px row and a 2 px divider give a top offset of 698. The
     * work is posted 20 ms later so that the list height read is the one after the resize.
     */
    private void test() {
        mListView.postDelayed(new Runnable() {

            @Override
            public void run() {
                int mListViewH = mListView.getHeight();
                View itemView = mAdapter.getView(mCurrentAnswerIndex + 1, null, mListView);
                itemView.measure(0, 0);
                int mItemHeight = itemView.getMeasuredHeight() + mListView.getDividerHeight();
                mListView.setSelectionFromTop(mCurrentAnswerIndex + 2, mListViewH - mItemHeight);
            }
        }, 20);

    }

    /**
     * Appends the next page, starting from the cursor mSortTime left by the last onLoad.
     */
    public void more(int page) {
        mRefresh = false;
        getData(null, null);
    }

    /**
     * Reloads from the start: the cursor "0" and mRefresh true make after_getData replace mList.
     * The anonymous toggle and a school pick use this as well.
     */
    public void refresh() {
        mRefresh = true;
        mSortTime = "0";
        getData(null, null);
    }

    /**
     * Requests one feed page built from fields: the cursor mSortTime (left out when empty),
     * withAnonymous from mAnonymousArgs, and the current school's id or an empty string. On a
     * result of 1 the parsed page stays in mApi and after_getData is posted. Other results and an
     * empty body only show a toast.
     */
    public void getData(String sortTime, String pageSize) {
        RequestParams params = new RequestParams();

        if (!TextUtils.isEmpty(mSortTime)) {
            params.put("sortTime", mSortTime);
        }
        params.put("withAnonymous", mAnonymousArgs + "");
        params.put("schoolId",
                mCurrentSchool == null ? "" : String.valueOf(mCurrentSchool.getId()));
        RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFinish() {
                // onFinish hides the spinner and resets the list's refresh and load-more state
                // whatever the outcome; onFailure does the same reset.
                mProgress.setVisibility(View.GONE);
                onLoad(false);
            }

            @Override
            public void onFailure(Throwable error) {
                onLoad(false);
            }

            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi = Api.get_11_2(response);
                    if (mApi.result == 1) {
                        mHandler.sendEmptyMessage(after_getData);
                        List<SchoolFeed> schoolFeeds = mApi.schoolFeeds;
                    } else if (mApi.result == -1) {
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public void onRefresh() {
        refresh();

    }

    /**
     * Pull-load is turned off until onLoad turns it back on, so a second pull cannot start another
     * request for the same cursor while one is pending.
     */
    @Override
    public void onLoadMore() {
        if (mHasNextPage) {
            more(-1);
            mListView.setPullLoadEnable(false);
        } else {
            onLoad(false);
        }
    }

    /**
     * Resets the list after a load: it turns load-more back on, stops both indicators, stamps the
     * refresh time in MM/dd/yy h:mmaa form and hides the spinner. Unless fromCache is set, the
     * cursor becomes the last feed's sortTime; for example, ten feeds whose last has sortTime 1400
     * give mSortTime "1400" for the next more(). An empty list keeps the previous cursor. It also
     * sets the mfav icon to match mAnonymousArgs.
     */
    private void onLoad(boolean fromCache) {
        mListView.setPullLoadEnable(true);
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis())
                .toString();
        mListView.setRefreshTime(mLastRefreshTime);
        mProgress.setVisibility(View.GONE);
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
        mfav.setImageResource((mAnonymousArgs == 1) ? R.drawable.ic_nolookniming
                : R.drawable.ic_lookniming);
    }

    /**
     * Checks the typed reply and sends it as a text reply (type 0) through getData(String, int),
     * after converting emotion markup to message form. Length is counted in GBK bytes, where a
     * Chinese character takes two bytes and an ASCII character one, so the 280-byte limit allows
     * 140 Chinese characters or 280 ASCII ones. Empty input makes the phone vibrate and the field
     * shake.
     */
    public void commit() throws Exception {
        String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(),
                getApplicationContext());
        if (TextUtils.isEmpty(mContent)) {
            mVibrator.vibrate(100);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mEditText.startAnimation(shake);
        } else {
            int length = mContent.getBytes("GBK").length;
            if (length < 1) {
                mVibrator.vibrate(100);
                Toast.makeText(getApplicationContext(), "回复太短，请用心输入", Toast.LENGTH_LONG).show();
            } else if (length > 280) {
                Toast.makeText(getApplicationContext(), "回复太长", Toast.LENGTH_LONG).show();
            } else {// 可以提交了
                getData(mContent, 0);
            }
        }
    }

    /**
     * Posts a reply (replyType 0) or a like (1, with empty content) for the feed at
     * mCurrentAnswerIndex, addressed to mBeUser when it is set. mCurrentAnswerIndex must point
     * into mList, because the feed is dereferenced before the request. The input field is cleared
     * before sending, so the typed text is gone even if the request fails.
     */
    private void getData(String answer, final int replyType) {
        mEditText.setText("");
        mProgress.setVisibility(View.VISIBLE);
        final SchoolFeed currentAnswer = getCurrentAnswer();
        RequestParams params = new RequestParams();
        params.put("feedId", String.valueOf(currentAnswer.getId()));
        params.put("feedUserName", getCurrentAnswer().getUser().getUserName());
        String beUser = "";
        if (mBeUser != null) {
            beUser = mBeUser.getUserName();
            Trace.sysout("回复：" + beUser);
        }
        params.put("beUserName", beUser);
        params.put("replyType", String.valueOf(replyType));
        params.put("replyContent", answer);
        RestClient.get(getApplicationContext(), mUrl_reply, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        // mBeUser is cleared when the request finishes, so the next reply goes to
                        // the feed unless another reply is tapped first.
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
                                // The new item is built locally from the returned replyId and the
                                // current user, then appended to the replies or the likes. The row
                                // is redrawn from this without reloading the page.
                                SchoolFeedBack answerReply = new SchoolFeedBack();
                                answerReply.setReplyType(replyType);
                                answerReply.setFeedId(currentAnswer.getId());
                                answerReply.setReplyId(api.replyId);
                                answerReply.setUser(mUser);
                                answerReply.setBeUser(mBeUser);
                                answerReply.setReplyContent(answer);
                                if (replyType == 0) {
                                    currentAnswer.getReplys().add(answerReply);
                                } else {
                                    currentAnswer.getZans().add(answerReply);
                                }
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                                mAdapter.updateUIByAnswer(currentAnswer);
                                // A successful send closes the reply bar and, 20 ms later, the
                                // keyboard.
                                int visible = mInputPanel.getVisibility();
                                if (visible == View.VISIBLE) {
                                    visible = View.GONE;
                                    mInputPanel.setVisibility(visible);
                                    mInputPanel.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (mInputManager.isActive()) {
                                                mInputManager.hideSoftInputFromWindow(
                                                        mEditText.getWindowToken(), 0);
                                            }
                                        }
                                    }, 20);
                                }
                            } else if (api.result == -1) {
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), api.msg,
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
     * Adapter for the feed list. Position 0 is a fixed header for the current user, and positions
     * 1 to mList.size() are feeds. handleItem binds the feed rows and is called both from getView
     * and from updateUIByAnswer.
     */
    class thisAdapter extends BaseAdapter {
        private int width;

        private int height;

        private View mHeader;

        private LayoutInflater mInflater;

        String url = "/qinqin/answerGradeUpdate";

        private int dimensionPixelSize;

        private int color;

        /**
         * Inflates the header once and fills it; the same view is returned for position 0 every
         * time.
         */
        public thisAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
            mHeader = mInflater.inflate(R.layout.sns_friend_header_item, null);
            width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            // The reply text size from ts_4 and the colour black are read once here and applied to
            // each reply view that handleItem builds.
            dimensionPixelSize = (int) getResources().getDimension(R.dimen.ts_4);
            color = getResources().getColor(R.color.black);
            updateHeader();
        }

        /**
         * Removes a row's view directly from the list without notifying the adapter. The child
         * index is the mList index + 2 - the first visible position, the same offset
         * updateUIByAnswer uses.
         */
        public void removeCurrent(SchoolFeed currentAnswer) {
            int i = mList.indexOf(currentAnswer);
            i++;
            int visiblePosition = mListView.getFirstVisiblePosition();
            mListView.removeViews(i + 1 - visiblePosition, 1);

        }

        /**
         * Fills the header for mUser, which must be set, with the nickname, the avatar and the
         * unread tip. With mUpdates at 3, the tip shows 3 followed by the message label; tapping
         * it opens FriendsFeedsActivity and resets the type-1 count. It runs when the adapter is
         * built, after each page, and whenever mUpdates is reloaded.
         */
        private void updateHeader() {
            final User user = mUser;
            TextView name = (TextView) mHeader.findViewById(R.id.nickname_tv);
            final TextView notify_tips = (TextView) mHeader
                    .findViewById(R.id.sns_notify_tips);
            final View notify_tips_panel = mHeader
                    .findViewById(R.id.sns_notify_list);
            ImageView view = (ImageView) mHeader.findViewById(R.id.sns_back_ll);
            if (mUpdates > 0) {
                notify_tips.setText(new StringBuilder(String.valueOf(
                        mUpdates)).append("条消息").toString());
                notify_tips_panel.setVisibility(View.VISIBLE);
                notify_tips_panel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getApplicationContext(),
                                FriendsFeedsActivity.class);
                        startActivity(intent);
                        PushMessage.resetTimelineMessageCount(getApplicationContext(), 1);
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
                    tent.putExtra(UserFriendsFeedsActivity.PARAM, user);
                    tent.setClass(FriendsGroupActivity.this,
                            UserFriendsFeedsActivity.class);
                    startActivity(tent);
                }
            });
            name.setText(user.getNickName());
            name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent tent = new Intent();
                    tent.putExtra(UserFriendsFeedsActivity.PARAM, user);
                    tent.setClass(FriendsGroupActivity.this,
                            UserFriendsFeedsActivity.class);
                    startActivity(tent);
                }
            });
            String headPic = mUser.getHeadPic();
            headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
                    getApplicationContext());
            mImageCallback.loadImage(headPic, new ICallback() {

                @Override
                public void onProgressUpdate(Integer... values) {
                }

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        avatar.setImageBitmap(bitmap);
                    }

                }

                @Override
                public void onCancelled() {
                }
            });

        }

        /**
         * One more than the size of mList, for the header, so an empty timeline still shows the
         * header.
         */
        @Override
        public int getCount() {

            return mList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return "个人背景";
            } else {
                return mList.get(position - 1);
            }

        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        /**
         * The header view has no tag. If it comes back as convertView for a feed position, the
         * instanceof check fails and a fresh row is inflated, instead of feed data being bound
         * into the header.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            final Object object = getItem(position);
            if (object instanceof String) {
                view = mHeader;
            } else if (object instanceof SchoolFeed) {
                final ViewHolder m;
                if (convertView == null) {
                    m = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.schoolgroup_item2, null);
                    init(convertView, m);
                    convertView.setTag(m);
                } else {
                    Object tag = convertView.getTag();
                    if (tag instanceof ViewHolder) {
                        m = (ViewHolder) tag;
                    } else {
                        m = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.schoolgroup_item2, null);
                        init(convertView, m);
                        convertView.setTag(m);
                    }
                }
                if (m != null) {
                    final SchoolFeed q = (SchoolFeed) getItem(position);
                    handleItem(m, q);
                }
                view = convertView;
            }
            return view;
        }

        /**
         * Binds one feed into a row and installs its listeners. The delete link, picture, sex,
         * info, content, more link and comment area are shown or hidden in each case, so a
         * recycled row keeps none of these from the feed it showed before. The listeners capture
         * the feed q and convert it to mCurrentAnswerIndex with mList.indexOf at tap time, so the
         * index reflects the list as it is when tapped.
         */
        private void handleItem(final ViewHolder m, final SchoolFeed q) {
            if (q != null) {
                final User feedUser = q.getUser();
                if (feedUser != null) {
                    // Only the author of a feed sees the delete link.
                    if (q.getUser().equals(mUser)) {
                        m.mDel.setVisibility(View.VISIBLE);

                        m.mDel.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The negative button carries the delete action, and the positive
                                // button only closes the dialog.
                                mAlertDialog2 = new AlertDialog.Builder(FriendsGroupActivity.this)
                                        .setTitle("提示").setMessage("确认删除嘛？")
                                        .setNegativeButton("确认", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                int i = mList.indexOf(q);
                                                mCurrentAnswerIndex = i;
                                                removeMyFeed(q.getId());
                                            }
                                        })
                                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).create();
                                mAlertDialog2.show();
                            }
                        });
                    } else {
                        m.mDel.setVisibility(View.GONE);
                    }
                    // Searches the likes for the current user; if there is more than one match,
                    // the replyId of the last one is kept for unliking.
                    List<SchoolFeedBack> zans = q.getZans();
                    int replyId = -1;
                    boolean hasZan = false;
                    for (SchoolFeedBack sfb : zans) {
                        if (sfb.getUser().equals(mUser)) {
                            hasZan = true;
                            replyId = sfb.getReplyId();
                        }
                    }
                    final int _replyId = replyId;
                    // If the feed is already liked, a tap unlikes it by sending a type-1 delete.
                    // If not, a tap sends a type-1 add with empty content.
                    if (hasZan) {
                        m.mLikeTips.setText("已赞");
                        m.mLike.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                m.mOperationPanel.setVisibility(View.GONE);
                                int i = mList.indexOf(q);
                                mCurrentAnswerIndex = i;
                                removeMyFeedBack(_replyId, 1);
                            }
                        });
                    } else {
                        m.mLikeTips.setText("赞");
                        m.mLike.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                m.mOperationPanel.setVisibility(View.GONE);
                                int i = mList.indexOf(q);
                                mCurrentAnswerIndex = i;
                                getData("", 1);
                            }
                        });
                    }
                    m.mComment.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Warns the author of an anonymous feed that replies are not
                            // anonymous. mBeUser is cleared so that the reply goes to the feed
                            // itself.
                            if (mUser.equals(q.getUser()) && q.getAnonymous() == 1) {
                                Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份",
                                        Toast.LENGTH_LONG).show();
                            }
                            mBeUser = null;
                            int i = mList.indexOf(q);
                            mCurrentAnswerIndex = i;
                            mHandler.sendEmptyMessage(show_input);
                        }
                    });
                    m.mOperationPanel.setVisibility(View.GONE);
                    // At most one row's operation panel is open at a time: opening one hides the
                    // panel remembered in mOperatePanel and takes its place.
                    m.mOperation.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int visible = m.mOperationPanel.getVisibility();
                            if (visible == View.VISIBLE) {
                                visible = View.GONE;
                            } else {
                                visible = View.VISIBLE;
                                if (mOperatePanel != null) {
                                    mOperatePanel.setVisibility(View.GONE);
                                }
                                mOperatePanel = m.mOperationPanel;
                            }
                            m.mOperationPanel.setVisibility(visible);
                        }
                    });

                    // Only the first picture is shown, and only when both its host and its name
                    // are non-empty. The full URL is the host followed by the name, and the viewer
                    // receives the name as imgkey.
                    if (q.getPics() != null && q.getPics().size() > 0) {
                        final SchoolFeedPic schoolFeedPic = (SchoolFeedPic) q.getPics().get(0);
                        if (!TextUtils.isEmpty(schoolFeedPic.getPicHost())
                                && !TextUtils.isEmpty(schoolFeedPic.getPicName())) {
                            m.mPic.setVisibility(View.VISIBLE);
                            String url = new StringBuilder(schoolFeedPic.getPicHost())
                                    .append(schoolFeedPic.getPicName()).toString();
                            url = RestClient.getImgUrl(url, 1, -1, -1, -1,
                                    FriendsGroupActivity.this);
                            mImageCallback.loadImage(url, m.mPic, null);
                            m.mPic.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(), ImageViewActivity.class);
                                    intent.putExtra("imgkey", schoolFeedPic.getPicName());
                                    startActivity(intent);
                                }
                            });
                        } else {
                            m.mPic.setVisibility(View.GONE);
                        }
                    } else {
                        m.mPic.setVisibility(View.GONE);
                    }
                    m.mTitleView.setUser(feedUser, FriendsGroupActivity.this);
                    // A value of 0 shows the author's sex mark, school/specialty, avatar and
                    // nickname. Any other value shows the anonymous avatar, hides the author
                    // details and removes the avatar link.
                    if (q.getAnonymous() == 0) {
                        String birthDay = feedUser.getBirthDay();
                        StringBuilder sb2 = new StringBuilder();
                        // Sex 0 draws the female sign in the female colour and 1 the male sign in
                        // the male colour; any other value leaves the text empty.
                        if (feedUser.getSex() == 0) {
                            sb2.append("♀");
                            m.mSex.setTextColor(getResources().getColor(R.color.female));
                        } else if (feedUser.getSex() == 1) {
                            sb2.append("♂");
                            m.mSex.setTextColor(getResources().getColor(R.color.male));
                        }
                        TextUtils.isEmpty(birthDay);
                        m.mSex.setText(sb2.toString());
                        m.mInfo.setText(new StringBuilder(String.valueOf(q.getUser().getSchool()))
                                .append("/").append(q.getUser().getSpecialty()).toString());
                        m.mAvatar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent tent = new Intent();
                                tent.putExtra(UserFriendsFeedsActivity.PARAM, feedUser);
                                tent.setClass(FriendsGroupActivity.this,
                                        UserFriendsFeedsActivity.class);
                                startActivity(tent);
                            }
                        });
                        // The old bitmap is cleared before the async load, so a recycled row does
                        // not show the previous author while the new avatar loads.
                        m.mAvatar.setImageBitmap(null);
                        m.mAvatar.setBackgroundResource(R.drawable.mini_avatar_shadow);
                        String headPic = feedUser.getHeadPic();
                        headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
                                getApplicationContext());
                        mImageCallback.loadImage(headPic, new ICallback() {

                            @Override
                            public void onProgressUpdate(Integer... values) {
                            }

                            @Override
                            public void onPreExecute() {
                            }

                            @Override
                            public void onPostExecute(Bitmap bitmap) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    m.mAvatar.setImageBitmap(bitmap);
                                }

                            }

                            @Override
                            public void onCancelled() {
                            }
                        });
                        TextView mName = m.mTitleView.getNickNameView();
                        mName.setText(feedUser.getNickName());
                        mName.setTextColor(getResources().getColor(R.color.skill_header));
                        m.mSex.setVisibility(View.VISIBLE);
                        m.mInfo.setVisibility(View.VISIBLE);
                    } else {
                        m.mTitleView.setNiming(true);
                        m.mAvatar.setImageBitmap(null);
                        m.mAvatar.setBackgroundResource(R.drawable.ic_niming_avator);
                        m.mAvatar.setOnClickListener(null);
                        m.mSex.setVisibility(View.GONE);
                        m.mInfo.setVisibility(View.GONE);
                    }
                    // The content is converted from custom emotion markup into styled text, and a
                    // long press copies the raw text.
                    String tv1 = q.getContent();
                    if (!TextUtils.isEmpty(tv1)) {
                        SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(tv1,
                                FriendsGroupActivity.this.getApplicationContext());
                        m.mAnswerContent.setText(ssb);
                        m.mAnswerContent.setOnLongClickListener(
                                TDialog.getHandleLongclickCopyListener(
                                        FriendsGroupActivity.this, m.mAnswerContent, tv1));
                        m.mAnswerContent.setVisibility(View.VISIBLE);
                    } else {
                        m.mAnswerContent.setVisibility(View.GONE);
                    }

                    // The time is shown relative to now, computed by TimeUtils from the add time
                    // in milliseconds.
                    m.mTime.setText(TimeUtils.calTimeBefore(q.getAddTime().getTime()));
                    m.mLikeList.setText("");
                    m.mLikeList.setMovementMethod(LinkMovementMethod.getInstance());
                    m.mLikeList.setBackgroundResource(R.drawable.bg_up_item);
                    if (zans != null && zans.size() > 0) {
                        // Builds "name1 name2 " with one clickable span per nickname, where l
                        // tracks the start of the next name. For likes by Ann and Bo the text is
                        // "Ann Bo " with spans 0-3 and 4-6, and each span opens that user's feeds.
                        SpannableStringBuilder header = new SpannableStringBuilder();
                        int l;
                        l = 0;
                        for (int i = 0; i < zans.size(); i++) {
                            final SchoolFeedBack nar = zans.get(i);
                            String nickName = nar.getUser().getNickName();
                            header.append(nickName).append(" ");
                            int start = l;
                            int end = l + nickName.length();
                            header.setSpan(new NoLineClickSpan(getApplicationContext(),
                                    new NoLineClickSpan.onNickClickListener() {

                                @Override
                                public void onNickClick() {
                                    Intent tent = new Intent();
                                    tent.putExtra(UserFriendsFeedsActivity.PARAM, nar.getUser());
                                    tent.setClass(getApplicationContext(),
                                            UserFriendsFeedsActivity.class);
                                    startActivity(tent);
                                }
                            }), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            l += nickName.length() + 1;
                        }
                        m.mLikeList.setText(header);
                    }
                    List<SchoolFeedBack> replies = q.getReplys();
                    // Reply views are rebuilt from scratch on every bind.
                    m.mReplyPanel.removeAllViews();
                    final int size = replies.size();
                    if (replies != null && size > 0) {
                        int l;
                        // At most ten replies are drawn. With 13 replies, the more link shows 3
                        // and opens FriendFeedDetailActivity with the whole feed and its author's
                        // user name.
                        if (size > 10) {
                            m.mMoreReply.setVisibility(View.VISIBLE);
                            m.mMoreReply.setText("查看更多" + (size - 10) + "条回复>>");
                            m.mMoreReplyPanel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent();
                                    intent.setClass(FriendsGroupActivity.this,
                                            FriendFeedDetailActivity.class);
                                    intent.putExtra("feed_id", q);
                                    intent.putExtra("feed_name", q
                                            .getUser().getUserName());
                                    startActivity(intent);
                                }
                            });

                            l = 10;
                        } else {
                            m.mMoreReply.setVisibility(View.GONE);
                            m.mMoreReplyPanel.setOnClickListener(null);
                            l = size;
                        }
                        for (int i = 0; i < l; i++) {
                            final PatchedTextView tv = new PatchedTextView(
                                    getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            tv.setLayoutParams(lp);
                            tv.setBackgroundResource(R.drawable.bg_up_item);
                            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            // The size is applied in raw pixels, because getDimension already
                            // returned a pixel value.
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
                            tv.setTextColor(color);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            final SchoolFeedBack nar = replies.get(i);
                            final SpannableStringBuilder header = new SpannableStringBuilder();
                            String a = nar.getUser().getNickName();
                            // A reply to another user reads a, a two-character connector, b, then
                            // ": ". The first span covers a, and the second starts two characters
                            // after it and runs to the end. For Ann replying to Bo the prefix is 9
                            // characters long, with spans 0-3 and 5-9.
                            if (nar.getBeUser() != null) {
                                String b = nar.getBeUser().getNickName();
                                String hs = new StringBuilder(String.valueOf(a)).append("回复").append(b)
                                        .append(": ").toString();
                                header.append(hs);
                                int l1 = a.length();
                                header.setSpan(new NoLineClickSpan(getApplicationContext(),
                                        new NoLineClickSpan.onNickClickListener() {

                                    @Override
                                    public void onNickClick() {
                                        Intent tent = new Intent();
                                        tent.putExtra(UserFriendsFeedsActivity.PARAM,
                                                nar.getUser());
                                        tent.setClass(getApplicationContext(),
                                                UserFriendsFeedsActivity.class);
                                        startActivity(tent);
                                    }
                                }), 0, l1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                header.setSpan(new NoLineClickSpan(getApplicationContext(),
                                        new NoLineClickSpan.onNickClickListener() {

                                    @Override
                                    public void onNickClick() {
                                        Intent tent = new Intent();
                                        tent.putExtra(UserFriendsFeedsActivity.PARAM,
                                                nar.getBeUser());
                                        tent.setClass(getApplicationContext(),
                                                UserFriendsFeedsActivity.class);
                                        startActivity(tent);
                                    }
                                }), l1 + 2, hs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            } else {
                                // A direct reply reads a followed by ": ", and a single span
                                // covers the whole prefix including the colon; for Ann that is
                                // 0-5.
                                int l1 = 0;
                                String hs = new StringBuilder(String.valueOf(a)).append(": ").toString();
                                header.append(hs);
                                header.setSpan(new NoLineClickSpan(getApplicationContext(),
                                        new NoLineClickSpan.onNickClickListener() {

                                    @Override
                                    public void onNickClick() {
                                        Intent tent = new Intent();
                                        tent.putExtra(UserFriendsFeedsActivity.PARAM,
                                                nar.getUser());
                                        tent.setClass(getApplicationContext(),
                                                UserFriendsFeedsActivity.class);
                                        startActivity(tent);
                                    }
                                }), l1, hs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            // A reply with null content gets no text; only the empty view is
                            // added.
                            String tv11 = nar.getReplyContent();
                            if (tv11 != null) {
                                SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
                                        tv11, FriendsGroupActivity.this.getApplicationContext(), 45);
                                header.append(ssb);
                                tv.setText(header);
                                tv.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(
                                        FriendsGroupActivity.this, tv, tv11));
                            }
                            m.mReplyPanel.addView(tv);
                            tv.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The tap is ignored when the tag under R.id.handle_nick holds
                                    // the marker text. Otherwise, tapping your own reply offers to
                                    // delete it (type 0), and tapping someone else's opens the
                                    // input bar addressed to that user.
                                    Object tag = v.getTag(R.id.handle_nick);
                                    if (tag == null || tag.toString() != "已处理昵称问题") {
                                        if (nar.getUser().equals(mUser)) {
                                            mAlertDialog = new AlertDialog.Builder(
                                                    FriendsGroupActivity.this)
                                                    .setTitle("删除我的评论")
                                                    .setNegativeButton("确认删除",
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    int i = mList.indexOf(q);
                                                                    mCurrentAnswerIndex = i;
                                                                    removeMyFeedBack(
                                                                            nar.getReplyId(), 0);
                                                                }
                                                            })
                                                    .setPositiveButton("取消",
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                }
                                                            }).create();
                                            mAlertDialog.show();
                                        } else {
                                            if (mUser.equals(q.getUser()) && q.getAnonymous() == 1) {
                                                Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            mBeUser = nar.getUser();
                                            int i = mList.indexOf(q);
                                            mCurrentAnswerIndex = i;
                                            mHandler.sendEmptyMessage(show_input);
                                        }

                                    }
                                }
                            });
                        }
                    } else {
                        m.mMoreReply.setVisibility(View.GONE);
                    }
                    // b1 covers the likes and b2 the replies. The comment area shows when either
                    // exists, and the divider line only when both do.
                    boolean b1 = zans != null && (zans.size()) > 0;
                    boolean b2 = replies != null && (size > 0);
                    if (b1 || b2) {
                        m.mReplyPanelRoot.setVisibility(View.VISIBLE);
                        if (b1) {
                            m.mLikeList.setVisibility(View.VISIBLE);
                        } else {
                            m.mLikeList.setVisibility(View.GONE);
                        }
                        if (b2) {
                            m.mReplyPanel.setVisibility(View.VISIBLE);
                        } else {
                            m.mReplyPanel.setVisibility(View.GONE);
                        }
                        if (b1 && b2) {
                            m.mLine.setVisibility(View.VISIBLE);
                        } else {
                            m.mLine.setVisibility(View.GONE);
                        }

                    } else {
                        m.mReplyPanelRoot.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Redraws a single feed row in place. The child index is the mList index + 2 - the first
         * visible position, so the feed at index 3 with first visible position 2 is child 3. A row
         * that is off screen has no child there, getChildAt returns null and nothing is drawn; the
         * row is bound normally when it scrolls back into view.
         */
        public void updateUIByAnswer(SchoolFeed newAnswer) {
            int i = mList.indexOf(newAnswer);
            ViewHolder m;
            i++;
            int visiblePosition = mListView.getFirstVisiblePosition();
            View convertView = mListView.getChildAt(i + 1 - visiblePosition);
            m = new ViewHolder();
            if (convertView != null) {
                init(convertView, m);
                handleItem(m, newAnswer);
            }
        }

        /**
         * Looks up every holder field from the ids in schoolgroup_item2. updateUIByAnswer calls it
         * on an existing row as well as on newly inflated ones.
         */
        private void init(View convertView, ViewHolder m) {
            m.mTitleView = (TitleView) convertView
                    .findViewById(R.id.titleview);
            m.mLine = convertView.findViewById(R.id.album_list_line);
            m.mSex = (TextView) convertView.findViewById(R.id.sex);
            m.mInfo = (TextView) convertView
                    .findViewById(R.id.with_info_tv);
            m.mLikeList = (TextView) convertView
                    .findViewById(R.id.album_liked_list_tv);
            m.mDel = (TextView) convertView
                    .findViewById(R.id.album_del);
            m.mAnswerContent = (TextView) convertView
                    .findViewById(R.id.desc_collapse_tv);
            m.mTime = (TextView) convertView
                    .findViewById(R.id.album_publish_time);
            m.mAvatar = (ImageView) convertView
                    .findViewById(R.id.album_avatar_iv);
            m.mPic = (ImageView) convertView
                    .findViewById(R.id.pic_1);
            m.mReplyPanel = (LinearLayout) convertView
                    .findViewById(R.id.album_comment_list_li);
            m.mReplyPanelRoot = (LinearLayout) convertView
                    .findViewById(R.id.album_list_fatherview);
            m.mReply = (TextView) convertView.findViewById(R.id.myreply);
            m.mLikeTips = (TextView) convertView
                    .findViewById(R.id.album_like_tv);
            m.mAddPanel = (LinearLayout) convertView
                    .findViewById(R.id.replypanel);
            m.mOperationPanel = (LinearLayout) convertView
                    .findViewById(R.id.album_comment_container);
            m.mComment = (LinearLayout) convertView
                    .findViewById(R.id.album_comment_li);
            m.mLike = (LinearLayout) convertView
                    .findViewById(R.id.album_like_img);
            m.mOperation = (ImageButton) convertView
                    .findViewById(R.id.album_show_comment_tv);
            m.mMoreReply = (TextView) convertView
                    .findViewById(R.id.more_reply);
            m.mMoreReplyPanel = convertView.findViewById(R.id.more_reply_panel);
        }
    }

    /**
     * Returns true when the answer has no user or its user is not the current one, and false only
     * for the current user's own answer.
     */
    public boolean gotoPrivateChat(NewAnswer q) {
        return q.getAnswerUser() == null ? true : mUser.equals(q.getAnswerUser()) ? false : true;
    }

    /**
     * Starts at 1. mfav flips it between 0 and 1, it is sent as withAnonymous, and it decides the
     * mfav icon in onLoad.
     */
    private int mAnonymousArgs = 1;

    /**
     * If handleDel does not consume the click, the emoji's custom format is converted to styled
     * text and appended to the input field.
     */
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

        @Override
        public void onEmotionPanelItemClick(Emoji emoji, final View view) {
            if (!handleDel(emoji, mEditText)) {
                SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(
                        emoji.getCustomFormat(), FriendsGroupActivity.this.getApplicationContext());
                mEditText.append(ssb);
            }
        }
    };

    /**
     * Operation panel of the row that was opened last. Opening another row hides it, and so does a
     * touch scroll.
     */
    private View mOperatePanel;

    int position = 0;

    int fromTop = 0;

    /**
     * When the screen returns, visible rows are rebound and the unread count in the header is
     * reloaded, for example after FriendsFeedsActivity has reset the count.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.notifyDataSetChanged();
        mUpdates = PushMessage.getTimelineMessageCount(getApplicationContext(), 1);
        mAdapter.updateHeader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Request 100 is the publish screen, whose new feed goes to the
        // top of the list; any other result is only logged.
        if (resultCode == -1) {
            Trace.logV(TAG, "data = " + data);
            switch (requestCode) {

                case 100:
                    SchoolFeed feed = (SchoolFeed) data
                            .getSerializableExtra(SendFriendTimelineActivity.PARAM_FEED);
                    if (feed != null) {
                        mList.add(0, feed);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

            }
        } else {
            Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
        }
    }

    public void registerNotificationReceiver() {
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(AndroidNotify.MESSAGE_ACTION);
        registerReceiver(messageReceiver, messageFilter);
    }

    public void unregisterNotificationReceiver() {
        unregisterReceiver(messageReceiver);
    }

    /**
     * On each AndroidNotify.MESSAGE_ACTION broadcast, rereads the type-1 timeline count and
     * redraws the header.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUpdates = PushMessage.getTimelineMessageCount(context, 1);
            mAdapter.updateHeader();
        }
    }

    /**
     * Row holder shared by both adapters; thisAdapter2 fills only mLikeList and mLike.
     */
    static class ViewHolder {
        TitleView mTitleView;

        LinearLayout mReplyPanel;

        LinearLayout mAddPanel;

        TextView mReply;

        TextView mAnswerContent;

        TextView mTime;

        public TextView mLikeList;

        public TextView mLikeTips;

        public LinearLayout mLike;

        public LinearLayout mComment;

        public LinearLayout mOperationPanel;

        public ImageButton mOperation;

        ImageView mAvatar;

        public TextView mInfo;

        public TextView mSex;

        public LinearLayout mReplyPanelRoot;

        public View mLine;

        public ImageView mPic;

        public TextView mDel;

        public View mMoreReplyPanel;

        public TextView mMoreReply;

    }

    private static final String MORE = "...";

    /**
     * Adapter for the school drop-down, with one row per entry of mSchoolList, which must be
     * non-null while the adapter is in use.
     */
    class thisAdapter2 extends BaseAdapter {

        private LayoutInflater mInflater;

        public thisAdapter2() {
            mInflater = LayoutInflater.from(FriendsGroupActivity.this);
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

        /**
         * Uses the same tag check as the feed adapter, so only views built by this adapter are
         * reused.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            final Object object = getItem(position);
            if (object instanceof School) {
                final ViewHolder m;
                if (convertView == null) {
                    m = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.home_middle_menu_item, null);
                    init(convertView, m);
                    convertView.setTag(m);
                } else {
                    Object tag = convertView.getTag();
                    if (tag instanceof ViewHolder) {
                        m = (ViewHolder) tag;
                    } else {
                        m = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.home_middle_menu_item, null);
                        init(convertView, m);
                        convertView.setTag(m);
                    }
                }
                if (m != null) {
                    final School q = (School) getItem(position);
                    handleItem(m, q);
                }
                view = convertView;
            }
            return view;
        }

        /**
         * The label is the short name, or the full name when the short name is empty. A tap makes
         * that school current and reloads from the first page before closing the menu. getData
         * reads mCurrentSchool at the moment it is called, so setting the title afterwards does
         * not affect the request.
         */
        private void handleItem(final ViewHolder m, final School q) {
            if (q != null) {
                if (q != null) {
                    String show = q.shortName;
                    if (TextUtils.isEmpty(show)) {
                        show = q.getName();
                    }
                    m.mLikeList.setText(show);
                    m.mLikeList.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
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

            }
        }

        /**
         * Binds only button1 and container from the menu item layout.
         */
        private void init(View convertView, ViewHolder m) {
            m.mLikeList = (TextView) convertView
                    .findViewById(R.id.button1);
            m.mLike = (LinearLayout) convertView
                    .findViewById(R.id.container);

        }
    }
}

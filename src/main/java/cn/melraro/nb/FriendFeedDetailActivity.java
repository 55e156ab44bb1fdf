/*
 * Shows one friend feed post with its replies, and lets the user reply to the post or to a
 * replier, delete their own replies, or delete the post itself. onCreate reads the feed, the
 * poster name and an optional reply target from the intent. initData then fetches a fresh copy of
 * the feed, while uiLogic builds the adapter, whose header row is filled from the feed held at
 * that moment. Network callbacks and keyboard resize events post messages to mHandler, which
 * refreshes the list, scrolls to the end, and switches between the emotion panel and the keyboard.
 * Two fields are shared by all these paths: mFeed, which supplies the adapter's count and rows,
 * and beUser, which decides whom the next reply answers.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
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
import cn.melraro.nb.view.RoundImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class FriendFeedDetailActivity extends BaseActivity implements
        OnClickListener {
    @InjectView(R.id.title)
    TextView mTitle;
    /**
     * User the next reply is addressed to; null means the reply answers the post itself. Tapping
     * another user's reply sets it, tapping the post body clears it, and reply() sends it as
     * beUserName and stores it on the local reply.
     */
    private User beUser;
    @InjectView(R.id.left_button)
    Button mLeft;
    private AlertDialog mAlertDialog2;
    @InjectView(R.id.aboutinput)
    LinearLayout mInputPanel;
    /**
     * Poster name from the PARAM_NAME extra, sent as feedUserName on both the fetch and the reply
     * request.
     */
    private String mUserName = "";
    /**
     * Copied from the intent's feed in onCreate and never updated, so fetch, reply and the local
     * reply record all use the original id even after mFeed is replaced.
     */
    private int mFeedId = 0;
    @InjectView(R.id.listView1)
    XListView mListView;

    @InjectView(R.id.progressBar1)
    ProgressBar mProgress;

    /**
     * Created in uiLogic; its constructor builds the header from mFeed, so it must be created
     * after mFeed and mImageLoader are set.
     */
    thisAdapter mAdapter;

    @InjectView(R.id.imageView2)
    SmartImageView mPreview;

    protected ImageCallback mImageLoader;
    @InjectView(R.id.send)
    Button mSend;
    @InjectView(R.id.add)
    ImageButton mAdd;

    @InjectView(R.id.chatting_content_et)
    EditText mEditText;

    private InputMethodManager mInputManager;

    /**
     * Set when a layout shrink is taken as the keyboard opening, so that a later growth sends
     * dimess_input only once per open and close.
     */
    private boolean isInputShow = false;
    private View mOperatePanel;
    /**
     * Message codes for mHandler. Each value only has to differ from the others used with this
     * handler.
     */
    private static final int show_emotion_panel = 100;
    private static final int show_input=0;

    /**
     * Intent extra keys. PARAM_ID carries a whole serialized SchoolFeed rather than a numeric id,
     * and PARAM_BEUSER an optional serialized User.
     */
    public static final String PARAM_NAME = "feed_name";
    public static final String PARAM_ID = "feed_id";
    public static final String PARAM_BEUSER = "be_user";
    private static final int after_send_success=102480;
    @InjectView(R.id.chatting_smiley_btn)
    ImageButton mSmile;

    @InjectView(R.id.stub_emotion_panel)
    ViewStub mViewStub;
    /**
     * Inflated from mViewStub on the first smiley tap and null until then, which is why every use
     * in mHandler checks for null.
     */
    private EmotionPanel mEmotionPanel;
    /**
     * Handles taps on emotion panel items. handleDel gets the first chance at the emoji; only when
     * it returns false is the emoji's custom format turned into styled text and appended to the
     * end of the input, not inserted at the cursor.
     */
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
        @Override
        public void onEmotionPanelItemClick(Emoji emoji, View view) {
            boolean handleDel = handleDel(emoji, mEditText);
            if (!handleDel) {

                SpannableStringBuilder ssb = EmotionProvider
                        .convetCustomFormatToHtml(emoji.getCustomFormat(),
                                getApplicationContext());
                mEditText.append(ssb);
            }
        }
    };

    protected static final int dimess_input = 10;

    /**
     * Post being shown. It comes from the intent and is replaced by the server copy in initData. A
     * sent reply is appended to its reply list, and the adapter reads it on every count and row
     * lookup.
     */
    private SchoolFeed mFeed;
    @InjectView(R.id.right_button)
    Button mRight;

    /**
     * Created during activity construction on the main thread, so it handles messages on the main
     * looper and may touch views. It serves as the single place where callbacks and resize events
     * change the UI.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            int what = msg.what;
            switch (what) {
                case show_emotion_panel:
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case show_input:
                    // When the viewer owns an anonymous post, they are warned that their replies
                    // are not anonymous.
                    if (mUser.equals(mFeed.getUser())
                            && mFeed.getAnonymous() == 1) {
                        Toast.makeText(getApplicationContext(),
                                "回复不会匿名，请注意回复的内容，避免暴露身份", Toast.LENGTH_LONG).show();
                    }
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.GONE);
                    }
                    // Posting defers the click and focus to the view's queue, so they run after
                    // the layout change that triggered show_input has settled.
                    mEditText.post(new Runnable() {
                        public void run() {
                            mEditText.performClick();
                            mEditText.requestFocus();
                        }
                    });

                    break;
                // Sent both after the first fetch and after a reply is accepted, to redraw the
                // rows from mFeed.
                case after_send_success:
                    mAdapter.notifyDataSetChanged();
                    // The 20 ms delay lets the list apply the data change before selecting the
                    // last position, which is the newest reply, or the header when the feed has no
                    // replies.
                    mListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mListView.setSelection(mAdapter.getCount() - 1);
                        }
                    }, 20);

                    // showInputPanel always returns true, so this branch re-enables the send
                    // button that commit disabled and keeps the input panel visible.
                    boolean showInputPanel = showInputPanel();

                    if (showInputPanel) {
                        mSend.setClickable(true);
                        mInputPanel.setVisibility(View.VISIBLE);

                    } else {
                        mInputPanel.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_feed_detail);

        Intent intent = getIntent();
        mUserName = intent.getStringExtra(PARAM_NAME);
        // The PARAM_ID extra must hold a SchoolFeed, because mFeed.getId() is called on it a few
        // lines below.
        mFeed = (SchoolFeed) intent.getSerializableExtra(PARAM_ID);
        // A failed cast of the PARAM_BEUSER extra is swallowed, leaving beUser null, so the reply
        // answers the post.
        try {
            beUser = (User) intent.getSerializableExtra(PARAM_BEUSER);
        } catch (Exception e) {

        }
        mFeedId = mFeed.getId();
        // Must be set before uiLogic, because the adapter constructor loads the poster's avatar
        // through it.
        this.mImageLoader = ImgDataTools.createImgCallBack(this);

        // initData only starts an asynchronous request, so uiLogic runs first and builds the
        // header from the intent's feed. The server copy reaches the list later through
        // after_send_success.
        initData();
        uiLogic();
        // Assigned last; it is only read from click, response and handler callbacks that run after
        // onCreate returns.
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    /**
     * Fetches the single feed by id and poster name. A result of 1 replaces mFeed and refreshes
     * the list; an empty parse, any other result or a network failure shows an error toast and
     * keeps the intent's feed.
     */
    private void initData() {
        mProgress.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("feedId", mFeedId + "");
        params.put("feedUserName", mUserName);

        RestClient.get(this.getApplicationContext(), "/qinqin/friendFeedGetSingle", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String json) {
                        mProgress.setVisibility(View.GONE);
                        // mFeedId is not updated from the new object; later requests keep using
                        // the id from the intent.
                        Api.schoolFeedSingle api = Api.get_11_6(json);
                        if (api != null && api.result == 1) {
                            mFeed = api.schoolFeed;
                            mHandler.sendEmptyMessage(after_send_success);
                        } else {
                            Toast.makeText(getApplication(), "数据获取错误",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        mProgress.setVisibility(View.GONE);
                        Toast.makeText(getApplication(), "数据获取错误",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Wires the click targets, builds and attaches the adapter, hides the keyboard-driven operate
     * panel on scroll, and watches the root layout's size to detect the soft keyboard.
     */
    private void uiLogic() {
        mPreview.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        // The right button is hidden and its branch in onClick does nothing.
        mRight.setVisibility(View.GONE);
        mRight.setOnClickListener(this);
        mLeft.setOnClickListener(this);
        mAdapter = new thisAdapter();
        mTitle.setText("详情");
        // A reply target passed in the intent shows up in the hint before the user types.
        if (beUser != null) {
            mEditText.setHint("回复:" + beUser.getNickName());
        }
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
            }
        });
        // Pull to refresh and load more are both off; the list is only refreshed through mHandler.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {

                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // 滚动时隐藏操作面板
                        if (mOperatePanel != null)
                            mOperatePanel.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        mSend.setOnClickListener(this);
        mSmile.setOnClickListener(this);
        // Keyboard detection by height change. For example, a change from 1200 to 700 sends
        // show_input and sets isInputShow. A later change from 700 to 1200 sends dimess_input once
        // and resets the flag. Equal heights send nothing.
        ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
        rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                if (oldh > h) {
                    mHandler.sendEmptyMessage(show_input);
                    isInputShow = true;
                } else if (oldh < h) {
                    if (isInputShow) {
                        isInputShow = false;
                        mHandler.sendEmptyMessage(dimess_input);
                    }
                }

            }
        });

    }

    /**
     * Sends a reply of type "0" to the feed, adding beUserName only when a user is targeted. On
     * result 1 it builds a local SchoolFeedBack with the server's replyId and appends it to mFeed,
     * creating the list when it is null, so no refetch is needed. The send button stays disabled
     * until after_send_success, a refusal or a failure re-enables it.
     */
    private void reply(final String content) {
        mProgress.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("feedId", mFeedId + "");
        params.put("feedUserName", mUserName);
        params.put("replyContent", content);

        params.put("replyType", "0");
        if (beUser != null) {
            params.put("beUserName", beUser.getUserName());
        }

        RestClient.get(this.getApplicationContext(), "/qinqin/friendFeedReplyAdd", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        mProgress.setVisibility(View.GONE);
                        // The keyboard is hidden and the input cleared on any non-failure
                        // response, including a refused reply.
                        mInputManager.hideSoftInputFromWindow(
                                mEditText.getWindowToken(), 0);
                        mEditText.setText("");
                        Trace.sysout(response);
                        if (!TextUtils.isEmpty(response)) {
                            Api.answerReply api = Api.get_5_12(response);
                            if (api.result == 1) {
                                SchoolFeedBack reply = new SchoolFeedBack();
                                // The local record uses the device clock, since the shown response
                                // gives only a replyId.
                                reply.addTime = new Date();
                                reply.feedId = mFeedId;
                                reply.replyId = api.replyId;
                                reply.replyContent = content;
                                reply.user = mUser;
                                // beUser is not cleared after sending, so the next reply goes to
                                // the same user until the target is changed.
                                reply.beUser = beUser;

                                if (mFeed.getReplys() == null) {
                                    List<SchoolFeedBack> replys = new ArrayList<SchoolFeedBack>();
                                    replys.add(reply);
                                    mFeed.setReplys(replys);
                                } else {
                                    mFeed.getReplys().add(reply);
                                }
                                mHandler.sendEmptyMessage(after_send_success);

                            } else {
                                mSend.setClickable(true);
                                Toast.makeText(getApplicationContext(), api.msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mSend.setClickable(true);
                            Toast.makeText(getApplicationContext(), "请求失败",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        mProgress.setVisibility(View.GONE);
                        mSend.setClickable(true);
                        Toast.makeText(getApplicationContext(), "请求失败",
                                Toast.LENGTH_SHORT).show();

                    }
                });

    }

    /**
     * Turns the input into message format and checks its length in GBK bytes, where an ASCII
     * character counts 1 and a Chinese character 2. For example, "a" is 1 byte and is rejected as
     * too short, one Chinese character is 2 bytes and is accepted, 140 Chinese characters make 280
     * bytes and pass, and 141 make 282 and are rejected. getBytes can throw for the charset name,
     * which onClick catches.
     */
    public void commit() throws Exception {

        String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
                .getText().toString(), getApplicationContext());

        // An empty result only shakes the field; no request is made.
        if (TextUtils.isEmpty(mContent)) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mEditText.startAnimation(shake);
        } else {
            int length = mContent.getBytes("GBK").length;
            if (length < 2) {
                Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
                        Toast.LENGTH_LONG).show();
            } else if (length > 280) {
                Toast.makeText(getApplicationContext(), "回复太长",
                        Toast.LENGTH_LONG).show();
            } else {
                // Blocks a second send while the request is in flight. It becomes clickable
                // again through the after_send_success message, a failed or refused reply, or an
                // exception in commit.
                mSend.setClickable(false);
                reply(mContent);
            }
        }

    }

    /**
     * Always true, so after every send or fetch the input panel is shown and the send button
     * enabled.
     */
    public boolean showInputPanel() {

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Dispatches by comparing the clicked view against the injected views by identity; the
     * mEditText and mRight branches do nothing.
     */
    @Override
    public void onClick(View v) {

        // Opens the picture picker dialog without cropping, sliding in from the left.
        if (v == mAdd) {
            Bundle args = new Bundle();
            args.putBoolean("need_crop", false);
            GetPicFragment mGetDialogFragment = GetPicFragment.create(args);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();

            ft.setCustomAnimations(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            mGetDialogFragment.show(ft, "getpic");
        } else if (v == mSend) {// 回复的内容
            try {
                commit();
            } catch (Exception e) {
                mSend.setClickable(true);
                e.printStackTrace();
            }
        } else if (v == mLeft) {
            finish();
        } else if (v == mEditText) {

        } else if (v == mSmile) {

            // A ViewStub can be inflated only once; a second inflate throws IllegalStateException.
            // The inflated panel is therefore cached in mEmotionPanel and reused.
            if (mEmotionPanel == null) {
                mEmotionPanel = (EmotionPanel) mViewStub.inflate();
                mEmotionPanel
                        .setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
            }
            // When the panel is hidden, the keyboard is closed and the panel shown 100 ms later,
            // once the keyboard has started to go. When it is visible, the keyboard is opened
            // instead, and the resulting show_input message hides the panel.
            if (mEmotionPanel.getVisibility() == View.GONE) {
                mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);

                mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),
                        0);
            } else {
                mInputManager.showSoftInput(mEditText, 0);
            }
        } else if (v == mRight) {

        }

    }

    /**
     * Server paths for deleting a post and deleting a reply.
     */
    private String mUrl_del_feed="/qinqin/friendFeedDel";
    private String mUrl_del_feedback="/qinqin/friendFeedReplyDel";
    /**
     * Result extra key. The returned SchoolFeed carries only the deleted id, so the caller can
     * find and drop the post.
     */
    public static final String THE_DELETE_FEED = "删除掉的feed";
    /**
     * Deletes the post. On result 1 it returns RESULT_OK with THE_DELETE_FEED and closes the
     * screen; any other result only shows the server's message. onFinish hides the progress bar in
     * every case.
     */
    private void removeMyFeed(final int feedId)
    {

        mProgress.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("feedId", String.valueOf(feedId));

        RestClient.get(getApplicationContext(), mUrl_del_feed, params, new AsyncHttpResponseHandler()
        {@Override
        public void onSuccess(String response)
        {
            mProgress.setVisibility(View.GONE);
            Trace.sysout(response);
            if (!TextUtils.isEmpty(response))
            {
                Api.api_basic api = Api.get_11_8(response);
                if (api.result == 1)
                {
                    Toast.makeText(getApplicationContext(),api.msg, Toast.LENGTH_SHORT).show();
                    SchoolFeed sf = new SchoolFeed();
                    sf.setId(feedId);
                    Intent data = new Intent();
                    data.putExtra(THE_DELETE_FEED, sf);
                    setResult(RESULT_OK, data);
                    finish();
                }
                else if (api.result == -1)
                {
                    Toast.makeText(getApplicationContext(), api.msg,
                            Toast.LENGTH_SHORT).show();

                } else
                {
                    Toast.makeText(getApplicationContext(), api.msg,
                            Toast.LENGTH_SHORT).show();

                }

            } else
            {
                Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT)
                        .show();

            }

        }

            @Override
            public void onFinish()
            {
                mProgress.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Deletes one reply or like. replyType 0 picks the reply list and anything else the like list.
     * mFeed is captured now, so the removal applies to the object that was shown when the delete
     * was confirmed, even if mFeed has been replaced since.
     */
    private void removeMyFeedBack(final int replyId, final int replyType) {

        mProgress.setVisibility(View.VISIBLE);
        final SchoolFeed currentAnswer = this.mFeed;
       RequestParams params = new RequestParams();
        params.put("replyId", String.valueOf(replyId));


        RestClient.get(getApplicationContext(), mUrl_del_feedback, params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        mProgress.setVisibility(View.GONE);
                        Trace.sysout(response);
                        if (!TextUtils.isEmpty(response)) {
                            Api.api_basic api = Api.get_11_7(response);
                            if (api.result == 1) {
                                List<SchoolFeedBack> toDele = null;
                                if (replyType == 0) {
                                    toDele = currentAnswer.getReplys();
                                } else {
                                    toDele = currentAnswer.getZans();
                                }
                                // A probe carrying only the reply id; both removeCurrent and
                                // List.remove depend on SchoolFeedBack.equals matching on that id.
                                SchoolFeedBack sfb = new SchoolFeedBack();
                                sfb.setReplyId(replyId);
                                // Must run before toDele.remove. removeCurrent looks the reply up
                                // by index in mFeed's list, and once the reply is removed indexOf
                                // returns -1 and no row is taken out.
                                mAdapter.removeCurrent(sfb);
                                toDele.remove(sfb);
                                // Rebuilds the rows from the shortened list after the direct view
                                // removal.
                                mAdapter.notifyDataSetChanged();
                                Toast.makeText(getApplicationContext(),
                                        api.msg, Toast.LENGTH_SHORT).show();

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

                    @Override
                    public void onFinish() {
                        mProgress.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Position 0 is the post header, inflated once in the constructor, and positions 1 to n map to
     * replies 0 to n-1. The header's views are filled only here, so replacing mFeed later changes
     * the reply rows and the count but not the header.
     */
    class thisAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private View mHeader;

        public thisAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
            mHeader = mInflater.inflate(R.layout.feed_reply_detail, null);
            // Without a feed the header stays an empty layout; getCount then returns 0, so it is
            // never shown.
            if (mFeed == null) {
                return;
            }

            TextView tv = (TextView) mHeader.findViewById(R.id.feed_content);
            View panel = mHeader.findViewById(R.id.longclick);
            TextView time = (TextView) mHeader.findViewById(R.id.time);
            time.setText(TimeUtils.calTimeBefore(mFeed.getAddTime().getTime()));
            RelativeLayout userPanel = (RelativeLayout) mHeader
                    .findViewById(R.id.userpanel);
            final SmartImageView imageView1 = (SmartImageView) mHeader
                    .findViewById(R.id.imageView1);

            // Tapping the post body clears the reply target, so the next reply answers the post,
            // and focuses the input.
            panel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    beUser = null;
                    mEditText.setHint("回复");
                    mEditText.post(new Runnable() {
                        public void run() {
                            mEditText.performClick();
                            mEditText.requestFocus();
                        }
                    });
                }
            });
            final TextView mDel = (TextView) mHeader
                    .findViewById(R.id.album_del);

            // The delete action appears only for the post's owner. In the dialog, "确认" is wired to
            // the negative button and "取消" to the positive one, so the deleting callback is the
            // negative one.
            if (mFeed.getUser().equals(mUser)) {
                mDel.setVisibility(View.VISIBLE);
                mDel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        mAlertDialog2 = new AlertDialog.Builder(
                                FriendFeedDetailActivity.this)
                                .setTitle("提示")
                                .setMessage("确认删除嘛？")
                                .setNegativeButton(
                                        "确认",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                removeMyFeed(mFeed.getId());
                                            }
                                        }).setPositiveButton("取消",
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
                mDel.setVisibility(View.GONE);
            }

            // A pic count of 0 hides the image. Otherwise the first picture is shown only when the
            // pics list is present and non-empty; its host and name are joined and passed to
            // getImgUrl2, and tapping it opens ImageViewActivity with the picture name under
            // "imgkey".
            if (mFeed.getPicCnt() == 0) {

                imageView1.setVisibility(View.GONE);

            } else {
                if (mFeed.getPics() != null && mFeed.getPics().size() > 0) {
                    imageView1.setVisibility(View.VISIBLE);
                    SchoolFeedPic pic = mFeed.getPics().get(0);
                    String url = pic.getPicHost() + "" + pic.getPicName();
                    url = RestClient.getImgUrl2(url, -1, -1, 80, -1,
                            getApplicationContext());
                    imageView1.setImageUrl(url);
                    imageView1.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),
                                    ImageViewActivity.class);
                            intent.putExtra("imgkey", mFeed.getPics().get(0)
                                    .getPicName());
                            startActivity(intent);
                        }
                    });
                }
            }
            userPanel.setVisibility(View.VISIBLE);
            final User user = mFeed.getUser();
            TextView name = (TextView) mHeader.findViewById(R.id.name);
            final RoundImageView avatar = (RoundImageView) mHeader
                    .findViewById(R.id.avatar);
            avatar.setRoundBackground(R.drawable.bg_male_photo);
            avatar.setOffset(6);
            // For an anonymous post, the name and avatar are replaced and the avatar listener
            // removed, so no profile link exposes the poster.
            if (mFeed.getAnonymous() == 1) {//匿名
                name.setText("匿名");
                avatar.setImageResource(R.drawable.ic_niming_avator);
                avatar.setOnClickListener(null);
            } else {
                name.setText(user.getNickName());
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent tent = new Intent();
                        // The profile screen receives the user under the key "用户 ", trailing space
                        // included; a reader of the extra must use exactly this string.
                        tent.putExtra("用户 ", user);
                        tent.setClass(FriendFeedDetailActivity.this, NewUserProfileActivity.class);
                        startActivity(tent);
                    }
                });
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent tent = new Intent();
                        tent.putExtra("用户 ", user);
                        tent.setClass(FriendFeedDetailActivity.this, NewUserProfileActivity.class);
                        startActivity(tent);
                    }

                });

                String headPic = user.getHeadPic();
                headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
                        getApplicationContext());

                // The avatar loads asynchronously; a null or recycled bitmap is ignored, so the
                // round background stays visible.
                mImageLoader.loadImage(headPic, new ICallback() {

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


            // Post text is stored in the custom emoji format and turned into styled text here.
            String tv1 = mFeed.getContent();
            if (tv1 != null) {
                SpannableStringBuilder ssb = EmotionProvider
                        .convetCustomFormatToHtml(tv1, getApplicationContext());
                tv.setText(ssb);
            }
            LinearLayout likePanel = (LinearLayout) mHeader
                    .findViewById(R.id.album_list_fatherview);
            final TextView mLikeList = (TextView) mHeader
                    .findViewById(R.id.album_liked_list_tv);

            // Likes are shown as the likers' nicknames separated by spaces inside one coloured
            // font tag and parsed with Html.fromHtml. With no likes, the like panel is hidden.
            List<SchoolFeedBack> zans = mFeed.getZans();
            if (zans != null && zans.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("<font color='#4663A4'>");
                for (int i = 0; i < zans.size(); i++) {
                    SchoolFeedBack nar = zans.get(i);
                    String nickName = nar.getUser().getNickName();
                    sb.append(nickName).append(" ");
                }
                sb.append("</font>");
                mLikeList.setText(Html.fromHtml(sb.toString()));
                likePanel.setVisibility(View.VISIBLE);
            } else {
                likePanel.setVisibility(View.GONE);
            }
        }

        /**
         * Removes the row of a deleted reply straight from the list view. The reply is found with
         * List.indexOf, so it relies on SchoolFeedBack.equals matching a probe that carries only
         * the reply id. The first +1 skips the feed header at adapter position 0. For reply index
         * 2, i becomes 3 and removeViews gets 4 minus the first visible position. If the reply is
         * not found, or its row is not on screen, no child is removed here.
         */
        public void removeCurrent(SchoolFeedBack currentAnswer) {
            List<SchoolFeedBack> replys = mFeed.getReplys();
            if (replys == null) {
                return;
            }
            int i = replys.indexOf(currentAnswer);
            i = i + 1;
            int visiblePosition = mListView.getFirstVisiblePosition();
            int child = i + 1 - visiblePosition;
            if (i > 0 && child >= 0 && child < mListView.getChildCount()) {
                mListView.removeViews(child, 1);
            }
        }

        /**
         * Header plus replies. No feed gives 0, a null reply list gives 1 (header only), and 3
         * replies give 4.
         */
        @Override
        public int getCount() {
            return  mFeed== null ? 0:(mFeed.getReplys() == null ? 1
                    : mFeed.getReplys().size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // Position 0 returns the feed itself, which getView uses to tell the header from reply
            // rows.
            return position == 0 ? mFeed : mFeed.getReplys().get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so the list cannot rely on item ids.
            return 0L;
        }

        /**
         * Returns the single header view for position 0 without recycling. A recycled view whose
         * tag is not a ViewHolder, such as the header, is not reused; a fresh reply row is
         * inflated instead.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder m = null;
            Object object = (Object) getItem(position);
            if (object instanceof SchoolFeed) {
            return mHeader;
            } else if (convertView == null) {
                m = new ViewHolder();
                convertView = mInflater.inflate(R.layout.request_reply_list_item,
                        null);
                init(convertView, m);
                convertView.setTag(m);
            } else {
                Object tag = convertView.getTag();
                if (tag instanceof ViewHolder) {
                    m = (ViewHolder) tag;
                } else {
                    m = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.request_reply_list_item,
                            null);
                    init(convertView, m);
                    convertView.setTag(m);
                }
            }

            if (m != null && object instanceof SchoolFeedBack) {
                final SchoolFeedBack feedBack = (SchoolFeedBack) object;
                // Every reply must have an addTime; replies added locally get the current time in
                // reply().
                handleItem(m, feedBack, feedBack.addTime.getTime());


                // The listener is set again on each bind, so it always refers to the reply now
                // shown in the recycled row.
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUser.equals(mFeed.getUser()) && mFeed.getAnonymous() == 1) {
                            Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份", Toast.LENGTH_LONG).show();
                        }
                        final User user = feedBack.user;
                        if (user != null) {
                            // beUser is assigned only for another user's reply; an own reply opens
                            // the delete dialog and leaves the reply's target as it was.
                            if (user.equals(mUser)) {
                                mAlertDialog2 = new AlertDialog.Builder(
                                        FriendFeedDetailActivity.this)
                                        .setTitle("删除我的评论")
                                        .setNegativeButton(
                                                "确认删除",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                        removeMyFeedBack(feedBack.getReplyId(), 0);
                                                    }
                                                }).setPositiveButton("取消",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {

                                                    }
                                                }).create();

                                mAlertDialog2.show();

                            } else {
                                beUser = user;
                                mEditText.setHint("回复" + beUser.getNickName()
                                        + ": ");
                                mEditText.post(new Runnable() {
                                    public void run() {
                                        mEditText.performClick();
                                        mEditText.requestFocus();
                                        mInputManager.showSoftInput(mEditText, 0);

                                    }
                                });
                            }
                        }
                    }
                });

            }

            return convertView;
        }

        /**
         * Fills one reply row. If the reply has no user, none of the row's views are set. A
         * targeted reply gets the prefix "回复" plus nickname plus ":", and the nickname is coloured
         * from index 2, just after the two-character "回复". For a nickname "Tom", the text starts
         * "回复Tom:" and the span covers indices 2 to 5.
         */
        private void handleItem(final ViewHolder m, final SchoolFeedBack feedBack, long time) {
            final User user = feedBack.user;
            String content = feedBack.replyContent;
            if (user != null) {
                m.mName.setText(user.getNickName());
                String dateStr = TimeUtils.timeInterval(time);
                m.mTime.setText(dateStr);

                String tv1 = content;
                if (tv1 != null) {
                    SpannableStringBuilder ssb = EmotionProvider
                            .convetCustomFormatToHtml(tv1,
                                    getApplicationContext());
                    if (feedBack.beUser != null) {
                        String name = "回复" + feedBack.beUser.getNickName() + ":";
                        ssb.insert(0, name);
                        int length = feedBack.beUser.getNickName().length();
                        ForegroundColorSpan what = new ForegroundColorSpan(
                                (0xFF4663A4));
                        ssb.setSpan(what, 2, 2 + length,
                                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                    m.mReply.setText(ssb);
                }

                String headPic = user.getHeadPic();
                headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
                        getApplicationContext());
                // The user is stored on the avatar view, and the click reads it back from the
                // view, so a recycled row opens the profile of the reply it now shows.
                m.mAvatar.setTag(user);
                m.mAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(FriendFeedDetailActivity.this,
                                NewUserProfileActivity.class);
                        intent.putExtra("用户 ",
                                (User) v.getTag());
                        startActivity(intent);
                    }
                });
                mImageLoader.loadImage(headPic, new ICallback() {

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
                final ViewHolder mf = m;
                // Only the viewer's own reply offers delete; other rows use INVISIBLE rather than
                // GONE, so they keep the button's space and line up with the rest.
                if (user.equals(mUser)) {
                    mf.mDel.setVisibility(View.VISIBLE);
                    mf.mDel.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mAlertDialog2 = new AlertDialog.Builder(
                                    FriendFeedDetailActivity.this)
                                    .setTitle("删除我的评论")
                                    .setNegativeButton(
                                            "确认删除",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                    removeMyFeedBack(feedBack.getReplyId(), 0);
                                                }
                                            }).setPositiveButton("取消",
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
                    mf.mDel.setVisibility(View.INVISIBLE);
                }

            }

        }

        /**
         * Looks up the row's views once per inflated row and styles the avatar; getView then
         * reuses them through the tag.
         */
        private void init(View convertView, ViewHolder m) {
            m.mDel = (TextView) convertView.findViewById(R.id.album_del);
            m.mName = (TextView) convertView.findViewById(R.id.reply_nickname);
            m.mTime = (TextView) convertView.findViewById(R.id.reply_time);
            m.mAvatar = (RoundImageView) convertView
                    .findViewById(R.id.reply_head_image);

            m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
            m.mAvatar.setOffset(6);
            m.mReply = (TextView) convertView.findViewById(R.id.reply_content);
        }

        /**
         * Caches the views of one reply row so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView mName;
            TextView mTime;
            TextView mReply;

            RoundImageView mAvatar;
            TextView mDel;
        }
    }

}

/*
 * Shows one skill post with its comment list and lets the viewer comment, attach a picture and
 * reply to a comment. onCreate reads the Skill from the intent, builds the adapter in uiLogic,
 * then asks for the first page; each page response goes through mHandler, which replaces or
 * extends mList and moves the mSortTime cursor in onLoad. Sending a comment runs commit, then
 * upload when a picture key sits in mPics, then the comment request, which puts the new comment at
 * the top of mList. The reply dialog picks a comment through mCurrentAnswerIndex, and post sends
 * the text held in the mContent field.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.commentReply;
import cn.melraro.nb.data.skillComment;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.RoundImageView;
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

/**
 * 这个是新的skill详情
 *
 * @see NewSkillDetailActivity
 */
public class NewNewSkillDetailActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {
    /**
     * CLOSE and MORE are compared with mRight's label in onClick, so the label text itself selects
     * between closing the request and doing nothing.
     */
    private static final String CLOSE = "关闭";
    public static final String HELPED_ID = "helped_question";
    private static final String TAG = "RequestDetailActivity";
    /**
     * Intent extra key under which the caller must put a Skill; onCreate only shows a toast and
     * leaves mQuestion unset when the extra is missing or of another type.
     */
    public static String PARAM = "skill";
    private static final String MORE = "...";
    protected static final int _0x01 = 1000;
    protected static final int dimess_input = 10;

    /**
     * Created in uiLogic; its first row is the skill header and the rows after it are the comments
     * in mList.
     */
    private thisAdapter mAdapter;

    @InjectView(R.id.add)
    ImageButton mAdd; // 添加图片

    private AlertDialog mAlertDialog;
    /**
     * Latest comment-list response; showInputPanel reads its canComment and updateHeader its
     * counts, so before the first page arrives the input panel stays hidden and the header shows
     * the skill's own counters.
     */
    private Api.commentGetBySkillV2 mApi; // 获取数据
    private Api.api_basic mApi_close;
    private Api.skillCommentAdd mApi_will; // 我要回答 返回结果

    @InjectView(R.id.aboutinput)
    LinearLayout mInputPanel; // 输入框面板

    @InjectView(R.id.chatting_content_et)
    EditText mEditText;// 编辑部门

    private EmotionProvider mEmojiResProvider;
    private EmotionPanel mEmotionPanel;
    private ImageCallback mImageCallback;
    private InputMethodManager mInputManager;

    @InjectView(R.id.left_button)
    Button mLeft;

    @InjectView(R.id.listView1)
    XListView mListView;

    private View mOperatePanel;

    @InjectView(R.id.imageView2)
    SmartImageView mPreview;// 预览图片

    @InjectView(R.id.progressBar1)
    ProgressBar mProgress; // 进度条

    /**
     * The skill on screen, set in onCreate and changed in place later: updateHeader may write
     * mUser into it as its user, and a successful comment raises two of its counters.
     */
    private Skill mQuestion;

    @InjectView(R.id.right_button)
    Button mRight;

    @InjectView(R.id.right_button_2)
    Button mRight2;

    @InjectView(R.id.send)
    Button mSend;// 发送按钮

    // ui
    @InjectView(R.id.chatting_smiley_btn)
    ImageButton mSmile;// 表情按钮

    private Vibrator mVibrator;

    @InjectView(R.id.stub_emotion_panel)
    ViewStub mViewStub;

    // 请求url
    private String mUrl = "/qinqin/commentGetBySkillV2";
    /**
     * Relative paths handed to RestClient: mUrl pages the comments, mUrl_reply adds a reply to one
     * comment and mUrl_close closes by id.
     */
    private String mUrl_reply = "/qinqin/skillCommentReplyAdd";

    private String mUrl_close = "/qinqin/questionClose";
    // 获取数据参数
    private int mPageSize = 10;
    /**
     * Paging cursor. Empty means the first page and keeps sortTime out of the request; onLoad sets
     * it to the sort time of the last comment in mList, and refresh empties it again.
     */
    private String mSortTime = ""; // 传入的时间
    /**
     * Set by refresh and more just before each list request; getData copies it so the response is
     * handled with the value current when the request went out.
     */
    private boolean mRefresh = false; // 是否是刷新
    private String mLastRefreshTime = ""; // 记录上一次刷新时间
    /**
     * Cleared when a page holds fewer than mPageSize comments; onLoadMore then makes no further
     * request.
     */
    private boolean mHasNextPage = true; // 是否有下一页

    // value
    private List<skillComment> mList = new ArrayList<skillComment>();
    /**
     * Position in mList of the comment being replied to, set from mList.indexOf when a reply
     * button is tapped; -1 means none, and getCurrentAnswer then gives null.
     */
    private int mCurrentAnswerIndex = -1;
    /**
     * Reply text entered in the dialog from ths and read by post; the local variable of the same
     * name in commit is a separate value.
     */
    private String mContent = "";
    private String mUrl_will; // 我要回答 请求 url
    // 图片 相关
    public List<String> mPics = new ArrayList<String>();

    /**
     * Message code posted 100 ms after a reply succeeds to hide the input panel; every message
     * code handled by mHandler must differ from the others, since handleMessage switches on them.
     */
    private static final int after_send_success = 102480;

    // 表情面板点击: 删除键或插入表情
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
        // Only when handleDel returns false is the emoji's custom format turned into spans and
        // added; EditText.append places it at the end of the text, not at the cursor.
        @Override
        public void onEmotionPanelItemClick(Emoji emoji, View view) {
            if (!handleDel(emoji, mEditText)) {
                SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(emoji.getCustomFormat(),
                        getApplicationContext());
                mEditText.append(ssb);
            }
        }
    };

    int position = 0;
    int fromTop = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before uiLogic, which wires up its views.
        setContentView(R.layout.activity_newnewskilldetail); // 设置应用的ui
        mUrl_will = "/qinqin/skillCommentAdd";
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mImageCallback = ImgDataTools.createImgCallBack(this);
        // get data
        Intent intent = getIntent();
        // A missing or non-Skill extra only shows a toast; the method goes on with mQuestion left
        // null.
        Serializable serializable = intent.getSerializableExtra(PARAM);
        if (serializable != null) {
            if (serializable instanceof Skill) {
                this.mQuestion = (Skill) serializable;
            } else {
                Toast.makeText(getApplicationContext(), "请确保参数是Skill对象", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "传入参数为null，请传入Skill对象", Toast.LENGTH_SHORT).show();
        }

        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());
        // uiLogic must run before getData: it creates mAdapter, whose constructor builds the
        // header from mQuestion, and the list response handling calls into mAdapter.
        uiLogic();
        getData(null, null);

        // The owner gets an edit button that opens AddSkillActivity with this skill; any other
        // viewer is counted as a visitor and sees neither right button, though mRight still gets
        // the MORE label that onClick compares against.
        if (isMe()) {
            mRight.setVisibility(View.GONE);
            mRight2.setVisibility(View.VISIBLE);
            mRight2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent tent = new Intent();
                    tent.setClass(NewNewSkillDetailActivity.this, AddSkillActivity.class);
                    tent.putExtra(AddSkillActivity.PARAM, mQuestion);
                    startActivity(tent);
                }
            });
        } else {
            addVisitor();
            mRight2.setVisibility(View.GONE);
            mRight.setVisibility(View.GONE); // 去掉 设置
            mRight.setText(MORE);
        }
    }

    /**
     * Compares the skill's user with mUser from the base class by equals; false when the skill has
     * no user.
     */
    private boolean isMe() {
        return mQuestion.getSkillUser() != null && mQuestion.getSkillUser().equals(mUser);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.del) {
            // Removing the attached picture: set and upload keep at most one key in mPics, so
            // clearing it drops the attachment and the add button returns in place of the preview.
            mPics.clear();
            // 更新ui
            mPreview.setVisibility(View.GONE);
            mAdd.setVisibility(View.VISIBLE);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // uiLogic registers only mPreview for a context menu; this check keeps menu_2 to the
        // preview.
        if (v == mPreview) {
            getMenuInflater().inflate(R.layout.menu_2, menu);
        }
    }

    private void addVisitor(){
        // Records one ordinary visit to the skill for a viewer who is not the owner; the response
        // body is not read.
        String url = "/qinqin/skillVisitorAdd";
        RequestParams params = new RequestParams();
        params.put("skillId",String.valueOf(mQuestion.getId()));
        params.put("skillUserName",mQuestion.getSkillUser().getUserName());
        params.put("visitType",String.valueOf(0)); // 普通访问
        RestClient.get(this,url,params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(statusCode, response);
            }
        });
    }
    /**
     * True only when the latest list response allowed commenting with canComment 1; before any
     * response, or with any other value, the input panel stays hidden.
     */
    public boolean showInputPanel() {
        boolean result;
        result = false;
        if(mApi != null && mApi.canComment == 1){
            result = true;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Holds one comment row's views, found once by init and kept as the row's tag so a recycled
     * row skips the lookups.
     */
    static class ViewHolder {
        LinearLayout mAddPanel;
        TextView mAnswerContent;
        RoundImageView mAvatar;
        TextView mHuiyin;
        TextView mJubao;
        TextView mLoc;
        TextView mName;
        SmartImageView mPic;
        TextView mReply;
        LinearLayout mReplyPanel;
        View mShade;
        LinearLayout mShadeContent;
        TextView mTime;
        LinearLayout mTowx;
        View mView1;
        TextView mYue;
    }
    @Override
    public void onClick(View v) {
        // Opens the picture chooser fragment with cropping turned off and a slide animation;
        // pictures arrive in onActivityResult, which handles request codes 2 and 4.
        if (v == mAdd) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("need_crop", false);
            GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
            // 使用自定义的动画取代默认的
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            mGetDialogFragment.show(ft, "getpic");
        } else if (v == mSend) {
            // commit makes the send button unclickable before its requests start; if it throws,
            // for example from the GBK encoding, clicking is restored here so the user can try
            // again.
            try {
                commit();
            } catch (Exception e) {
                mSend.setClickable(true);
                e.printStackTrace();
            }
        } else if (v == mLeft) {
            finish();
        } else if (v != mEditText) {
            if (v == mSmile) {
                // A ViewStub can be inflated only once, so the panel is inflated on first use and
                // kept in mEmotionPanel.
                if (mEmotionPanel == null) {
                    mEmotionPanel = (EmotionPanel) mViewStub.inflate();
                    mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
                }

                // Opening the panel hides the keyboard at once and shows the panel 100 ms later
                // through show_emotion_panel. When the panel is already open, the keyboard is
                // requested instead; if the layout then shrinks, the resize listener posts
                // show_input, which hides the panel.
                if (mEmotionPanel.getVisibility() == View.GONE) {
                    mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
                    mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                } else {
                    mInputManager.showSoftInput(mEditText, 0);
                }
            } else if (v == mRight) {
                // The label decides the action: CLOSE closes the request by the skill's id, MORE
                // does nothing.
                CharSequence text = mRight.getText();
                if (text != null) {
                    if (text.toString().equals(CLOSE)) {
                        closeRequest(String.valueOf(mQuestion.getId()));
                    } else if (text.toString().equals(MORE)) {
                        // 没有 获取提供功能
                    }
                }
            } else if (v == mPreview) {
                // Opens the full viewer for the first, and only, picked picture key.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), ImageViewActivity.class);
                intent.putExtra("imgkey", mPics.get(0));
                startActivity(intent);
            }
        }
    }


    /**
     * Closes the request by id. On result 1 the right button's label changes, so a later tap no
     * longer matches CLOSE; every outcome shows either the server message or a failure toast.
     */
    public void closeRequest(String questionId) {
        RequestParams params = new RequestParams();
        params.put("questionId", questionId);
        RestClient.get(getApplicationContext(), mUrl_close, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi_close = Api.get_api_basic(response);
                    if (mApi_close.result == 1) {
                        mRight.setText("已解决");
                        Toast.makeText(getApplicationContext(), mApi_close.msg, 0).show();
                    } else {
                        Toast.makeText(getApplicationContext(), mApi_close.msg, 0).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", 0).show();
                }
            }
        });
    }

    /**
     * Gives null when no comment has been picked for a reply.
     */
    public skillComment getCurrentAnswer() {
        return mCurrentAnswerIndex != -1 ? mList.get(mCurrentAnswerIndex) : null;
    }

    /**
     * Sends mContent as a reply to the picked comment. On success it adds a local reply under the
     * current user's name to that comment, marks it read, stores the server's canReply, redraws
     * just that row and hides the input panel 100 ms later. The progress bar is hidden in both
     * onSuccess and onFinish.
     */
    private void post() {
        mProgress.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        if (mQuestion != null) {
            params.put("skillId", String.valueOf(mQuestion.getId()));
        }
        // Read once before sending, so the reply lands on this comment even if mCurrentAnswerIndex
        // changes while the request runs.
        skillComment currentAnswer = getCurrentAnswer();
        if (currentAnswer != null) {
            params.put("skillCommentId", String.valueOf(currentAnswer.getId()));
        }
        params.put("reply", mContent);
        RestClient.get(getApplicationContext(), mUrl_reply, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                mProgress.setVisibility(View.GONE);
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    Api.skillCommentReplyAdd api = Api.get_3_9(response);
                    if (api.result == 1) {
                        commentReply answerReply = new commentReply();
                        answerReply.setUserName(mUser.getUserName());
                        answerReply.setReply(mContent);
                        currentAnswer.getCommentReplys().add(answerReply);
                        currentAnswer.setIsRead(1);
                        // handleItem reads canReply to decide whether the reply button stays: 1
                        // shows it, any other value makes it invisible.
                        currentAnswer.setCanReply(api.canReply); // 更新是否超次数回复


                        Toast.makeText(getApplicationContext(), api.msg, 0).show();

                        // Redraws only the row on screen rather than the whole list.
                        mAdapter.updateUIByAnswer(currentAnswer);
                        mHandler.sendEmptyMessageDelayed(after_send_success, 100); // 隐藏输入panel
                        mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    } else {
                        Toast.makeText(getApplicationContext(), api.msg, 0).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", 0).show();
                }
            }

            @Override
            public void onFinish() {
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lists the report reasons from R.array.jubao; picking one only toasts the chosen text, and no
     * request is made.
     */
    public void Jubao() {
        AlertDialog jubao = new android.app.AlertDialog.Builder(this).setTitle("举报原因").setItems(R.array.jubao, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] ss = getResources().getStringArray(R.array.jubao);
                CharSequence text = ss[which];
                Toast.makeText(getApplicationContext(), text, 0).show();
            }
        }).create();
        jubao.show();
    }

    public void ths() {
        // Reply dialog. mAlertDialog is replaced on each call, and the cancel and confirm buttons
        // dismiss whichever dialog it holds at that moment.
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
        mAlertDialog = new android.app.AlertDialog.Builder(this).setView(textEntryView).create();
        Button quxiao = (Button) textEntryView.findViewById(R.id.quxiao);
        Button queding = (Button) textEntryView.findViewById(R.id.commit);
        final EditText context = (EditText) textEntryView.findViewById(R.id.username_edit);
        context.setText("");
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
                    mContent = context.getText().toString();
                    if (mContent == null) {
                        mContent = "";
                    }
                    // Length counts GBK bytes, so a Chinese character counts 2 and an ASCII letter
                    // 1: "谢谢" is 4 bytes and passes, "ok" is 2 and is too short, and 280 bytes is
                    // 140 Chinese characters. An encoding error is caught below and leaves the
                    // dialog open.
                    int length = mContent.getBytes("GBK").length;
                    if (length < 4) {
                        mVibrator.vibrate(100);
                        Toast.makeText(getApplicationContext(), "回复太短，请用心输入", 1).show();
                    } else if (length > 280) {
                        Toast.makeText(getApplicationContext(), "回复太长", 1).show();
                    } else {
                        // post reads the mContent field set above, so it must be assigned before
                        // this call.
                        post();
                        mAlertDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void uiLogic() {
        // A long press on the preview opens menu_2 for removing the picture; a tap opens the full
        // view.
        registerForContextMenu(mPreview);
        mPreview.setOnClickListener(this); // 设置点击查看 监听

        // add pic
        mAdd.setOnClickListener(this);

        // Hidden at start; onCreate's branches keep it hidden as well.
        mRight.setVisibility(View.GONE);
        mRight.setOnClickListener(this);

        mLeft.setOnClickListener(this);

        mAdapter = new thisAdapter();
        // Every notifyDataSetChanged runs handle, which shows or hides the empty-list panel inside
        // the header.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                mAdapter.handle();
            }
        });

        // Load-more is on from the start; onLoad empties its text once the last page arrives.
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Starting to drag the list hides mOperatePanel when one is set.
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        if (mOperatePanel != null) {
                            mOperatePanel.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
        // add answer
        mSend.setOnClickListener(this);

        mSmile.setOnClickListener(this); // 表情 监听
        ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
        // A shrinking layout posts show_input, which hides the emotion panel and focuses the edit
        // box; a growing one posts dimess_input. Equal heights post nothing.
        rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                if (oldh > h) {
                    mHandler.sendEmptyMessage(show_input);
                } else if (oldh < h) {
                    mHandler.sendEmptyMessage(dimess_input);
                }
            }
        });
    }

    /**
     * Keeps mSortTime as it is, so the server continues after the last comment already loaded, and
     * clears the refresh flag so the handler appends.
     */
    public void more(int page) {
        mRefresh = false;
        getData(null, null);
    }

    /**
     * Clears the cursor so the first page comes back; the flag makes the handler replace mList
     * instead of appending to it.
     */
    public void refresh() {
        mRefresh = true;
        mSortTime = "";
        getData(null, null);
    }

    /**
     * Requests one page of comments. The cursor comes from the mSortTime field, and pageSize falls
     * back to mPageSize (10) when empty. A result of 1 is handed to mHandler as after_getData; any
     * other result or an empty body only shows a toast. The progress bar is hidden in onFinish
     * whatever the outcome.
     */
    public void getData(String sortTime, String pageSize) {
        mProgress.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        if (!TextUtils.isEmpty(mSortTime)) {
            params.put("sortTime", mSortTime);
        }
        if (!TextUtils.isEmpty(pageSize)) {
            params.put("pageSize", pageSize);
        } else {
            params.put("pageSize", String.valueOf(mPageSize));
        }
        if (mQuestion != null) {
            params.put("skillId", String.valueOf(mQuestion.getId()));
        } else {
            Toast.makeText(getApplicationContext(), "getdata newquestion对象为空", 0).show();
        }
        params.put("skillUserName",mQuestion.getSkillUser().getUserName());
        // Copied into a final local so the response uses the flag as it was when this request went
        // out, even if another refresh or load-more changes mRefresh meanwhile.
        final boolean refresh = mRefresh;
        RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    final Api.commentGetBySkillV2 api = Api.get_3_10(response);
                    // Stored before the result check, so showInputPanel and updateHeader also see
                    // a response whose result is not 1.
                    mApi = api;
                    if (api.result == 1) {
                        mHandler.sendMessage(mHandler.obtainMessage(after_getData, refresh ? 1 : 0, 0, api));
                        List<skillComment> skillComments = api.skillComments;
                    } else {
                        Toast.makeText(getApplicationContext(), mApi.msg, 0).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", 0).show();
                }
            }

            @Override
            public void onFinish() {
                mProgress.setVisibility(View.GONE);
            }

        });
    }

    @Override
    public void onRefresh() { // 刷新 下拉刷新
        refresh();
    }

    @Override
    public void onLoadMore() {
        // Without a next page no request is made; onLoad still stops the footer's loading state.
        if (mHasNextPage) {
            more(-1);
        } else {
            onLoad();
        }
    }

    // 成功 获取数据
    protected static final int after_getData = 0x0065;
    /**
     * Message codes read by handleMessage; they must stay distinct from each other and from
     * dimess_input and after_send_success.
     */
    private static final int show_input = 0x0000;
    private static final int show_emotion_panel = 0x0064;

    // 界面消息处理
    Handler mHandler = new Handler() {
        // Runs on the thread that created the activity, the main thread, so response handlers
        // route list changes through here before mList and the views are touched.
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case show_input:
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.GONE);
                    }
                    // Posted to the edit box so the click and focus run after the current message,
                    // once the panel has been hidden.
                    mEditText.post(new Runnable() {
                        public void run() {
                            mEditText.performClick();
                            mEditText.requestFocus();
                        }
                    });
                    break;

                case after_getData:
                    Api.commentGetBySkillV2 api = (Api.commentGetBySkillV2) msg.obj;
                    if (api != null) {
                        // A refresh replaces the list and a load-more appends to it. Whether the
                        // answered request was a refresh travels in arg1 with its own response.
                        if (msg.arg1 == 1) {
                            mList.clear();
                        }
                        // Example: a refresh with arg1 1 and 10 comments leaves exactly those 10;
                        // a load-more with 4 comments appends them behind the existing ones.
                        mList.addAll(api.skillComments);
                        if(showInputPanel()){
                            mInputPanel.setVisibility(View.VISIBLE);

                        }else{
                            mInputPanel.setVisibility(View.GONE);
                        }
                        // notifyDataSetChanged also triggers handle through the observer set in
                        // uiLogic; updateHeader then refreshes the counts from the new response.
                        mAdapter.notifyDataSetChanged();
                        mAdapter.updateHeader();
                        // A full page, 10 comments with mPageSize 10, keeps loading open; 7 marks
                        // the last page. A last page of exactly 10 costs one more request, which
                        // comes back with none.
                        mHasNextPage = api.skillComments.size() >= mPageSize;
                        // onLoad must run after mList is updated, since it reads the last comment
                        // for the next cursor.
                        onLoad();
                    }
                    break;
                case show_emotion_panel:// 显示表情
                    if (mEmotionPanel != null) {
                        mEmotionPanel.setVisibility(View.VISIBLE);
                    }
                    break;
                case after_send_success:// 隐藏输入面板
                    mInputPanel.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Stops both pull indicators, stamps the refresh time, hides the progress bar and moves
     * mSortTime to the last comment's sort time; with an empty mList the cursor stays as it was.
     * Once no page follows, the load-more text is emptied.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
        mListView.setRefreshTime(mLastRefreshTime);
        // 获取最后的一个Anwser的时间
        mProgress.setVisibility(View.GONE);
        if (mList.size() > 0) {
            int i = mList.size() - 1;
            mSortTime = String.valueOf(mList.get(i).getSortTime());
        }
        if (!mHasNextPage) {
            mListView.setLoadMoreText("");
        }

    }

    /**
     * Checks the edit text and starts sending. The text is first converted from emoji spans to
     * message format; empty text shakes the box, and otherwise its GBK byte count must be 10 to
     * 280, so "hello world" at 11 bytes passes while "你好世界" at 8 is refused. A picture in mPics is
     * uploaded first and the comment sent afterwards; without one the comment goes out at once.
     */
    public void commit() throws Exception {
        // This local hides the mContent field; replies through ths keep using the field.
        String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), getApplicationContext());
        if (TextUtils.isEmpty(mContent)) {
            mVibrator.vibrate(100);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mEditText.startAnimation(shake);
        } else {
            int length = mContent.getBytes("GBK").length;
            if (length < 10) {
                mVibrator.vibrate(100);
                Toast.makeText(getApplicationContext(), "回复太短，请用心输入", 1).show();
            } else if (length > 280) {
                Toast.makeText(getApplicationContext(), "回复太长", 1).show();
            } else {
                // This blocks a second send while a request is in flight. It is re-enabled in the
                // comment request's onFinish, when the upload fails or the text is emptied before
                // it ends, or in onClick when commit throws.
                mSend.setClickable(false);
                String imageKey;
                if (!TextUtils.isEmpty(imageKey = getImg())) {
                    upload(imageKey);
                } else {
                    getData(mContent);
                }
            }
        }
    }

    /**
     * Uploads the picked picture's large file found by its key. On success the server's key
     * replaces the local one in mPics, and the edit text is read again, converted and sent; if it
     * became empty meanwhile nothing is sent and the send button is restored. On failure only the
     * progress bar and the send button are restored.
     */
    private void upload(final String imgKey) {
        mProgress.setVisibility(View.VISIBLE);
        String path = QFile.getPathByKey(imgKey, true);
        RestClient.uploadFile(getApplicationContext(), path, new JSONObjectRet() {
            @Override
            public void onFailure(Exception ex) {
                mProgress.setVisibility(View.GONE);
                mSend.setClickable(true);
            }

            @Override
            public void onSuccess(JSONObject obj) {
                mProgress.setVisibility(View.GONE);
                Trace.sysout(obj.toString());
                String key = obj.optString("key");
                mPics.clear();
                mPics.add(key);
                String txt = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), getApplicationContext());
                if (!TextUtils.isEmpty(txt)) {
                    NewNewSkillDetailActivity.this.getData(txt);
                } else {
                    mSend.setClickable(true);
                }
            }

        });
    }

    /**
     * The first picked key or null; set and upload clear mPics before adding a key, so it holds at
     * most one.
     */
    private String getImg() {
        return mPics.size() > 0 ? mPics.get(0) : null;
    }

    /**
     * Posts a new comment with the optional picture key. On result 1 it hides the input panel,
     * puts a local copy at the top of mList, clears the picture and raises the skill's interest
     * and visitor counters by one each; a refused comment returns before mRight is enabled.
     * onFinish restores the progress bar and send button in every case.
     */
    private void getData(String answer) {
        mProgress.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("skillId", String.valueOf(mQuestion.getId()));
        params.put("skillUserName",mQuestion.getSkillUser().getUserName());
        params.put("comment", answer);
        // The key is read before the request, so the local copy built in onSuccess carries the
        // same picture that was sent.
        String imageKey;
        if (!TextUtils.isEmpty(imageKey = getImg())) { // 图片 可空
            params.put("answerImage", imageKey);
        }

        if (mUser != null) {
            params.put("questionUserName", mQuestion.getSkillUser().getUserName());
        }
        RestClient.get(getApplicationContext(), mUrl_will, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                Trace.sysout(response);
                if (!TextUtils.isEmpty(response)) {
                    mApi_will = Api.get_3_8(response);
                    if (mApi_will.result == 1) {
                        mInputPanel.setVisibility(View.GONE);
                        skillComment na = new skillComment();
                        na.setComment(answer);
                        na.setAddTime(new Date(System.currentTimeMillis()));
                        na.setCommentUser(mUser);
                        if (!TextUtils.isEmpty(imageKey)) {
                            na.setCommentImage(imageKey);
                        }
                        mPics.clear();
                        mPreview.setVisibility(View.GONE);
                        mAdd.setVisibility(View.VISIBLE);
                        // Index 0 puts the new comment first, directly under the header row.
                        mList.add(0, na);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), mApi_will.msg, 0).show();
                        // These local counters reach the header only while the latest list
                        // response has a zero visit or interest count.
                        mQuestion.interestCnt ++;
                        mQuestion.visitorCnt ++;
                    } else {
                        Toast.makeText(getApplicationContext(), mApi_will.msg, 0).show();
                        return;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "请求失败", 0).show();
                }
                mRight.setEnabled(true);
            }

            @Override
            public void onFinish() {
                mProgress.setVisibility(View.GONE);
                mSend.setClickable(true);
            }
        });
    }

    /**
     * Adapter with the skill header at position 0 and mList's comments after it, so list index i
     * sits at adapter position i + 1.
     */
    class thisAdapter extends BaseAdapter {
        private View mHeader;
        private int height;
        private LayoutInflater mInflater;
        String url = "/qinqin/answerGradeUpdate";
        private int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        private int dimensionPixelSize;
        private int color;

        public thisAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
            // 解析大部局
            this.mHeader = mInflater.inflate(R.layout.newskill_detail, null);
            // Reply lines use this dimension as a raw pixel text size, in black.
            dimensionPixelSize = (int) getResources().getDimension(R.dimen.ts_4);
            color = getResources().getColor(R.color.black);
            updateHeader();
        }

        /**
         * Fills the header from mQuestion: time, skill name, picture, owner details, description
         * and counts. Nothing is done when mQuestion is null.
         */
        private void updateHeader() {
            if (mQuestion != null) {
                TextView tv = (TextView) mHeader.findViewById(R.id.questioncontent);
                TextView time = (TextView) mHeader.findViewById(R.id.time);
                TextView skillname = (TextView) mHeader.findViewById(R.id.skillname);

                TextView tv3 = (TextView) mHeader.findViewById(R.id.textView2);
                TextView tv2 = (TextView) mHeader.findViewById(R.id.textView4);

                View tohelpdetail =  mHeader.findViewById(R.id.tohelpdetail);
                time.setText(TimeUtils.calTimeBefore(mQuestion.getSortTime()));
                skillname.setText(mQuestion.getSkillName());

                // The visitors area opens NewSkillDetailActivity only when the visitor count is
                // not zero; with zero no listener is set here.
                if(mQuestion.getVisitorCnt() != 0){
                    tohelpdetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(),NewSkillDetailActivity.class);
                            intent.putExtra(NewSkillDetailActivity.PARAM,mQuestion);
                            startActivity(intent);
                        }
                    });
                }

                // user
                RelativeLayout userPanel =  (RelativeLayout) mHeader.findViewById(R.id.userpanel);
                SmartImageView  imageView1 = (SmartImageView) mHeader.findViewById(R.id.imageView1);

                // The skill picture shows only when both its host and key are present; the full
                // viewer receives the key alone.
                if (!TextUtils.isEmpty(mQuestion.getSkillImage()) && !TextUtils.isEmpty(mQuestion.getSkillImageHost())) {
                    imageView1.setVisibility(View.VISIBLE);
                    String imgUrl2 = mQuestion.getSkillImageHost() + mQuestion.getSkillImage();
                    mImageCallback.loadImage(imgUrl2, imageView1, null);
                    imageView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), ImageViewActivity.class);
                            intent.putExtra("imgkey",mQuestion.getSkillImage());
                            startActivity(intent);
                        }
                    });
                } else {
                    imageView1.setVisibility(View.GONE);
                }
                // When the skill has no user, or its user is the same object as mUser, mUser is
                // written into the skill, so the block below reads the user from the skill either
                // way.
                if(mQuestion.getSkillUser() == null || mQuestion.getSkillUser() == mUser){
                    mQuestion.setSkillUser(mUser);
                }
                {
                    userPanel.setVisibility(View.VISIBLE);
                    final User user = mQuestion.getSkillUser();
                    final TextView name = (TextView) mHeader.findViewById(R.id.name);
                    TextView xuexiao = (TextView) mHeader.findViewById(R.id.xuexiao);
                    final RoundImageView avatar = (RoundImageView) mHeader.findViewById(R.id.avatar);
                    avatar.setRoundBackground(R.drawable.bg_male_photo);
                    avatar.setOffset(6);
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转至用户概览
                            Intent tent = new Intent();
                            // The profile screen receives the user under this extra key, trailing
                            // space included.
                            tent.putExtra("用户 ", user);
                            tent.setClass(NewNewSkillDetailActivity.this, NewUserProfileActivity.class);
                            startActivity(tent);
                        }
                    });
                    name.setText(user.getNickName());
                    name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转至用户概览
                            Intent tent = new Intent();
                            tent.putExtra("用户 ", user);
                            tent.setClass(NewNewSkillDetailActivity.this, NewUserProfileActivity.class);
                            startActivity(tent);
                        }
                    });
                    // Shown as school and specialty joined by a slash.
                    String s = user.getSchool() + "/" + user.getSpecialty();
                    xuexiao.setText(s);
                    String headPic =mQuestion.getSkillUser().getHeadPic();
                    headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
                    mImageCallback.loadImage(headPic,new ICallback(){
                        @Override
                        public void onProgressUpdate(Integer... values) {
                        }
                        @Override
                        public void onPreExecute() {
                        }
                        @Override
                        public void onPostExecute(Bitmap bitmap) {
                            if(bitmap != null && !bitmap.isRecycled()){
                                avatar.setImageBitmap(bitmap);
                            }
                        }
                        @Override
                        public void onCancelled() {
                        }});
                }

                String tv1 = mQuestion.getSkillDesc();
                if(tv1 != null){
                    SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(tv1, getApplicationContext());
                    tv.setText(ssb);
                }

                // The response's counts replace the local ones only when both are non-zero:
                // visitCnt 5 with interestCnt 0 gives a product of 0, so the skill's own counters
                // are shown, while 5 and 3 show the response's values.
                int vistCnt  =mQuestion.visitorCnt;
                int answerCnt =mQuestion.interestCnt;
                if(mApi != null && mApi.visitCnt * mApi.interestCnt != 0){
                    vistCnt = mApi.visitCnt;
                    answerCnt = mApi.interestCnt;
                }
                tv2.setText(String.valueOf(vistCnt));
                tv3.setText(String.valueOf(answerCnt));
            }
        }

        /**
         * Shows the header's empty panel when mList is empty. The owner gets a button to
         * MainTabActivity with tab 1; another viewer gets a prompt text only when commenting is
         * allowed. With comments present the panel is hidden.
         */
        public void handle() {
            LinearLayout ll = (LinearLayout) mHeader.findViewById(R.id.linearLayout2);
            Button btn = (Button) mHeader.findViewById(R.id.button1);
            TextView tt = (TextView) mHeader.findViewById(R.id.textView5);
            if (mList != null && mList.size() == 0) {
                ll.setVisibility(View.VISIBLE);
                if(isMe()){
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent tent = new Intent();
                            tent.putExtra("tab",1);
                            tent.setClass(NewNewSkillDetailActivity.this,MainTabActivity.class);
                            startActivity(tent);
                        }
                    });
                    btn.setVisibility(View.VISIBLE);
                }else{
                    if(showInputPanel()){ // 不是我的问题
                        tt.setText("还没有人回复她\n赶紧占沙发！");
                    }

                }
            } else {
                ll.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            // One extra row for the header, so an empty mList still shows one row.
            return mList.size() + 1;// 往列表 开始处 加solution
        }


        @Override
        public Object getItem(int position) {
            // 第一个是 header
            return position == 0 ? mQuestion : mList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder m;

            Object object = getItem(position);
            // The header view is returned as it is and never goes through the recycling branch
            // below.
            if (object instanceof Skill) {
                view = mHeader;
            } else if (object instanceof skillComment) {
                if (convertView == null) {
                    m = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.newskill_answer_item, null);
                    init(convertView, m);
                    convertView.setTag(m);

                } else {
                    Object tag = convertView.getTag();
                    // A recycled view without a ViewHolder tag, such as the header, is not reused;
                    // a fresh row is inflated instead.
                    if(tag instanceof ViewHolder){
                        m = (ViewHolder) tag;
                    }else{
                        m = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.newskill_answer_item, null);
                        init(convertView, m);
                        convertView.setTag(m);
                    }
                }// positon 减一
                {
                    if (m != null) {
                        skillComment q = (skillComment) getItem(position); // item为对象
                        handleItem(m, q);
                    }
                }
                view = convertView;
            }

            return view;
        }

        /**
         * Binds one comment row: author avatar and name with profile links, distance, text, time,
         * picture, reply and report buttons, and the list of replies.
         */
        private void handleItem(final ViewHolder m, final skillComment q) {
            if(q != null ){
                final User answerUser = q.getCommentUser();
                if(answerUser == null){
                }else{
                    m.mAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转至用户概览
                            Intent tent = new Intent();
                            tent.putExtra("用户 ", answerUser);
                            tent.setClass(NewNewSkillDetailActivity.this, NewUserProfileActivity.class);
                            startActivity(tent);
                        }
                    });
                    m.mName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转至用户概览
                            Intent tent = new Intent();
                            tent.putExtra("用户 ", answerUser);
                            tent.setClass(NewNewSkillDetailActivity.this, NewUserProfileActivity.class);
                            startActivity(tent);
                        }
                    });

                    String headPic =answerUser.getHeadPic();
                    headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
                    final String avatarUrl = headPic;
                    // The URL is stored as a tag, so the async load sets the bitmap only if the
                    // view still belongs to this comment; a row recycled for another comment
                    // meanwhile keeps that comment's avatar.
                    m.mAvatar.setTag(R.id.avatar, avatarUrl);
                    mImageCallback.loadImage(headPic,new ICallback(){
                        @Override
                        public void onProgressUpdate(Integer... values) {
                        }
                        @Override
                        public void onPreExecute() {
                        }
                        @Override
                        public void onPostExecute(Bitmap bitmap) {
                            if(bitmap != null && !bitmap.isRecycled()
                                    && TextUtils.equals(avatarUrl,
                                            (String) m.mAvatar.getTag(R.id.avatar))){
                                m.mAvatar.setImageBitmap(bitmap);
                            }
                        }
                        @Override
                        public void onCancelled() {
                        }});

                    m.mName.setText(answerUser.getNickName()); // 设置昵称

                    // 计算与用户的距离
                    double distance = LocationFragment.getDistance(answerUser.getLat(), answerUser.getLng(), mLat, mLng);
                    m.mLoc.setText(String.valueOf(distance) + "km");
                    String tv1 = q.getComment();
                    if(tv1 != null){
                        SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(tv1, getApplicationContext());
                        m.mAnswerContent.setText(ssb);
                    }
                    m.mTime.setText(TimeUtils.calTimeBefore(q.getAddTime().getTime()));

                    if (!TextUtils.isEmpty(q.getCommentImageHost()) && !TextUtils.isEmpty(q.getCommentImage())) {
                        m.mPic.setVisibility(View.VISIBLE);
                        String url =  q.getCommentImageHost() + q.getCommentImage();
                        url = RestClient.getImgUrl(url, 1, -1, -1, -1, NewNewSkillDetailActivity.this);
                        mImageCallback.loadImage(url,m.mPic,null);
                        m.mPic.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), ImageViewActivity.class);
                                intent.putExtra("imgkey",q.getCommentImage());
                                startActivity(intent);
                            }
                        });
                    } else {
                        m.mPic.setVisibility(View.GONE);
                    }

                    // 是否还能回复
                    boolean canrelpy;
                    // canReply 1 shows the reply button; any other value hides it while keeping
                    // its space, as INVISIBLE does.
                    if(q.canReply == 1){
                        canrelpy = true;
                    }else{
                        canrelpy = false;
                    }

                    if(canrelpy){
                        m.mHuiyin.setVisibility(View.VISIBLE);
                        m.mHuiyin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The index of this comment object in mList tells post which
                                // comment receives the reply.
                                int i = mList.indexOf(q);
                                mCurrentAnswerIndex = i;
                                ths();
                            }
                        });
                    }else{
                        m.mHuiyin.setVisibility(View.INVISIBLE);
                    }
                    m.mJubao.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Jubao();
                        }
                    });
//--------------------------------add reply----------------------------
                    List<commentReply> replies = q.getCommentReplys();
                    if (replies != null && replies.size() > 0) {
                        m.mReplyPanel.setVisibility(View.VISIBLE);
                        // The panel is emptied first because a recycled row still holds the
                        // previous comment's reply lines.
                        m.mReplyPanel.removeAllViews();
                        for (int i = 0; i < replies.size(); i++) {
                            TextView tv = new TextView(getApplicationContext());
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                            tv.setLayoutParams(lp);
                            tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
                            tv.setTextColor(color);
                            commentReply nar = replies.get(i);
                            String username = nar.getUserName();
                            User u = mQuestion.getSkillUser();
                            if(u == null){
                                u = mUser;
                            }
                            // Each reply is labelled with the skill owner's nickname, or mUser's
                            // when the skill has no user, unless its userName equals the comment
                            // author's; then the author's nickname is used.
                            String nickName = u.getNickName();
                            if(!TextUtils.isEmpty(username) && username.equals(q.getCommentUser().getUserName())){
                                nickName = q.getCommentUser().getNickName();
                            }
                            String reply = nar.getReply();
                            // The nickname appears in its own colour with a full-width colon,
                            // followed by the reply text, all parsed as HTML.
                            tv.setText(Html.fromHtml("<font color='#4663A4'>" + nickName + "：</font>" + reply));
                            m.mReplyPanel.addView(tv);
                        }
                    } else {
                        m.mReplyPanel.setVisibility(View.GONE);
                    }
//------------------------------------end ----------------------------------
                }
            }
        }

        /**
         * Redraws the row of one comment in place. Example: the comment at mList index 0 is
         * adapter position 1, and with first visible position 0 the child fetched is 2, one more
         * than the header offset alone. When that child is off screen nothing is drawn here, and
         * the row updates on its next getView.
         */
        public void updateUIByAnswer(skillComment newAnswer) {
            int i = mList.indexOf(newAnswer);
            ViewHolder m;
            int index = i + 1;
            int visiblePosition = mListView.getFirstVisiblePosition();
            View convertView = mListView.getChildAt((index + 1) - visiblePosition);

            m = new ViewHolder();
            if (convertView != null) {
                init(convertView, m);
                handleItem(m, newAnswer);
            }
        }


        /**
         * Looks up each row view once; the avatar style is set here too, so recycled rows keep it
         * without setting it again.
         */
        private void init(View convertView, ViewHolder m) {
            m.mName = (TextView) convertView.findViewById(R.id.name);
            m.mAnswerContent = (TextView) convertView.findViewById(R.id.answer);
            m.mTime = (TextView) convertView.findViewById(R.id.time);
            m.mLoc = (TextView) convertView.findViewById(R.id.loc);
            m.mAvatar = (RoundImageView) convertView.findViewById(R.id.avatar);
            m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
            m.mAvatar.setOffset(6);
            m.mPic = (SmartImageView) convertView.findViewById(R.id.imageView2);

            m.mReplyPanel = (LinearLayout) convertView.findViewById(R.id.replyresultpanel);
            m.mReply = (TextView) convertView.findViewById(R.id.myreply);
            m.mAddPanel = (LinearLayout) convertView.findViewById(R.id.replypanel);

            m.mHuiyin = (TextView) convertView.findViewById(R.id.ths);
            m.mYue = (TextView) convertView.findViewById(R.id.siliao);
            m.mJubao = (TextView) convertView.findViewById(R.id.jubao);
            m.mView1 = convertView.findViewById(R.id.imageView111);
            m.mShade = convertView.findViewById(R.id.shade);
            m.mTowx = (LinearLayout) convertView.findViewById(R.id.towx);
            m.mShadeContent = (LinearLayout) convertView.findViewById(R.id.shade_content);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Failed or cancelled results are only logged.
        if (resultCode != RESULT_OK) {
            Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
        } else {
            Trace.logV(TAG, "data = " + data);
            switch (requestCode) {
                case 2:// 如果是调用相机拍照时

                    // Request code 2 reads the camera picture from GetPicFragment's static
                    // imageUri; code 4 reads the chosen picture from the returned intent.
                    if (GetPicFragment.imageUri != null) {
                        set(GetPicFragment.imageUri);
                    }
                    break;

                case 4:

                    if (data != null) {
                        Uri img = data.getData();
                        set(img);
                    }
                    break;
            }
        }

    }

    /**
     * Turns a picked picture into one upload-ready key. The picture is saved in the camera folder,
     * scaled with bounds 640 and 640 into a temp file, hashed into a key, moved to that key's
     * large path, and a 60-pixel thumbnail is written to its small path and shown in the preview.
     * mPics is cleared first, so a new pick replaces the old one.
     */
    private void set(Uri uri) {
        mPics.clear();
        // The file name has millisecond resolution, so each picture writes its own local file.
        long nowMillis = System.currentTimeMillis();
        // Example: milliseconds ending in 042 add "_42", without padding, before ".jpg".
        String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss", nowMillis).toString() + "_" + (nowMillis % 1000) + ".jpg";
        String dir = QFile.getCameraDir();// 获取目录
        String localPath = dir + imgName;
        // 保存至图片
        QFile.saveBitmap(getApplicationContext(), uri, localPath);
        // The temp name is the MD5 of the package name, so every pick reuses the same temp path
        // before the file is moved to its key's path.
        String cachPath = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());
        QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640, 640);
        String key = RestClient.getMd5(getApplicationContext(), cachPath);
        mPics.add(key);
        String bigPath = QFile.getPathByKey(key, true);
        QFile.moveFile(cachPath, bigPath); // 将其移动至bgimg
        int w = 60;
        final String smallPath = QFile.getPathByKey(key, false);
        QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, w);
        Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath, null);
        mPreview.setImageBitmap(bm);
        mAdd.setVisibility(View.GONE);
        mPreview.setVisibility(View.VISIBLE);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws all rows and, through the observer, reruns handle each time the screen comes
        // back.
        mAdapter.notifyDataSetChanged();
    }
}

/*
 * Screen for answering another user's question. onCreate reads a User passed under PARAM, shows
 * its question text and rounded head picture, and opens a notice dialog. The user types an answer,
 * optionally inserting emoji from a panel or opening a question-list panel. Clicks and
 * keyboard-driven resizes post codes to mHandler, which switches which of the input, emotion and
 * question panels is visible. Submitting disables the right button, checks the length in GBK
 * bytes, and sends the answer through RestClient; every rejection and every request callback
 * re-enables the button.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.OneQuestionPanel;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.view.RoundImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

import roboguice.inject.InjectView;

public class SbhelpActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Log tag used by onActivityResult.
     */
    private static final String TAG = "ToMyLady";
    /**
     * Created in onCreate only when a User extra is present; it loads the head picture
     * asynchronously.
     */
    private ImageCallback mImgCallback;
    @InjectView(R.id.left_button)
    View mLeft;
    /**
     * Tapping this button opens the question-list panel.
     */
    @InjectView(R.id.placeholder)
    Button mOther;
    /**
     * Submit button; onClick disables it before commit to block repeated submissions.
     */
    @InjectView(R.id.right_button)
    View mRight;
    @InjectView(R.id.textView1)
    TextView mQuestion;
    @InjectView(R.id.ib_face_keyboard)
    ImageButton mSmile;
    @InjectView(R.id.ib_add)
    ImageButton mTakePic;
    @InjectView(R.id.stub_emotion_panel)
    ViewStub mViewStub;
    @InjectView(R.id.et_mblog)
    EditText mEditText;
    @InjectView(R.id.questionlist)
    ViewStub mQuesViewStub;
    @InjectView(R.id.aboutinput)
    LinearLayout mInputPanel;

    /**
     * Message codes handled by mHandler; show_input is 0, so it is also what an empty message
     * would carry.
     */
    private static final int show_emotion_panel = 100;
    private static final int show_input = 0;
    private static final int show_question_list_panel = 102480;
    /**
     * Sent when the layout grows; the handler only logs it.
     */
    protected static final int MSG_DIMESS_INPUT = 10;
    protected static final int _0x01 = 1000;
    @InjectView(R.id.imageView1)
    RoundImageView mMask;
    /**
     * Both panels are inflated from their ViewStubs on first click and stay null until then, which
     * is why the handler null-checks them.
     */
    private EmotionPanel mEmotionPanel;
    private OneQuestionPanel mQuesPanel;
    private InputMethodManager mInputManager;
    private Vibrator mVibrator;
    private EmotionProvider mEmojiResProvider;
    /**
     * Set from the intent extra; getData reads its question id and user name.
     */
    private User mQuestionUser;
    /**
     * Endpoint path passed to RestClient.get.
     */
    private String mUrl = "/qinqin/answerAdd";
    private Api.answerAdd mApi;
    private int mQuestionID;
    /**
     * Intent extra key under which callers put the Serializable User to answer.
     */
    public static String PARAM = "user";

    /**
     * Converts the emoji markup in the edit text to message text, then rejects input that is
     * empty, 4 GBK bytes or shorter, or 2000 bytes or longer, before handing it to getData. Each
     * rejection re-enables mRight because onClick disabled it first. An unsupported GBK charset
     * makes getBytes throw, which propagates to onClick.
     */
    public void commit() throws Exception {
        // 检查用户输入是否合格
        String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
                .getText().toString(), this.getApplicationContext());
        // 内容空？
        if (TextUtils.isEmpty(mContent)) {
            // Empty input gets a 100 ms vibration and a shake animation instead of a toast.
            mVibrator.vibrate(100);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            mEditText.startAnimation(shake);
            mRight.setEnabled(true);

        } else {
            // GBK encodes ASCII as 1 byte and Chinese characters as 2. So "好的" is 4 bytes and
            // rejected, while "谢谢你" is 6 bytes and accepted.
            int length = mContent.getBytes("GBK").length;
            if (length <= 4) {
                mVibrator.vibrate(100);
                Toast.makeText(this.getApplicationContext(), "回复太短，请用心输入",
                        Toast.LENGTH_LONG).show();
                mRight.setEnabled(true);
                return;
            }
            // 字节过多？
            if (length >= 2000) {
                Toast.makeText(this.getApplicationContext(), "回复太长",
                        Toast.LENGTH_LONG).show();
                mRight.setEnabled(true);
                return;
            } else {
                // mRight stays disabled here until the asynchronous request calls back.
                getData(mContent);
                return;
            }
        }
    }

    /**
     * Runs on the main thread and owns all panel visibility switching. Some messages arrive
     * delayed by 100 ms, so a keyboard hide or show call made right after posting happens before
     * the panel change.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
            case show_emotion_panel:
                Trace.sysout("MSG_PANEL_STATE_CHANGE");
                if (mEmotionPanel != null) {
                    mEmotionPanel.setVisibility(View.VISIBLE);
                }
                break;
            // Sent on keyboard-driven shrink and when closing the emotion panel. It hides both
            // optional panels and shows the input row.
            case show_input:
                Trace.sysout("MSG_SHOW_INPUT");
                if (mEmotionPanel != null) {
                    mEmotionPanel.setVisibility(View.GONE);
                }
                if (mQuesPanel != null) {
                    mQuesPanel.setVisibility(View.GONE);
                }
                mInputPanel.setVisibility(View.VISIBLE);
                break;
            case MSG_DIMESS_INPUT:
                Trace.sysout("MSG_DIMESS_INPUT");
                break;
            // mQuesPanel is not null-checked here; this code is only posted from onClick after the
            // stub has been inflated.
            case show_question_list_panel:
                mInputPanel.setVisibility(View.GONE);
                mQuesPanel.setVisibility(View.VISIBLE);
                break;

            default:
                break;
            }
        }
    };

    /**
     * Unless handleDel reports it handled the emoji, the emoji's custom format is converted to a
     * styled span and inserted.
     */
    private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
        @Override
        public void onEmotionPanelItemClick(Emoji emoji, View view) {
            if (!handleDel(emoji, mEditText)) {
                // 配置普通表情
                SpannableStringBuilder ssb = EmotionProvider
                        .convetCustomFormatToHtml(emoji.getCustomFormat(),
                                getApplicationContext());
                // append adds the span at the end of the text, not at the cursor.
                mEditText.append(ssb);
            }
        }
    };

    /**
     * uiLogic uses the injected views, so it runs after setContentView.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_sbhelp);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mEmojiResProvider = EmotionProvider.getInstance(this.getApplicationContext());

        uiLogic();

        // 获取参数
        Intent intent = getIntent();
        Serializable sl = intent.getSerializableExtra(PARAM);
        // The instanceof check alone already rejects null. Without a User extra, no question, id
        // or picture is set.
        if (sl != null && sl instanceof User) {
            mQuestionUser = (User) sl;
            NewQuestion question = mQuestionUser.getQuestion();
            if (question != null) {
                mQuestion.setText(question.getQuestion());
                mQuestionID = question.getId();
                // Shares the current question id with the question-list panel through a static
                // setter.
                OneQuestionPanel.setCurrentQuestionID(mQuestionID);
            }
            mImgCallback = ImgDataTools.createImgCallBack(this);
            String headPic = mQuestionUser.getHeadPic();
            headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,this.getApplicationContext());
            
            mImgCallback.loadImage(headPic, new ICallback() {   
                @Override
                public void onPreExecute() {
                    
                }
                @Override
                public void onProgressUpdate(Integer... values) {
                    
                }
                @Override
                public void onPostExecute(Bitmap bitmap) {
                    // Null or recycled bitmaps are ignored, leaving the round background set in
                    // uiLogic.
                    if(bitmap != null && !bitmap.isRecycled()){
                        mMask.setImageBitmap(ImgDataTools.getRoundedCornerBitmap(bitmap));
                    }
                    
                }
                @Override
                public void onCancelled() {
                    
                }
            });
        }

        // 提示
        Dialog noticDialog = new AlertDialog.Builder(this).setTitle("使用须知")
                .setMessage("发送色情或其他不良信息的用户，如被举报核实，其账号将会被封禁，再也不能使用此邻宝账号。\r\n邻宝已经处理1000万次举报，共封禁设备1000台").setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setCancelable(false).create();
            // Shown each time onCreate runs. It is non-cancelable, so only its button dismisses
            // it.
            noticDialog.show();
    }

    /**
     * Sends questionId and the answer, plus questionUserName when the inherited mUser is set, as a
     * GET to mUrl. The callbacks come back through the library's handler and touch views directly.
     */
    private void getData(String answer) {
        RequestParams params = new RequestParams();
        params.put("questionId", String.valueOf(mQuestionUser.getQuestion().getId()));
        params.put("answer", answer);
        if (mUser != null) {
            params.put("questionUserName", mQuestionUser.getUserName());
        }
        RestClient.get(this.getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String arg1) {
                // The keyboard is hidden whatever the outcome of the response.
                mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                Trace.sysout(arg1);
                // An empty body is treated like a failed request.
                if(TextUtils.isEmpty(arg1)) {
                    Toast.makeText(SbhelpActivity.this.getApplicationContext(), "请求失败", 0).show();
                } else {
                    // Api.get_5_3 parses the body; only result == 1 counts as success.
                    mApi = Api.get_5_3(arg1);
                    // On a server-side refusal, the server's message is shown and the user may
                    // edit and resubmit.
                    if(mApi.result != 1) {
                        Toast.makeText(SbhelpActivity.this.getApplicationContext(), mApi.msg, 0).show();
                        mRight.setEnabled(true);
                        return;
                    }
                    Toast.makeText(SbhelpActivity.this.getApplicationContext(), mApi.msg, 0).show();
                    // 提示
                    Dialog noticDialog = new AlertDialog.Builder(SbhelpActivity.this).setTitle(mApi.msg)
                            .setPositiveButton("回首页", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setNegativeButton("添加技能", new AlertDialog.OnClickListener(){
                                     @Override
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                         Intent intent = new Intent();
                                         intent.setClass(SbhelpActivity.this, AddSkill.class);
                                         startActivity(intent);
                                         finish();
                                     }
                            }).setCancelable(false).create();
                        noticDialog.show();
                }
                // Also reached after an empty response, so the button is usable again in that case
                // too.
                mRight.setEnabled(true);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(SbhelpActivity.this.getApplicationContext(), "请求失败", 0).show();
                mRight.setEnabled(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v == mOther) {
            // 问题列表
            if (mQuesPanel == null) {
                // A ViewStub can be inflated only once, so the inflated panel is cached and
                // reused.
                mQuesPanel = (OneQuestionPanel) mQuesViewStub.inflate();
            }
            // The panel switch is posted with a delay while the keyboard is hidden at once.
            mHandler.sendEmptyMessageDelayed(show_question_list_panel, 100);
            mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        } else if (v == mEditText) {
            mHandler.sendEmptyMessage(show_input);
        } else if (v == mSmile) {
            // 表情
            if (mEmotionPanel == null) {
                mEmotionPanel = (EmotionPanel) mViewStub.inflate();
                mEmotionPanel
                        .setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
            }
            // Toggles between the two modes: when the panel is gone it is shown and the keyboard
            // hidden, otherwise the input row is restored and the keyboard requested.
            if (mEmotionPanel.getVisibility() == View.GONE) {
                mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
                mInputManager
                        .hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            } else {
                mHandler.sendEmptyMessageDelayed(show_input, 100);

                mInputManager.showSoftInput(mEditText, 0);
            }
        } else if (v == mTakePic) {
            // 选取图片并裁剪
            Bundle bundle = new Bundle();
            // Tells GetPicFragment to crop the chosen picture.
            bundle.putBoolean("need_crop", true);
            GetPicFragment mGetDialogFragment = GetPicFragment
                    .create(bundle);
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.setCustomAnimations(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            mGetDialogFragment.show(ft, "getpic");
        } else if (v == mRight) {
            // 提交
            try {
                // 只能点一次
                mRight.setEnabled(false);

                commit();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v == mLeft) {
            finish();
        }
    }

    /**
     * Shows a share list from R.array.share, where index 0 shares the question to the WeChat
     * timeline and 1 to a session. It uses the inherited mUser's question and always returns
     * false.
     */
    private boolean already() {
        // 选择分享
        Dialog noticDialog = new AlertDialog.Builder(SbhelpActivity.this).setTitle("你需要先分享此问题到微信，才能查看别的男生的回复")
            .setItems(R.array.share, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WXManager wxFragment = WXManager.getInstance(SbhelpActivity.this);
                    switch (which) {
                    case 0:
                        // timeline
                        if (mUser != null) {
                            NewQuestion nq = mUser.getQuestion();
                            if (nq != null) {
                                wxFragment.setText(SbhelpActivity.this, nq.getQuestion(), "weixin_timeline", "");
                            }
                        }
                        break;
                    case 1:
                        // session
                        if (mUser != null) {
                            NewQuestion nq = mUser.getQuestion();
                            if (nq != null) {
                                wxFragment.setText(SbhelpActivity.this, nq.getQuestion(), "weixin_session", "");
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }).create();
        noticDialog.show();
        return false;
    }
    
    /**
     * Sets up the round avatar with a 6 offset, registers the click listeners, and turns
     * keyboard-driven size changes into handler messages.
     */
    private void uiLogic() {
        // 圆形头像
        mMask.setRoundBackground(R.drawable.bg_male_photo);
        mMask.setOffset(6);

        mSmile.setOnClickListener(this);
        mTakePic.setOnClickListener(this);
        mSmile.setOnClickListener(this);
        mOther.setOnClickListener(this);
        mRight.setOnClickListener(this);
        mLeft.setOnClickListener(this);

        ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
        rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {

                // A shrink, for example from oldh 1200 to h 700, posts show_input. A growth posts
                // MSG_DIMESS_INPUT, and an equal height posts nothing.
                if (oldh > h) {
                    // 控件变小了，可能是输入法打开了
                    mHandler.sendEmptyMessage(show_input);
                } else if (oldh < h) {
                    // 控件变大了，可能是输入法隐藏了
                    mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
                }
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are only logged with their request code, result code and
        // data, then ignored.
        if (resultCode != RESULT_OK) {
            Trace.logE(TAG, "requestCode = " + requestCode);
            Trace.logE(TAG, "resultCode = " + resultCode);
            Trace.logE(TAG, "data = " + data);
            return;
        }
        Trace.logV(TAG, "data = " + data);

        switch (requestCode) {
        case 1:
            // The picked image is read from GetPicFragment's static imageUri, not from the
            // returned Intent.
            Uri imageUri = GetPicFragment.imageUri;

            break;

        default:
            break;
        }

    }

}

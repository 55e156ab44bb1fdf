/*
 * Shows one question with a paged list of its answers, and lets the viewer answer it (optionally
 * with one picture), reply to an answer, or close their own question. onCreate reads the
 * NewQuestion extra, then uiLogic wires the views and builds the adapter, and getData(String,
 * String) requests the first page. The page callback stores the parsed response in mApi and posts
 * after_getData to mHandler; the handler merges the answers into mList, toggles the input panel,
 * and calls onLoad, which saves the last answer's sort time as the cursor for the next page.
 * Sending goes through commit, an optional upload, and then getData(String), which inserts the new
 * answer at the top of mList. The adapter shows the question header at position 0 and the answer
 * mList.get(n - 1) at position n, and updateUIByAnswer redraws a single visible row after a reply
 * action.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewAnswer;
import cn.melraro.nb.data.NewAnswerReply;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.LocationFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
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
 * Handles the list's pull-to-refresh and load-more events through XListView.IXListViewListener,
 * and handles clicks for the title buttons, send, smiley, add-picture and preview views in the one
 * onClick method.
 */
public class NewRequestDetailActivity extends BaseActivity implements
		XListView.IXListViewListener, View.OnClickListener {
	/**
	 * onClick compares mRight's current text with CLOSE and MORE to choose an action, so any other
	 * text on that button makes it do nothing.
	 */
	private static final String CLOSE = "关闭";
	/**
	 * SharedPreferences key under which addHelpedId stores the joined question ids.
	 */
	public static final String HELPED_ID = "helped_question";
	private static final String MORE = "...";
	private static final String TAG = "RequestDetailActivity";
	protected static final int _0x01 = 1000;
	/**
	 * Message codes for mHandler; each network callback or layout listener posts one of these
	 * codes instead of touching the list directly.
	 */
	protected static final int after_getData = 101;
	private static final int after_send_success = 102480;
	/**
	 * handleMessage has no case for this code, so a dimess_input message reaches the default
	 * branch and changes nothing.
	 */
	protected static final int dimess_input = 10;
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;

	/**
	 * Intent extra key; onCreate only uses the value when it is a NewQuestion.
	 */
	public static String PARAM = "question";

	private thisAdapter mAdapter;
	@InjectView(R.id.add)
	ImageButton mAdd;
	private AlertDialog mAlertDialog;
	// 网络操作
	private Api.answerGetByQuestionV2 mApi;
	/**
	 * Holds the parsed result of the latest visitor, close and answer-add requests; each of these
	 * fields is overwritten by every new response.
	 */
	private Api.api_basic mApi_addvisitor;
	private Api.api_basic mApi_close;
	private Api.answerAdd mApi_will;
	@InjectView(R.id.chatting_content_et)
	EditText mEditText;
	private EmotionProvider mEmojiResProvider;
	private EmotionPanel mEmotionPanel;
	private ImageCallback mImageCallback;
	private InputMethodManager mInputManager;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.listView1)
	XListView mListView;
	private View mOperatePanel;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	private NewQuestion mQuestion;

	private long mQuestionID;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.right_button_2)
	Button mRight2;
	@InjectView(R.id.send)
	Button mSend;
	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;
	private Vibrator mVibrator;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	/**
	 * Paths relative to the server base; each one is passed to RestClient.get together with
	 * RequestParams.
	 */
	private String mUrl = "/qinqin/answerGetByQuestionV2";

	private String mUrl_addvisitor = "/qinqin/questionVisitorAdd";
	private String mUrl_reply = "/qinqin/answerReply";
	private String mUrl_yiyue = "/qinqin/answerUpdateIsRead";
	private String mUrl_tosiliao = "/qinqin/answerUpdateIsPrivateChat";
	private String mUrl_close = "/qinqin/questionClose";

	// 分页大小
	private int mPageSize = 10;

	/**
	 * Paging cursor: an empty value makes getData send no sortTime, so the server returns the
	 * first page. onLoad sets it and refresh clears it.
	 */
	private String mSortTime = "";

	// 是否刷新第一页
	private boolean mRefresh = false;

	/**
	 * Formatted time of the last completed load, shown in the list header by onLoad.
	 */
	private String mLastRefreshTime = "";
	/**
	 * Set from the size of the last page: with mPageSize 10, a page of 10 answers leaves it true
	 * and a page of 7 makes it false, which stops onLoadMore from requesting more.
	 */
	private boolean mHasNextPage = true;

	/**
	 * Answers only; the question header is not in this list, so adapter position = list index + 1.
	 */
	private List<NewAnswer> mList = new ArrayList<NewAnswer>();
	// 写回复
	private String mUrl_will = "/qinqin/answerAdd";
	// 待上传的图片
	public List<String> mPics = new ArrayList<String>();
	// 当前的ListView高度
	private int mListViewCurrentHeight = -1;

	// 当前加入回复的NewAnswer的IndexOf
	private int mCurrentAnswerIndex = -1;
	/**
	 * Text of the reply dialog opened by ths(); post() sends it and reads it again on success.
	 * commit() uses its own local variable with the same name.
	 */
	private String mContent = "";

	/**
	 * Question ids joined by "|", for example "12" and then "12|34". Read from and saved under
	 * HELPED_ID by addHelpedId().
	 */
	private String mHelpedIds = "";
	/**
	 * Updated on every scroll event to the top offset of the first visible child, or 0 when the
	 * list has no children.
	 */
	int top = 0;
	/**
	 * Runs on the main thread; UI changes after network results and keyboard resizes are routed
	 * through these message codes.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// Posted when the layout shrinks. The edit text is clicked and focused in a post() so
			// that this happens after the current layout pass, and with at least two answers
			// test() scrolls the last answer into view.
			case show_input:
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.GONE);
				mEditText.post(new Runnable() {

					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
					}
				});
				if (mList.size() >= 2) {
					test();
				}
				break;
			case show_emotion_panel:
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.VISIBLE);
				break;

			// mRefresh decides whether the incoming page replaces the list (pull-to-refresh) or is
			// appended (load more). mList must be updated before updateHeader, because handle()
			// reads its size to show the empty-state panel. mHasNextPage must be set before
			// onLoad, which reads it to choose the footer text.
			case after_getData:

				if (mApi != null) {
					// 先加载数据
					if (mRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.answers);
					if (showInputPanel()) {
						mInputPanel.setVisibility(View.VISIBLE);
					} else {
						mInputPanel.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
					mAdapter.updateHeader();
					mHasNextPage = mApi.answers.size() >= mPageSize;
					// 停止上拉和刷新

					onLoad();
				}
				break;
			// Posted 100 ms after a successful reply or status change, to collapse the input
			// panel.
			case after_send_success:
				mInputPanel.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Emoji taps from the panel: handleDel gets first chance (for example a delete key) and
	 * returns true when it consumed the tap; otherwise the emoji's custom format is converted to a
	 * span and appended to the edit text.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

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

	int position = 0;
	int fromTop = 0;

	/**
	 * Order matters here: mQuestion has to be read before uiLogic, because the adapter constructor
	 * builds the header from it and getData reads its id and user. A missing extra or one of the
	 * wrong type only shows a toast, and onCreate carries on.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_newrequestdetail);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		Intent intent = getIntent();
		Serializable t = intent.getSerializableExtra(PARAM);
		if (t != null) {
			if (t instanceof NewQuestion) {
				mQuestion = (NewQuestion) t;
				// Opening the question clears its pending push-message count, keyed by the
				// question id as a string.
				PushMessage.resetQuestionMessageCount(this.getApplication(),
						mQuestion.getId() + "");
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是NewQuestion对象",
						0).show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"传入参数为null，请传入NewQuestion对象", 0).show();
		}

		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider
				.getInstance(getApplicationContext());
		uiLogic();
		getData(null, null);
		// The question's owner gets the CLOSE action on mRight and an edit button that reopens
		// AddRequestActivity with this question. Other users have mRight hidden, with its text set
		// to MORE.
		if (isMe()) {
			mRight.setVisibility(View.VISIBLE);
			mRight.setText(CLOSE);
			mRight2.setVisibility(View.VISIBLE);
			mRight2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.setClass(NewRequestDetailActivity.this,
							AddRequestActivity.class);
					tent.putExtra(AddRequestActivity.PARAM, mQuestion);
					startActivity(tent);

				}
			});
		} else {
			mRight2.setVisibility(View.GONE);
			mRight.setVisibility(View.VISIBLE);
			mRight.setVisibility(View.GONE);
			mRight.setText(MORE);
		}
		// A solved question overrides the button text and turns off clicks, so onClick can never
		// match CLOSE for it.
		if (mQuestion != null) {
			// 状态（1为求助中，0为已解决）
			if (mQuestion.getQuestionStatus() == 0) {

				mRight.setText("已解决");
				mRight.setClickable(false);
			}
		}
	}

	/**
	 * The owner check uses User.equals against mUser; a question without a user never counts as
	 * the viewer's own.
	 */
	private boolean isMe() {
		if (mQuestion.getQuestionUser() == null)
			return false;
		if (mQuestion.getQuestionUser().equals(mUser))
			return true;
		return false;
	}

	/**
	 * The delete item in the preview's context menu drops the picked image, so the next commit
	 * sends text only and the add button shows again.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.del) {
			mPics.clear();
			mPreview.setVisibility(View.GONE);
			mAdd.setVisibility(View.VISIBLE);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only mPreview is registered for a context menu (in uiLogic), so only a long press on it
		// inflates menu_2.
		if (v == mPreview)
			getMenuInflater().inflate(R.layout.menu_2, menu);
	}

	/**
	 * Records a visit of type 0 for this question. The parsed reply is only stored, and onFinish
	 * hides the progress bar whether the request succeeded or failed.
	 */
	private void addVisitor() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionUserName", mQuestion.getQuestionUser()
				.getUserName());
		params.put("questionId", mQuestion.getId() + "");
		params.put("visitType", String.valueOf(0));

		RestClient.get(getApplicationContext(), mUrl_addvisitor, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_addvisitor = Api.get_api_basic(arg1);
						}
					};

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					};
				});
	}

	/**
	 * Returns false until the first page has arrived, because mApi is still null; after that only
	 * a canAnswer of 1 shows the panel.
	 */
	public boolean showInputPanel() {
		// 只有canAnswer为1时显示输入面板
		boolean result = false;
		if (mApi != null) {
			if (mApi.canAnswer == 1) {
				return true;
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Opens the picture picker without cropping; the chosen picture comes back through
		// onActivityResult with request code 2 or 4.
		if (v == mAdd) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mSend) {
			// commit() can throw from the GBK encoding; re-enabling send here keeps the button
			// usable after such a failure.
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
			// The emotion panel is inflated from the ViewStub on the first smiley tap only; after
			// that the field holds the inflated panel, and the stub is never inflated again.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// When the panel is hidden, the keyboard closes and the panel appears 100 ms later.
			// Otherwise the keyboard opens, which shrinks the layout, and the resize listener then
			// posts show_input, which hides the panel.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mRight) {
			CharSequence text = mRight.getText();
			if (text != null) {
				if (text.toString().equals(CLOSE)) {
					// 准备关闭请求
					closeRequest(mQuestion.getId() + "");
				} else if (text.toString().equals(MORE)) {
				}
			}
		} else if (v == mPreview) {
			// The preview is only visible after set() has put a key into mPics, so mPics.get(0) is
			// the key of the picked image.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ImageViewActivity.class);
			intent.putExtra("imgkey", mPics.get(0));
			startActivity(intent);
		}

	}

	/**
	 * On result 1 the button text changes away from CLOSE, so later taps no longer send a close
	 * request; in both result branches the server's msg is shown.
	 */
	public void closeRequest(String questionId) {
		RequestParams params = new RequestParams();
		params.put("questionId", questionId);
		RestClient.get(getApplicationContext(), mUrl_close, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_close = Api.get_api_basic(arg1);
							if (mApi_close.result == 1) {
								mRight.setText("已解决");
								Toast.makeText(getApplicationContext(),
										mApi_close.msg, 0).show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_close.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					};
				});
	}

	/**
	 * mCurrentAnswerIndex is set when a row's reply button is tapped; it stays -1 until then, and
	 * in that case this returns null.
	 */
	public NewAnswer getCurrentAnswer() {
		NewAnswer q = null;
		if (mCurrentAnswerIndex != -1) {
			q = mList.get(mCurrentAnswerIndex);
		}
		return q;
	}

	/**
	 * Sends mContent as a reply to the answer chosen by mCurrentAnswerIndex. On success the reply
	 * is mirrored locally: a NewAnswerReply is appended, the answer is marked read, canReply is
	 * taken from the server, and the visible row is redrawn.
	 */
	private void post() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null)
			params.put("questionId", String.valueOf(mQuestion.getId()));
		final NewAnswer currentAnswer = getCurrentAnswer();
		if (currentAnswer != null)
			params.put("answerId", String.valueOf(currentAnswer.getId()));
		params.put("reply", mContent);
		RestClient.get(getApplicationContext(), mUrl_reply, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							Api.answerReply api = Api.get_5_12(arg1);
							if (api.result == 1) {
								// 传递给adapter让其更新APP端额UI
								NewAnswerReply answerReply = new NewAnswerReply();
								answerReply.setUserName(mUser.getUserName());
								answerReply.setReply(mContent);
								currentAnswer.getAnswerReply().add(
										answerReply);
								
								currentAnswer.setIsRead(1);
								
								
								//更新canReply为api中的canReply
								currentAnswer.setCanReply(api.canReply);

								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();

								// Only a row that is currently on screen is redrawn here; the same
								// NewAnswer object is in mList, so off-screen rows show the change
								// the next time getView binds them.
								mAdapter.updateUIByAnswer(currentAnswer);
								
								mHandler.sendEmptyMessageDelayed(after_send_success, 100);
								mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					};
				});
	}

	/**
	 * Lists the reasons from R.array.jubao; choosing one only shows the chosen text in a toast,
	 * and no request is sent.
	 */
	public void Jubao() {
		AlertDialog jubao = new AlertDialog.Builder(this)
				.setTitle("举报原因")
				.setItems(R.array.jubao, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] ss = getResources().getStringArray(
								R.array.jubao);
						String text = ss[which];
						Toast.makeText(getApplicationContext(), text, 0)
								.show();
					}
				}).create();
		jubao.show();
	}

	/**
	 * Sends the question and the current answer to mUrl_yiyue; on result 1 the answer is marked
	 * read locally and its row is redrawn.
	 */
	private void yue() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null)
			params.put("questionId", String.valueOf(mQuestion.getId()));
		final NewAnswer currentAnswer = getCurrentAnswer();
		if (currentAnswer != null)
			params.put("answerId", String.valueOf(currentAnswer.getId()));
		RestClient.get(getApplicationContext(), mUrl_yiyue, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {

						if (!TextUtils.isEmpty(arg1)) {
							Api.api_basic api = Api.get_api_basic(arg1);
							if (api.result == 1) {
								currentAnswer.setIsRead(1);
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();

								mAdapter.updateUIByAnswer(currentAnswer);

								mHandler.sendEmptyMessageDelayed(
										after_send_success, 100);
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					};
				});
	}

	/**
	 * On result 1 the answer is marked read and private-chat locally, its row is redrawn, and
	 * ChatUiActivity opens with the question's user as the extra.
	 */
	private void answerUpdateIsPrivateChat() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null)
			params.put("questionId", String.valueOf(mQuestion.getId()));
		final NewAnswer currentAnswer = getCurrentAnswer();
		if (currentAnswer != null)
			params.put("answerId", String.valueOf(currentAnswer.getId()));
		RestClient.get(getApplicationContext(), mUrl_tosiliao, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						if (!TextUtils.isEmpty(arg1)) {
							Api.api_basic api = Api.get_api_basic(arg1);
							if (api.result == 1) {
								currentAnswer.setIsRead(1);
								currentAnswer.setIsPrivateChat(1);
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();

								mAdapter.updateUIByAnswer(currentAnswer);

								mHandler.sendEmptyMessageDelayed(
										after_send_success, 100);

								Intent intent = new Intent();
								intent.setClass(NewRequestDetailActivity.this,
										ChatUiActivity.class);
								intent.putExtra("用户参数",
										mQuestion.getQuestionUser());
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										api.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					};
				});
	}

	/**
	 * Builds a new dialog each time and keeps it in mAlertDialog so that both buttons can dismiss
	 * it. Confirm only sends when the text is 4 to 280 GBK bytes long: two Chinese characters (4
	 * bytes) pass, while "abc" (3 bytes) vibrates and is rejected.
	 */
	public void ths() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View textEntryView = inflater.inflate(
				R.layout.alert_dialog_text_entry, null);
		mAlertDialog = new AlertDialog.Builder(this).setView(textEntryView)
				.create();
		// 绑定控件
		Button quxiao = (Button) textEntryView.findViewById(R.id.quxiao);
		Button queding = (Button) textEntryView.findViewById(R.id.commit);
		final EditText context = (EditText) textEntryView
				.findViewById(R.id.username_edit);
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
					if (mContent == null)
						mContent = "";
					int length;
					length = mContent.getBytes("GBK").length;
					if (length < 4) {
						mVibrator.vibrate(100);
						Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
								Toast.LENGTH_LONG).show();
					} else if (length > 280) {
						Toast.makeText(getApplicationContext(), "回复太长",
								Toast.LENGTH_LONG).show();
					} else {
						post();
						mAlertDialog.dismiss();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Relies on the RoboGuice-injected views, which are in place once setContentView has run in
	 * onCreate. It also creates mAdapter, which the handler and the network callbacks use later.
	 */
	private void uiLogic() {
		registerForContextMenu(mPreview);
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mAdapter = new thisAdapter();
		// Load-more starts with empty footer text; onLoad sets the text once it knows whether
		// there is another page.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setLoadMoreText("");
		// A touch scroll hides mOperatePanel when that field is set.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {  
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  
                    if(mOperatePanel!=null){
						mOperatePanel.setVisibility(View.GONE);
					}
                    break;  
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
                    break;  
				}  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {


				  //计算第一个可视Item的顶端的位置
                View v=mListView.getChildAt(0);  
                top=(v==null)?0:v.getTop();
				
			}
		});

		mSend.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		

		// A shorter layout is taken as the keyboard opening and posts show_input; a taller one
		// posts dimess_input.
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);
				} else if(oldh<h){
					mHandler.sendEmptyMessage(dimess_input);
				}
			}
		});

	}

	// 将最后一条回答定位到列表可见区域的底部
	private void test() {
		// Runs 20 ms after being posted, so that the list has been laid out and getHeight is
		// valid. It measures a freshly built view of the last answer with unspecified specs (0, 0)
		// and offsets that row by list height minus row height. With 3 answers, loc is 3 and
		// selection 4 is placed so that its bottom meets the list's bottom.
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int mListViewH = mListView.getHeight(); // ListView 高度
				// 获取最后一个item的高度
				int position = mList.size() - 1;
				int loc = position + 1;// 避开headerview后的数据项位置
				View itemView = mAdapter.getView(loc, null, mListView);
				itemView.measure(0, 0);
				int mItemHeight = itemView.getMeasuredHeight()
						+ mListView.getDividerHeight(); // Item 高度

				System.out.println("ListView 高度:" + mListViewH);
				System.out.println("Item 高度:" + mItemHeight);
				NewAnswer na = (NewAnswer) mAdapter.getItem(loc);
				System.out.println(na.getAnswerUser().getNickName());
				System.out.println("loc:" + loc);
				mListView.setSelectionFromTop(loc + 1, mListViewH - mItemHeight);
			}
		}, 20);
	}

	/**
	 * The page argument is ignored; the next page is chosen by the mSortTime cursor that onLoad
	 * saved.
	 */
	public void more(int page) {
		mRefresh = false;
		getData(null, null);
	}

	/**
	 * Clearing the cursor asks for the first page, and mRefresh tells the handler to replace mList
	 * instead of appending.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "";
		getData(null, null);
	}

	/**
	 * The cursor is taken from mSortTime, not from the sortTime argument; a null or empty pageSize
	 * falls back to mPageSize. The second put of questionId replaces the first one with the same
	 * value.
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
			params.put("questionId", String.valueOf(mQuestion.id));
		} else {
			Toast.makeText(getApplicationContext(), "getdata newquestion对象为空",
					0).show();
		}
		params.put("questionUserName", mQuestion.getQuestionUser()
				.getUserName());
		params.put("questionId", mQuestion.getId() + "");

		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							// Only result 1 posts after_getData. On any other result the toast
							// shows the server msg, but mApi still keeps the failed response,
							// which showInputPanel and updateHeader read.
							mApi = Api.get_5_8_1(arg1);
							if (mApi.result == 1) {
								mHandler.sendEmptyMessage(after_getData);
								List<NewAnswer> answers = mApi.answers;

							} else {
								Toast.makeText(getApplicationContext(),
										mApi.msg, 0).show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					};

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					};
				});
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * With no next page, only the footer's loading state is stopped, and no request is made.
	 */
	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Stops both list indicators and stores the next-page cursor: if the last answer in mList has
	 * sortTime 500, the following more() sends sortTime=500.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (mList.size() > 0) {
			int i = mList.size() - 1;
			// 更新sort时间
			mSortTime = String.valueOf(mList.get(i).getSortTime());
		}

		if (!mHasNextPage) {
			mListView.setLoadMoreText("");
		} else {
			mListView.setLoadMoreText("查看更多");
		}
	}

	/**
	 * Text is converted from the edit box's emoji format to message format before checking. Empty
	 * text vibrates and shakes the box. Otherwise the length must be 10 to 280 GBK bytes: five
	 * Chinese characters (10 bytes) pass, while nine ASCII letters do not.
	 */
	public void commit() throws Exception {
		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());
		if (TextUtils.isEmpty(mContent)) {
			// 震动并抖动输入框
			mVibrator.vibrate(100);
			Animation shake = AnimationUtils
					.loadAnimation(NewRequestDetailActivity.this, R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			int length;
			length = mContent.getBytes("GBK").length;
			if (length < 10) {
				mVibrator.vibrate(100);
				Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
						Toast.LENGTH_LONG).show();
			} else if (length > 280) {
				Toast.makeText(getApplicationContext(), "回复太长",
						Toast.LENGTH_LONG).show();
			} else {
				// Send is disabled until the answer request's onFinish re-enables it. If commit()
				// throws, onClick re-enables it; a failed upload or emptied text does too.
				mSend.setClickable(false);
				// With a picked image the upload runs first, and its success path sends the
				// answer; without one the answer is sent at once.
				String imageKey = getImg();
				if (!TextUtils.isEmpty(imageKey)) {
					upload(imageKey);
				} else {
					getData(mContent);
				}
			}
		}

	}

	/**
	 * Uploads the large file stored under the local key. On success the key returned by the server
	 * replaces mPics' only entry, so getData(String) sends it as answerImage. The edit text is
	 * read again at that moment, and empty text re-enables send without posting.
	 */
	private void upload(String imgKey) {
		mProgress.setVisibility(View.VISIBLE);
		String path = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(), path,
				new JSONObjectRet() {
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
						String txt = EmotionProvider.convertCustomFormatToMsg(
								mEditText.getText().toString(),
								getApplicationContext());
						if (!TextUtils.isEmpty(txt))
							getData(txt);
						else
							mSend.setClickable(true);
					}
				});
	}

	/**
	 * Returns the single picked image key, or null when nothing is picked.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	/**
	 * Appends the current question id to the ids saved under HELPED_ID and writes the whole string
	 * back there.
	 */
	private void addHelpedId() {
		// The stored string is read again on every call, and nothing checks for duplicates, so
		// answering question 12 twice stores "12|12".
		mHelpedIds = Config.getSharedPreferences(getApplication(), null).getString(HELPED_ID, "");
		if (mHelpedIds.equals("")) {
			mHelpedIds = String.valueOf(mQuestion.id);
		} else {
			mHelpedIds = mHelpedIds + "|" + mQuestion.id;
		}
		// 保存到本地
		SharedPreferences.Editor editor = Config.getEditor(getApplication(), null);
		editor.putString(HELPED_ID, mHelpedIds);
		editor.commit();
	}

	/**
	 * Posts an answer with the optional image key. On result 1 a local NewAnswer is built and
	 * inserted at index 0, the question counts are raised, the header is rebuilt, and the id is
	 * saved with addHelpedId. On a failed result the method returns before mRight is enabled
	 * again, while onFinish re-enables send in every case.
	 */
	private void getData(final String answer) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(mQuestion.getId()));
		params.put("answer", answer);
		final String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey)) {
			params.put("answerImage", imageKey);
		}
		// questionUserName is only sent when mUser is non-null.
		if (mUser != null)
			params.put("questionUserName", mQuestion.getQuestionUser()
					.getUserName());
		RestClient.get(getApplicationContext(), mUrl_will, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg1) {
						// 收起输入法
						mInputManager.hideSoftInputFromWindow(
								mEditText.getWindowToken(), 0);
						Trace.sysout(arg1);
						if (!TextUtils.isEmpty(arg1)) {
							mApi_will = Api.get_5_3(arg1);
							if (mApi_will.result == 1) {
								mInputPanel.setVisibility(View.GONE);
								NewAnswer na = new NewAnswer();
								na.setAnswer(answer);
								na.setAddTime(new Date(System
										.currentTimeMillis()));
								na.setAnswerUser(mUser);
								if (!TextUtils.isEmpty(imageKey))
									na.setAnswerImage(imageKey);
								// These local increments only show in the header when mApi's visit
								// and answer counts multiply to zero; otherwise updateHeader
								// prefers the server counts.
								mQuestion.answerCnt++;
								mQuestion.visitCnt++;
								mList.add(0, na);
								mAdapter.notifyDataSetChanged();
								mAdapter.updateHeader();
								Toast.makeText(getApplicationContext(),
										mApi_will.msg, 0)
										.show();
								addHelpedId();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_will.msg, 0).show();
								return;
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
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
	 * Sends a love action with the current edit text and mQuestionID; the caller supplies the
	 * response handler.
	 */
	public void answer(AsyncHttpResponseHandler asyncHttpResponseHandler) {
		String url = "/yameidie/loveAction";
		RequestParams params = new RequestParams();
		params.put("beUserName", mUser.getUserName());
		params.put("isLove", "1");
		params.put(
				"answer",
				EmotionProvider.convertCustomFormatToMsg(mEditText.getText()
						.toString(), getApplicationContext()));
		params.put("questionId", String.valueOf(mQuestionID));
		RestClient.get(getApplicationContext(), url, params,
				asyncHttpResponseHandler);
	}

	/**
	 * Rebinds every visible row whenever the activity comes back to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false only when the answer's user equals mUser; an answer without a user returns
	 * true.
	 */
	public boolean gotoPrivateChat(NewAnswer q) {
		boolean is;
		if (q.getAnswerUser() == null) {
			is = true;
		} else if (mUser.equals(q.getAnswerUser())) {
			is = false;
		} else {
			is = true;
		}
		return is;
	}

	/**
	 * Caches the views that init finds in one answer row, so recycled rows skip the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView mAnswerContent;
		LinearLayout mAddPanel;
		RoundImageView mAvatar;
		// 举报
		TextView mJubao;
		// 越
		TextView mYue;
		TextView mLoc;
		// 回音
		TextView mHuiyin, mName, mTime, mReply;
		LinearLayout mTowx;
		SmartImageView mPic;

		// 回复面板/（我的回复/别人的回复）
		LinearLayout mReplyPanel;
		LinearLayout mShadeContent;
		View mView1, mShade;

	}

	/**
	 * Returns one shared header view at position 0 and inflated answer rows after it; the header
	 * is inflated once when the adapter is built.
	 */
	class thisAdapter extends BaseAdapter {

		private int width = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		private LayoutInflater mInflater = LayoutInflater
				.from(getApplicationContext());
		private View mHeader = mInflater.inflate(R.layout.newrequest_detail,
				null);

		String url = "/qinqin/answerGradeUpdate";

		private int height;

		/**
		 * Pixel text size and color applied to each generated reply line in handleItem.
		 */
		private int dimensionPixelSize = (int) getResources().getDimension(
				R.dimen.ts_4);
		private int color = getResources().getColor(R.color.black);

		/**
		 * Filling the header here means the question shows before any answers arrive; mList is
		 * empty at that point, so handle() shows the empty-state panel.
		 */
		public thisAdapter() {
			updateHeader();
		}

		/**
		 * Rebinds every header field from mQuestion, and from mApi when it has arrived; it does
		 * nothing while mQuestion is null.
		 */
		private void updateHeader() {
			if (mQuestion != null) {
				handle();
				TextView tv = (TextView) mHeader
						.findViewById(R.id.questioncontent);
				TextView time = (TextView) mHeader.findViewById(R.id.time);
				TextView tv3 = (TextView) mHeader.findViewById(R.id.textView2);
				TextView tv2 = (TextView) mHeader.findViewById(R.id.textView4);
				TextView tv7 = (TextView) mHeader.findViewById(R.id.textView7);
				View tohelpdetail = mHeader.findViewById(R.id.tohelpdetail);
				time.setText(TimeUtils.calTimeBefore(mQuestion.getSortTime()));
				// 已解决 未解决 1 解决了0
				if (mQuestion.getQuestionStatus() == 0) {
					tv7.setVisibility(View.VISIBLE);
				} else {
					tv7.setVisibility(View.GONE);
				}
				// 去查看
				if (mQuestion.getVisitCnt() != 0) {
					// The link is only attached when the visit count is non-zero; a listener that
					// was attached stays in place on later rebuilds.
					tohelpdetail.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									HelpDetailActivity.class);
							intent.putExtra(HelpDetailActivity.PARAM,
									mQuestion);
							startActivity(intent);
						}
					});
				}
				final RelativeLayout userPanel = (RelativeLayout) mHeader
						.findViewById(R.id.userpanel);
				SmartImageView imageView1 = (SmartImageView) mHeader
						.findViewById(R.id.imageView1);
				// The image shows only when both host and key are non-empty; the loaded URL is
				// host + key, while the viewer receives only the key.
				if (!TextUtils.isEmpty(mQuestion.getQuestionImageHost())
						&& !TextUtils.isEmpty(mQuestion.getQuestionImage())) {
					imageView1.setVisibility(View.VISIBLE);
					String imgUrl2 = mQuestion.getQuestionImageHost()+mQuestion.getQuestionImage();
					imageView1.setImageUrl(imgUrl2);
					imageView1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									ImageViewActivity.class);
							intent.putExtra("imgkey", mQuestion.getQuestionImage());
							startActivity(intent);
						}
					});
				} else {
					imageView1.setVisibility(View.GONE);
				}
				// 如果User为空，显示本机User
				if (mQuestion.getQuestionUser() == null
						|| mQuestion.getQuestionUser() == mUser) {
					mQuestion.setQuestionUser(mUser);
				}

				userPanel.setVisibility(View.VISIBLE);
				final User user = mQuestion.getQuestionUser();
				TextView name = (TextView) mHeader.findViewById(R.id.name);
				TextView xuexiao = (TextView) mHeader
						.findViewById(R.id.xuexiao);
				final RoundImageView avatar = (RoundImageView) mHeader
						.findViewById(R.id.avatar);
				avatar.setRoundBackground(R.drawable.bg_male_photo);
				avatar.setOffset(6);
				avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("用户 ", user);
						tent.setClass(NewRequestDetailActivity.this,
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				});

				name.setText(user.getNickName());
				name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra("用户 ", user);
						tent.setClass(NewRequestDetailActivity.this,
								NewUserProfileActivity.class);
						startActivity(tent);
					}
				});

				String s = user.getSchool() + "/" + user.getSpecialty();
				xuexiao.setText(s);
				String headPic = mQuestion.getQuestionUser().getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getApplicationContext());
				// The header view is never recycled, so a bitmap that is non-null and not recycled
				// is applied without any tag check.
				mImageCallback.loadImage(headPic, new ICallback() {
					public void onCancelled() {
					}

					public void onPostExecute(Bitmap bitmap) {
						if (bitmap != null && !bitmap.isRecycled()) {
							avatar.setImageBitmap(bitmap);
						}
					};

					public void onPreExecute() {
					}

					public void onProgressUpdate(Integer... values) {
					}
				});
				String tv1 = mQuestion.getQuestion();
				if (tv1 != null) {
					SpannableStringBuilder ssb = EmotionProvider
							.convetCustomFormatToHtml(tv1,
									getApplicationContext());
					tv.setText(ssb);
				}
				// Server counts win only when both are non-zero: with mApi visitCnt 5 and
				// answerCnt 0 the product is 0, so the question's own counts stay on screen.
				int vistCnt = mQuestion.visitCnt;
				int answerCnt = mQuestion.answerCnt;
				if (mApi != null) {
					if ((mApi.visitCnt) * (mApi.answerCnt) != 0) {
						vistCnt = mApi.visitCnt;
						answerCnt = mApi.answerCnt;
					}
				}

				tv2.setText(String.valueOf(vistCnt));
				tv3.setText(String.valueOf(answerCnt));
			}

		}

		// header handle
		public void handle() {
			LinearLayout ll = (LinearLayout) mHeader
					.findViewById(R.id.linearLayout2);
			Button btn = (Button) mHeader.findViewById(R.id.button1);
			TextView tt = (TextView) mHeader.findViewById(R.id.textView5);

			if (mList != null) {
				if (mList.size() == 0) {
					ll.setVisibility(View.VISIBLE);// 添加TextView的布局
					if (isMe()) {
						tt.setVisibility(View.VISIBLE);
						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent tent = new Intent();
								tent.putExtra("tab", 1);
								tent.setClass(NewRequestDetailActivity.this,
										MainTabActivity.class);
								startActivity(tent);
							}
						});
						btn.setVisibility(View.VISIBLE);
					} else {
						if (showInputPanel()) {
							tt.setVisibility(View.VISIBLE);
							tt.setText("还没有人回复她\n赶紧占沙发！");
						}
					}
				} else {
					ll.setVisibility(View.GONE);

				}
			} else {
				ll.setVisibility(View.GONE);
			}

		}

		/**
		 * The extra item is the question header, so an empty mList still gives a count of 1.
		 */
		@Override
		public int getCount() {
			// 第一项为问题头部
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 maps to the question; position 3, for example, maps to mList.get(2).
			return position == 0 ? mQuestion : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * The header is returned as it is, with no holder. A recycled view without a ViewHolder
		 * tag, such as the header, is not reused, and a new answer row is inflated instead.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = null;

			Object item = this.getItem(position);
			if (item instanceof NewQuestion) {
				v = mHeader;
			} else if (item instanceof NewAnswer) {
				final NewAnswer q;
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.newrequest_answer_item, null);
					init(convertView,holder);
					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.newrequest_answer_item, null);
						init(convertView,holder);
						convertView.setTag(holder);
					}
				}
				if (holder != null) {
					q = (NewAnswer) this.getItem(position);
					handleItem(holder,q);
				}
				v = convertView;
			}

			return v;

		}

		/**
		 * Binds only when both the answer and its user are non-null. Every listener is set again
		 * on each bind, so a recycled row acts on its current answer.
		 */
		private void handleItem(final ViewHolder holder, final NewAnswer q) {
			if (q != null) {
				final User answerUser = q.getAnswerUser();
				if (answerUser != null) {
					holder.mAvatar.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("用户 ", answerUser);
							tent.setClass(NewRequestDetailActivity.this,
									NewUserProfileActivity.class);
							startActivity(tent);
						}
					});

					holder.mName.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("用户 ", answerUser);
							tent.setClass(NewRequestDetailActivity.this,
									NewUserProfileActivity.class);
							startActivity(tent);
						}
					});

					String headPic = answerUser.getHeadPic();
					headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
					final String avatarUrl = headPic;
					// Tags the avatar with its URL, so that a bitmap arriving late for a row that
					// has since been recycled is dropped when the URL no longer matches.
					holder.mAvatar.setTag(R.id.avatar, avatarUrl);
					mImageCallback.loadImage(headPic, new ICallback() {
						public void onCancelled() {
						}

						public void onPostExecute(Bitmap bitmap) {
							if (bitmap != null && !bitmap.isRecycled()
									&& TextUtils.equals(avatarUrl,
											(String) holder.mAvatar.getTag(R.id.avatar))) {
								holder.mAvatar.setImageBitmap(bitmap);
							}
						};

						public void onPreExecute() {
						}

						public void onProgressUpdate(Integer... values) {
						}
					});

					holder.mName.setText(answerUser.getNickName());

					// Distance from the viewer's stored mLat and mLng, printed as the raw double
					// followed by "km".
					double distance = LocationFragment.getDistance(
							answerUser.getLat(), answerUser.getLng(), mLat,
							mLng);
					holder.mLoc.setText(String.valueOf(distance) + "km");
					String tv1 = q.getAnswer();
					if (tv1 != null) {
						SpannableStringBuilder ssb = EmotionProvider
								.convetCustomFormatToHtml(tv1,
										getApplicationContext());
						holder.mAnswerContent.setText(ssb);
					}
					holder.mTime.setText(TimeUtils.calTimeBefore(q
							.getAddTime().getTime()));

					if (!TextUtils.isEmpty(q.getAnswerImageHost())
							&& !TextUtils.isEmpty(q.getAnswerImage())) {
						holder.mPic.setVisibility(View.VISIBLE);
						String url = q.getAnswerImageHost()
								+ q.getAnswerImage();
						url = RestClient.getImgUrl(url, 1, -1, -1, -1,
								NewRequestDetailActivity.this);
						mImageCallback.loadImage(url, holder.mPic, null);
						// 点击事件
						holder.mPic.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),
										ImageViewActivity.class);
								intent.putExtra("imgkey",
										q.getAnswerImage());
								startActivity(intent);
							}
						});
					} else {
						holder.mPic.setVisibility(View.GONE);
					}

					// Only canReply 1 shows the reply button; INVISIBLE keeps the button's space,
					// so the row layout does not shift.
					boolean canrelpy = (q.canReply == 1) ? true : false;

					if (canrelpy) {
						holder.mHuiyin.setVisibility(View.VISIBLE);
						holder.mHuiyin
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Remembers which answer the reply dialog belongs to;
										// indexOf relies on NewAnswer.equals to find this object
										// in mList.
										int i = mList.indexOf(q);
										mCurrentAnswerIndex = i;
										ths();
									}
								});
					} else {
						holder.mHuiyin.setVisibility(View.INVISIBLE);
					}



					holder.mJubao.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Jubao();
						}
					});

					// The reply lines are rebuilt from scratch on each bind, and removeAllViews
					// prevents a recycled row from keeping lines from its earlier answer.
					List<NewAnswerReply> replies = q.getAnswerReply();
					if (replies != null && replies.size() > 0) {
						holder.mReplyPanel.setVisibility(View.VISIBLE);
						holder.mReplyPanel.removeAllViews();
						for (int i = 0; i < replies.size(); i++) {
							TextView tv = new TextView(
									getApplicationContext());
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							tv.setLayoutParams(lp);
							tv.setGravity(Gravity.LEFT
									| Gravity.CENTER_VERTICAL);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									dimensionPixelSize);
							tv.setTextColor(color);
							NewAnswerReply nar = replies.get(i);
							String username = nar.getUserName();
							// Each reply line is labelled with the question owner's nickname (or
							// mUser's when the question has no user), unless the reply's userName
							// equals the answerer's userName; for example, a reply by the answerer
							// is shown under the answerer's nickname.
							User u = mQuestion.getQuestionUser();
							if (u == null)
								u = mUser;
							String nickName = u.getNickName();
							// 回复者是回答者本人时显示回答者昵称
							if (!TextUtils.isEmpty(username)
									&& username.equals(q.getAnswerUser()
											.getUserName())) {
								nickName = q.getAnswerUser().getNickName();

							}

							String reply = nar.getReply();
							tv.setText(Html
									.fromHtml("<font color='#4663A4'>"
											+ nickName + "："
											+ "</font>" + reply));
							holder.mReplyPanel.addView(tv);
						}

					} else {
						holder.mReplyPanel.setVisibility(View.GONE);
					}

				}
			}
		}
		/**
		 * Also sets the avatar's round background and offset, once per inflated row or once per
		 * view passed in from updateUIByAnswer.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mName = (TextView) convertView
					.findViewById(R.id.name);
			holder.mAnswerContent = (TextView) convertView
					.findViewById(R.id.answer);
			holder.mTime = (TextView) convertView
					.findViewById(R.id.time);
			holder.mLoc = (TextView) convertView
					.findViewById(R.id.loc);
			holder.mAvatar = (RoundImageView) convertView
					.findViewById(R.id.avatar);
			holder.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			holder.mAvatar.setOffset(6);
			holder.mPic = (SmartImageView) convertView
					.findViewById(R.id.imageView2);
			holder.mReplyPanel = (LinearLayout) convertView
					.findViewById(R.id.replyresultpanel);
			holder.mReply = (TextView) convertView
					.findViewById(R.id.myreply);
			holder.mAddPanel = (LinearLayout) convertView
					.findViewById(R.id.replypanel);
			holder.mHuiyin = (TextView) convertView
					.findViewById(R.id.ths);
			holder.mYue = (TextView) convertView
					.findViewById(R.id.siliao);
			holder.mJubao = (TextView) convertView
					.findViewById(R.id.jubao);
			holder.mView1 = convertView.findViewById(R.id.imageView111);
			holder.mShade = convertView.findViewById(R.id.shade);
			holder.mTowx = (LinearLayout) convertView
					.findViewById(R.id.towx);
			holder.mShadeContent = (LinearLayout) convertView
					.findViewById(R.id.shade_content);
		}

		/**
		 * True when the answer has at least one reply.
		 */
		private boolean showReplyResult(NewAnswer q) {
			boolean result = false;
			List<NewAnswerReply> nar = q.getAnswerReply();
			if (nar != null && nar.size() > 0)
				return true;
			return result;
		}

		/**
		 * Redraws one row in place without notifying the adapter. The answer at mList index 2 is
		 * adapter position 3, and with first visible position 0 it is looked up as child 4.
		 * getChildAt returns null for rows that are off screen, and those rows are skipped.
		 */
		public void updateUIByAnswer(NewAnswer newAnswer) {
			int i = mList.indexOf(newAnswer);
			int index = i+1;
			//获取listview加载完成的第一项的位置.比如进入页面显示的是前10条的话,这个值就是0,要是显示的是10到19的话,这个值就是10
			int visiblePosition = mListView.getFirstVisiblePosition();
			//listview未加载出来的项会返回空值,所以这里view会为null.
			View convertView = mListView.getChildAt(index+1-visiblePosition);
			ViewHolder holder = new ViewHolder();
			if (convertView != null) {
				init(convertView,holder);
				handleItem(holder,newAnswer);
			}
		}
	}

	/**
	 * Request code 2 reads the camera picture from the static GetPicFragment.imageUri, and code 4
	 * reads the gallery URI from the result data; any result other than RESULT_OK is only logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case 2:// 拍照
				if (GetPicFragment.imageUri != null) {
					Uri uri = GetPicFragment.imageUri;
					set(uri);
				}
				break;
			case 4:// 相册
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

	/**
	 * Keeps exactly one picked image: the picture is saved under a name stamped to the minute,
	 * scaled to fit 640x640 into a temp file named from the package name's MD5, and keyed by the
	 * MD5 of that scaled file. It is then moved to the large-file path for that key, and a
	 * 60-pixel-wide thumbnail is written and shown. Two picks within the same minute use the same
	 * file name.
	 */
	private void set(Uri uri) {
		mPics.clear();
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis()).toString() + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath1 = dir + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath1);

		// The temp path is the same on every call, and the file is moved away right after its key
		// is computed.
		final String cachPath = QFile.getCacheTemp()
				+ Tools.MD5.toMd5(getPackageName().getBytes());
		// 压缩大图
		QFile.saveBitmapForBig(getApplicationContext(),
				localPath1, cachPath, 640, 640);

	
			// 由压缩后的图片计算key
			String key = RestClient.getMd5(getApplicationContext(), cachPath);
			// mPics was cleared at the start, so this key becomes its only entry; getImg, upload
			// and the preview click all read it from there.
			mPics.add(key);

			String bigPath = QFile.getPathByKey(key, true);
			QFile.moveFile(cachPath, bigPath);
			
			int w = 60;
			String smallPath = QFile.getPathByKey(key, false);
			QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, w);
			Bitmap bm = BitmapUtlis.load(getApplicationContext(), smallPath,
					null);
			mPreview.setImageBitmap(bm);
			mAdd.setVisibility(View.GONE);
			mPreview.setVisibility(View.VISIBLE);

	}


}

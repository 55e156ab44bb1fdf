/*
 * Shows one question with its paged answers and their replies, and lets the viewer answer, reply,
 * rate, accept, delete, favourite, close the question and toggle push notifications. onCreate
 * reads the NewQuestion extra, wires the views in uiLogic and requests the first page. Each server
 * response is parsed into an Api object; the answers list reply posts after_getData to mHandler,
 * which copies the answers into mList and redraws the adapter and both question headers. The
 * adapter's row 0 is the question header and rows after it are answers. Row click handlers set
 * mCurrentAnswerIndex before calling optAnswer, removeMyFeed, removeMyFeedBack, caina or the reply
 * overload of getData, which all act on getCurrentAnswer. mType (0 answer, 1 reply) and mBeUser
 * (the user a reply is aimed at) configure the single shared input panel.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ICallback;
import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.ResizeLayout.OnResizeListener;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.custominterface.NoLineClickSpan;
import cn.melraro.nb.custominterface.NoLineClickSpan.onNickClickListener;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.QuestionTag;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.TalkerAnswerReply;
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
import cn.melraro.nb.view.TDialog;
import cn.melraro.nb.view.TitleView;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Acts as the XListView pull-to-refresh and load-more listener, and as the one click handler for
 * the add, send, back, smiley, answer, append, close and preview controls registered in uiLogic.
 */
public class NewTalkerGroupActivity2 extends BaseActivity implements
		IXListViewListener, OnClickListener {

	
	/**
	 * Message codes for mHandler. dimess_input is posted by the resize listener when the layout
	 * grows; handleMessage has no case for it, so it reaches the default branch.
	 */
	protected static final int dimess_input = 10;

	/**
	 * Posted when the resize layout shrinks; the handler hides the emotion panel and calls test()
	 * to scroll the current row into view.
	 */
	protected static final int toXiao = 200;
	/**
	 * Posted from the answers list request only when its result is 1; the handler then reads mApi.
	 */
	protected static final int after_getData = 101;
	private static final int show_input = 0;
	private static final int show_emotion_panel = 100;
	private static final int after_send_success = 102480;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.send)
	Button mSend;
	@InjectView(R.id.operatePanel)
	LinearLayout mOperate;

	@InjectView(R.id.add)
	ImageButton mAdd;

	@InjectView(R.id.right_button)
	Button mRight;

	@InjectView(R.id.right_button_answer)
	Button mAnswer;
	
	@InjectView(R.id.right_button_2)
	Button mRight2;
	
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.ismepanel)
	LinearLayout mIsMeOperatePanel;
	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;

	@InjectView(R.id.headerpanel)
	View mHeaderPanel;

	@InjectView(R.id.chatting_content_et)
	EditText mEditText;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	@InjectView(R.id.fav)
	ImageView mFav;
	/**
	 * Inflated from mViewStub on the first smiley click, so it is null until then and every use
	 * checks for null.
	 */
	private EmotionPanel mEmotionPanel;
	private EmotionProvider mEmojiResProvider;

	private static final String CLOSE = "关闭";
	public static final String PARAM = "参数";
	private static final String TAG = "NewTalkerGroupActivity2";
	private static final String TALKERGROUP_TIMELINE_CACHE_KEY = "schoolgroup_timeline";
	/**
	 * Relative endpoint paths passed to RestClient together with RequestParams.
	 */
	private String mUrl = "/qinqin/answerGetByQuestionV3";
	private String mUrl_reply = "/qinqin/answerReply";
	private String mUrl_caina = "/qinqin/questionUpdateAcceptAnswer";
	private String mUrl_del_feedback = "/qinqin/answerReplyDel";
	private String mUrl_del_feed = "/qinqin/answerDel";
	private String mUrl_close = "/qinqin/questionClose";
	/**
	 * Page size sent by getData(String, String) when its pageSize argument is empty, which is
	 * every call made here.
	 */
	private int mPageSize = 10;
	/**
	 * Paging cursor sent as sortTime: "0" asks for the first page, and onLoad replaces it with the
	 * sortTime of the last answer in mList.
	 */
	private String mSortTime = "0";
	/**
	 * True makes the next after_getData clear mList before adding, so a refresh replaces the list;
	 * more() sets it false so pages append.
	 */
	private boolean mRefresh = true;
	private String mLastRefreshTime = "";
	/**
	 * onLoadMore only requests another page while this is true; otherwise it just stops the
	 * load-more indicator.
	 */
	private boolean mHasNextPage = true;
	private List<TalkerAnswer> mList = new ArrayList<TalkerAnswer>();
	/**
	 * Image keys for the pending answer; set, upload and onActivityResult clear it before changing
	 * it, so the code here keeps at most one key, read by getImg at index 0.
	 */
	public List<String> mPics = new ArrayList<String>();
	private Vibrator mVibrator;
	private ImageCallback mImageCallback;
	private InputMethodManager mInputManager;
	/**
	 * Target of a reply to a reply. Null means the reply is aimed at the answer itself; the reply
	 * and accept requests reset it in onFinish and the answer button clears it.
	 */
	private User mBeUser;

	private Api.answerGetByQuestionV3 mApi;
	private Api.answerAdd mApi_will;
	private Api.api_basic mApi_close;
	private thisAdapter mAdapter;
	private String mUrl_will = "/qinqin/answerAdd";

	private NewQuestion mQuestion;
	/**
	 * Index into mList of the answer the next request acts on; -1 makes getCurrentAnswer return
	 * null, so every per-answer action sets it first.
	 */
	private int mCurrentAnswerIndex = -1;
	/**
	 * -1 until a button picks a mode, 0 for posting an answer, 1 for replying; commit does nothing
	 * beyond the empty-text shake when it is -1.
	 */
	private int mType = -1;
	/**
	 * The one row operation panel that is open; opening another row's panel or starting a touch
	 * scroll hides it.
	 */
	private View mOperatePanel;
	/**
	 * N drawables are the normal rating icons and H the highlighted ones; uiLogic gives each 28x28
	 * pixel bounds because setCompoundDrawables draws with the drawable's own bounds.
	 */
	private Drawable mGoodDrawableN;
	private Drawable mBadDrawableN;
	private Drawable mGoodDrawableH;
	private Drawable mBadDrawableH;
	private AlertDialog mAlertDialog;
	private AlertDialog mAlertDialog2;
	/**
	 * 1 when the question is in the user's favourites; taken from the list response and from every
	 * favourite toggle reply.
	 */
	private int mQuestionFavorite = 0;

	/**
	 * Created in a field initializer, so it runs messages on the thread that builds the activity,
	 * the main thread, where the request callbacks hand work to it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case show_emotion_panel:
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.VISIBLE);
				break;
			case after_getData:
				if (mApi != null) {
					// Refresh replaces the list, load-more appends the new page after the existing
					// answers.
					if (mRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.answers);
					// Only the asker gets the server's push flag copied onto the question, since
					// only the asker sees the notify switch.
					if(mQuestion.getQuestionUser().equals(mUser)){
						mQuestion.questionUserIdPush(mApi.questionUserIdPush);
					}
					mQuestionFavorite = mApi.questionFavorite;
					
					mOperate.setVisibility(View.VISIBLE);
					
					mFav.setImageResource(mQuestionFavorite==1?R.drawable.ic_fav_p:R.drawable.ic_fav_n);
					
					// Order matters: the adapter and both headers are redrawn from the new mList
					// and mApi, then onLoad stops the spinners and moves mSortTime to the last
					// answer now in the list.
					mAdapter.notifyDataSetChanged();
					mAdapter.updateHeader();
					initHeader(mHeaderPanel);
					onLoad(false);
				}
				break;
			case toXiao:
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.GONE);
				test();
				break;
			// Callers call onmTypeChanged first, so the hint set here for a reply target overrides
			// the generic one.
			case show_input: {
				Trace.sysout("show_input接收一次");
				if(mBeUser!= null){
					mEditText.setHint("回复"+mBeUser.getNickName());
				}
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}

				mInputPanel.setVisibility(View.VISIBLE);
				// Posted so focus and the soft keyboard are requested after the panel's visibility
				// change has been queued on the view.
				mEditText.post(new Runnable() {

					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
						mInputManager.showSoftInput(mEditText,
								InputMethodManager.SHOW_IMPLICIT);

					}
				});
			}
				break;

			case after_send_success:
				mInputPanel.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		};
	};

	AlertDialog mAlertDialogItemOpe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newtalkergroup);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mImageCallback = ImgDataTools.createImgCallBack(this);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider
				.getInstance(getApplicationContext());
		// A missing extra or a different type only shows a toast and leaves mQuestion null.
		Serializable serializable = getIntent().getSerializableExtra(
				NewTalkerGroupActivity2.PARAM);
		if (serializable != null) {
			if (serializable instanceof NewQuestion) {
				mQuestion = (NewQuestion) serializable;
				// Opening the question clears its pending push message count, keyed by the
				// question id as a string.
				PushMessage.resetQuestionMessageCount(
						getApplication(),
						String.valueOf(mQuestion.getId()));
			} else
				Toast.makeText(getApplicationContext(), "请确保参数是NewQuestion对象",
						Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入NewQuestion对象",
					Toast.LENGTH_SHORT).show();
		}
		// uiLogic creates mAdapter, which the after_getData branch needs once the request below
		// answers.
		uiLogic();

		mProgress.setVisibility(View.VISIBLE);
		getData(null, null);
		
		// The asker gets the owner panel and never the answer button; others keep the answer
		// button that initHeader shows when canAnswer is 1.
		if(isMe()){
			mIsMeOperatePanel.setVisibility(View.VISIBLE);
			mAnswer.setVisibility(View.GONE);
		}else{
			mIsMeOperatePanel.setVisibility(View.GONE);
			
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Opens the picture chooser without cropping; onActivityResult turns request codes 2 and 4
		// into a chosen image through set.
		if (v == mAdd) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment
					.create(bundle);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		}else if(v== mSend){
			try {
				// commit declares Exception because it encodes the text as GBK, so the send click
				// catches and prints anything it throws.
				commit(mType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v==mLeft){
			finish();
			
		}else if(v==mEditText){
			
		}else if(v== mSmile){
			// 显示自定义表情面板，如果没有就从stub中获取出来
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// A hidden panel is shown 100 ms later via show_emotion_panel while the keyboard is
			// hidden now; a visible panel brings the keyboard back instead, and toXiao hides the
			// panel when the layout shrinks.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel,
						100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText,
						InputMethodManager.SHOW_IMPLICIT);
			}
		}else if(v== mAnswer){
			// Answer mode: no reply target and no current answer; handle with true hides the
			// header's empty-state panel before the input opens.
			mBeUser = null;
			mType = 0;
			mCurrentAnswerIndex = -1;
			onmTypeChanged();
			handle(mAdapter.getHeader(), true);
			mHandler.sendEmptyMessage(show_input);
		}else if(v == mRight2){
			//问题追加
			Intent tent = new Intent();
			tent.setClass(this, AddRequestActivity.class);
			tent.putExtra(AddRequestActivity.PARAM, mQuestion);
			startActivity(tent);
			
		}else if(v == mRight){
			// Closes the question only while the button shows the close label; a successful
			// closeRequest relabels it, so later clicks send nothing.
			CharSequence text = mRight.getText();
			if(text != null){
				if(text.toString().equals("关闭")){
					closeRequest(String.valueOf(mQuestion.getId()));
				}
			}
		}else if(v==mPreview){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), AddPicBrowserUI.class);
			
			intent.putExtra("imgkey", mPics.get(0));
			
			// Request code 0xd2 (210) is matched in onActivityResult, where the browser can report
			// that the image was removed.
			startActivityForResult(intent, 0x000000d2);
		}
	}
	
	/**
	 * Sends the question id to the close endpoint; result 1 relabels mRight, and every outcome
	 * toasts the server message or a generic failure.
	 */
	public void closeRequest(String questionId){
		RequestParams params = new RequestParams();
		params.put("questionId", questionId);
		RestClient.get(getApplicationContext(), mUrl_close, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							mApi_close = Api.get_api_basic(content);

							if (mApi_close.result == 1) {
								
								
								mRight.setText("已解决");
								
								Toast.makeText(getApplicationContext(),
										mApi_close.msg, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										mApi_close.msg, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
	/**
	 * Answers may carry an image, so type 0 shows either the add button or the preview of the
	 * chosen image; replies hide both and only relabel the send button and hint.
	 */
	private void onmTypeChanged() {
		if (mType == 0) {
			if (mPics.size() > 0) {
				mAdd.setVisibility(View.GONE);
				mPreview.setVisibility(View.VISIBLE);
			} else {
				mPreview.setVisibility(View.GONE);
				mAdd.setVisibility(View.VISIBLE);
			}
			mSend.setText("回答");
			mEditText.setHint("请输入回答内容");
		} else {
			mAdd.setVisibility(View.GONE);
			mPreview.setVisibility(View.GONE);
			mSend.setText("回复");
			mEditText.setHint("请输入回复内容");
		}
	}

	/**
	 * assess 1 rates the current answer good, 2 bad. On result 1 the answer stores the assessment
	 * and its counter rises, e.g. goodCnt 3 becomes 4, and only that row is redrawn, where both
	 * buttons are then disabled.
	 */
	private void optAnswer(final int assess) {
		final TalkerAnswer currentAnswer = getCurrentAnswer();

		int answerId = currentAnswer.id;
		int questionId = mQuestion.id;

		RequestParams params = new RequestParams();
		params.put("assess", String.valueOf(assess));
		params.put("questionId", String.valueOf(questionId));
		params.put("answerId", String.valueOf(answerId));

		RestClient.get(getApplicationContext(),
				"/qinqin/answerUpdateAssess", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.api_basic api_basic = Api.get_11_7(content);

							if (api_basic.result == 1) {
								currentAnswer.myAnswerAssess = assess;
								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();
								if (assess == 1) {
									currentAnswer.goodCnt++;
								} else if (assess == 2) {
									currentAnswer.badCnt++;
								}
								mAdapter.updateUIByAnswer(currentAnswer);
							} else if (api_basic.result == -1) {
								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Deletes one reply of the current answer. Only replyType 0 selects the answer's reply list,
	 * and removal uses a fresh reply holding only replyId, so it finds the entry only if
	 * TalkerAnswerReply's equals matches on id.
	 */
	private void removeMyFeedBack(final int replyId, final int replyType) {
		mProgress.setVisibility(View.VISIBLE);
		final TalkerAnswer currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();
		params.put("replyId", String.valueOf(replyId));
		RestClient.get(getApplicationContext(), mUrl_del_feedback, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.api_basic api_basic = Api.get_11_7(content);
							if (api_basic.result == 1) {
								List<TalkerAnswerReply> toDele = null;
								if (replyType == 0) {
									toDele = currentAnswer.getAnswerReply();
								}
								TalkerAnswerReply sfb = new TalkerAnswerReply();
								sfb.setId(replyId);
								toDele.remove(sfb);
								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();

								// Redraws just the affected row in place instead of notifying the
								// whole list.
								mAdapter.updateUIByAnswer(currentAnswer);
							} else if (mApi.result == -1) {

								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();
							} else {

								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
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
	 * Deletes the current answer, whose index the delete dialog stores before calling this.
	 */
	private void removeMyFeed(final int feedId) {
		mProgress.setVisibility(View.VISIBLE);
		final TalkerAnswer currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(mQuestion.getId()));
		params.put("answerId", String.valueOf(feedId));
		RestClient.get(getApplicationContext(), mUrl_del_feed, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.api_basic api_basic = Api.get_5_4(content);
							if (api_basic.result == 1) {
								
								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();

								// removeCurrent looks the answer up with mList.indexOf, so it must
								// run before the answer is removed from mList below.
								mAdapter.removeCurrent(currentAnswer);
								
								TalkerAnswer sf=new TalkerAnswer();
								sf.setId(feedId);
								// A new TalkerAnswer carrying only feedId is passed to remove, so
								// the list entry is found only if TalkerAnswer's equals matches on
								// id.
								mList.remove(sf);
								mAdapter.notifyDataSetChanged();
							} else if (mApi.result == -1) {

								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
										.show();
							} else {

								Toast.makeText(getApplicationContext(),
										api_basic.msg, Toast.LENGTH_SHORT)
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
	 * Returns null when no answer is selected; the per-answer requests dereference the result, so
	 * callers set mCurrentAnswerIndex first.
	 */
	public TalkerAnswer getCurrentAnswer() {

		return mCurrentAnswerIndex != -1 ? mList.get(mCurrentAnswerIndex)
				: null;
	}

	/**
	 * Builds a QuestionTag from the question's tagId and tag text and opens the category screen
	 * with it under the tag-id extra.
	 */
	public  void gotoZhuanqu(){
		Intent intent = new Intent();
		intent.setClass(this,
				CategoryDetailActivity.class);
		QuestionTag tag = new QuestionTag();
		tag.id = mQuestion.tagId;

		tag.tagName = mQuestion.tag;
		intent.putExtra("tag-id", tag);
		startActivity(intent);
	}
	/**
	 * Must run after mQuestion is set: it reads the tag and creates the adapter, whose constructor
	 * builds the header from mQuestion.
	 */
	private void uiLogic() {
		mFav.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fav();
			}
		});
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mRight.setOnClickListener(this);
		
		mLeft.setOnClickListener(this);
		mAdapter = new thisAdapter();
		mAnswer.setOnClickListener(this);
		mRight2.setOnClickListener(this);
		
		// A question without a tag gets an empty, unclickable title; otherwise the title opens the
		// category screen.
		String tag = mQuestion.getTag();
		if (!TextUtils.isEmpty(tag)) {
			mTitle.setText(tag);
			mTitle.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoZhuanqu();
				}
			});
			
		} else {
			mTitle.setText("");
		}
		
		mGoodDrawableN = getResources().getDrawable(
				R.drawable.ic_help_good);
		mGoodDrawableN.setBounds(0, 0, 28, 28);

		mGoodDrawableH = getResources().getDrawable(
				R.drawable.ic_help_good_a);
		mGoodDrawableH.setBounds(0, 0, 28, 28);
		
		mBadDrawableN = getResources().getDrawable(
				R.drawable.ic_help_nogood);
		mBadDrawableN.setBounds(0, 0, 28, 28);
		mBadDrawableH= getResources().getDrawable(
				R.drawable.ic_help_nogood_a);
		
		
		mBadDrawableH.setBounds(0, 0, 28, 28);

		// Load-more stays enabled with an empty label until onLoad sets the label from
		// mHasNextPage.
		mListView.setPullLoadEnable(true);

		
		
		mListView.setXListViewListener(this);

		mListView.setAdapter(mAdapter);

		mListView.setLoadMoreText("");

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {

				// When a drag starts, the open row panel closes and a visible input panel is
				// hidden; 20 ms later the keyboard is hidden and the header's empty-state panel is
				// restored with handle(..., false).
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if(mOperatePanel != null){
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
									handle(mAdapter.getHeader(), false);
								}

							}
						}, 20);
					}
					break;

				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// The floating mHeaderPanel, a compact copy of the question header, is shown only
				// after the list row at position 0 has scrolled off, while the keyboard is not
				// active for mEditText and the input panel is hidden; its detail sections are
				// hidden so only the summary remains.
				if (firstVisibleItem != 0
						&& !mInputManager.isActive(mEditText)
						&& mInputPanel.getVisibility() == View.GONE) {
					mHeaderPanel.setVisibility(View.VISIBLE);
					mHeaderPanel.findViewById(R.id.images_keeper_li)
							.setVisibility(View.GONE);
					mHeaderPanel.findViewById(R.id.sourcepanel).setVisibility(
							View.GONE);
					
					mHeaderPanel.findViewById(R.id.huidaandliulan)
					.setVisibility(View.GONE);
					

					mHeaderPanel.findViewById(R.id.infopanelfor_zhedie)
							.setVisibility(View.GONE);
					mHeaderPanel.findViewById(R.id.somethingforxiaoguo)
					.setVisibility(View.GONE);

					mHeaderPanel.findViewById(R.id.sex_xuexiao)
							.setVisibility(View.GONE);
					mHeaderPanel.findViewById(R.id.notifypanel)
					.setVisibility(View.GONE);

				} else {
					// The return value of showAnswerBtn is not used here; the floating header is
					// simply hidden whenever the top of the list is visible or input is in
					// progress.
					showAnswerBtn();
					mHeaderPanel.setVisibility(View.GONE);
				}
			}
		});
		
		mSend.setOnClickListener(this);
		
		mSmile.setOnClickListener(this);
		
		
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		// A smaller new height, e.g. oldh 1200 to h 700 when the keyboard opens, posts toXiao; a
		// larger one posts dimess_input; equal heights post nothing.
		rl.setOnResizeListener(new OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					mHandler.sendEmptyMessage(toXiao);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(dimess_input);
				}
			}
		});
		// Fills the floating header once with the question fields; after_getData and addAnswer
		// fill it again with server counts.
		initHeader(mHeaderPanel);
		
		
	}

	/**
	 * Scrolls so the current answer's row ends at the bottom of the list, above the keyboard. It
	 * waits 20 ms, measures that row unconstrained, then selects its list position with a top
	 * offset of list height minus row height plus divider. mList index 0 measures adapter row 1
	 * and selects position 2; in answer mode, index -1 measures the header and selects position 1.
	 */
	private void test() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				int mListViewH = mListView.getHeight();
				int mItemHeight = 0;
				View itemView = mAdapter.getView(mCurrentAnswerIndex + 1, null,
						mListView);
				itemView.measure(0, 0);
				mItemHeight = itemView.getMeasuredHeight()
						+ mListView.getDividerHeight();
				
				mListView.setSelectionFromTop(mCurrentAnswerIndex + 2, mListViewH - mItemHeight);
				
				
			}
		}, 20);
	}

	/**
	 * The page argument is ignored; paging relies on mSortTime, which onLoad has already moved to
	 * the last loaded answer.
	 */
	public void more(int page) {
		mRefresh = false;
		getData(null, null);

	}

	/**
	 * Resets the cursor to "0" so the next response starts from the first page and replaces mList.
	 */
	public void refresh() {
		mRefresh = true;
		mSortTime = "0";
		getData(null, null);
	}

	/**
	 * The answers list request. Its sortTime argument is not read; the field mSortTime is sent
	 * instead, and pageSize falls back to mPageSize. Java resolves getData(null, null) here
	 * because null cannot become the int of the reply overload.
	 */
	public void getData(String sortTime, String pageSize) {

		RequestParams params = new RequestParams();

		if (!TextUtils.isEmpty(mSortTime)) {
			params.put("sortTime", mSortTime);
		}

		if (!TextUtils.isEmpty(pageSize)) {
			params.put("pageSize", pageSize);
		} else
			params.put("pageSize", String.valueOf(mPageSize));
		if (mQuestion != null) {
			params.put("questionId", String.valueOf(mQuestion.id));
		} else
			Toast.makeText(getApplicationContext(), "getdata newquestion对象为空",
					Toast.LENGTH_SHORT).show();
		
		
		// Reads the asker's user name, so mQuestion and its question user must both be set before
		// any list request.
		params.put("questionUserName",mQuestion.getQuestionUser().getUserName());
		
		params.put("questionId",String.valueOf(mQuestion.getId()));

		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							// Only result 1 hands the data to the handler; -1 and other codes
							// toast the server message and leave mList unchanged.
							mApi = Api.get_5_25(content);
							if (mApi.result == 1) {

								mHandler.sendEmptyMessage(after_getData);
								List<TalkerAnswer> answers = mApi.answers;
								
								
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

					@Override
					public void onFinish() {
						// onLoad runs on every finish so the refresh and load-more indicators stop
						// even on errors; the after_getData path calls it again once the new
						// answers are in mList.
						mProgress.setVisibility(View.GONE);
						onLoad(false);
					}

					@Override
					public void onFailure(Throwable error) {
						onLoad(false);
					}
				});
	}

	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	/**
	 * Posts an answer with the optional image key from mPics. On result 1 a local TalkerAnswer
	 * with the returned id, the current time and the current user is inserted at the top of mList
	 * instead of reloading the page.
	 */
	public void addAnswer(final String answer) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionId", String.valueOf(mQuestion.getId()));

		params.put("answer", answer);
		final String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey))
			params.put("answerImage", imageKey);
		// The asker's user name is sent only when a user is logged in.
		if (mUser != null) {
			params.put("questionUserName", mQuestion.getQuestionUser()
					.getUserName());
		}
		RestClient.get(getApplicationContext(), mUrl_will, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {

						mInputManager.hideSoftInputFromWindow(
								mEditText.getWindowToken(), 0);
						Trace.sysout(content);

						if (!TextUtils.isEmpty(content)) {
							mApi_will = Api.get_5_3(content);
							if (mApi_will.result == 1) {
								mInputPanel.setVisibility(View.GONE);

								TalkerAnswer na = new TalkerAnswer();
								na.setAnswer(answer);
								na.setId(mApi_will.answerId);
								na.setAddTime(new Date(System
										.currentTimeMillis()));
								na.setAnswerUser(mUser);

								if (!TextUtils.isEmpty(imageKey)) {

									na.setAnswerImage(imageKey);

								}
								mList.add(0, na);
								mAdapter.notifyDataSetChanged();

								// Zeroing canAnswer makes showAnswerBtn false, so the header
								// rebuild below hides the answer button after one answer.
								mApi.canAnswer = 0;
								mAdapter.updateHeader();
								initHeader(mHeaderPanel);

								Toast.makeText(getApplicationContext(),
										mApi_will.msg, Toast.LENGTH_SHORT)
										.show();

								// Local counters follow the new answer so the header shows them
								// when mApi has no usable counts.
								mQuestion.answerCnt++;
								mQuestion.visitCnt++;

							} else {
								Toast.makeText(getApplicationContext(),
										mApi_will.msg, Toast.LENGTH_SHORT)
										.show();
								// A rejected answer returns before mRight is re-enabled; onFinish
								// still re-enables the send button.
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

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Called by XListView when the user pulls past the end of the list.
	 */
	@Override
	public void onLoadMore() {
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad(false);
		}
	}

	/**
	 * Stops both list indicators and stamps the refresh time. Unless fromCache, the cursor becomes
	 * the last answer's sortTime, e.g. with 10 answers loaded, mList.get(9).getSortTime(). Every
	 * call here passes false.
	 */
	private void onLoad(boolean fromCache) {
		mListView.stopRefresh();
		mListView.stopLoadMore();

		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",
				System.currentTimeMillis()).toString();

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
	}

	/**
	 * Emoji taps go through handleDel first; only when it returns false is the emoji's custom
	 * format converted to styled text and appended.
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
		};
	};

	/**
	 * Validates and sends the input for the given mode. Length is counted in GBK bytes, where
	 * common Chinese characters take 2 bytes and ASCII 1, so two Chinese characters (4 bytes) pass
	 * the answer minimum while "abc" (3 bytes) does not. Answers need 4 to 280 bytes, replies 1 to
	 * 280.
	 */
	public void commit(int type) throws Exception {

		

		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());

		// Empty text after conversion vibrates for 100 ms and shakes the field instead of sending.
		if (TextUtils.isEmpty(mContent)) {
			mVibrator.vibrate(100);
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			int length = mContent.getBytes("GBK").length;

			if (type == 0) {
				if (length < 4) {
					mVibrator.vibrate(100);

					Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
							Toast.LENGTH_LONG).show();
				} else if (length > 280) {
					Toast.makeText(getApplicationContext(), "回复太长",
							Toast.LENGTH_LONG).show();
				} else {
					// Send stays unclickable until addAnswer's onFinish or a failed upload restores
					// it, which blocks double submission while the upload or post is running.
					mSend.setClickable(false);
					// With an image, upload runs first and posts the answer when the image is
					// stored; without one the answer is posted directly.
					final String imgKey = getImg();

					if (!TextUtils.isEmpty(imgKey)) {

						upload(imgKey);
					} else {

						addAnswer(mContent);

					}
				}

			} else if (type == 1) {

				if (length < 1) {
					mVibrator.vibrate(100);
					Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
							Toast.LENGTH_LONG).show();
				} else if (length > 280) {
					Toast.makeText(getApplicationContext(), "回复太长",
							Toast.LENGTH_LONG).show();
				} else {

					// Calls the reply overload getData(String, int) with replyType 0, aimed at
					// mBeUser or at the current answer's author when mBeUser is null.
					getData(mContent, 0);
				}
			}
		}

	}

	/**
	 * Uploads the full-size file stored for imgKey. On success the stored key is replaced by the
	 * key the upload returned, and the text is read again from the field before addAnswer, so an
	 * emptied field sends nothing.
	 */
	private void upload(final String imgKey) {
		mProgress.setVisibility(View.VISIBLE);
		String path = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(), path,
				new JSONObjectRet() {

					@Override
					public void onFailure(Exception ex) {
						mProgress.setVisibility(View.GONE);
						mSend.setClickable(true);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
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

						if (!TextUtils.isEmpty(txt)) {
							
							if (!TextUtils.isEmpty(txt)) {

								addAnswer(txt);
							}
						}

					}
				});

	}

	/**
	 * Posts a reply to the current answer. The input is cleared before sending, beUserName is
	 * empty when mBeUser is null, and on result 1 a local TalkerAnswerReply is appended for
	 * replyType 0 and the row is redrawn.
	 */
	private void getData(final String answer, final int replyType) {
		mEditText.setText("");
		mProgress.setVisibility(View.VISIBLE);
		final TalkerAnswer currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();

		params.put("questionId", String.valueOf(mQuestion.getId()));
		
		
		params.put("answerId", String.valueOf(currentAnswer.getId()));
		params.put("answerUserName", getCurrentAnswer().getAnswerUser()
				.getUserName());
		
		String beUser = "";
		if (mBeUser != null) {
			beUser = mBeUser.getUserName();
			Trace.sysout("回复："+beUser);
		}
		params.put("beUserName", beUser);

		params.put("replyType", String.valueOf(replyType));

		params.put("reply", answer);
		RestClient.get(getApplicationContext(), mUrl_reply, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);

						Trace.sysout(content);

						if (!TextUtils.isEmpty(content)) {
							Api.answerReply api = Api.get_5_12(content);
							if (api.result == 1) {
								TalkerAnswerReply answerReply = new TalkerAnswerReply();
								answerReply.setAnswerId(currentAnswer.getId());
								answerReply.setId(api.replyId);
								answerReply.setReplyUser(mUser);
								answerReply.setBeUser(mBeUser);
								
								answerReply.setReply(answer);
								
								if (replyType == 0) {
									currentAnswer.getAnswerReply().add(
											answerReply);
								}
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();

								mAdapter.updateUIByAnswer(currentAnswer);

								int visible = mInputPanel.getVisibility();

								// Hides the input panel after a successful reply and hides the
								// keyboard 20 ms later if the input method is still active.
								if (visible == View.VISIBLE) {
									visible = View.GONE;
									mInputPanel.setVisibility(visible);
									mInputPanel.postDelayed(new Runnable() {

										@Override
										public void run() {
											if (mInputManager.isActive()) {
												mInputManager
														.hideSoftInputFromWindow(
																mEditText.getWindowToken(),
																0);
											}

										}
									}, 20);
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

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						// Clears the reply target after every outcome, so the next reply aims at
						// the answer's author unless a reply row sets it again.
						mBeUser = null;
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the list and the adapter's header each time the activity returns to the
		// foreground.
		mAdapter.notifyDataSetChanged();
		mAdapter.updateHeader();

	}

	/**
	 * Prepares a chosen image for upload. The picture at uri is saved under a minute-stamped .jpg
	 * name in the camera directory, downscaled to at most 640x640 into a temp file named from the
	 * package name's MD5, keyed by RestClient.getMd5 of that file, moved to the key's full-size
	 * path, and a 60 pixel thumbnail is written for the preview.
	 */
	private void set(Uri uri) {
		mPics.clear();
		final String ext = ".jpg";
		// The name has minute precision, so two images saved in the same minute share the same
		// local file name.
		final String t = DateFormat.format("yyyy_MM_dd_kk_mm",
				System.currentTimeMillis()).toString();

		String imgName = t + ext;

		String dir = QFile.getCameraDir();

		String localPath = dir + imgName;
		QFile.saveBitmap(getApplicationContext(), uri, localPath);
		String cachPath = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());
		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);
		
		
		
		mPics.add(key);

		String bigPath = QFile.getPathByKey(key, true );
		
		QFile.moveFile(cachPath, bigPath);
		
		int w = 60;
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, w);

		Bitmap bm = BitmapUtlis
				.load(getApplicationContext(), smallPath, null);

		mPreview.setImageBitmap(bm);
		mAdd.setVisibility(View.GONE);
		mPreview.setVisibility(View.VISIBLE);
		
		

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are logged and ignored, leaving any chosen image in place.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		}
		Trace.logV(TAG, "data = " + data);
		Uri uri;
		switch (requestCode) {

		case 2:

			// Code 2 reads the Uri from GetPicFragment's static field rather than from the
			// returned intent.
			if (GetPicFragment.imageUri != null) {
				set(GetPicFragment.imageUri);
			}
			break;

		case 4:

			if (data != null) {
				uri = data.getData();

				set(uri);
			}

			break;
		case 0x000000d2:
			if(data != null){
				// The preview browser returns 100 in this integer extra when the image was
				// removed; the key is dropped and the add button comes back.
				int intExtra = data.getIntExtra("操作", 0);
				if(intExtra == 100){
					mPics.clear();
					mPreview.setVisibility(View.GONE);
					mAdd.setVisibility(View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Set when the user accepts an answer here, so rows switch to accepted mode without reloading
	 * the list.
	 */
	private boolean hasAcceptAnswerForLocal = false;

	/**
	 * Only mList's first entry is inspected, so a loaded accepted answer counts only when it comes
	 * first; a local accept counts through the flag either way.
	 */
	boolean hasAcceptAnswer() {
		boolean hasBest = false;
		if (mList != null && mList.size() > 0) {
			if (mList.get(0).acceptAnswer == 1) {
				hasBest = true;
			} else {
				hasBest = false;
			}
		}

		return (hasBest || hasAcceptAnswerForLocal);
	}

	/**
	 * Row 0 is the adapter's own question header, distinct from the floating mHeaderPanel; rows 1
	 * to n map to mList indexes 0 to n-1.
	 */
	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int height;
		private int width = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
		private View mHeader;
		String url = "/qinqin/answerGradeUpdate";
		private int dimensionPixelSize;
		private int color;

		public View getHeader() {
			return mHeader;
		}

		/**
		 * Builds and fills the header at construction, so mQuestion must already be set when
		 * uiLogic creates the adapter.
		 */
		public thisAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
			mHeader = mInflater.inflate(R.layout.newtalker_header_item, null);

			updateHeader();
			dimensionPixelSize = (int) getResources().getDimension(
					R.dimen.ts_4);
			color = getResources().getColor(R.color.black);
		}

		private void updateHeader() {
			if (mQuestion != null) {
				initHeader(mHeader);
			}
		}

		
		
		/**
		 * Removes the row's view directly; the caller then removes the answer from mList and calls
		 * notifyDataSetChanged. The child index uses the same offsets as updateUIByAnswer: mList
		 * index plus 2, minus the first visible position.
		 */
		public void removeCurrent(TalkerAnswer currentAnswer) {
			int i = mList.indexOf(currentAnswer);
			
			int index = i +1;
			
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			
			// For mList index 3 with first visible position 2, the child removed is 3 + 1 + 1 - 2
			// = 2.
			mListView.removeViews(index+1 - firstVisiblePosition, 1);
		}
		@Override
		public int getCount() {
			// One extra row for the header: 3 answers give 4 rows.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Position 0 yields a String marker, which getView recognises by type to return the
			// header.
			return position == 0 ? "问题" : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			// The header is the same single view every time and ignores convertView.
			if (object instanceof String) {
				view = mHeader;
			} else if (object instanceof TalkerAnswer) {

				ViewHolder m = null;

				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.newtalkergroup_item, null);
					init(convertView, m);
					convertView.setTag(m);

				} else {
					// A recycled view without a ViewHolder tag, such as the header, is not reused
					// for an answer row; a fresh row is inflated.
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.newtalkergroup_item, null);
						init(convertView, m);
						convertView.setTag(m);

					}
				}
				if (m != null) {
					TalkerAnswer q = (TalkerAnswer) getItem(position);
					handleItem(m, q);
				}
				view = convertView;
			}
			return view;
		}

		

		/**
		 * Binds one answer row; returns early when the answer or its author is null, leaving the
		 * row's earlier content.
		 */
		private void handleItem(final ViewHolder m, final TalkerAnswer q) {
			if (q == null) {
				return;
			}

			final User answerUser = q.getAnswerUser();
			
			if (answerUser == null) {
				return;
			}
			
			m.mTitleView.setUser(answerUser,NewTalkerGroupActivity2.this);
			View mAuth = m.mTitleView.getAuthView();
			// The auth badge and its link to the author's verification info appear only for
			// Auth._1.
			if(answerUser.getAuth() ==  User.Auth._1){
				mAuth.setVisibility(View.VISIBLE);
				mAuth.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(NewTalkerGroupActivity2.this, VerifyInfoActivity.class);
						
						User user = answerUser;
						
						tent.putExtra("user",  user);
						startActivity(tent);
					}
				});
			}else{
				mAuth.setVisibility(View.GONE);
			}
		
			// Only the author sees delete; confirming stores the answer's index so removeMyFeed
			// can find it through getCurrentAnswer.
			if (q.getAnswerUser().equals(mUser)) {
				m.mDel.setVisibility(View.VISIBLE);
				m.mDel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mAlertDialog2 = new AlertDialog.Builder(
								NewTalkerGroupActivity2.this).setTitle("提示")
								.setMessage("确认删除嘛？")
								.setNegativeButton("确认", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										int i = mList.indexOf(q);
										
										mCurrentAnswerIndex = i;
										
										removeMyFeed(q.getId());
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
						mAlertDialog2.show();

					}
				});
			} else {
				m.mDel.setVisibility(View.GONE);
			}
			
			
			
			String birthDay = answerUser.getBirthDay();
		
			StringBuilder sb2= new StringBuilder();
			// Sex 0 and 1 get a symbol and colour; any other value leaves the text empty.
			if(answerUser.getSex() == 0){
				sb2.append("♀");
				m.mSex.setTextColor(getResources().getColor(R.color.female));
			}else if(answerUser.getSex() == 1){
				sb2.append("♂");
				m.mSex.setTextColor(getResources().getColor(R.color.male));
			}
			
			
			if (TextUtils.isEmpty(birthDay)) {

			} else {

			}
			m.mSex.setText(sb2.toString());

			m.mInfo.setText(q.getAnswerUser().getSpecialty());
			
			
			
			// Distance between the author's coordinates and mLat/mLng, as computed by
			// LocationFragment.getDistance, shown with a km suffix.
			double distance = LocationFragment.getDistance(answerUser
					.getLat(), answerUser.getLng(), mLat, mLng);
			m.mAddress.setText(String.valueOf(new StringBuilder(
					String.valueOf(distance)).append("km")));

			// The comment button switches to reply mode aimed at this answer's author, since
			// mBeUser is left as is.
			m.mComment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mType = 1;

					onmTypeChanged();

					int i = mList.indexOf(q);
					mCurrentAnswerIndex = i;
					

					mHandler.sendEmptyMessage(show_input);

				}
			});
			if (q.acceptAnswer == 1) {
				m.mYicaina.setVisibility(View.VISIBLE);
			} else {
				m.mYicaina.setVisibility(View.GONE);
			}
			
			cainaOrths(m,q);
			
			// The asker's operation button toggles this row's panel, keeping only one panel open
			// through mOperatePanel, and shows the rating and accept controls; cainaOrths runs
			// again on each click so the accept state is current.
			if (mUser.equals(mQuestion.getQuestionUser())) {
				m.mOperation.setOnClickListener(null);
				m.mOperation.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						cainaOrths(m,q);
						
						int visible = m.mOperationPanel.getVisibility();
						if (visible == View.VISIBLE) {
							visible = View.GONE;
						} else {
							visible = View.VISIBLE;
							if(mOperatePanel != null){
								mOperatePanel.setVisibility(View.GONE);
							}
							mOperatePanel = m.mOperationPanel;
						}

						
						m.mOperationPanel.setVisibility(visible);

					}
				});
				m.mGoodBadPanel.setVisibility(View.VISIBLE);
				m.mLike.setVisibility(View.VISIBLE);
			} else {
				
				// For everyone else the operation button goes straight to reply mode; rating is
				// offered only on other people's answers and accept is hidden.
				m.mOperation.setOnClickListener(null);
				m.mOperation.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mType = 1;
						onmTypeChanged();
						int i = mList.indexOf(q);
						
						mCurrentAnswerIndex = i;

						mHandler.sendEmptyMessage(show_input);

					}
				});
				if (!mUser.equals(answerUser)) {
					m.mGoodBadPanel.setVisibility(View.VISIBLE);
				} else {
					m.mGoodBadPanel.setVisibility(View.GONE);
				}
				
				m.mLike.setVisibility(View.GONE);
			}

			m.mAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra("用户 ", answerUser);
					tent.setClass(NewTalkerGroupActivity2.this,
							NewUserProfileActivity.class);
					startActivity(tent);
				}

			});
			// The answer image needs both a host and a key; the viewer is opened with the key
			// alone.
			if (TextUtils.isEmpty(q.getAnswerImageHost())
					|| TextUtils.isEmpty(q.getAnswerImage())) {
				m.mPic.setVisibility(View.GONE);
			}else{
				m.mPic.setVisibility(View.VISIBLE);
				String url  = q.getAnswerImageHost() + q.getAnswerImage();

				url = RestClient.getImgUrl(url, 1, -1, -1, -1,NewTalkerGroupActivity2.this);
				
				mImageCallback.loadImage(url, m.mPic,null);
				m.mPic.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), ImageViewActivity.class);
						
						intent.putExtra("imgkey", q.getAnswerImage());
						startActivity(intent);
					}
				});
			}
			
			// The avatar is cleared and tagged with its URL; the load callback applies the bitmap
			// only while the tag still holds that URL, so a recycled row never shows an earlier
			// row's avatar.
			m.mAvatar.setImageBitmap(null);

			String headPic = answerUser.getHeadPic();
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
					getApplicationContext());
			final String avatarUrl = headPic;
			m.mAvatar.setTag(R.id.avatar, avatarUrl);
			mImageCallback.loadImage(headPic, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... values) {

				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute(Bitmap bitmap) {
					if (bitmap != null && !bitmap.isRecycled()
							&& TextUtils.equals(avatarUrl,
									(String) m.mAvatar.getTag(R.id.avatar))) {
						m.mAvatar.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onCancelled() {

				}
			});

			String tv = q.getAnswer();

			if (!TextUtils.isEmpty(tv)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(tv, getApplicationContext());
				
				m.mAnswerContent.setText(ssb);
				m.mAnswerContent.setVisibility(View.VISIBLE);
				m.mAnswerContent.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(NewTalkerGroupActivity2.this, m.mAnswerContent, tv));
			} else {
				m.mAnswerContent.setVisibility(View.GONE);
			}

			
			m.mTime.setText(TimeUtils.calTimeBefore(q.getAddTime()
					.getTime()));

			List<TalkerAnswerReply> replies = q.getAnswerReply();

			m.mLikeList.setText("");

			// Reply views are rebuilt on every bind: all are removed, then one TextView is added
			// per reply.
			m.mReplyPanel.removeAllViews();

			if (replies != null && replies.size() > 0) {

				for (int i = 0; i < replies.size(); i++) {
					TextView tv_ = new TextView(
							getApplicationContext());
					LayoutParams lp = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					tv_.setLayoutParams(lp );
					
					tv_.setBackgroundResource(R.drawable.bg_up_item);
					tv_.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					
					
					tv_.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
					tv_.setTextColor(color);
					tv_.setMovementMethod(LinkMovementMethod.getInstance());
					final TalkerAnswerReply nar = replies.get(i);
					SpannableStringBuilder header = new SpannableStringBuilder();
					// For replier nick "ABC" and target "DE", the header is "ABC", the reply
					// marker, "DE: ", 9 characters; spans [0,3) open the replier's profile and
					// [5,9) the target's, since l1 + 2 skips the two-character marker.
					if (nar.getBeUser() != null) {

						String hs = new StringBuilder(String.valueOf(nar.getReplyUser()
								.getNickName())).append("回复")
								.append(nar.getBeUser().getNickName())
								.append(": ").toString();

						header.append(hs);

						int l1 = nar.getReplyUser().getNickName()
								.length();

						header.setSpan(new NoLineClickSpan(getApplicationContext(), new onNickClickListener() {
							
							@Override
							public void onNickClick() {
								Intent tent = new Intent();
								tent.putExtra("用户 ", nar.getReplyUser());
								
								tent.setClass(getApplicationContext(), NewUserProfileActivity.class);
								startActivity(tent);
								
								
							}
						}),
								0, l1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						header.setSpan(
								new NoLineClickSpan(getApplicationContext(), new onNickClickListener() {
								
								@Override
								public void onNickClick() {
									Intent tent = new Intent();
									tent.putExtra("用户 ", nar.getBeUser());
									
									tent.setClass(getApplicationContext(), NewUserProfileActivity.class);
									startActivity(tent);
								}
							}),
								l1 + 2, hs.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						String hs = new StringBuilder(String.valueOf(nar.getReplyUser()
								.getNickName())).append(": ").toString();
						header.append(hs);
						header.setSpan(
								new NoLineClickSpan(getApplicationContext(), new onNickClickListener() {
								
								@Override
								public void onNickClick() {
									Intent tent = new Intent();
									tent.putExtra("用户 ", nar.getReplyUser());
									
									tent.setClass(getApplicationContext(), NewUserProfileActivity.class);
									startActivity(tent);
								}
							}), 0, hs.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					String tv2 = nar.getReply();

					// Reply text is converted with the extra argument 45; a null reply leaves the
					// TextView without text.
					if (tv2 != null) {
						SpannableStringBuilder ssb = EmotionProvider
								.convetCustomFormatToHtml(tv2,
										getApplicationContext(), 45);

						

						header.append(ssb);
						tv_.setText(header);
					}
					m.mReplyPanel.addView(tv_);
					
					tv_.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(NewTalkerGroupActivity2.this, tv_, tv2));
					
					tv_.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							Object tag = v.getTag(R.id.handle_nick);
							
							
							// A tap carrying the handle_nick marker tag is ignored by the row.
							if(tag != null && tag.toString() == "已处理昵称问题"){
								return;
							}
							// Tapping your own reply offers to delete it; tapping someone else's
							// starts a reply aimed at that replier.
							if (nar.getReplyUser().equals(
									mUser)) {
								mAlertDialog = new AlertDialog.Builder(
										NewTalkerGroupActivity2.this)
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
																nar.getId(),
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
								mType = 1;
								onmTypeChanged();
								mBeUser = nar.getReplyUser();
								
								int i = mList.indexOf(q);
								
								mCurrentAnswerIndex = i;
					
								mHandler.sendEmptyMessage(show_input);
							}
							
							
						}
					});
					
					
				}
			}
			// hasfavor is fixed false here, so the like list and divider stay hidden and the reply
			// area shows exactly when there are replies.
			boolean hasfavor = false;
			boolean hasReply = replies != null && replies.size() > 0;
			if (hasfavor || hasReply) {
				m.mReplyPanelRoot.setVisibility(View.VISIBLE);

				if (hasfavor) {
					m.mLikeList.setVisibility(View.VISIBLE);
				} else {
					m.mLikeList.setVisibility(View.GONE);
				}
				if (hasReply) {
					m.mReplyPanel.setVisibility(View.VISIBLE);
				} else {
					m.mReplyPanel.setVisibility(View.GONE);
				}
				
				if (hasfavor && hasReply) {
					m.mLine.setVisibility(View.VISIBLE);
				} else {
					m.mLine.setVisibility(View.GONE);
				}
			} else {
				m.mReplyPanelRoot.setVisibility(View.GONE);
			}
			
			m.mGoodBtn.setText(String.valueOf(q.goodCnt));
			m.mBadBtn.setText(String.valueOf(q.badCnt));
			
			
			// myAnswerAssess 2 highlights bad, 1 highlights good, and either disables both
			// buttons; any other value shows both normal and enabled.
			if(q.myAnswerAssess == 2){
				m.mGoodBtn.setCompoundDrawables(mGoodDrawableN, null, null, null);
				m.mBadBtn.setCompoundDrawables(mBadDrawableH, null, null, null);
				
				m.mGoodBtn.setEnabled(false);
				m.mBadBtn.setEnabled(false);
				
			}else if(q.myAnswerAssess == 1){
				m.mGoodBtn.setCompoundDrawables(mGoodDrawableH, null, null, null);
				m.mBadBtn.setCompoundDrawables(mBadDrawableN, null, null, null);
				m.mGoodBtn.setEnabled(false);
				m.mBadBtn.setEnabled(false);
			}else{
				m.mGoodBtn.setCompoundDrawables(mGoodDrawableN, null, null, null);
				m.mBadBtn.setCompoundDrawables(mBadDrawableN, null, null, null);
				
				
				
				m.mGoodBtn.setEnabled(true);
				m.mBadBtn.setEnabled(true);
			}
			
			
			m.mGoodBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int i = mList.indexOf(q);
					mCurrentAnswerIndex =i;
					optAnswer(1);
					
				}
			});
			
			m.mBadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = mList.indexOf(q);
					mCurrentAnswerIndex = i;
					optAnswer(2);
					
				}
			});
			
		}
		
		/**
		 * Three states: this answer accepted shows a disabled accepted tag; another answer
		 * accepted turns the button into thanks, which posts a fixed reply through getData(String,
		 * int); nothing accepted offers accept.
		 */
		private void cainaOrths(final ViewHolder m,
				final TalkerAnswer q) {
			if (hasAcceptAnswer()) {
				if (q.acceptAnswer == 1) {
					m.mLeftIc.setImageResource(R.drawable.ic_caina);
					m.mLikeTips.setText("已采纳");
					m.mLike.setBackgroundResource(R.drawable.bg_operate_h);
					m.mLike.setEnabled(false);
				} else {
					m.mLeftIc.setImageResource(R.drawable.ic_ths);
					m.mLikeTips.setText("谢谢");
					m.mLike.setBackgroundResource(R.drawable.bg_comment_icon);
					m.mLike.setEnabled(true);
					
					m.mLike.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int i = mList.indexOf(q);
							mCurrentAnswerIndex = i;
							getData("谢谢!", 0);

						}
					});
					
				}
			} else {
				m.mLeftIc.setImageResource(R.drawable.ic_caina);
				m.mLike.setEnabled(true);
				m.mLikeTips.setText("采纳");
				m.mLike.setBackgroundResource(R.drawable.bg_comment_icon);
				m.mLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences sharedPreferences = Config
								.getSharedPreferences(getApplicationContext(),
										null);

						// The confirmation is skipped once key_latertips is true in the shared
						// preferences.
						boolean key_latertips = sharedPreferences.getBoolean(
								"key_latertips", false);

						if (!key_latertips) {
							String msg = "确认采纳他的回答?";
							

							AlertDialog mDialog = new AlertDialog.Builder(
									NewTalkerGroupActivity2.this)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setTitle(msg)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Confirming stores mIsCheckedForLaterTips under
													// key_latertips before accepting; cancelling resets
													// it to false.
													Config.getEditor(
															getApplicationContext(),
															null)
															.putBoolean(
																	"key_latertips",
																	mIsCheckedForLaterTips)
															.commit();
													int i = mList.indexOf(q);
													mCurrentAnswerIndex = i;
													caina();

												}
											}
											)
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													mIsCheckedForLaterTips = false;
												}
											}).create();

							mDialog.show();
						} else {
							int i = mList.indexOf(q);
							
							mCurrentAnswerIndex = i;
							caina();
						}

					}
				});
			}
		}

		/**
		 * Rebinds a row that is on screen without notifying the whole list. The child index is
		 * mList index + 2 - first visible position, e.g. index 4 with first visible 3 gives child
		 * 3; getChildAt returns null off screen and the row is then skipped.
		 */
		public void updateUIByAnswer(TalkerAnswer newAnswer) {
			final int i = mList.indexOf(newAnswer);
			int index = i + 1;
			 
			int firstVisiblePosition = mListView.getFirstVisiblePosition();
	
			View convertView = mListView.getChildAt(index + 1 - firstVisiblePosition);
			ViewHolder m = new ViewHolder();
			if (convertView != null) {
				init(convertView, m);
				handleItem(m, newAnswer);
			}

		}

		/**
		 * Looks up the row's views and configures the avatar; updateUIByAnswer calls it on an
		 * existing row with a fresh holder, so the setup must be repeatable.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mLine = convertView
					.findViewById(R.id.album_list_line);
			m.mGoodBadPanel = convertView.findViewById(R.id.good_bad_panel);
			
			m.mSex = (TextView) convertView
					.findViewById(R.id.sex);
			m.mAddress = (TextView) convertView
					.findViewById(R.id.album_address);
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
			m.mAvatar = (RoundImageView) convertView
					.findViewById(R.id.album_avatar_iv);
			m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			m.mAvatar.setOffset(6);
			m.mPic = (ImageView) convertView
					.findViewById(R.id.pic_1);
			
			m.mLeftIc = (ImageView) convertView
					.findViewById(R.id.album_like_icon);
			m.mYicaina = (ImageView) convertView
					.findViewById(R.id.ic_yicaina);
			m.mReplyPanel = (LinearLayout) convertView
					.findViewById(R.id.album_comment_list_li);
			m.mReplyPanelRoot = (LinearLayout) convertView
					.findViewById(R.id.album_list_fatherview);
			m.mReply = (TextView) convertView
					.findViewById(R.id.myreply);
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
			
			 m.mGoodBtn		= (TextView) convertView.findViewById(R.id.opt_good);
			 m.mBadBtn		= (TextView) convertView.findViewById(R.id.opt_bad);
			 
			 m.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
			 
		}
	}
	
	/**
	 * Caches an answer row's views in the row's tag so recycled rows skip the lookups.
	 */
	static class ViewHolder {
		RoundImageView mAvatar;
		public TextView mSex;
		TextView mAnswerContent;
		public TextView mAddress;
		public TextView mInfo;
		public TextView mLikeList;
		public TextView mDel;

		TextView mTime;
		public LinearLayout mLike;
		public LinearLayout mComment;
		public ImageView mLeftIc;
		public ImageView mYicaina;
		public TextView mLikeTips;
		public ImageView mPic;
		LinearLayout mAddPanel;
		LinearLayout mReplyPanel;
		public LinearLayout mReplyPanelRoot;
		TextView mReply;
		public LinearLayout mOperationPanel;
		public ImageButton mOperation;
		public View mLine;
		public View mGoodBadPanel;
		public TextView mGoodBtn;
		public TextView mBadBtn;
		
		TitleView mTitleView;
		
		
	}

	/**
	 * Fills either question header from mQuestion and mApi. The floating mHeaderPanel shows at
	 * most 2 lines of the question, the adapter's header 20.
	 */
	public void initHeader(View headerView ) {
		handle(headerView, false);
		TextView tv = (TextView) headerView
				.findViewById(R.id.questioncontent);
		
		TextView time = (TextView) headerView
		.findViewById(R.id.time);
		
		final TextView tv3 = (TextView) headerView
				.findViewById(R.id.textView2);
		final TextView tv2 = (TextView) headerView
				.findViewById(R.id.textView4);

		View sourcepanel = headerView
				.findViewById(R.id.sourcepanel);

		View xuanshangpanel = headerView
		.findViewById(R.id.xuanshangpanel);
		
		
		View alreadysolvedpanel = headerView.findViewById(R.id.alreadysolvedpanel);
		final TextView gotozhuanqu = (TextView)headerView.findViewById(R.id.zhuanqu);
		
		final ImageView checkbox = (ImageView) headerView.findViewById(R.id.checkBox1);
		final TextView cbDes = (TextView) headerView.findViewById(R.id.des);


		View view = headerView.findViewById(R.id.notifypanel);
		
		// Only the asker sees the notify switch, showing the question's current push flag.
		if(showNotifySwitch(view)){
			
			
			
			cbDes.setText(mQuestion.getQuestionUserIdPush()==1?"开":"关");
			
			checkbox.setImageResource(mQuestion.getQuestionUserIdPush()==1?R.drawable.switch_on:R.drawable.switch_off);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					notifySwtich();
				}
			});
			
			
		}	
			
			
			
		
		String tag = mQuestion.tag;
		
		if(!TextUtils.isEmpty(tag)){
			gotozhuanqu.setVisibility(View.VISIBLE);
			gotozhuanqu.setText(tag);
			gotozhuanqu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoZhuanqu();
				}
			});
		}else{
			gotozhuanqu.setVisibility(View.GONE);
		}
		
		
		TextView xuanshangcount = (TextView)headerView.findViewById(R.id.xuanshangcount);
		
		
		
		if(headerView == mHeaderPanel){
			tv.setMaxLines(2);
		}else{
			tv.setMaxLines(20);
		}
		
		
		
		// The solved panel is hidden when no answer is accepted; this method never shows it.
		if(mQuestion.acceptAnswerId == 0){
			alreadysolvedpanel.setVisibility(View.GONE);
		}
		
		if (mQuestion.rewardCoin != 0) {
			xuanshangcount.setText("悬赏:"+mQuestion.rewardCoin);
			xuanshangpanel.setVisibility(View.VISIBLE);
			
			
			ImageView coins = (ImageView) headerView.findViewById(R.id.ic_coins);
			
			
			
			// The coin image is an asset named after the reward amount, e.g. rewardCoin 20 gives
			// ic_coin/ic_conin_20.png; an IOException is printed and leaves the image unchanged.
			final String srcName = "ic_coin/ic_conin_" + mQuestion.rewardCoin + ".png";
			InputStream is;
			try {
				is = mAssetManager.open(srcName);
				Drawable drawable = Drawable.createFromStream(is, srcName);
				is.close();
				coins.setImageDrawable(drawable);
				coins.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						gotoDesForCoinSys(NewTalkerGroupActivity2.this, WebViewActivity.class, null);
					}
				});
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			xuanshangpanel.setVisibility(View.GONE);
		}

		sourcepanel.setVisibility(View.GONE);
		
		

		// The answer button follows the server's canAnswer flag, which is false until the first
		// load.
		if (showAnswerBtn()) {
			mAnswer.setVisibility(View.VISIBLE);
		} else {
			mAnswer.setVisibility(View.GONE);
		}
		
		
		View tohelpdetail = headerView.findViewById(R.id.tohelpdetail);
		
		time.setText(TimeUtils.calTimeBefore(mQuestion.getSortTime()));
		// With no visits the detail link gets no listener.
		if(mQuestion.getVisitCnt() == 0){
			
		}else{
			tohelpdetail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), HelpDetailActivity.class);
					intent.putExtra(HelpDetailActivity.PARAM, mQuestion);
					
					startActivity(intent );
					
				}
			});
		}
		
		
		
		SmartImageView imageView1 = (SmartImageView) headerView
		.findViewById(R.id.imageView1);
		
		if (TextUtils.isEmpty(mQuestion.getQuestionImageHost()) || TextUtils.isEmpty(mQuestion.getQuestionImage())) {
			imageView1.setVisibility(View.GONE);
		} else {
			imageView1.setVisibility(View.VISIBLE);
			String imgUrl = new StringBuilder(
					mQuestion.getQuestionImageHost()).append(
					mQuestion.getQuestionImage()).toString();

			imageView1.setImageUrl(imgUrl);
			
			imageView1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ImageViewActivity.class);
					
					intent.putExtra("imgkey", mQuestion.getQuestionImage());
					startActivity(intent);
				}
			});
		}
			

		// A question without a user gets the current user as its asker.
		if(mQuestion.getQuestionUser() == null){
			mQuestion.setQuestionUser(mUser);
		}else if(mQuestion.getQuestionUser() == mUser){
			mQuestion.setQuestionUser(mUser);
		}
		final User user = mQuestion.getQuestionUser();

		
		TitleView mTitleView   = (TitleView) headerView.findViewById(R.id.titleview);
		mTitleView.setUser(user, this);
		
		
		
		
		TextView xuexiao = (TextView) headerView.findViewById(R.id.xuexiao);
		TextView mSex = (TextView) headerView.findViewById(R.id.sex);
		
		final RoundImageView avatar = (RoundImageView) headerView
				.findViewById(R.id.avatar);
		avatar.setRoundBackground(R.drawable.bg_male_photo);
		avatar.setOffset(6);
		avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent tent = new Intent();
				tent.putExtra("用户 ", user);

				tent.setClass(NewTalkerGroupActivity2.this,
						NewUserProfileActivity.class);
				startActivity(tent);
			}

		});
		
		
		
		String nianji = user.getEntranceYear();
		
		StringBuilder sb2= new StringBuilder();
		
		if(user.getSex() == 0){
			sb2.append("♀");
			mSex.setBackgroundResource(R.drawable.bg_dash_female);
		}else if(user.getSex() == 1){
			sb2.append("♂");
			mSex.setBackgroundResource(R.drawable.bg_dash_male);
		}
		// The entrance year is shown from its third character, e.g. "2013" becomes "13" before the
		// suffix.
		if(!TextUtils.isEmpty(nianji))
			sb2.append("").append(nianji.substring(2)).append("级");
			
		
		mSex.setText(sb2.toString());
		
		
		
		String s = new StringBuilder().append(user.getSchool()).append("/").append(user.getSpecialty()).toString();
		
		
		xuexiao.setText(s);
		
		String headPic = mQuestion.getQuestionUser().getHeadPic();
		
		Trace.sysout("new talker detail head: " +headPic);
		headPic = RestClient.getImgUrl(headPic, -1, -1,-1, -1, getApplicationContext());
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
		String tv1 = mQuestion.getQuestion();
		if (tv1 != null) {
			SpannableStringBuilder ssb = EmotionProvider
					.convetCustomFormatToHtml(tv1, getApplicationContext());
			tv.setText(ssb);
			tv.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(NewTalkerGroupActivity2.this, tv, tv1));
		}

		int vistCnt = mQuestion.visitCnt;
		int answerCnt = mQuestion.answerCnt;
		
		// Server counts replace the question's own only when both are non-zero; a product of zero
		// means at least one is 0, e.g. visits 5 and answers 0 keep the question's counts.
		if(mApi != null && mApi.visitCnt * mApi.answerCnt != 0){
			vistCnt = mApi.visitCnt;
			answerCnt = mApi.answerCnt;
		}
		
		tv2.setText(String.valueOf(vistCnt));
		tv3.setText(String.valueOf(answerCnt));
	}

	/**
	 * Value written to key_latertips when an accept is confirmed.
	 */
	boolean mIsCheckedForLaterTips = false;
	int position = 0;
	int fromTop = 0;
	/**
	 * True only after a list response whose canAnswer is 1.
	 */
	public boolean showAnswerBtn() {
		
		boolean result = false;
		
		if (mApi != null) {
			result = mApi.canAnswer == 1;
		}
		return result;

	}
	private boolean isMe() {
		return (mQuestion.getQuestionUser() != null && mQuestion.getQuestionUser().equals(mUser));
	}
	
	/**
	 * Shows the view and returns true only for the asker; a null view returns false.
	 */
	private boolean showNotifySwitch(View view) {
		boolean result = false;
		if(view != null){
			User user = mQuestion.getQuestionUser();
			
			if(user != null && user.equals(mUser)){
				
				view.setVisibility(View.VISIBLE);
				
				result = true;
			}else{
				view.setVisibility(View.GONE);
			}
		}


		
		return result;
	}
	
	/**
	 * cancel is "1" when the question is already a favourite, so each call toggles, and the new
	 * state is taken from the server reply.
	 */
	public void fav(){
		RequestParams params = new RequestParams();
		
		params.put("questionId", String.valueOf(mQuestion.getId()));
		
		params.put("cancel", mQuestionFavorite==1?"1":"0");
		final String mUrl = "/qinqin/questionFavoriteAdd";
		RestClient.get(getApplicationContext(), mUrl, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.questionFavoriteAdd api = Api.get_5_30(content);
							if (api.result == 1) {
								
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT)
										.show();
								
								mQuestionFavorite =   api.questionFavorite;
								
								
								mFav.setImageResource(mQuestionFavorite==1?R.drawable.ic_fav_p:R.drawable.ic_fav_n);
								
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
					}
				});
	}
	
	/**
	 * Only the asker can toggle; the request sends the opposite of the current flag (0 sends 1,
	 * anything else 0) and on success updates the switch in the adapter's header.
	 */
	public void notifySwtich(){
		
		
		User user = mQuestion.getQuestionUser();

		if (user != null && user.equals(mUser)) {
			RequestParams params = new RequestParams();
			params.put("questionId", String.valueOf(mQuestion.getId()));

			int isPushInt = mQuestion.getQuestionUserIdPush();

			String isPush = String.valueOf(isPushInt == 0 ? 1 : 0);

			params.put("isPush", isPush);

			final String mUrl = "/qinqin/questionUpdateIsPush";
			RestClient.get(getApplicationContext(), mUrl, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							final ImageView cb = (ImageView) mAdapter.getHeader().findViewById(R.id.checkBox1);
							final TextView cbDes= (TextView) mAdapter.getHeader().findViewById(R.id.des);
							mProgress.setVisibility(View.GONE);
							Trace.sysout(content);
							if (!TextUtils.isEmpty(content)) {
								Api.questionUpdateIsPush api = Api.get_7_8(content);
								if (api.result == 1) {

									if (mQuestion.getQuestionUser().equals(mUser)) {
										int questionUserIdPush = api.isPush;
										mQuestion.questionUserIdPush(questionUserIdPush);
										cb.setImageResource(mQuestion.getQuestionUserIdPush()==1?R.drawable.switch_on:R.drawable.switch_off);
										
										cbDes.setText(mQuestion.getQuestionUserIdPush()==1?"开":"关");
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

						@Override
						public void onFinish() {
						}
					});
		}
	}

	/**
	 * Accepts the current answer. On result 1 the question records its id, the answer is marked
	 * and the local flag set, then each answer's row is redrawn so the remaining rows switch from
	 * accept to thanks; rows off screen are skipped by updateUIByAnswer.
	 */
	private void caina() {
		mProgress.setVisibility(View.VISIBLE);
		final TalkerAnswer currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();

		params.put("answerId", String.valueOf(currentAnswer.getId()));
		params.put("questionId", String.valueOf(mQuestion.getId()));

		RestClient.get(getApplicationContext(), mUrl_caina, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.schoolFeedReplyAdd api = Api.get_11_3(content);
							if (api.result == 1) {
								mQuestion.setAcceptAnswerId(currentAnswer
										.getId());
								currentAnswer.setAcceptAnswer(1);
								hasAcceptAnswerForLocal = true;

								for (int i = 0; i < mList.size(); i++) {
									mAdapter.updateUIByAnswer(mList.get(i));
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

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
						mBeUser = null;
					}
				});

	}
	
	/**
	 * Controls the header's empty-state panel: it shows only after a load (mApi set) with no
	 * answers and control false. The asker gets text and a button opening MainTabActivity on tab
	 * 1; others get an invitation to answer; control true always hides it.
	 */
	public void handle(View headerView, boolean control) {

		LinearLayout ll = (LinearLayout) headerView
				.findViewById(R.id.linearLayout2);

		Button btn = (Button) headerView.findViewById(R.id.button1);

		TextView tt = (TextView) headerView.findViewById(R.id.textView5);

		if (mList != null) {

			if (mApi != null && mList.size() == 0 && !control) {
				ll.setVisibility(View.VISIBLE);

				if (isMe()) {
					tt.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("tab", 1);
							tent.setClass(NewTalkerGroupActivity2.this, MainTabActivity.class);
							startActivity(tent);

						}
					});
					btn.setVisibility(View.VISIBLE);
				} else {
					tt.setVisibility(View.VISIBLE);
					tt.setText("还没有人回答她\n赶紧占沙发！");
				}

			} else {
				ll.setVisibility(View.GONE);

			}
		} else {
			ll.setVisibility(View.GONE);
		}
	}
}

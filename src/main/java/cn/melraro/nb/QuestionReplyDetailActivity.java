/*
 * Shows one answer to a question as a chat-like thread, with a header row for the question, a row
 * for the answer, one row per reply and a final accept-tips row. The user can reply to the answer
 * or to a particular user, delete their own replies and, as the question's owner, accept the
 * answer or post a thanks. onCreate reads the question, answer id, reply id and reply target from
 * the intent, then initData fetches the answer and read() marks it as read. Results reach the UI
 * through mHandler messages, which refresh the adapter, the accept row, the input panel and the
 * scroll position. Keyboard and emoji-panel visibility are coordinated through ResizeLayout
 * callbacks and delayed handler messages, while beUser holds the user the next reply is addressed
 * to.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.QuestionTag;
import cn.melraro.nb.data.TalkerAnswer;
import cn.melraro.nb.data.TalkerAnswerReply;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.RoundImageView;
import cn.melraro.nb.view.TitleView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Implements View.OnClickListener itself, so the single onClick below handles the add, send, back,
 * right-title and smiley buttons by comparing the tapped view against each field.
 */
public class QuestionReplyDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra keys: PARAM carries a NewQuestion, PARAM_REPLY a reply id as a String that
	 * onCreate parses, PARAM_BEUSER the User to reply to, and PARAM_ANSWER the answer id sent as
	 * answerId.
	 */
	public static final String PARAM = "question";
	public static final String PARAM_REPLY = "reply";
	public static final String PARAM_BEUSER = "beuser";
	public static final String PARAM_ANSWER = "answer";
	public static final String PARAM_CAINA = "caina_ids";
	/**
	 * getAnswerState returns one of these three values; initData shows the right title button for
	 * the last two and hides it for STATE_NONE.
	 */
	public static final int STATE_NONE = 0;// 不显示采纳控件
	public static final int STATE_CAINA = 1;// 采纳状态
	public static final int STATE_XIEXIE = 2;// 感谢状态

	/**
	 * Message codes for mHandler. show_input is 0, which the handler matches as the literal case
	 * 0, and it is sent when ResizeLayout reports a shorter layout.
	 */
	private static final int show_input = 0;
	private static final int show_emotion_panel = 100;
	private static final int after_get_data = 101;
	/**
	 * Sent after a reply is posted and also after one is deleted, so it acts as the general
	 * refresh-and-scroll-to-end message.
	 */
	private static final int after_send_success = 102480;
	protected static final int dimess_input = 10;

	/**
	 * User the next reply is addressed to; null means the reply goes to the answer itself. Set
	 * from the intent or by tapping a row, and cleared by dimess_input.
	 */
	private User beUser;
	thisAdapter mAdapter;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;
	@InjectView(R.id.add)
	ImageButton mAdd;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.left_button)
	Button mLeft;
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.send)
	Button mSend;
	@InjectView(R.id.chatting_content_et)
	EditText mEditText;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	private NewQuestion mQuestion;
	private TalkerAnswer mAnswer;
	/**
	 * Answer id taken from the intent and sent unchanged as answerId by initData.
	 */
	private String mAnswerId;
	/**
	 * Id of the reply to scroll to after loading; 0 means scroll to the answer row instead.
	 */
	private int mReplyId;

	/**
	 * Null until the smiley button first inflates mViewStub, which is why every use checks for
	 * null.
	 */
	private EmotionPanel mEmotionPanel;

	protected ImageCallback mImageLoader;
	private AlertDialog mAlertDialog;
	private InputMethodManager mInputManager;
	private View mOperatePanel;
	/**
	 * Adapter position that setListViewLocation chooses to bring into view.
	 */
	private int mIndex;
	/**
	 * Copied from the server response in initData. An acceptAnswerId that is empty or "0" means no
	 * answer has been accepted yet.
	 */
	private int acceptAnswerCoin;
	private int acceptAnswerScore;
	private String acceptAnswerId;
	/**
	 * Last answer response. after_get_data reads its push flag, and initHeader reads its visit and
	 * answer counts.
	 */
	Api.answerGetByQuestionV3 mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields are reset before the intent is read, so a missing extra leaves these defaults in
		// place.
		mAnswerId = "";
		mReplyId = 0;
		mIndex = 0;
		acceptAnswerCoin = 0;
		acceptAnswerScore = 0;
		acceptAnswerId = "";
		setContentView(R.layout.activity_question_reply_detail);
		Intent intent = getIntent();
		// A missing or wrongly typed question extra only produces a toast, and mQuestion then
		// stays null.
		Serializable s = intent.getSerializableExtra(PARAM);

		if (s != null) {
			if (s instanceof NewQuestion) {
				mQuestion = (NewQuestion) s;
				// Clears the pending push-message count for this question, keyed by its id as a
				// String.
				PushMessage.resetQuestionMessageCount(getApplication(), mQuestion.getId() + "");
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是NewQuestion对象",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入NewQuestion对象",
					Toast.LENGTH_SHORT).show();
		}

		mAnswerId = intent.getStringExtra(PARAM_ANSWER);
		try {
			// Integer.parseInt throws on a missing or non-numeric reply extra. The empty catch
			// swallows it, so mReplyId stays 0 and, because the cast comes after it in the same
			// try, beUser is not read either.
			mReplyId = Integer.parseInt(intent.getStringExtra(PARAM_REPLY));
			beUser = (User) intent.getSerializableExtra(PARAM_BEUSER);
		} catch (Exception e) {

		}

		mImageLoader = ImgDataTools.createImgCallBack(this);
		// initData only starts the request. Its response arrives later as a message on the main
		// thread, so uiLogic has already created mAdapter and the listeners by the time it is
		// handled.
		initData();
		uiLogic();
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Runs the UI updates that follow network responses, keyboard changes and the smiley button,
	 * switching on the message codes declared above.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case show_emotion_panel:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
			// Keyboard opened: hide the emoji panel, focus the input and jump to the last adapter
			// row.
			case 0:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				// Posted, so the focus and scroll run after the current message has been handled.
				mEditText.post(new Runnable() {

					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
						mListView.setSelection(mAdapter.getCount() - 1);

					}
				});
				break;
			// initAcceptView rebuilds the accept row from the freshly loaded mAnswer and accept
			// fields. The input panel appears only when showInputPanel allows replies.
			case after_get_data:
				mAdapter.notifyDataSetChanged();
				mAdapter.initAcceptView();
				if (showInputPanel()) {
					mSend.setClickable(true);
					mInputPanel.setVisibility(View.VISIBLE);
				} else {
					mInputPanel.setVisibility(View.GONE);
				}
				setListViewLocation();
				// The server's push flag is copied onto mQuestion only when the current user owns
				// the question.
				if (mQuestion.getQuestionUser().equals(mUser)) {
					mQuestion.questionUserIdPush(mApi.questionUserIdPush);
				}
				// Redrawn last, so that initHeader can show mApi's visit and answer counts.
				mAdapter.updateHeader();
				break;
			// Keyboard closed: clear the reply target and reset the hint. The smiley button hides
			// the keyboard and posts show_emotion_panel after 100 ms, so this 150 ms check
			// normally finds the panel visible and keeps beUser.
			case dimess_input:
				if (mEmotionPanel != null) {
					mEmotionPanel.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mEmotionPanel.getVisibility() == View.GONE) {
								beUser = null;
								mEditText.setHint("回复");
							}
						}
					}, 150);
				} else {
					beUser = null;
					mEditText.setHint("回复");
				}
				break;
			// Refreshes the rows, hides the emoji panel and re-checks showInputPanel. Send is
			// re-enabled only while the panel stays visible.
			case after_send_success:
				mAdapter.notifyDataSetChanged();
				if (mEmotionPanel != null)
					mEmotionPanel.setVisibility(View.GONE);
				if (showInputPanel()) {
					mSend.setClickable(true);
					mInputPanel.setVisibility(View.VISIBLE);
				} else {
					mInputPanel.setVisibility(View.GONE);
				}
				// Posted so the scroll to the last row happens after the list has taken in the
				// changed data.
				mListView.post(new Runnable() {

					@Override
					public void run() {
						mListView.setSelection(mAdapter.getCount() - 1);

					}
				});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Scrolls so the focused row sits at the bottom of the list. The target is the reply whose id
	 * matches mReplyId, at position 2 + its index, or else the answer row at position 1.
	 */
	private void setListViewLocation() {
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// If mReplyId is nonzero but matches no reply, mIndex keeps its previous value,
				// which is 0 on the first load.
				if (mReplyId != 0) {
					List<TalkerAnswerReply> replys = mAnswer.answerReplys;
					int count = replys.size();
					for (int i = 0; i < count; i++) {
						TalkerAnswerReply reply  = replys.get(i);
						if (reply.id == mReplyId) {
							mIndex = (2 + i);
							break;
						}
					}
				} else {
					mIndex = (1);
				}

				// Worked example: a list 800 px tall and a row measuring 118 px plus a 2 px
				// divider give a top offset of 680, so the row's bottom meets the list's bottom.
				// The position passed is mIndex + 1.
				int mListViewH = mListView.getHeight();

				View itemView = mAdapter
						.getView(mIndex, null, mListView);
				// The row is built outside the list and measured unconstrained, only to learn its
				// height.
				itemView.measure(0, 0);

				int mItemHeight = itemView.getMeasuredHeight()
						+ mListView.getDividerHeight();
				// 根据要显示的ItemPosition定位
				mListView.setSelectionFromTop(mIndex + 1, mListViewH
						- mItemHeight);

				// Restores the hint for a reply target passed in through the intent, after the
				// list has settled.
				if (beUser != null) {
					mEditText.setHint("回应" + beUser.getNickName() + ": ");
				}
			}
		}, 20);

	}

	/**
	 * Worked cases: the owner with acceptAnswerId "" or "0" gets STATE_CAINA, the owner with "57"
	 * gets STATE_XIEXIE, and any other viewer gets STATE_NONE.
	 */
	private int getAnswerState() {
		return mQuestion.getQuestionUser().equals(mUser) ? (TextUtils
				.isEmpty(acceptAnswerId)) || (acceptAnswerId.equals("0")) ? STATE_CAINA
				: STATE_XIEXIE : STATE_NONE;
	}

	/**
	 * Loads the single answer and its accept data. questionId is added only when a question was
	 * passed in.
	 */
	private void initData() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null) {
			params.put("questionId", String.valueOf(mQuestion.getId()));
		}
		params.put("answerId", mAnswerId);
		RestClient.get(getApplicationContext(),
				"/qinqin/answerSingleGetByQuestionV3", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						mProgress.setVisibility(View.GONE);
						// result 1 means success, and only the first entry of answers is used.
						mApi = Api.get_5_25(arg0);
						if (mApi.result == 1) {
							mAnswer = mApi.answers.get(0);
							acceptAnswerCoin = mApi.acceptAnswerCoin;
							acceptAnswerScore = mApi.acceptAnswerScore;
							acceptAnswerId = mApi.acceptAnswerId;
							// Sets the right title button's label from the owner and accept state,
							// or hides it.
							int state = getAnswerState();
							if (state == STATE_CAINA) {
								mRight.setText("采纳");
								mRight.setVisibility(View.VISIBLE);
							} else if (state == STATE_XIEXIE) {
								mRight.setText("谢谢");
								mRight.setVisibility(View.VISIBLE);
							} else {
								mRight.setVisibility(View.GONE);
							}
							// after_get_data is queued on the handler, so read() below starts its
							// request before the UI refresh runs.
							mHandler.sendEmptyMessage(after_get_data);
							read();
						} else {
							Toast.makeText(getApplication(), "数据获取错误",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplication(), "数据获取错误",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Wires listeners, creates the adapter and hooks keyboard detection. It must run before any
	 * handler message that touches mAdapter.
	 */
	private void uiLogic() {
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		// The adapter constructor builds the header and accept rows at once. mAnswer is still null
		// here, so the accept row starts hidden.
		mAdapter = new thisAdapter();
		mTitle.setText("处理回复");
		mAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				super.onChanged();
				mAdapter.handle();
			}

		});
		// Pull-to-refresh and load-more are both turned off on this list.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

				switch (arg1) {
				case SCROLL_STATE_TOUCH_SCROLL:
					if (mOperatePanel != null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					break;
				}

			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}
		});

		mSend.setOnClickListener(this);
		mSmile.setOnClickListener(this);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);

		// A shrinking height is taken as the keyboard opening, and a growing one as it closing.
		// The close is acted on only while the input manager still treats mEditText as active.
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {

				if (oldh > h) {
					mHandler.sendEmptyMessage(show_input);

				} else if (oldh < h) {
					if (mInputManager.isActive(mEditText)) {
						mHandler.sendEmptyMessage(dimess_input);
					}

				}

			}

		});

	}

	public void Jubao() {
		AlertDialog jubao = new AlertDialog.Builder(this).setTitle("举报原因")//
				.setItems(R.array.jubao, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] ss = getResources().getStringArray(
								R.array.jubao);
						CharSequence text = ss[which];
						Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_SHORT).show();

					}
				}).create();
		jubao.show();
	}

	/**
	 * Tells the server the loaded answer has been read. It needs mAnswer, so it is only called
	 * after initData succeeds, and result 1 changes nothing locally.
	 */
	public void read() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null) {
			params.put("questionId", String.valueOf(mQuestion.getId()));
		}
		params.put("answerId", String.valueOf(mAnswer.getId()));
		RestClient.get(getApplicationContext(),
				"/qinqin/answerUpdateIsRead", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						mProgress.setVisibility(View.GONE);
						Api.api_basic api = Api.get_api_basic(arg0);

						if (api.result == 1) {
						} else {
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						mProgress.setVisibility(View.GONE);
					}

				});

	}

	/**
	 * Posts content as a reply to mAnswer, addressed to beUser when one is set through beUserName.
	 */
	private void reply(String content) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		if (mQuestion != null) {
			params.put("questionId", String.valueOf(mQuestion.getId()));
		}
		params.put("answerId", String.valueOf(mAnswer.getId()));
		if (beUser != null) {
			params.put("beUserName", beUser.getUserName());
		}
		params.put("reply", content);
		RestClient.get(getApplicationContext(),
				"/qinqin/answerReply", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						// The keyboard is hidden and the input cleared as soon as any response
						// body arrives, before the result is checked.
						mInputManager.hideSoftInputFromWindow(
								mEditText.getWindowToken(), 0);
						mEditText.setText("");
						Trace.sysout(response);
						// An empty body counts as a failure and re-enables Send.
						if (!TextUtils.isEmpty(response)) {
							Api.answerReply api = Api.get_5_12(response);

							if (api.result == 1) {
								// 刷新页面
								TalkerAnswerReply reply = new TalkerAnswerReply();
								reply.id = api.replyId;
								reply.addTime = new Date();
								reply.reply = content;
								reply.updateTime = new Date();
								reply.setReplyUser(mUser);
								reply.answerId = mAnswer.id;
								if (beUser != null){
									reply.beUser = beUser;
								}
								// When answerReplys is null, a one-item list is set on the answer
								// instead of appending.
								if (mAnswer.answerReplys == null) {
									List<TalkerAnswerReply> replys = new ArrayList<>();
									replys.add(reply);
									mAnswer.setAnswerReply(replys);
								} else {
									mAnswer.answerReplys.add(reply);
								}
								// The server's canReply decides, through showInputPanel, whether
								// the input panel stays after this send.
								mAnswer.canReply = api.canReply;
								mHandler.sendEmptyMessage(after_send_success);
							} else {
								mSend.setClickable(true);
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							mSend.setClickable(true);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
						mProgress.setVisibility(View.GONE);
						mSend.setClickable(true);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();
					}

				});

	}

	/**
	 * Declares Exception because getBytes with a charset name can throw
	 * UnsupportedEncodingException. onClick catches it and re-enables Send.
	 */
	public void commit() throws Exception {
		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());
		// Empty content shakes the input field instead of sending.
		if (TextUtils.isEmpty(mContent)) {
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			// Length is counted in GBK bytes and must be 2 to 280. One Chinese character is 2
			// bytes and passes, while a lone "a" is 1 byte and is rejected. 140 Chinese
			// characters, or 280 bytes, are accepted, but 141 are not.
			int length = mContent.getBytes("GBK").length;
			if (length < 2) {
				Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
						Toast.LENGTH_LONG).show();
				return;
			} else if (length > 280) {
				Toast.makeText(getApplicationContext(), "回复太长",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// Send stays disabled until after_send_success re-enables it while the input panel
				// is shown, or until the reply fails or is rejected.
				mSend.setClickable(false);
				reply(mContent);
			}

		}
	}

	/**
	 * Replies are allowed only once an answer is loaded and its canReply is nonzero.
	 */
	public boolean showInputPanel() {
		boolean result = true;
		if (mAnswer == null) {
			result = false;
		} else {
			if (mAnswer.canReply == 0) {
				result = false;
			}
		}
		return result;

	}

	/**
	 * Asks the server to accept mAnswer for mQuestion, so both must be loaded. On result 1 the
	 * right title button is hidden, and onFinish hides the progress bar whatever the outcome.
	 */
	private void caina() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("answerId", String.valueOf(mAnswer.getId()));
		params.put("questionId", String.valueOf(mQuestion.getId()));

		RestClient.get(getApplicationContext(),
				"/qinqin/questionUpdateAcceptAnswer",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.schoolFeedReplyAdd api = Api.get_11_3(response);

							if (api.result == 1) {
								Toast.makeText(getApplicationContext(), "采纳成功",
										Toast.LENGTH_SHORT).show();
								mRight.setVisibility(View.GONE);
							} else if (api.result == -1) {
								Toast.makeText(getApplicationContext(),
										"数据结构解析出错，请反馈给talker，谢谢：）",
										Toast.LENGTH_SHORT).show();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Row layout: position 0 is the shared header view, 1 the answer, 2 through count-2 the
	 * replies, and the last position the accept row. The header and accept views are single
	 * instances returned regardless of convertView.
	 */
	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private View mHeader;
		private View mAcceptView;
		String url = "/qinqin/answerGradeUpdate";

		public thisAdapter() {
			this.mInflater = LayoutInflater.from(getApplicationContext());
			// The header is inflated once and reused for position 0, and tapping it opens the
			// question's group screen.
			mHeader = mInflater.inflate(R.layout.newtalker_header_item, null);
			updateHeader();
			mHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(QuestionReplyDetailActivity.this,
							NewTalkerGroupActivity2.class);
					intent.putExtra("参数", mQuestion);
					startActivity(intent);
				}
			});
			initAcceptView();

		}

		/**
		 * Skipped while mQuestion is null, because initHeader reads it throughout.
		 */
		private void updateHeader() {
			if (mQuestion != null) {
				initHeader(mHeader);
			}
		}

		private boolean showNotifySwitch(View view) {
			view.setVisibility(View.GONE);
			return false;

		}

		/**
		 * Toggles the owner's push setting. A current flag of 0 sends isPush "1", and any other
		 * value sends "0". The header's switch image and label then follow the isPush value
		 * returned by the server.
		 */
		public void notifySwtich() {
			User user = mQuestion.getQuestionUser();
			if (user != null && user.equals(mUser)) {
				RequestParams params = new RequestParams();
				params.put("questionId", String.valueOf(mQuestion.getId()));
				int isPushInt = mQuestion.getQuestionUserIdPush();
				String isPush = String.valueOf(isPushInt == 0 ? 1 : 0);
				params.put("isPush", isPush);
				String mUrl = "/qinqin/questionUpdateIsPush";
				RestClient.get(getApplicationContext(), mUrl, params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String response) {
								ImageView cb = (ImageView) mAdapter.getHeader()
										.findViewById(R.id.checkBox1);
								TextView cbDes = (TextView) mAdapter
										.getHeader().findViewById(R.id.des);

								mProgress.setVisibility(View.GONE);
								Trace.sysout(response);
								if (!TextUtils.isEmpty(response)) {
									Api.questionUpdateIsPush api = Api
											.get_7_8(response);

									if (api.result == 1) {

										if (mQuestion.getQuestionUser().equals(
												mUser)) {
											int questionUserIdPush = api.isPush;
											mQuestion
													.questionUserIdPush(questionUserIdPush);
											cb.setImageResource(mQuestion
													.getQuestionUserIdPush() == 1 ? R.drawable.switch_on
													: R.drawable.switch_off);
											cbDes.setText(mQuestion
													.getQuestionUserIdPush() == 1 ? "开"
													: "关");
										}
									} else if (api.result == -1) {
										Toast.makeText(getApplicationContext(),
												api.msg, Toast.LENGTH_SHORT)
												.show();
									} else {
										Toast.makeText(getApplicationContext(),
												api.msg, Toast.LENGTH_SHORT)
												.show();
									}
								} else {
									Toast.makeText(getApplicationContext(),
											"请求失败", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFinish() {

							}

						});
			}

		}

		protected View getHeader() {
			return mHeader;
		}

		/**
		 * Fills the shared header from mQuestion, using mApi's counts once they are loaded. It
		 * runs at construction and again from after_get_data.
		 */
		public void initHeader(View mHeader) {

			TextView tv = (TextView) mHeader.findViewById(R.id.questioncontent);

			TextView time = (TextView) mHeader.findViewById(R.id.time);

			TextView tv3 = (TextView) mHeader.findViewById(R.id.textView2);

			TextView tv2 = (TextView) mHeader.findViewById(R.id.textView4);

			View sourcepanel = mHeader.findViewById(R.id.sourcepanel);

			View xuanshangpanel = mHeader.findViewById(R.id.xuanshangpanel);

			View alreadysolvedpanel = mHeader
					.findViewById(R.id.alreadysolvedpanel);
			TextView gotozhuanqu = (TextView) mHeader
					.findViewById(R.id.zhuanqu);
			ImageView checkbox = (ImageView) mHeader
					.findViewById(R.id.checkBox1);

			TextView cbDes = (TextView) mHeader.findViewById(R.id.des);
			View view = mHeader.findViewById(R.id.notifypanel);

			if (showNotifySwitch(view)) {
				cbDes.setText(mQuestion.getQuestionUserIdPush() == 1 ? "开" : "关");
				checkbox.setImageResource(mQuestion.getQuestionUserIdPush() == 1 ? R.drawable.switch_on
						: R.drawable.switch_off);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						notifySwtich();
					}
				});

			}
			String tag = mQuestion.tag;

			// The tag link appears only for a non-empty tag, and tapping it opens the category
			// through gotoZhuanqu.
			if (!TextUtils.isEmpty(tag)) {
				gotozhuanqu.setVisibility(View.VISIBLE);
				gotozhuanqu.setText(tag);
				gotozhuanqu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						gotoZhuanqu();
					}
				});
			} else {
				gotozhuanqu.setVisibility(View.GONE);
			}

			TextView xuanshangcount = (TextView) mHeader
					.findViewById(R.id.xuanshangcount);
			if (mQuestion.acceptAnswerId == 0) {
				alreadysolvedpanel.setVisibility(View.GONE);
			}

			// A nonzero reward shows its amount and loads a coin icon from assets. For example,
			// rewardCoin 20 opens "ic_coin/ic_conin_20.png".
			if (mQuestion.rewardCoin != 0) {
				xuanshangcount.setText("悬赏:" + mQuestion.rewardCoin);
				xuanshangpanel.setVisibility(View.VISIBLE);
				ImageView coins = (ImageView) mHeader
						.findViewById(R.id.ic_coins);
				String srcName = "ic_coin/ic_conin_" + mQuestion.rewardCoin
						+ ".png";
				try {
					InputStream is = mAssetManager.open(srcName);
					Drawable drawable = Drawable.createFromStream(is, srcName);
					is.close();
					coins.setImageDrawable(drawable);

					coins.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							gotoDesForScoreSys(
									QuestionReplyDetailActivity.this,
									WebViewActivity.class, "说明");
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				xuanshangpanel.setVisibility(View.GONE);
			}

			sourcepanel.setVisibility(View.GONE);

			View tohelpdetail = mHeader.findViewById(R.id.tohelpdetail);

			time.setText(TimeUtils.calTimeBefore(mQuestion.getSortTime()));
			mQuestion.getQuestionStatus();
			// The help-detail link gets a click handler only when the question has been visited at
			// least once.
			if (mQuestion.getVisitCnt() != 0) {
				tohelpdetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(),
								HelpDetailActivity.class);
						intent.putExtra(HelpDetailActivity.PARAM, mQuestion);
						startActivity(intent);
					}
				});
			}

			SmartImageView imageView1 = (SmartImageView) mHeader
					.findViewById(R.id.imageView1);
			// The question image is shown only when both host and path are non-empty. Its URL is
			// simply host followed by path.
			if (!TextUtils.isEmpty(mQuestion.getQuestionImageHost())
					&& !TextUtils.isEmpty(mQuestion.getQuestionImage())) {
				imageView1.setVisibility(View.VISIBLE);

				String imgUrl2 = mQuestion.getQuestionImageHost()
						+ mQuestion.getQuestionImage();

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

			// Compared by reference: a missing owner, or one that is the very same object as
			// mUser, is replaced by mUser before the owner is displayed.
			if (mQuestion.getQuestionUser() == null
					|| mQuestion.getQuestionUser() == mUser) {
				mQuestion.setQuestionUser(mUser);
			}
			User user = mQuestion.getQuestionUser();
			TextView xuexiao = (TextView) mHeader.findViewById(R.id.xuexiao);
			TextView mSex = (TextView) mHeader.findViewById(R.id.sex);
			final RoundImageView avatar = (RoundImageView) mHeader
					.findViewById(R.id.avatar);
			avatar.setRoundBackground(R.drawable.bg_male_photo);
			avatar.setOffset(6);

			TitleView mTitleView = (TitleView) mHeader
					.findViewById(R.id.titleview);
			mTitleView.setUser(user, QuestionReplyDetailActivity.this);
			View auth = mTitleView.getAuthView();
			// The verification badge is shown and clickable only for users whose auth is
			// User.Auth._1.
			if (user.getAuth() != User.Auth._1) {
				auth.setVisibility(View.GONE);
			} else {
				auth.setVisibility(View.VISIBLE);
				auth.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(QuestionReplyDetailActivity.this,
								VerifyInfoActivity.class);
						User user = mQuestion.getQuestionUser();
						tent.putExtra("user", user);
						startActivity(tent);
					}
				});

			}
			String nianji = user.getEntranceYear();
			StringBuilder sb2 = new StringBuilder();
			// Sex 0 adds ♀ with the female background and 1 adds ♂ with the male one. Any other
			// value adds no symbol and leaves the background unchanged.
			if (user.getSex() == 0) {
				sb2.append("♀");
				mSex.setBackgroundResource(R.drawable.bg_dash_female);
			} else if (user.getSex() == 1) {
				sb2.append("♂");
				mSex.setBackgroundResource(R.drawable.bg_dash_male);
			}

			// Keeps the year after its first two characters, so "2014" becomes "14级".
			if (!TextUtils.isEmpty(nianji)) {
				sb2.append("").append(nianji.substring(2)).append("级");
			}
			mSex.setText(sb2.toString());

			String s = user.getSchool() + "/" + user.getSpecialty();
			xuexiao.setText(s);

			String headPic = mQuestion.getQuestionUser().getHeadPic();

			Trace.sysout("new talker detail head: " + headPic);

			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
					getApplicationContext());

			mImageLoader.loadImage(headPic, new ICallback() {

				@Override
				public void onProgressUpdate(Integer... arg0) {
				}

				@Override
				public void onPreExecute() {

				}

				@SuppressWarnings("deprecation")
				@Override
				public void onPostExecute(Bitmap result) {
					if (result != null) {
						if (!result.isRecycled()) {
							avatar.setImageBitmap(result);
						}
					}
				}

				@Override
				public void onCancelled() {

				}
			});

			String tv1 = mQuestion.getQuestion();
			if (tv1 != null) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(tv1,
								getApplicationContext());
				tv.setText(ssb);
			}

			int vistCnt = mQuestion.visitCnt;
			int answerCnt = mQuestion.answerCnt;
			// Server counts replace the question's own counts only when their product is nonzero.
			// For example, 40 visits and 0 answers give 0, so the question's counts stay.
			if (mApi != null && mApi.visitCnt * mApi.answerCnt != 0) {
				vistCnt = mApi.visitCnt;
				answerCnt = mApi.answerCnt;
			}
			tv2.setText(String.valueOf(vistCnt));
			tv3.setText(String.valueOf(answerCnt));
		}

		/**
		 * Inflates a new accept row on every call, replacing the earlier one. It is shown only
		 * when the loaded answer has a nonzero acceptAnswer.
		 */
		public void initAcceptView() {
			mAcceptView = mInflater.inflate(R.layout.accept_tips_layout, null);
			TextView mAcceptText = (TextView) mAcceptView
					.findViewById(R.id.answer_accept_text);
			TextView mAcceptScore = (TextView) mAcceptView
					.findViewById(R.id.answer_accept_score);
			TextView mAcceptWealthy = (TextView) mAcceptView
					.findViewById(R.id.answer_accept_wealthy);

			if (mAnswer == null) {
				mAcceptView.setVisibility(View.GONE);
			} else {
				if (mAnswer.acceptAnswer == 0) {
					mAcceptView.setVisibility(View.GONE);
				} else {
					mAcceptView.setVisibility(View.VISIBLE);
				}
				// Colors the nickname inside the message. The fixed prefix "大赞啊，" is 4 characters,
				// so a nickname "Lee" is normally found at index 4 and colored over 4 to 7.
				String nickName = mAnswer.answerUser.getNickName();
				String content = "大赞啊，" + nickName + " 的回答被采纳了^_^";
				SpannableStringBuilder ssb = new SpannableStringBuilder(content);
				int length = nickName.length();
				int index = content.indexOf(nickName);
				ssb.setSpan(new ForegroundColorSpan(0xff0E79D4), index,
						index + length,
						SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
				mAcceptText.setText(ssb);
				// The coin line is hidden when no coins were awarded, while the score line is
				// always filled.
				if (acceptAnswerCoin == 0) {
					mAcceptWealthy.setVisibility(View.GONE);
				} else
					mAcceptWealthy.setText("+" + acceptAnswerCoin + "学币");
				mAcceptScore.setText("+" + acceptAnswerScore + "学分");
			}
		}

		public void handle() {
		}

		/**
		 * Worked counts: with no answer there is 1 row, the header. An answer with a null reply
		 * list gives 3 rows, and one with 2 replies gives 5, with the replies at positions 2 and 3
		 * and the accept row at 4.
		 */
		@Override
		public int getCount() {
			return mAnswer == null ? 1 : mAnswer.answerReplys == null ? 1
					/* answer */+1/* question */+1/* accept */
					: mAnswer.answerReplys.size() + 1 + 1 + 1;
		}

		/**
		 * The accept row is identified by the placeholder String "accept", which getView tests
		 * with instanceof String.
		 */
		@Override
		public Object getItem(int position) {
			return position == 0 ? mQuestion : position == 1 ? mAnswer
					: position == getCount() - 1 ? "accept" : mAnswer.answerReplys
							.get(position - 2);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Object item = getItem(position);
			if (item instanceof NewQuestion) {
				convertView = mHeader;
			} else if (item instanceof String) {
				convertView = mAcceptView;
			} else {
				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.request_reply_list_item, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					// A recycled view without a ViewHolder tag is replaced by a freshly inflated
					// reply row.
					Object o = convertView.getTag();
					if (o instanceof ViewHolder) {
						m = (ViewHolder) o;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.request_reply_list_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					if (item instanceof TalkerAnswerReply) {
						TalkerAnswerReply reply = (TalkerAnswerReply) item;
						User replyUser = reply.replyUser;
						handleItem(m, reply.reply, replyUser, reply.beUser,
								reply.addTime.getTime());
						convertView
								.setBackgroundResource(R.drawable.sns_comment_detail_item_bg);
						convertView.setOnClickListener(new OnReplyItemClickListener(
								replyUser, reply));
						// Re-enabled here because a recycled view may come from the current user's
						// answer row, which is disabled.
						convertView.setEnabled(true);
					} else if (item instanceof TalkerAnswer) {
						User replyUser = mAnswer.answerUser;
						handleItem(m, mAnswer.answer, replyUser, null,
								mAnswer.addTime.getTime());
						// The current user's own answer is drawn with a different background and
						// disabled. Others' answers can be tapped to reply to their author.
						if (mUser.equals(replyUser)) {
							convertView
									.setBackgroundResource(R.drawable.friendactivity_comment_detail_list2);
							convertView.setEnabled(false);
						} else {
							convertView
									.setBackgroundResource(R.drawable.sns_comment_detail_item_bg);
							convertView
									.setOnClickListener(new OnReplyItemClickListener(
											replyUser, null));
						}
					}

				}
			}

			return convertView;
		}

		/**
		 * Reply target for a tapped row. A null reply means the row is the answer, and its author
		 * becomes the target.
		 */
		class OnReplyItemClickListener implements View.OnClickListener {
			TalkerAnswerReply reply;
			User replyUser;

			@Override
			public void onClick(View v) {
				// Tapping someone else's row makes them the reply target and opens the keyboard.
				// Tapping your own row offers to delete it, and a null replyUser does nothing.
				if (replyUser != null && !mUser.equals(replyUser)) {
					beUser = replyUser;
					mEditText.setHint("回复" + beUser.getNickName() + ": ");
					mEditText.post(new Runnable() {

						@Override
						public void run() {
							mEditText.performClick();
							mEditText.requestFocus();
							mInputManager.showSoftInput(mEditText, 0);
						}
					});
				} else if (mUser.equals(replyUser)) {
					// The negative button confirms the deletion and the positive one cancels it.
					// The reply id comes from the row's TalkerAnswerReply.
					mAlertDialog = new AlertDialog.Builder(
							QuestionReplyDetailActivity.this)//
							.setTitle("删除我的评论")//
							.setNegativeButton("确认删除",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											removeMyFeedBack(reply.getId(), 0);

										}
									}).setPositiveButton("取消",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).create();
					mAlertDialog.show();
				}

			}

			OnReplyItemClickListener(User replyUser, TalkerAnswerReply reply) {
				this.reply = reply;
				this.replyUser = replyUser;
			}

		}

		/**
		 * Binds one reply or answer row. Nothing is set when replyUser is null, so a recycled row
		 * then keeps its old contents.
		 */
		private void handleItem(final ViewHolder m, String content,
				User replyUser, User beUser, long timeInterval) {
			if (replyUser != null) {
				String nickName = replyUser.getNickName();
				m.mName.setText(nickName);

				String dateStr = TimeUtils.timeInterval(timeInterval);

				m.mTime.setText(dateStr);
				String tv1 = content;
				if (tv1 != null) {
					SpannableStringBuilder ssb = EmotionProvider
							.convetCustomFormatToHtml(tv1,
									getApplicationContext());
					if (beUser != null) {
						// Prefixes the reply target and colors the nickname, which starts after
						// the 2-character "回复". For nickname "Ann" the span covers 2 to 5.
						String name = "回复" + beUser.getNickName() + ":";
						ssb.insert(0, name);
						int length = beUser.getNickName().length();
						ssb.setSpan(new ForegroundColorSpan(0xff4663A4), 2,
								2 + length,
								SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					m.mReply.setText(ssb);
				}

				String headPic = replyUser.getHeadPic();

				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getApplicationContext());
				// The plain tag holds the user for the profile click. The keyed tag holds the
				// avatar URL so the load callback can tell whether the view was rebound meanwhile.
				m.mAvatar.setTag(replyUser);
				m.mAvatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(QuestionReplyDetailActivity.this,
								NewUserProfileActivity.class);
						intent.putExtra("用户 ", (User) v.getTag());
						startActivity(intent);
					}
				});
				final String avatarUrl = headPic;
				m.mAvatar.setTag(R.id.avatar, avatarUrl);
				mImageLoader.loadImage(headPic, new ICallback() {

					@Override
					public void onProgressUpdate(Integer... arg0) {

					}

					@Override
					public void onPreExecute() {

					}

					@SuppressWarnings("deprecation")
					@Override
					public void onPostExecute(Bitmap result) {
						if (result != null) {
							// A bitmap is applied only if the avatar still carries the URL it was
							// requested for, so a late image from a recycled row does not land on
							// another user's row.
							if (!result.isRecycled()
									&& TextUtils.equals(avatarUrl,
											(String) m.mAvatar.getTag(R.id.avatar))) {
								m.mAvatar.setImageBitmap(result);
							}
						}

					}

					@Override
					public void onCancelled() {

					}
				});

			}
		}

		/**
		 * Looks up the reply row's views once, when it is inflated, and styles the round avatar.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mName = (TextView) convertView.findViewById(R.id.reply_nickname);
			m.mTime = (TextView) convertView.findViewById(R.id.reply_time);
			m.mAvatar = (RoundImageView) convertView
					.findViewById(R.id.reply_head_image);
			m.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			m.mAvatar.setOffset(6);
			m.mReply = (TextView) convertView.findViewById(R.id.reply_content);

		}

		class ViewHolder {
			RoundImageView mAvatar;
			TextView mName;
			TextView mTime;
			TextView mReply;

		}

		/**
		 * Deletes a reply on the server and then removes it locally. On success it reuses
		 * after_send_success to refresh the list and scroll to the end.
		 */
		private void removeMyFeedBack(int replyId, int replyType) {
			mProgress.setVisibility(View.VISIBLE);
			RequestParams params = new RequestParams();
			params.put("replyId", String.valueOf(replyId));
			RestClient.get(getApplicationContext(),
					"/qinqin/answerReplyDel", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String response) {
							mProgress.setVisibility(View.GONE);
							Trace.sysout(response);
							if (!TextUtils.isEmpty(response)) {
								Api.api_basic api = Api.get_11_7(response);

								if (api.result == 1) {
									// List.remove matches through equals, so the local removal
									// depends on how TalkerAnswerReply defines equality for an
									// object carrying only the id.
									List<TalkerAnswerReply> toDele = mAnswer.getAnswerReply();
									TalkerAnswerReply sfb = new TalkerAnswerReply();
									sfb.setId(replyId);
									toDele
											.remove(sfb);
									mHandler.sendEmptyMessage(after_send_success);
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

	}

	@Override
	public void onClick(View v) {
		if (v == mAdd) {
			// Opens the picture picker without cropping, sliding in from the left.
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			final FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();

			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);

			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mSend) {
			try {
				commit();
			} catch (Exception e) {
				// commit disables Send only after its checks pass, so any exception re-enables it
				// here.
				mSend.setClickable(true);
				e.printStackTrace();
			}

		} else if (v == mLeft) {
			finish();
		} else if (v == mRight) {
			// The owner confirms acceptance through a dialog before caina runs. In the thanks
			// state, a fixed reply is sent straight through reply().
			int state = getAnswerState();
			if (state == STATE_CAINA) {
				String msg = "确认采纳他的回答?";
				AlertDialog mDialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(msg)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										caina();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create();
				mDialog.show();

			} else if (state == STATE_XIEXIE) {
				// Goes directly to reply(), so neither commit's length check nor the Send
				// disabling applies.
				reply("谢谢！");
			}
		} else if (v == mEditText) {

		} else if (v == mSmile) {
			// A ViewStub can be inflated only once, so the inflated panel is kept and reused on
			// later taps.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// Opening: hide the keyboard and show the panel 100 ms later. Closing: show the
			// keyboard, after which the shrinking layout's show_input hides the panel.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mRight) {

		}

	}

	/**
	 * Unless handleDel returns true, the emoji's custom format is rendered as a span and appended
	 * to the end of the input, not at the cursor.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(final Emoji emoji, View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				mEditText.append(ssb);
			}
		}

	};

	/**
	 * Builds a QuestionTag from the question's tag id and name and opens the category screen with
	 * it under "tag-id".
	 */
	public void gotoZhuanqu() {
		Intent intent = new Intent();
		intent.setClass(this, CategoryDetailActivity.class);
		QuestionTag tag = new QuestionTag();
		tag.id = mQuestion.tagId;
		tag.tagName = mQuestion.tag;
		intent.putExtra("tag-id", tag);
		startActivity(intent);
	}

}

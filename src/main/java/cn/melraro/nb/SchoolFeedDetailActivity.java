/*
 * Shows one school feed with its replies and likes, and lets the current user reply to the feed or
 * to a replier, delete their own feed or replies, and resend a feed that is still a local draft.
 * onCreate reads the SchoolFeed and an optional reply target from the intent. refresh then either
 * shows the resend bar for a local draft or fetches the server copy. Each successful fetch or
 * reply ends in the after_send_success message, which refreshes the list and scrolls to its last
 * row. mFeed, its reply list and beUser are shared by the activity, the inner adapter and the
 * network and upload callbacks, so each of them reads the feed as it is at that moment.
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
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import cn.melraro.nb.draft.AbstractSendServiceReceiver;
import cn.melraro.nb.draft.DraftManager;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_school_feed_detail)
public class SchoolFeedDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Result extra key under which removeMyFeed returns, with RESULT_OK, a SchoolFeed that holds
	 * only the deleted feed's id.
	 */
	public static final String THE_DELETE_FEED = "删除掉的feed";
	@InjectView(R.id.listView1)
	XListView mListView;
	@InjectView(R.id.send)
	Button mSend;
	@InjectView(R.id.add)
	ImageButton mAdd;

	@InjectView(R.id.chatting_content_et)
	EditText mEditText;
	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	/**
	 * Inflated from mViewStub on the first smiley click and null until then, so every use checks
	 * for null first.
	 */
	private EmotionPanel mEmotionPanel;

	/**
	 * Replaced by a new instance after each successful fetch, because the header it builds reads
	 * mFeed only in its constructor.
	 */
	thisAdapter mAdapter;
	/**
	 * Target of the next reply. When it is set, reply sends its user name as beUserName and the
	 * new local reply records it; null means a reply to the feed itself. It comes from the intent,
	 * is set by clicking another user's reply, and is cleared by clicking the feed header.
	 */
	private User beUser;
	/**
	 * Intent keys. PARAM_ID carries the whole SchoolFeed as a Serializable, not a number.
	 */
	public final static String PARAM_NAME = "feed_name";
	public final static String PARAM_ID = "feed_id";
	public static final String PARAM_BEUSER = "be_user";

	/**
	 * Taken from the PARAM_NAME extra and sent as feedUserName with both the fetch request and the
	 * reply request.
	 */
	private String mUserName = "";
	/**
	 * Id sent with the fetch, reply and feed delete requests; it is kept in step with mFeed in
	 * onCreate and when an upload completes.
	 */
	private int mFeedId = 0;
	private SchoolFeed mFeed;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	protected ImageCallback mImageLoader;
	private AlertDialog mAlertDialog2;
	private InputMethodManager mInputManager;
	@InjectView(R.id.sns_notify_for_click2)
	LinearLayout mResend;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	private View mOperatePanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mUserName = intent.getStringExtra(PARAM_NAME);
		mFeed = (SchoolFeed) intent.getSerializableExtra(PARAM_ID);
		// A PARAM_BEUSER extra of the wrong type is swallowed here, which leaves beUser null, so
		// replies go to the feed itself.
		try {
			beUser = (User) intent.getSerializableExtra(PARAM_BEUSER);
		} catch (Exception ex) {

		}
		mFeedId = mFeed.getId();

		mImageLoader = ImgDataTools.createImgCallBack(this);
		// refresh may start the fetch, and its callback later replaces the adapter that uiLogic
		// installs. Until then the list shows the feed as it came in the intent.
		refresh();
		uiLogic();
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * A feed that isLocalPackage reports as local is not fetched. Instead the resend bar shows,
	 * and its click hands the feed's tag, a RequestParamsToFile, to DraftManager.reSend. Any other
	 * feed hides the bar and is fetched. This runs from onCreate and from both upload receiver
	 * callbacks.
	 */
	private void refresh() {
		if (mFeed.isLocalPackage()) {
			mResend.setVisibility(View.VISIBLE);
			mResend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DraftManager.reSend(getApplicationContext(),
							(RequestParamsToFile) mFeed.getTag());
				}
			});
		} else {
			mResend.setVisibility(View.GONE);
			initData();
		}
	}

	@Override
	protected void onResume() {
		// Registered on each resume; the matching unregister call is in onDestroy.
		uploadReceiver.register(this);
		super.onResume();
	}

	/**
	 * Fetches the feed by id and owner name. On result 1 it replaces mFeed and builds a new
	 * adapter, then posts after_send_success. A null parse, any other result or a network failure
	 * shows the same error toast and leaves the current list as it is.
	 */
	private void initData() {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(mFeedId));
		params.put("feedUserName", mUserName);
		RestClient.get(getApplicationContext(), "/qinqin/schoolFeedGetSingle",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String json) {
						mProgress.setVisibility(View.GONE);
						Api.schoolFeedSingle api = Api.get_11_6(json);
						if (api != null) {
							if (api.result == 1) {
								mFeed = api.schoolFeed;
								mAdapter = new thisAdapter();
								mListView.setAdapter(mAdapter);
								mHandler.sendEmptyMessage(after_send_success);
							} else {
								Toast.makeText(getApplication(), "数据获取错误",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getApplication(), "数据获取错误",
									Toast.LENGTH_SHORT).show();
						}

					}

					public void onFailure(Throwable error) {
						mProgress.setVisibility(View.GONE);
						Toast.makeText(getApplication(), "数据获取错误",
								Toast.LENGTH_SHORT).show();

					};
				});

	}

	private void uiLogic() {
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mAdapter = new thisAdapter();
		// A reply target passed in the intent is named in the hint, so the user can see whom the
		// reply goes to.
		if (beUser != null) {
			mEditText.setHint("回复:" + beUser.getNickName());
		}
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
			}
		});

		// Pull-to-load and pull-to-refresh are both off. The list changes only through fetches,
		// replies and deletions.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Dragging the list hides the operation panel, if one has been set.
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mOperatePanel != null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:

					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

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
		// 发送 监听
		mSend.setOnClickListener(this);
		// 表情 监听
		mSmile.setOnClickListener(this);

		// 监听虚拟软键盘事件
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		// A drop in height is taken as the soft keyboard opening: show_input is sent and
		// isInputShow is set. A rise in height sends dimess_input only while the flag is set, so
		// each open and close pair yields one message of each kind. For example, oldh 1200 and h
		// 700 sends show_input.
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
	 * Message codes for mHandler. after_send_success is declared after the handler.
	 */
	private static final int show_input = 0;
	protected static final int dimess_input = 10;
	private static final int show_emotion_panel = 100;
	private boolean isInputShow = false;
	/**
	 * Created in a field initializer, so it binds to the looper of the thread that builds the
	 * activity, and its UI work runs there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case show_input:
				// When the current user owns an anonymous feed, they are warned that their replies
				// carry their identity. After that the emotion panel is hidden and the input is
				// focused.
				if (mUser.equals(mFeed.getUser())
						&& mFeed.getAnonymous() == 1) {
					Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份",
							Toast.LENGTH_LONG).show();
				}
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				// Posted, so the click and the focus request run after the current message rather
				// than inside it.
				mEditText.post(new Runnable() {

					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
					}
				});
				break;
			// Shared end of a successful fetch and a successful reply. It refreshes the list,
			// scrolls to the last row 20 ms later, and, because showInputPanel here returns true,
			// shows the input panel and makes send clickable again. This is where send is
			// re-enabled after a successful reply.
			case after_send_success:
				mAdapter.notifyDataSetChanged();
				mListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						// With 3 replies getCount is 4, so selection 3 is the last reply row.
						mListView.setSelection(mAdapter.getCount() - 1);
					}
				}, 20);
				if (showInputPanel()) {
					mSend.setClickable(true);
					mInputPanel.setVisibility(View.VISIBLE);
				} else {
					mInputPanel.setVisibility(View.GONE);
				}
				break;
			case show_emotion_panel:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	private static final int after_send_success = 102480;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;

	/**
	 * Posts the reply with replyType 0, the same type removeMyFeedBack later treats as a reply
	 * rather than a like. beUserName is sent only when beUser is set. The response is parsed with
	 * Api.get_5_12. Result 1 appends the reply locally; any other result shows the server's msg,
	 * and an empty response shows the failure toast. Both of those paths re-enable send.
	 */
	private void reply(final String content) {
		mProgress.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(mFeedId));
		params.put("feedUserName", mUserName);
		params.put("replyContent", content);
		params.put("replyType", "0");
		if (beUser != null) {
			params.put("beUserName", beUser.getUserName());
		}
		RestClient.get(getApplicationContext(), "/qinqin/schoolFeedReplyAdd",
				params, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						// Once any response body arrives, whatever its result, the keyboard is
						// hidden and the input is cleared.
						mInputManager.hideSoftInputFromWindow(
								mEditText.getWindowToken(), 0);
						mEditText.setText("");
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.answerReply api = Api.get_5_12(response);
							if (api.result == 1) {
								SchoolFeedBack reply = new SchoolFeedBack();
								// The reply is appended locally with the current time, the
								// current user and the replyId the server gave, instead of being
								// fetched again.
								reply.addTime = new Date();
								reply.feedId = mFeedId;
								reply.replyId = api.replyId;
								reply.replyContent = content;
								reply.user = mUser;
								reply.beUser = beUser;
								// The feed may not have a reply list yet. The first reply creates
								// it, and getCount then grows from 1 to 2.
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
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();
							}
						} else {
							mSend.setClickable(true);
							Toast.makeText(getApplicationContext(), "请求失败",
									Toast.LENGTH_SHORT).show();
						}

					}

					public void onFailure(Throwable error) {
						mProgress.setVisibility(View.GONE);
						mSend.setClickable(true);
						Toast.makeText(getApplicationContext(), "请求失败",
								Toast.LENGTH_SHORT).show();

					};
				});

	}

	/**
	 * Converts the custom emoji markup in the input to message text, then measures it in GBK
	 * bytes, where a Chinese character counts 2 and an ASCII character counts 1. One Chinese
	 * character or two ASCII characters is the least that passes, and 280 bytes (140 Chinese
	 * characters) is the most. Empty text only shakes the field. getBytes can throw for the
	 * encoding lookup, and onClick catches that.
	 */
	public void commit() throws Exception {
		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText
				.getText().toString(), getApplicationContext());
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
				mSend.setClickable(false);
				reply(mContent);
			}
		}
	}

	/**
	 * Read by after_send_success to decide whether the input panel shows; as written here it
	 * returns true.
	 */
	public boolean showInputPanel() {
		return true;
	}

	/**
	 * handleDel from BaseActivity sees the emoji first. When it returns false, the emoji's custom
	 * format is converted to spans and appended at the end of the input.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View child) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								getApplicationContext());
				mEditText.append(ssb);
			}
		}
	};

	@Override
	protected void onDestroy() {
		uploadReceiver.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Opens the picture picker fragment with cropping turned off, sliding in from the left.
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
			// handleAuth from BaseActivity gates sending. The catch re-enables send so the button
			// stays usable after an exception in commit.
			if (handleAuth()) {
				try {
					commit();
				} catch (Exception e) {
					mSend.setClickable(true);
					e.printStackTrace();
				}
			}
		} else if (v == mEditText) {

		} else if (v == mSmile) {
			// A ViewStub can be inflated only once, so the panel it produces is kept in
			// mEmotionPanel and reused.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// When opening, the keyboard is hidden at once and the panel is shown 100 ms later
			// through the handler. When closing, showing the keyboard shrinks the layout, and the
			// resize listener's show_input then hides the panel.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(
						mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}

		}

	}

	/**
	 * Endpoints for deleting a whole feed and for deleting one reply.
	 */
	private String mUrl_del_feed = "/qinqin/schoolFeedDel";
	private String mUrl_del_feedback = "/qinqin/schoolFeedReplyDel";

	/**
	 * Deletes the feed by id. On result 1 it shows the server's msg, returns a SchoolFeed holding
	 * only that id under THE_DELETE_FEED, and finishes. Other results only show the msg. onFinish
	 * hides the progress bar whatever the outcome.
	 */
	private void removeMyFeed(final int feedId) {
		mProgress.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(feedId));

		RestClient.get(getApplicationContext(), mUrl_del_feed, params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(response);
						if (!TextUtils.isEmpty(response)) {
							Api.api_basic api = Api.get_11_8(response);
							if (api.result == 1) {
								Toast.makeText(getApplicationContext(),
										api.msg, Toast.LENGTH_SHORT).show();

								SchoolFeed sf = new SchoolFeed();
								sf.setId(feedId);

								Intent data = new Intent();
								data.putExtra(THE_DELETE_FEED, sf);
								setResult(RESULT_OK, data);
								finish();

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

					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

				});

	}

	/**
	 * replyType 0 selects the reply list and any other value selects the likes list; the callers
	 * here pass 0. mFeed is captured when the request starts, so the removal applies to that
	 * object even if mFeed is replaced before the answer arrives.
	 */
	private void removeMyFeedBack(final int replyId, final int replyType) {
		mProgress.setVisibility(View.VISIBLE);

		final SchoolFeed currentAnswer = mFeed;

		RequestParams params = new RequestParams();
		params.put("replyId", String.valueOf(replyId));

		RestClient.get(getApplicationContext(), mUrl_del_feedback, params,
				new AsyncHttpResponseHandler() {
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
								// The probe holds only replyId, so matching it in indexOf and
								// remove depends on how SchoolFeedBack.equals compares.
								SchoolFeedBack sfb = new SchoolFeedBack();
								sfb.setReplyId(replyId);
								// removeCurrent must run before the list removal, because it finds
								// the row with indexOf on mFeed's replies and would get -1 once
								// the reply is gone. notifyDataSetChanged then rebinds with a
								// count one lower.
								mAdapter.removeCurrent(sfb);
								toDele.remove(sfb);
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

					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

				});

	}

	/**
	 * Position 0 is the header view built from mFeed, and position p from 1 on shows
	 * mFeed.getReplys() at index p - 1.
	 */
	class thisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Pixel size from ts_0, passed to EmotionProvider.toHtml when the header's content is
		 * rendered.
		 */
		private int size;
		private View mHeader;

		public thisAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
			size = getResources().getDimensionPixelOffset(R.dimen.ts_0);
			// The header is inflated and filled once, from mFeed as it is when the adapter is
			// built. Its text, time, picture and likes are not set again here, so a fetch that
			// replaces mFeed builds a new adapter.
			mHeader = mInflater.inflate(R.layout.feed_reply_detail, null);
			if (mFeed != null) {
				final TextView tv = (TextView) mHeader
						.findViewById(R.id.feed_content);
				final View panel = mHeader.findViewById(R.id.longclick);
				final TextView time = (TextView) mHeader.findViewById(R.id.time);
				time.setText(TimeUtils.calTimeBefore(mFeed.getAddTime()
						.getTime()));
				RelativeLayout userPanel = (RelativeLayout) mHeader
						.findViewById(R.id.userpanel);
				final SmartImageView imageView1 = (SmartImageView) mHeader
						.findViewById(R.id.imageView1);
				// Clicking the header body points the next reply at the feed itself: beUser is
				// cleared, the hint is reset and focus is posted.
				panel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						beUser = null;
						mEditText.setHint("回复");
						mEditText.post(new Runnable() {

							@Override
							public void run() {
								mEditText.performClick();
								mEditText.requestFocus();
							}
						});

					}
				});

				TextView mDel = (TextView) mHeader
						.findViewById(R.id.album_del);
				// Only the feed's owner sees the delete control. The confirm action is on the
				// negative button, which calls removeMyFeed.
				if (mFeed.getUser().equals(mUser)) {// 是我发的
					mDel.setVisibility(View.VISIBLE);
					mDel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							mAlertDialog2 = new AlertDialog.Builder(
									SchoolFeedDetailActivity.this)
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
					mDel.setVisibility(View.GONE);
				}

				// A picture count of 0 hides the picture. Otherwise only the first picture is
				// shown, with its URL built as host + name and passed through getImgUrl2; a click
				// opens ImageViewActivity with the picture name under "imgkey".
				if (mFeed.getPicCnt() == 0L) {
					imageView1.setVisibility(View.GONE);
				} else {
					if (mFeed.getPics() != null && mFeed.getPics().size() > 0) {
						imageView1.setVisibility(View.VISIBLE);

						SchoolFeedPic pic = mFeed.getPics().get(0);
						String url = pic.getPicHost() + pic.getPicName();
						url = RestClient.getImgUrl2(url, -1, -1, 80, -1,
								getApplicationContext());
						imageView1.setImageUrl(url);
						imageView1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),
										ImageViewActivity.class);
								intent.putExtra("imgkey", mFeed.getPics()
										.get(0).getPicName());
								startActivity(intent);
							}
						});
					}
				}

				userPanel.setVisibility(View.VISIBLE);
				final User user = mFeed.getUser();
				TextView name = ((TextView) mHeader.findViewById(R.id.name));
				final ImageView avatar = (ImageView) mHeader
						.findViewById(R.id.avatar);
				// Anonymous feeds show a fixed label and avatar with no profile link, so the
				// poster's name and picture never reach the header.
				if (mFeed.getAnonymous() == 1) {
					name.setText("匿名");
					avatar.setImageResource(R.drawable.ic_niming_avator);
					avatar.setOnClickListener(null);
				} else {
					name.setText(user.getNickName());
					name.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							// The extra key ends with a space. The same key is used when a reply's
							// avatar opens a profile.
							tent.putExtra("用户 ", user);
							tent.setClass(SchoolFeedDetailActivity.this,
									NewUserProfileActivity.class);
							startActivity(tent);

						}
					});
					avatar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("用户 ", user);
							tent.setClass(SchoolFeedDetailActivity.this,
									NewUserProfileActivity.class);
							startActivity(tent);
						}
					});

					String headPic = user.getHeadPic();
					headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
							getApplicationContext());
					// The avatar changes only for a bitmap that is non-null and not recycled; the
					// other callbacks do nothing.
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

				String tv1 = mFeed.getContent();
				if (tv1 != null) {
					Spanned ssb = EmotionProvider.toHtml(tv1,
							getApplicationContext(), tv, size);
					tv.setText(ssb);
				}

				LinearLayout likePanel = (LinearLayout) mHeader
						.findViewById(R.id.album_list_fatherview);
				TextView mLikeList = (TextView) mHeader
						.findViewById(R.id.album_liked_list_tv);
				List<SchoolFeedBack> zans = mFeed.getZans();
				// Each liker's nickname is followed by a space, all inside one colored font tag,
				// so likers A and B render as "A B ". Without likes the panel hides.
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

		}

		public void removeCurrent(SchoolFeedBack currentAnswer) {
			List<SchoolFeedBack> replys = mFeed.getReplys();
			if (replys != null) {
				int i = replys.indexOf(currentAnswer);
				int index = i + 1;
				int visiblePosition = mListView.getFirstVisiblePosition();
				// Reply i in the feed's list sits at adapter position i + 1, because the feed
				// header takes position 0, and one more is added before subtracting the first
				// visible position to get a child index. For example, with i = 2 and firstVisible
				// = 0, child 4 is removed. If indexOf returns -1, or the row is not on screen,
				// no child is removed here.
				int child = index + 1 - visiblePosition;
				if (i >= 0 && child >= 0 && child < mListView.getChildCount()) {
					mListView.removeViews(child, 1);
				}
			}

		}

		@Override
		public int getCount() {
			return mFeed == null ? 0
					: (mFeed.getReplys() == null ? 1 : mFeed.getReplys()
							.size() + 1);
		}

		@Override
		public Object getItem(int position) {
			// When the reply list is null, getCount is 1, so only position 0 is ever requested.
			return position == 0 ? mFeed : mFeed.getReplys().get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			if (object instanceof SchoolFeed) {
				return mHeader;
			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.request_reply_list_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.request_reply_list_item, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}

				if (holder != null && object instanceof SchoolFeedBack) {
					final SchoolFeedBack reply = (SchoolFeedBack) object;
					// addTime must be set; replies appended by reply get the current time.
					handleItem(holder, reply, reply.addTime.getTime());
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mUser.equals(mFeed.getUser())
									&& mFeed.getAnonymous() == 1) {
								Toast.makeText(getApplicationContext(),
										"回复不会匿名，请注意回复的内容，避免暴露身份",
										Toast.LENGTH_LONG).show();
							}
							User replyUser = reply.user;
							if (replyUser != null) {
								// beUser is set only for another user's reply. The user's own
								// reply opens the delete dialog instead of the reply hint.
								if (replyUser.equals(mUser)) {

									mAlertDialog2 = new AlertDialog.Builder(
											SchoolFeedDetailActivity.this)
											.setTitle("删除我的评论")
											.setNegativeButton(
													"确认删除",
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															removeMyFeedBack(
																	reply.getReplyId(),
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
									mAlertDialog2.show();

								} else {
									beUser = replyUser;
									mEditText.setHint("回复"
											+ beUser.getNickName() + ": ");
									mEditText.post(new Runnable() {

										@Override
										public void run() {
											mEditText.performClick();
											mEditText.requestFocus();
											mInputManager.showSoftInput(
													mEditText, 0);
										}
									});
								}
							}

						}
					});
				}
				return convertView;
			}
		}

		class ViewHolder {
			TextView mDel;
			TextView mName;
			TextView mTime;
			ImageView mAvatar;
			TextView mReply;
		}

		/**
		 * Binds name, relative time, text, avatar and delete control. A reply with no user leaves
		 * the row as it was last bound.
		 */
		private void handleItem(final ViewHolder holder,
				final SchoolFeedBack reply, long time) {
			final User user = reply.user;
			String content = reply.replyContent;
			if (user != null) {
				holder.mName.setText(user.getNickName());
				String dateStr = TimeUtils.timeInterval(time);
				holder.mTime.setText(dateStr);
				String tv = content;
				if (tv != null) {
					SpannableStringBuilder ssb = EmotionProvider
							.convetCustomFormatToHtml(tv,
									getApplicationContext());
					if (reply.beUser != null) {
						// Worked example: nickname "Tom" and text "hi" give "回复Tom:hi". "回复" takes
						// indexes 0 and 1, so the span from 2 to 5 colors "Tom" and leaves the
						// colon plain.
						String name = "回复" + reply.beUser.getNickName() + ":";
						ssb.insert(0, name);
						int length = reply.beUser.getNickName().length();
						ssb.setSpan(new ForegroundColorSpan(0xFF4663A4), 2,
								length + 2,
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

					}
					holder.mReply.setText(ssb);
				}

				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,
						getApplicationContext());
				// The avatar's tag holds the user, so its listener reads the row's current user
				// from the view even after the row is recycled.
				holder.mAvatar.setTag(user);
				holder.mAvatar.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(SchoolFeedDetailActivity.this,
								NewUserProfileActivity.class);
						intent.putExtra("用户 ", (User) v.getTag());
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
							holder.mAvatar.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onCancelled() {
					}

				});
				// Your own reply shows the delete control. For others it is INVISIBLE, which keeps
				// its space in the layout.
				if (user.equals(mUser)) {// 是我发的
					holder.mDel.setVisibility(View.VISIBLE);
					holder.mDel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							mAlertDialog2 = new AlertDialog.Builder(
									SchoolFeedDetailActivity.this)
									.setTitle("删除我的评论")
									.setNegativeButton(
											"确认删除",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													removeMyFeedBack(
															reply.getReplyId(),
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
							mAlertDialog2.show();
						}
					});
				} else {
					holder.mDel.setVisibility(View.INVISIBLE);
				}

			}

		}

		/**
		 * Looks up the row's views once per inflation, so later binds go through the holder.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mDel = (TextView) convertView.findViewById(R.id.album_del);
			holder.mName = (TextView) convertView
					.findViewById(R.id.reply_nickname);
			holder.mTime = (TextView) convertView.findViewById(R.id.reply_time);
			holder.mAvatar = (ImageView) convertView
					.findViewById(R.id.reply_head_image);
			holder.mReply = (TextView) convertView
					.findViewById(R.id.reply_content);
		}
	}

	/**
	 * onError stores the failed upload's params as mFeed's tag, which the resend bar later hands
	 * to DraftManager.reSend, then calls refresh. onCompleted expects an Api.schoolFeedAdd, swaps
	 * in the uploaded feed and its id, and calls refresh, which fetches the server copy once the
	 * feed is no longer local.
	 */
	private final AbstractSendServiceReceiver uploadReceiver = new AbstractSendServiceReceiver() {

		@Override
		public void onStart(String uploadId, RequestParamsToFile params) {
		}

		@Override
		public void onProgress(String uploadId, int progress,
				RequestParamsToFile params) {
		}

		@Override
		public void onError(String uploadId, Exception exception,
				RequestParamsToFile params) {
			mFeed.setTag(params);
			refresh();
		}

		@Override
		public void onCompleted(Api.api_basic api, RequestParamsToFile params) {
			mFeed = ((Api.schoolFeedAdd) api).schoolfeed;
			mFeedId = mFeed.getId();
			refresh();
		}
	};

}

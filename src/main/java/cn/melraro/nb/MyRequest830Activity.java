/*
 * Shows one user's questions as a paged, pull-to-refresh list and lets the viewer write a new
 * question with emoji and an optional picture. getData requests a page for mCurrentUser, using the
 * sortTime of the last loaded item as the cursor. Its response is passed to mHandler, which
 * updates mList; test() then builds rows through thisAdapter into mPanel, the LinearLayout inside
 * the scroll view, with the input header as row 0. onLoad ends the loading indicators and stores
 * the next cursor in mSortTime. Posting runs commit, then upload when mPics holds a picture key,
 * then post; set() turns a picked image into that key.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.imgcache.ImageCallback;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.pullrefreshscrollview.PullRefreshScrollView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import com.qiniu.auth.JSONObjectRet;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 我的问题页面
 */
@ContentView(R.layout.activity_myrequest830)
public class MyRequest830Activity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener,
		PullRefreshScrollView.OnRefereshListener, PullRefreshScrollView.OnReqMoreListener {

	public static final int First_ADD = 111;

	/**
	 * Message code the page-load callback sends to mHandler; it must differ from the other codes
	 * handled there.
	 */
	protected static final int after_getData = 1012;

	private static final String TAG = "ToMyLady";

	public static final String USER = "用户";

	public static String PARAM = "user";

	/**
	 * Builds row views for mPanel; position 0 is the header, so list index i is adapter position i
	 * + 1.
	 */
	private thisAdapter mAdapter;

	@InjectView(R.id.left_button)
	Button mLeft;

	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.title)
	TextView mTitle;

	// 右上角的“发起会话”
	@InjectView(R.id.right_button)
	Button mRight;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	/**
	 * Last parsed page response. The after_getData case reads it, so it must be assigned before
	 * that message is sent.
	 */
	private Api.questionGetList mApi;

	private Api.api_basic mApi_close;

	private ImageCallback mImageCallback;

	private String mUrl = "/qinqin/questionGetList";

	private String mUrl_close = "/qinqin/questionClose";

	private int mPageSize = 10;

	@InjectView(R.id.scrollvew)
	PullRefreshScrollView mScrollView;

	/**
	 * Paging cursor: the sortTime of the last item in mList, set by onLoad and sent as sortTime by
	 * getData. Empty means the first page, and refresh() resets it to empty.
	 */
	private String mSortTime = "";

	/**
	 * True when the next page result must replace mList and the rows in mPanel instead of being
	 * appended.
	 */
	private boolean isRefresh = false;

	private String mLastRefreshTime = "";

	private boolean mHasNextPage = true;// 是否有下一页

	@InjectView(R.id.imageView3)
	View mHelp;

	private List<NewQuestion> mList = new ArrayList<NewQuestion>();

	/**
	 * Falls back to mUser in onCreate when no user extra is given; page requests and the title are
	 * built from it.
	 */
	private User mCurrentUser;// 当前看到的用户信息，不一定是本人

	/**
	 * Index into mList of the question closeRequest acts on; -1 means none, and getCurrentQuestion
	 * then returns null.
	 */
	private int mCurrentQuestionIndex = -1;

	private Api.api_basic mApi_questionAdd;

	private String mUrl_questionAdd = "/qinqin/questionAdd";

	/**
	 * Image keys for the question being written. set() and upload() both clear the list before
	 * adding, so it holds at most one key, and getImg reads index 0.
	 */
	public List<String> mPics = new ArrayList<String>();

	// 发送 ： 输入时 把按钮取消 给输入法让位去
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dispatches on the message codes defined in this class, on the thread whose looper
			// the handler was created with.
			int what = msg.what;
			switch (what) {
			case show_input:
				Trace.sysout("MSG_SHOW_INPUT");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}

				// 显示输入框，隐藏问题分类
				if (mQuesPanel != null) {
					mQuesPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
				// Scrolls mListView to its first item 20 ms later, after the visibility changes
				// above.
				mListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.setSelection(0);
					}
				}, 20);
				break;
			case MSG_DIMESS_INPUT:// 不处理
				// Sent by the resize listener when the window grows; it is only logged.
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			case show_emotion_panel:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
			case after_getData:
				if (mApi != null) {
					// On refresh the old items are dropped before the new page is added; otherwise
					// the page is appended.
					if (isRefresh) {
						mList.clear();
					}
					mList.addAll(mApi.questions);
					// A full page means another may follow. Example: with mPageSize 10, 10
					// returned gives true and 7 returned gives false, so onLoad shows the no-more
					// footer.
					mHasNextPage = mApi.questions.size() >= mPageSize;
					// Adds rows for the new items to mPanel; onLoad then stops the indicators and
					// takes the next cursor from the updated list.
					test();
					onLoad();
				}
				break;
			case show_question_list_panel:// 显示问题
				// 显示问题，隐藏输入框
				mInputPanel.setVisibility(View.GONE);
				mQuesPanel.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Image loader used by handleItem for each question picture; ic_upload is shown while a
		// picture loads.
		mImageCallback = ImgDataTools.createImgCallBack(this);
		mImageCallback.setLoadingImage(R.drawable.ic_upload);
		mLeft.setOnClickListener(this);

		// 上拉，下拉刷新初始化
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);

		// test() calls this adapter's getView directly to fill mPanel.
		mAdapter = new thisAdapter();

		// The viewed user arrives as a Serializable extra under USER; absence or any other type
		// falls back to the signed-in mUser.
		Serializable serializable = getIntent().getSerializableExtra(USER);
		if (serializable != null && serializable instanceof User) {
			mCurrentUser = (User) serializable;
		}

		if (mCurrentUser == null) {
			mCurrentUser = mUser;
		}

		getData(null, null);

		// 只显示自己问题的右上角的 发起会话的按钮
		String title = "提问";
		// User.equals decides ownership; for another user's questions the title uses their
		// nickname and the start-question button is hidden.
		if (!mCurrentUser.equals(mUser)) {
			title = mCurrentUser.getNickName() + "的提问";
			mRight.setVisibility(View.GONE);
		}
		mTitle.setText(title);

		// Screen width in pixels, which set() passes as the thumbnail width.
		mThumbnailWidth = getResources().getDisplayMetrics().widthPixels;

		// 表情
		mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider.getInstance(getApplicationContext());

		// The header holding the input controls is inflated once and reused: getView returns this
		// same view for position 0, so test() re-adds it after each refresh clears mPanel.
		mHeader = LayoutInflater.from(getApplicationContext()).inflate(R.layout.request830header, null);
		mSmile = (ImageButton) mHeader.findViewById(R.id.ib_face_keyboard);
		mTakePic = (ImageButton) mHeader.findViewById(R.id.ib_add);
		mEditText = (EditText) mHeader.findViewById(R.id.et_mblog);
		mInputPanel = (LinearLayout) mHeader.findViewById(R.id.aboutinput);
		mViewStub = (ViewStub) mHeader.findViewById(R.id.stub_emotion_panel);
		mOther = (Button) mHeader.findViewById(R.id.placeholder);
		mPreview = (SmartImageView) mHeader.findViewById(R.id.imageView2);
		mQuesPanel = (FrameLayout) mHeader.findViewById(R.id.gallery);
		// uiLogic registers listeners on the header views found above, so it must run after these
		// lookups.
		uiLogic();

		// 个人资料
		if (Tools.activityhelper.contains(NewUserProfileActivity.class)) {

		} else {
			Tools.activityhelper.clearBetween(MainTabActivity.class, MyRequest830Activity.class);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the picture preview gets a menu; its delete item is handled in
		// onContextItemSelected.
		if (v == mPreview) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.menu_2, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getMenuInfo();
		// Deleting drops the chosen picture key, so commit then posts text only.
		if (item.getItemId() == R.id.del) {
			mPics.clear();
			mPreview.setVisibility(View.GONE);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks the server to close a question by id. The target question is captured before the
	 * request, so the callback updates that object even if the index changes meanwhile. On result
	 * 1 its status becomes 0 and its row is redrawn in place; both outcomes show the server's msg.
	 */
	public void closeRequest(String questionId) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("questionId", questionId);
		final NewQuestion currentQuestion = getCurrentQuestion();
		RestClient.get(getApplicationContext(), mUrl_close, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				Trace.sysout(arg0);
				if (!TextUtils.isEmpty(arg0)) {
					mApi_close = Api.get_api_basic(arg0);
					if (mApi_close.result == 1) {
						Toast.makeText(getApplicationContext(), mApi_close.msg, Toast.LENGTH_SHORT).show();
						if (currentQuestion != null) {
							currentQuestion.setQuestionStatus(0);
							mAdapter.updateUIByQuestion(currentQuestion);
						}
					} else {
						Toast.makeText(getApplicationContext(), mApi_close.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				// Called by the HTTP library after success or failure, hiding the progress bar in
				// both cases.
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	// 上拉 更多
	public void more(int page) {
		// Keeps the cursor set by onLoad and clears isRefresh so the page is appended. With no
		// cursor yet, isRefresh keeps its value and the first page is requested again.
		if (!TextUtils.isEmpty(mSortTime)) {
			isRefresh = false;
		}
		getData(null, null);
	}

	// 下拉 刷新
	public void refresh() {
		// Resets paging: clears the cursor, assumes another page exists, restores the footer text
		// and marks the next result to replace the list.
		isRefresh = true;
		mSortTime = "";
		mHasNextPage = true;
		mScrollView.getmFootLoadingView().setOpeText("查看更多");
		getData(null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads the first page.
		refresh();
	}

	// mSortTime为空时不传过去,获取一页
	public void getData(String sortTime, String pageSize) {
		// The cursor comes from the mSortTime field, not from the sortTime argument; pageSize
		// falls back to mPageSize (10) when the argument is empty. A second page therefore sends
		// the last item's sortTime, pageSize 10 and the viewed user's name.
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
		// 只查询当前用户的求助
		params.put("userName", mCurrentUser.getUserName());

		RestClient.get(getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				Trace.sysout(arg0);
				if (!TextUtils.isEmpty(arg0)) {
					// Result 1 means success; the list is updated through mHandler, which reads
					// mApi when the message is handled.
					mApi = Api.get_5_6(arg0);
					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
						List<NewQuestion> list = mApi.questions;
					} else {
						Toast.makeText(getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Appends a row view to mPanel for each adapter position not yet present. Position 0 is the
	 * header and positions 1 to size are questions, so the loop includes mList.size(). Example: a
	 * refresh returning 10 items empties the panel and adds positions 0 to 10 (11 children); a
	 * next page of 10 then starts at 11 and adds positions 11 to 20.
	 */
	private void test() {
		if (isRefresh) {
			mPanel.removeAllViews();
		}
		int cout = mPanel.getChildCount();
		for (int i = cout; i <= mList.size(); i++) {
			View v = mAdapter.getView(i, null, null);
			mPanel.addView(v);
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// With no next page no request is sent; onLoad only stops the footer animation and shows
		// the no-more text.
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

	/**
	 * Ends both pull indicators, stamps the header with the current time and takes the last item's
	 * sortTime as the next cursor. On an empty list the cursor keeps its previous value.
	 */
	private void onLoad() {
		mScrollView.refreshOver();
		mScrollView.getMoreOver();
		// 设置默认显示时间
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mScrollView.getmHeadLoadingView().setOpeTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);

		// 拿到最后一个时间
		int i = mList.size() - 1;
		if (mList.size() > 0) {
			mSortTime = String.valueOf(mList.get(i).getSortTime());
		}

		if (!mHasNextPage) {
			mScrollView.getmFootLoadingView().setOpeText("没有更多了");
		}
	}

	public NewQuestion getCurrentQuestion() {
		return mCurrentQuestionIndex != -1 ? mList.get(mCurrentQuestionIndex) : null;
	}

	@Override
	public void onClick(View v) {
		// Dispatches by identity against the views wired in onCreate and uiLogic.
		if (v == mRight) {
			Intent tent = new Intent();
			tent.setClass(this, AddRequestActivity.class);
			startActivity(tent);
		} else if (v == mLeft) {
			finish();
		} else if (v == mOther) {
			commit();
		} else if (v == mEditText) {
			// 第一次add ， 弹出help页面
			boolean first = Config.getSharedPreferences(getApplicationContext(), null).getBoolean(
					"FIRST_ADD_HELP", true);
			// The help screen opens while the FIRST_ADD_HELP preference is missing or true;
			// otherwise the input panel is shown.
			if (first) {
				startHelp();
			} else {
				mHandler.sendEmptyMessage(show_input);
			}
		} else if (v == mSmile) {
			// A ViewStub can be inflated only once, so the panel is created on first use and kept
			// in mEmotionPanel.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			// Toggles the panel. When it is hidden, it is shown 100 ms later and the keyboard is
			// hidden; when it is shown, the keyboard is requested and show_input hides the panel.
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mHandler.sendEmptyMessageDelayed(show_input, 100);
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mTakePic) {
			Bundle bundle = new Bundle();
			// The picker is asked not to crop; the chosen image comes back through
			// onActivityResult.
			bundle.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// fragment弹出动画
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			// Create and show the dialog.
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mLeft) {
			finish();
		} else if (v == mHelp) {
			startHelp();
		} else if (v == mPreview) {
			// Opens the full image for the first key in mPics.
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ImageViewActivity.class);
			intent.putExtra("imgkey", mPics.get(0));
			startActivity(intent);
		}
	}

	/**
	 * Text is required even when a picture is attached. With a picture key the image is uploaded
	 * first and upload's callback posts the text; otherwise the text is posted at once.
	 */
	public void commit() {
		String imgKey = getImg();
		String txt = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), getApplicationContext());
		if (TextUtils.isEmpty(txt)) {
			Toast.makeText(getApplicationContext(), "亲，求助内容不能为空哦", Toast.LENGTH_SHORT).show();
		} else if (!TextUtils.isEmpty(imgKey)) {
			upload(imgKey);
		} else {
			post(txt);
		}
	}

	/**
	 * Uploads the large local copy stored under imgKey. On success the local key in mPics is
	 * replaced by the key the server returns, which post then sends as questionImage. On success
	 * the progress bar stays visible until post's callback hides it.
	 */
	private void upload(String imgKey) {
		mProgress.setVisibility(View.VISIBLE);
		String path = QFile.getPathByKey(imgKey, true);
		RestClient.uploadFile(getApplicationContext(), path, new JSONObjectRet() {

			@Override
			public void onFailure(Exception ex) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(JSONObject obj) {
				Trace.sysout(obj.toString());
				String key = obj.optString("key");
				mPics.clear();
				mPics.add(key);
				String txt = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(),
						getApplicationContext());
				// The text is read again here, so edits made during the upload are posted.
				if (!TextUtils.isEmpty(txt)) {
					post(txt);
				}
			}
		});
	}

	private void post(String questionContent) {
		mProgress.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("question", questionContent);
		// After an upload this is the server key, since upload replaced mPics before calling post.
		String imageKey = getImg();
		if (!TextUtils.isEmpty(imageKey)) {
			params.put("questionImage", imageKey);
		}
		RestClient.get(getApplicationContext(), mUrl_questionAdd, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(arg0);
				if (!TextUtils.isEmpty(arg0)) {
					mApi_questionAdd = Api.get_api_basic(arg0);
					// Success shows a dialog that cannot be cancelled; its only button opens
					// MainTabActivity and closes this screen.
					if (mApi_questionAdd.result == 1) {
						Dialog dialog = new AlertDialog.Builder(MyRequest830Activity.this)
								.setMessage(
										"求助已提交！在男生们在绞尽脑汁解答你的求助的时候，您也可以到处逛逛，亲自挑选能够帮助到您的Mr Right。")
								.setPositiveButton("开始逛逛", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										Intent intent = new Intent();
										intent.setClass(MyRequest830Activity.this, MainTabActivity.class);
										startActivity(intent);
										MyRequest830Activity.this.finish();
									}
								}).setCancelable(false).create();
						dialog.show();
					} else {
						// A rejected post shows the server's msg both as a toast and as the dialog
						// title.
						Toast.makeText(getApplicationContext(), mApi_questionAdd.msg, Toast.LENGTH_SHORT).show();
						Dialog dialog = new AlertDialog.Builder(MyRequest830Activity.this)
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setTitle(mApi_questionAdd.msg)
								.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).setCancelable(false).create();
						dialog.show();
					}

				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * Returns the first picture key, or null when none is chosen.
	 */
	private String getImg() {
		return mPics.size() > 0 ? mPics.get(0) : null;
	}

	private void startHelp() {
		Intent intent = new Intent();
		intent.setClass(this, AboutHelpActivity.class);
		startActivity(intent);
	}

	/**
	 * @return true可以操作
	 */
	private boolean already() {
		return true;
	}

	// 表情等
	LinearLayout mInputPanel;
	// 表情
	EditText mEditText;
	ImageButton mSmile;
	private EmotionProvider mEmojiResProvider;
	private InputMethodManager mInputManager;
	ViewStub mViewStub;
	private EmotionPanel mEmotionPanel;
	private View mHeader;
	Button mOther;
	ImageButton mTakePic;
	SmartImageView mPreview;
	// End 表情

	static class ViewHolder {
		/**
		 * Views of one request_item row, looked up once by init and kept as the row's tag.
		 */
		public ImageView mYicaina;
		TextView mLeftTopCout;
		TextView mLeftTopNoty;
		TextView mLeftTopHint;
		TextView mQuestionContent;
		TextView mT;
		TextView mLeftBottomCout;
		TextView mLeftBottomHint;
		SmartImageView mPic;
		FrameLayout mLeftTopPanel;
		FrameLayout mLeftBottomPanel;
		TextView mStatus;
		TextView mNotify;
		LinearLayout mPanel;
	}

	/**
	 * Position 0 maps to the shared header view and positions 1 to mList.size() map to questions.
	 */
	class thisAdapter extends BaseAdapter {
		private static final String header = "头";
		private LayoutInflater mInflater;

		public thisAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			// One extra position for the header.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The header is represented by the header string; getView recognises it by comparing
			// toString with that string.
			return position == 0 ? header : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;
			final Object object = getItem(position);
			if (object.toString().equals(header)) {
				result = mHeader;
			} else {
				ViewHolder m;
				// A recycled view is reused only when its tag is a ViewHolder; otherwise a fresh
				// row is inflated and tagged.
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(R.layout.request_item, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(R.layout.request_item, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}

				handleItem(position, m);
				result = convertView;
			}

			return result;
		}

		/**
		 * Redraws one existing row in mPanel. Child 0 is the header, so the question at list index
		 * i is child i + 1; its views are looked up into a new holder. Nothing happens when that
		 * child does not exist.
		 */
		public void updateUIByQuestion(NewQuestion newQuestion) {
			int i = mList.indexOf(newQuestion);
			int index = i + 1;
			View convertView = mPanel.getChildAt(index);
			ViewHolder m = new ViewHolder();
			if (convertView != null) {
				init(convertView, m);
				handleItem(i + 1, m);
			}
		}

		/**
		 * Fills a row from the question at the given position, which is list index position - 1.
		 */
		private void handleItem(int position, ViewHolder m) {
			if (m != null) {
				final NewQuestion q = (NewQuestion) getItem(position);
				m.mLeftTopCout.setText(String.valueOf(q.getAnswerCnt()));
				m.mLeftBottomCout.setText(String.valueOf(q.getVisitCnt()));
				// 标签显示，没有表情工具条
				String tv1 = q.getQuestion();
				if (tv1 != null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(tv1,
							getApplicationContext());
					m.mQuestionContent.setText(ssb);
				}
				// A non-zero acceptAnswerId marks an accepted answer; the icon then opens the
				// scoring description page.
				if (q.acceptAnswerId != 0) {
					m.mYicaina.setVisibility(View.VISIBLE);
					m.mYicaina.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							gotoDesForScoreSys(MyRequest830Activity.this, WebViewActivity.class, "说明");
						}
					});
				} else {
					m.mYicaina.setVisibility(View.GONE);
				}

				// 时间显示
				m.mT.setText(DateFormat.format("MM-dd kk:mm", q.getAddTime().getTime()).toString());

				// The time above is formatted as month-day and 24-hour time. The unread count is
				// looked up by the question id as a string, and a positive count shows the badge.
				String questionId = "" + q.getId();
				int notifyCount = PushMessage.getQuestionMessageCount(getApplicationContext(), questionId);
				if (notifyCount > 0) {// 有未读消息
					m.mNotify.setVisibility(View.VISIBLE);
				}
				// Tapping the row or its top-left panel opens the conversation screen for this
				// question, with questionUser set to mCurrentUser.
				m.mPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(MyRequest830Activity.this, NewTalkerGroupActivity2.class);
						q.setQuestionUser(mCurrentUser);
						tent.putExtra("参数", q);
						MyRequest830Activity.this.startActivity(tent);
					}
				});
				m.mLeftTopPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.setClass(MyRequest830Activity.this, NewTalkerGroupActivity2.class);
						q.setQuestionUser(mCurrentUser);
						tent.putExtra("参数", q);
						MyRequest830Activity.this.startActivity(tent);
					}
				});
				m.mLeftBottomPanel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				// 显示图片
				if (!TextUtils.isEmpty(q.getQuestionImage()) && !TextUtils.isEmpty(q.getQuestionImage())) {
					// The image URL is host plus key, passed through RestClient.getImgUrl with the
					// options shown.
					String url = q.getQuestionImageHost() + q.getQuestionImage();
					url = RestClient.getImgUrl(url, 1, -1, -1, -1, MyRequest830Activity.this);
					mImageCallback.loadImage(url, m.mPic, null);
					m.mPic.setVisibility(View.VISIBLE);
				} else {
					m.mPic.setVisibility(View.GONE);
				}

			}
		}

		/**
		 * Looks up every row view by id; mLeftTopNoty and mNotify both bind R.id.tvnotify.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mYicaina = ((ImageView) convertView.findViewById(R.id.ic_yicaina));
			m.mPanel = (LinearLayout) convertView.findViewById(R.id.longclick);
			m.mLeftTopCout = ((TextView) convertView.findViewById(R.id.textView1));
			m.mLeftTopNoty = ((TextView) convertView.findViewById(R.id.tvnotify));
			m.mLeftTopHint = ((TextView) convertView.findViewById(R.id.textView2));
			m.mQuestionContent = ((TextView) convertView.findViewById(R.id.textView5));
			m.mT = ((TextView) convertView.findViewById(R.id.textView6));
			m.mLeftBottomCout = ((TextView) convertView.findViewById(R.id.textView3));
			m.mLeftBottomHint = ((TextView) convertView.findViewById(R.id.textView4));
			m.mPic = ((SmartImageView) convertView.findViewById(R.id.imageView2));
			m.mNotify = ((TextView) convertView.findViewById(R.id.tvnotify));
			m.mStatus = ((TextView) convertView.findViewById(R.id.textView7));
			m.mLeftTopPanel = ((FrameLayout) convertView.findViewById(R.id.mltp));
			m.mLeftBottomPanel = ((FrameLayout) convertView.findViewById(R.id.mlbp));
		}
	}

	/**
	 * Question-category panel in the header; show_input hides it.
	 */
	FrameLayout mQuesPanel;

	/**
	 * 主布局面板
	 */
	LinearLayout mPanel;

	AlertDialog mAlertDialogItemOpe;

	private void uiLogic() {
		// mPanel, not mListView, holds the visible rows: it becomes the scroll view's content and
		// test() fills it.
		mPanel = new LinearLayout(this);
		mPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mPanel.setOrientation(LinearLayout.VERTICAL);
		mScrollView.setContentView(mPanel);
		mScrollView.setOnRefereshListener(this);
		mScrollView.setOnReqMoreListener(this);
		// 长按图片删除
		registerForContextMenu(mPreview);

		Tools.ui.fitViewByWidth(getApplicationContext(), mPreview, 66.0, 66.0, 640.0);

		mSmile.setOnClickListener(this);
		mHelp.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mOther.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mEditText.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		// A drop in the layout's height is taken as the keyboard opening and shows the input
		// panel; a rise sends MSG_DIMESS_INPUT, which mHandler only logs.
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					// 缩小，输入状态
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h) {// 放大，收起状态
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}
		});
	}

	/**
	 * Handler message codes; each must differ from the others and from after_getData for the
	 * switch to route them.
	 */
	private final static int show_input = 0;

	protected final static int MSG_DIMESS_INPUT = 10;

	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
		@Override
		public void onEmotionPanelItemClick(Emoji ej, View v) {
			// When handleDel returns false, the emoji's custom format is converted to spans and
			// appended to the input.
			if (!handleDel(ej, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(ej.getCustomFormat(),
						getApplicationContext());
				mEditText.append(ssb);
			}
		}
	};

	/**
	 * Set in onCreate from the screen width; set() passes it as the thumbnail width.
	 */
	private int mThumbnailWidth = 0;

	private final static int show_emotion_panel = 100;

	private final static int show_question_list_panel = 102480;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are only logged.
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			// Request code 2 reads the URI kept statically on GetPicFragment; code 4 reads it from
			// the returned intent's data.
			case 2:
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
			default:
				break;
			}
		}

	}

	/**
	 * uri : there is the picture user selected
	 * 
	 * @param uri
	 */
	private void set(Uri uri) {

		// clear cach
		mPics.clear();

		// save to gallery

		long nowMillis = System.currentTimeMillis();
		// Saves the picked image as a timestamped JPEG in the camera directory. The millisecond
		// remainder separates picks within one second: a nowMillis ending in 347 gives a name
		// ending _347.jpg.
		String imgName = DateFormat.format("yyyy_MM_dd_kk_mm_ss", nowMillis).toString() + "_" + (nowMillis % 1000) + ".jpg";
		String dir = QFile.getCameraDir();
		String localPath = dir + imgName;

		QFile.saveBitmap(getApplicationContext(), uri, localPath);

		// The scaled copy goes to a fixed temp path named from the package name's MD5, so each
		// pick overwrites the last; the MD5 of that file then becomes the image key.
		String cachPath = QFile.getCacheTemp() + Tools.MD5.toMd5(getPackageName().getBytes());

		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath, 640, 640);

		String key = RestClient.getMd5(getApplicationContext(), cachPath);

		// Only one key is kept, since mPics was cleared at the start.
		mPics.add(key);

		// save to cache
		String bigPath = QFile.getPathByKey(key, true);
		// copy
		QFile.moveFile(cachPath, bigPath);
		// save small image as the preview
		String smallPath = QFile.getPathByKey(key, false);
		QFile.saveThumbnail(getApplicationContext(), bigPath, smallPath, mThumbnailWidth);

		// Long-pressing the preview offers deletion through the context menu.
		mPreview.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReferesh() {
		refresh();

	}

	@Override
	public void onReqMore() {
		// Same as onLoadMore, for the pull scroll view's callback.
		if (mHasNextPage) {
			more(-1);
		} else {
			onLoad();
		}
	}

}

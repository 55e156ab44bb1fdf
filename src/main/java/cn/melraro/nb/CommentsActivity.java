/*
 * Shows one skill comment with its reply thread and lets the user post replies to it. onCreate
 * reads the Skill and a comment id from the intent, and initData fetches that comment. Both a
 * successful fetch and a successful reply post after_send_success to mHandler. The handler
 * refreshes thisAdapter, scrolls to the last row, and shows or hides the input bar from the
 * comment's canReply flag. The adapter puts the skill header at row 0, the comment at row 1 and
 * its replies after. Keyboard and emotion panel visibility are coordinated through layout resize
 * events and handler messages.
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import cn.melraro.lib.view.ResizeLayout.OnResizeListener;
import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.ImgDataTools;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.commentReply;
import cn.melraro.nb.data.skillComment;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.RoundImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

public class CommentsActivity extends  BaseActivity implements OnClickListener{
	public static final String PARAM = "skill";
	public static final String PARAM_COMMENT = "comment";
	/**
	 * Stays null when the intent extra is missing or not a Skill; every later use of it is guarded
	 * by a null check.
	 */
	private Skill mSkill;
	/**
	 * Null until initData's request succeeds; the adapter and showInputPanel treat null as not
	 * loaded yet.
	 */
	private skillComment mComment;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;
	@InjectView(R.id.imageView2)
	SmartImageView mPreview;
	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;
	@InjectView(R.id.title)
	TextView mTitle;
	@InjectView(R.id.right_button)
	Button mRight;
	@InjectView(R.id.listView1)
	XListView mListView;
	thisAdapter mAdapter;
	@InjectView(R.id.chatting_content_et)
	EditText mEditText;
	@InjectView(R.id.add)
	ImageButton mAdd;
	@InjectView(R.id.send)
	Button mSend;
	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;
	@InjectView(R.id.left_button)
	Button mLeft;
	protected ImageCallback mImageLoader;
	private View mOperatePanel;
	private EmotionPanel mEmotionPanel;
	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;
	/**
	 * Message codes dispatched by mHandler; each value is distinct so the switch can tell them
	 * apart.
	 */
	private static final int after_send_success = 102480;
	private static final int show_emotion_panel = 100;
	private static final int show_input = 0;
	/**
	 * Sent when the layout grows; mHandler has no case for it, so it reaches default and does
	 * nothing.
	 */
	protected static final int dimess_input = 10;
	private InputMethodManager mInputManager;
	/**
	 * Overwritten in onCreate by the PARAM_COMMENT extra and sent as commentId in the fetch.
	 */
	private String mCommentId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_reply_detail);
		Intent intent = getIntent();
		Serializable p = intent.getSerializableExtra(PARAM);
		if (p!=null) {
			if (p instanceof Skill) {
				mSkill = (Skill) p;
				// Clears the pending push count for this skill, keyed by its id as a string.
				PushMessage.resetQuestionMessageCount(getApplication(), mSkill.getId() + "");
			} else {
				Toast.makeText(getApplicationContext(), "请确保参数是Skill对象",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "传入参数为null，请传入Skill对象",
					Toast.LENGTH_SHORT).show();
		}

		mCommentId = intent.getStringExtra(PARAM_COMMENT);
		// Must be set before uiLogic, because the thisAdapter constructor loads the header avatar
		// through mImageLoader.
		mImageLoader = ImgDataTools.createImgCallBack(this);
		// The request is asynchronous, so uiLogic still runs first and the adapter exists before
		// any response arrives.
		initData();
		uiLogic();
		// Assigned last; it is only used from click handlers and request callbacks, which run
		// after onCreate returns.
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}
	/**
	 * Fetches the single comment identified by skillId and commentId and stores it in mComment.
	 */
	private void initData(){
		mProgress.setVisibility(View.VISIBLE);
		final RequestParams params = new RequestParams();
		
		if (mSkill!=null) {
			params.put("skillId", String.valueOf(mSkill.getId()));	
		}
		params.put("commentId", mCommentId);
		RestClient.get(getApplicationContext(), "/qinqin/commentSingleGetBySkillV2", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				
				Api.commentGetBySkillV2 api = Api.get_3_10(response);
				if (api.result == 1) {
					// Takes only the first entry of skillComments, so a result of 1 is expected to
					// come with at least one comment.
					mComment = api.skillComments.get(0);
					// Reuses the post-send refresh path, so the first load also redraws the list
					// and decides whether the input bar shows.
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
	private void uiLogic() {
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mRight.setVisibility(View.GONE);
		mRight.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mAdapter = new thisAdapter();
		mTitle.setText("处理回复");
		mAdapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						super.onChanged();
					}
				});
		// Pull-to-refresh and load-more are off because the whole thread arrives in a single
		// response.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 switch (scrollState) {
				 // A finger-driven scroll hides the operate panel if one has been set.
				 case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mOperatePanel!=null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					 break;
				 }
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}});
		
		mSend.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new OnResizeListener(){
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// A shrinking height means the soft keyboard opened, so show_input hides the
				// emotion panel; a growing height sends dimess_input.
				if (oldh>h) {
					mHandler.sendEmptyMessage(show_input);
				} else if (oldh < h){
					mHandler.sendEmptyMessage(dimess_input);
				}
			}});
	}
	/**
	 * Offers report reasons from R.array.jubao; picking one only toasts the chosen text and sends
	 * no request.
	 */
	public void Jubao(){
		AlertDialog jubao =  new AlertDialog.Builder(this)
			.setTitle("举报原因")
			.setItems(R.array.jubao, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] ins = getResources().getStringArray(R.array.jubao);
					CharSequence s = ins[which];
					Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
				}
			})
			.create();
		jubao.show();
	}
	/**
	 * Marks the answer as read on the server; mComment must already be loaded because its id is
	 * dereferenced unconditionally.
	 */
	public void read() {
		mProgress.setVisibility(View.VISIBLE);
		final RequestParams params = new RequestParams();
		
		if (mSkill!=null) {
			params.put("questionId", String.valueOf(mSkill.getId()));	
		}
		params.put("answerId", String.valueOf(mComment.getId()));
		RestClient.get(getApplicationContext(), "/qinqin/answerUpdateIsRead", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Api.api_basic api = Api.get_api_basic(response);
				if (api.result == 1) {
				} else {
					Toast.makeText(getApplicationContext(), "请求失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Posts content as a reply to the loaded comment. On success it appends a locally built reply
	 * so the list updates without a reload.
	 */
	private void reply(final String content) {
		mProgress.setVisibility(View.VISIBLE);
		final RequestParams params = new RequestParams();
		
		if (mSkill!=null) {
			params.put("skillId", String.valueOf(mSkill.getId()));	
		}
		params.put("skillCommentId", String.valueOf(mComment.getId()));
		params.put("reply", content);
		RestClient.get(getApplicationContext(), "/qinqin/skillCommentReplyAdd", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				// The keyboard is hidden and the field cleared as soon as any response arrives,
				// even one the server rejects.
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				mEditText.setText("");
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					Api.answerReply api = Api.get_5_12(response);
					if (api.result == 1) {
						commentReply reply = new commentReply();
						// Timestamps are the device's current time, not the server's, and the
						// author is taken from mUser.
						reply.addTime = new Date();
						reply.reply = content;
						reply.updateTime = new Date();
						reply.userName = mUser.getUserName();
						reply.skillCommentId = mComment.id;
						// The comment may arrive with no reply list; a new one is created so
						// getCount then counts size plus 2.
						if (mComment.commentReplys==null) {
							List<commentReply> replys = new ArrayList<commentReply>();
							replys.add(reply);
							mComment.setCommentReplys(replys);
						} else {
							mComment.commentReplys.add(reply);
						}
						// The server's canReply decides whether after_send_success shows the input
						// bar again, which can end the thread for this user.
						mComment.canReply = api.canReply;
						mHandler.sendEmptyMessage(after_send_success);
					} else {
						// Each failure branch re-enables Send, since commit disabled it before the
						// request.
						mSend.setClickable(true);
						Toast.makeText(getApplicationContext(),api.msg,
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
	 * Validates the typed text and sends it. Emoji markup is first converted to message format,
	 * and length is measured in GBK bytes.
	 */
	public void commit() throws Exception {
		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), getApplicationContext());
		
		if (TextUtils.isEmpty(mContent)) {
			 Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);//加载动画资源文件
			 mEditText.startAnimation(shake);
		} else {
			// GBK stores ASCII in one byte and Chinese characters in two. One Chinese character (2
			// bytes) passes the minimum; 141 Chinese characters (282 bytes) exceed 280, while 280
			// ASCII characters pass.
			int length = mContent.getBytes("GBK").length;
			
			// A single ASCII character is 1 byte and is rejected as too short.
			if (length < 2) {
				Toast.makeText(getApplicationContext(), "回复太短，请用心输入",
						Toast.LENGTH_LONG).show();
			} else if (length > 280){
				Toast.makeText(getApplicationContext(), "回复太长",
						Toast.LENGTH_LONG).show();
			}else {
				// Send stays disabled until the reply finishes. After a success it is re-enabled
				// only when the comment still accepts replies.
				mSend.setClickable(false);
				reply(mContent);
			}
		}
	}
	/**
	 * Returns false while the comment is not loaded or when its canReply is 0, and true otherwise.
	 */
	public boolean showInputPanel(){
		boolean result = true;
		if (mComment==null) {
			result = false;
		} else if (mComment.canReply == 0){
			result = false;
		}
		return result;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		if (v == mAdd) {
			Bundle b = new Bundle();
			// Opens the picture picker with cropping turned off.
			b.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mSend) {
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
			// The ViewStub can only be inflated once, so the inflated panel is kept and reused on
			// later taps.
			if (mEmotionPanel==null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			if (mEmotionPanel.getVisibility() == View.GONE) {
				// The panel is shown 100 ms later, while the keyboard is hidden right away, so the
				// two are not on screen together.
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				// Showing the keyboard shrinks the layout; the resize listener then sends
				// show_input, which hides the panel.
				mInputManager.showSoftInput(mEditText, 0);
			}
		} else if (v == mRight) {

		}
	}
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case show_emotion_panel:
				if (mEmotionPanel!=null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;

			case show_input:
				if (mEmotionPanel!=null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				// Posted to the EditText's queue so focus is requested after the current layout
				// pass has finished.
				mEditText.post(new Runnable(){
					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
					}});
				break;
			case after_send_success:
				mAdapter.notifyDataSetChanged();
				// Delayed 20 ms so the list has picked up the new count before selecting the last
				// row. For example, 3 replies give a count of 5 and a selection of 4.
				mListView.postDelayed(new Runnable(){
					@Override
					public void run() {
						mListView.setSelection(mAdapter.getCount()-1);
						}}, 20);
				if (showInputPanel()) {
					mSend.setClickable(true);
					mInputPanel.setVisibility(View.VISIBLE);
				} else {
					mInputPanel.setVisibility(View.GONE);
				}
			default:
				break;
			}
		}};
	/**
	 * Adapts the skill header, the comment and its replies into one list; the header view is built
	 * once and reused for row 0.
	 */
	class thisAdapter extends BaseAdapter{
		private View mHeader;
		private int width;
		private int height;
		private LayoutInflater mInflater;
		String url = "/qinqin/answerGradeUpdate";
		/**
		 * The header is filled from mSkill at construction time only. Later changes to mSkill do
		 * not reach it, and it stays unfilled when mSkill is null.
		 */
		public thisAdapter(){
			width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			mInflater = LayoutInflater.from(getApplicationContext());
			mHeader = mInflater.inflate(R.layout.request_reply_detail, null);
			if (mSkill!=null) {
				TextView tv = (TextView) mHeader.findViewById(R.id.questioncontent);
				TextView time = (TextView) mHeader.findViewById(R.id.time); 
				TextView title = (TextView) mHeader.findViewById(R.id.question_title);
				title.setVisibility(View.VISIBLE);
				time.setText(TimeUtils.calTimeBefore(mSkill.getSortTime()));
				RelativeLayout userPanel = (RelativeLayout) mHeader.findViewById(R.id.userpanel);
				SmartImageView imageView1 = (SmartImageView) mHeader.findViewById(R.id.imageView1);
				if (TextUtils.isEmpty(mSkill.getSkillImageHost())||TextUtils.isEmpty(mSkill.getSkillImage())) {
					imageView1.setVisibility(View.GONE);
				} else {
					imageView1.setVisibility(View.VISIBLE);
					String imgUrl2 = new StringBuilder().append(mSkill.getSkillImageHost())
							.append(mSkill.getSkillImage()).toString();
						imageView1.setImageUrl(imgUrl2);
						imageView1.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(), ImageViewActivity.class);
								intent.putExtra("imgkey", mSkill.getSkillImage());
								startActivity(intent);
							}});
				}
				// A skill without a user, or whose user is the same object as mUser, is attributed
				// to mUser, so the header then shows the current user.
				if (mSkill.getSkillUser()==null||mSkill.getSkillUser()==mUser) {
					mSkill.setSkillUser(mUser);
				}
					userPanel.setVisibility(View.VISIBLE);
					final User user = mSkill.getSkillUser();

					TextView name = (TextView) mHeader.findViewById(R.id.name);
					TextView xuexiao = (TextView) mHeader.findViewById(R.id.xuexiao);
					final RoundImageView avatar = (RoundImageView) mHeader.findViewById(R.id.avatar);
					avatar.setRoundBackground(R.drawable.bg_male_photo);
					avatar.setOffset(6);
					avatar.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("用户 ", user);
							tent.setClass(CommentsActivity.this, NewUserProfileActivity.class);
							startActivity(tent);
						}});
					name.setText(user.getNickName());
					name.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent tent = new Intent();
							tent.putExtra("用户 ", user);
							tent.setClass(CommentsActivity.this, NewUserProfileActivity.class);
							startActivity(tent);
						}});
					String schoolInfo = new StringBuilder()
					.append(user.getSchool())
					.append("/")
					.append(user.getSpecialty())
					.toString();
					xuexiao.setText(schoolInfo);
					String headPic = mSkill.getSkillUser().getHeadPic();
					 // The four -1 arguments are passed through to getImgUrl unchanged to build
					 // the avatar URL.
					 headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
					mImageLoader.loadImage(headPic, new ICallback(){
					@Override
					public void onProgressUpdate(Integer... progress) {
						
					}
					@Override
					public void onPreExecute() {
						
					}
					@Override
					public void onPostExecute(Bitmap result) {
						// Only a live bitmap is applied; a null or recycled result leaves the
						// default round background.
						if (result!=null&&!result.isRecycled()) {
							avatar.setImageBitmap(result);
						}
					}
					@Override
					public void onCancelled() {
						
					}});
				String skillDesc = mSkill.getSkillDesc();
				if (skillDesc!=null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(skillDesc, getApplicationContext());
					tv.setText(ssb);
				}

				title.setText(mSkill.getSkillName());
				mHeader.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(CommentsActivity.this, NewNewSkillDetailActivity.class);
						intent.putExtra(NewNewSkillDetailActivity.PARAM, mSkill);
						startActivity(intent);
					}});
			}
		}
		/**
		 * Hides the linearLayout2 section of the header view.
		 */
		public void handle() {
			LinearLayout container = (LinearLayout) mHeader.findViewById(R.id.linearLayout2);
			container.setVisibility(View.GONE);
		}
		@Override
		public int getCount() {
			int result = 0;
			if (mComment == null) {
				result = 1;
			} else if (mComment.commentReplys == null){
				result = 2;
			} else {
				result = mComment.commentReplys.size() + 2;
			}
			return  result;
		}

		@Override
		public Object getItem(int position) {
			return position == 0?
					mSkill:position == 1?mComment:mComment.commentReplys.get(position-2);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object object = getItem(position);
			View result = null;
			// When mSkill is null, row 0 yields null and falls through to the item path; neither
			// type branch matches, so an item view is returned unfilled.
			if (object instanceof Skill) {
				result = mHeader;
			} else {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.request_reply_list_item, null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					Object tag = convertView.getTag();
					// A recycled view without a ViewHolder tag (such as the header) is not reused;
					// a fresh row is inflated instead.
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.request_reply_list_item, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				if (holder!=null) {
					if (object instanceof commentReply) {
						commentReply reply = (commentReply) object;
						// A reply whose userName matches the commenter's is attributed to the
						// commenter; any other is attributed to the skill's user, or null when
						// there is no skill.
						User user = reply.userName.equals(mComment.commentUser.getUserName())?
								mComment.commentUser:(mSkill == null ? null : mSkill.getSkillUser());
						handleItem(holder, reply.reply , user , reply.addTime.getTime());
					} else if (object instanceof skillComment) {
						handleItem(holder, mComment.comment , mComment.commentUser, mComment.addTime.getTime() );
					}
				}
				result = convertView;
			}
			return result;
		}
		/**
		 * Fills a row only when user is non-null; otherwise the row's views keep whatever they
		 * already showed.
		 */
		private void handleItem(final ViewHolder holder, String reply, User user, long time) {
			if (user!=null) {
				holder.mName.setText(user.getNickName());
				// The time is shown through TimeUtils.timeInterval, measured from the given epoch
				// milliseconds.
				String dateStr = TimeUtils.timeInterval(time);
				holder.mTime.setText(dateStr);
				String message = reply;
				if (message != null) {
					SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(reply, getApplicationContext());
					holder.mReply.setText(ssb);
				}
				String headPic = user.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
				// The avatar is loaded asynchronously into the holder captured here, which is the
				// holder the row used when the request was made.
				mImageLoader.loadImage(headPic, new ICallback(){
					@Override
					public void onProgressUpdate(Integer... progress) {
						
					}

					@Override
					public void onPreExecute() {
						
					}

					@Override
					public void onPostExecute(Bitmap result) {
						if (result!=null&&!result.isRecycled()) {
							holder.mAvatar.setImageBitmap(result);
						}
					}

					@Override
					public void onCancelled() {
						
					}});

			}
		}
		/**
		 * Looks up the row's child views once per inflated row so getView can fill recycled rows
		 * without searching again.
		 */
		private void init(View convertView, ViewHolder holder) {
			holder.mName = (TextView) convertView.findViewById(R.id.reply_nickname);
			holder.mTime = (TextView) convertView.findViewById(R.id.reply_time);
			holder.mAvatar = (RoundImageView) convertView.findViewById(R.id.reply_head_image);
			holder.mAvatar.setRoundBackground(R.drawable.bg_male_photo);
			holder.mAvatar.setOffset(6);
			holder.mReply = (TextView) convertView.findViewById(R.id.reply_content);
		}
		class ViewHolder{
			RoundImageView mAvatar;
			TextView mName;
			TextView mTime;
			TextView mReply;
		}
	}
	/**
	 * When handleDel reports false, the tapped emoji's custom format is converted to a spannable
	 * and appended at the end of the text.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener(){
		@Override
		public void onEmotionPanelItemClick(Emoji emoji,View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(emoji.getCustomFormat(), getApplicationContext());
				mEditText.append(ssb);
			}
		}};
}

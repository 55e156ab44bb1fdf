/*
 * Shows one shop's review feed and lets the signed-in user like, reply to, delete and re-send
 * posts in it. onCreate reads the shop id from a URI extra and asks the server for the first page
 * with getData(). mHandler's after_getData case then merges each response into mList, and
 * thisAdapter draws that list under a shop header at adapter position 0. Click handlers share
 * state through two fields: mCurrentAnswerIndex names the feed the next network call acts on, and
 * mBeUser names the person a reply goes to. Each handler must set these before it sends show_input
 * or starts the request. uploadReceiver swaps draft rows for server rows as background uploads
 * start, fail or finish.
 */
package cn.melraro.nb.activityv2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.BitmapUtlis;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.ActFlashPlay;
import cn.melraro.nb.BaseActivity;
import cn.melraro.nb.ImageViewActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.SchoolFeedDetailActivity;
import cn.melraro.nb.SendTimelineActivity;
import cn.melraro.nb.UserFeedsActivity;
import cn.melraro.nb.custominterface.NoLineClickSpan;
import cn.melraro.nb.custominterface.NoLineClickSpan.onNickClickListener;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewAnswer;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedBack;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.draft.AbstractSendServiceReceiver;
import cn.melraro.nb.draft.DraftManager;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.ContentProductionManager;
import cn.melraro.nb.manager.ContentProductionManager.ContentType;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.push.PushMessage;
import cn.melraro.nb.view.PatchedTextView;
import cn.melraro.nb.view.TDialog;
import cn.melraro.nb.view.TitleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(value = R.layout.activity_shopdianpings)
public class ShopDianpingActivity extends BaseActivity implements OnClickListener, IXListViewListener{

	/**
	 * Intent extra key. onCreate parses its value as a URI and reads the "shopid" and "shopname"
	 * query parameters from it.
	 */
	public static final String ACTION_SHOP_URI = "ACTION_SHOP_URI";
	public static final String PARAM = "参数";
	private static final String TAG = "ShopDianpingActivity";
	/**
	 * onCreate replaces this with the category id of the CT_dianping content type. The value is
	 * sent as "catid" on every page request.
	 */
	private String catid = "-1";
	private String catname = "全部";
	/**
	 * Message code 0. It opens the reply input box and the soft keyboard.
	 */
	private static final int show_input = 0;
	int fromTop = 0;
	int position = 0;

	private AlertDialog mAlertDialog;
	private AlertDialog mAlertDialog2;

	/**
	 * Takes only the values 0 and 1. Each tap on mfav flips it and saves it under anonynmousArgs;
	 * uiLogic reads it back, defaulting to 1. onLoad picks the fav icon from it.
	 */
	private int mAnonymousArgs = 1;

	/**
	 * Preference key under which mAnonymousArgs is stored.
	 */
	private static final String anonynmousArgs = "ONLAY_NI";
	/**
	 * Message code sent from the page-request callback. It makes mHandler merge mApi into the list
	 * on the main thread.
	 */
	protected static final int after_getData = 101;
	/**
	 * On a refresh, the whole page response is serialized with Gson and stored under this key in
	 * the "cache" preferences.
	 */
	private static final String ShopDianpingActivity_CACHE_KEY = "ShopDianpingActivity_CACHE_KEY";
	/**
	 * Gives the feed the next reply, like or delete acts on. Click handlers set the index from
	 * mList.indexOf, so the result is null both when no feed was chosen and when the chosen feed
	 * has since left the list.
	 */
	public SchoolFeed getCurrentAnswer() {
		return mCurrentAnswerIndex != -1 ? mList.get(mCurrentAnswerIndex) : null;
	}

	/**
	 * Sends a reply (replyType 0) or a like (replyType 1) for the current feed, addressed to
	 * mBeUser when it is set. Call this only after mCurrentAnswerIndex points at a feed. On
	 * success the new item is added to the feed in memory and only that row is redrawn, so the
	 * list is not reloaded.
	 */
	private void getData(final String answer, final int replyType) {
		// The box is cleared before the request goes out, so the text only survives in the answer
		// argument.
		mEditText.setText("");
		// The feed is captured now so that the callback updates this same object, even if another
		// click changes mCurrentAnswerIndex while the request is in flight.
		final SchoolFeed currentAnswer = getCurrentAnswer();
		RequestParams param = new RequestParams();
		param.put("feedId", String.valueOf(currentAnswer.getId()));
		param.put("feedUserName", getCurrentAnswer().getUser().getUserName());
		// With no reply target, an empty beUserName is sent.
		String beUser = "";
		if(mBeUser != null){
			beUser = mBeUser.getUserName();
			Trace.sysout("回复：" + beUser);
		}
		param.put("beUserName", beUser);
		param.put("replyType", String.valueOf(replyType));
		param.put("replyContent", answer);
		RestClient.get(getApplicationContext(), mUrl_reply, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						mProgress.setVisibility(View.GONE);
						Trace.sysout(content);
						if (!TextUtils.isEmpty(content)) {
							Api.schoolFeedReplyAdd api = Api.get_11_3(content);
							if (api.result == 1) {
								// The local copy carries the server's replyId. removeMyFeedBack
								// later finds and deletes the item by that id.
								SchoolFeedBack answerReply = new SchoolFeedBack();
								answerReply.setReplyType(replyType);
								answerReply.setFeedId(currentAnswer.getId());
								answerReply.setReplyId(api.replyId);
								answerReply.setUser(mUser);//自己
								answerReply.setBeUser(mBeUser);//对方
								answerReply.setReplyContent(answer);
								// Replies and likes are kept in separate lists on the feed. Any
								// replyType other than 0 is treated as a like.
								if(replyType == 0){
									currentAnswer.getReplys().add(answerReply);
								}else{
									currentAnswer.getZans().add(answerReply);
								}
								Toast.makeText(getApplicationContext(), api.msg,
										Toast.LENGTH_SHORT).show();
								// Redraws only this feed's row, and only if it is on screen.
								mAdapter.updateUIByAnswer(currentAnswer);
								// The panel is hidden first. The keyboard is dismissed 20 ms
								// later, once the panel's hide has been posted.
								if (mInputPanel.getVisibility() == View.VISIBLE) {
									mInputPanel.setVisibility(View.GONE);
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
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}
					
					// Runs after success and after failure alike. Clearing mBeUser here means a
					// reply target never carries over to the next request.
					public void onFinish(){
						mProgress.setVisibility(View.GONE);
						mBeUser = null;
					}
				});
	}

	/**
	 * Requests one page of this shop's feed. sortTime is the paging cursor: refresh() resets it to
	 * 0 for the first page, and onLoad stores the server's returned sortTime so that the next call
	 * fetches the following page.
	 */
	public void getData() {
		RequestParams param = new RequestParams();
		param.put("sortTime", String.valueOf(mSortTime));
		param.put("catid", catid);
		param.put("shopid", mShopid);
		RestClient.get(getApplicationContext(), mUrl, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						mProgress.setVisibility(View.GONE);
						RestClient.cancel(getApplicationContext(), true);
						mListView.stopRefresh();
					}

					@Override
					public void onFinish() {
						mProgress.setVisibility(View.GONE);
					}

					@Override
					public void onStart() {
						mProgress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(String content) {
						if (!TextUtils.isEmpty(content)) {
							// The response is kept in mApi, which the handler, initHeader, onLoad
							// and the share button read later.
							mApi = Api.get_NextDoorFeedGet(content);
							if (mApi.result == 1) {
								// Only a result of 1 is merged. The handler processes it on the
								// main thread after this callback returns.
								mHandler.sendEmptyMessage(after_getData);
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
				});
	}

	public String getCatid() {
		return catid;
	}

	public String getCatname() {
		return catname;
	};

	protected static final int WHEN_NEED_UPDATE_UI = 10000;

	/**
	 * Runs UI steps on the main thread. Its message codes are show_input 0, dimess_input 10,
	 * show_emotion_panel 100, after_getData 101, toXiao 200 and after_send_success 102480.
	 * dimess_input has no case of its own and falls into default.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case show_input:
				// The hint names the person being replied to, or asks for a plain reply when
				// mBeUser is null.
				Trace.sysout("show_input接收一次");
				if (mBeUser != null) {
					mEditText.setHint("回复" + mBeUser.getNickName());
				} else {
					mEditText.setHint("请输入回复内容");
				}
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.GONE);
				}
				mInputPanel.setVisibility(View.VISIBLE);
				// Focus and the keyboard request are posted so that they run after the panel has
				// become visible.
				mEditText.post(new Runnable() {

					@Override
					public void run() {
						mEditText.performClick();
						mEditText.requestFocus();
						mInputManager.showSoftInput(mEditText, 0);
					}
				});
				break;

			case after_getData:
				// The refresh flag has to be read here, before onLoad clears it. When it is set,
				// the old rows are dropped and the fresh response is cached.
				if (mApi != null) {
					if(isRefresh()){
						mList.clear();
						Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
						String json = gson.toJson(mApi);
						Config.getEditor(getApplicationContext(), "cache").putString(ShopDianpingActivity_CACHE_KEY, json).commit();
					}
					// New rows are appended after the existing ones. The adapter's
					// notifyDataSetChanged then moves the user's drafts to the front.
					mList.addAll(mApi.schoolFeeds);
					mAdapter.notifyDataSetChanged();
					mAdapter.initHeader();
					// false marks this as live data, so onLoad advances mSortTime from mApi.
					onLoad(false);
				}
				break;

			case after_send_success:
				mInputPanel.setVisibility(View.GONE);
				break;
			case show_emotion_panel:
				if (mEmotionPanel != null) {
					mEmotionPanel.setVisibility(View.VISIBLE);
				}
				break;
				
			// Sent when the layout shrinks. The emotion panel is hidden and the row being answered
			// is scrolled above the keyboard.
			case toXiao:
				if(mEmotionPanel!=null){
					mEmotionPanel.setVisibility(View.GONE);
				}
				test();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When false, a load-more request does not fetch anything, and the footer text is blanked.
	 * refresh() sets it back to true.
	 */
	private boolean mHasNextPage = true;
	private String mHeaderTitle = "";
	private String mLastRefreshTime = "";

	/**
	 * Holds the adapter's feed rows. A list index i is shown at adapter position i + 1, because
	 * the header takes position 0.
	 */
	private List<SchoolFeed> mList = new ArrayList<SchoolFeed>();

	// 评论对象
	private User mBeUser;

	/**
	 * Message code for hiding the input panel after a send.
	 */
	private static final int after_send_success = 102480;

	/**
	 * Shows the emotion panel. The smiley click sends this same value, 100, as a literal.
	 */
	private static final int show_emotion_panel = 100;

	/**
	 * Sent by the resize listener when the window's height shrinks.
	 */
	protected static final int toXiao = 200;

	/**
	 * Sent by the resize listener when the window's height grows. mHandler has no case for it.
	 */
	protected static final int dimess_input = 10;

	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;

	@InjectView(R.id.aboutinput)
	LinearLayout mInputPanel;

	/**
	 * Inflated from mViewStub on the first smiley click. It stays null until then, which is why
	 * every use of it is null-checked.
	 */
	private EmotionPanel mEmotionPanel;
	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	@InjectView(R.id.listView1)
	XListView mListView;

	@InjectView(R.id.progressBar1)
	ProgressBar mProgress;

	/**
	 * The one row's operation panel that is currently open. Opening another row's panel closes
	 * this one first, and a touch scroll closes it too.
	 */
	private View mOperatePanel;

	@InjectView(R.id.chatting_content_et)
	private EditText mEditText;

	private InputMethodManager mInputManager;

	@InjectView(R.id.send)
	Button mSend;

	@InjectView(R.id.imageView2)
	SmartImageView mPreview;

	// 匿名查看切换
	@InjectView(R.id.fav)
	private ImageView mfav;

	@InjectView(R.id.add)
	private ImageButton mAdd;

	@InjectView(R.id.operatePanel)
	SlidingDrawer mOperate;

	private LayoutInflater mInflater;

	/**
	 * Created in uiLogic. It reads resources when it is built, so it cannot be created as a field
	 * initializer of the activity.
	 */
	private thisAdapter mAdapter;

	/**
	 * Index into mList of the feed being acted on; -1 means none. It is set just before show_input
	 * is sent and before any like or delete request.
	 */
	private int mCurrentAnswerIndex = -1;

	private Vibrator mVibrator;

	/**
	 * Count of timeline push messages. It is re-read in onCreate, onResume and MessageReceiver.
	 */
	private int mUpdates = 0;

	private ContentProductionManager mManagerContentProduction;

	/**
	 * Taken from the shop URI, and stays null when the URI or its parameter is missing. It is sent
	 * as "shopid" on each page request.
	 */
	private String mShopid;

	/**
	 * Found in setActionBarCustormView once the options menu is built. It can still be null in
	 * onCreate, so onResume sets the title again.
	 */
	private TextView mTitle;

	/**
	 * Falls back to the default title when the URI has no shopname.
	 */
	private String mShopname = "详情";

	/**
	 * Image options for avatars, with the mini_avatar_shadow placeholder shown while loading, for
	 * an empty URI and on failure. The two fields below hold the options for the header background
	 * (no placeholder) and for feed pictures (the bg_pic placeholder).
	 */
	DisplayImageOptions mOptionsForHeader;

	DisplayImageOptions mOptionsForHeaderBg;

	DisplayImageOptions mOptionsForList;

	/**
	 * Sends a love action naming the current user. The edit text is converted from the emotion
	 * panel's custom format to message text first, and the caller supplies the response handler.
	 */
	public void answer(AsyncHttpResponseHandler handler) {
		String url = "/yameidie/loveAction";
		RequestParams params = new RequestParams();
		params.put("beUserName", mUser.getUserName());
		params.put("isLove", "1");
		String answerContent = EmotionProvider
				.convertCustomFormatToMsg(mEditText.getText().toString(),getApplicationContext());
		params.put("answer", answerContent);
		RestClient.get(getApplicationContext(), url, params, handler);
	}

	@SuppressWarnings("deprecation")
	public void commit() throws Exception {
		String answerContent = EmotionProvider
				.convertCustomFormatToMsg(mEditText.getText().toString(),getApplicationContext());
		if (TextUtils.isEmpty(answerContent)) {
			mVibrator.vibrate(100);
			Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
			mEditText.startAnimation(shake);
		} else {
			int length = answerContent.getBytes("GBK").length;// 中文字符占2个字节
			if (length < 1) {
				mVibrator.vibrate(100);
				Toast.makeText(getApplicationContext(), "回复太短，请用心输入", Toast.LENGTH_LONG).show();
			} else if (length > 280) {
					Toast.makeText(getApplicationContext(), "回复太长", Toast.LENGTH_LONG).show();
			} else {
				// replyType 0 sends this as a reply. getData clears the box and uses mBeUser as
				// the target.
				getData(answerContent, 0);
			}
		}
	}

	private int mPageSize = 10;

	private boolean mRefresh = false;

	/**
	 * Paging cursor sent as sortTime; 0 asks for the first page.
	 */
	private long mSortTime = 0l;

	private Api.NextDoorFeedGet mApi;

	/**
	 * handleDel gets the first chance at each tapped emoji and returns true when it has dealt with
	 * it. Otherwise the emoji is converted to a spanned image and appended to the edit text.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View tag) {
			boolean handleDel = handleDel(emoji, mEditText);
			if (!handleDel) {
				SpannableStringBuilder ssb = EmotionProvider.
						convetCustomFormatToHtml(emoji.getCustomFormat(),getApplicationContext());
				mEditText.append(ssb);
			}
		}
	};

	/**
	 * Endpoint for page requests. The delete and reply endpoints below take the parameters listed
	 * in their comments.
	 */
	private String mUrl = "/qinqin/NextDoorFeedGet";
	// 删除feed，参数 feedId（int 值）
	private String mUrl_del_feed = "/qinqin/schoolFeedDel";
	
	// 删除feedback，参数 replyId（int 值）
	private String mUrl_del_feedback = "/qinqin/schoolFeedReplyDel";


	// 回复或赞，参数：
	//String feedId（int）  //feed的id
	//int replyType(0回复 1赞标识)
	//String feedUserName(feed发布者 用户名)
	//String beUserName(回复对象的用户名，无对象时为空)
	//String replyContent(回复的内容)
	private String mUrl_reply = "/qinqin/schoolFeedReplyAdd";

	/**
	 * Caches the views of one schoolgroup_item2 row. init fills it, and getView stores it as the
	 * row's tag so that a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView mAnswerContent;
		TextView mReply;
		TitleView mTitleView;

		ImageView mAvatar;

		LinearLayout mReplyPanel;
		LinearLayout mAddPanel;

		public ImageView mPic;

		// 评论区包括赞列表和回复列表
		public View mLine;
		public LinearLayout mReplyPanelRoot;

		public TextView mInfo;

		public TextView mLikeTips;

		public TextView mMoreReply;
		public View mMoreReplyPanel;
		public TextView mSex;
		TextView mTime;
		
		public LinearLayout mOperationPanel;
		public LinearLayout mLike;
		public LinearLayout mComment;
		public LinearLayout mResend;
		public TextView mDel;
		public TextView mSchoolname;
		LinearLayout mimportPanel;
		public TextView  mtextViewimport;
		public ImageView mimageViewImport;
		public ImageButton mOperation;
		
	}

	/**
	 * Adapter over mList with one extra leading row, the shop header; feed i is at position i + 1.
	 * Its field initializers read activity resources, so it must be built after the activity's
	 * onCreate has begun.
	 */
	class thisAdapter extends BaseAdapter {

		private int height;

		String url = "/qinqin/answerGradeUpdate";

		/**
		 * Pixel size handed to EmotionProvider.toHtml for emoji in a feed's main text.
		 */
		private int size = getResources().getDimensionPixelOffset(R.dimen.ts_0);

		private int width = getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;

		private LayoutInflater mInflater = LayoutInflater
				.from(getApplicationContext());

		/**
		 * The header view is inflated once. getView returns this same view for position 0 every
		 * time, whatever convertView it is given.
		 */
		private View mHeader = mInflater.inflate(R.layout.shop_header_item, null);

		/**
		 * Text size in pixels for each reply line built in dealwithReplyList.
		 */
		private int dimensionPixelSize = (int) getResources().getDimension(R.dimen.ts_4);

		private int color = getResources().getColor(R.color.black);

		public thisAdapter() {
			// Fills the header right away if a response has already arrived. On the first build
			// mApi is null and this does nothing.
			this.initHeader();
		}

		/**
		 * Shows the delete control only on feeds whose user equals the signed-in user. The
		 * dialog's negative button, labelled confirm, deletes the feed. It first sets
		 * mCurrentAnswerIndex so that removeMyFeed's getCurrentAnswer finds this feed. The
		 * positive button closes the dialog without doing anything.
		 */
		private void dealwithDelButton(final ViewHolder m, final SchoolFeed q) {
			if (q.getUser().equals(mUser)) {
				m.mDel.setVisibility(View.VISIBLE);
				m.mDel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						mAlertDialog2 = new AlertDialog.Builder(ShopDianpingActivity.this).setTitle("提示").setMessage("确认删除嘛？")
								.setNegativeButton("确认", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										int i = mList.indexOf(q);
										mCurrentAnswerIndex = i;
										removeMyFeed(q.getId());
									}

								}).setPositiveButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
						mAlertDialog2.show();
					}
				});
			} else {
				m.mDel.setVisibility(View.GONE);
			}
		}

		/**
		 * Only the first picture of a feed is shown. A thumbnail file already on disk under the
		 * picture's key is decoded at 100 by 100 and used directly. Otherwise, when a host is
		 * given, host + picName is loaded through the image loader with the list options. A feed
		 * without pictures hides the view.
		 */
		private void dealwithImages(final ViewHolder m, final SchoolFeed q) {
			if (q.getPics() != null && q.getPics().size() > 0) {
				final SchoolFeedPic schoolFeedPic = q.getPics().get(0);
				String host = schoolFeedPic.getPicHost();
				String picName = schoolFeedPic.getPicName();
				if (TextUtils.isEmpty(host) && TextUtils.isEmpty(picName)) {
					m.mPic.setVisibility(View.GONE);
				} else {
					if (TextUtils.isEmpty(picName)) {
					} else {
						m.mPic.setVisibility(View.VISIBLE);
						String thumpath = QFile.getPathByKey(picName, false);
						File file = new File(thumpath);
						if (file.exists()) {
							Bitmap bitmapByPath = BitmapUtlis
									.getBitmapFromFileWithWidth(getApplicationContext(), thumpath, 100, 100);
							m.mPic.setImageBitmap(bitmapByPath);
						} else {
							if (TextUtils.isEmpty(host)) {

							} else {
								StringBuilder sb = new StringBuilder();
								sb.append(host);
								sb.append(picName);
								String path = sb.toString();
								int display = 1;
								int w = -1;
								int h = -1;
								int x = -1;
								String url = RestClient.getImgUrl(path, display,
										w, h, x, getApplicationContext());
								mImageLoader
										.displayImage(url, m.mPic,
												mOptionsForList);
							}
						}

						// Opens ImageViewActivity with the picture's key in the "imgkey" extra.
						m.mPic.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),
										ImageViewActivity.class);
								intent.putExtra("imgkey",
										schoolFeedPic.getPicName());
								startActivity(intent);
							}
						});
					}
				}
			} else {
				m.mPic.setVisibility(View.GONE);
			}
		}

		/**
		 * Shows the imported-content panel only when the feed has an import URL. A missing title
		 * clears both the text and the image, so a recycled row does not keep the previous feed's
		 * import.
		 */
		private void dealwithImport(final ViewHolder m, final SchoolFeed q) {
			if (TextUtils.isEmpty(q.getImportUrl())) {
				m.mimportPanel.setVisibility(View.GONE);
			}else{
				final String importTitle = q.getImportTitle();
				if(!TextUtils.isEmpty(importTitle)){
					m.mtextViewimport.setText(importTitle);
					String picImport = q.getImportPicUrl();
					if(!TextUtils.isEmpty(picImport)){

						picImport = RestClient.getImgUrl(picImport, 1, -1, -1, -1, getApplicationContext());
						// The old bitmap is cleared before the new load, so that a recycled row
						// does not show the previous picture while loading.
						m.mimageViewImport.setImageBitmap(null);
						mImageLoader.displayImage(picImport, m.mimageViewImport);
					}
				}else{
					m.mtextViewimport.setText("");
					m.mimageViewImport.setImageBitmap(null);
				}
				m.mimportPanel.setVisibility(View.VISIBLE);

				boolean hasZhuanzai = TextUtils.isEmpty(q.getImportUrl()) ? false
						: true;
				if (hasZhuanzai) {
					m.mimportPanel.setVisibility(View.VISIBLE);
					// Tapping the panel opens ActFlashPlay with the import URL, the access token,
					// the feed id and "nextdoor" as its origin.
					m.mimportPanel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							final String importUrl =q.getImportUrl();
							intent.putExtra("importUrl", importUrl);
							intent.putExtra("AccessToken", Config
									.getAccessToken(getApplicationContext()));
							intent.putExtra("feedid", q.getId());
							intent.putExtra("from", "nextdoor");
							intent.setClass(getApplicationContext(),
									ActFlashPlay.class);
							startActivity(intent);
						}
					});
				} else {
					m.mimportPanel.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Sets up the per-row action bar. The comment button clears mBeUser, so the reply goes to
		 * the feed itself, records the feed's index and sends show_input. If the user owns an
		 * anonymous feed, a warning toast is shown first.
		 */
		private void dealwithOperationBar(final ViewHolder m, final SchoolFeed q) {
			m.mOperationPanel.setEnabled(true);
			m.mComment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mUser.equals(q.getUser()) && q.getAnonymous() == 1) {
						Toast.makeText(getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份",
								Toast.LENGTH_LONG).show();
					}
					mBeUser = null;//无评论对象了
					int i = mList.indexOf(q);
					mCurrentAnswerIndex = i;
					mHandler.sendEmptyMessage(show_input);
				}

			});

			// Every bind starts with the panel closed, so a recycled row never shows another
			// feed's panel open.
			m.mOperationPanel.setVisibility(View.GONE);
			m.mOperation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (handleAuth()) {//检查登录成功
							// Toggles this row's panel. When opening it, any other open panel is
							// closed and this row becomes mOperatePanel. Exceptions from the
							// toggle are ignored.
							int visibility = m.mOperationPanel.getVisibility();
							if (visibility == View.VISIBLE) {
								visibility = View.GONE;
							} else {
								visibility = View.VISIBLE;
								if (mOperatePanel != null) {
									mOperatePanel.setVisibility(View.GONE);
								}
								mOperatePanel = m.mOperationPanel;
							}
							m.mOperationPanel.setVisibility(visibility);
						}
					}catch(Exception e){
					}
				}
			});
		}

		/**
		 * Appends up to ten reply lines to m.mReplyPanel and returns how many it drew. With 14
		 * replies, the "more" link reads 14 - 10 = 4 and leads to SchoolFeedDetailActivity, and 10
		 * is returned. With 3 replies the link is hidden and 3 is returned. The caller must empty
		 * the panel first, because this method only adds to it.
		 */
		private int dealwithReplyList(final ViewHolder m,
				final SchoolFeed q, List<SchoolFeedBack> replys, int size) {
			if (replys != null && size > 0) {
				if (size > 10) {
					final SchoolFeed feed = q;
					m.mMoreReply.setVisibility(View.VISIBLE);
					m.mMoreReply.setText("查看更多" + (size - 10) + "条回复>>");
					m.mMoreReplyPanel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									SchoolFeedDetailActivity.class);
							intent.putExtra("feed_id", feed);
							intent.putExtra("feed_name", feed.getUser()
									.getUserName());
							startActivity(intent);
						}
					});
					size = 10;
				} else {
					m.mMoreReply.setVisibility(View.GONE);
					m.mMoreReplyPanel.setOnClickListener(null);
				}
				for (int i = 0; i < size; i++) {
					// 回复父布局
					PatchedTextView view = new PatchedTextView(getApplicationContext());
					LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					view.setLayoutParams(ld);
					view.setBackgroundResource(R.drawable.bg_up_item);
					view.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
					view.setTextColor(color);
					view.setMovementMethod(LinkMovementMethod.getInstance());
					
					final SchoolFeedBack nar = replys.get(i);
					final SpannableStringBuilder header = new SpannableStringBuilder();
					String nickName = nar.getUser().getNickName();
					//有回复对象：昵称+回复+昵称
					//无回复对象：只有昵称
					if (nar.getBeUser() != null) {
						String beNickName = nar.getBeUser().getNickName();
						String hs = nickName + "回复" + beNickName + ": ";
						header.append(hs);
						//两个昵称分别可点击
						int nickLength = nickName.length();
						header.setSpan(
								new NoLineClickSpan(getApplicationContext(),
										new onNickClickListener() {

											@Override
											public void onNickClick() {
												Intent tent = new Intent();
												tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
												tent.setClass(getApplicationContext(), UserFeedsActivity.class);
												startActivity(tent);
											}
										}), 0,
								nickLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						header.setSpan(
								new NoLineClickSpan(getApplicationContext(),
										new onNickClickListener() {

											@Override
											public void onNickClick() {
												Intent tent = new Intent();
												tent.putExtra(UserFeedsActivity.PARAM, nar.getBeUser());
												tent.setClass(getApplicationContext(), UserFeedsActivity.class);
												startActivity(tent);
											}
										}), nickLength + 2,
								hs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						// Without a target, the whole "nickname: " prefix, colon included, opens
						// the author's feed page.
						String hs = nickName + ": ";
						header.append(hs);
						header.setSpan(
								new NoLineClickSpan(getApplicationContext(),
										new onNickClickListener() {

											@Override
											public void onNickClick() {
												Intent tent = new Intent();
												tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
												tent.setClass(getApplicationContext(), UserFeedsActivity.class);
												startActivity(tent);
											}
										}), 0, hs.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					String replyContent = nar.getReplyContent();
					// Reply text is rendered with emoji at size 45. A reply with null content
					// still gets an added view, but no text and no long-press copy.
					if (replyContent != null) {
						SpannableStringBuilder ssb = EmotionProvider
								.convetCustomFormatToHtml(replyContent,getApplicationContext(), 45);
						header.append(ssb);

						view.setText(header);
						view.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(
										ShopDianpingActivity.this,
										view, replyContent));
					}
					m.mReplyPanel.addView(view);
					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Object tag = v.getTag(R.id.handle_nick);
							// When the row carries the handle_nick tag with the marker string, the
							// row click is ignored. This keeps a nickname tap from also acting on
							// the row.
							if (tag != null
									&& tag.toString() == "已处理昵称问题") {
								// 昵称点击已处理，不再响应
							} else {

								// Tapping your own reply offers to delete it as replyType 0.
								// Tapping anyone else's sets them as mBeUser and opens the reply
								// box aimed at them.
								if (nar.getUser().equals(mUser)) {
									mAlertDialog = new AlertDialog.Builder(
											ShopDianpingActivity.this).setTitle("删除我的评论").
													setNegativeButton("确认删除", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
															int i = mList.indexOf(q);
															mCurrentAnswerIndex = i;
															removeMyFeedBack(nar.getReplyId(), 0);
														}
													}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
															
														}
													}).create();
									mAlertDialog.show();
								} else {
									if (mUser.equals(q.getUser())&& q.getAnonymous() == 1) {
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
			return size;
		}

		/**
		 * A feed tagged with a RequestParamsToFile whose status is 0 shows the resend control and
		 * disables liking and replying. Any other status, or no tag at all, re-enables them. A
		 * non-null tag of another type leaves the row's state unchanged.
		 */
		private void dealwithResend(final ViewHolder m, final SchoolFeed q) {
			if (q.getTag() != null) {
				Serializable tag = q.getTag();
				if (tag instanceof RequestParamsToFile) {
					final RequestParamsToFile rFile = (RequestParamsToFile) tag;
					if (rFile.getStatus() == 0) {
						m.mResend.setVisibility(View.VISIBLE);
						m.mLike.setEnabled(false);
						m.mReplyPanel.setEnabled(false);

						m.mResend.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Resending hands the file back to DraftManager and then rebuilds
								// the list, so the drafts are merged in again.
								if(getApplicationContext() != null){
									DraftManager.reSend(getApplicationContext().getApplicationContext(), rFile);
									mAdapter.initHeader();
									mAdapter.notifyDataSetChanged();
								}
							}
						});
					} else {
						m.mResend.setVisibility(View.GONE);
						m.mLike.setEnabled(true);
						m.mReplyPanel.setEnabled(true);
					}

				}

			} else {
				m.mResend.setVisibility(View.GONE);
				m.mLike.setEnabled(true);
				m.mReplyPanel.setEnabled(true);
			}
		}

		/**
		 * Renders the post text with emoji and long-press copy. The view is hidden when the text
		 * is empty.
		 */
		private void dealwithTextContent(ViewHolder m, SchoolFeed q) {
			final String content = q.getContent();
			m.mAnswerContent.setMovementMethod(LinkMovementMethod.getInstance());
			if (!TextUtils.isEmpty(content)) {
				m.mAnswerContent.setText(EmotionProvider.toHtml(content
						,getApplicationContext(), m.mAnswerContent, size));
				m.mAnswerContent.setOnLongClickListener(
						TDialog.getHandleLongclickCopyListener(ShopDianpingActivity.this, 
						m.mAnswerContent, content));
				m.mAnswerContent.setVisibility(View.VISIBLE);
			}else{
				m.mAnswerContent.setVisibility(View.GONE);
			}
		}

		/**
		 * Shows the post time relative to now. A null time leaves the text view unchanged.
		 */
		private void dealwithTime(ViewHolder m, SchoolFeed q) {
			Date addTime = q.getAddTime();
			if (addTime != null) {
				m.mTime.setText(TimeUtils.calTimeBefore(addTime.getTime()));
			}
		}

		/**
		 * Draws the author area. A feed with anonymous == 1 gets the anonymous avatar, loses the
		 * avatar click and hides sex and school info. Otherwise sex 0 shows a female symbol and
		 * sex 1 a male symbol, each in its own colour; any other value shows no symbol. The info
		 * line is the user's school and dorm, separated by a space.
		 */
		private void dealwithTitle(ViewHolder m, final SchoolFeed q, final User feedUser) {
			m.mTitleView.setUser(feedUser, getApplicationContext());
			//用于隐藏性别和学校信息
			int anonymous = q.getAnonymous();
			if (anonymous != 1) {// 显示昵称、学校和年级
				String birthDay = feedUser.getBirthDay();
				StringBuilder sb = new StringBuilder();
				if (feedUser.getSex() == 0) {
					sb.append("♀");
					m.mSex.setTextColor(getResources().getColor(R.color.female));
				} else if (feedUser.getSex() == 1) {
					sb.append("♂");
					m.mSex.setTextColor(getResources().getColor(R.color.male));
				}

				TextUtils.isEmpty(birthDay);
				m.mSex.setText(sb.toString());
				m.mInfo.setText(q.getUser().getSchool() + " "
						+ q.getUser().getDorm());

				m.mAvatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra(UserFeedsActivity.PARAM, feedUser);
						tent.setClass(getApplicationContext(), UserFeedsActivity.class);
						startActivity(tent);
					}
				});
				// The old bitmap is cleared and the shadow background set before the avatar URL is
				// loaded, so a recycled row never shows the previous author's face.
				m.mAvatar.setImageBitmap(null);
				m.mAvatar.setBackgroundResource(R.drawable.mini_avatar_shadow);
				String headPic = feedUser.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1,getApplicationContext());
				mImageLoader.displayImage(headPic, m.mAvatar,mOptionsForHeader);
				// 更改昵称显示
				TextView mName = m.mTitleView.getNickNameView();
				mName.setText(feedUser.getNickName());
				mName.setTextColor(getResources().getColor(R.color.skill_header));
				m.mSex.setVisibility(View.VISIBLE);
				m.mInfo.setVisibility(View.VISIBLE);
			} else {// 显示匿名形象，隐藏性别和学校信息
				m.mTitleView.setNiming(true);
				m.mAvatar.setImageBitmap(null);
				m.mAvatar.setBackgroundResource(R.drawable.ic_niming_avator);
				m.mAvatar.setOnClickListener(null);// 注销掉
				m.mSex.setVisibility(View.GONE);
				m.mInfo.setVisibility(View.GONE);
			}
		}

		/**
		 * hasZan and replyId come from the caller's scan of the like list. If the user has already
		 * liked the feed, tapping deletes that like (replyType 1) by its replyId. Otherwise
		 * tapping sends a new like through getData with empty text. Either way the row is chosen
		 * through mCurrentAnswerIndex and the panel is closed first.
		 */
		private void dealwithZanButton(final ViewHolder m, final SchoolFeed q, boolean hasZan, final int replyId) {
			if (hasZan) {
				m.mLikeTips.setText("已赞");
				m.mLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						m.mOperationPanel.setVisibility(View.GONE);
						//删除已有赞
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(replyId,1);
					}
				});
			} else {
				m.mLikeTips.setText("赞");
				m.mLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						m.mOperationPanel.setVisibility(View.GONE);
						//点赞
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						getData("", 1);
					}
				});
			}
		}

		/**
		 * Builds one line of liker nicknames separated by spaces, with each name clickable. from
		 * tracks each name's start. For "Ann" and "Bo", the spans are 0 to 3 and 4 to 6, and from
		 * ends at 7. An empty list leaves the empty text the caller set.
		 */
		private void dealwithZanList(final ViewHolder m,
				final List<SchoolFeedBack> zans) {
			if (zans != null && zans.size() > 0) {
				SpannableStringBuilder header = new SpannableStringBuilder();
				int from = 0;
				for (int i = 0; i < zans.size(); i++) {
					final SchoolFeedBack nar = zans.get(i);
					String nickName = nar.getUser().getNickName();

					header.append(nickName);
					header.append(" ");

					int start = from;
					int end = from + nickName.length();

					header.setSpan(
							new NoLineClickSpan(getApplicationContext(),
									new onNickClickListener() {

										@Override
										public void onNickClick() {
											Intent tent = new Intent();
											tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
											tent.setClass(getApplicationContext(), UserFeedsActivity.class);
											startActivity(tent);
										}
									}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					from += nickName.length() + 1;
				}
				m.mSchoolname.setText(header);
			}
		}

		/**
		 * size is the number of reply lines actually drawn. The reply container is shown if there
		 * are likes or replies. The like line and the reply panel are each shown only when they
		 * have content. The divider between them appears only when both are present.
		 */
		private void dealwithZanReply(final ViewHolder m, final List<SchoolFeedBack> zans, final List<SchoolFeedBack> replys, int size) {
			boolean hasZans = zans != null && zans.size() > 0;
			boolean hasReplies = replys != null && size > 0;
			if (hasZans || hasReplies) {
				m.mReplyPanelRoot.setVisibility(View.VISIBLE);
				if (hasZans) {
					m.mSchoolname.setVisibility(View.VISIBLE);
				}else{
					m.mSchoolname.setVisibility(View.GONE);
				}
				if (hasReplies) {
					m.mReplyPanel.setVisibility(View.VISIBLE);
				} else {
					m.mReplyPanel.setVisibility(View.GONE);
				}
				if (hasZans && hasReplies) {
					m.mLine.setVisibility(View.VISIBLE);
				}else{
					m.mLine.setVisibility(View.GONE);
				}
			} else {
				m.mReplyPanelRoot.setVisibility(View.GONE);
			}
		}

		@Override
		public int getCount() {
			// The extra item is the shop header, so an empty feed list still shows one row.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The header is represented by a plain String so that getView can tell it apart with
			// instanceof.
			return position == 0 ? "个人背景" : mList.get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A convertView is reused only if its tag is a ViewHolder. A recycled header view carries
		 * no such tag, so a new row is inflated in its place.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = null;
			Object item = getItem(position);
			if (item instanceof String) {
				returnView = mHeader;
			} else if (item instanceof SchoolFeed) {
				ViewHolder m = null;
				if (convertView == null) {
					m = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.schoolgroup_item2, null);
					init(convertView, m);
					convertView.setTag(m);
				} else {
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						m = (ViewHolder) tag;
					} else {
						m = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.schoolgroup_item2, null);
						init(convertView, m);
						convertView.setTag(m);
					}
				}
				if (m != null) {
					SchoolFeed q = (SchoolFeed) getItem(position);
					handleSchoolFeedListItem(m, q);
				}
				returnView = convertView;
			}
			return returnView;
		}

		/**
		 * Binds one feed to a row; a feed or user that is null is skipped. The order of steps
		 * matters. The like text is reset before dealwithZanList writes it, and the reply panel is
		 * emptied before dealwithReplyList adds to it. The count that dealwithReplyList returns is
		 * what dealwithZanReply uses. The feed must carry non-null like and reply lists.
		 */
		private void handleSchoolFeedListItem(final ViewHolder m, final SchoolFeed q) {
			if (q != null) {
				final User feedUser = q.getUser();
				if (feedUser != null) {


					// 处理删除按钮
					dealwithDelButton(m, q);
					// 赞的按钮处理。
					List<SchoolFeedBack> zans2 = q.getZans();
					boolean hasZan = false;
					int replyId2 = -1;
					// If the user appears more than once among the likes, the last match's replyId
					// is the one a later unlike deletes.
					for (SchoolFeedBack sfb : zans2) {
						if (sfb.getUser().equals(mUser)) {
							hasZan = true;
							replyId2 = sfb.getReplyId();
						}
					}
					final int replyId = replyId2;
					dealwithZanButton(m, q, hasZan, replyId);
					//评论
					dealwithOperationBar(m, q);
					dealwithImages(m, q);


					dealwithTitle(m, q, feedUser);
					
					dealwithTextContent(m, q);

					dealwithTime(m, q);

					m.mSchoolname.setText("");
					m.mSchoolname.setMovementMethod(LinkMovementMethod.getInstance());
					m.mSchoolname.setBackgroundResource(R.drawable.bg_up_item);


					List<SchoolFeedBack> replys = q.getReplys();
					List<SchoolFeedBack> zans = q.getZans();

					//顶部赞列表
					dealwithZanList(m, zans);
					
					//顶部回复列表
					m.mReplyPanel.removeAllViews();

					int size = replys.size();

					size = dealwithReplyList(m, q, replys, size);

					dealwithZanReply(m, zans, replys, size);

					dealwithImport(m, q);

					dealwithResend(m, q);
				}// userfeed为空不能显示，跳过

			}// feed为空不能显示，跳过

		}

		/**
		 * Looks up every view of a schoolgroup_item2 row into the holder. It is used for new rows,
		 * and by updateUIByAnswer to re-bind a row already on screen.
		 */
		private void init(View convertView, ViewHolder m) {
			m.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
			m.mLine = convertView.findViewById(R.id.album_list_line);
			m.mSex = (TextView) convertView.findViewById(R.id.sex);
			m.mInfo = (TextView) convertView.findViewById(R.id.with_info_tv);
			m.mSchoolname = (TextView) convertView.findViewById(R.id.album_liked_list_tv);
			m.mDel = (TextView) convertView.findViewById(R.id.album_del);
			
			m.mAnswerContent = (TextView) convertView
					.findViewById(R.id.desc_collapse_tv);

			m.mTime = (TextView) convertView
					.findViewById(R.id.album_publish_time);

			m.mAvatar = (ImageView) convertView
					.findViewById(R.id.album_avatar_iv);

			m.mPic = (ImageView) convertView.findViewById(R.id.pic_1);

			m.mReplyPanel = (LinearLayout) convertView
					.findViewById(R.id.album_comment_list_li);

			m.mReplyPanelRoot = (LinearLayout) convertView
					.findViewById(R.id.album_list_fatherview);

			m.mReply = (TextView) convertView.findViewById(R.id.myreply);

			m.mLikeTips = (TextView) convertView.findViewById(R.id.album_like_tv);
			m.mAddPanel = (LinearLayout) convertView.findViewById(R.id.replypanel);
			// 操作栏：赞或回复

			m.mOperationPanel = (LinearLayout) convertView
					.findViewById(R.id.album_comment_container);
			m.mComment = (LinearLayout) convertView
					.findViewById(R.id.album_comment_li);
			m.mLike = (LinearLayout) convertView
					.findViewById(R.id.album_like_img);
			m.mOperation = (ImageButton) convertView
					.findViewById(R.id.album_show_comment_tv);

			m.mMoreReply= (TextView) convertView.findViewById(R.id.more_reply);
			m.mMoreReplyPanel= convertView.findViewById(R.id.more_reply_panel);
			
			
			m.mtextViewimport = (TextView) convertView.findViewById(R.id.textView1);
			m.mimageViewImport= (ImageView) convertView.findViewById(R.id.imageView1);
			
			m.mimportPanel = (LinearLayout) convertView.findViewById(R.id.import_kepper);

			m.mResend = (LinearLayout) convertView.findViewById(R.id.resend_panel);

		}

		/**
		 * Fills the header and the action-bar title ("#name#") from the shop in the last response.
		 * It does nothing until a response containing a shop has arrived.
		 */
		private void initHeader() {
			if(mApi != null){
				Shop shop = mApi.shop;
				if(shop != null){
					//设置父类的title
					if (mTitle != null) {
						mTitle.setText("#" + shop.getName() + "#");
					}
					//设置头部信息
					TextView name = (TextView) mHeader.findViewById(R.id.tv_villagename);
					TextView address = (TextView) mHeader.findViewById(R.id.tv_villageaddress);
					ImageView mSns_back_ll = (ImageView) mHeader.findViewById(R.id.sns_back_ll);
					mImageLoader.displayImage(shop.getPicurl(), mSns_back_ll,mOptionsForHeaderBg);
					name.setText(shop.getName());
					address.setText(shop.getAddress());
				}
			}
		}

		/**
		 * Before redrawing, the user's drafts from DraftManager are moved to the front of mList.
		 * Any list item equal to a draft is removed first, so no draft appears twice. With [A, B]
		 * and a draft D equal to B, the list becomes [D, A].
		 */
		final public void notifyDataSetChanged() {
			if (getApplicationContext() != null) {
				List<SchoolFeed> draftList = DraftManager.getDraftList(getApplicationContext().getApplicationContext(), mUser);
				if (draftList != null && draftList.size() > 0) {
					for (int i = 0; i < draftList.size(); i++) {
						final SchoolFeed draft = draftList.get(i);
						if (mList.contains(draft)) {
							mList.remove(draft);
						}
					}
					mList.addAll(0, draftList);
				}
			}
			super.notifyDataSetChanged();
		}

		/**
		 * Removes the feed and redraws, which also merges the drafts in again.
		 */
		public void removeCurrent(SchoolFeed currentAnswer) {
			mList.remove(currentAnswer);
			notifyDataSetChanged();
		}

		/**
		 * Redraws one feed in place instead of rebuilding the list. List index i is adapter
		 * position i + 1, and one more position is added before subtracting the first visible
		 * position, the same + 2 offset that test() uses. For i = 2 with the first visible
		 * position 0, that gives child 4. A row that is off screen yields null and is left until
		 * it is next bound.
		 */
		public void updateUIByAnswer(SchoolFeed newAnswer) {
			int i = mList.indexOf(newAnswer);
			int index = i + 1;
			int visiblePosition = mListView.getFirstVisiblePosition();
			int childIndex = (index) + 1 - visiblePosition;
			View childAt = mListView.getChildAt(childIndex);
			ViewHolder m = new ViewHolder();
			if (childAt != null) {
				init(childAt, m);
				handleSchoolFeedListItem(m, newAnswer);
			}
		}

	}

	public String getHeaderTitle() {
		TextUtils.isEmpty(mHeaderTitle);
		return mHeaderTitle;
	}

	/**
	 * Returns false only when the answer's author is the signed-in user. A missing author counts
	 * as true.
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

	private boolean isRefresh() {
		return mRefresh;
	}

	/**
	 * The page argument is not part of the request. The next page is chosen by mSortTime, and with
	 * refresh off the rows are appended.
	 */
	public void more(int page) {
		setRefresh(false);
		getData();
	}

	/**
	 * Only RESULT_OK results are handled; others are just logged. Request 100 puts a newly posted
	 * feed at the top. Request 213 removes the feed returned under the "删除掉的feed" extra, then
	 * redraws the list and header.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case 100:
				SchoolFeed feed = (SchoolFeed) data.getSerializableExtra(SendTimelineActivity.PARAM_FEED);
				if (feed != null) {
					mList.add(0, feed);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 213:
				if (data != null) {
					Serializable serializableExtra = data.getSerializableExtra("删除掉的feed");
					if (serializableExtra != null) {
						SchoolFeed sf = (SchoolFeed) serializableExtra;
						mAdapter.removeCurrent(sf);
						mList.remove(sf);
						mAdapter.notifyDataSetChanged();
						mAdapter.initHeader();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Flipping the fav toggle saves the new value and reloads the feed from the first page.
		if(v == mfav){
			mAnonymousArgs = (mAnonymousArgs == 0 ? 1 : 0);
			Config.getEditor(getApplicationContext(), null).putInt(anonynmousArgs,
					mAnonymousArgs).commit();
			mProgress.setVisibility(View.VISIBLE);
			refresh();
		}else if(v == mAdd){
			// Opens the picture picker fragment with cropping turned off.
			Bundle args = new Bundle();
			args.putBoolean("need_crop", false);//不裁切
			GetPicFragment mGetDialogFragment = GetPicFragment.create(args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		}else if(v == mSend){
			// commit's encoding exception is caught here and only printed.
			try {
				commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v == mEditText){

		}else if(v == mSmile){

			// The emotion panel is inflated from its stub once and reused after that.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel
						.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}

			if (mEmotionPanel.getVisibility() == View.GONE) {
				// 100 is show_emotion_panel. The panel is shown 100 ms later, after the keyboard
				// has been asked to hide, so the two do not overlap. If the panel is already
				// showing, the keyboard is brought back instead.
				mHandler.sendEmptyMessageDelayed(100, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}

		}
	}

	/**
	 * Reads the shop from the URI extra, builds the image options, sets the category, wires the UI
	 * and asks for the first page. A missing intent shows a toast and finishes. An intent without
	 * the extra leaves mShopid null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null){
			String stringExtra = intent.getStringExtra(ACTION_SHOP_URI);
			if(!TextUtils.isEmpty(stringExtra)){
				Uri uri = Uri.parse(stringExtra);
				mShopid = uri.getQueryParameter("shopid");
				mShopname = uri.getQueryParameter("shopname");
				if(TextUtils.isEmpty(mShopname)){
					mShopname = "详情";
				}
				if(mTitle != null){
					mTitle.setText(mShopname);
				}
				
			}
		}else{
			Toast.makeText(getApplicationContext(), "url为空", Toast.LENGTH_SHORT).show();
			finish();
		}

		mManagerContentProduction = ContentProductionManager
				.getInstance(getApplicationContext());

		mInflater = LayoutInflater.from(getApplicationContext());

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 消息数
		mUpdates = PushMessage.getTimelineMessageCount(getApplicationContext(),0);

		mOptionsForList = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bg_pic)
				.showImageForEmptyUri(R.drawable.bg_pic)
				.showImageOnFail(R.drawable.bg_pic).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		// 加载头像
		mOptionsForHeader = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mini_avatar_shadow)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.build();

		// 加载背景

		mOptionsForHeaderBg = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.build();
		// 设置catid
		setCatid(mManagerContentProduction
				.getCatIdbyContentType(ContentType.CT_dianping));
		// uiLogic has to run before getData, because the response handler and onLoad use mAdapter
		// and mListView.
		uiLogic();

		getData();
	}

	/**
	 * Replaces the standard action bar with the custom header layout, then wires its buttons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.dianping_custom_header);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		setActionBarCustormView();
		return true;
	}

	/**
	 * The left panel closes the activity. Share starts content production of the dianping type
	 * with the current shop, which is null while no response has arrived. This is also where
	 * mTitle is found.
	 */
	protected void setActionBarCustormView() {
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			View leftPanel = view.findViewById(R.id.left_panel);
			leftPanel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			View mShare = view.findViewById(R.id.ll_share);
			mTitle = (TextView) view.findViewById(R.id.title_area);

			mShare.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Shop shop = null;
					if(mApi != null){
						shop = mApi.shop;
					}
					mManagerContentProduction.setCurrentSchool(shop);
					mManagerContentProduction
							.setCurrentType(ContentType.CT_dianping);
					mManagerContentProduction.start(null);
				}
			});

		}
	}

	/**
	 * Unregisters the upload receiver that onResume registers.
	 */
	@Override
	public void onDestroy() {
		uploadReceiver.unregister(this);
		super.onDestroy();
	}

	/**
	 * Ends a load. It stops both list animations, stamps the refresh time, and on a refresh resets
	 * the push-message count. The mSortTime cursor moves only for live data with a non-empty list,
	 * so a cache replay leaves paging untouched. setRefresh(false) comes last, so every check
	 * above still sees the refresh flag.
	 */
	private void onLoad(boolean cache) {
		if (getApplicationContext() != null && isRefresh()) {
			Trace.sysout("the refresh status is " + isRefresh());
			PushMessage.resetTimelineCount(getApplicationContext(), 0);
		}
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// The time is formatted like "03/05/14 4:07PM" for the list header.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa",System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);
		if (!cache && mList.size() > 0) {
			mSortTime = mApi.sortTime;
			Trace.sysout("sortTime:" + mSortTime);
		}
		// 没有更多时不显示加载更多文字
		if (!mHasNextPage) {
			mListView.setLoadMoreText("");
		} else {
			mListView.setLoadMoreText("查看更多");
		}
		
			// Icon choice: 1 uses the no-look icon, 0 the look icon.
			mfav.setImageResource(mAnonymousArgs == 1 ? R.drawable.ic_nolookniming:R.drawable.ic_lookniming);
		
		setRefresh(false);
	}

	@Override
	public void onLoadMore() {
		// When no pages are left, no request is sent and onLoad just closes the load-more state.
		if (mHasNextPage) {
			Trace.sysout("onloadMore: "+ mSortTime);
			more(-1);
		} else {
			onLoad(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.drawable.nextdoor_publish) {

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Restores the title, redraws with the drafts merged in, re-reads the message count and
	 * header, and registers uploadReceiver so that upload events reach the list.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mTitle != null) {
			mTitle.setText(mShopname);
		}

		// 消息数量
		mAdapter.notifyDataSetChanged();
		mUpdates = PushMessage.getTimelineMessageCount(getApplicationContext(),0);

		mAdapter.initHeader();
		uploadReceiver.register(this);

	}

	/**
	 * Starts again from the first page. The refresh flag tells after_getData to clear mList and
	 * cache the response.
	 */
	public void refresh() {
		setRefresh(true);
		mSortTime = 0l;
		mHasNextPage = true;
		getData();
	}

	/**
	 * Applies the same reset as refresh(), then asks for the first page.
	 */
	public void refreshWith(int wSchoolid, String wcatid) {
		setRefresh(true);
		mHasNextPage = true;
		mSortTime = 0l;
		getData();
	}

	public void registerNotificationReceiver() {
		IntentFilter mainFilter = new IntentFilter();

		mainFilter.addAction(AndroidNotify.MESSAGE_ACTION);

		registerReceiver(messageReceiver, mainFilter);

	}

	/**
	 * Stores the id as its decimal string, so 5 becomes "5".
	 */
	public void setCatid(int mcatid) {
		this.catid = new Integer(mcatid).toString();
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public void setCatname(String catname) {
		this.catname = catname;
	}

	public void setHeaderTitle(String mHeaderTitle) {
		this.mHeaderTitle = mHeaderTitle;
	}

	private void setRefresh(boolean mRefresh) {
		Trace.sysout("set refresh to true!");
		this.mRefresh = mRefresh;
	}

	/**
	 * 键盘弹出后，把当前评论的条目滚动到列表可见区域底部
	 */
	private void test() {
		// Runs 20 ms later, after the layout change. It builds the answered row through the
		// adapter, measures it, and adds the list's divider. It then positions adapter row
		// mCurrentAnswerIndex + 2 with its top at the list height minus that row height, so the
		// row's bottom meets the list's bottom. With an 800 px list and a 300 px row plus a 1 px
		// divider, the top sits at 499.
		mListView.postDelayed(new Runnable() {

			@Override
			public void run() {
				int mListViewH = mListView.getHeight();
				int mItemHeight;

				View item = mAdapter.getView(mCurrentAnswerIndex + 1, null, mListView);
				item.measure(0, 0);
				mItemHeight = item.getMeasuredHeight()
						+ mListView.getDividerHeight();
				mListView.setSelectionFromTop(mCurrentAnswerIndex + 2, mListViewH- mItemHeight);
			}
		}, 20);

	}

	/**
	 * Wires the views. It reads the saved anonymous flag (default 1), sets the click listeners,
	 * creates and attaches the adapter, and turns on load-more. It also installs the scroll and
	 * resize listeners below.
	 */
	private void uiLogic() {
		registerForContextMenu(mPreview);

		mAnonymousArgs = Config.getSharedPreferences(getApplicationContext(), null).getInt(anonynmousArgs, 1);

		mfav.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);

		mAdapter = new thisAdapter();

		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		mListView.setLoadMoreText("");
		// 滑动时收起操作面板和输入框
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mListView.getChildAt(0);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// A touch scroll closes the open operation panel, the input panel with its
				// keyboard, and the sliding drawer.
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mOperatePanel != null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					if (mInputPanel.getVisibility() == View.VISIBLE) {
						mInputPanel.setVisibility(View.GONE);
						mInputPanel.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mInputManager.isActive()) {
									mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(),0);
								}
							}
						}, 20);
					}
					mOperate.close();
					break;

				case OnScrollListener.SCROLL_STATE_IDLE:
					break;
				}
			}
		});

		mSend.setOnClickListener(this);
		mSmile.setOnClickListener(this);

		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// The height shrinks when the keyboard appears, which sends toXiao. The height
				// grows when it goes away, which sends dimess_input.
				if (oldh > h) {
					mHandler.sendEmptyMessage(toXiao);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(dimess_input);
				}
			}
		});
	}

	// 来一条新消息的通知
	MessageReceiver messageReceiver = new MessageReceiver();

	public void unregisterNotificationReceiver() {
		unregisterReceiver(messageReceiver);

	}

	/**
	 * Each broadcast re-reads the timeline message count and redraws the header.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mUpdates = PushMessage.getTimelineMessageCount(context, 0);
			mAdapter.initHeader();
		}
	}

	/**
	 * Deletes a feed on the server. The current feed is captured when the call starts. On success
	 * it is removed by object through removeCurrent. A second removal uses a new SchoolFeed
	 * carrying only the id, which matches only if SchoolFeed.equals compares ids.
	 */
	private void removeMyFeed(final int feedId) {
		mProgress.setVisibility(View.VISIBLE);
		final SchoolFeed currentAnswer = getCurrentAnswer();
		RequestParams param = new RequestParams();

		param.put("feedId", String.valueOf(feedId));
		RestClient.get(getApplicationContext(), mUrl_del_feed, param, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					Api.api_basic api = Api.get_11_8(content);
					if (api.result == 1) {
						Toast.makeText(getApplicationContext(),api.msg, Toast.LENGTH_SHORT).show();
						mAdapter.removeCurrent(currentAnswer);
						SchoolFeed sf = new SchoolFeed();
						sf.setId(feedId);
						mList.remove(sf);
					} else if (api.result == -1) {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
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
	 * Deletes a reply (replyType 0) or a like (replyType 1) by its replyId. On success it removes
	 * the item from the matching list of the feed captured at call time, then redraws that row.
	 * The removal uses a new SchoolFeedBack carrying only replyId, so it matches only if
	 * SchoolFeedBack.equals compares reply ids.
	 */
	private void removeMyFeedBack(final int replyId, final int replyType) {
		mProgress.setVisibility(View.VISIBLE);
		final SchoolFeed currentAnswer = getCurrentAnswer();
		RequestParams param = new RequestParams();
		param.put("replyId", String.valueOf(replyId));
		RestClient.get(getApplicationContext(), mUrl_del_feedback, param, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					Api.api_basic api = Api.get_11_7(content);
					if (api.result == 1) {
						List<SchoolFeedBack> toDele;
						if(replyType == 0){
							 toDele = currentAnswer.getReplys();
						}else{
							 toDele = currentAnswer.getZans();
						}
						SchoolFeedBack sfb = new SchoolFeedBack();
						sfb.setReplyId(replyId);
						toDele.remove(sfb);
						Toast.makeText(getApplicationContext(),api.msg, Toast.LENGTH_SHORT).show();
						mAdapter.updateUIByAnswer(currentAnswer);
					} else if (api.result == -1) {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			public void onFinish(){
				mProgress.setVisibility(View.GONE);
				
			};
		});
	}

	/**
	 * Keeps mList in step with background uploads. A draft row is recognised by a feed id equal to
	 * the hashCode of its upload key. Start puts a converted draft at the top. An error tags the
	 * draft so that the resend control appears. Completion replaces the draft with the server's
	 * feed.
	 */
	private final AbstractSendServiceReceiver uploadReceiver = new AbstractSendServiceReceiver() {

		@Override
		public void onCompleted(Api.api_basic api,
				RequestParamsToFile requestParamsToFile) {
			int index = -1;
			for (int i = 0; i < mList.size(); i++) {
				SchoolFeed sf = mList.get(i);
				if (sf.getId() == requestParamsToFile.getKey().hashCode()) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mList.remove(index);
			}

			// The completed upload's result must be a schoolFeedAdd; any other type makes this
			// cast throw ClassCastException. Its feed gets the current user attached before it
			// goes to the top of the list.
			Api.schoolFeedAdd sfa = (Api.schoolFeedAdd) api;
			sfa.schoolfeed.setUser(mUser);
			mList.add(0, sfa.schoolfeed);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onError(String uploadId, Exception exception,
				RequestParamsToFile requestParamsToFile) {
			for (int i = 0; i < mList.size(); i++) {
				SchoolFeed sf = mList.get(i);
				if (sf.getId() == requestParamsToFile.getKey().hashCode()) {
					// The tag makes dealwithResend show the resend control when the tagged file's
					// status is 0.
					sf.setTag(requestParamsToFile);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onProgress(String uploadId, int progress, RequestParamsToFile requestParamsToFile) {

		}

		@Override
		public void onStart(String uploadId,
				RequestParamsToFile mRequestParamsToFile) {

			// An older entry for the same upload is removed first, so a restarted upload does not
			// leave two rows.
			int index = -1;
			for (int i = 0; i < mList.size(); i++) {
				SchoolFeed sf = mList.get(i);
				if (sf.getId() == mRequestParamsToFile.getKey().hashCode()) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				mList.remove(index);
			}
			SchoolFeed sfa = DraftManager.convert(mRequestParamsToFile, mUser);
			mList.add(0, sfa);
			mAdapter.notifyDataSetChanged();

		}

	};

}

/*
 * Shows a feed of neighbour reviews for one category, loaded page by page from the server, and
 * lets the user like, reply to and delete feeds and replies. getData fetches a page into mApi, and
 * mHandler's after_getData case copies it into mList, which thisAdapter shows under a header row.
 * Feed and reply actions record the tapped feed in mCurrentAnswerIndex first; the request methods
 * then read it back through getCurrentAnswer. Local drafts from DraftManager are merged into mList
 * on every adapter refresh, and uploadReceiver swaps draft rows as their background sends start,
 * finish or fail. onCreate must set myav and mUser before onActivityCreated calls uiLogic to build
 * the adapter, since everything after that uses both.
 */
package cn.melraro.nb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import cn.melraro.lib.view.ResizeLayout.OnResizeListener;
import cn.melraro.lib.view.XListView;
import cn.melraro.lib.view.XListView.IXListViewListener;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.custominterface.NoLineClickSpan;
import cn.melraro.nb.custominterface.NoLineClickSpan.onNickClickListener;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.NewAnswer;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.SchoolFeedBack;
import cn.melraro.nb.data.SchoolFeedPic;
import cn.melraro.nb.data.SchoolFeedTag;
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
import com.actionbarsherlock.view.MenuInflater;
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

import roboguice.inject.InjectView;

/**
 * Pull-to-refresh and load-more from XListView arrive through onRefresh and onLoadMore. onClick
 * routes the input bar's buttons by comparing the clicked view. The list is given its own scroll
 * listener in uiLogic, so the scroll callbacks on this class do nothing.
 */
public class NextDoorFragment
		extends RoboSherlockFragment implements IXListViewListener, OnScrollListener, OnClickListener {
	public static final String		PARAM								= "参数";

	private static final String		TAG									= "NextDoorFragment";

	private static final String		anonynmousArgs						= "ONLAY_NI";

	/**
	 * Preference key in the "cache" file. Each refresh stores the whole first-page response here
	 * as JSON, and onActivityCreated reads it back so rows show before the network answers.
	 */
	private static final String		SCHOOLGROUP_TIMELINE_CACHE_KEY		= "schoolgroup_timeline";
	/**
	 * Set in onCreate. It supplies the category id for catid and runs the publish flow started
	 * from the action bar's share button.
	 */
	private ContentProductionManager mManagerContentProduction;

	/**
	 * Views injected from the fragment layout; their listeners are attached in uiLogic, not here.
	 */
	@InjectView(R.id.add)
	ImageButton						mAdd;
	@InjectView(R.id.chatting_content_et)
	EditText						mEditText;

	@InjectView(R.id.send)
	Button							mSend;

	@InjectView(R.id.chatting_smiley_btn)
	ImageButton						mSmile;

	/**
	 * Reply input bar. show_input opens it; a successful reply or a touch scroll on the list
	 * closes it and hides the keyboard.
	 */
	@InjectView(R.id.aboutinput)
	LinearLayout					mInputPanel;
	private InputMethodManager		mInputManager;

	private EmotionProvider			mEmojiResProvider;

	/**
	 * Feed index i is adapter position i + 1, because row 0 is the header. test, removeCurrent and
	 * updateUIByAnswer also count one view before the adapter's rows, so they take the list
	 * position as i + 2.
	 */
	@InjectView(R.id.listView1)
	XListView						mListView;

	@InjectView(R.id.progressBar1)
	ProgressBar						mProgress;

	@InjectView(R.id.operatePanel)
	SlidingDrawer					mOperate;

	@InjectView(R.id.imageView2)
	SmartImageView					mPreview;
	/**
	 * Built in onCreate: list pictures and avatars get placeholders, while the header background
	 * has none and stays empty until it loads.
	 */
	DisplayImageOptions				mOptionsForHeader, mOptionsForHeaderBg, mOptionsForList;

	/**
	 * Inflated into mEmotionPanel only on the first smiley tap. Until then mEmotionPanel is null,
	 * so each use checks it first.
	 */
	@InjectView(R.id.stub_emotion_panel)
	ViewStub						mViewStub;
	private EmotionPanel			mEmotionPanel;

	@InjectView(R.id.fav)
	ImageView						mfav;

	private Vibrator				mVibrator;

	private TextView				mTitle;
	/**
	 * Paths relative to the server, passed to RestClient.get: the feed page, adding a reply or
	 * like, deleting a reply or like, and deleting a feed.
	 */
	private String					mUrl				= "/qinqin/NextDoorFeedGet";
	private String					mUrl_reply			= "/qinqin/schoolFeedReplyAdd";
	private String					mUrl_del_feedback	= "/qinqin/schoolFeedReplyDel";
	private String					mUrl_del_feed		= "/qinqin/schoolFeedDel";
	private int						mPageSize			= 10;
	/**
	 * Paging cursor sent as sortTime. 0 asks for the newest page; after each network load onLoad
	 * copies mApi.sortTime here so the next more() continues from that point.
	 */
	private long					mSortTime			= 0;
	/**
	 * True while the pending load should replace mList and the cache instead of appending. onLoad
	 * sets it back to false, so after_getData must read it before onLoad runs.
	 */
	private boolean					mRefresh			= false;

	private String					mLastRefreshTime	= "";
	/**
	 * onLoadMore only requests a page while this is true; refresh and refreshWith set it back to
	 * true.
	 */
	private boolean					mHasNextPage		= true;

	/**
	 * Feeds shown below the header. Draft feeds are also merged in at the front by
	 * thisAdapter.notifyDataSetChanged, so this is not purely server data.
	 */
	private List<SchoolFeed>		mList				= new ArrayList<SchoolFeed>();
	/**
	 * Unread timeline message count from PushMessage. The header shows a tip when it is above 0.
	 * It is read again in onCreate, in onResume and on each MessageReceiver broadcast.
	 */
	private int						mUpdates			= 0;

	/**
	 * Last parsed feed response, from the network or the cache. after_getData, initHeader and
	 * onLoad read it, so getData must assign it before posting after_getData.
	 */
	private Api.NextDoorFeedGet		mApi;
	/**
	 * Created in uiLogic; onResume, both receivers and every request callback assume it already
	 * exists.
	 */
	private thisAdapter				mAdapter;

	/**
	 * 邻居点评分类，提问分类
	 */
	private SchoolFeedTag			mCat;
	/**
	 * Index in mList of the feed the user last acted on, or -1 for none. Each like, reply or
	 * delete handler sets it just before calling the request method, which reads it through
	 * getCurrentAnswer.
	 */
	private int						mCurrentAnswerIndex	= -1;
	private School					mCurrentSchool;
	/**
	 * User being replied to; null means the reply goes to the feed itself. It is sent as
	 * beUserName, an empty string when null, and is cleared in the reply request's onFinish.
	 */
	private User					mBeUser;
	/**
	 * Confirmation dialogs for deleting one's own reply (mAlertDialog) and one's own feed
	 * (mAlertDialog2).
	 */
	private AlertDialog				mAlertDialog		= null, mAlertDialog2 = null;

	/**
	 * Registered in onActivityCreated and unregistered in onDestroyView, so it only updates the
	 * header while the view exists.
	 */
	MessageReceiver					messageReceiver		= new MessageReceiver();

	/**
	 * mHandler message codes; only the fact that they differ matters.
	 */
	protected static final int		after_getData		= 101;
	private final static int		show_emotion_panel	= 100;
	private final static int		show_input			= 0;
	protected static final int		toXiao				= 200;
	protected static final int		dimess_input		= 10;
	private static final int		after_send_success	= 102480;

	/**
	 * Host activity captured in onCreate and used as the context for requests, dialogs and intents
	 * throughout.
	 */
	private Activity				myav;

	/**
	 * Emoji taps go first to handleDel; only when it returns false is the emoji's custom format
	 * turned into a spannable and appended to the input field.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {

		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View v) {
			if (handleDel(emoji, mEditText) == false) {
				// 手机此时要使用的格式。
				SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(emoji.getCustomFormat(),
						myav.getApplicationContext());
				mEditText.append(ssb);
			}

		}
	};

	/**
	 * Follows background sends of draft feeds. A list row belongs to a draft when its id equals
	 * model.getKey().hashCode(). Registered in onResume and unregistered in onDestroy.
	 */
	private final AbstractSendServiceReceiver	uploadReceiver				= new AbstractSendServiceReceiver() {
																					@Override
																					public void onProgress(String uploadId, int progress, RequestParamsToFile model) {
																					}

																					@Override
																					public void onStart(
																							String uploadId,
																							RequestParamsToFile model) {
																						// Linear search that stops at the first match, so at
																						// most one old row for this draft is removed before
																						// the converted draft goes in at the top.
																						int index = -1;
																						for (int i = 0; i < mList.size(); i++) {
																							SchoolFeed sf = mList.get(i);
																							if (sf.getId() == model.getKey().hashCode()) {
																								index = i;
																								break;
																							}
																						}
																						if (index != -1) {
																							mList.remove(index);
																						}
																						SchoolFeed sfa = DraftManager.convert(model, mUser);
																						mList.add(0, sfa);
																						mAdapter.notifyDataSetChanged();
																					}

																					@Override
																					public void onCompleted(
																							Api.api_basic api,
																							RequestParamsToFile model) {
																						// The finished draft's row is replaced by the feed
																						// the server returned, with mUser attached as its
																						// author, placed at the top.
																						int index = -1;
																						for (int i = 0; i < mList.size(); i++) {
																							SchoolFeed sf = mList.get(i);
																							if (sf.getId() == model.getKey().hashCode()) {
																								index = i;
																								break;
																							}
																						}
																						if (index != -1) {
																							mList.remove(index);
																						}
																						// The cast requires the finished request to be a
																						// feed add; any other api type throws
																						// ClassCastException here.
																						Api.schoolFeedAdd sfa = (Api.schoolFeedAdd) api;
																						sfa.schoolfeed.setUser(mUser);
																						mList.add(0, sfa.schoolfeed);
																						mAdapter.notifyDataSetChanged();
																					}

																					@Override
																					public void onError(
																							String uploadId,
																							Exception serviceException,
																							RequestParamsToFile model) {
																						// A failed send keeps its row and only attaches the
																						// model as the row's tag, so dealwithResend can read
																						// its status and offer a resend.
																						for (int i = 0; i < mList.size(); i++) {
																							SchoolFeed sf = mList.get(i);
																							if (sf.getId() == model.getKey().hashCode()) {
																								sf.setTag(model);
																								break;
																							}
																						}
																						mAdapter.notifyDataSetChanged();
																					}
																				};
	/**
	 * Starts as "11" but onCreate replaces it with the id for the CT_dianping content type. It is
	 * sent with every page request and passed to SendTimelineActivity.
	 */
	private String								catid						= "11";

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * fragment. Network callbacks and click handlers post here so that list and view changes run
	 * in order.
	 */
	Handler										mHandler					= new Handler() {
																					@Override
																					public void handleMessage(Message msg) {
																						int what = msg.what;
																						switch (what) {
																						// On a refresh the old rows are dropped, the raw
																						// response is cached and mCat is updated before the
																						// new page is appended. Then the adapter merges
																						// drafts, the header is rebound, and onLoad advances
																						// the paging cursor.
																						case after_getData:
																							if (mApi != null) {
																								if (isRefresh()) {
																									mList.clear();
																									// Dates are written as yyyy-MM-dd HH:mm:ss text in
																									// the cached JSON, which onActivityCreated parses
																									// back with Api.get_NextDoorFeedGet.
																									Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
																									String json = gson.toJson(mApi);
																									Config.getEditor(myav, "cache").putString(SCHOOLGROUP_TIMELINE_CACHE_KEY, json)
																											.commit();
																									mCat = mApi.tag;
																								}
																								mList.addAll(mApi.schoolFeeds);
																								mAdapter.notifyDataSetChanged();
																								mAdapter.initHeader();
																								onLoad(false);
																							}
																							break;
																						case show_emotion_panel:
																							if (mEmotionPanel != null) {
																								mEmotionPanel.setVisibility(View.VISIBLE);
																							}
																							break;
																						// The hint names the user being replied to, taken
																						// from mBeUser. Focus and the keyboard are posted so
																						// they run after the input bar has become visible.
																						case show_input:	// 显示键盘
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
																							// 让mEditText获取焦点并把键盘弹出来
																							mEditText.post(new Runnable() {
																								@Override
																								public void run() {
																									mEditText.performClick();
																									mEditText.requestFocus();
																									mInputManager.showSoftInput(mEditText, 0);
																								}
																							});
																							break;
																						// Sent when the resize layout gets shorter, which is
																						// when the keyboard opens. The emoji panel is hidden
																						// and test scrolls the active feed above the
																						// keyboard.
																						case toXiao:
																							if (mEmotionPanel != null) {
																								mEmotionPanel.setVisibility(View.GONE);
																							}
																							test();
																							break;
																						case dimess_input:
																							
																							break;
																						case after_send_success:
																							
																							mInputPanel.setVisibility(View.GONE);
																							break;

																						}
																					}
																				};

	private View								mOperatePanel;

	int											position	= 0;
	int											fromTop		= 0;

	private int									mAnonymousArgs	= 1; // 0 匿名开，1，匿名关，默认为匿名关

	/**
	 * After 20 ms, so the resized list has been laid out, builds a fresh view for adapter position
	 * mCurrentAnswerIndex + 1 and measures it unconstrained. It then puts list position
	 * mCurrentAnswerIndex + 2 at top offset listHeight − (rowHeight + divider), which aligns the
	 * row's bottom with the list's bottom. Example: list 800 px, row 200 px, divider 2 px gives an
	 * offset of 598. With the index at -1 it measures the header and selects position 1.
	 */
	private void test() {
		mListView.postDelayed(new Runnable() {
			public void run() {
				int mListViewH = mListView.getHeight();
				View itemView = mAdapter.getView(mCurrentAnswerIndex + 1, null, mListView);
				itemView.measure(0, 0);
				int mItemHeight = itemView.getMeasuredHeight() + mListView.getDividerHeight();

				mListView.setSelectionFromTop((mCurrentAnswerIndex + 2), mListViewH - mItemHeight);
			};
		}, 20);
	}

	/**
	 * Row 0 is the header view and rows 1..n are mList feeds. getView tells them apart by the type
	 * getItem returns. It must be built after onCreate, because its field initializers read
	 * resources through myav.
	 */
	class thisAdapter extends BaseAdapter {
		private int				height, dimensionPixelSize;
		String					url		= "/qinqin/answerGradeUpdate";
		private LayoutInflater	mInflater;
		private View			mHeader;
		/**
		 * Pixel size from ts_0, passed to EmotionProvider.toHtml when feed text is rendered.
		 */
		private int				size	= (int) myav.getApplicationContext().getResources().getDimensionPixelOffset(R.dimen.ts_0);
		private int				width	= (int) (myav.getApplicationContext().getResources().getDisplayMetrics().widthPixels);
		private int				color;

		public thisAdapter() {
			mInflater = LayoutInflater.from(NextDoorFragment.this.myav.getApplicationContext());
			mHeader = mInflater.inflate(R.layout.sns_header_item, null);
			dimensionPixelSize = (int) getResources().getDimension(R.dimen.ts_4);
			color = getResources().getColor(R.color.black);
			initHeader();
		}

		/**
		 * Before notifying, fetches the current user's drafts, removes any entry in mList that
		 * equals one of them, then inserts all drafts at index 0. Drafts therefore always sit
		 * above server feeds, and repeated calls do not duplicate them as long as
		 * SchoolFeed.equals matches them. When the fragment is detached the merge is skipped and
		 * only the notification runs.
		 */
		@Override
		public void			notifyDataSetChanged(){
			if(getActivity() != null) {
				List<SchoolFeed> draftList = DraftManager.getDraftList(getActivity().getApplicationContext(), mUser);
				if(draftList != null && draftList.size() > 0) {
					// 去重复
					for (int i = 0; i < draftList.size(); i++) {
						SchoolFeed draft = draftList.get(i);
						if (mList.contains(draft)) {
							mList.remove(draft);
						}
					}
					mList.addAll(0,draftList);
				}
			}
				super.notifyDataSetChanged();
		}

		public void			removeCurrent(SchoolFeed currentAnswer){
			// Removes only the on-screen child view and leaves mList unchanged; callers remove the
			// feed from mList afterwards. The child index uses the same +2 offset, minus the first
			// visible position. For mList index 2 with first visible position 1, that is child 3.
			// A feed that is not found or not on screen has no child to remove.
			int i = mList.indexOf(currentAnswer);
			int index = i + 1;
			int visiblePosition = mListView.getFirstVisiblePosition();
			int child = index + 1 - visiblePosition;
			if (i >= 0 && child >= 0 && child < mListView.getChildCount()) {
				mListView.removeViews(child, 1);
			}
		}

		/**
		 * Rebinds the single header view in place: category background, unread-message tip, the
		 * user's avatar and nickname with their clicks, and the banner for failed drafts. mCat
		 * falls back to mApi.tag when it has not been set yet.
		 */
		private void		initHeader(){
			User user = mUser;
			TextView name = (TextView) mHeader.findViewById(R.id.nickname_tv);
			TextView notify_tips = (TextView) mHeader.findViewById(R.id.sns_notify_tips);
			View notify_tips_panel = mHeader.findViewById(R.id.sns_notify_for_click);

			if (mCat == null && mApi != null) {
				mCat = mApi.tag;
			}

			if (mCat != null) {
				ImageView mSns_back_ll = (ImageView) mHeader.findViewById(R.id.sns_back_ll);

				mImageLoader.displayImage(mCat.bgimg, mSns_back_ll, mOptionsForHeaderBg);

			}

			// The tip opens SchoolFeedsActivity and resets the stored timeline message count;
			// mUpdates itself is updated on the next read.
			if (mUpdates > 0) {
				notify_tips.setText(mUpdates + "条消息");
				notify_tips_panel.setVisibility(View.VISIBLE);
				notify_tips_panel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setClass(myav.getApplicationContext(), SchoolFeedsActivity.class);
						startActivity(intent);
						PushMessage.resetTimelineMessageCount(myav.getApplicationContext(), 0);
					}
				});
			} else {
				notify_tips_panel.setVisibility(View.GONE);
			}

			ImageView avatar = (ImageView) mHeader.findViewById(R.id.avatar_iv);
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra(UserFeedsActivity.PARAM, user);
					tent.setClass(myav, UserFeedsActivity.class);
					startActivity(tent);
				}
			});

			name.setText(user.getNickName());
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent();
					tent.putExtra(UserFeedsActivity.PARAM, user);
					tent.setClass(myav, UserFeedsActivity.class);
					startActivity(tent);

				}
			});

			String headPic = mUser.getHeadPic();
			headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, myav.getApplicationContext());
			mImageLoader.displayImage(headPic, avatar, mOptionsForHeader);

			LinearLayout errorList = (LinearLayout) mHeader.findViewById(R.id.sns_error_list);
			if(getActivity() != null) {
				List<SchoolFeed> draftList = DraftManager.getDraftList(getActivity().getApplicationContext(), mUser);
				if(draftList != null && draftList.size() > 0) {
					// The banner appears only when some local draft has status 0. When drafts
					// exist but none failed, the banner's visibility is left as it was.
					boolean hasOneFail = false;
					for (int i = 0; i < draftList.size(); i++) {
						SchoolFeed sf = draftList.get(i);
						if (sf.isLocalPackage()) {
							if (((RequestParamsToFile) sf.getTag()).getStatus() == 0) {
								hasOneFail = true;
								break;
							}
						}
					}
					if (hasOneFail) {
						// Snapshot of the draft count when the header was bound: more than one
						// opens the user's feed list, and exactly one opens its detail with
						// request code 213, whose deletion result comes back through
						// onActivityResult.
						final int size = draftList.size();
						errorList.setVisibility(View.VISIBLE);
						// The error layout is inflated only into an empty container, so repeated
						// initHeader calls do not stack copies.
						if (errorList.getChildCount() == 0) {
							mInflater.inflate(R.layout.header_error_list, errorList, true);
						}
						errorList.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (size > 1) {
									Intent tent = new Intent();
									tent.putExtra(UserFeedsActivity.PARAM, mUser);
									tent.setClass(getActivity().getApplicationContext(), UserFeedsActivity.class);
									startActivity(tent);
								} else if (size == 1) {
									Intent intent = new Intent();
									intent.setClass(getActivity(), SchoolFeedDetailActivity.class);
									SchoolFeed convert = DraftManager.convert((RequestParamsToFile) draftList.get(0).getTag(), mUser);
									intent.putExtra("feed_id", convert);
									intent.putExtra("feed_name", convert.getUser().getUserName());
									
									startActivityForResult(intent, 213);
								}
							}
						});

					}
					return;
				}else{
					errorList.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public int getCount() {
			// The extra row is the header, so an empty mList still shows one row.
			return mList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The String marker stands for the header; getView checks for a String to decide the
			// row is the header.
			return position == 0 ? "个人背景" : mList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object object = getItem(position);
			// The header always returns the same mHeader instance and ignores convertView, since
			// its content is bound by initHeader.
			if (object instanceof String) {
				view = mHeader;
			} else if (object instanceof SchoolFeed) {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.schoolgroup_item2, null);
					init(convertView, holder);
					convertView.setTag(holder);
				} else {
					// A recycled view without a ViewHolder tag, such as the header handed back by
					// the list, is not reused; a fresh feed row is inflated instead.
					Object tag = convertView.getTag();
					if (tag instanceof ViewHolder) {
						holder = (ViewHolder) tag;
					} else {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.schoolgroup_item2, null);
						init(convertView, holder);
						convertView.setTag(holder);
					}
				}
				if (holder != null) {
					SchoolFeed q = (SchoolFeed) getItem(position);
					handleSchoolFeedListItem(holder, q);
				}
				view = convertView;
			}

			return view;
		}

		/**
		 * Binds a feed row in a fixed order: delete button, like state, operation bar, picture,
		 * author, text, time, likes, replies, section visibility, import block and resend state. A
		 * feed or author that is null returns before anything is bound.
		 */
		private void handleSchoolFeedListItem(ViewHolder holder, SchoolFeed q) {
			if (q == null) {
				return;
			}
			User feedUser = q.getUser();

			if (feedUser == null) {
				return;
			}

			dealwithDelButton(holder, q);

			List<SchoolFeedBack> toDele = q.getZans();
			int zanReplyId = -1;

			boolean hasZan = false;

			// Finds whether the current user has liked this feed. With several matches, the last
			// match's reply id is kept for unliking.
			for (SchoolFeedBack sfb : toDele) {
				if (sfb.getUser().equals(mUser)) {
					hasZan = true;
					zanReplyId = sfb.getReplyId();
				}
			}

			final int replyId = zanReplyId;
			dealwithZanButton(holder, q, hasZan, replyId);

			dealwithOperationBar(holder, q);

			dealwithImages(holder, q);

			dealwithTitle(holder, q, feedUser);

			dealwithTextContent(holder, q);

			dealwithTime(holder, q);

			// The like-names line is cleared first, so a recycled row for a feed with no likes
			// does not keep the previous names.
			holder.mSchoolname.setText("");
			holder.mSchoolname.setMovementMethod(LinkMovementMethod.getInstance());
			holder.mSchoolname.setBackgroundResource(R.drawable.bg_up_item);

			List<SchoolFeedBack> zans = q.getZans();
			dealwithZanList(holder, zans);

			List<SchoolFeedBack> replies = q.getReplys();
			// Reply views are created anew on every bind, so the old ones are removed first.
			holder.mReplyPanel.removeAllViews();
			int size = replies.size();

			// The returned size is the number of replies actually shown, capped at 10, and
			// dealwithZanReply uses it for visibility.
			size = dealwithReplyList(holder, q, replies, size);

			dealwithZanReply(holder, zans, replies, size);

			dealwithImport(holder, q);

			dealwithResend(holder, q);

		}

		/**
		 * Only a draft tag with status 0 (failed) shows the resend bar and disables like and
		 * reply. Resending hands the draft back to DraftManager, then rebuilds the header and the
		 * list. A tag of another type leaves these views unchanged.
		 */
		private void dealwithResend(ViewHolder holder, SchoolFeed q) {
			if (q.getTag() != null) {
				Serializable tag = q.getTag();
				if (tag instanceof RequestParamsToFile) {
					RequestParamsToFile rFile = (RequestParamsToFile) tag;
					if (rFile.getStatus() == 0) {
						// 发送失败，显示重发
						holder.mResend.setVisibility(View.VISIBLE);
						holder.mLike.setEnabled(false);
						holder.mReplyPanel.setEnabled(false);
						holder.mResend.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (getActivity() != null) {
									DraftManager.reSend(getActivity().getApplicationContext(), rFile);
									mAdapter.initHeader();
									mAdapter.notifyDataSetChanged();
								}

							}
						});
					} else {
						holder.mResend.setVisibility(View.GONE);
						holder.mLike.setEnabled(true);
						holder.mReplyPanel.setEnabled(true);
					}
				}
			} else {
				holder.mResend.setVisibility(View.GONE);
				holder.mLike.setEnabled(true);
				holder.mReplyPanel.setEnabled(true);
			}
		}

		/**
		 * Shows relative time from TimeUtils.calTimeBefore; a null add time leaves the text view
		 * as it was.
		 */
		private void dealwithTime(ViewHolder holder, SchoolFeed q) {
			Date addTime = q.getAddTime();
			if (addTime != null) {
				String cTime = addTime != null ? TimeUtils.calTimeBefore(addTime.getTime()) : "";
				holder.mTime.setText(cTime);
			}
		}

		/**
		 * Renders emoji codes in the content through EmotionProvider and allows long-press copying
		 * of the raw text. Empty content hides the view.
		 */
		private void dealwithTextContent(ViewHolder holder, SchoolFeed q) {
			String contentText = q.getContent();
			holder.mAnswerContent.setMovementMethod(LinkMovementMethod.getInstance());
			if (!TextUtils.isEmpty(contentText)) {
				holder.mAnswerContent
						.setText(EmotionProvider.toHtml(contentText, getSherlockActivity(), holder.mAnswerContent, size));
				holder.mAnswerContent.setOnLongClickListener(TDialog.getHandleLongclickCopyListener(((BaseActivity) myav),
						holder.mAnswerContent, contentText));
				holder.mAnswerContent.setVisibility(View.VISIBLE);
			} else {
				holder.mAnswerContent.setVisibility(View.GONE);
			}
		}

		/**
		 * An anonymous feed (getAnonymous() == 1) shows the anonymous avatar, hides sex and school
		 * info, and removes the avatar click. Otherwise sex 0 shows ♀ in the female colour, 1
		 * shows ♂ in the male colour, other values show empty text, and info reads school then
		 * dorm with a space between.
		 */
		private void dealwithTitle(ViewHolder holder, SchoolFeed q, final User feedUser) {
			holder.mTitleView.setUser(feedUser, myav);
			if (q.getAnonymous() != 1) {
				String birthDay = feedUser.getBirthDay();

				StringBuilder sexBuilder = new StringBuilder();
				if (feedUser.getSex() == 0) {
					sexBuilder.append("♀");
					holder.mSex.setTextColor(getResources().getColor(R.color.female));
				} else if (feedUser.getSex() == 1) {
					sexBuilder.append("♂");
					holder.mSex.setTextColor(getResources().getColor(R.color.male));
				}
				if (!TextUtils.isEmpty(birthDay)) {

				}
				holder.mSex.setText(sexBuilder.toString());
				holder.mInfo.setText(q.getUser().getSchool() + " " + q.getUser().getDorm());

				holder.mAvatar.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent tent = new Intent();
						tent.putExtra(UserFeedsActivity.PARAM, feedUser);
						tent.setClass(myav, UserFeedsActivity.class);
						startActivity(tent);
					}
				});

				holder.mAvatar.setImageBitmap(null);
				holder.mAvatar.setBackgroundResource(R.drawable.mini_avatar_shadow);
				String headPic = feedUser.getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, myav.getApplicationContext());
				mImageLoader.displayImage(headPic, holder.mAvatar, mOptionsForHeader);

				TextView mName = holder.mTitleView.getNickNameView();
				mName.setText(feedUser.getNickName());
				mName.setTextColor(getResources().getColor(R.color.skill_header));
				holder.mSex.setVisibility(View.VISIBLE);
				holder.mInfo.setVisibility(View.VISIBLE);
			} else {
				holder.mTitleView.setNiming(true);
				holder.mAvatar.setImageBitmap(null);
				holder.mAvatar.setBackgroundResource(R.drawable.ic_niming_avator);
				holder.mAvatar.setOnClickListener(null);
				holder.mSex.setVisibility(View.GONE);
				holder.mInfo.setVisibility(View.GONE);
			}
		}

		/**
		 * Only the first picture is shown. A local thumbnail found through QFile.getPathByKey is
		 * preferred and decoded with the arguments 100, 100; otherwise the image loads from
		 * picHost + picName. An empty name with a non-empty host leaves the picture's visibility
		 * unchanged.
		 */
		private void dealwithImages(ViewHolder holder, SchoolFeed q) {
			if (q.getPics() != null && q.getPics().size() > 0) {
				final SchoolFeedPic schoolFeedPic = q.getPics().get(0);
				if (!TextUtils.isEmpty(schoolFeedPic.getPicHost()) || !TextUtils.isEmpty(schoolFeedPic.getPicName())) {
					if (!TextUtils.isEmpty(schoolFeedPic.getPicName())) {
						holder.mPic.setVisibility(View.VISIBLE);
						String thumpath = QFile.getPathByKey(schoolFeedPic.getPicName(), false);
						File file = new File(thumpath);
						if (file.exists()) {
							Bitmap bitmapByPath = BitmapUtlis.getBitmapFromFileWithWidth(getActivity(), thumpath, 100, 100);
							holder.mPic.setImageBitmap(bitmapByPath);
						} else {
							if (!TextUtils.isEmpty(schoolFeedPic.getPicHost())) {
								String url = schoolFeedPic.getPicHost() + schoolFeedPic.getPicName();
								url = RestClient.getImgUrl(url, 1, -1, -1, -1, myav);
								mImageLoader.displayImage(url, holder.mPic, mOptionsForList);
							}
						}
						holder.mPic.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(myav.getApplicationContext(), ImageViewActivity.class);
								intent.putExtra("imgkey", schoolFeedPic.getPicName());
								startActivity(intent);
							}
						});
					}
				} else {
					holder.mPic.setVisibility(View.GONE);
				}
			} else {
				holder.mPic.setVisibility(View.GONE);
			}
		}

		/**
		 * The comment button clears mBeUser, so the reply goes to the feed itself, records the
		 * feed index and opens the input. The owner of an anonymous feed is warned that replies
		 * are not anonymous. The operation panel opens only when handleAuth returns true, and
		 * opening it closes whichever panel was open before.
		 */
		private void dealwithOperationBar(final ViewHolder holder, final SchoolFeed q) {
			holder.mOperationPanel.setEnabled(true);
			holder.mComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mUser.equals(q.getUser()) && q.getAnonymous() == 1) {
						Toast.makeText(myav.getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份", Toast.LENGTH_LONG).show();
					}
					mBeUser = null;
					int i = mList.indexOf(q);
					mCurrentAnswerIndex = i;
					mHandler.sendEmptyMessage(show_input);
				}
			});
			holder.mOperationPanel.setVisibility(View.GONE);
			holder.mOperation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 需要授权才能展开操作栏
					try {
						if(((BaseActivity) getActivity()).handleAuth()) {
							int visible = holder.mOperationPanel.getVisibility();
							if(visible == View.VISIBLE) {
								visible = View.GONE;
							} else {
								visible = View.VISIBLE;
								if(mOperatePanel != null) {
									mOperatePanel.setVisibility(View.GONE);
								}
								mOperatePanel = holder.mOperationPanel;
							}
							holder.mOperationPanel.setVisibility(visible);
						}
					} catch (Exception e) {
					
					}
				

				}
			});
		}

		/**
		 * A feed already liked unlikes through removeMyFeedBack with type 1 and the saved reply
		 * id. Otherwise getData posts a type-1 reply with empty content, which is how a like is
		 * added.
		 */
		private void dealwithZanButton(final ViewHolder holder, final SchoolFeed q, boolean hasZan, final int replyId) {
			if (hasZan) {

				holder.mLikeTips.setText("已赞");
				holder.mLike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						holder.mOperationPanel.setVisibility(View.GONE);
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						removeMyFeedBack(replyId, 1);
					}
				});
			} else {
				holder.mLikeTips.setText("赞");
				holder.mLike.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						holder.mOperationPanel.setVisibility(View.GONE);
						int i = mList.indexOf(q);
						mCurrentAnswerIndex = i;
						getData("", 1);
					}
				});
			}
		}

		/**
		 * Only the author of a feed sees the delete button. In the dialog the negative-slot
		 * button, labelled 确认, deletes, and the positive-slot button, labelled 取消, only closes.
		 */
		private void dealwithDelButton(final ViewHolder holder, final SchoolFeed q) {
			if (q.getUser().equals(mUser)) {
				holder.mDel.setVisibility(View.VISIBLE);
				holder.mDel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mAlertDialog2 = new AlertDialog.Builder(myav).setTitle("提示").setMessage("确认删除嘛？")
								.setNegativeButton("确认", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										int i = mList.indexOf(q);
										mCurrentAnswerIndex = i;
										removeMyFeed(q.getId());
									}
								}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								}).create(); // 创建对话框
						mAlertDialog2.show(); // 显示对话框
					}
				});
			} else {
				holder.mDel.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds one line of liker nicknames, each followed by a space, with a clickable span over
		 * each name. "from" tracks the running offset. Example: "Ann", "Bo" gives "Ann Bo " with
		 * spans [0,3) and [4,6).
		 */
		private void dealwithZanList(ViewHolder holder, List<SchoolFeedBack> zans) {
			if (zans != null && zans.size() > 0) {
				SpannableStringBuilder header = new SpannableStringBuilder();
				int from = 0;
				for (int i = 0; i < zans.size(); i++) {
					final SchoolFeedBack nar = zans.get(i);
					String nickName = nar.getUser().getNickName();
					header.append(nickName).append(" ");
					int start, end;
					start = from;
					end = from + nickName.length();
					header.setSpan(
							new NoLineClickSpan(NextDoorFragment.this.myav.getApplicationContext(), new onNickClickListener() {

								public void onNickClick() {
									Intent tent = new Intent();
									tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
									tent.setClass(myav.getApplicationContext(), UserFeedsActivity.class);
									startActivity(tent);
								}
							}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					from += nickName.length() + 1;
				}
				holder.mSchoolname.setText(header);
			}
		}

		/**
		 * Shows at most 10 replies. More than that adds a link with the remaining count that opens
		 * the feed's detail screen: 13 replies show 10 and a count of 3, and the method returns
		 * 10.
		 */
		private int dealwithReplyList(ViewHolder holder, final SchoolFeed q, List<SchoolFeedBack> replies, int size) {
			if (replies != null && size > 0) {
				if (size > 10) {
					final SchoolFeed feed = q;
					holder.mMoreReply.setVisibility(View.VISIBLE);
					holder.mMoreReply.setText("查看更多" + (size - 10) + "条回复>>");
					holder.mMoreReplyPanel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(myav, SchoolFeedDetailActivity.class);
							intent.putExtra("feed_id", feed);
							intent.putExtra("feed_name", feed.getUser().getUserName());
							startActivity(intent);
						}
					});
					size = 10;
				} else {
					holder.mMoreReply.setVisibility(View.GONE);
					holder.mMoreReplyPanel.setOnClickListener(null);
				}
				for (int i = 0; i < size; i++) {

					final PatchedTextView replyView = new PatchedTextView(NextDoorFragment.this.myav.getApplicationContext());
					final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					replyView.setLayoutParams(lp);
					replyView.setBackgroundResource(R.drawable.bg_up_item);
					replyView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					replyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimensionPixelSize);
					replyView.setTextColor(color);
					replyView.setMovementMethod(LinkMovementMethod.getInstance());
					final SchoolFeedBack nar = replies.get(i);
					SpannableStringBuilder header = new SpannableStringBuilder();
					String fromName = nar.getUser().getNickName();

					// A reply to someone reads from 回复 to ": ". The second span starts two
					// characters after the sender's name to skip the two characters of 回复.
					// Example: "Ann", "Bo" gives "Ann回复Bo: ", length 9, with spans [0,3) and
					// [5,9).
					if (nar.getBeUser() != null) {
						String beName = nar.getBeUser().getNickName();
						String headText = fromName + "回复" + beName + ": ";
						header.append(headText);
						int fromNameEnd = fromName.length();
						header.setSpan(
								new NoLineClickSpan(NextDoorFragment.this.myav.getApplicationContext(), new onNickClickListener() {
									@Override
									public void onNickClick() {
										Intent tent = new Intent();
										tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
										tent.setClass(myav.getApplicationContext(), UserFeedsActivity.class);
										startActivity(tent);
									}

								}), 0, fromNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						header.setSpan(
								new NoLineClickSpan(NextDoorFragment.this.myav.getApplicationContext(), new onNickClickListener() {

									@Override
									public void onNickClick() {
										Intent tent = new Intent();
										tent.putExtra(UserFeedsActivity.PARAM, nar.getBeUser());
										tent.setClass(myav.getApplicationContext(), UserFeedsActivity.class);
										startActivity(tent);
									}

								}), fromNameEnd + 2, headText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						String headText = fromName + ": ";
						header.append(headText);
						header.setSpan(
								new NoLineClickSpan(NextDoorFragment.this.myav.getApplicationContext(), new onNickClickListener() {

									@Override
									public void onNickClick() {
										Intent tent = new Intent();
										tent.putExtra(UserFeedsActivity.PARAM, nar.getUser());
										tent.setClass(myav.getApplicationContext(), UserFeedsActivity.class);
										startActivity(tent);
									}

								}), 0, headText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					String replyContent = nar.getReplyContent();
					// A reply whose content is null gets no text and no long-press copy, but its
					// view is still added.
					if (replyContent != null) {
						SpannableStringBuilder ssb = EmotionProvider.convetCustomFormatToHtml(replyContent,
								myav.getApplicationContext(), 45);
						header.append(ssb);
						replyView.setText(header);
						replyView.setOnLongClickListener(TDialog.getHandleLongclickCopyListener((BaseActivity) myav, replyView,
								replyContent));
					}
					holder.mReplyPanel.addView(replyView);
					replyView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A view carrying the handle_nick tag with exactly this string object
							// is ignored by the row click.
							if (v.getTag(R.id.handle_nick) != null && v.getTag(R.id.handle_nick).toString() == "已处理昵称问题") {
								return;
							}

							// Tapping one's own reply offers to delete it (type 0). Tapping
							// someone else's reply sets them as mBeUser and opens the input to
							// answer them.
							if (nar.getUser().equals(mUser)) {
								mAlertDialog = new AlertDialog.Builder(myav).setTitle("删除我的评论")
										.setNegativeButton("确认删除", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												int i = mList.indexOf(q);
												mCurrentAnswerIndex = i;
												removeMyFeedBack(nar.getReplyId(), 0);
											}
										}).setPositiveButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {

											}
										}).create(); // 创建对话框
								mAlertDialog.show(); // 显示对话框
							} else {
								if (mUser.equals(q.getUser()) && q.getAnonymous() == 1) {
									Toast.makeText(myav.getApplicationContext(), "回复不会匿名，请注意回复的内容，避免暴露身份", Toast.LENGTH_LONG)
											.show();
								}
								mBeUser = nar.getUser();
								int i = mList.indexOf(q);
								mCurrentAnswerIndex = i;
								mHandler.sendEmptyMessage(show_input);
							}
						}
					});
				}
			} else {
				holder.mMoreReply.setVisibility(View.GONE);
			}
			return size;
		}

		/**
		 * The reply area is hidden when there are neither likes nor replies. Otherwise each part
		 * is shown only when it has content, and the divider line appears only when both parts are
		 * present.
		 */
		private void dealwithZanReply(ViewHolder holder, List<SchoolFeedBack> zans, List<SchoolFeedBack> replies, int size) {
			boolean hasZans = zans != null && zans.size() > 0;
			boolean hasReplies = replies != null && size > 0;
			if (!hasZans && !hasReplies) {
				// 赞和回复区域
				holder.mReplyPanelRoot.setVisibility(View.GONE);
			} else {
				holder.mReplyPanelRoot.setVisibility(View.VISIBLE);
				if (hasZans) {
					holder.mSchoolname.setVisibility(View.VISIBLE);
				} else {
					holder.mSchoolname.setVisibility(View.GONE);
				}
				if (hasReplies) {
					holder.mReplyPanel.setVisibility(View.VISIBLE);
				} else {
					holder.mReplyPanel.setVisibility(View.GONE);
				}

				if (hasZans && hasReplies) {
					holder.mLine.setVisibility(View.VISIBLE);
				} else {
					holder.mLine.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * The import block appears only when the feed has an import URL; the title and picture are
		 * filled only when a title exists. Tapping it opens ActFlashPlay with the URL, the access
		 * token, the feed id and the source "nextdoor".
		 */
		private void dealwithImport(ViewHolder holder, final SchoolFeed q) {
			boolean hasZhuanzai = false;
			if (TextUtils.isEmpty(q.getImportUrl())) {
				holder.mimportPanel.setVisibility(View.GONE);
			} else {
				String importTitle = q.getImportTitle();
				if (!TextUtils.isEmpty(importTitle)) {
					holder.mtextViewimport.setText(importTitle);
					String picImport = q.getImportPicUrl();
					if (!TextUtils.isEmpty(picImport)) {
						picImport = RestClient.getImgUrl(picImport, 1, -1, -1, -1,
								myav.getApplicationContext());
						holder.mimageViewImport.setImageBitmap(null);
						mImageLoader.displayImage(picImport, holder.mimageViewImport);
					}
				} else {
					holder.mtextViewimport.setText("");
					holder.mimageViewImport.setImageBitmap(null);
				}
				holder.mimportPanel.setVisibility(View.VISIBLE);
				hasZhuanzai = !TextUtils.isEmpty(q.getImportUrl());
				if (hasZhuanzai) {
					holder.mimportPanel.setVisibility(View.VISIBLE);
					holder.mimportPanel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							String importUrl = q.getImportUrl();
							intent.putExtra("importUrl", importUrl);
							intent.putExtra("AccessToken", Config.getAccessToken(myav));
							intent.putExtra("feedid", q.getId());
							intent.putExtra("from", "nextdoor");
							intent.setClass(myav.getApplicationContext(), ActFlashPlay.class);
							startActivity(intent);
						}
					});
				} else {
					holder.mimportPanel.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Rebinds one feed's on-screen row in place, without rebuilding the whole list, using list
		 * child i + 2 minus the first visible position. An off-screen feed has no child, so
		 * nothing happens; its changed data appears the next time getView binds it.
		 */
		public void updateUIByAnswer(SchoolFeed newAnswer) {
			int i = mList.indexOf(newAnswer);
			int index = i + 1;
			int visiblePosition = mListView.getFirstVisiblePosition();
			View convertView = mListView.getChildAt(index + 1 - visiblePosition);
			ViewHolder holder = new ViewHolder();
			if (convertView != null) {
				init(convertView, holder);
				handleSchoolFeedListItem(holder, newAnswer);
			}
		}

		/**
		 * Looks up every row view into the holder; each dealwith method writes only through these
		 * references.
		 */
		private void init(View convertView, ViewHolder holder) {

			holder.mTitleView = (TitleView) convertView.findViewById(R.id.titleview);
			holder.mLine = convertView.findViewById(R.id.album_list_line);

			holder.mSex = (TextView) convertView.findViewById(R.id.sex);
			holder.mInfo = (TextView) convertView.findViewById(R.id.with_info_tv);

			holder.mSchoolname = (TextView) convertView.findViewById(R.id.album_liked_list_tv);
			holder.mDel = (TextView) convertView.findViewById(R.id.album_del);
			holder.mAnswerContent = (TextView) convertView.findViewById(R.id.desc_collapse_tv);
			holder.mTime = (TextView) convertView.findViewById(R.id.album_publish_time);
			holder.mAvatar = (ImageView) convertView.findViewById(R.id.album_avatar_iv);
			holder.mPic = (ImageView) convertView.findViewById(R.id.pic_1);
			holder.mReplyPanel = (LinearLayout) convertView.findViewById(R.id.album_comment_list_li);
			holder.mReplyPanelRoot = (LinearLayout) convertView.findViewById(R.id.album_list_fatherview);
			holder.mReply = (TextView) convertView.findViewById(R.id.myreply);
			holder.mLikeTips = (TextView) convertView.findViewById(R.id.album_like_tv);
			holder.mAddPanel = (LinearLayout) convertView.findViewById(R.id.replypanel);

			holder.mOperationPanel = (LinearLayout) convertView.findViewById(R.id.album_comment_container);
			holder.mComment = (LinearLayout) convertView.findViewById(R.id.album_comment_li);
			holder.mLike = (LinearLayout) convertView.findViewById(R.id.album_like_img);
			holder.mOperation = (ImageButton) convertView.findViewById(R.id.album_show_comment_tv);
			holder.mMoreReply = (TextView)convertView.findViewById(R.id.more_reply);
			holder.mMoreReplyPanel = convertView.findViewById(R.id.more_reply_panel);
			holder.mtextViewimport = (TextView)convertView.findViewById(R.id.textView1);
			holder.mimageViewImport = (ImageView)convertView.findViewById(R.id.imageView1);
			holder.mimportPanel = (LinearLayout)convertView.findViewById(R.id.import_kepper);
			
			holder.mResend = (LinearLayout)convertView.findViewById(R.id.resend_panel);
		}
	}

	static class ViewHolder {
		TitleView				mTitleView;
		LinearLayout			mAddPanel, mReplyPanel, mimportPanel;
		ImageView				mAvatar;
		TextView				mTime, mReply, mAnswerContent;

		public View				mLine, mMoreReplyPanel;
		public LinearLayout		mReplyPanelRoot, mOperationPanel, mComment, mLike, mResend;
		public ImageButton		mOperation;
		public ImageView		mPic, mimageViewImport;
		public TextView			mSchoolname, mSex, mInfo, mDel, mtextViewimport, mLikeTips, mMoreReply;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflate = inflater.inflate(R.layout.activity_schoolgroup, container, false);
		return inflate;
	}

	/**
	 * Stores the user's school as the current school in Config once the view exists.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initTitleMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Replaces the action bar's standard title, home and up items with the custom header
		// layout, then wires that layout.
		if (getSherlockActivity() != null) {
			getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSherlockActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSherlockActivity().getSupportActionBar().setCustomView(R.layout.dianping_custom_header);
			getSherlockActivity().getSupportActionBar().setDisplayShowCustomEnabled(true);
			setActionBarCustormView();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void setActionBarCustormView() {
		View view = getSherlockActivity().getSupportActionBar().getCustomView();
		if (view != null) {
			View leftPanel = view.findViewById(R.id.left_panel);
			// The left panel closes the host activity, and the share panel starts the publish flow
			// for CT_dianping with a null current school.
			leftPanel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getSherlockActivity().finish();
				}
			});
			View mShare = view.findViewById(R.id.ll_share);
			mTitle = (TextView) view.findViewById(R.id.title_area);
			mTitle.setText("邻居点评");
			mShare.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Shop mCurrentSchool = null;
					mManagerContentProduction.setCurrentSchool(mCurrentSchool);
					mManagerContentProduction.setCurrentType(ContentType.CT_dianping);
					mManagerContentProduction.start(null);
					
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens SendTimelineActivity with catid under request code 100; onActivityResult puts the
		// returned feed at the top of the list.
		if (item.getItemId() == R.drawable.nextdoor_publish) {
			Intent intent = new Intent();
			intent.putExtra("catid", catid);
			intent.setClass(getSherlockActivity(), SendTimelineActivity.class);
			startActivityForResult(intent, 100);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void initTitleMenu() {
		Config.setCurrentSchool(getActivity(), mUser.getMySchool());
	}

	/**
	 * The order matters: myav and mUser are set before anything reads them, and the adapter's
	 * field initializers later depend on myav. The unread count and image options are ready before
	 * onActivityCreated builds the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManagerContentProduction = ContentProductionManager.getInstance(getSherlockActivity());
		myav = getActivity();
		mUser = User.getCurrentUser(myav);
		mCurrentSchool = mUser.getMySchool();
		mVibrator = (Vibrator) myav.getSystemService(Context.VIBRATOR_SERVICE);
		mInputManager = (InputMethodManager) myav.getSystemService(Context.INPUT_METHOD_SERVICE);
		mEmojiResProvider = EmotionProvider.getInstance(myav.getApplicationContext());

		mUpdates = PushMessage.getTimelineMessageCount(myav.getApplicationContext(), 0);

		myav = getActivity();

		mOptionsForList = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.bg_pic) // resource
																										// or
																										// drawable
				.showImageForEmptyUri(R.drawable.bg_pic) // resource or
																							// drawable
				.showImageOnFail(R.drawable.bg_pic) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();

		mOptionsForHeader = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mini_avatar_shadow) // resource
																												// or
																												// drawable
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow) // resource
																											// or
																											// drawable
				.showImageOnFail(R.drawable.mini_avatar_shadow) // resource or
																		// drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new SimpleBitmapDisplayer()).build();
		mOptionsForHeaderBg = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();
		// Converts the category id for CT_dianping to the text form that getData sends.
		catid = String.valueOf(mManagerContentProduction.getCatIdbyContentType(ContentType.CT_dianping));
		// The feed tags the publish screens offer are downloaded while the feed opens.
		DynamicConfig.getInstance(myav).initTaglist(myav);

	}

	@Override
	public void onDestroyView() {
		// Matches registerNotificationReceiver in onActivityCreated, so the receiver lives only as
		// long as the view.
		unregisterNotificationReceiver();
		super.onDestroyView();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onClick(View v) {
		if (v == mfav) {
			// Anonymous display flips between 0 and 1, is saved under "ONLAY_NI", and a full
			// refresh reloads with the new withAnonymous value.
			mAnonymousArgs = (mAnonymousArgs == 0 ? 1 : 0);
			Config.getEditor(myav.getApplicationContext(), null).putInt("ONLAY_NI", mAnonymousArgs).commit();
			mProgress.setVisibility(View.VISIBLE);
			refresh();
		} else if (v == mAdd) {
			Bundle args = new Bundle();
			args.putBoolean("need_crop", false);
			GetPicFragment mGetDialogFragment = GetPicFragment.create(args);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");
		} else if (v == mSend) {
			try {
				// commit throws if the GBK encoding is unsupported; that exception is only
				// printed.
				commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == mEditText) {

		} else if (v == mSmile) {
			// If the emoji panel is hidden, the keyboard is hidden and the panel shown 100 ms
			// later through the handler. If it is visible, the keyboard is shown, and the toXiao
			// message from the resize hides the panel.
			if (mEmotionPanel == null) {
				mEmotionPanel = (EmotionPanel) mViewStub.inflate();
				mEmotionPanel.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
			}
			if (mEmotionPanel.getVisibility() == View.GONE) {
				mHandler.sendEmptyMessageDelayed(show_emotion_panel, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} else {
				mInputManager.showSoftInput(mEditText, 0);
			}
		}
	}

	/**
	 * Reads the current feed before the request so the callback edits the feed the user chose. On
	 * result 1 the entry is removed from replies (type 0) or likes (type 1) using a SchoolFeedBack
	 * that holds only the reply id, so the removal relies on SchoolFeedBack.equals. The row is
	 * then rebound in place. Other results show the server's message, and an empty response shows
	 * 请求失败.
	 */
	private void removeMyFeedBack(final int replyId, final int replyType) {
		mProgress.setVisibility(View.VISIBLE);
		final SchoolFeed currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();

		params.put("replyId", String.valueOf(replyId));
		RestClient.get(myav.getApplicationContext(), mUrl_del_feedback, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					Api.api_basic api = Api.get_11_7(response);
					if (api.result == 1) {
						List<SchoolFeedBack> toDele;
						if (replyType == 0) {
							toDele = currentAnswer.getReplys();
						} else {
							toDele = currentAnswer.getZans();
						}
						SchoolFeedBack sfb = new SchoolFeedBack();
						sfb.setReplyId(replyId);
						toDele.remove(sfb);

						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
						mAdapter.updateUIByAnswer(currentAnswer);
					} else if (api.result == -1) {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(myav.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * On result 1 the on-screen row is removed first, then the feed is removed from mList using a
	 * SchoolFeed that holds only its id, and the list is refreshed, which also merges drafts back
	 * in.
	 */
	private void removeMyFeed(final int feedId) {
		mProgress.setVisibility(View.VISIBLE);
		final SchoolFeed currentAnswer = getCurrentAnswer();
		RequestParams params = new RequestParams();

		params.put("feedId", String.valueOf(feedId));

		RestClient.get(myav.getApplicationContext(), mUrl_del_feed, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					Api.api_basic api = Api.get_11_8(response);
					if (api.result == 1) {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
						mAdapter.removeCurrent(currentAnswer);
						SchoolFeed sf = new SchoolFeed();
						sf.setId(feedId);
						mList.remove(sf);
						mAdapter.notifyDataSetChanged();
					} else if (api.result == -1) {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(myav.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

		});

	}

	public SchoolFeed getCurrentAnswer() {
		// Returns null when no feed is selected; getData(String, int) dereferences the result, so
		// it needs an index to be set first.
		return mCurrentAnswerIndex != -1 ? mList.get(mCurrentAnswerIndex) : null;
	}

	/**
	 * Wires the list, input bar and buttons once the activity exists. The anonymous setting comes
	 * from the "ONLAY_NI" preference, defaulting to 1. The adapter is created here, so
	 * onActivityCreated must call this before loading data.
	 */
	private void uiLogic() {
		registerForContextMenu(mPreview);

		mAnonymousArgs = Config.getSharedPreferences(myav.getApplicationContext(), null).getInt("ONLAY_NI", 1);

		mfav.setOnClickListener(this);
		mPreview.setOnClickListener(this);
		mAdd.setOnClickListener(this);

		mAdapter = new thisAdapter();
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setAdapter(mAdapter);

		mListView.setLoadMoreText("");

		// ListView拖动的时候，取消输入
		mListView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Dragging the list closes the open operation panel, the input bar and the drawer.
				// The keyboard is hidden 20 ms after the input bar.
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if(mOperatePanel != null) {
						mOperatePanel.setVisibility(View.GONE);
					}
					int visible = mInputPanel.getVisibility();
					if (visible == View.VISIBLE) {
						visible = View.GONE;
						mInputPanel.setVisibility(visible);
						mInputPanel.postDelayed(new Runnable() {
							public void run() {
								if (mInputManager.isActive()) {
									mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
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

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				View childAt = mListView.getChildAt(0);
			}
		});

		mSend.setOnClickListener(this);
		mSmile.setOnClickListener(this);

		final ResizeLayout rl = (ResizeLayout) myav.findViewById(R.id.resizeLayout);
		// 根据键盘弹出或收起引起的高度变化，收起表情或调整列表位置
		rl.setOnResizeListener(new OnResizeListener() {
			// A shorter layout means the keyboard opened and sends toXiao, for example 1200 to 700
			// px; a taller one sends dimess_input, which the handler ignores.
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					mHandler.sendEmptyMessage(toXiao);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(dimess_input);
				}

			}
		});
	}

	/**
	 * Clears the refresh flag so after_getData appends to mList, and fetches the page after
	 * mSortTime.
	 */
	public void more(int page) {
		setRefresh(false);
		getData();
	}

	/**
	 * Resets the cursor to 0 and paging to true, and marks the load as a refresh so mList and the
	 * cache are replaced.
	 */
	public void refresh() {
		setRefresh(true);
		mSortTime = 0;
		mHasNextPage = true;
		getData();
	}

	public void refreshWith(int wSchoolid, String wcatid) {
		setRefresh(true);
		mHasNextPage = true;
		mSortTime = 0;
		getData();
	}

	/**
	 * Requests the page after mSortTime for catid with the anonymous setting. Only result 1
	 * reaches after_getData; other results show the server's message. On network failure it hides
	 * the progress, cancels the activity's pending requests through RestClient and stops the
	 * refresh animation.
	 */
	public void getData() {
		RequestParams params = new RequestParams();
		params.put("sortTime", String.valueOf(mSortTime));
		params.put("catid", catid);
		params.put("withAnonymous", "" + mAnonymousArgs);
		RestClient.get(myav.getApplicationContext(), mUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);
			};

			@Override
			public void onSuccess(String response) {
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					mApi = Api.get_NextDoorFeedGet(response);
					if (mApi.result == 1) {
						mHandler.sendEmptyMessage(after_getData);
					} else if (mApi.result == -1) {
						Toast.makeText(myav.getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(myav.getApplicationContext(), mApi.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(myav.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				mProgress.setVisibility(View.GONE);
				RestClient.cancel(getActivity(), true);
				mListView.stopRefresh();
			}

			@Override
			public void onFinish() {
				mProgress.setVisibility(View.GONE);
			}

		});

	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// With no next page, onLoad(false) only ends the load-more animation and updates the
		// footer text.
		if (mHasNextPage) {
			Trace.sysout("onloadMore: " + mSortTime);
			more(-1);
		} else {
			onLoad(false);
		}
	}

	/**
	 * Ends any refresh or load-more animation, stamps the refresh time, and on a refresh resets
	 * the timeline count in PushMessage. The cursor advances only for network data and a non-empty
	 * list, so a page read from the cache does not move it. The mRefresh flag is reset at the end.
	 */
	private void onLoad(boolean fromCache) {
		if (getActivity() != null) {
			if (isRefresh()) {
				Trace.sysout("the refresh status is " + isRefresh());
				PushMessage.resetTimelineCount(getActivity(), 0);
			}
		}

		mListView.stopRefresh();
		mListView.stopLoadMore();

		// Formats the current time with the pattern "MM/dd/yy h:mmaa", giving month/day/year, the
		// hour without leading zero, minutes and the AM or PM marker.
		mLastRefreshTime = DateFormat.format("MM/dd/yy h:mmaa", System.currentTimeMillis()).toString();
		mListView.setRefreshTime(mLastRefreshTime);
		mProgress.setVisibility(View.GONE);

		if (!fromCache) {
			if (mList.size() > 0) {
				mSortTime = mApi.sortTime;
				Trace.sysout("sortTime:" + mSortTime);
			}
		}
		if (!mHasNextPage) {
			mListView.setLoadMoreText("");
		} else {
			mListView.setLoadMoreText("查看更多");
		}
		// The anonymous-mode icon follows mAnonymousArgs: 1 shows ic_nolookniming, 0 shows
		// ic_lookniming.
		mfav.setImageResource(mAnonymousArgs == 1 ? R.drawable.ic_nolookniming : R.drawable.ic_lookniming);
		setRefresh(false);
	}

	/**
	 * 校验输入内容后发送回复
	 */
	public void commit() throws Exception {
		// The input's emoji spans are converted back to message text before checking. Empty text
		// vibrates and shakes the field. Length is counted in GBK bytes with at most 280 allowed:
		// 140 Chinese characters, 2 bytes each, pass, and 141 give 282 and are rejected.
		String mContent = EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), myav.getApplicationContext());
		if (TextUtils.isEmpty(mContent)) {
			mVibrator.vibrate(100);
			Animation shake = AnimationUtils.loadAnimation(myav, R.anim.shake);// 加载动画资源文件
			mEditText.startAnimation(shake); // 给组件播放动画效果
		} else {
			int length = mContent.getBytes("GBK").length;
			if (length < 1) {
				mVibrator.vibrate(100);
				Toast.makeText(myav.getApplicationContext(), "回复太短，请用心输入", Toast.LENGTH_LONG).show();
			} else if (length > 280) {
				Toast.makeText(myav.getApplicationContext(), "回复太长", Toast.LENGTH_LONG).show();
			} else {
				getData(mContent, 0);
			}
		}
	}

	/**
	 * 发出回复请求
	 * 
	 * @param answer
	 *            回复内容
	 * @param replyType
	 *            如果是回复，则为0，如果是赞，则为1
	 */
	private void getData(final String answer, final int replyType) {
		// The input is cleared before the request, so the typed text is lost even when the send
		// fails.
		mEditText.setText("");

		final SchoolFeed currentAnswer = getCurrentAnswer();

		// feedUserName is the feed author's user name, and beUserName is empty unless mBeUser is
		// set, which marks a reply to a reply.
		RequestParams params = new RequestParams();
		params.put("feedId", String.valueOf(currentAnswer.getId()));
		params.put("feedUserName", getCurrentAnswer().getUser().getUserName());
		String beUser = "";

		if (mBeUser != null) {
			beUser = mBeUser.getUserName();
			Trace.sysout("回复：" + beUser);
		}

		params.put("beUserName", beUser);
		params.put("replyType", String.valueOf(replyType));
		params.put("replyContent", answer);
		RestClient.get(myav.getApplicationContext(), mUrl_reply, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				mProgress.setVisibility(View.VISIBLE);

			};

			@Override
			public void onSuccess(String response) {
				mProgress.setVisibility(View.GONE);
				Trace.sysout(response);
				if (!TextUtils.isEmpty(response)) {
					Api.schoolFeedReplyAdd api = Api.get_11_3(response);
					// On result 1 the new entry is built locally from the server's reply id and
					// the current mBeUser, then appended to replies (type 0) or likes (type 1),
					// and only this row is rebound. onFinish clears mBeUser after this, so every
					// request, successful or not, ends with no reply target.
					if (api.result == 1) {
						SchoolFeedBack answerReply = new SchoolFeedBack();
						answerReply.setReplyType(replyType);
						answerReply.setFeedId(currentAnswer.getId());
						answerReply.setReplyId(api.replyId);
						answerReply.setUser(mUser);
						answerReply.setBeUser(mBeUser);
						answerReply.setReplyContent(answer);
						if (replyType == 0) {
							currentAnswer.getReplys().add(answerReply);
						} else {
							currentAnswer.getZans().add(answerReply);
						}

						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
						mAdapter.updateUIByAnswer(currentAnswer);

						// 隐藏输入面板，20毫秒后收起键盘
						int visible = mInputPanel.getVisibility();
						if (visible == View.VISIBLE) {
							visible = View.GONE;
							mInputPanel.setVisibility(visible);
							mInputPanel.postDelayed(new Runnable() {
								public void run() {
									if (mInputManager.isActive()) {
										mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
									}
								}
							}, 20);
						}
					} else if (api.result == -1) {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(myav.getApplicationContext(), api.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(myav.getApplicationContext(), "请求失败", Toast.LENGTH_SHORT).show();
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
	 * Sends the input text to /yameidie/loveAction as an answer with isLove 1 and the current user
	 * as beUserName; the caller's handler receives the response.
	 */
	public void answer(AsyncHttpResponseHandler asyncHttpResponseHandler) {
		String url = "/yameidie/loveAction";
		RequestParams params = new RequestParams();

		params.put("beUserName", mUser.getUserName());
		params.put("isLove", "1");
		params.put("answer",
				EmotionProvider.convertCustomFormatToMsg(mEditText.getText().toString(), myav.getApplicationContext()));
		RestClient.get(myav.getApplicationContext(), url, params, asyncHttpResponseHandler);
	}

	/**
	 * @return 回答者为空或不是当前用户时为true
	 */
	public boolean gotoPrivateChat(NewAnswer q) {
		boolean rs = false;
		if (q.getAnswerUser() == null) {
			rs = true;
		} else {
			if (mUser.equals(q.getAnswerUser())) {
				rs = false;
			} else {
				rs = true;
			}
		}
		return rs;
	}

	/**
	 * Runs after onActivityCreated has built the adapter. It merges drafts again, rereads the
	 * unread count, rebinds the header and starts listening for draft upload events.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
		mUpdates = PushMessage.getTimelineMessageCount(myav.getApplicationContext(), 0);
		mAdapter.initHeader();
		uploadReceiver.register(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onResume.
		uploadReceiver.unregister(getActivity());
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The adapter must exist before any data arrives. An empty list is filled from the cached
		// first page at once and then refreshed from the network. mRefresh is set after
		// onLoad(true), which clears it, so the network page replaces the cached rows. A non-empty
		// list is only rebound, with no request.
		uiLogic();

		if (mList.size() == 0) {
			String json = Config.getSharedPreferences(myav, "cache").getString(SCHOOLGROUP_TIMELINE_CACHE_KEY, "");
			if (!TextUtils.isEmpty(json)) {
				mApi = Api.get_NextDoorFeedGet(json);
				mList.addAll(mApi.schoolFeeds);
				mAdapter.notifyDataSetChanged();
				mAdapter.initHeader();
				onLoad(true);
			}
			mRefresh = true;
			getData();
		} else {
			mAdapter.notifyDataSetChanged();
			mAdapter.initHeader();
			onLoad(true);
		}

		registerNotificationReceiver();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are only logged.
		if (resultCode != Activity.RESULT_OK) {
			Trace.logE(TAG, "requestCode = " + requestCode);
			Trace.logE(TAG, "resultCode = " + resultCode);
			Trace.logE(TAG, "data = " + data);
			return;
		} else {
			Trace.logV(TAG, "data = " + data);
			switch (requestCode) {
			case 100:
				// The feed returned by SendTimelineActivity is put at the top of the list.
				SchoolFeed feed = (SchoolFeed) data.getSerializableExtra(SendTimelineActivity.PARAM_FEED);
				if(feed != null) {
					mList.add(0,feed);
					mAdapter.notifyDataSetChanged();
				}
				break;
			// The detail screen opened from the failed-draft banner returns the deleted feed. It
			// is removed from the screen and from mList, and the header is rebuilt.
			case 213:
				if(data != null) {
					Serializable para = data.getSerializableExtra("删除掉的feed");
					if(para != null) {
						SchoolFeed sf = (SchoolFeed)para;
						mAdapter.removeCurrent(sf);
						mList.remove(sf);
						mAdapter.notifyDataSetChanged();
						mAdapter.initHeader();
					}
				}
				break;
			}

		}
	}

	public void registerNotificationReceiver() {
		// 加载相应的广播接收者
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(AndroidNotify.MESSAGE_ACTION);
		myav.registerReceiver(messageReceiver, messageFilter);
	}

	public void unregisterNotificationReceiver() {
		myav.unregisterReceiver(messageReceiver);
	}

	/**
	 * On each MESSAGE_ACTION broadcast, rereads the unread timeline count and rebinds the header
	 * so its tip matches.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mUpdates = PushMessage.getTimelineMessageCount(context, 0);
			mAdapter.initHeader();
		}
	}

	private boolean isRefresh() {
		return mRefresh;
	}

	private void setRefresh(boolean mRefresh) {
		Trace.sysout("set refresh to true!");
		this.mRefresh = mRefresh;
	}

}

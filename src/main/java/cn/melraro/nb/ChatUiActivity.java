/*
 * Runs one XMPP conversation screen, either a one-to-one chat or a multi-user room, chosen by an
 * intent extra. On resume it loads stored messages into mList, binds them through the inner
 * ChatItemAdapter and registers four broadcast receivers, which onPause unregisters again. Text,
 * tips and picture messages are built as Smack Message objects and handed to SendMessageManager,
 * which reports failures back through onFailure. Incoming messages, delivery receipts and error
 * packets arrive on other threads or receivers and are posted to mHandler, which appends to mList
 * and redraws. Each TMessage carries a status that the rows read: 2 while pending or failed, 1
 * once a receipt arrives.
 */
package cn.melraro.nb;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.chat.LMessage;
import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.BitmapRecycle;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.lib.utlis.Tools;
import cn.melraro.lib.utlis.Trace;
import cn.melraro.lib.view.ResizeLayout;
import cn.melraro.nb.actions.Actions;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.ImgMediaBody;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.datav2.TipsMediaBody;
import cn.melraro.nb.datav2.TxtMediaBody;
import cn.melraro.nb.emotion.Emoji;
import cn.melraro.nb.emotion.EmotionPanel;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.emotion.OnEmotionPanelItemClickListener;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.SendMessageManager;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.view.TitleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.LOG;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.MultiUserChat;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * The layout is injected by RoboGuice before onCreate runs. Implementing SendResponser lets this
 * activity pass itself to SendMessageManager.sendMessage so that failed sends come back to
 * onFailure.
 */
@ContentView(R.layout.activity_chattingui)
public class ChatUiActivity extends BaseActivity implements View.OnClickListener,
		SendMessageManager.SendResponser {

	private static final String TAG = "ChatUiActivity";

	/**
	 * Intent extra key for the conversation type; only the value "group" switches chatType to
	 * groupchat, and anything else, including a missing extra, keeps a one-to-one chat.
	 */
	public static final String PARAM_TYPE = "chat_type";

	/**
	 * Intent extra key for the Serializable User being chatted with; in a group chat its xmpp
	 * account is the room address. If it is missing, chatLogic shows a toast and finishes.
	 */
	public static final String PARAM_USER = "用户参数";

	public static final String PARAM_RESULT = "result";

	/**
	 * Intent extra key for an optional string list; sendTips reads only its third entry.
	 */
	public static final String EX_PARAMS = "额外参数";

	/**
	 * Holds this activity while it is resumed and is reset to null in onPause.
	 */
	public static ChatUiActivity CURRENT_CHAT = null;

	public User getmChatUser() {
		return mChatUser;
	}

	private List<String> mExParams;

	/**
	 * Peer or room read from the intent in onCreate; its xmpp account becomes mWithWho in
	 * chatLogic.
	 */
	private User mChatUser;

	@InjectView(R.id.chatting_content_et)
	EditText mEditText;

	@InjectView(R.id.chatting_bottom_panel)
	LinearLayout mPanel;

	@InjectView(R.id.listView1)
	ListView mListView;

	@InjectView(R.id.send)
	Button mSend;

	/**
	 * Test controls: mTestCount gives how many numbered messages TestChatThread should send.
	 */
	@InjectView(R.id.testchat)
	EditText mTestCount;

	@InjectView(R.id.testsend)
	Button mTestSend;

	@InjectView(R.id.teststop)
	Button mTestStop;

	/**
	 * volatile because TestChatThread reads it on its own thread while click handlers and
	 * onDestroy write it on the UI thread; true stops the loop.
	 */
	private volatile boolean STOPTEST = true;

	@InjectView(R.id.add)
	ImageButton mAdd;

	@InjectView(R.id.title)
	TextView mTitle;

	@InjectView(R.id.left_button)
	Button mLeft;

	@InjectView(R.id.left_tips)
	TextView mLeftTips;

	/**
	 * Image loader options built in onCreate: header options for avatars, content options for
	 * picture thumbnails.
	 */
	DisplayImageOptions mOptionsForHeader;

	DisplayImageOptions mOptionsForContent;

	@InjectView(R.id.right_button)
	Button mRight;

	@InjectView(R.id.chatting_app_panel)
	LinearLayout mAppPanel;

	@InjectView(R.id.chatting_smiley_btn)
	ImageButton mSmile;

	@InjectView(R.id.button2)
	Button mTakePic;

	private SendMessageManager mSendManager;

	private InputMethodManager mInputManager;

	private Vibrator mVibrator;

	AlertDialog mAlertDialogItemOpe;

	/**
	 * While true, showTime returns true at once without looking at mList.
	 */
	private boolean mShowTime = true;

	/**
	 * Decides whether the back button and back key finish with RESULT_OK or RESULT_CANCELED.
	 */
	private boolean mSendMessage = false;

	/**
	 * What-codes for the reconnect banner handled in mHandler; they are large so they cannot clash
	 * with the small message codes further down.
	 */
	protected static final int CONNECTED = 738653;

	protected static final int CONNECTTIMEOUT = 432524;

	private static final int CONNECTING = 134085;

	/**
	 * Backing list of the adapter, oldest message first. UI-thread code changes it directly, while
	 * listeners on other threads post to mHandler instead.
	 */
	public List<TMessage> mList = new ArrayList<TMessage>();

	private ChatItemAdapter mAdapter;

	@InjectView(R.id.progressBar2)
	ProgressBar mPrgressHeader;

	protected static final int loadmore = 10000;

	/**
	 * Image key to the ImageView it was last bound to; setImg uses it with mPics to release a
	 * bitmap held by an earlier view.
	 */
	private Map<String, ImageView> mMemMap2 = new HashMap<String, ImageView>();

	/**
	 * Thumbnail URL to the adapter position that last showed it.
	 */
	private Map<String, Integer> mPics = new HashMap<String, Integer>();

	MessageReceiver messageReceiver = new MessageReceiver();

	ChatMessageReceiver chatReceiver = new ChatMessageReceiver();

	/**
	 * Room handle for group chats, created in chatLogic or lazily on the first send.
	 */
	MultiUserChat muc;

	/**
	 * Defaults to one-to-one chat; onCreate switches it to groupchat when the type extra is
	 * "group".
	 */
	Message.Type chatType = Message.Type.chat;

	@InjectView(R.id.reconnect)
	LinearLayout mReconnect;

	@InjectView(R.id.reconnect_connect)
	TextView mReconnectState;

	/**
	 * Attaches mMessageListener to every chat the Smack chat manager creates, so messages of new
	 * chats also reach this screen.
	 */
	private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
		@Override
		public void chatCreated(Chat chat, boolean able) {
			chat.addMessageListener(mMessageListener);
		}
	};

	/**
	 * Runs on a Smack thread, so it does not touch mList or views: messages whose sender contains
	 * mWithWho are turned into a TMessage, stored in the chat record and posted to mHandler as
	 * process_msg.
	 */
	MessageListener mMessageListener = new MessageListener() {
		@Override
		public void processMessage(Chat chat, Message message) {

			if (message.getFrom().contains(mWithWho)) {
				TMessage cmsg = Msg.createCMsg(null, message,
						getApplicationContext(), false);
				showTime();
				Msg.updateChatRecord(getApplicationContext(), mChatUser, cmsg,
						false);

				android.os.Message msg = mHandler.obtainMessage();
				msg.what = process_msg;
				msg.obj = cmsg;
				msg.sendToTarget();
			}

		}
	};

	/**
	 * Xmpp account of the peer or room, set in chatLogic; it stays null until then, and
	 * updateMessageTips and initCache check for that.
	 */
	private String mWithWho;

	/**
	 * Inflated from mViewStub on the first smiley click and reused afterwards.
	 */
	private EmotionPanel mEmotionPanel;

	@InjectView(R.id.stub_emotion_panel)
	ViewStub mViewStub;

	private static final int TIME_OUT = 1000 * 60 * 1;

	/**
	 * When set, the next processPacket broadcast cancels it and hides the reconnect banner.
	 */
	private TimerTask mTimeoutTask;

	private Timer mTimer = new Timer();

	private boolean TIMEALREADYOUT = false;

	/**
	 * Built during field initialisation on the main thread, so the no-argument Handler uses the
	 * main looper; every change to mList posted from other threads goes through here. onDestroy
	 * sets it to null, so code on other threads copies it to a local and checks for null first.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			switch (what) {
			// Test path: arg1 is the loop counter, sent as a text message, so arg1 = 5 sends "5".
			case process_test:
				Trace.sysout("process_test");
				int count = msg.arg1;
				sendTxt(new StringBuilder().append(count).toString());
				break;
			// Appends a received message and scrolls to it; the adapter can be null after
			// onDestroy.
			case process_msg:
				TMessage cmsg = (TMessage) msg.obj;
				mList.add(cmsg);

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				showLatest();
				break;
			// The status was already changed on the TMessage by updateListStautsById, so only a
			// redraw is needed.
			case update_msg:

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				showLatest();
				break;
			// obj is a message id matched against getMessageid; the bundle's "state" is 2 from
			// error paths and 1 from receipts, and a missing key defaults to 1.
			case process_status:

				String chatId = (String) msg.obj;

				Bundle bundle = msg.getData();

				if (bundle != null) {
					int state = bundle.getInt("state", 1);

					updateStatusByChatId(chatId, state);

				} else {
					updateStatusByChatId(chatId, 1);
				}
				break;
			// Sent when the layout shrinks as the keyboard opens, so the emotion panel is hidden
			// while the keyboard takes the space.
			case MSG_SHOW_INPUT:
				Trace.sysout("MSG_SHOW_INPUT");
				mPanel.setVisibility(View.GONE);
				showLatest();
				break;
			case MSG_DIMESS_INPUT:
				Trace.sysout("MSG_DIMESS_INPUT");
				break;
			// Posted 100 ms after the smiley button asks the keyboard to hide, then shows the
			// bottom panel.
			case MSG_PANEL_STATE_CHANGE:
				Trace.sysout("MSG_PANEL_STATE_CHANGE");
				mPanel.setVisibility(View.VISIBLE);
				showLatest();
				break;
			// The dot count cycles with arg1 % 6, so arg1 = 8 shows two dots and arg1 = 6 shows
			// none.
			case CONNECTING:
				int count2 = msg.arg1;
				StringBuilder sb = new StringBuilder();
				int len = count2 % 6;

				for (int i = 0; i < len; i++) {
					sb.append(".");
				}

				mReconnect.setVisibility(View.VISIBLE);
				mReconnectState.setText("正在连接" + sb.toString());

				break;
			case CONNECTED:
				mReconnect.setVisibility(View.GONE);
				break;
			case CONNECTTIMEOUT:
				mReconnect.setVisibility(View.VISIBLE);
				mReconnectState.setText("连接超时，检查网络链接或重新启动邻宝");
				break;
			}
		}
	};

	/**
	 * Message what-codes for mHandler; all of them and the connection codes above must stay
	 * distinct because one switch dispatches them.
	 */
	private static final int MSG_SHOW_INPUT = 0;

	protected static final int MSG_DIMESS_INPUT = 10;

	private static final int MSG_PANEL_STATE_CHANGE = 100;

	private static final int process_msg = 1;

	private static final int update_msg = 2;

	private static final int process_status = 3;

	private static final int process_test = 4;

	/**
	 * The intent must be read before uiLogic, because uiLogic calls dealWithTopRightBtn, which
	 * reads chatType and mChatUser.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		Intent intent = getIntent();
		if (intent != null) {

			mExParams = intent.getStringArrayListExtra(EX_PARAMS);

			String type = intent.getStringExtra(PARAM_TYPE);
			if (type != null && type.equals("group")) {
				chatType = Message.Type.groupchat;
			}

			mChatUser = (User) intent.getSerializableExtra(PARAM_USER);

		}
		uiLogic();

		// Unless one of the listed detail activities is on the activity helper's stack, asks it to
		// clear the activities between MainTabActivity and this screen.
		if (!Tools.activityhelper.contains(DiscountDetailActivity.class)
				&& !Tools.activityhelper
						.contains(NewTalkerGroupActivity2.class)
				&& !Tools.activityhelper
						.contains(GuestSkillDetailActivity.class)
				&& !Tools.activityhelper
						.contains(QuestionReplyDetailActivity.class)
				&& !Tools.activityhelper.contains(FindListActivity.class)) {
			Tools.activityhelper.clearBetween(MainTabActivity.class,
					ChatUiActivity.class);
		}

		// Cancels the chat notification now that the conversation is on screen; onResume does the
		// same each time the screen returns.
		mNotificationManager
				.cancel(ChatReceiver.MOOD_NOTIFICATIONS);

		// Avatar options: the same placeholder is used for loading, empty URI and failure, with
		// memory and disk caching.
		mOptionsForHeader = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mini_avatar_shadow)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new SimpleBitmapDisplayer())
				.build();

		// Thumbnail options: a 100 ms fade-in for images loaded from the network or disk, but not
		// from the memory cache.
		mOptionsForContent = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_chat_content_loadingpic)
				.showImageForEmptyUri(R.drawable.mini_avatar_shadow)
				.showImageOnFail(R.drawable.mini_avatar_shadow)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(100, true, true, false))
				.build();

	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
	}

	/**
	 * The item id is the drawable id, which onOptionsItemSelected matches; it is added only when
	 * dealWithTopRightBtn allows it and the user's auth value is 1. 5 combines show-if-room (1)
	 * with show-with-text (4).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		int auth = mUser.getAuth();
		if (dealWithTopRightBtn() && auth == 1) {
			menu.add(0, R.drawable.ic_group_plus, 0, "群信息")
					.setIcon(R.drawable.ic_group_plus)
					.setShowAsAction(5);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onResume calls this after initCache, so the title can use roomName and mNumOfMembers. The
	 * mute icon follows the stored last message's switch: 0 shows it, 1 hides it, and any other
	 * value leaves it unchanged.
	 */
	@Override
	protected void setActionBarCustormView() {
		super.setActionBarCustormView();
		View view = getSupportActionBar().getCustomView();
		if (view != null) {
			String title = getTTitle();
			((TextView) view.findViewById(R.id.title_area)).setText(title);
			setUnread(view);

			ImageView muteIcon = (ImageView) view
					.findViewById(R.id.mute_icon);
			LastMessage lastMessage = Msg.getLastMessageByAccount(
					getApplicationContext(), mWithWho, -1);
			if (lastMessage != null) {
				int msgSwitch = lastMessage.getMsgswitch();
				switch (msgSwitch) {
				case 0:
					muteIcon.setVisibility(View.VISIBLE);
					break;
				case 1:
					muteIcon.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}

		}

	}

	/**
	 * An empty or null count hides the unread badge.
	 */
	private void setUnread(View view) {

		if (view != null) {
			String unread = getUnread();
			TextView unreadView = (TextView) view.findViewById(R.id.unread_area);
			if (!TextUtils.isEmpty(unread)) {
				unreadView.setText(unread);
				unreadView.setVisibility(View.VISIBLE);
			} else {
				unreadView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The count covers all conversations, not just this one; zero returns null, which setUnread
	 * treats as hide.
	 */
	public String getUnread() {
		int count = Msg.getALLMsgCount(this);
		return (count > 0 ? String.valueOf(count) : null);
	}

	/**
	 * An empty roomName falls back to a fixed group label, and a positive member count is
	 * appended, so an empty name with 5 members becomes the label followed by "(5)". In one-to-one
	 * chats mNumOfMembers stays 0, so only the nickname is shown.
	 */
	private String getTTitle() {
		String name = roomName;
		if (TextUtils.isEmpty(name)) {
			name = "群聊";
		}
		if (mNumOfMembers > 0) {
			name = name + "(" + String.valueOf(mNumOfMembers) + ")";
		}

		return name;

	}

	/**
	 * Uses the same routing as the mRight button: a group opens room info with the room record,
	 * and a one-to-one chat opens it with mChatUser.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.drawable.ic_group_plus) {

			if (isGroupChat()) {
				GroupChatApi.Room room = GroupChatApi.Room
						.exitByRoomAccount(getApplicationContext(), mWithWho);
				Intent tent = new Intent();
				tent.putExtra("TYPE", Message.Type.groupchat.toString());
				tent.putExtra("组参数", room);
				tent.setClass(this, ChatRoomInfoUIActivity.class);
				startActivity(tent);
			} else if (chatType == Message.Type.chat) {
				Intent tent = new Intent();
				tent.putExtra("TYPE", Message.Type.chat.toString());
				tent.putExtra("组参数", mChatUser);
				tent.setClass(this, ChatRoomInfoUIActivity.class);
				startActivity(tent);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * While mShowTime is true it returns true. Otherwise only the newest message decides: at least
	 * 30 minutes old (1,800,000 ms) returns true, newer returns false on the first step because
	 * len starts at 0. An empty list returns false.
	 */
	private boolean showTime() {
		boolean shown = true;
		int len = 0;
		int gap = 1000 * 60 * 30;

		if (!mShowTime) {
			long t = System.currentTimeMillis();
			int size = mList.size();
			for (int i = size - 1; i >= 0; i--) {
				TMessage cmsg = mList.get(i);
				boolean result = len <= 13;
				boolean result2 = (t - cmsg.getAddtime()) >= gap;

				if (result2) {
					return shown;
				}

				if (result) {
					return false;
				}

				if (!result) {
					return shown;
				}

				len++;
			}
			return false;
		}
		return shown;
	}

	/**
	 * Mirrors onResume: receivers registered there are removed here, and CURRENT_CHAT is cleared
	 * so the screen no longer counts as active.
	 */
	@Override
	protected void onPause() {
		unregisterNotificationReceiver();
		CURRENT_CHAT = null;
		super.onPause();
	}

	/**
	 * Setting STOPTEST and nulling mHandler both end TestChatThread's loop; onFailure checks the
	 * handler for null as well. Bitmaps held by list rows are released before the views are
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		STOPTEST = true;
		mTimer.cancel();
		mHandler = null;
		BitmapRecycle.release(mListView, "release");
		mListView = null;
		mAdapter = null;
		mMessageListener = null;
		mChatManagerListener = null;

		super.onDestroy();
	}

	/**
	 * chatLogic must run first because it sets mWithWho, which updateMessageTips and initCache
	 * read; initCache then fills roomName and the member count before setActionBarCustormView
	 * builds the title.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		mNotificationManager
				.cancel(ChatReceiver.MOOD_NOTIFICATIONS);

		chatLogic();

		updateMessageTips();

		registerNotificationReceiver();

		initCache();

		setActionBarCustormView();

		invalidateOptionsMenu();

		maybeReconnect2();

		CURRENT_CHAT = ChatUiActivity.this;

	}

	/**
	 * Only warns with a toast when no network is detected; it does not reconnect.
	 */
	private void maybeReconnect2() {
		if (!Tools.os.networkDetect(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), "网络连接不可用，请检查网络设置",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs on every resume, creating a new adapter and reloading the newest page of 13 messages
	 * older than now, then wiring the pull-to-load-older scroll listener.
	 */
	private void chatLogic() {

		if (mChatUser == null) {
			Toast.makeText(getApplicationContext(), "用户信息读取失败",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// With no chat account a toast is shown but the screen stays open, with no adapter or send
		// manager set.
		if (TextUtils.isEmpty(mChatUser.getXmppAccount())) {
			Toast.makeText(ChatUiActivity.this, "没有聊天帐号...",
					Toast.LENGTH_SHORT).show();
		} else {

			// For one-to-one chats, a peer not yet stored as a user is saved as a Friend record
			// with status 7 and empty application text.
			if (chatType != Message.Type.groupchat) {
				Friend friend = new Friend();
				friend.addTime = new Date();
				friend.setUserName(mChatUser.getUserName());
				friend.setUser(mChatUser);

				if (!User.isExsitByXmppAccount(this, mChatUser.getXmppAccount())) {
					friend.status = 7;
					friend.applicationContent = "";
					Friend.updateFriend(getApplication(), friend);
				}
			}

			mWithWho = mChatUser.getXmppAccount();
			Trace.sysout("with>>" + mWithWho);
			mTitle.setText(mChatUser.getNickName());

			mSendManager = SendMessageManager
					.getInstance(getApplicationContext());

			// 先创建;
			if (isGroupChat()) {
				// A failure to create the room handle is only logged; sendTxt and sendPic create
				// it again when muc is still null.
				try {
					muc = new MultiUserChat(ServiceManager.getXmppManager()
							.getConnection(), mWithWho);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			updateMessageTips();

			Trace.sysout("chat urser: " + mWithWho);

			mAdapter = new ChatItemAdapter(ChatUiActivity.this);

			// Clearing first keeps repeated resumes from duplicating messages.
			mList.clear();
			mList.addAll(Msg.getMsgList(this, mWithWho, mUser.getXmppAccount(),
					System.currentTimeMillis(), 13));

			mListView.setAdapter(mAdapter);

			// With a full page of 13 messages at indices 0 to 12, selecting 12 shows the newest
			// one.
			mListView.setSelectionFromTop(3, -60);
			mListView.setSelection(12);

			// When scrolling comes to rest with the top row at the top edge, the next 13 messages
			// older than the oldest loaded one are fetched and prepended. The list then selects
			// the last prepended item so the rows the user was reading stay in place.
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				boolean can = false;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						can = true;
					} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						can = false;

						if (mListView != null) {
							int visiblePosition = mListView
									.getFirstVisiblePosition();
							View v = mListView.getChildAt(visiblePosition);

							if (v != null && v.getTop() == 0) {
								Trace.sysout("到顶了到顶了");
								mPrgressHeader.setVisibility(View.VISIBLE);
								mPrgressHeader
										.startAnimation(AnimationUtils
												.loadAnimation(
														ChatUiActivity.this
																.getApplicationContext(),
														R.anim.push_down_in));
								// The oldest loaded message's addtime is the upper bound for the
								// older page.
								long before = mList.get(0).getAddtime();
								int height = getResources()
										.getDimensionPixelOffset(
												R.dimen.padding_7);
								List<TMessage> msgList = Msg.getMsgList(
										ChatUiActivity.this
												.getApplicationContext(),
										mWithWho,
										mUser.getXmppAccount(), before, 13);
								int size = msgList.size();
								if (msgList.size() > 0) {
									mList.addAll(0, msgList);
									mAdapter.notifyDataSetChanged();
									Trace.sysout("position:::::::::"
											+ (size - 1));
									// After prepending, e.g., 13 older messages, index 12 is the
									// row just above the previous top; the negative offset of
									// padding_7 pulls it slightly up.
									mListView.setSelectionFromTop(size - 1, -height);
								}
								mPrgressHeader
										.startAnimation(AnimationUtils
												.loadAnimation(
														ChatUiActivity.this
																.getApplicationContext(),
														R.anim.push_up_out));
								mPrgressHeader
										.setVisibility(View.GONE);

							}
						}

					} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
						can = true;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});

		}
	}

	protected boolean isGroupChat() {
		return chatType == Message.Type.groupchat;
	}

	/**
	 * ResizeLayout reports height changes: a smaller height means the keyboard opened, a larger
	 * one means it closed.
	 */
	private void uiLogic() {
		mAdd.setOnClickListener(this);
		mSmile.setOnClickListener(this);
		mSend.setOnClickListener(this);
		mTakePic.setOnClickListener(this);
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mLeft.setText(R.string.back);
		mRight.setText("信息");

		mTestSend.setOnClickListener(this);
		mTestStop.setOnClickListener(this);
		ResizeLayout rl = (ResizeLayout) findViewById(R.id.resizeLayout);
		rl.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (oldh > h) {
					mHandler.sendEmptyMessage(MSG_SHOW_INPUT);
				} else if (oldh < h) {
					mHandler.sendEmptyMessage(MSG_DIMESS_INPUT);
				}
			}

		});

		dealWithTopRightBtn();

	}

	/**
	 * In a group chat, the info button is shown only when the current user is a member of the
	 * room, and false is returned otherwise, which also keeps the menu item out. One-to-one chats
	 * return true and leave the button as it is. The ACTION_ATTACH_DATA receiver runs it again
	 * after room data changes.
	 */
	protected boolean dealWithTopRightBtn() {
		boolean z = true;
		if (isGroupChat()) {
			String xmppAccount = mChatUser.getXmppAccount();

			boolean has = GroupChatApi.Room.hasMember(getApplicationContext(),
					xmppAccount, mUser.getUserName());
			if (has) {
				mRight.setVisibility(View.VISIBLE);
			} else {
				mRight.setVisibility(View.GONE);
				z = false;
			}
		}
		return z;
	}

	/**
	 * Searches from the end because messages just sent sit near the bottom, and stops at the first
	 * match; an id not in mList changes nothing.
	 */
	void updateStatusByChatId(String chatId, int msgState) {
		if (mList != null) {
			int count = mList.size();
			for (int i = count - 1; i >= 0; i--) {
				TMessage msg = mList.get(i);
				if (!TextUtils.isEmpty(msg.getMessageid())
						&& msg.getMessageid().equals(chatId)) {
					msg.setStatus(msgState);
					mAdapter.notifyDataSetChanged();
					break;
				}

			}
		}
	}

	/**
	 * Dispatches by the clicked view; every registered view is handled here.
	 */
	@Override
	public void onClick(View v) {
		if (v == mEditText) {
			mHandler.sendEmptyMessage(MSG_SHOW_INPUT);
		} else if (v == mSmile) {
			// The smiley button toggles the bottom panel: visible hides it; otherwise the keyboard
			// is hidden and the panel is shown 100 ms later via MSG_PANEL_STATE_CHANGE.
			int visi = mPanel.getVisibility();
			if (visi == View.VISIBLE) {
				mPanel.setVisibility(View.GONE);
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_PANEL_STATE_CHANGE, 100);
				mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			}
			// This check is true whenever the smiley branch runs, so the emotion panel is inflated
			// if needed and shown, and the app panel hidden, on both toggle directions.
			if (v != mAdd && v == mSmile) {

				if (mEmotionPanel == null) {
					mEmotionPanel = (EmotionPanel) mViewStub.inflate();
					mEmotionPanel
							.setOnEmotionPanelItemClickListener(mOnEmotionPanelItemClickListener);
				}

				mEmotionPanel.setVisibility(View.VISIBLE);
				mAppPanel.setVisibility(View.GONE);

			}
		} else if (v == mSend) {
			// Empty input is ignored; the network check only warns, so sending is tried even when
			// offline.
			maybeReconnect2();
			Editable text = mEditText.getText();
			String msg = text.toString();
			if (msg.length() > 0) {
				sendTxt(msg);
			}

		} else if (v == mTakePic || v == mAdd) {

			// Opens the picture chooser without cropping; the picked image comes back in
			// onActivityResult.
			Bundle bundle = new Bundle();
			bundle.putBoolean("need_crop", false);

			GetPicFragment mGetDialogFragment = GetPicFragment.create(bundle);

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			mGetDialogFragment.show(ft, "getpic");

		} else if (v == mRight) {
			if (isGroupChat()) {
				GroupChatApi.Room room = GroupChatApi.Room
						.exitByRoomAccount(getApplicationContext(), mWithWho);
				Intent tent = new Intent();
				tent.putExtra("TYPE", Message.Type.groupchat.toString());
				tent.putExtra("组参数", room);
				tent.setClass(this, ChatRoomInfoUIActivity.class);
				startActivity(tent);
			} else if (chatType == Message.Type.chat) {
				Intent tent = new Intent();
				tent.putExtra("TYPE", Message.Type.chat.toString());
				tent.putExtra("组参数", mChatUser);
				tent.setClass(this, ChatRoomInfoUIActivity.class);
				startActivity(tent);
			}

		} else if (v == mLeft) {
			if (mSendMessage) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (v == mTestSend) {
			Editable count = mTestCount.getText();
			String c = "";
			if (count != null) {
				c = count.toString();
			}
			try {
				Integer i = Integer.decode(c);
				STOPTEST = false;
				new TestChatThread(i).start();
			} catch (Exception e) {
				STOPTEST = false;
				new TestChatThread(1000).start();
			}
		} else if (v == mTestStop) {
			STOPTEST = true;
		}
	}

	/**
	 * handleDel gets the first chance at the emoji, e.g. a delete key; otherwise the emoji's
	 * custom format is turned into spans and inserted at the cursor.
	 */
	private OnEmotionPanelItemClickListener mOnEmotionPanelItemClickListener = new OnEmotionPanelItemClickListener() {
		@Override
		public void onEmotionPanelItemClick(Emoji emoji, View view) {
			if (!handleDel(emoji, mEditText)) {
				SpannableStringBuilder ssb = EmotionProvider
						.convetCustomFormatToHtml(emoji.getCustomFormat(),
								ChatUiActivity.this);
				int index = mEditText.getSelectionStart();
				Editable editable = mEditText.getText();
				editable.insert(index, ssb);
			}
		}
	};

	/**
	 * Sends the third extra parameter as a tips message; with fewer than three parameters, or an
	 * empty third one, nothing is sent. Unlike sendTxt, the message is not added to mList or
	 * stored in the chat record.
	 */
	private void sendTips() {

		String msg = "";

		if (mExParams != null && mExParams.size() > 0) {
			if (mExParams.size() >= 3) {
				msg = mExParams.get(2);
			}
		}

		if (!TextUtils.isEmpty(msg)) {
			if (TextUtils.isEmpty(mChatUser.getXmppAccount())) {
				Toast.makeText(ChatUiActivity.this, "聊天账号读取失败...",
						Toast.LENGTH_SHORT).show();
			} else {

				Message xmppMsg = new Message();
				xmppMsg.setBody(EmotionProvider.convertCustomFormatToMsg(msg,
						getApplicationContext()));
				xmppMsg.setFrom(new StringBuilder()
						.append(mUser.getXmppAccount()).append("/AndroidClient")
						.toString());
				xmppMsg.setTo(mWithWho);
				xmppMsg.setType(Message.Type.chat);

				TMessage cmsg = Msg.createCMsg(null, xmppMsg,
						getApplicationContext(), true);
				cmsg.setStatus(2);

				TipsMediaBody tBody = new TipsMediaBody();
				String convertCustomFormatToMsg = EmotionProvider
						.convertCustomFormatToMsg(msg, getApplicationContext());

				tBody.setText(convertCustomFormatToMsg);

				// The JSON-encoded TipsMediaBody replaces the plain body set earlier; if encoding
				// throws, the converted plain text is used.
				try {
					String json = mGson.toJson(tBody);
					xmppMsg.setBody(json);
				} catch (Exception e) {
					xmppMsg.setBody(convertCustomFormatToMsg);
				}

				mSendManager.sendMessage(xmppMsg, cmsg.getId(), this);
				showLatest();// 放到列表底部

			}
		}

	}

	/**
	 * Builds the message (room message or one-to-one chat), encodes the text as a TxtMediaBody,
	 * adds it to mList with status 2, stores it, and passes it to SendMessageManager with its
	 * local id so a failure can be matched later. The input box is cleared last.
	 */
	private void sendTxt(String msg) {
		if (TextUtils.isEmpty(mChatUser.getXmppAccount())) {
			Toast.makeText(ChatUiActivity.this, "聊天账号读取失败...",
					Toast.LENGTH_SHORT).show();
		} else {
			Message xmppMsg;

			if (isGroupChat()) {
				if (muc == null) {
					muc = new MultiUserChat(ServiceManager.getXmppManager()
							.getConnection(), mWithWho);
				}

				if (muc == null) {
					Toast.makeText(getApplicationContext(), "登录失败",
							Toast.LENGTH_SHORT).show();
					return;
				}
				xmppMsg = muc.createMessage();
			} else {
				xmppMsg = new Message();
				xmppMsg.setTo(mWithWho);
				xmppMsg.setType(Message.Type.chat);
			}

			TxtMediaBody tBody = new TxtMediaBody();
			String convertCustomFormatToMsg = EmotionProvider
					.convertCustomFormatToMsg(msg, getApplicationContext());

			tBody.setText(convertCustomFormatToMsg);

			try {
				String json = mGson.toJson(tBody);
				xmppMsg.setBody(json);
			} catch (Exception e) {
				xmppMsg.setBody(convertCustomFormatToMsg);
			}

			// The sender gets the fixed "/AndroidClient" resource; the adapter compares senders
			// against the bare account with contains, so outgoing rows still match.
			xmppMsg.setFrom(new StringBuilder().append(mUser.getXmppAccount())
					.append("/AndroidClient").toString());

			TMessage cmsg = Msg.createCMsg(null, xmppMsg,
					getApplicationContext(), true);
			mList.add(cmsg);

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			cmsg.setStatus(2);

			Msg.updateChatRecord(getApplicationContext(), mChatUser, cmsg, false);

			mSendManager.sendMessage(xmppMsg, cmsg.getId(), this);
			showLatest();// 放到列表底部

			mEditText.setText("");

		}
	}

	/**
	 * Removes the first message with the given local id; the scroll to the bottom is posted so it
	 * runs after the list has re-laid out.
	 */
	private void deleteFromCache(long mId) {
		TMessage temp = null;
		for (TMessage cmsg : mList) {
			if (cmsg.getId() == mId) {
				temp = cmsg;
				break;
			}
		}

		if (temp != null) {
			mList.remove(temp);
		}

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if (mListView != null) {
			mListView.post(new Runnable() {
				@Override
				public void run() {
					showLatest();
				}
			});
		}
	}

	/**
	 * Back sets the same result as the back button; Menu opens the options menu; other keys go to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			if (mSendMessage) {
				setResult(RESULT_OK);
			} else {
				setResult(RESULT_CANCELED);
			}
			this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			super.openOptionsMenu();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Request code 2 reads the picture URI kept in GetPicFragment.imageUri, code 4 reads it from
	 * the returned intent; other codes, and any result other than RESULT_OK, only log.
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
			Uri img;
			switch (requestCode) {
			case 2:
				if (GetPicFragment.imageUri != null) {
					img = GetPicFragment.imageUri;
					sendPic(img);
				}
				break;
			case 4:
				if (data != null) {
					img = data.getData();
					sendPic(img);
				}
				break;
			}
		}
	}

	/**
	 * Copies the picked image to the camera directory under a timestamp name. The name ends with
	 * the millisecond remainder, unpadded, so 7 ms gives "_7.jpg". It then writes a version scaled
	 * to 640x640 to a fixed temp path and names it by the MD5 key of that file. The file moves to
	 * the key's big path, a thumbnail goes to the small path, and the key is sent.
	 */
	private void sendPic(Uri img) {

		long nowMillis = System.currentTimeMillis();
		String imgName = new StringBuilder().append(
				DateFormat.format("yyyy_MM_dd_kk_mm_ss", nowMillis)
						.toString()).append("_").append(nowMillis % 1000).append(".jpg").toString();

		String dir = QFile.getCameraDir();
		String localPath = new StringBuilder().append(dir).append(imgName)

		.toString();
		QFile.saveBitmap(getApplicationContext(), img, localPath);

		// The temp file name depends only on the package name, so every picture reuses the same
		// temp path before being moved.
		String cachPath = new StringBuilder()
				.append(QFile.getCacheTemp())
				.append(Tools.MD5.toMd5(getPackageName().getBytes()))
				.toString();

		QFile.saveBitmapForBig(getApplicationContext(), localPath, cachPath,
				640, 640);
		String key = RestClient.getMd5(getApplicationContext(), cachPath);

		String bigPath = QFile.getPathByKey(key, true);
		QFile.moveFile(cachPath, bigPath);

		String smallPath = QFile.getPathByKey(key, false);

		QFile.saveThumbnailForChat(getApplicationContext(), bigPath, smallPath);

		sendPic(key);
	}

	/**
	 * Also used by resend with an existing key. The body is an ImgMediaBody holding only the key,
	 * and the receiver resolves the key to a URL.
	 */
	private void sendPic(String key) {
		if (TextUtils.isEmpty(mChatUser.getXmppAccount())) {
			Toast.makeText(ChatUiActivity.this, "聊天账号读取失败...",
					Toast.LENGTH_SHORT).show();
		} else {
			Message msgBase;

			if (isGroupChat()) {
				if (muc == null) {
					muc = new MultiUserChat(ServiceManager.getXmppManager()
							.getConnection(), mWithWho);
				}
				msgBase = muc.createMessage();

			} else {
				msgBase = new Message();
				msgBase.setTo(mWithWho);
				msgBase.setType(Message.Type.chat);
			}

			Message xmppMsg = msgBase;
			xmppMsg.setFrom(new StringBuilder().append(mUser.getXmppAccount())
					.append("/AndroidClient").toString());
			ImgMediaBody tBody = new ImgMediaBody();
			tBody.setUrl(key);
			try {
				String json = mGson.toJson(tBody);
				xmppMsg.setBody(json);
			} catch (Exception e) {
				xmppMsg.setBody(key);
			}

			TMessage cmsg = Msg.createCMsg(null, xmppMsg,
					getApplicationContext(), true);
			cmsg.setStatus(2);
			mList.add(cmsg);

			Msg.updateChatRecord(getApplicationContext(), mChatUser, cmsg, false);

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			showLatest();
			mSendManager.sendMessage(xmppMsg, cmsg.getId(), this);

		}
	}

	/**
	 * getView inflates a fresh row on every call instead of reusing convertView, because the row
	 * layout depends on media type and direction.
	 */
	public class ChatItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;

		private int mAvatarW;

		public ChatItemAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);

			mAvatarW = getResources().getDimensionPixelOffset(
					R.dimen.chatui_avatar_w);

		}

		@SuppressWarnings("unused")
		public View findViewByObjectAndId(TMessage chatItem, int viewid) {
			View view = null;
			if (mListView != null) {
				int index = mList.indexOf(chatItem);
				int visiblePosition = mListView.getFirstVisiblePosition();
				View convertView = mListView.getChildAt(index + 1
						- visiblePosition);
				if (convertView != null) {
					view = convertView.findViewById(viewid);
				}
			}
			return view;
		}

		public ProgressBar getProgress(TMessage chatItem) {
			ProgressBar bar = null;
			if (mListView != null) {
				int index = mList.indexOf(chatItem);
				int visiblePosition = mListView.getFirstVisiblePosition();
				View convertView = mListView.getChildAt(index + 1
						- visiblePosition);
				if (convertView != null) {
					bar = (ProgressBar) convertView
							.findViewById(R.id.uploading_pb);
				}
			}
			return bar;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Media type 2 is a centred tips row. Other types split by direction: a sender containing
		 * the own account is outgoing, else incoming, and each has a text (0) and picture (1)
		 * layout. Any other type leaves convertView null and falls through to a fixed fallback
		 * row. Tips rows get only the time; all others also get the name label, long-press menu
		 * and avatar.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final TMessage ci = (TMessage) getItem(position);

			ImageView avatar = null;
			TextView time = null;
			View clickToDelete = null;

			if (ci != null) {
				if (ci.getMediatype() == 2) {

					convertView = mInflater.inflate(
							R.layout.chatting_item_tips, null);

					time = (TextView) convertView
							.findViewById(R.id.chatting_time_tv);
					TextView tv1 = (TextView) convertView
							.findViewById(R.id.chatting_content_itv);

					tv1.setMovementMethod(LinkMovementMethod.getInstance());

					TipsMediaBody mediaBody = (TipsMediaBody) ci
							.getMediaBody();

					Spanned ssb = EmotionProvider.toHtml(mediaBody.getText(),
							ChatUiActivity.this, tv1, 70);
					tv1.setText(ssb);

				} else {
					convertView = null;
					if (ci.getFrom().contains(mUser.getXmppAccount())) {// 发送的

						if (ci.getMediatype() == 1) {
							convertView = mInflater.inflate(
									R.layout.chatting_item_to_picture, null);

							time = (TextView) convertView
									.findViewById(R.id.chatting_time_tv);
							avatar = (ImageView) convertView
									.findViewById(R.id.chatting_avatar_iv);
							ImageView content = (ImageView) convertView
									.findViewById(R.id.chatting_content_iv);
							ProgressBar progress = (ProgressBar) convertView
									.findViewById(R.id.uploading_pb);
							@SuppressWarnings("unused")
							View state = convertView
									.findViewById(R.id.chatting_state_iv);
							LinearLayout msgMengban = (LinearLayout) convertView
									.findViewById(R.id.progresspanel);

							clickToDelete = convertView
									.findViewById(R.id.chatting_click_area);

							ImgMediaBody imgci = (ImgMediaBody) ci.getMediaBody();

							// setImg returns the thumbnail width and height when known, and the
							// upload overlay is sized to match so it covers the picture exactly.
							int[] wh = setImg(position, content, imgci, null,
									convertView);

							if (wh != null) {
								ViewGroup.LayoutParams lp = msgMengban.getLayoutParams();
								lp.width = wh[0];
								lp.height = wh[1];
								msgMengban.setLayoutParams(lp);
							}

							// Status 1 (delivered) hides the spinner and overlay, 2 (pending or
							// failed) shows both; other values keep the layout defaults.
							int status = ci.getStatus();
							switch (status) {

							case 1:
								progress.setVisibility(View.GONE);
								msgMengban.setVisibility(View.GONE);
								break;
							case 2:
								progress.setVisibility(View.VISIBLE);
								msgMengban.setVisibility(View.VISIBLE);
								break;
							}

						} else if (ci.getMediatype() == 0) {
							convertView = mInflater.inflate(
									R.layout.chatting_item_to, null);

							time = (TextView) convertView
									.findViewById(R.id.chatting_time_tv);
							avatar = (ImageView) convertView
									.findViewById(R.id.chatting_avatar_iv);
							TextView tv1 = (TextView) convertView
									.findViewById(R.id.chatting_content_itv);
							tv1.setMovementMethod(LinkMovementMethod.getInstance());

							ProgressBar pb = (ProgressBar) convertView
									.findViewById(R.id.uploading_pb);

							@SuppressWarnings("unused")
							View state = convertView
									.findViewById(R.id.chatting_state_iv);

							clickToDelete = convertView
									.findViewById(R.id.chatting_content_itv);

							if (tv1 != null) {

								TxtMediaBody mediaBody = (TxtMediaBody) ci
										.getMediaBody();
								if (mediaBody != null) {
									String text = mediaBody.getText();
									Spanned ssb = EmotionProvider.toHtml(text,
											ChatUiActivity.this, tv1, 70);
									tv1.setText(ssb);
								} else {

									LOG.e(TAG, "消息格式错误");

								}

							}

							if (pb != null) {
								if (ci.getStatus() == 2) {
									pb.setVisibility(View.VISIBLE);
								} else {
									pb.setVisibility(View.GONE);
								}
							}
						}
					} else {// 发给我的

						if (ci.getMediatype() == 0) {

							convertView = mInflater.inflate(
									R.layout.chatting_item_from, null);
							time = (TextView) convertView
									.findViewById(R.id.chatting_time_tv);
							avatar = (ImageView) convertView
									.findViewById(R.id.chatting_avatar_iv);

							TextView tv1 = (TextView) convertView
									.findViewById(R.id.chatting_content_itv);

							tv1.setMovementMethod(LinkMovementMethod.getInstance());

							ProgressBar pb = (ProgressBar) convertView
									.findViewById(R.id.uploading_pb);

							@SuppressWarnings("unused")
							View state = convertView
									.findViewById(R.id.chatting_state_iv);

							clickToDelete = convertView
									.findViewById(R.id.chatting_content_itv);

							if (tv1 != null) {

								TxtMediaBody mediaBody = (TxtMediaBody) ci
										.getMediaBody();

								if (mediaBody != null) {
									String text = mediaBody.getText();

									Spanned ssb = EmotionProvider.toHtml(text,
											ChatUiActivity.this, tv1, 70);

									tv1.setText(ssb);

								} else {
									LOG.e(TAG, "消息格式错误");

								}
							}

							if (pb != null) {
								pb.setVisibility(View.GONE);
							}

						} else if (ci.getMediatype() == 1) {

							convertView = mInflater.inflate(
									R.layout.chatting_item_from_picture, null);
							time = (TextView) convertView
									.findViewById(R.id.chatting_time_tv);
							avatar = (ImageView) convertView
									.findViewById(R.id.chatting_avatar_iv);
							ImageView content = (ImageView) convertView
									.findViewById(R.id.chatting_content_iv);
							ProgressBar pb = (ProgressBar) convertView
									.findViewById(R.id.uploading_pb);

							@SuppressWarnings("unused")
							View state = convertView
									.findViewById(R.id.chatting_state_iv);

							clickToDelete = convertView
									.findViewById(R.id.chatting_click_area);

							ImgMediaBody ict = (ImgMediaBody) ci.getMediaBody();
							pb.setVisibility(View.VISIBLE);
							setImg(position, content, ict, null, convertView);

							if (pb != null) {
								pb.setVisibility(View.GONE);
							}
						}

					}

					// Reached for media types this adapter has no layout for; the row shows a
					// fixed HTML link text on the side matching the sender.
					if (convertView == null) {

						TextView textView;

						if (ci.getFrom().contains(mUser.getXmppAccount())) {
							convertView = mInflater.inflate(
									R.layout.chatting_item_to, null);
							textView = (TextView) convertView
									.findViewById(R.id.chatting_content_itv);
						} else {
							convertView = mInflater.inflate(
									R.layout.chatting_item_from, null);
							textView = (TextView) convertView
									.findViewById(R.id.chatting_content_itv);
						}

						if (textView != null) {

							textView.setMovementMethod(LinkMovementMethod
									.getInstance());

							if (textView != null) {

								String str = "<a href='qinlin://cn.qinlin.activity?which=tianwaifeixian'>版本过久无法处理该消息，检查更新</a>";
								Spanned ssb = EmotionProvider.toHtml(str,
										ChatUiActivity.this, textView, 70);

								textView.setText(ssb);
							}
						}
					}

					// Only layouts that contain a TitleView with this id show the sender's name,
					// using the user found by getChatUser.
					View view = convertView.findViewById(R.id.chatting_user_tv);

					if (view != null) {
						if (view instanceof TitleView) {
							TitleView mName = (TitleView) view;

							User user = getChatUser(ci.getFrom());

							if (user != null) {
								mName.setUser(user, ChatUiActivity.this);
							}
							mName.setVisibility(View.VISIBLE);
						}
					}

					handleDeleteClick(clickToDelete, ci);
					handleAvator(position, ci, avatar);
				}

				handleTime(ci, time);
			}

			return convertView;
		}

		/**
		 * Formats each message's send time relative to now.
		 */
		protected void handleTime(final TMessage ci, TextView time) {
			if (time != null) {
				time.setVisibility(View.VISIBLE);

				String result = TimeUtils.timeIntervalInChat(ci.getSendtime());

				time.setText(result);
			}
		}

		protected void handleAvator(int position, final TMessage ci,
				ImageView avatar) {
			if (avatar != null) {
				setAvatorByXmppAccount(avatar, ci.getFrom());
			}
		}

		/**
		 * Offers a resend dialog on the state view for status 2 messages: item 0 resends, item 1
		 * deletes from the database and from mList.
		 */
		@SuppressWarnings("unused")
		protected void handleMsgState(final TMessage ci, View msgState) {
			if (msgState != null && ci.getStatus() == 2) {
				msgState
						.setBackgroundResource(R.drawable.msg_state_failed_resend);
				msgState.setVisibility(View.VISIBLE);
				msgState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						mAlertDialogItemOpe = new AlertDialog.Builder(
								ChatUiActivity.this)
								.setItems(R.array.resend,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The 'which' argument contains
												// the index position
												// of the selected item
												if (which == 0) {
													resend(ci);
												} else if (which == 1) {
													Msg.deleteCMsgById(
															getApplicationContext(),
															ci.getId());
													deleteFromCache(ci.getId());
												}

											}
										}).create();

						mAlertDialogItemOpe.show();

					}
				});
			}
		}

		/**
		 * The menu is built per message: copy only for text, resend only for status 2, delete
		 * always. The chosen item is matched by its label, so labels and comparisons must stay
		 * identical.
		 */
		protected void handleDeleteClick(View clickToDelete,
				final TMessage tMsg) {
			if (clickToDelete != null) {
				clickToDelete.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						List<String> menu = new ArrayList<String>();

						if (tMsg.getMediatype() == 0) {
							menu.add("复制");
						}

						if (tMsg.getStatus() == 2) {
							menu.add("重发");
						}
						menu.add("删除记录");
						int size = menu.size();

						final String[] menus = new String[size];
						menu.toArray(menus);

						mVibrator.vibrate(100);

						mAlertDialogItemOpe = new AlertDialog.Builder(
								ChatUiActivity.this)
								.setItems(menus,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												String menu = menus[which];
												if (menu.equals("复制")) {

													if (tMsg.getMediatype() == 0) {
														TxtMediaBody txtMediaBody = (TxtMediaBody) tMsg
																.getMediaBody();
														String txt = txtMediaBody
																.getText();
														copy(txt,
																getApplicationContext());
													}
												} else if (menu.equals("重发")) {
													resend(tMsg);
												} else if (menu.equals("删除记录")) {
													// Messages with local id -1 have no stored row, so
													// delete leaves them alone.
													if (tMsg.getId() != -1) {
														Msg.deleteCMsgById(
																getApplicationContext(),
																tMsg.getId());
														deleteFromCache(tMsg
																.getId());
													}
												}
											}
										}).create();

						mAlertDialogItemOpe.show();
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
			}
		}

		/**
		 * Sends a new copy with a new local id, then removes the original from the database and
		 * mList, so the resent message appears at the bottom.
		 */
		private void resend(TMessage tMsg) {
			if (tMsg.getMediatype() == 1) {
				ImgMediaBody imgMediaBody = (ImgMediaBody) tMsg.getMediaBody();
				sendPic(imgMediaBody.getUrl());
			} else if (tMsg.getMediatype() == 0) {
				TxtMediaBody txtMediaBody = (TxtMediaBody) tMsg.getMediaBody();
				sendTxt(txtMediaBody.getText());
			}
			if (tMsg.getId() != -1) {
				Msg.deleteCMsgById(getApplicationContext(), tMsg.getId());
				deleteFromCache(tMsg.getId());
			}
		}

		/**
		 * The drawable is cleared first so a row never shows a previous image while the avatar
		 * loads. The user is kept as the view tag, and the click listener reads it at click time
		 * to open the profile. No image is requested when the user or head picture is missing.
		 */
		private void setAvatorByXmppAccount(ImageView iv, String xmppAccount) {
			iv.setImageDrawable(null);

			User user = getChatUser(xmppAccount);

			iv.setTag(user);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent tent = new Intent();

					User user = (User) v.getTag();
					tent.putExtra("用户 ", user);
					tent.setClass(ChatUiActivity.this,
							NewUserProfileActivity.class);
					startActivity(tent);
				}
			});

			if (user != null && !TextUtils.isEmpty(user.getHeadPic())) {
				String url = RestClient.getImgUrl(user.getHeadPic(), -1, -1, -1, -1,
						getApplicationContext());
				mImageLoader.displayImage(url, iv, mOptionsForHeader);
			}
		}

		/**
		 * A key already bound to another ImageView, whose thumbnail URL has no recorded position,
		 * gets that older view's bitmap released on the view's own queue before the maps are
		 * updated. A local thumbnail is decoded synchronously and gives the size. Otherwise the
		 * size comes from RestClient, the view is resized before the asynchronous load, and the
		 * size may be null. Clicking opens the full image with the key and the configured message
		 * host.
		 */
		private int[] setImg(int position, final ImageView content,
				final ImgMediaBody ict, ProgressBar progress, View convertView) {

			final String key = ict.getUrl();

			String url = RestClient.getChatImgThumUrl(getApplicationContext(), key);

			Integer integer = mPics.get(url);

			final ImageView riv = mMemMap2.get(key);

			if (riv != null && integer == null) {
				riv.post(new Runnable() {
					@Override
					public void run() {
						BitmapRecycle.release(riv);
					}
				});
			}

			mPics.put(url, position);
			mMemMap2.put(key, content);

			int[] wh = null;

			String thumpath = QFile.getPathByKey(key, false);

			File file = new File(thumpath);
			if (file.exists()) {

				Bitmap bitmapByPath = QFile.getBitmapByPath(
						getApplicationContext(), thumpath);

				wh = new int[] { bitmapByPath.getWidth(),
						bitmapByPath.getHeight() };

				content.setImageBitmap(bitmapByPath);

			} else {

				wh = RestClient.getChatThumbWHByKey(getApplicationContext(),
						key);

				if (wh != null) {
					ViewGroup.LayoutParams lp = content.getLayoutParams();
					lp.width = wh[0];
					lp.height = wh[1];
					content.setLayoutParams(lp);
				}

				mImageLoader.displayImage(url, content, mOptionsForContent);

			}

			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					intent.setClass(getApplicationContext(),
							ImageViewActivity.class);

					intent.putExtra("imgkey", key);
					intent.putExtra("imghost", Config.getSystemConfig(
							getApplicationContext()).systemConfig.qiniuMessageHost);
					startActivity(intent);
				}
			});

			return wh;

		}
	}

	/**
	 * Handles "SHOW_CHAT" broadcasts with the packet as XML in three cases. An error packet with
	 * an id shows a toast and marks that message failed (state 2). A receipt id marks its message
	 * delivered (1) and tells the send manager. A message from the current peer is added to the
	 * list; anything else only refreshes the unread badge.
	 */
	class ChatMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talker.client.SHOW_CHAT".equals(action)) {
				String xml = intent.getStringExtra("MESSAGE_XML");

				LMessage message = Msg.parseMessage(xml);

				if (message.getType() == Message.Type.error) {
					String packetId = message.getPacketID();
					if (!TextUtils.isEmpty(packetId)) {

						XMPPError error = message.getError();
						if (error != null) {

							// A sender containing "@muc" with an AUTH error gets the not-in-group
							// toast; other errors show their condition in the toast.
							if (message.getFrom().contains("@muc")
									&& error.getType() == XMPPError.Type.AUTH) {
								String tips = "你已经不在群中，无法发言";
								Toast.makeText(getApplicationContext(), tips,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										"发送错误(" + error.getCondition()
												+ XMPPError.Type.AUTH.toString()
												+ ")", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							Toast.makeText(getApplicationContext(), "发送错误",
									Toast.LENGTH_SHORT).show();
						}
						android.os.Message msgError = mHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putInt("state", 2);
						msgError.setData(bundle);
						msgError.what = process_status;
						msgError.obj = packetId;
						msgError.sendToTarget();

						return;
					}
				}

				String receivedId = message.getReceivedId();
				// The literal string "null" counts as no receipt id, as well as an empty one.
				if (!TextUtils.isEmpty(receivedId)
						&& !receivedId.equals("null")) {

					String chatId = receivedId;
					android.os.Message msg = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putInt("state", 1);
					msg.setData(bundle);
					msg.what = process_status;
					msg.obj = chatId;
					msg.sendToTarget();

					mSendManager.updateTaskState(chatId,
							SendMessageManager.TaskState.SUCCESS);
				} else if (message.getFrom().contains(mWithWho)) {
					TMessage cmsg = Msg.createCMsg(null, message,
							getApplicationContext(), false);

					android.os.Message msg = mHandler.obtainMessage();
					msg.what = process_msg;
					msg.obj = cmsg;
					msg.sendToTarget();
				} else {
					updateMessageTips();
				}

			}
		}
	}

	/**
	 * Clamps the requested count to 1..1000: 0 or less and anything above 1000 both become 1000.
	 * The loop runs from 0 to mCount inclusive, so a count of 3 sends "0", "1", "2", "3", one
	 * message every 2000 ms.
	 */
	class TestChatThread extends Thread {
		int mCount = 0;

		int MAX = 1000;

		TestChatThread(int count) {
			mCount = count;

			if (mCount > MAX)
				mCount = MAX;
			if (mCount <= 0) {
				mCount = MAX;
			}
		}

		@Override
		public void run() {

			int count = 0;
			while (!STOPTEST && count <= mCount) {
				// mHandler is copied to a local each round because onDestroy can set it to null at
				// any time; null ends the loop.
				Handler handler = mHandler;
				if (handler == null) {
					break;
				}
				android.os.Message msg = handler.obtainMessage();
				msg.what = process_test;
				msg.arg1 = count;
				msg.sendToTarget();
				count++;
				try {
					sleep(MAX * 2);
				} catch (Exception e) {

				}
			}

		}

	}

	/**
	 * Any notification broadcast refreshes the unread badge.
	 */
	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateMessageTips();
		}
	}

	/**
	 * Resets the unread count of the open conversation before redrawing the badge, so this chat's
	 * messages are not counted as unread while it is on screen.
	 */
	private void updateMessageTips() {
		if (mWithWho != null) {
			Msg.resetLastMessageCount(this, mWithWho);
			setUnread(getActionBar().getCustomView());
		}

	}

	/**
	 * Registers the four receivers that onPause removes. The chat and packet receivers are
	 * registered with a broadcast permission, so only senders holding that permission can reach
	 * them.
	 */
	public void registerNotificationReceiver() {
		IntentFilter messageFilter = new IntentFilter();
		messageFilter.addAction(AndroidNotify.MESSAGE_ACTION);
		registerReceiver(messageReceiver, messageFilter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talker.client.SHOW_CHAT");
		registerReceiver(chatReceiver, filter, "cn.melraro.nb.permission.CHAT", null);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("cn.melraro.client.processPacket");
		registerReceiver(mProcessPacketReceiver, filter1, "cn.melraro.nb.permission.CHAT", null);

		IntentFilter afterRoomUpdatefilter = new IntentFilter();
		afterRoomUpdatefilter.addAction(Actions.ACTION_ATTACH_DATA);
		registerReceiver(receiver, afterRoomUpdatefilter);
	}

	/**
	 * Runs dealWithTopRightBtn again when room data is attached, so the info button follows
	 * membership changes.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return;

			if (action.equals(Actions.ACTION_ATTACH_DATA)) {
				dealWithTopRightBtn();
			}

		}

	};

	public void unregisterNotificationReceiver() {
		unregisterReceiver(messageReceiver);
		unregisterReceiver(chatReceiver);
		unregisterReceiver(mProcessPacketReceiver);
		unregisterReceiver(receiver);

	}

	/**
	 * The text is trimmed before copying. On API 11 and above it goes in as plain-text ClipData,
	 * with the trimmed text also used as its label; older devices use the text clipboard service.
	 */
	@SuppressWarnings("deprecation")
	public static void copy(String content, Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// API 11
			android.content.ClipboardManager cmb = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(content.trim(),
					content.trim());
			cmb.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager cmb = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(content.trim());
		}

		Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any processed packet shows the connection is alive: if a timeout task is pending, it is
	 * cancelled and the reconnect banner is hidden.
	 */
	private BroadcastReceiver mProcessPacketReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.melraro.client.processPacket".equals(action)) {

				String xml = intent
						.getStringExtra("MESSAGE_XML");

				Log.v(TAG, "processpacket:" + xml);

				Trace.sysout("processpacket:" + xml);

				if (mTimeoutTask != null) {
					mTimeoutTask.cancel();
					mHandler.sendEmptyMessage(CONNECTED);
				}

			}

		}
	};

	/**
	 * Finds a message by local id from the end, sets its status, and posts update_msg so the
	 * redraw happens on the main thread.
	 */
	void updateListStautsById(long id, int state) {
		int count = mList.size();
		for (int i = count - 1; i >= 0; i--) {
			TMessage cmsg = mList.get(i);
			if (cmsg.getId() == id) {
				cmsg.setStatus(state);

				android.os.Message msg = mHandler.obtainMessage();
				msg.what = update_msg;
				msg.obj = cmsg;
				msg.sendToTarget();
				break;
			}
		}
	}

	/**
	 * Updates only the visible row of the message, at list index - first visible position.
	 * Progress is 100 * current / total in whole percent, so 512 of 2048 bytes shows "25%".
	 * Reaching 100 marks the message delivered (1) and hides the overlay.
	 */
	public void updateItemBy(TMessage item, long current, long total) {
		if (mListView != null) {
			int i = mList.indexOf(item);

			int index = i;
			int visiblePosition = mListView.getFirstVisiblePosition();
			View convertView = mListView.getChildAt(index - visiblePosition);
			if (convertView != null) {
				TextView progresstxt = ((TextView) convertView
						.findViewById(R.id.uploading_tv));
				ProgressBar progress = ((ProgressBar) convertView
						.findViewById(R.id.uploading_pb));

				LinearLayout msgMengban = (LinearLayout) convertView
						.findViewById(R.id.progresspanel);

				int p = (int) (100 * current / total);
				progresstxt.setText(new StringBuilder()
						.append(String.valueOf(p)).append("%").toString());

				if (p == 100) {
					item.setStatus(1);

				}

				if (item.getStatus() == 2) {
					progress.setVisibility(View.VISIBLE);
					msgMengban.setVisibility(View.VISIBLE);
				} else if (item.getStatus() == 1) {
					progress.setVisibility(View.GONE);
					msgMengban.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Selects the newest message; with an empty list the selection index is -1.
	 */
	private void showLatest() {
		if (mListView != null) {
			mListView.setSelection(mList.size() - 1);
		}
	}

	@Override
	public void onSuccess(long localId) {

	}

	/**
	 * Marks the failed message with state 2 through the same process_status path as error packets;
	 * the id is passed as a string and matched against message ids. Then it warns about the
	 * network and starts the main service.
	 */
	@Override
	public void onFailure(String localId, Exception e) {

		Bundle bundle = new Bundle();
		bundle.putInt("state", 2);

		Handler handler = mHandler;
		if (handler != null) {
			android.os.Message msgError = handler.obtainMessage();
			msgError.setData(bundle);
			msgError.what = process_status;
			msgError.obj = String.valueOf(localId);
			msgError.sendToTarget();
		}
		maybeReconnect2();
		MainService.startMainService(getApplicationContext(), null, "");
	}

	/**
	 * Filled by initCache and read by getTTitle.
	 */
	private String roomName = "";

	private int mNumOfMembers = 0;

	/**
	 * Bare xmpp account to user, filled for one-to-one chats; mCacheMember maps a member's user
	 * name to the member, for members whose user is set.
	 */
	private Map<String, User> mCacheUser = new HashMap<String, User>();

	private Map<String, GroupChatApi.Member> mCacheMember = new HashMap<String, GroupChatApi.Member>();

	/**
	 * Shared by all send paths to turn media bodies into JSON message bodies.
	 */
	private Gson mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	/**
	 * For a group, takes the room name and member count and caches members by user name. For a
	 * one-to-one chat, strips the resource from mWithWho, so "a@host/AndroidClient" becomes
	 * "a@host", and caches that user under the bare account with its nickname as the title.
	 */
	public void initCache() {

		if (chatType == Message.Type.groupchat) {

			GroupChatApi.Room room = GroupChatApi.Room.exitByRoomAccount(
					getApplicationContext(), mWithWho);
			if (room != null) {
				roomName = room.getRoomName();

				List<GroupChatApi.Member> members = GroupChatApi.Member
						.getMembersByRoomId(getApplicationContext(),
								room.getId());
				if (members != null) {
					mNumOfMembers = members.size();
					for (int i = 0; i < members.size(); i++) {
						GroupChatApi.Member member = members.get(i);
						if (member != null) {

							User user = member.user;
							if (user != null) {
								mCacheMember.put(member.userName, member);
							}

						}

					}
				}

			}
		} else if (chatType == Message.Type.chat && mWithWho != null) {

			int indexOf = mWithWho.indexOf("/");

			String from = mWithWho;
			if (indexOf != -1) {
				from = mWithWho.substring(0, indexOf);
			}

			User user = User.getUserByXmppAccount(getApplicationContext(),
					from);
			roomName = user.getNickName();
			mCacheUser.put(from, user);
		}
	}

	/**
	 * The own full account returns mUser. Otherwise "room@host/nick" is split into the resource
	 * "nick" and the bare "room@host". In group chats the member cache, then the user table, is
	 * searched by the resource. In one-to-one chats the user cache, then the table, is searched by
	 * the bare account. A bare account equal to the own account also returns mUser, and no match
	 * returns null.
	 */
	protected User getChatUser(String xmppAccount) {
		User user = null;
		if (xmppAccount.equals(mUser.getXmppAccount())) {
			user = mUser;
		} else {

			int indexOf = xmppAccount.indexOf("/");

			String from = "";
			if (indexOf != -1) {
				from = xmppAccount.substring(indexOf + 1);
				xmppAccount = xmppAccount.substring(0, indexOf);
			}

			if (xmppAccount.equals(mUser.getXmppAccount())) {
				user = mUser;
			} else {

				if (chatType == Message.Type.groupchat) {
					GroupChatApi.Member member = mCacheMember.get(from);
					if (member != null) {
						user = member.user;
					}

					if (user == null) {
						user = User.getUserByName(getApplicationContext(), from);
					}

				} else if (chatType == Message.Type.chat) {
					if (user == null) {
						user = mCacheUser.get(xmppAccount);
					}
					if (user == null) {
						user = User.getUserByXmppAccount(
								getApplicationContext(), xmppAccount);

					}

				}

			}
		}
		return user;
	}

}

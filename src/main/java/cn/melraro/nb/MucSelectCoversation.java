/*
 * Lets the user pick contacts for a multi-user chat, either to start a new chat or to add members
 * to an existing room passed in the intent. Picking and unpicking go through the selection map,
 * whose put and remove hooks post messages to mHandler; the handler then adds or removes a square
 * avatar in the bottom bar, refreshes the list adapters and enables the finish button only while
 * something is selected. Pressing finish with exactly one contact opens a one-to-one chat. With
 * more than one, it asks the server to create a room and waits for a chat broadcast, whose sender
 * is then used as the room account for adding the members. In add mode the selected names go
 * straight to the add-member call and come back as the activity result.
 */
package cn.melraro.nb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melraro.lib.utlis.Trace;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.fragment2.MucSelectFriendsFragment;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.view.PagerSlidingTabStrip;

import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_mul_select_conversation)
public class MucSelectCoversation extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

	/**
	 * Intent extra keys: the request code picks add-to-room mode, KEY_ROOM carries the existing
	 * room, and ALLREADY_SELECTED carries the user names selected earlier; KEY_APPENDED_MEMBERS
	 * names the extra in the returned result.
	 */
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String KEY_ROOM = "key_room";
	public static final String ALLREADY_SELECTED = "ALLREADY_SELECTED";
	public static final String KEY_APPENDED_MEMBERS = "names";

	@InjectView(R.id.horizontalScrollView1)
	HorizontalScrollView mHScroll;
	@InjectView(R.id.contacts)
	LinearLayout mAddContacts;

	@InjectView(R.id.address_select_finish_btn)
	Button mSelect;
	@InjectView(R.id.address_selectd_avatar_ll)
	LinearLayout mSelectedUIContainer;

	private List<String> mAllReadySelectedList;
	/**
	 * User names that were already in the room when it was passed in; filled from the intent only
	 * when a room is present.
	 */
	private List<String> mSelectedUserCantCancell = new ArrayList<String>();
	private int LAYOUT_frienditem = R.layout.select_friends_contact_item;
	/**
	 * Scroll-bar height and the avatar side length derived from it; both stay 0 until the delayed
	 * measuring runnable in onCreate has run.
	 */
	private int mScrollW = 0;
	private int mItemW = 0;
	/**
	 * Runs the 30-second room-creation timeout, which reports through message 0 on mHandler.
	 */
	private Timer mTimer = new Timer();

	/**
	 * Insertion-ordered map from user name to Friend, so avatars and the generated room name
	 * follow the order of selection. Each put or remove posts a message to mHandler, so the bar
	 * and button are updated on the main looper after the map has already changed.
	 */
	private Map<String, Friend> mSelectedUser = new LinkedHashMap<String, Friend>() {
		private static final long serialVersionUID = 6544145364298106864L;

		@Override
		public Friend put(String key, Friend value) {
			Trace.sysout("mSelectedUser->put:" + value);
			if (value != null) {
				Message msg = getMes(value);
				msg.what = WHEN_A_FRIEND_ADD_TO_CONVERSATION;
				mHandler.sendMessage(msg);
			}
			// Any non-null put posts an add message, even when it replaces an existing key;
			// addFriendUI finds the existing tagged view and creates no duplicate.
			return super.put(key, value);
		}

		@Override
		public Friend remove(Object key) {
			// The message is posted only when a key was really present, so removing an unknown
			// name leaves the UI alone.
			Friend friend = super.remove(key);
			if (friend != null) {
				Message msg = getMes(friend);
				msg.what = WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION;
				mHandler.sendMessage(msg);
			}
			return friend;
		}

		private Message getMes(Friend friend) {
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable(FRIEND_TO_UI, friend);
			msg.setData(bundle);
			return msg;
		}
	};

	/**
	 * Handler message codes. The add code (100) has the same value as
	 * REQUEST_CODE_ADD_FRIEND_TO_COVERSATION, but the two are used in different places, one as
	 * msg.what and one as the intent request code.
	 */
	protected static final int WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION = 200;
	protected static final int WHEN_NEED_UPDATE_UI = 10000;
	public static final int CREATE_AND_ADD_FRIEND_TO_COVERSATION = 300;
	public static final int REQUEST_CODE_ADD_FRIEND_TO_COVERSATION = 100;
	private static final int TIME_OUT = 1000 * 30;
	private ProgressDialog mProgressDialog;
	private MucCoversationReceiver mReceiver;
	private GroupChatApi.Room mRoom;

	/**
	 * Registered only after a room-creation request starts. Each matching broadcast parses the
	 * message XML and treats its sender as the new room, then adds every selected user to it.
	 */
	class MucCoversationReceiver extends BroadcastReceiver {
		public static final String TEST = "com.huotu.talker.MUCCOVERSATIONRECEIVER";
		public static final String MESSAGE = "消息内容";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				Trace.sysout(action);
				if (TEST.equals(action)) {
					String messageXml = intent.getStringExtra(MESSAGE);
					org.jivesoftware.smack.packet.Message message = Msg.parseMessage(messageXml);
					List<String> names = getNameListFromMap();
					String from = message.getFrom();
					memberAdd(names, from);
				}
			}
		}
	}

	public static final String TAB_FRIENDS = "friends";
	public static final String TAB_NEIGHBORS = "neighbors";
	private static final String FRIEND_TO_UI = "friend";

	/**
	 * Pager adapter that builds each tab's fragment from its class name and arguments, and records
	 * the fragment under the tab's tag so the activity can reach its list adapter later.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		// map fragments by tag
		private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		public TabsAdapter(FragmentActivity activity, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(String tag, Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		/**
		 * Returns null for an empty tag or for a tab whose fragment the pager has not yet created
		 * through getItem.
		 */
		public Fragment getItemByTag(String tag) {
			return TextUtils.isEmpty(tag) ? null : mFragments.get(tag);
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// A new fragment is built on each call, and the map entry for the tag is replaced, so
			// the map keeps the latest instance.
			Fragment fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			mFragments.put(info.tag, fragment);
			return fragment;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@InjectView(R.id.viewPager)
	ViewPager mViewPager;
	@InjectView(R.id.slidingTabStrip)
	PagerSlidingTabStrip mPagerSlidingTabStrip;
	private TabsAdapter mTabsAdapter;
	/**
	 * Maps pager position to tab tag, so getCurrentFragment can turn the current page into a
	 * fragment lookup.
	 */
	private Map<Integer, String> mIndex = new HashMap<Integer, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSelect.setOnClickListener(this);
		mAddContacts.setOnClickListener(this);

		// calc item width
		mSelectedUIContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollW = mHScroll.getHeight();
				mSpace = getResources().getDimensionPixelOffset(R.dimen.dimen_3dp);
				mItemW = mScrollW - mSpace * 2;
			}
		}, 20);

		// add previously selected user to the dialog
		handleComeIntent();

		// The add-contacts entry is hidden, and the first update disables the finish button while
		// nothing is selected.
		mAddContacts.setVisibility(View.GONE);
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);

		// Only the friends tab is added; page 0 is mapped to its tag for getCurrentFragment.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		Bundle argsForFriends = new Bundle();
		argsForFriends.putString("key_type", MucSelectFriendsFragment.GroupChatUserType.FREINDS.toString());
		mTabsAdapter.addTab(TAB_FRIENDS, MucSelectFriendsFragment.class, argsForFriends);
		mIndex.put(0, TAB_FRIENDS);
		mViewPager.setCurrentItem(0);
		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}

	public MucSelectFriendsFragment getCurrentFragment() {
		int currentItem = mViewPager.getCurrentItem();
		String key = mIndex.get(currentItem);
		Fragment fragment = mTabsAdapter.getItemByTag(key);
		return (fragment != null ? (MucSelectFriendsFragment) fragment : null);
	}

	/**
	 * With a room, the earlier names only become the non-cancellable list and are not shown as
	 * avatars. Without a room, each name that resolves to a Friend is put into the selection map,
	 * and the map's hook then adds the avatar.
	 */
	protected void handleComeIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			Serializable object = intent.getSerializableExtra(KEY_ROOM);
			mAllReadySelectedList = intent.getStringArrayListExtra(ALLREADY_SELECTED);

			if (object != null) {
				mRoom = (GroupChatApi.Room) object;
				if (mAllReadySelectedList != null) {
					setSelectedUserCantCancell(mAllReadySelectedList);
				}
			} else if (mAllReadySelectedList != null) {
				// The 50ms delay is longer than the 20ms width measurement on the same view, so
				// the avatars created here get a measured size instead of 0.
				mSelectedUIContainer.postDelayed(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < mAllReadySelectedList.size(); i++) {
							String userName = mAllReadySelectedList.get(i);
							Friend friend = Friend.getFriendByUsername(getApplicationContext(), userName);
							if (friend != null) {
								getSelectedUser().put(userName, friend);
							}
						}
					}
				}, 50);
			}
		}
	};

	/**
	 * Avatars are tagged with the user name, so the tag lookup finds the exact view to drop;
	 * nothing happens if it is already gone.
	 */
	public void removeFriendUIFromBottomBar(Friend friend) {
		View view = mSelectedUIContainer.findViewWithTag(friend.getUser().getUserName());
		if (view != null) {
			mSelectedUIContainer.removeView(view);
		}
	};

	private int mSpace;

	/**
	 * Updates the text if a view with this user's tag exists as a TextView. Otherwise it builds a
	 * new avatar, loads the head picture when the resolved URL is non-empty, and inserts it.
	 */
	public void addFriendUI(final Friend friend) {
		if (friend != null) {
			View view = mSelectedUIContainer.findViewWithTag(friend.getUser().getUserName());
			if (view != null) {
				if (view instanceof TextView) {
					TextView tv = (TextView) view;
					tv.setText(friend.getUser().getUserName());
				}
			} else {
				ImageView tv = createItem(friend);

				String headPic = friend.getUser().getHeadPic();
				headPic = RestClient.getImgUrl(headPic, -1, -1, -1, -1, getApplicationContext());
				if (headPic != null && !headPic.equals("")) {
					mImageLoader.displayImage(headPic, tv);
				}

				int count = mSelectedUIContainer.getChildCount();
				// Inserting at count-1 keeps the container's last child at the end, so new avatars
				// appear just before it.
				mSelectedUIContainer.addView(tv, count - 1);
				mHScroll.postDelayed(new Runnable() {

					@Override
					public void run() {
						// An oversized x offset is clamped by the scroll view, so the bar scrolls
						// to its right end and shows the newest avatar.
						mHScroll.scrollTo(1000000, 0);
					}
				}, 20);

				// Replaces the listener set in createItem: tapping an avatar removes the user from
				// the map, and the map's hook then removes the avatar and refreshes the lists.
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getSelectedUser().remove(friend.getUser().getUserName());
					}
				});
			}
		}
	};

	/**
	 * Square ImageView of side mItemW with mSpace margins on both sides, tagged with the user name
	 * for the later findViewWithTag lookups.
	 */
	public ImageView createItem(Friend friend) {
		ImageView iv = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemW, mItemW);
		lp.leftMargin = mSpace;
		lp.rightMargin = mSpace;
		iv.setLayoutParams(lp);
		iv.setOnClickListener(this);
		iv.setTag(friend.getUser().getUserName());
		return iv;
	};

	@Override
	public boolean onQueryTextSubmit(String query) {
		Toast.makeText(this, "You searched for: " + query, Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	private static final int WHEN_A_FRIEND_ADD_TO_CONVERSATION = 100;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			// Room-creation timeout from mTimer. It acts only if the progress dialog is still
			// showing, so a request that has already ended gets no toast.
			case 0:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					Toast.makeText(MucSelectCoversation.this, "创建多人聊天超时，请重试", Toast.LENGTH_SHORT).show();
					updateUI();
					mHandler.sendEmptyMessage(10000);
				}
				break;
			case WHEN_A_FRIEND_ADD_TO_CONVERSATION:
				Trace.sysout("WHEN_A_FRIEND_ADD_TO_CONVERSATION");
				Bundle bundle = msg.getData();
				Friend friend = (Friend) bundle.getSerializable(FRIEND_TO_UI);
				addFriendUI(friend);
				mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				break;
			case WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION:
				Trace.sysout("WHEN_A_FRIEND_REMOVED_FROM_CONVERSATION");
				Bundle bundle2 = msg.getData();
				Friend friend2 = (Friend) bundle2.getSerializable(FRIEND_TO_UI);
				removeFriendUIFromBottomBar(friend2);

				// Each list adapter redraws the removed friend's row, e.g. to clear its checked
				// state.
				List<MucSelectFriendsFragment.thisAdapter> adapters = getAdapters();
				for (int i = 0; i < adapters.size(); i++) {
					MucSelectFriendsFragment.thisAdapter adapter = adapters.get(i);
					if (adapter != null) {
						adapter.updateUIByFriend(friend2);
					}
				}
				mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
				break;
			case WHEN_NEED_UPDATE_UI:
				updateUI();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The finish button is enabled exactly when at least one user is selected.
	 */
	private void updateUI() {
		if (getSelectedUser().size() > 0) {
			mSelect.setEnabled(true);
		} else if (getSelectedUser().size() == 0) {
			mSelect.setEnabled(false);
		}
	}

	/**
	 * Collects the list adapter of each tab fragment the pager has created; tabs with no fragment
	 * are skipped, so the result may be empty.
	 */
	protected List<MucSelectFriendsFragment.thisAdapter> getAdapters() {
		List<MucSelectFriendsFragment.thisAdapter> adapters = new ArrayList<MucSelectFriendsFragment.thisAdapter>();
		Fragment fragment1 = mTabsAdapter.getItemByTag(TAB_FRIENDS);
		Fragment fragment2 = mTabsAdapter.getItemByTag(TAB_NEIGHBORS);
		if (fragment1 != null) {
			MucSelectFriendsFragment fragment = (MucSelectFriendsFragment) fragment1;
			adapters.add(fragment.getAdapter());
		}
		if (fragment2 != null) {
			MucSelectFriendsFragment fragment = (MucSelectFriendsFragment) fragment2;
			adapters.add(fragment.getAdapter());
		}
		return adapters;
	}

	@Override
	protected void onDestroy() {
		// Stops a pending timeout and drops any queued timeout message so the handler does not
		// touch a destroyed activity.
		mTimer.cancel();
		mHandler.removeMessages(0);
		try {
			// unregisterReceiver throws when the receiver was never registered, as happens when no
			// room creation started; the exception is swallowed.
			unregisterReceiver(mReceiver);
		} catch (Exception e2) {

		}
		super.onDestroy();
	};

	@Override
	public void onClick(View v) {
		if (v == mSelect) {
			// Add mode needs both the request code and a room from the intent. Otherwise any
			// selection count other than one creates a new room.
			if (getRequestCode() == REQUEST_CODE_ADD_FRIEND_TO_COVERSATION && mRoom != null) {
				mProgressDialog = ProgressDialog.show(MucSelectCoversation.this, "", "正在添加好友", true, false);
				List<String> names = getNameListFromMap();
				memberAdd(names, mRoom.getRoomAccount());
			} else {
				int size = getSelectedUser().keySet().size();
				if (size != 1) {
					// create room
					StringBuilder sb = new StringBuilder();
					int i = 0;
					Iterator<String> iterator = getSelectedUser().keySet().iterator();
					while (iterator.hasNext()) {
						String userName = iterator.next();
						Friend friend = getSelectedUser().get(userName);
						String nickName = friend.getUser().getNickName();
						if (i != 0) {
							sb.append("、");
						}
						sb.append(nickName);
						i++;
					}
					String roomName = sb.toString();
					if (TextUtils.isEmpty(roomName)) {
						roomName = mUser.getNickName() + "创建群聊";
					}
					GroupChatApi.roomsAdd(getApplicationContext(), roomName, new AsyncHttpResponseHandler() {

						@Override
						public void onStart() {
							mSelect.setEnabled(false);

							// The first request creates the dialog and schedules the 30s timeout.
							// Later requests reuse the dialog without scheduling another timeout.
							if (mProgressDialog == null) {
								mProgressDialog = ProgressDialog.show(MucSelectCoversation.this, "", "正在创建多人聊天", true, false);
								mTimer.schedule(new TimerTask() {

									@Override
									public void run() {
										mHandler.sendEmptyMessage(0);
									}
								}, TIME_OUT);
							} else {
								mProgressDialog.show();
							}
							// The receiver is registered once, with a permission so only senders
							// holding it can deliver the room broadcast.
							if (mReceiver == null) {
								mReceiver = new MucCoversationReceiver();
								IntentFilter filter = new IntentFilter();
								filter.addAction(MucCoversationReceiver.TEST);
								registerReceiver(mReceiver, filter, "cn.melraro.nb.permission.CHAT", null);
							}
						}

						@Override
						public void onFinish() {
						}

						@Override
						public void onSuccess(int statusCode, String content) {
							Trace.sysout(content);
							if (!TextUtils.isEmpty(content)) {
								Api.roomsAdd mApi = Api.get_22_1(content);
								// A result of 1 does nothing here: the flow continues when the
								// receiver gets the room broadcast and calls memberAdd. Any other
								// result only shows the server message.
								if (mApi.result == 1) {
								} else if (mApi.result == -1) {
									Toast.makeText(MucSelectCoversation.this, mApi.msg, 0).show();
								} else {
									Toast.makeText(MucSelectCoversation.this, mApi.msg, 0).show();
								}
							}
						}
					});
				} else {
					// open a single chat with the only selected user
					Intent intent = new Intent();
					intent.setClass(this, ChatUiActivity.class);
					Iterator<String> iterator = getSelectedUser().keySet().iterator();
					if (iterator.hasNext()) {
						String userName = iterator.next();
						intent.putExtra("用户参数", getSelectedUser().get(userName).getUser());
						startActivity(intent);
					}
				}
			}
		}
	}

	/**
	 * User names come from each Friend's User in map order, so they match the keys used by the put
	 * hook.
	 */
	protected List<String> getNameListFromMap() {
		List<String> names = new ArrayList<String>();
		Iterator<String> it = getSelectedUser().keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Friend friend = getSelectedUser().get(key);
			names.add(friend.getUser().getUserName());
		}
		return names;
	}

	/**
	 * from is converted to an XMPP account before the request. On result 1 it cancels the timeout,
	 * stores the returned members and looks up the local room by that account. In add mode it
	 * returns the names as RESULT_OK. Otherwise it opens a group chat titled with the room name.
	 * Every failure path dismisses the dialog and shows a toast.
	 */
	protected void memberAdd(final List<String> names, final String from) {
		GroupChatApi.roomMemberAdd(getApplicationContext(), ChatReceiver.getXmppAccount(from), names, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				Trace.sysout(content);
				if (!TextUtils.isEmpty(content)) {
					Api.roomMemberAdd mApi = Api.get_22_2(content);
					if (mApi.result == 1) {
						mTimer.cancel();
						GroupChatApi.Member.insertMembers(getApplicationContext(), null, mApi.members);

						GroupChatApi.Room room = GroupChatApi.Room.exitByRoomAccount(getApplicationContext(), ChatReceiver.getXmppAccount(from));
						if (getRequestCode() == REQUEST_CODE_ADD_FRIEND_TO_COVERSATION) {
							Intent intent = new Intent();
							// The cast holds because getNameListFromMap always builds an
							// ArrayList.
							intent.putStringArrayListExtra(KEY_APPENDED_MEMBERS, (ArrayList<String>) names);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							User user = new User();
							user.setNickName(room.getRoomName());
							user.setXmppAccount(from);
							Intent _intent = new Intent();
							_intent.setClass(MucSelectCoversation.this, ChatUiActivity.class);
							_intent.putExtra("用户参数", user);
							_intent.putExtra("chat_type", "group");
							startActivity(_intent);
							finish();
						}
					} else if (mApi.result == -1) {
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(), mApi.msg, 0).show();
					} else {
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(), mApi.msg, 0).show();
					}
				} else {
					dismissProgressDialog();
					Toast.makeText(getApplicationContext(), "请求失败", 0).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				dismissProgressDialog();
				Toast.makeText(getApplicationContext(), "请求失败", 0).show();
			}
		});
	};

	/**
	 * Besides closing the dialog, it queues a button refresh so the finish button again matches
	 * the current selection.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mHandler.sendEmptyMessage(WHEN_NEED_UPDATE_UI);
	}

	/**
	 * Returns -1 when the extra is missing, which never matches add mode.
	 */
	protected int getRequestCode() {
		return getIntent().getIntExtra(REQUEST_CODE, -1);
	}

	public Map<String, Friend> getSelectedUser() {
		return mSelectedUser;
	}

	/**
	 * The put and remove hooks belong only to the map built in the field initializer; a map passed
	 * in here posts no UI messages.
	 */
	public void setSelectedUser(Map<String, Friend> mSelectedUser) {
		this.mSelectedUser = mSelectedUser;
	}

	public List<String> getSelectedUserCantCancell() {
		return mSelectedUserCantCancell;
	}

	public void setSelectedUserCantCancell(List<String> mSelectedUserCantCancell) {
		this.mSelectedUserCantCancell = mSelectedUserCantCancell;
	}
}

/*
 * Shows the list of recent conversations, one row per LastMessage loaded through
 * Msg.getAllLastMessage, and opens a different screen for each row's type code. onActivityCreated
 * creates the adapter once and loads mMessages. The adapter and every click handler index that
 * same list by ListView position, and notifyChatUpdated replaces it and redraws. A long press
 * stores the row position, and the context menu's delete action then removes that row from storage
 * and from the list. A polling thread checks every three seconds whether the chat service is
 * connected; once it is, the thread posts to mHandler, which hides the action bar's progress
 * spinner.
 */
package cn.melraro.nb.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.utlis.TimeUtils;
import cn.melraro.nb.ChatReceiver;
import cn.melraro.nb.ChatUiActivity;
import cn.melraro.nb.MucSelectCoversation;
import cn.melraro.nb.NearByActivity;
import cn.melraro.nb.NewsActivity;
import cn.melraro.nb.QuestionReplyActivity;
import cn.melraro.nb.R;
import cn.melraro.nb.ThanksActivity;
import cn.melraro.nb.activityv2.RoboSherlockFragment;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.Utils;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.http.RestClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import roboguice.inject.InjectView;

public class ChatListFragment extends RoboSherlockFragment implements
		View.OnClickListener {
	/**
	 * The message code that StatusThread posts (sendEmptyMessage(0)) and that mHandler matches to
	 * hide the progress spinner.
	 */
	public static final int cs = 0;
	private FriendListAdapter adapter;

	@InjectView(R.id.chat_list)
	ListView mListView;

	/**
	 * Read by the adapter, the click handlers and the context menu, with ListView positions used
	 * as direct indexes; it stays null until initChatList runs.
	 */
	private List<LastMessage> mMessages;
	// index to remove when contexItemSelected
	private int mSelectedIndex = 0;
	private int mCurrentTop = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Does nothing when the activity has no custom action bar view; otherwise it shows the
	 * add-chat icon and right panel, hides the left panel and sets the title.
	 */
	private void setActionBarCustormView() {

		View customView = getSherlockActivity().getSupportActionBar().getCustomView();
		if (customView != null) {
			
			 ImageView right = (ImageView) customView.findViewById(R.id.right_icon);
			 right.setImageResource(R.drawable.ic_add_chat);
			 // The literal 0 equals View.VISIBLE.
			 right.setVisibility(0);
			 View rightpanel =  customView.findViewById(R.id.right_panel);
			 rightpanel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), MucSelectCoversation.class);
						// The fragment may be detached by the time the click arrives, so
						// getActivity() can be null here.
						if (getActivity() != null) {
							getActivity().startActivity(intent);
						}
					}
				});
			 rightpanel.setVisibility(0);

			 // The literal 8 equals View.GONE.
			 customView.findViewById(R.id.left_panel).setVisibility(8);
			 
			TextView title = (TextView) customView.findViewById(R.id.title_area2);

			 title.setText("消息");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (getSherlockActivity() != null) {
			setActionBarCustormView();
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_chat_list, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The item id is compared against a drawable resource id, so this branch fires only for a
		// menu item created with that id, and only if Var.canGoto allows it; anything else goes to
		// the superclass.
		if (item.getItemId() == R.drawable.ic_add_chat) {
			boolean can = Var.canGoto(getActivity(), mUser);
			if (can) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MucSelectCoversation.class);
				if (getActivity() != null) {
					getActivity().startActivity(intent);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter and loaded list persist while the view is recreated, so messages are loaded
		// only on first creation, but the freshly injected ListView always needs the adapter and
		// listeners attached again.
		if (adapter == null) {
			adapter = new FriendListAdapter(getActivity());
			initChatList();
		}
		mListView.setAdapter(adapter);

		mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		mListView.setOnItemLongClickListener(itemLongClickListener);
		mListView.setOnItemClickListener(onItemClickListener);
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Guards against a position that is past the end of a list which has been replaced or
			// shortened since the view was drawn.
			if (mMessages == null || mMessages.size() <= position) {
				return;
			}
			LastMessage message = mMessages.get(position);
			// Clears the stored unread count for this conversation's keyword before the target
			// screen opens.
			Msg.resetLastMessageCount(getActivity(), message.getKeyword());
			// 100 opens thanks, 200 nearby, 300 question replies, and 400 news with title and
			// keyword as extras. 0 opens group chat; any other value opens one-to-one chat keyed
			// by the keyword.
			int type = message.getType();
			if (type == 100) {// 得到的感谢
				Intent intent = new Intent();
				intent.setClass(getActivity(), ThanksActivity.class);
				getActivity().startActivity(intent);
			} else if (type == 200) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), NearByActivity.class);
				getActivity().startActivity(intent);
			} else if (type == 300) {// 问题回复
				Intent intent = new Intent();
				intent.setClass(getActivity(), QuestionReplyActivity.class);
				getActivity().startActivity(intent);
			} else if (type == 400) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), NewsActivity.class);
				intent.putExtra("news_name", message.getTitle());
				intent.putExtra("news_account", message.getKeyword());
				getActivity().startActivity(intent);
			} else if (type == 0) {// 群聊
				if (getActivity() != null) {
					// Opens only if a room exists for the account derived from the keyword. The
					// room's name and background are packed into a User so ChatUiActivity receives
					// the same extra as for single chat, plus chat_type "group".
					GroupChatApi.Room room = GroupChatApi.Room.exitByRoomAccount(getActivity(), ChatReceiver.getXmppAccount(message.getKeyword()));
					if (room != null) {
						User user = new User();
						user.setNickName(room.getRoomName());
						user.setHeadPic(room.getRoombg());
						user.setXmppAccount(message.getKeyword());
						Intent intent = new Intent();
						intent.setClass(getActivity(), ChatUiActivity.class);
						intent.putExtra("用户参数", user);
						intent.putExtra("chat_type", "group");
						getActivity().startActivity(intent);
					}
				}

			} else {// 单聊
				User user = User.getUserByXmppAccount(getActivity(), message.getKeyword());
				Intent intent = new Intent();
				intent.setClass(getActivity(), ChatUiActivity.class);
				intent.putExtra("用户参数", user);
				getActivity().startActivity(intent);
			}

		}
	};
	View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(
				ContextMenu menu,
				View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// The header uses the position supplied with the menu, while deletion later uses
			// mSelectedIndex from the long-click listener.
			AdapterView.AdapterContextMenuInfo contextInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			LastMessage msg = mMessages.get(contextInfo.position);
			menu.setHeaderTitle(msg.getTitle());
			menu.add(0, R.id.chatlist_del, 1, "删除该聊天");
		}
	};

	@Override
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		// Removes the row from storage and from memory, then redraws. It returns true in every
		// case, so every context item is treated as consumed.
		if (mMessages != null && mMessages.size() > mSelectedIndex && aItem.getItemId() == R.id.chatlist_del) {
			LastMessage msg = mMessages.get(mSelectedIndex);
			Utils.deleteLastMessage(getActivity(), msg.getKeyword(), mUser);
			mMessages.remove(mSelectedIndex);
			adapter.notifyDataSetChanged();
		}
		return true;
	}

	AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			mSelectedIndex = position;
			// Returning false lets the long press continue on to the context menu listener.
			return false;
		}
	};

	class FriendListAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		public FriendListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// Reports zero rows while mMessages has not been loaded.
			return mMessages != null ? mMessages.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			// Always null; the click handlers read mMessages directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored; the ViewHolder only
			// groups lookups and is never attached to the view.
			LastMessage msg = mMessages.get(position);
			View view = inflater.inflate(R.layout.chat_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.headImage = (ImageView) view.findViewById(R.id.chat_head_image);
			viewHolder.nameView = (TextView) view.findViewById(R.id.chat_nickname);
			viewHolder.tipsView = (TextView) view.findViewById(R.id.chat_tips);
			viewHolder.chatView = (TextView) view.findViewById(R.id.chat_content);
			viewHolder.timeView = (TextView) view.findViewById(R.id.chat_time);
			viewHolder.failView = (ImageView) view.findViewById(R.id.chat_fail_tips);
			viewHolder.muteNotifyView = (ImageView) view.findViewById(R.id.ic_mute_notify);

			String timeStr = TimeUtils.timeInterval(msg.getShowtime());
			viewHolder.timeView.setText(timeStr);
			Spanned ssb = EmotionProvider.toHtml(msg.getDescription(), getActivity(), viewHolder.chatView,70);
			viewHolder.chatView.setText(ssb);
			viewHolder.nameView.setText(msg.getTitle());
			// For example, a count of 3 shows a badge reading "3", while 0 hides the badge.
			if (msg.getMessagecount() > 0) {
				viewHolder.tipsView.setVisibility(View.VISIBLE);
				viewHolder.tipsView.setText(msg.getMessagecount() + "");
			} else {
				viewHolder.tipsView.setVisibility(View.GONE);
			}
			dealWithMutenotify(viewHolder, msg);
			// A failure while setting the head image is caught, so the row still renders with its
			// text.
			try {
				dealWithType(viewHolder, msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		private void dealWithMutenotify(ViewHolder viewHolder, LastMessage msg) {
			// 0 shows the mute icon; 1 and any other value hide it.
			int switchM = msg.getMsgswitch();
			if (switchM == 0) {
				viewHolder.muteNotifyView.setVisibility(View.VISIBLE);
			} else if (switchM == 1) {
				viewHolder.muteNotifyView.setVisibility(View.GONE);
			} else {
				viewHolder.muteNotifyView.setVisibility(View.GONE);
			}
		}

		/**
		 * Types 100, 200 and 300 get fixed icons, and type 0 builds a head from the room's
		 * members. Every other type, including 400, loads msg.getImage() as a URL, cached in
		 * memory and on disk, with a loading placeholder.
		 */
		private void dealWithType(ViewHolder viewHolder, LastMessage msg) {
			int type = msg.getType();
			if (type == 100) {
				viewHolder.headImage.setImageResource(R.drawable.ic_message_thx);
			} else if (type == 200) {
				viewHolder.headImage.setImageResource(R.drawable.ic_message_help);
			} else if (type == 300) {
				viewHolder.headImage.setImageResource(R.drawable.ic_message_reply);
			} else if (type == 0) {
				if (getActivity() != null && msg != null) {
					try {
						GroupChatApi.Room room = GroupChatApi.Room.exitByRoomAccount(getActivity(),ChatReceiver.getXmppAccount(msg.getKeyword()));
						// If no room matches, room is null and this line throws; the catch leaves
						// the layout's default image in place.
						room.setMembers(GroupChatApi.Member.getMembersByRoomId(getActivity(), room.getId()));
						GroupChatApi.Room.setRoomHead(getActivity(), room, R.dimen.chatheadw, viewHolder.headImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				String headPic = RestClient.getImgUrl(msg.getImage(), -1, -1, -1, -1, getActivity());
				// Image loading is skipped entirely when the URL is null or empty.
				if (headPic != null && !headPic.equals("")) {
					DisplayImageOptions  options =new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.showImageOnLoading(R.drawable.ic_louding)
					.build();
					mImageLoader.displayImage(headPic, viewHolder.headImage,options);
				} 
			}
		}

		class ViewHolder {
			TextView nameView;
			TextView tipsView;
			TextView chatView;
			TextView timeView;
			ImageView failView;
			ImageView muteNotifyView;
			ImageView headImage;
		}

	}

	private void initChatList() {
		mMessages = Msg.getAllLastMessage(getActivity());
	}

	/**
	 * Reloads the whole list from storage. Before onActivityCreated has built the adapter it does
	 * nothing, since that setup loads the list itself.
	 */
	public void notifyChatUpdated() {
		if (adapter != null) {
			mMessages = Msg.getAllLastMessage(getActivity());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Written by StatusThread and used as its loop condition; once it becomes true, the loop ends
	 * and is not rerun by the same flag.
	 */
	boolean success = false;

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cancels the chat notification with ChatReceiver.MOOD_NOTIFICATIONS as its id each time
		// the list returns to the foreground.
		NotificationManager mNotificationManager = ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
		mNotificationManager.cancel(ChatReceiver.MOOD_NOTIFICATIONS);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	class StatusThread extends Thread {
		public StatusThread() {
		}

		public void run() {

			// Checks the connection, then sleeps three seconds, so a service that connects late is
			// noticed within about one interval. The handler is notified only once, on the pass
			// that sees success.
			while (!success) {
				ServiceManager mServiceManager = ServiceManager.getInstance(getActivity());
				if (mServiceManager != null) {
					success = mServiceManager.isServiceConnected(getActivity());
					if (success) {
						mHandler.sendEmptyMessage(0);
					}
				}
				try {
					Thread.sleep(3 * 1000);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Created without a Looper argument, so it runs on the looper of the thread constructing the
	 * fragment; StatusThread's message therefore reaches the UI from its background thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ChatListFragment.cs: {
				// The fragment may be detached when the message arrives, so the activity is
				// checked before the spinner is touched.
				if (getSherlockActivity() != null) {
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
				}
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
	}
}

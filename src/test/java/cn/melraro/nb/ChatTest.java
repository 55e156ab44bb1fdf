package cn.melraro.nb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.chat.ChatService;
import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.lib.chat.XmppManager;
import cn.melraro.nb.activityv2.GroupsActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.groupchat.GroupChatApi;
import cn.melraro.nb.guard.receiver.ScreenReceiver;
import cn.melraro.nb.guard.receiver.TickAlarmReceiver;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.manager.SendMessageManager;
import cn.melraro.nb.push.PushMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import server.Rooms;

/**
 * Chat between two users: the one under test runs the app (its own chat service on prosody), the
 * other one's phone is a plain XMPP client at the resource the app binds.
 */
public class ChatTest extends ServerTest {
	static final Map<String, String> tokens = new HashMap<String, String>();
	User other, me;
	XMPPConnection phone;
	PacketCollector heard;
	ActivityController<MainTabActivity> tabs;
	ServiceController<ChatService> chat;

	@Before
	public void noSenderLeft() throws Exception {
		setStatic(SendMessageManager.class, "instance", null);
	}

	@After
	public void stopChat() throws Exception {
		if (chat != null) {
			chat.destroy();
		}
		if (phone != null) {
			phone.disconnect();
		}
	}

	@Test
	public void stayConnected() throws Exception {
		twoUsersOnline();
		XMPPConnection connection = ServiceManager.getXmppManager().getConnection();
		Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		assertEquals(Integer.getInteger("nb.xmppPort", 5222).intValue(), ((Socket) socket.get(connection)).getPort());

		// The guard's receivers wake the keep-alive service with its tick command.
		new ScreenReceiver().onReceive(app(), new Intent(Intent.ACTION_USER_PRESENT));
		Intent tick = nextService(MainService.class);
		assertEquals("cn.melraro.nb.action.COMMAND", tick.getAction());
		assertEquals("tick", tick.getStringExtra("cmd"));
		assertEquals("Screen", nextService(MainService.class).getStringExtra("cmd"));

		// The network drops the session; the next tick of the alarm connects again.
		((Socket) socket.get(connection)).close();
		idleUntil("the drop is seen", () -> ServiceManager.getXmppManager().getStatus() == XmppManager.DISCONNECTED);
		new TickAlarmReceiver().onReceive(app(), new Intent());
		tick = nextService(MainService.class);
		assertEquals("cn.melraro.nb.action.COMMAND_TICK", tick.getAction());
		Robolectric.buildService(MainService.class, tick).create().startCommand(0, 2);
		runChatService();
		assertTrue(Rooms.ping(me.getXmppAccount() + "/AndroidClient", 5000));
	}

	@Test
	public void receiveMessageAndPush() throws Exception {
		twoUsersOnline();
		phone.sendPacket(text(me, "你好，我是楼下的"));
		idleUntil("the conversation lists the sender", () -> last(other.getXmppAccount()) != null);
		LastMessage row = last(other.getXmppAccount());
		assertEquals(other.getNickName(), row.getTitle());
		assertEquals("你好，我是楼下的", row.getDescription());
		assertEquals(1, row.getMessagecount());
		assertEquals(1, stored(other.getXmppAccount()).size());
		assertNotNull(((Message) heard.nextResult(10000)).getExtension("received", "urn:xmpp:receipts"));
		idleUntil("the sender became a chat friend", () -> String.valueOf(((Map<?, ?>) staticOf("server.Chat", "chatFriends"))
				.get(me.getUserName())).contains(other.getXmppAccount()));
		idleUntil("a notification is shown", () -> shadowOf((NotificationManager) app().getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications().size() > 0);

		// A friend request of the other user reaches me as a push from the push account.
		pushes("record", me.getUserName(), "PUSH_FRIEND_VERIFY", other.getNickName() + "请求加你为好友");
		pushes("count", me.getUserName(), "newFriendCnt");
		get(base + "/qinqin/roomsGetBySchool");
		idleUntil("the friend request is counted", () -> PushMessage.getFriendMessageCount(app()) > 0);
		View tip = ((ViewGroup) tabs.get().findViewById(R.id.tab_bar)).getChildAt(4).findViewById(R.id.tab_tips);
		idleUntil("the tab shows it", () -> tip.getVisibility() == View.VISIBLE && "1".equals(((TextView) tip).getText().toString()));
	}

	@Test
	public void oneToOneChat() throws Exception {
		twoUsersOnline();
		ChatUiActivity ui = chatWith(other);
		assertEquals(other.getNickName(), shown(ui, R.id.title));
		text(ui, R.id.chatting_content_et, "晚上一起散步吗");
		ui.findViewById(R.id.send).performClick();
		Message got = nextBody();
		assertTrue(got.getBody(), got.getBody().contains("\"text\":\"晚上一起散步吗\""));
		assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(got));
		idleUntil("the phone's receipt marks it sent", () -> sent(ui, "晚上一起散步吗").getStatus() == TMessage.STATUS_SUCESS);

		// The reply shows in the open chat, and is kept.
		phone.sendPacket(text(me, "好啊，七点楼下见"));
		idleUntil("the reply is shown", () -> ui.mList.size() == 2);
		assertEquals(2, stored(other.getXmppAccount()).size());
		// Long-press: copy the reply, delete mine.
		ListView list = (ListView) ui.findViewById(R.id.listView1);
		for (int i = 1; i >= 0; i--) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.chatting_content_itv).performLongClick();
			AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems()).indexOf(i == 1 ? "复制" : "删除记录"));
		}
		assertEquals("好啊，七点楼下见", ((android.content.ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(1, ui.mList.size());
		assertEquals(1, stored(other.getXmppAccount()).size());
		onlyTheAppSends("com.talker.client.SHOW_CHAT");
		onlyTheAppSends("cn.melraro.client.processPacket");
	}

	@Test
	public void emojiAndPictures() throws Exception {
		twoUsersOnline();
		ChatUiActivity ui = chatWith(other);
		// An emoji from the panel goes into the text as its code.
		ui.findViewById(R.id.chatting_smiley_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		GridView grid = (GridView) ui.findViewById(R.id.page_item_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("[微笑]", shown(ui, R.id.chatting_content_et));
		ui.findViewById(R.id.send).performClick();
		assertTrue(nextBody().getBody().contains("\"text\":\"[微笑]\""));
		// The other side's emoji shows as its picture.
		phone.sendPacket(text(me, "[大笑]"));
		idleUntil("the reply is shown", () -> ui.mList.size() == 2);
		ListView list = (ListView) ui.findViewById(R.id.listView1);
		CharSequence shown = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.chatting_content_itv)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

		// A picture from the gallery: scaled, uploaded, sent as its key; it opens full size.
		ui.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		JSONObject pic = new JSONObject(nextBody().getBody());
		assertEquals(1, pic.getInt("type"));
		assertTrue(get(base + "/" + pic.getString("url")).length > 0);
		list.getAdapter().getView(2, null, list).findViewById(R.id.chatting_content_iv).performClick();
		Intent view = nextStarted(ui, ImageViewActivity.class);
		assertEquals(pic.getString("url"), view.getStringExtra("imgkey"));
		open(ImageViewActivity.class, view);
	}

	@Test
	public void conversations() throws Exception {
		twoUsersOnline();
		phone.sendPacket(text(me, "在吗"));
		idleUntil("the chat is listed", () -> last(other.getXmppAccount()) != null);
		// Then a neighbour's question nearby, as the questions area records it.
		Map<String, Object> question = new HashMap<String, Object>();
		question.put("question", "谁家有梯子借用一下");
		((Map<String, Object>) pushes("record", me.getUserName(), "PUSH_QUESTION_NEARPUSH", "附近有人求助"))
				.put("questionModel", question);
		get(base + "/qinqin/roomsGetBySchool");

		ListView list = (ListView) tabs.get().findViewById(R.id.chat_list);
		idleUntil("the notice row is listed", () -> list.getAdapter().getCount() == 2 && row(list, R.id.chat_nickname, "附近求助") != null);
		View chatRow = row(list, R.id.chat_nickname, other.getNickName());
		assertEquals("在吗", shown(chatRow, R.id.chat_content));
		assertEquals("1", shown(chatRow, R.id.chat_tips));
		assertEquals("附近求助", Msg.getAllLastMessage(app()).get(0).getTitle()); // newest first
		list.performItemClick(null, 0, 0);
		assertEquals(NearByActivity.class.getName(), shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		Intent chatIntent = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(ChatUiActivity.class.getName(), chatIntent.getComponent().getClassName());
		assertEquals(other.getXmppAccount(), withWhom(chatIntent));

		// Delete the chat: long-press, then the menu's item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		tabs.get().getSupportFragmentManager().findFragmentById(R.id.tab_content)
				.onContextItemSelected(new RoboMenuItem(R.id.chatlist_del));
		assertEquals(1, list.getAdapter().getCount());
		assertNull(last(other.getXmppAccount()));

		// A system notice from a sender this phone doesn't know yet: the rest of its batch still
		// lands, and the notice is kept once the sender is fetched.
		User third = newUserOnPhone(newPhone());
		pushes("record", me.getUserName(), "PUSH_SYSTEM_NOTIFY", "<message from=\"" + third.getXmppAccount()
				+ "/AndroidClient\" type=\"chat\"><body>" + text(me, "欢迎入住").getBody() + "</body></message>");
		pushes("record", me.getUserName(), "PUSH_FRIEND_VERIFY", third.getNickName() + "请求加你为好友");
		get(base + "/qinqin/roomsGetBySchool");
		idleUntil("the friend request after it is counted", () -> PushMessage.getFriendMessageCount(app()) > 0);
		idleUntil("the notice is kept", () -> last(third.getXmppAccount()) != null);
		assertTrue(stored(third.getXmppAccount()).get(0).getBody().contains("欢迎入住"));
	}

	@Test
	public void createGroupChat() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsersOnline(third);
		Intent chatIntent = newRoom();
		assertEquals("group", chatIntent.getStringExtra("chat_type"));
		String room = withWhom(chatIntent);
		assertEquals(names(me, other, third), members(room));
		// The other user's phone hears of the room.
		Message told = nextBody();
		assertEquals(room + "/" + me.getUserName(), told.getFrom());
		assertTrue(told.getBody(), told.getBody().contains("加入了群聊"));
		assertEquals(other.getNickName() + "、" + third.getNickName(), last(room).getTitle());
		onlyTheAppSends(MucSelectCoversation.MucCoversationReceiver.TEST);
	}

	@Test
	public void groupChat() throws Exception {
		twoUsersOnline();
		call(other, "roomsAdd?roomName=" + URLEncoder.encode("楼长群", "UTF-8"));
		String room = nextBody().getFrom();
		call(other, "roomMemberAdd?roomAccount=" + room + "&userNames=%5B%22" + me.getUserName() + "%22%5D");
		ListView list = (ListView) tabs.get().findViewById(R.id.chat_list);
		idleUntil("the room is listed", () -> row(list, R.id.chat_nickname, "楼长群") != null);
		list.performItemClick(null, 0, 0);
		ChatUiActivity ui = open(ChatUiActivity.class, shadowOf(tabs.get()).getNextStartedActivity());
		onTop(ChatUiActivity.class);
		assertEquals("楼长群", shown(ui, R.id.title));

		text(ui, R.id.chatting_content_et, "大家好，我是新来的");
		ui.findViewById(R.id.send).performClick();
		Message got = nextBody();
		assertEquals(room + "/" + me.getUserName(), got.getFrom());
		assertTrue(got.getBody(), got.getBody().contains("大家好，我是新来的"));

		Message reply = text(null, "欢迎欢迎");
		reply.setTo(room);
		reply.setType(Message.Type.groupchat);
		phone.sendPacket(reply);
		idleUntil("the reply is shown", () -> ui.mList.size() == 3);
		idleUntil("and listed with its sender", () -> (other.getNickName() + "：欢迎欢迎").equals(last(room).getDescription()));
	}

	@Test
	public void groupInfo() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsersOnline(third);
		ChatUiActivity ui = open(ChatUiActivity.class, newRoom());
		String room = ui.getmChatUser().getXmppAccount();
		ui.findViewById(R.id.right_button).performClick();
		Intent infoIntent = shadowOf(ui).getNextStartedActivity();
		ChatRoomInfoUIActivity info = open(ChatRoomInfoUIActivity.class, infoIntent);
		idle();

		info.findViewById(R.id.change_room_name).performClick();
		answerDialog("三楼邻居");
		idleUntil("renamed", () -> "三楼邻居".equals(shown(info, R.id.room_name)));
		info.findViewById(R.id.change_room_nick_name).performClick();
		answerDialog("三楼小王");
		idleUntil("my nickname", () -> "三楼小王".equals(shown(info, R.id.room_nick_name)));
		info.findViewById(R.id.message_switch).performClick();
		idleUntil("its pushes off", () -> !((CheckBox) info.findViewById(R.id.contactitem_select_cb)).isChecked());
		while (!nextBody().getBody().contains("三楼邻居")) { // the other user's phone hears of the new name
		}
		GroupChatApi.Member mine = room(room).getMembers().get(0);
		assertEquals("三楼邻居", room(room).getRoomName());
		assertEquals("三楼小王", mine.roomNickName);
		assertEquals(0, mine.push);

		// Remove the third member: its tile's delete mark.
		tileOf((ViewGroup) info.findViewById(R.id.members), third).findViewById(R.id.room_info_contact_del).performClick();
		int roomId = room(room).getId();
		idleUntil("the third member is gone", () -> members(room).equals(names(me, other))
				&& !GroupChatApi.Member.isInRoom(app(), roomId, third.getUserName()));
		// And add it again, on the info screen opened anew: its add tile opens the picker for this room.
		ChatRoomInfoUIActivity reopened = open(ChatRoomInfoUIActivity.class, infoIntent);
		idle();
		ViewGroup tiles = (ViewGroup) reopened.findViewById(R.id.members);
		tiles.getChildAt(tiles.getChildCount() - 2).findViewById(R.id.roominfo_img).performClick();
		MucSelectCoversation pick = open(MucSelectCoversation.class, shadowOf(reopened).getNextStartedActivity());
		pickFriends(pick, third);
		idleUntil("the picker answers", () -> pick.isFinishing());
		reopened.onActivityResult(100, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertEquals(names(me, other, third), members(room));
		idleUntil("its tile is shown", () -> tileOf(tiles, third) != null);

		// Make it public, with an avatar as the crop screen hands it back.
		info.findViewById(R.id.room_applypublic).performClick();
		AlertDialog apply = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		GetPicNewFragment.imageUri = Uri.fromFile(picture());
		info.onActivityResult(3, Activity.RESULT_OK, null);
		idleUntil("the avatar is uploaded", () -> info.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		apply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(info, MainTabActivity.class);
		assertEquals(1, room(room).getIsPublic());

		// Leave it.
		ChatRoomInfoUIActivity again = open(ChatRoomInfoUIActivity.class, infoIntent);
		again.findViewById(R.id.room_exit).performClick();
		nextStarted(again, MainTabActivity.class);
		assertEquals(names(other, third), members(room));
	}

	@Test
	public void communityGroups() throws Exception {
		twoUsersOnline();
		// My community's verification passed (the accounts area's part).
		me.setAuth(1);
		User.updateCurrentUser(app(), null, me);
		// The other user's room, made public.
		call(other, "roomsAdd?roomName=" + URLEncoder.encode("阳光小区遛狗群", "UTF-8"));
		String room = nextBody().getFrom();
		call(other, "roomApply?roomAccount=" + room + "&roomheadpic=dog.jpg");

		tabs.get().showTab(1);
		idle();
		tabs.get().findViewById(R.id.groups).performClick();
		GroupsActivity groups = open(GroupsActivity.class, nextStarted(tabs.get(), GroupsActivity.class));
		ListView list = (ListView) groups.findViewById(R.id.listView1);
		idleUntil("my community's public room is listed", () -> row(list, R.id.tv_groupname, "阳光小区遛狗群") != null);
		row(list, R.id.tv_groupname, "阳光小区遛狗群").findViewById(R.id.view_groupitem).performClick();
		Intent chatIntent = nextStarted(groups, ChatUiActivity.class);
		assertEquals(room, withWhom(chatIntent));
		assertEquals(names(other, me), members(room));
		assertTrue(nextBody().getBody().contains("加入了群聊"));
	}

	@Test
	public void queuedSends() throws Exception {
		twoUsers();
		// Written before the chat service is up: kept as sending.
		ChatUiActivity ui = chatWith(other);
		text(ui, R.id.chatting_content_et, "刚才没网，现在发");
		ui.findViewById(R.id.send).performClick();
		Thread.sleep(500);
		assertEquals(TMessage.STATUS_SENDING, sent(ui, "刚才没网，现在发").getStatus());

		Robolectric.buildService(MainService.class, nextService(MainService.class)).create().startCommand(0, 1);
		runChatService();
		assertTrue(nextBody().getBody().contains("刚才没网，现在发"));
		idleUntil("the receipt marks it sent", () -> sent(ui, "刚才没网，现在发").getStatus() == TMessage.STATUS_SUCESS);
	}

	@Test
	public void checks() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsers(third);
		// An empty text isn't sent.
		ChatUiActivity ui = chatWith(other);
		ui.findViewById(R.id.send).performClick();
		assertEquals(0, ui.mList.size());

		// A group: nobody picked, done is disabled; no room packet in time (the chat is down), its toast.
		MucSelectCoversation pick = open(MucSelectCoversation.class, new Intent());
		idle();
		assertFalse(pick.findViewById(R.id.address_select_finish_btn).isEnabled());
		long end = System.currentTimeMillis() + 40000;
		for (pickFriends(pick, null); !"创建多人聊天超时，请重试".equals(ShadowToast.getTextOfLatestToast())
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			idle();
		}
		assertEquals("创建多人聊天超时，请重试", ShadowToast.getTextOfLatestToast());

		// That room's info (I made it): an empty name isn't sent; public needs an avatar.
		Map<String, ?> rooms = (Map<String, ?>) staticOf("server.Chat", "rooms");
		GroupChatApi.Room r = room(new ArrayList<String>(rooms.keySet()).get(rooms.size() - 1));
		ChatRoomInfoUIActivity info = open(ChatRoomInfoUIActivity.class, new Intent().putExtra("TYPE", "groupchat").putExtra("组参数", r));
		info.findViewById(R.id.change_room_name).performClick();
		answerDialog("");
		assertEquals(r.getRoomName(), shown(info, R.id.room_name));
		assertEquals(r.getRoomName(), room(r.getRoomAccount()).getRoomName());
		info.findViewById(R.id.room_applypublic).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("请上传群头像", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	// ---- helpers

	/**
	 * The other user, logged in on the phone, and me, logged in on the app, on its messages tab. With
	 * friends, the other user and those are my friends (as the friends area makes them).
	 */
	void twoUsers(User... friends) throws Exception {
		other = newUserOnPhone(newPhone());
		String mine = newPhone();
		register(mine, "secret12");
		Map<String, List<String>> all = (Map<String, List<String>>) staticOf("server.StubServer", "friends");
		for (User f : friends.length > 0 ? new User[] { other, friends[0] } : friends) {
			String myName = newUserOnPhone(mine).getUserName();
			all.computeIfAbsent(myName, k -> new ArrayList<String>()).add(f.getUserName());
			all.computeIfAbsent(f.getUserName(), k -> new ArrayList<String>()).add(myName);
		}
		login(mine, "secret12");
		me = User.getCurrentUser(app());
		phone = phoneOf(other);
		heard = phone.createPacketCollector(new PacketTypeFilter(Message.class));
		tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 3)).setup();
		onTop(MainTabActivity.class);
	}

	/** Those two, with my chat running: the tabs started the keep-alive service, which starts the chat service. */
	void twoUsersOnline(User... friends) throws Exception {
		twoUsers(friends);
		Robolectric.buildService(MainService.class, nextService(MainService.class)).create().startCommand(0, 1);
		runChatService();
	}

	void runChatService() throws Exception {
		chat = Robolectric.buildService(ChatService.class, nextService(ChatService.class)).create().startCommand(0, 1);
		idleUntil("the app's XMPP session is up", () -> ServiceManager.getXmppManager().getConnection() != null
				&& ServiceManager.getXmppManager().getConnection().isAuthenticated());
	}

	/** The next start of that service the app asked for (Robolectric only records it). */
	static Intent nextService(Class<? extends Service> cls) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Intent started;
			while ((started = shadowOf(app()).getNextStartedService()) != null) {
				if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
					return started;
				}
			}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** A user registered on the stand-in and logged in on another phone. */
	static User newUserOnPhone(String phone) throws Exception {
		if (!new String(get(base + "/qinqin/userGet?phoneAndAccount=" + phone), "UTF-8").contains("\"result\":1")) {
			register(phone, "secret12");
		}
		String answer = new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"), "UTF-8");
		User u = Api.userGet_api(app(), answer).user;
		tokens.put(u.getUserName(), new JSONObject(answer).getString("access_token"));
		return u;
	}

	static String call(User u, String path) throws Exception {
		String token = tokens.containsKey(u.getUserName()) ? tokens.get(u.getUserName()) : Config.getAccessToken(app());
		return new String(get(base + "/qinqin/" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token), "UTF-8");
	}

	/** The user's phone. */
	static XMPPConnection phoneOf(User u) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Integer.getInteger("nb.xmppPort", 5222),
				"localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPTCPConnection(config);
		c.connect();
		c.login(u.getXmppAccount().split("@")[0], u.getXmppPwd(), "AndroidClient");
		DeliveryReceiptManager.getInstanceFor(c).enableAutoReceipts();
		return c;
	}

	/** A text as the app sends it: a TxtMediaBody with a receipt request. */
	static Message text(User to, String text) {
		Message m = new Message(to == null ? null : to.getXmppAccount(), Message.Type.chat);
		m.setBody("{\"type\":0,\"text\":\"" + text + "\",\"notify\":1,\"operation\":-1,\"timemill\":"
				+ System.currentTimeMillis() + "}");
		m.addExtension(new DeliveryReceiptRequest());
		return m;
	}

	/** The next message with a body that the other user's phone got. */
	Message nextBody() throws Exception {
		Message[] got = new Message[1];
		idleUntil("the phone got the message", () -> {
			while (got[0] == null || got[0].getBody() == null) {
				if ((got[0] = (Message) heard.pollResult()) == null) {
					return false;
				}
			}
			return true;
		});
		return got[0];
	}

	ChatUiActivity chatWith(User u) {
		ChatUiActivity ui = open(ChatUiActivity.class, new Intent().putExtra("用户参数", u));
		onTop(ChatUiActivity.class);
		return ui;
	}

	static void onTop(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), activity);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The member tile of the user on the room's info screen, or null. */
	static View tileOf(ViewGroup tiles, User user) {
		for (int i = 0; i < tiles.getChildCount(); i++) {
			Object tag = tiles.getChildAt(i).getTag();
			if (tag instanceof GroupChatApi.Member && user.getUserName().equals(((GroupChatApi.Member) tag).userName)) {
				return tiles.getChildAt(i);
			}
		}
		return null;
	}

	/** Picks my friends (or only that one) on the picker and confirms. */
	static MucSelectCoversation pickFriends(MucSelectCoversation pick, User only) throws Exception {
		ListView friends = (ListView) pick.findViewById(R.id.friends_contact_list);
		idleUntil("my friends are listed", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (only == null || only.getUserName().equals(((Friend) friends.getAdapter().getItem(i)).getUserName())) {
				friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
			}
		}
		idle();
		pick.findViewById(R.id.address_select_finish_btn).performClick();
		return pick;
	}

	/** A new room: its first packet comes from the room, then the picked friends are added and it opens. */
	/** The screens' receivers of that action (the manifest's ChatReceiver aside) take only broadcasts whose sender holds the app's own permission. */
	static void onlyTheAppSends(String action) {
		int seen = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(action) && !(w.getBroadcastReceiver() instanceof ChatReceiver)) {
				assertEquals(action, "cn.melraro.nb.permission.CHAT", w.broadcastPermission);
				seen++;
			}
		}
		assertTrue(action, seen > 0);
	}

	static Intent newRoom() throws Exception {
		return nextStarted(pickFriends(open(MucSelectCoversation.class, new Intent()), null), ChatUiActivity.class);
	}

	static GroupChatApi.Room room(String room) throws Exception {
		return Api.get_22_5(call(new User(), "roomsGetByRoomAccount?roomAccount=" + room)).room;
	}

	static List<String> members(String room) throws Exception {
		List<String> names = new ArrayList<String>();
		for (GroupChatApi.Member m : room(room).getMembers()) {
			names.add(m.userName);
		}
		return names;
	}

	static List<String> names(User... users) {
		List<String> names = new ArrayList<String>();
		for (User u : users) {
			names.add(u.getUserName());
		}
		return names;
	}

	static void answerDialog(String text) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.input)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A photo on the device. */
	static File picture() throws Exception {
		return picture("picked.jpg", Color.BLACK);
	}

	static View row(ListView list, int id, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View tv = row == null ? null : row.findViewById(id);
			if (tv instanceof TextView && ((TextView) tv).getText().toString().equals(text)) {
				return row;
			}
		}
		return null;
	}

	static TMessage sent(ChatUiActivity ui, String text) {
		for (TMessage m : stored(ui.getmChatUser().getXmppAccount())) {
			if (m.getBody().contains(text)) {
				return m;
			}
		}
		throw new AssertionError("not stored: " + text);
	}

	/** What the chat with that account keeps (its last 13). */
	static List<TMessage> stored(String keyword) {
		return Msg.getMsgList(app(), keyword, "", System.currentTimeMillis() + 1000, 13);
	}

	static String withWhom(Intent chatIntent) {
		return ((User) chatIntent.getSerializableExtra("用户参数")).getXmppAccount();
	}

	static LastMessage last(String keyword) {
		for (LastMessage m : Msg.getAllLastMessage(app())) {
			if (keyword.equals(m.getKeyword())) {
				return m;
			}
		}
		return null;
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String shown(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-in's push records, as its other areas make them. */
	static Object pushes(String method, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = Class.forName("server.Pushes").getDeclaredMethod(method, types);
		m.setAccessible(true);
		return m.invoke(null, (Object[]) args);
	}

	static Object staticOf(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}

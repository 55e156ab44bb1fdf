package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.melraro.lib.chat.ChatService;
import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.LastMessage;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.datav2.TMessage;
import cn.melraro.nb.guard.receiver.ScreenReceiver;
import cn.melraro.nb.guard.receiver.TickAlarmReceiver;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.manager.SendMessageManager;
import cn.melraro.nb.push.PushMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import server.Rooms;

/**
 * Chat between two users: the one under test runs the app (its own chat service on prosody), the
 * other one's phone is a plain XMPP client.
 */
public class ChatTest extends ServerTest {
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
		// On the port the login handed over.
		assertEquals(Integer.getInteger("nb.xmppPort", 5222).intValue(), ((Socket) socket.get(connection)).getPort());
		assertTrue(Rooms.ping(me.getXmppAccount() + "/AndroidClient", 5000));

		// The guard's receivers wake the keep-alive service with its tick command.
		Application app = RuntimeEnvironment.getApplication();
		new ScreenReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
		Intent tick = nextService(MainService.class);
		assertEquals("cn.melraro.nb.action.COMMAND", tick.getAction());
		assertEquals("tick", tick.getStringExtra("cmd"));
		assertEquals("Screen", nextService(MainService.class).getStringExtra("cmd"));

		// The network drops the session; the next tick of the alarm connects again.
		((Socket) socket.get(connection)).close();
		idleUntil("the drop is seen", () -> !connection.isConnected());
		new TickAlarmReceiver().onReceive(app, new Intent());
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
		TMessage stored = Msg.getLastMsgByUser(app(), other.getXmppAccount());
		assertNotNull(stored);
		Message receipt = (Message) heard.nextResult(10000);
		assertNotNull("a receipt came back", receipt.getExtension("received", "urn:xmpp:receipts"));
		idleUntil("the sender became a chat friend", () -> chatFriends(me).contains(other.getXmppAccount()));
		idleUntil("a notification is shown", () -> notifications().size() > 0);

		// A friend request of the other user reaches me as a push from the push account.
		Map<String, Object> notice = record(me, "PUSH_FRIEND_VERIFY", other.getNickName() + "请求加你为好友");
		((Map<String, String>) notice.computeIfAbsent("content", k -> new java.util.HashMap<String, String>()))
				.put("userName", other.getUserName());
		count(me, "newFriendCnt");
		get(base + "/qinqin/roomsGetBySchool");
		idleUntil("the friend request is counted", () -> PushMessage.getFriendMessageCount(app()) > 0);
		idleUntil("the tab shows it", () -> "1".equals(tabTip(4)));
	}

	@Test
	public void oneToOneChat() throws Exception {
		twoUsersOnline();
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class,
				new Intent().putExtra("用户参数", other)).setup().get();
		onTop(ChatUiActivity.class);
		assertEquals(other.getNickName(), ((TextView) ui.findViewById(R.id.title)).getText().toString());
		text(ui, R.id.chatting_content_et, "晚上一起散步吗");
		ui.findViewById(R.id.send).performClick();
		Message got = nextBody();
		assertTrue(got.getBody(), got.getBody().contains("\"text\":\"晚上一起散步吗\""));
		assertTrue(DeliveryReceiptManager.hasDeliveryReceiptRequest(got));
		idleUntil("the phone's receipt marks it sent", () -> sent(ui, "晚上一起散步吗").getStatus() == TMessage.STATUS_SUCESS);

		// The reply shows in the open chat, and is kept.
		phone.sendPacket(text(me, "好啊，七点楼下见"));
		idleUntil("the reply is shown", () -> ui.mList.size() == 2);
		assertEquals(2, Msg.getMsgList(app(), other.getXmppAccount(), me.getXmppAccount(), System.currentTimeMillis(), 13).size());
	}

	@Test
	public void conversations() throws Exception {
		twoUsersOnline();
		phone.sendPacket(text(me, "在吗"));
		idleUntil("the chat is listed", () -> last(other.getXmppAccount()) != null);
		// Then a neighbour's question nearby, as the questions area records it.
		Map<String, Object> question = new java.util.HashMap<String, Object>();
		question.put("id", 7);
		question.put("question", "谁家有梯子借用一下");
		record(me, "PUSH_QUESTION_NEARPUSH", "附近有人求助").put("questionModel", question);
		get(base + "/qinqin/roomsGetBySchool");

		android.widget.ListView list = (android.widget.ListView) tabs.get().findViewById(R.id.chat_list);
		idleUntil("the notice row comes first", () -> list.getAdapter().getCount() == 2 && "附近求助".equals(rowText(list, 0, R.id.chat_nickname)));
		assertEquals(other.getNickName(), rowText(list, 1, R.id.chat_nickname));
		assertEquals("在吗", rowText(list, 1, R.id.chat_content));
		assertEquals("1", rowText(list, 1, R.id.chat_tips));

		list.performItemClick(null, 0, 0);
		assertEquals(NearByActivity.class.getName(), shadowOf(tabs.get()).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals(ChatUiActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(other.getXmppAccount(), ((User) open.getSerializableExtra("用户参数")).getXmppAccount());

		// Delete the chat: long-press, then the menu's item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		tabs.get().getSupportFragmentManager().findFragmentById(R.id.tab_content)
				.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.chatlist_del));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(null, last(other.getXmppAccount()));
	}

	@Test
	public void queuedSends() throws Exception {
		twoUsers();
		// Written before the chat service is up: kept as sending.
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class,
				new Intent().putExtra("用户参数", other)).setup().get();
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
	public void createGroupChat() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsersOnline(third);
		Intent open = pickFriendsForRoom();
		assertEquals("group", open.getStringExtra("chat_type"));
		String room = ((User) open.getSerializableExtra("用户参数")).getXmppAccount();
		assertTrue(room, room.endsWith("@muc.localhost"));
		String info = call(me, "roomsGetByRoomAccount?roomAccount=" + room);
		assertTrue(info, info.contains(other.getUserName()) && info.contains(third.getUserName()));
		// The other user's phone hears of the room.
		Message told = nextBody();
		assertEquals(room + "/" + me.getUserName(), told.getFrom());
		assertTrue(told.getBody(), told.getBody().contains("加入了群聊"));
		assertEquals(other.getNickName() + "、" + third.getNickName(), last(room).getTitle());
	}

	@Test
	public void groupChat() throws Exception {
		twoUsersOnline();
		String room = roomOfOther("楼长群");
		android.widget.ListView list = (android.widget.ListView) tabs.get().findViewById(R.id.chat_list);
		idleUntil("the room is listed", () -> list.getAdapter().getCount() == 1 && "楼长群".equals(rowText(list, 0, R.id.chat_nickname)));
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(tabs.get()).getNextStartedActivity();
		assertEquals("group", open.getStringExtra("chat_type"));
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class, open).setup().get();
		onTop(ChatUiActivity.class);
		assertEquals("楼长群", ((TextView) ui.findViewById(R.id.title)).getText().toString());

		text(ui, R.id.chatting_content_et, "大家好，我是新来的");
		ui.findViewById(R.id.send).performClick();
		Message got = nextBody();
		assertEquals(room + "/" + me.getUserName(), got.getFrom());
		assertTrue(got.getBody(), got.getBody().contains("大家好，我是新来的"));

		Message reply = new Message(room, Message.Type.groupchat);
		reply.setBody("{\"type\":0,\"text\":\"欢迎欢迎\",\"notify\":1,\"operation\":-1,\"timemill\":" + System.currentTimeMillis() + "}");
		phone.sendPacket(reply);
		idleUntil("the reply is shown", () -> ui.mList.size() == 3);
		assertEquals(other.getNickName() + "：欢迎欢迎", last(room).getDescription());
	}

	@Test
	public void groupInfo() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsersOnline(third);
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class, pickFriendsForRoom()).setup().get();
		String room = ui.getmChatUser().getXmppAccount();
		ui.findViewById(R.id.right_button).performClick();
		Intent infoIntent = shadowOf(ui).getNextStartedActivity();
		ChatRoomInfoUIActivity info = Robolectric.buildActivity(ChatRoomInfoUIActivity.class, infoIntent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		info.findViewById(R.id.change_room_name).performClick();
		answerDialog("三楼邻居");
		idleUntil("renamed", () -> "三楼邻居".equals(((TextView) info.findViewById(R.id.room_name)).getText().toString()));
		info.findViewById(R.id.change_room_nick_name).performClick();
		answerDialog("三楼小王");
		idleUntil("my nickname", () -> "三楼小王".equals(((TextView) info.findViewById(R.id.room_nick_name)).getText().toString()));
		info.findViewById(R.id.message_switch).performClick();
		idleUntil("its pushes off", () -> !((android.widget.CheckBox) info.findViewById(R.id.contactitem_select_cb)).isChecked());
		// The other user's phone hears of the new name.
		while (!nextBody().getBody().contains("三楼邻居")) {
		}

		// Remove the third member: its tile's delete mark.
		android.view.ViewGroup tiles = (android.view.ViewGroup) info.findViewById(R.id.members);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			Object tag = tiles.getChildAt(i).getTag();
			if (tag instanceof cn.melraro.nb.groupchat.GroupChatApi.Member
					&& third.getUserName().equals(((cn.melraro.nb.groupchat.GroupChatApi.Member) tag).userName)) {
				tiles.getChildAt(i).findViewById(R.id.room_info_contact_del).performClick();
			}
		}
		idleUntil("the third member is gone", () -> !members(room).contains(third.getUserName()));
		// And add it again, on the info screen opened anew: its add tile opens the picker for this room.
		ChatRoomInfoUIActivity reopened = Robolectric.buildActivity(ChatRoomInfoUIActivity.class, infoIntent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.view.ViewGroup tiles2 = (android.view.ViewGroup) reopened.findViewById(R.id.members);
		tiles2.getChildAt(tiles2.getChildCount() - 2).findViewById(R.id.roominfo_img).performClick();
		Intent add = shadowOf(reopened).getNextStartedActivity();
		MucSelectCoversation pick = Robolectric.buildActivity(MucSelectCoversation.class, add).setup().get();
		android.widget.ListView friends = (android.widget.ListView) pick.findViewById(R.id.friends_contact_list);
		idleUntil("my friends are listed", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (third.getUserName().equals(((cn.melraro.nb.data.Friend) friends.getAdapter().getItem(i)).getUserName())) {
				friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
			}
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pick.findViewById(R.id.address_select_finish_btn).performClick();
		idleUntil("the picker answers", () -> pick.isFinishing());
		reopened.onActivityResult(100, android.app.Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertTrue(members(room).contains(third.getUserName()));
		String stored = call(me, "roomsGetByRoomAccount?roomAccount=" + room);
		assertTrue(stored, stored.contains("\"roomName\":\"三楼邻居\"") && stored.contains("\"roomNickName\":\"三楼小王\",")
				&& stored.contains("\"push\":0"));

		// Make it public, with an avatar as the crop screen hands it back.
		info.findViewById(R.id.room_applypublic).performClick();
		android.app.AlertDialog apply = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		cn.melraro.nb.fragment.GetPicNewFragment.imageUri = android.net.Uri.fromFile(picture());
		info.onActivityResult(3, android.app.Activity.RESULT_OK, null);
		idleUntil("the avatar is uploaded", () -> info.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		apply.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		nextStarted(info, MainTabActivity.class);
		assertTrue(call(me, "roomsGetByRoomAccount?roomAccount=" + room).contains("\"isPublic\":1"));

		// Leave it.
		ChatRoomInfoUIActivity again = Robolectric.buildActivity(ChatRoomInfoUIActivity.class, infoIntent).setup().get();
		again.findViewById(R.id.room_exit).performClick();
		nextStarted(again, MainTabActivity.class);
		assertFalse(members(room).contains(me.getUserName()));
	}

	@Test
	public void communityGroups() throws Exception {
		twoUsersOnline();
		// My community's verification passed (the accounts area's part).
		me.setAuth(1);
		User.updateCurrentUser(app(), null, me);
		// The other user's room, made public.
		call(other, "roomsAdd?roomName=" + java.net.URLEncoder.encode("阳光小区遛狗群", "UTF-8"));
		String room = nextBody().getFrom();
		call(other, "roomApply?roomAccount=" + room + "&roomname=" + java.net.URLEncoder.encode("阳光小区遛狗群", "UTF-8") + "&roomheadpic=dog.jpg");

		tabs.get().showTab(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		tabs.get().findViewById(R.id.groups).performClick();
		Intent groupsIntent = nextStarted(tabs.get(), cn.melraro.nb.activityv2.GroupsActivity.class);
		cn.melraro.nb.activityv2.GroupsActivity groups = Robolectric.buildActivity(cn.melraro.nb.activityv2.GroupsActivity.class, groupsIntent).setup().get();
		android.widget.ListView list = (android.widget.ListView) groups.findViewById(R.id.listView1);
		idleUntil("my community's public room is listed", () -> row(list, R.id.tv_groupname, "阳光小区遛狗群") != null);
		row(list, R.id.tv_groupname, "阳光小区遛狗群").findViewById(R.id.view_groupitem).performClick();
		Intent open = nextStarted(groups, ChatUiActivity.class);
		assertEquals(room, ((User) open.getSerializableExtra("用户参数")).getXmppAccount());
		assertTrue(members(room).contains(me.getUserName()));
		assertTrue(nextBody().getBody().contains("加入了群聊"));
	}

	@Test
	public void emojiAndPictures() throws Exception {
		twoUsersOnline();
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class,
				new Intent().putExtra("用户参数", other)).setup().get();
		onTop(ChatUiActivity.class);
		// An emoji from the panel goes into the text as its code.
		ui.findViewById(R.id.chatting_smiley_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		android.widget.GridView grid = (android.widget.GridView) ui.findViewById(R.id.page_item_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertEquals("[微笑]", ((TextView) ui.findViewById(R.id.chatting_content_et)).getText().toString());
		ui.findViewById(R.id.send).performClick();
		assertTrue(nextBody().getBody().contains("\"text\":\"[微笑]\""));
		// The other side's emoji shows as its picture.
		phone.sendPacket(text(me, "[大笑]"));
		idleUntil("the reply is shown", () -> ui.mList.size() == 2);
		android.widget.ListView list = (android.widget.ListView) ui.findViewById(R.id.listView1);
		CharSequence shown = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.chatting_content_itv)).getText();
		assertEquals(1, ((android.text.Spanned) shown).getSpans(0, shown.length(), android.text.style.ImageSpan.class).length);

		// A picture from the gallery: scaled, uploaded, sent as its key.
		ui.onActivityResult(4, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture())));
		Message pic = nextBody();
		String key = new org.json.JSONObject(pic.getBody()).getString("url");
		assertEquals(1, new org.json.JSONObject(pic.getBody()).getInt("type"));
		assertTrue(get(base + "/" + key).length > 0);
		View image = list.getAdapter().getView(2, null, list).findViewById(R.id.chatting_content_iv);
		image.performClick();
		Intent view = nextStarted(ui, ImageViewActivity.class);
		assertEquals(key, view.getStringExtra("imgkey"));
		Robolectric.buildActivity(ImageViewActivity.class, view).setup();
	}

	@Test
	public void checks() throws Exception {
		User third = newUserOnPhone(newPhone());
		twoUsers(third);
		// An empty text isn't sent.
		ChatUiActivity ui = Robolectric.buildActivity(ChatUiActivity.class,
				new Intent().putExtra("用户参数", other)).setup().get();
		ui.findViewById(R.id.send).performClick();
		assertEquals(0, ui.mList.size());
		assertEquals(0, Msg.getMsgList(app(), other.getXmppAccount(), me.getXmppAccount(), System.currentTimeMillis() + 1000, 13).size());

		// A group: nobody picked, done is disabled; no room packet in time (the chat is down), its toast.
		MucSelectCoversation pick = Robolectric.buildActivity(MucSelectCoversation.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(pick.findViewById(R.id.address_select_finish_btn).isEnabled());
		android.widget.ListView friends = (android.widget.ListView) pick.findViewById(R.id.friends_contact_list);
		idleUntil("my friends are listed", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(pick.findViewById(R.id.address_select_finish_btn).isEnabled());
		pick.findViewById(R.id.address_select_finish_btn).performClick();
		long end = System.currentTimeMillis() + 40000;
		while (!"创建多人聊天超时，请重试".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals("创建多人聊天超时，请重试", ShadowToast.getTextOfLatestToast());

		// That room's info (I made it): an empty name isn't sent; public needs an avatar.
		Map<String, ?> rooms = (Map<String, ?>) staticOf("server.Chat", "rooms");
		String room = new java.util.ArrayList<String>(rooms.keySet()).get(rooms.size() - 1);
		cn.melraro.nb.groupchat.GroupChatApi.Room r = cn.melraro.nb.data.Api.get_22_5(call(me, "roomsGetByRoomAccount?roomAccount=" + room)).room;
		ChatRoomInfoUIActivity info = Robolectric.buildActivity(ChatRoomInfoUIActivity.class,
				new Intent().putExtra("TYPE", "groupchat").putExtra("组参数", r)).setup().get();
		String name = r.getRoomName();
		info.findViewById(R.id.change_room_name).performClick();
		answerDialog("");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(name, ((TextView) info.findViewById(R.id.room_name)).getText().toString());
		assertEquals(name, cn.melraro.nb.data.Api.get_22_5(call(me, "roomsGetByRoomAccount?roomAccount=" + room)).room.getRoomName());
		info.findViewById(R.id.room_applypublic).performClick();
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("请上传群头像", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	// ---- helpers

	static Object staticOf(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** From the conversation list's "+": picks my two friends; answers the group chat that opens. */
	Intent pickFriendsForRoom() throws Exception {
		MucSelectCoversation pick = Robolectric.buildActivity(MucSelectCoversation.class).setup().get();
		android.widget.ListView friends = (android.widget.ListView) pick.findViewById(R.id.friends_contact_list);
		idleUntil("my friends are listed", () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		pick.findViewById(R.id.address_select_finish_btn).performClick();
		// The room's first packet comes from the room; then the picked friends are added.
		return nextStarted(pick, ChatUiActivity.class);
	}

	/** The room's members on the stand-in. */
	List<String> members(String room) throws Exception {
		List<String> names = new java.util.ArrayList<String>();
		for (cn.melraro.nb.groupchat.GroupChatApi.Member m : cn.melraro.nb.data.Api.get_22_5(
				call(other, "roomsGetByRoomAccount?roomAccount=" + room)).room.getMembers()) {
			names.add(m.userName);
		}
		return names;
	}

	/** Types into the dialog that is showing and confirms. */
	static void answerDialog(String text) {
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) d.findViewById(R.id.input)).setText(text);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A photo on the device. */
	static java.io.File picture() throws Exception {
		java.io.File f = new java.io.File(app().getCacheDir(), "picked.jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.rgb(40, 120, 200));
		java.io.OutputStream out = new java.io.FileOutputStream(f);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A room the other user made on the stand-in and added me to (through the other phone's app). */
	String roomOfOther(String name) throws Exception {
		call(other, "roomsAdd?roomName=" + java.net.URLEncoder.encode(name, "UTF-8"));
		String room = nextBody().getFrom();
		call(other, "roomMemberAdd?roomAccount=" + room + "&userNames=" + java.net.URLEncoder.encode("[\"" + me.getUserName() + "\"]", "UTF-8"));
		return room;
	}

	/** The list's row whose view of that id shows the text, or null. */
	static View row(android.widget.ListView list, int id, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View tv = row == null ? null : row.findViewById(id);
			if (tv instanceof TextView && ((TextView) tv).getText().toString().equals(text)) {
				return row;
			}
		}
		return null;
	}

	static String rowText(android.widget.ListView list, int position, int id) {
		View tv = list.getAdapter().getView(position, null, list).findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? ((TextView) tv).getText().toString() : "";
	}

	/** The next message with a body the other user's phone got. */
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

	/** The stored row of a text I sent in that chat. */
	static TMessage sent(ChatUiActivity ui, String text) {
		for (TMessage m : Msg.getMsgList(app(), ui.getmChatUser().getXmppAccount(), User.getCurrentUser(app()).getXmppAccount(),
				System.currentTimeMillis() + 1000, 13)) {
			if (m.getBody().contains(text)) {
				return m;
			}
		}
		throw new AssertionError("not stored: " + text);
	}

	/** The other user (logged in on the phone) and me, logged in on the app with the chat running. */
	void twoUsersOnline(User... friends) throws Exception {
		twoUsers(friends);
		// The tabs started the keep-alive service, which starts the chat service.
		Robolectric.buildService(MainService.class, nextService(MainService.class)).create().startCommand(0, 1);
		runChatService();
	}

	/**
	 * The other user, logged in on the phone, and me, logged in on the app, on its messages tab. With
	 * friends, the other user and those are my friends (as the friends area makes them).
	 */
	void twoUsers(User... friends) throws Exception {
		other = newUserOnPhone(newPhone());
		String mine = newPhone();
		if (friends.length > 0) {
			befriend(newUserOnPhone(mine), other);
			for (User f : friends) {
				befriend(newUserOnPhone(mine), f);
			}
			login(mine, "secret12");
		} else {
			register(mine, "secret12");
			login(mine, "secret12");
		}
		me = User.getCurrentUser(app());
		phone = phoneOf(other);
		heard = phone.createPacketCollector(new PacketTypeFilter(Message.class));
		tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 3)).setup();
		onTop(MainTabActivity.class);
	}

	void runChatService() throws Exception {
		chat = Robolectric.buildService(ChatService.class, nextService(ChatService.class)).create().startCommand(0, 1);
		idleUntil("the app's XMPP session is up", () -> ServiceManager.getXmppManager().getConnection() != null
				&& ServiceManager.getXmppManager().getConnection().isAuthenticated());
	}

	/** What the device's task list shows on top. */
	static void onTop(Class<?> activity) {
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = new android.content.ComponentName(app(), activity);
		shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(java.util.Collections.singletonList(task));
	}

	/** The next start of that service the app asked for (Robolectric only records it). */
	static Intent nextService(Class<? extends Service> cls) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Intent started = shadowOf(app()).getNextStartedService();
			if (started == null) {
				Thread.sleep(20);
			} else if (started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	static final Map<String, String> tokens = new java.util.HashMap<String, String>();

	/** A user registered on the stand-in (unless it is already) and logged in on another phone. */
	static User newUserOnPhone(String phone) throws Exception {
		if (!new String(get(base + "/qinqin/userGet?phoneAndAccount=" + phone), "UTF-8").contains("\"result\":1")) {
			register(phone, "secret12");
		}
		String answer = new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"), "UTF-8");
		User u = cn.melraro.nb.data.Api.userGet_api(app(), answer).user;
		tokens.put(u.getUserName(), new org.json.JSONObject(answer).getString("access_token"));
		return u;
	}

	/** Calls the stand-in as that user's phone app would. */
	static String call(User u, String path) throws Exception {
		String token = tokens.containsKey(u.getUserName()) ? tokens.get(u.getUserName()) : cn.melraro.nb.data.Config.getAccessToken(app());
		return new String(get(base + "/qinqin/" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token), "UTF-8");
	}

	/** The two are friends on the stand-in (as its friends area makes them). */
	@SuppressWarnings("unchecked")
	static void befriend(User a, User b) throws Exception {
		Field f = Class.forName("server.StubServer").getDeclaredField("friends");
		f.setAccessible(true);
		Map<String, List<String>> friends = (Map<String, List<String>>) f.get(null);
		friends.computeIfAbsent(a.getUserName(), k -> new java.util.ArrayList<String>()).add(b.getUserName());
		friends.computeIfAbsent(b.getUserName(), k -> new java.util.ArrayList<String>()).add(a.getUserName());
	}

	/** The user's phone: a plain XMPP client, at the resource the app binds. */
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
	Message text(User to, String text) {
		Message m = new Message(to.getXmppAccount(), Message.Type.chat);
		m.setBody("{\"type\":0,\"text\":\"" + text + "\",\"notify\":1,\"operation\":-1,\"timemill\":"
				+ System.currentTimeMillis() + "}");
		m.addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceiptRequest());
		return m;
	}

	static List<android.app.Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static LastMessage last(String keyword) {
		for (LastMessage m : Msg.getAllLastMessage(app())) {
			if (keyword.equals(m.getKeyword())) {
				return m;
			}
		}
		return null;
	}

	String tabTip(int index) {
		View tip = ((android.view.ViewGroup) tabs.get().findViewById(R.id.tab_bar)).getChildAt(index)
				.findViewById(R.id.tab_tips);
		return tip.getVisibility() == View.VISIBLE ? ((TextView) tip).getText().toString() : "";
	}

	/** The stand-in's records (as another area of it would make them). */
	@SuppressWarnings("unchecked")
	static Map<String, Object> record(User u, String type, String message) throws Exception {
		Method m = Class.forName("server.Pushes").getDeclaredMethod("record", String.class, String.class, String.class);
		m.setAccessible(true);
		return (Map<String, Object>) m.invoke(null, u.getUserName(), type, message);
	}

	static void count(User u, String counter) throws Exception {
		Method m = Class.forName("server.Pushes").getDeclaredMethod("count", String.class, String.class);
		m.setAccessible(true);
		m.invoke(null, u.getUserName(), counter);
	}

	@SuppressWarnings("unchecked")
	static java.util.Set<String> chatFriends(User u) throws Exception {
		Field f = Class.forName("server.Chat").getDeclaredField("chatFriends");
		f.setAccessible(true);
		java.util.Set<String> set = ((Map<String, java.util.Set<String>>) f.get(null)).get(u.getUserName());
		return set == null ? new java.util.HashSet<String>() : set;
	}
}

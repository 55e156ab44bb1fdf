// Part of the server stand-in (StubServer): the endpoints of chat friends, rooms and the push messages.
// A room is ROOM@muc.localhost; its members are kept here and handed to Rooms, which relays the room's
// messages. Each change of a room reaches its members as a groupchat notice (a TipsMediaBody with
// operation 0, "members changed", or 1, "room changed") from the member who made it, or from the room's
// bare JID for its first packet, as the app's ChatReceiver reads it: it then asks roomsGetByRoomAccount
// for the room.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StubServer.Account;

class Chat {
	static final Map<String, Set<String>> chatFriends = new HashMap<String, Set<String>>(); // userName -> JIDs
	static final Map<String, Room> rooms = new LinkedHashMap<String, Room>(); // by roomAccount
	static int ids;

	/** A room as the app's GroupChatApi.Room reads it. */
	static class Room {
		int id;
		int memberCnt;
		int membersNUM;
		String roombg;
		String roomAccount;
		String roomName;
		String roomDesc;
		String creatorUserName;
		int creator;
		Date addTime;
		Date updateTime;
		double lat;
		double lng;
		int isPublic;
		String schoolName;
		int schoolid;
		long sortTime;
		int weight;
		List<Member> members = new ArrayList<Member>();

		Member member(String userName) {
			for (Member m : members) {
				if (m.userName.equals(userName)) {
					return m;
				}
			}
			return null;
		}
	}

	/** A member as GroupChatApi.Member reads it; userType 1 is the creator. */
	static class Member {
		int id;
		int userType;
		int push = 1;
		int roomId;
		String userName;
		String roomNickName;
		Date addTime;
		Date updateTime;
		Account user;
	}

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (!name.matches("chatFriendAdd|pushMessageGetV2|rooms\\w*|roomMember\\w*|roomApply")) {
			return null;
		}
		if (me == null) {
			return StubServer.result(0, "请先登录");
		}
		if (name.equals("pushMessageGetV2")) {
			return Pushes.answer(me);
		} else if (name.equals("chatFriendAdd")) {
			String jid = StubServer.opt(p, "xmppAccount");
			if (StubServer.byXmpp(jid) == null && !rooms.containsKey(jid)) {
				return StubServer.result(0, "用户不存在");
			}
			Set<String> set = chatFriends.get(me.userName);
			if (set == null) {
				chatFriends.put(me.userName, set = new LinkedHashSet<String>());
			}
			set.add(jid);
			return StubServer.result(1, "");
		} else if (name.equals("roomsGetBySchool")) {
			return bySchool(StubServer.parseInt(p.get("schoolid")), parseLong(p.get("sortTime")),
					StubServer.parseInt(p.get("weight")));
		} else if (name.equals("roomsAdd")) {
			if (StubServer.opt(p, "roomName").isEmpty()) {
				return StubServer.result(0, "请填写群名称");
			}
			Room r = new Room();
			r.id = ++ids;
			r.roomAccount = "r" + r.id + "@" + Rooms.DOMAIN;
			r.roomName = p.get("roomName");
			r.roomDesc = "";
			r.roombg = "";
			r.creatorUserName = me.userName;
			r.creator = StubServer.parseInt(me.numberAccount);
			r.addTime = r.updateTime = new Date();
			r.sortTime = r.addTime.getTime();
			r.lat = parseDouble(p.get("lat"));
			r.lng = parseDouble(p.get("lng"));
			r.schoolid = me.schoolId;
			r.schoolName = me.school;
			rooms.put(r.roomAccount, r);
			add(r, me, 1);
			tell(r, null, Collections.singletonList(me.userName), 0, "你创建了群聊");
			return StubServer.result(1, "群聊已创建");
		}
		Room r = rooms.get(StubServer.opt(p, "roomAccount"));
		if (r == null) {
			return StubServer.result(0, "群不存在");
		}
		Member mine = r.member(me.userName);
		if (name.equals("roomsGetByRoomAccount")) {
			Map<String, Object> a = StubServer.result(1, "");
			a.put("room", r);
			return a;
		} else if (name.equals("roomMemberAdd")) {
			if (mine == null && r.isPublic == 0) {
				return StubServer.result(0, "你不在这个群里");
			}
			List<Member> added = new ArrayList<Member>();
			List<String> names = new ArrayList<String>();
			for (String userName : StubServer.gson.fromJson(StubServer.opt(p, "userNames"), String[].class)) {
				Account a = StubServer.users.get(userName);
				if (a != null && r.member(userName) == null) {
					added.add(add(r, a, 0));
					names.add(a.nickName);
				}
			}
			if (added.isEmpty()) {
				return StubServer.result(0, "没有可以加入的成员");
			}
			tell(r, me, memberNames(r), 0, (mine == null ? "" : me.nickName + "邀请") + join(names) + "加入了群聊");
			Map<String, Object> a = StubServer.result(1, "");
			a.put("members", r.members);
			return a;
		}
		if (mine == null) {
			return StubServer.result(0, "你不在这个群里");
		}
		if (name.equals("roomMemberDel")) {
			Member gone = r.member(StubServer.opt(p, "userName"));
			if (gone == null) {
				return StubServer.result(0, "该成员不在群里");
			}
			if (gone != mine && mine.userType != 1) {
				return StubServer.result(0, "只有群主可以移除成员");
			}
			List<String> told = memberNames(r);
			r.members.remove(gone);
			r.memberCnt = r.membersNUM = r.members.size();
			Rooms.removeMember(r.roomAccount, gone.userName);
			tell(r, me, told, 0, gone == mine ? me.nickName + "退出了群聊" : gone.user.nickName + "被移出了群聊");
			return StubServer.result(1, gone == mine ? "已退出群聊" : "已移除");
		} else if (name.equals("roomsUpdate")) {
			if (StubServer.opt(p, "roomName").isEmpty()) {
				return StubServer.result(0, "请填写群名称");
			}
			r.roomName = p.get("roomName");
			r.updateTime = new Date();
			tell(r, me, memberNames(r), 1, me.nickName + "把群名称改为“" + r.roomName + "”");
			Map<String, Object> a = StubServer.result(1, "修改成功");
			a.put("room", r);
			return a;
		} else if (name.equals("roomMemberUpdate")) {
			if (p.containsKey("roomNickName")) {
				mine.roomNickName = p.get("roomNickName");
			}
			if (p.containsKey("push")) {
				mine.push = StubServer.parseInt(p.get("push"));
			}
			mine.updateTime = new Date();
			Map<String, Object> a = StubServer.result(1, "修改成功");
			a.put("member", mine);
			return a;
		} else if (name.equals("roomApply")) {
			if (StubServer.opt(p, "roomheadpic").isEmpty()) {
				return StubServer.result(0, "请上传群头像");
			}
			if (!StubServer.opt(p, "roomname").isEmpty()) {
				r.roomName = p.get("roomname");
			}
			r.roombg = p.get("roomheadpic");
			r.isPublic = 1;
			r.updateTime = new Date();
			tell(r, me, memberNames(r), 1, "本群已成为公开群");
			return StubServer.result(1, "已公开");
		}
		return null;
	}

	static Member add(Room r, Account a, int userType) {
		Member m = new Member();
		m.id = ++ids;
		m.roomId = r.id;
		m.userType = userType;
		m.userName = a.userName;
		m.roomNickName = a.nickName;
		m.addTime = m.updateTime = new Date();
		m.user = a.publicCopy();
		r.members.add(m);
		r.memberCnt = r.membersNUM = r.members.size();
		Rooms.addMember(r.roomAccount, a.userName);
		return m;
	}

	/** A page of my community's public rooms, by weight and then newest first, after the cursor given. */
	static Map<String, Object> bySchool(int schoolId, long sortTime, int weight) {
		List<Room> list = new ArrayList<Room>();
		for (Room r : rooms.values()) {
			if (r.isPublic == 1 && r.schoolid == schoolId && (sortTime == 0 || r.weight < weight
					|| r.weight == weight && r.sortTime < sortTime)) {
				list.add(r);
			}
		}
		Collections.sort(list, new Comparator<Room>() {
			@Override
			public int compare(Room a, Room b) {
				return a.weight != b.weight ? b.weight - a.weight : Long.compare(b.sortTime, a.sortTime);
			}
		});
		list = new ArrayList<Room>(list.subList(0, Math.min(10, list.size())));
		Map<String, Object> a = StubServer.result(1, "");
		a.put("rooms", list);
		a.put("sortTime", list.isEmpty() ? sortTime : list.get(list.size() - 1).sortTime);
		return a;
	}

	/** Tells the members named that the room changed: from the room's bare JID, or from the member who changed it (to the others). */
	static void tell(Room r, Account by, List<String> userNames, int operation, String text) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("type", 2);
		body.put("text", text);
		body.put("operation", operation);
		body.put("notify", 0);
		body.put("timemill", System.currentTimeMillis() + ++ids);
		body.put("clickaction", "");
		for (String userName : userNames) {
			if (by != null && by.userName.equals(userName)) {
				continue;
			}
			try {
				Rooms.tell(r.roomAccount, by == null ? null : by.userName, StubServer.users.get(userName).xmppAccount,
						StubServer.gson.toJson(body));
			} catch (Exception e) {
				System.out.println("[rooms] not told: " + e);
			}
		}
	}

	static List<String> memberNames(Room r) {
		List<String> names = new ArrayList<String>();
		for (Member m : r.members) {
			names.add(m.userName);
		}
		return names;
	}

	static String join(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(sb.length() > 0 ? "、" : "").append(n);
		}
		return sb.toString();
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static double parseDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}
}

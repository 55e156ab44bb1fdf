// Part of the server stand-in (StubServer): the endpoints of friends, friend requests, contacts and profiles.
// Friendships are StubServer.friends (both sides); requests, uploaded phone books, profile photos and
// reports live here, in memory.
package server;

import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer.Account;

class Social {

	/** A profile photo as the app's data.Photo reads it. */
	static class Photo {
		int id;
		String photoName;
	}

	/** A friend request: from asked to, with its words and where it was made (Friend.source). */
	static class Request {
		int id;
		String from;
		String to;
		String content;
		int source;
		boolean accepted;
		Date addTime;
		Date updateTime;
	}

	/** A report of a user (userReport). */
	static class Report {
		String by;
		String numberAccount;
		int type;
		String evidence;
		Date addTime;
	}

	static final List<Request> requests = new ArrayList<Request>();
	static final Map<String, List<Map<String, String>>> phoneBooks = new HashMap<String, List<Map<String, String>>>();
	static final List<Report> reports = new ArrayList<Report>();
	static int ids;

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (!name.matches("friendDel|friendGetNewList|friendUpdateStatus|friendAddByCommon|userSearchByNickName"
				+ "|uploadPhoneBook|userReport|photoAdd|photoDel")) {
			return null;
		}
		if (me == null) {
			return StubServer.result(0, "请先登录");
		}
		Account other = StubServer.users.get(StubServer.opt(p, "userName"));
		if (name.equals("friendDel")) {
			if (other == null) {
				return StubServer.result(0, "用户不存在");
			}
			StubServer.friendsOf(me).remove(other.userName);
			StubServer.friendsOf(other).remove(me.userName);
			return StubServer.result(1, "已删除");
		} else if (name.equals("friendAddByCommon") || name.equals("friendUpdateStatus")) {
			if (other == null || other == me) {
				return StubServer.result(0, "用户不存在");
			}
			if (StubServer.friendsOf(me).contains(other.userName)) {
				return StubServer.result(1, "你们已经是好友");
			}
			Request asked = pending(other.userName, me.userName);
			if (asked != null) {
				asked.accepted = true;
				asked.updateTime = new Date();
				befriend(me, other);
				notice(other.userName, "PUSH_PASS_VERIFY", me, me.nickName + "通过了你的好友验证");
				return StubServer.result(1, "已添加为好友");
			}
			Request r = pending(me.userName, other.userName);
			if (r == null) {
				r = new Request();
				r.id = ++ids;
				r.from = me.userName;
				r.to = other.userName;
				r.addTime = new Date();
				requests.add(r);
			}
			r.content = StubServer.opt(p, "verifyContent");
			r.source = inPhoneBook(me, other) ? 2 : 4;
			r.updateTime = new Date();
			notice(other.userName, "PUSH_FRIEND_VERIFY", me, me.nickName + "请求添加你为好友");
			Pushes.count(other.userName, "newFriendCnt");
			return StubServer.result(1, "好友请求已发送");
		} else if (name.equals("friendGetNewList")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if ("1".equals(p.get("type"))) {
				// The registered users among my phone book, with where I stand with each.
				List<Map<String, String>> book = phoneBooks.get(me.userName);
				for (Map<String, String> c : book == null ? new ArrayList<Map<String, String>>() : book) {
					Account a = StubServer.byAccount(String.valueOf(c.get("phoneNum")));
					if (a != null && a != me && a.phone != null && a.phone.equals(c.get("phoneNum"))) {
						int status = friendStatus(me, a);
						list.add(friend(a, status == -1 ? 5 : status, 2, "", null));
					}
				}
			} else {
				for (int i = requests.size() - 1; i >= 0; i--) {
					Request r = requests.get(i);
					if (r.to.equals(me.userName)) {
						boolean friends = StubServer.friendsOf(me).contains(r.from);
						int status = friends ? 1 : r.accepted ? 2 : 0;
						list.add(friend(StubServer.users.get(r.from), status, r.source, r.content, r));
					}
				}
			}
			Map<String, Object> answer = StubServer.result(1, "");
			answer.put("friends", list);
			return answer;
		} else if (name.equals("userSearchByNickName")) {
			String nick = StubServer.opt(p, "nickName");
			List<Account> found = new ArrayList<Account>();
			for (Account a : StubServer.users.values()) {
				if (!nick.isEmpty() && a.nickName != null && a.nickName.contains(nick)) {
					found.add(a.publicCopy());
				}
			}
			Map<String, Object> answer = StubServer.result(1, "");
			answer.put("users", found);
			return answer;
		} else if (name.equals("uploadPhoneBook")) {
			List<Map<String, String>> book = StubServer.gson.fromJson(StubServer.opt(p, "phonenums"),
					new TypeToken<List<Map<String, String>>>() {
					}.getType());
			phoneBooks.put(me.userName, book == null ? new ArrayList<Map<String, String>>() : book);
			return StubServer.result(1, "通讯录已上传");
		} else if (name.equals("userReport")) {
			Account target = StubServer.byAccount(StubServer.opt(p, "reportNumberAccount"));
			if (target == null) {
				return StubServer.result(0, "用户不存在");
			}
			Report r = new Report();
			r.by = me.userName;
			r.numberAccount = target.numberAccount;
			r.type = StubServer.parseInt(p.get("type"));
			r.evidence = p.get("messagecontent");
			r.addTime = new Date();
			reports.add(r);
			return StubServer.result(1, "举报成功，我们会尽快处理");
		} else if (name.equals("photoAdd")) {
			List<String> keys = new ArrayList<String>();
			if (p.containsKey("photoName")) {
				keys.add(p.get("photoName"));
			} else {
				// EditProfileActivity sends a JSON array of {photoName, photoHost}, URL-encoded once more.
				List<Map<String, String>> photos = StubServer.gson.fromJson(
						URLDecoder.decode(StubServer.opt(p, "photos"), "UTF-8"),
						new TypeToken<List<Map<String, String>>>() {
						}.getType());
				for (Map<String, String> photo : photos == null ? new ArrayList<Map<String, String>>() : photos) {
					keys.add(photo.get("photoName"));
				}
			}
			if (keys.isEmpty()) {
				return StubServer.result(0, "没有照片");
			}
			if (me.photos == null) {
				me.photos = new ArrayList<Photo>();
			}
			Photo last = null;
			for (String key : keys) {
				last = new Photo();
				last.id = ++ids;
				last.photoName = key;
				me.photos.add(last);
			}
			Map<String, Object> answer = StubServer.result(1, "照片已添加");
			answer.put("photoId", String.valueOf(last.id));
			answer.put("photoURL", StubServer.baseUrl + "/" + last.photoName);
			return answer;
		} else if (name.equals("photoDel")) {
			int id = StubServer.parseInt(p.get("photoId"));
			for (Photo photo : me.photos == null ? new ArrayList<Photo>() : me.photos) {
				if (photo.id == id) {
					me.photos.remove(photo);
					return StubServer.result(1, "照片已删除");
				}
			}
			return StubServer.result(0, "照片不存在");
		}
		return null;
	}

	/** Where me stands with a, as userGet's friendStatus (Friend's statuses): -1 none, 0 a asked me, 1 friends, 3 I asked a. */
	static int friendStatus(Account me, Account a) {
		if (StubServer.friendsOf(me).contains(a.userName)) {
			return 1;
		}
		if (pending(me.userName, a.userName) != null) {
			return 3;
		}
		return pending(a.userName, me.userName) != null ? 0 : -1;
	}

	static Request pending(String from, String to) {
		for (Request r : requests) {
			if (!r.accepted && r.from.equals(from) && r.to.equals(to)) {
				return r;
			}
		}
		return null;
	}

	static void befriend(Account a, Account b) {
		for (Account[] pair : new Account[][] { { a, b }, { b, a } }) {
			List<String> list = StubServer.friends.get(pair[0].userName);
			if (list == null) {
				StubServer.friends.put(pair[0].userName, list = new ArrayList<String>());
			}
			if (!list.contains(pair[1].userName)) {
				list.add(pair[1].userName);
			}
		}
	}

	static boolean inPhoneBook(Account me, Account other) {
		List<Map<String, String>> book = phoneBooks.get(me.userName);
		if (book != null && other.phone != null) {
			for (Map<String, String> c : book) {
				if (other.phone.equals(c.get("phoneNum"))) {
					return true;
				}
			}
		}
		return false;
	}

	/** A friend list entry in the shape of the app's data.Friend. */
	static Map<String, Object> friend(Account a, int status, int source, String content, Request r) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("id", r == null ? 0 : r.id);
		f.put("status", status);
		f.put("applicationContent", content);
		f.put("addTime", r == null ? new Date() : r.addTime);
		f.put("updateTime", r == null ? new Date() : r.updateTime);
		f.put("isFriend", status == 1 ? 1 : 0);
		f.put("source", source);
		f.put("userName", a.userName);
		f.put("user", a.publicCopy());
		return f;
	}

	/** Records a friend notice for userName, from the user who made it. */
	static void notice(String userName, String type, Account from, String message) {
		Map<String, Object> m = Pushes.record(userName, type, message);
		m.put("userModel", from.publicCopy());
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("userName", from.userName);
		m.put("content", content);
	}
}

// Part of the server stand-in (StubServer): the endpoints of the community feed, shop reviews and the friends feed.
// Community feeds and shop reviews are one store (a review is a community feed with catid 11 and a shop), seen by
// the poster's community; the friends feed is another, seen by the poster and the poster's friends. Replies and
// likes (replyType 0 reply, 1 like) hang on a feed and are noticed to its owner. The feed tags come from
// stubs/feed_tags.txt; getTitle reads the title of a page the user copied (hosts of this machine only).
package server;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer.Account;

class Feeds {
	static String TAGS_FILE = "stubs/feed_tags.txt";
	static final int PAGE = 10;

	/** What a feed and a reply have alike: who, when, and the key they are listed by. */
	static class Entry {
		String userName;
		Date addTime = new Date();
		long sortTime = tick();
	}

	static class Feed extends Entry {
		int id;
		boolean friends; // the friends feed; else the community store
		int schoolId;
		int catid;
		String content;
		int anonymous;
		List<String> pics = new ArrayList<String>();
		Map<String, String> imports = new LinkedHashMap<String, String>();
		Map<String, Object> shop; // a review's shop, as the review screen sent it
		List<Reply> replys = new ArrayList<Reply>();
	}

	static class Reply extends Entry {
		int replyId;
		int replyType;
		String replyContent;
		String beUserName;
	}

	static final List<Feed> feeds = new ArrayList<Feed>();
	static List<Map<String, Object>> tags;
	static int ids, replyIds;
	static long clock;

	static long tick() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (!name.matches("NextDoorFeedGet|(school|friend)Feed(Get|Add|ReplyAdd|ReplyDel|Del|GetSingle|ReplyGetList|My)"
				+ "|feedTaglistGet|getTitle")) {
			return null;
		}
		if (me == null) {
			return StubServer.result(0, "请先登录");
		}
		boolean friends = name.startsWith("friend");
		String op = name.replaceFirst("^(school|friend)Feed", "");
		if (name.equals("feedTaglistGet")) {
			Map<String, Object> r = StubServer.result(1, "");
			r.put("schoolfeedtags", tags());
			return r;
		} else if (name.equals("getTitle")) {
			return title(StubServer.opt(p, "importurl"));
		} else if (name.equals("NextDoorFeedGet") || op.equals("Get") || op.equals("My")) {
			return list(name, p, me, friends);
		} else if (op.equals("ReplyGetList")) {
			return notices(p, me, friends);
		} else if (op.equals("Add")) {
			return add(p, me, friends);
		}
		Feed f = feed(StubServer.parseInt(p.get("feedId")), friends);
		if (op.equals("ReplyDel")) {
			int replyId = StubServer.parseInt(p.get("replyId"));
			for (Feed each : feeds) {
				for (Reply r : each.replys) {
					if (r.replyId == replyId && each.friends == friends && r.userName.equals(me.userName)) {
						each.replys.remove(r);
						return StubServer.result(1, r.replyType == 1 ? "已取消赞" : "删除成功");
					}
				}
			}
			return StubServer.result(0, "回复不存在");
		}
		if (f == null || !sees(me, f)) {
			return StubServer.result(0, "动态不存在或已删除");
		}
		if (op.equals("Del")) {
			if (!f.userName.equals(me.userName)) {
				return StubServer.result(0, "只能删除自己的动态");
			}
			feeds.remove(f);
			return StubServer.result(1, "删除成功");
		} else if (op.equals("GetSingle")) {
			Map<String, Object> r = StubServer.result(1, "");
			r.put("schoolFeed", out(f, me));
			return r;
		}
		// ReplyAdd
		Reply reply = new Reply();
		reply.replyType = StubServer.parseInt(p.get("replyType")) == 1 ? 1 : 0;
		reply.replyContent = StubServer.opt(p, "replyContent");
		if (reply.replyType == 0 && reply.replyContent.trim().isEmpty()) {
			return StubServer.result(0, "回复内容不能为空");
		}
		reply.userName = me.userName;
		reply.beUserName = StubServer.users.containsKey(StubServer.opt(p, "beUserName")) ? p.get("beUserName") : null;
		reply.replyId = ++replyIds;
		f.replys.add(reply);
		notice(f.userName, f, reply, me);
		if (reply.beUserName != null && !reply.beUserName.equals(f.userName)) {
			notice(reply.beUserName, f, reply, me);
		}
		Map<String, Object> r = StubServer.result(1, reply.replyType == 1 ? "已赞" : "回复成功");
		r.put("replyId", reply.replyId);
		return r;
	}

	/** Records the push notice of a reply or like for the user to, and counts it; none for my own. */
	static void notice(String to, Feed f, Reply reply, Account me) {
		if (to.equals(me.userName)) {
			return;
		}
		Map<String, Object> m = Pushes.record(to, f.friends ? "PUSH_FRIEND_FEED_REPLY" : "PUSH_SCHOOL_FEED_REPLY",
				me.nickName + (reply.replyType == 1 ? "赞了你的动态" : "回复了你：" + reply.replyContent));
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("feedId", String.valueOf(f.id));
		content.put("replyId", String.valueOf(reply.replyId));
		content.put("userName", me.userName);
		m.put("content", content);
		m.put("userModel", me.publicCopy());
		Pushes.count(to, f.friends ? "newFriendReplyCnt" : "newSchoolReplyCnt");
	}

	/** A new post of me: the community store (a review when it names a shop) or the friends feed. */
	static Map<String, Object> add(Map<String, String> p, Account me, boolean friends) throws Exception {
		Feed f = new Feed();
		f.friends = friends;
		// The community publish screens URL-encode each value once more than the request does.
		f.content = friends ? StubServer.opt(p, "content") : decode(p.get("content"));
		f.userName = me.userName;
		f.schoolId = me.schoolId;
		f.catid = friends ? 0 : StubServer.parseInt(decode(p.get("catid")));
		f.anonymous = "1".equals(friends ? p.get("anonymous") : decode(p.get("anonymous"))) ? 1 : 0;
		Matcher key = Pattern.compile("\"([^\"]+)\"").matcher(friends ? StubServer.opt(p, "pics") : decode(p.get("pics")));
		while (key.find()) {
			f.pics.add(key.group(1));
		}
		for (String k : new String[] { "importUrl", "importTitle", "importContent", "importPicUrl" }) {
			if (!decode(p.get(k)).isEmpty()) {
				f.imports.put(k, decode(p.get(k)));
			}
		}
		if (f.content.trim().isEmpty() && f.pics.isEmpty() && f.imports.isEmpty()) {
			return StubServer.result(0, "亲，内容不能为空哦");
		}
		// A review names its shop in the link the review screen puts at the head of its content.
		Matcher shop = Pattern.compile("which=shopdianpingdetail&shopid=(\\d+)&shopname=([^'&]*)").matcher(f.content);
		if (f.catid == 11 && shop.find()) {
			f.shop = new LinkedHashMap<String, Object>();
			f.shop.put("id", Long.parseLong(shop.group(1)));
			f.shop.put("name", shop.group(2));
		}
		f.id = ++ids;
		feeds.add(f);
		Map<String, Object> r = StubServer.result(1, "发布成功");
		r.put("schoolfeed", out(f, me));
		return r;
	}

	/** NextDoorFeedGet, schoolFeedGet, friendFeedGet and the timelines (…My): newest first, paged by sortTime. */
	static Map<String, Object> list(String name, Map<String, String> p, Account me, boolean friends) throws Exception {
		Shops.load();
		String shopid = StubServer.opt(p, "shopid");
		String userName = p.get("userName");
		boolean hideAnonymous = "1".equals(p.get("withAnonymous"));
		int schoolId = StubServer.parseInt(p.get("schoolId")) > 0 ? StubServer.parseInt(p.get("schoolId")) : me.schoolId;
		List<Feed> page = new ArrayList<Feed>();
		for (Feed f : feeds) {
			if (f.friends != friends || !sees(me, f)) {
				continue;
			}
			boolean mine = f.userName.equals(me.userName);
			if (name.endsWith("My")) {
				if (!f.userName.equals(userName) || f.anonymous == 1 && !mine) {
					continue;
				}
			} else if (!shopid.isEmpty()) {
				if (f.shop == null || !shopid.equals(String.valueOf(f.shop.get("id")))) {
					continue;
				}
			} else if (!friends && f.schoolId != schoolId || hideAnonymous && f.anonymous == 1 && !mine) {
				continue;
			}
			page.add(f);
		}
		Map<String, Object> r = StubServer.result(1, "");
		List<Map<String, Object>> out = page(page, parseLong(p.get("sortTime")), me, r);
		r.put("schoolFeeds", out);
		r.put("schoolnames", me.school);
		Map<String, Object> tag = null;
		for (Map<String, Object> t : tags()) {
			if (String.valueOf(t.get("id")).equals(StubServer.opt(p, "catid"))) {
				tag = t;
			}
		}
		r.put(name.equals("NextDoorFeedGet") ? "tag" : "cat", tag);
		if (!shopid.isEmpty()) {
			Shops.Shop known = Shops.shop(parseLong(shopid));
			r.put("shop", known != null ? Shops.shopJson(known, 0, 0, false) : page.isEmpty() ? null : page.get(0).shop);
		}
		return r;
	}

	/** The likes and replies to my posts (and replies to me), one feed copy per reply, newest first. */
	static Map<String, Object> notices(Map<String, String> p, Account me, boolean friends) {
		long before = parseLong(p.get("sortTime"));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Reply> all = new ArrayList<Reply>();
		Map<Reply, Feed> of = new java.util.HashMap<Reply, Feed>();
		for (Feed f : feeds) {
			for (Reply r : f.replys) {
				if (f.friends == friends && !r.userName.equals(me.userName)
						&& (f.userName.equals(me.userName) || me.userName.equals(r.beUserName))) {
					all.add(r);
					of.put(r, f);
				}
			}
		}
		Collections.sort(all, (a, b) -> Long.compare(b.sortTime, a.sortTime));
		for (Reply r : all) {
			if ((before <= 0 || r.sortTime < before) && list.size() < PAGE) {
				Map<String, Object> copy = out(of.get(r), me);
				copy.put("sortTime", r.sortTime);
				copy.put("replys", r.replyType == 0 ? Collections.singletonList(out(r)) : new ArrayList<Object>());
				copy.put("zans", r.replyType == 1 ? Collections.singletonList(out(r)) : new ArrayList<Object>());
				list.add(copy);
			}
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put("schoolFeeds", list);
		return r;
	}

	/** The feeds of one page (before the sortTime given, 0 for the first), newest first; sets the answer's sortTime. */
	static List<Map<String, Object>> page(List<Feed> list, long before, Account me, Map<String, Object> r) {
		Collections.sort(list, (a, b) -> Long.compare(b.sortTime, a.sortTime));
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		long last = before;
		for (Feed f : list) {
			if ((before <= 0 || f.sortTime < before) && out.size() < PAGE) {
				out.add(out(f, me));
				last = f.sortTime;
			}
		}
		r.put("sortTime", last);
		return out;
	}

	/** Whether me sees f: my community's posts, or my own and my friends' friend posts. */
	static boolean sees(Account me, Feed f) {
		if (!f.friends) {
			return f.schoolId == me.schoolId || f.shop != null;
		}
		return f.userName.equals(me.userName) || StubServer.friendsOf(me).contains(f.userName);
	}

	static Feed feed(int id, boolean friends) {
		for (Feed f : feeds) {
			if (f.id == id && f.friends == friends) {
				return f;
			}
		}
		return null;
	}

	/** A feed in the shape of the app's SchoolFeed. */
	static Map<String, Object> out(Feed f, Account me) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", f.id);
		m.put("user", StubServer.users.get(f.userName).publicCopy());
		m.put("content", f.content);
		m.put("anonymous", f.anonymous);
		m.put("addTime", f.addTime);
		m.put("sortTime", f.sortTime);
		m.put("picCnt", f.pics.size());
		List<Map<String, Object>> pics = new ArrayList<Map<String, Object>>();
		for (String key : f.pics) {
			Map<String, Object> pic = new LinkedHashMap<String, Object>();
			pic.put("id", f.id * 100 + pics.size());
			pic.put("feedId", f.id);
			pic.put("picHost", StubServer.baseUrl + "/");
			pic.put("picName", key);
			pic.put("picSort", pics.size());
			pic.put("addTime", f.addTime);
			pics.add(pic);
		}
		m.put("pics", pics);
		List<Map<String, Object>> replys = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> zans = new ArrayList<Map<String, Object>>();
		for (Reply r : f.replys) {
			Map<String, Object> o = out(r);
			o.put("feedId", f.id);
			(r.replyType == 1 ? zans : replys).add(o);
		}
		m.put("replys", replys);
		m.put("zans", zans);
		m.putAll(f.imports);
		return m;
	}

	/** A reply or like in the shape of the app's SchoolFeedBack. */
	static Map<String, Object> out(Reply r) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("replyId", r.replyId);
		o.put("replyType", r.replyType);
		o.put("replyContent", r.replyContent);
		o.put("user", StubServer.users.get(r.userName).publicCopy());
		o.put("beUser", r.beUserName == null ? null : StubServer.users.get(r.beUserName).publicCopy());
		o.put("addTime", r.addTime);
		return o;
	}

	/** The feed tags of stubs/feed_tags.txt (id, tagName, icon, description, sort, type, bgimg). */
	static synchronized List<Map<String, Object>> tags() {
		if (tags == null) {
			tags = new ArrayList<Map<String, Object>>();
			try {
				for (String line : Files.readAllLines(Paths.get(TAGS_FILE), StandardCharsets.UTF_8)) {
					String[] c = line.split("\t", -1);
					if (line.startsWith("#") || c.length < 7) {
						continue;
					}
					Map<String, Object> t = new LinkedHashMap<String, Object>();
					t.put("id", Integer.parseInt(c[0]));
					t.put("tagName", c[1]);
					t.put("icon", c[2]);
					t.put("description", c[3]);
					t.put("sort", Integer.parseInt(c[4]));
					t.put("type", Integer.parseInt(c[5]));
					t.put("display", 1);
					t.put("bgimg", c[6]);
					tags.add(t);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tags;
	}

	/** The title (and first picture) of the page at url, read from the page; hosts of this machine only. */
	static Map<String, Object> title(String url) {
		try {
			URL u = new URL(url.trim());
			if (!InetAddress.getByName(u.getHost()).isLoopbackAddress()) {
				return StubServer.result(0, "无法读取该网页");
			}
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			InputStream in = c.getInputStream();
			String page = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
			in.close();
			Matcher t = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page);
			Matcher img = Pattern.compile("(?is)<img[^>]*\\ssrc=\"([^\"]+)\"").matcher(page);
			Map<String, Object> r = StubServer.result(1, "");
			r.put("title", t.find() ? t.group(1).trim() : u.getHost());
			r.put("picurl", img.find() ? new URL(u, img.group(1)).toString() : "");
			return r;
		} catch (Exception e) {
			return StubServer.result(0, "无法读取该网页");
		}
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static String decode(String s) throws Exception {
		return s == null ? "" : URLDecoder.decode(s, "UTF-8");
	}
}

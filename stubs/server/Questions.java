// Part of the server stand-in (StubServer): the endpoints of questions for help, answers, replies, favourites, visitors.
// Question tags come from stubs/question_tags.txt; everything else lives in memory. An answer, a reply or an
// acceptance records the push notice for the user it concerns (Pushes), in the shape of push.HttpMessage.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer.Account;

public class Questions {
	static String TAGS_FILE = "stubs/question_tags.txt";

	public static class Tag {
		public int id;
		public String tagName;
		public String icon = "";
		public String description;
		public int sort;
		public transient String[] keywords;
	}

	public static class Question {
		public int id;
		public String question;
		public String questionImage;
		public String questionImageHost;
		public int rewardCoin;
		public int tagId = -1;
		public String tag;
		public int questionStatus;
		public int acceptAnswerId;
		public int answerCnt;
		public int visitCnt;
		public int replyCnt;
		public int questionUserIdPush = 1;
		public String importUrl = "";
		public String importTitle = "";
		public String importContent = "";
		public String importPicUrl = "";
		public Date addTime;
		public Date updateTime;
		public long sortTime;
		public long replyDateTime; // the time of the question's last answer or reply
		public transient String owner;
		public transient int schoolId;
		public transient Map<String, Long> visitors = new LinkedHashMap<String, Long>(); // userName -> last visit
		public transient Map<String, Long> favourites = new LinkedHashMap<String, Long>(); // userName -> time
	}

	public static class Answer {
		public int id;
		public int questionId;
		public String answer;
		public String answerImage;
		public String answerImageHost;
		public int goodCnt;
		public int badCnt;
		public int acceptAnswer;
		public int isRead;
		public Date addTime;
		public Date updateTime;
		public long sortTime;
		public transient String userName;
		public transient Map<String, Integer> assess = new LinkedHashMap<String, Integer>();
		public transient List<Reply> replies = new ArrayList<Reply>();
	}

	public static class Reply {
		public int id;
		public int answerId;
		public String reply;
		public Date addTime;
		public Date updateTime;
		public transient String userName;
		public transient String beUserName;
	}

	static List<Tag> tags;
	public static final List<Question> questions = new ArrayList<Question>(); // newest first
	public static final List<Answer> answers = new ArrayList<Answer>(); // newest first
	static int ids;
	static long lastTime;

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (name.equals("questionTagGetList")) {
			Map<String, Object> r = StubServer.result(1, "");
			r.put("questionTags", tags());
			return r;
		} else if (name.equals("searchKeywordGet")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Tag t : tags()) {
				for (String k : t.keywords) {
					if (find(k) != null) {
						Map<String, Object> m = new LinkedHashMap<String, Object>();
						m.put("id", list.size() + 1);
						m.put("keyword", k);
						list.add(m);
					}
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("keywords", list);
			return r;
		}
		if (!name.matches("question(Add|Get|GetList|GetHelp|GetByTag|Update|Close|Del|UpdateIsPush|UpdateAcceptAnswer"
				+ "|VisitorAdd|VisitorGetList|FavoriteAdd|FavoriteGetByUserId)|answer(GetByQuestionV3|SingleGetByQuestionV3"
				+ "|Add|Reply|ReplyDel|Del|UpdateAssess|UpdateIsRead)|commendQuestion|commendQuestionByTimeV2|searchQuestionGet")) {
			return null;
		}
		if (me == null) {
			return StubServer.result(0, "请先登录");
		}
		Question q = question(StubServer.parseInt(p.get("questionId")));
		Answer a = answerById(StubServer.parseInt(p.get("answerId")));
		if (name.equals("questionAdd")) {
			String text = StubServer.opt(p, "question");
			if (text.trim().isEmpty() && StubServer.opt(p, "questionImage").isEmpty()) {
				return StubServer.result(0, "问题内容不能为空");
			}
			q = new Question();
			q.id = ++ids;
			q.owner = me.userName;
			q.question = text;
			q.rewardCoin = StubServer.parseInt(p.get("rewardCoin"));
			q.schoolId = p.containsKey("schoolId") ? StubServer.parseInt(p.get("schoolId")) : me.schoolId;
			Tag tag = tag(StubServer.parseInt(p.get("questionTagId")));
			if (tag != null) {
				q.tagId = tag.id;
				q.tag = tag.tagName;
			}
			setImage(q, StubServer.opt(p, "questionImage"));
			q.addTime = q.updateTime = new Date();
			q.sortTime = now();
			q.replyDateTime = q.addTime.getTime();
			questions.add(0, q);
			// The neighbours of the community hear of it as nearby help.
			for (Account u : StubServer.users.values()) {
				if (u != me && u.schoolId == q.schoolId) {
					Map<String, Object> m = Pushes.record(u.userName, "PUSH_QUESTION_NEARPUSH", me.nickName + "需要帮助");
					m.put("questionModel", json(q));
					m.put("questionUserModel", me.publicCopy());
					Map<String, String> content = new LinkedHashMap<String, String>();
					content.put("questionId", String.valueOf(q.id));
					m.put("content", content);
				}
			}
			return StubServer.result(1, "发布成功");
		} else if (name.equals("questionGetList")) {
			Account user = p.containsKey("userName") ? StubServer.users.get(p.get("userName")) : me;
			List<Object> list = new ArrayList<Object>();
			long before = cursor(p.get("sortTime"));
			for (Question x : questions) {
				if (user != null && x.owner.equals(user.userName) && x.sortTime < before && list.size() < pageSize(p)) {
					list.add(json(x));
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("questions", list);
			return r;
		} else if (name.equals("questionGet")) {
			if (q == null) {
				return StubServer.result(0, "问题不存在");
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("question", json(q));
			return r;
		} else if (name.equals("questionGetHelp")) {
			// The questions I answered, by the time of my latest answer, newest first.
			List<Object> list = new ArrayList<Object>();
			long before = cursor(p.get("helpSortTime"));
			List<Integer> seen = new ArrayList<Integer>();
			for (Answer x : answers) {
				Question of = question(x.questionId);
				if (x.userName.equals(me.userName) && of != null && !seen.contains(of.id)) {
					seen.add(of.id);
					if (x.sortTime < before && list.size() < pageSize(p)) {
						JsonObject o = json(of);
						o.addProperty("helpSortTime", x.sortTime);
						list.add(o);
					}
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("questions", list);
			return r;
		} else if (name.matches("commendQuestion|commendQuestionByTimeV2|questionGetByTag|searchQuestionGet")) {
			return commend(name, p, me);
		} else if (name.equals("questionFavoriteGetByUserId")) {
			// The askers of the questions I favourited, each with that question, latest favourite first.
			List<Question> favs = new ArrayList<Question>();
			for (Question x : questions) {
				if (x.favourites.containsKey(me.userName)) {
					int i = 0;
					while (i < favs.size() && favs.get(i).favourites.get(me.userName) > x.favourites.get(me.userName)) {
						i++;
					}
					favs.add(i, x);
				}
			}
			long before = cursor(p.get("nextPageTime"));
			List<Object> users = new ArrayList<Object>();
			long next = -1;
			for (Question x : favs) {
				long at = x.favourites.get(me.userName);
				if (at < before && users.size() < pageSize(p)) {
					users.add(withQuestion(x, me));
					next = at;
				} else if (at < before) {
					break;
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("users", users);
			r.put("nextPageTime", users.size() < pageSize(p) ? -1 : next);
			return r;
		} else if (name.equals("answerReplyDel")) {
			for (Answer x : answers) {
				for (Reply reply : x.replies) {
					if (reply.id == StubServer.parseInt(p.get("replyId"))) {
						if (!reply.userName.equals(me.userName)) {
							return StubServer.result(0, "只能删除自己的回复");
						}
						x.replies.remove(reply);
						question(x.questionId).replyCnt--;
						return StubServer.result(1, "删除成功");
					}
				}
			}
			return StubServer.result(0, "回复不存在");
		}
		if (q == null) {
			return StubServer.result(0, "问题不存在");
		}
		boolean mine = q.owner.equals(me.userName);
		if (name.equals("questionUpdate") || name.equals("questionClose") || name.equals("questionDel")
				|| name.equals("questionUpdateIsPush") || name.equals("questionUpdateAcceptAnswer")) {
			if (!mine) {
				return StubServer.result(0, "只有提问者可以这样做");
			}
			if (name.equals("questionUpdate")) {
				q.question = StubServer.opt(p, "question");
				setImage(q, StubServer.opt(p, "questionImage"));
				q.updateTime = new Date();
				return StubServer.result(1, "修改成功");
			} else if (name.equals("questionClose")) {
				q.questionStatus = 1;
				return StubServer.result(1, "问题已关闭");
			} else if (name.equals("questionDel")) {
				questions.remove(q);
				for (Answer x : new ArrayList<Answer>(answers)) {
					if (x.questionId == q.id) {
						answers.remove(x);
					}
				}
				return StubServer.result(1, "删除成功");
			} else if (name.equals("questionUpdateIsPush")) {
				q.questionUserIdPush = StubServer.parseInt(p.get("isPush"));
				Map<String, Object> r = StubServer.result(1, q.questionUserIdPush == 1 ? "已打开提醒" : "已关闭提醒");
				r.put("isPush", q.questionUserIdPush);
				return r;
			}
			if (a == null || a.questionId != q.id) {
				return StubServer.result(0, "回答不存在");
			}
			if (q.acceptAnswerId != 0) {
				return StubServer.result(0, "已经采纳过回答了");
			}
			q.acceptAnswerId = a.id;
			a.acceptAnswer = 1;
			notice(a.userName, "PUSH_ANSWER_ACCEPT", StubServer.users.get(q.owner).nickName + "采纳了你的回答", q, a, null, me);
			return StubServer.result(1, "采纳成功");
		} else if (name.equals("questionVisitorAdd")) {
			visit(q, me);
			return StubServer.result(1, "");
		} else if (name.equals("questionVisitorGetList")) {
			List<Object> list = new ArrayList<Object>();
			long before = cursor(p.get("sortTime"));
			long last = -1;
			List<Map.Entry<String, Long>> visits = new ArrayList<Map.Entry<String, Long>>(q.visitors.entrySet());
			for (int i = visits.size() - 1; i >= 0; i--) {
				Map.Entry<String, Long> v = visits.get(i);
				if (v.getValue() < before && list.size() < pageSize(p)) {
					JsonObject u = StubServer.gson.toJsonTree(StubServer.users.get(v.getKey()).publicCopy()).getAsJsonObject();
					u.add("visitorUpdateTime", StubServer.gson.toJsonTree(new Date(v.getValue())));
					list.add(u);
					last = v.getValue();
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("users", list);
			r.put("sortTime", last);
			return r;
		} else if (name.equals("questionFavoriteAdd")) {
			if ("1".equals(p.get("cancel"))) {
				q.favourites.remove(me.userName);
			} else {
				q.favourites.put(me.userName, now());
			}
			boolean fav = q.favourites.containsKey(me.userName);
			Map<String, Object> r = StubServer.result(1, fav ? "收藏成功" : "已取消收藏");
			r.put("questionFavorite", fav ? 1 : 0);
			return r;
		} else if (name.equals("answerGetByQuestionV3") || name.equals("answerSingleGetByQuestionV3")) {
			List<Object> list = new ArrayList<Object>();
			if (name.equals("answerSingleGetByQuestionV3")) {
				if (a == null || a.questionId != q.id) {
					return StubServer.result(0, "回答不存在");
				}
				list.add(json(a, q, me));
			} else {
				if (!mine) {
					visit(q, me);
				}
				long before = cursor(p.get("sortTime"));
				// The accepted answer leads, then the others, newest first.
				List<Answer> order = new ArrayList<Answer>();
				for (Answer x : answers) {
					if (x.questionId == q.id) {
						order.add(x.acceptAnswer == 1 ? 0 : order.size(), x);
					}
				}
				for (Answer x : order) {
					if ((x.acceptAnswer == 1 ? before == Long.MAX_VALUE : x.sortTime < before) && list.size() < pageSize(p)) {
						list.add(json(x, q, me));
					}
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("answers", list);
			r.put("questionFavorite", q.favourites.containsKey(me.userName) ? 1 : 0);
			r.put("questionUserIdPush", q.questionUserIdPush);
			r.put("canAnswer", !mine && q.questionStatus == 0 && !answered(q, me) ? 1 : 0);
			r.put("answerCnt", q.answerCnt);
			r.put("visitCnt", q.visitCnt);
			r.put("acceptAnswerCoin", q.acceptAnswerId != 0 ? q.rewardCoin : 0);
			r.put("acceptAnswerScore", 0);
			r.put("acceptAnswerId", String.valueOf(q.acceptAnswerId));
			return r;
		} else if (name.equals("answerAdd")) {
			if (mine) {
				return StubServer.result(0, "不能回答自己的问题");
			}
			if (q.questionStatus != 0) {
				return StubServer.result(0, "问题已关闭");
			}
			a = new Answer();
			a.id = ++ids;
			a.questionId = q.id;
			a.userName = me.userName;
			a.answer = StubServer.opt(p, "answer");
			a.answerImage = StubServer.opt(p, "answerImage");
			a.answerImageHost = a.answerImage.isEmpty() ? "" : StubServer.baseUrl + "/";
			a.addTime = a.updateTime = new Date();
			a.sortTime = now();
			answers.add(0, a);
			q.answerCnt++;
			q.replyDateTime = a.addTime.getTime();
			if (q.questionUserIdPush == 1) {
				notice(q.owner, "PUSH_ANSWER", me.nickName + "回答了你的问题", q, a, null, me);
			}
			Map<String, Object> r = StubServer.result(1, "回答成功");
			r.put("answerId", a.id);
			return r;
		}
		if (a == null || a.questionId != q.id) {
			return StubServer.result(0, "回答不存在");
		}
		if (name.equals("answerReply")) {
			Reply reply = new Reply();
			reply.id = ++ids;
			reply.answerId = a.id;
			reply.reply = StubServer.opt(p, "reply");
			reply.userName = me.userName;
			reply.beUserName = StubServer.users.containsKey(StubServer.opt(p, "beUserName")) ? p.get("beUserName") : null;
			reply.addTime = reply.updateTime = new Date();
			a.replies.add(reply);
			q.replyCnt++;
			q.replyDateTime = reply.addTime.getTime();
			// The notice goes to the one replied to, else to the answerer or, from the answerer, to the asker.
			String to = reply.beUserName != null ? reply.beUserName : !a.userName.equals(me.userName) ? a.userName : q.owner;
			if (!to.equals(me.userName) && (!to.equals(q.owner) || q.questionUserIdPush == 1)) {
				notice(to, "PUSH_REPLY", me.nickName + "回复了你", q, a, reply, me);
			}
			Map<String, Object> r = StubServer.result(1, "回复成功");
			r.put("replyId", reply.id);
			r.put("answerUser", StubServer.users.get(a.userName).publicCopy());
			r.put("canReply", q.questionStatus == 0 ? 1 : 0);
			return r;
		} else if (name.equals("answerDel")) {
			if (!a.userName.equals(me.userName)) {
				return StubServer.result(0, "只能删除自己的回答");
			}
			answers.remove(a);
			q.answerCnt--;
			if (q.acceptAnswerId == a.id) {
				q.acceptAnswerId = 0;
			}
			return StubServer.result(1, "删除成功");
		} else if (name.equals("answerUpdateAssess")) {
			int assess = StubServer.parseInt(p.get("assess"));
			if (a.userName.equals(me.userName) || assess < 1 || assess > 2) {
				return StubServer.result(0, "不能评价自己的回答");
			}
			if (a.assess.containsKey(me.userName)) {
				return StubServer.result(0, "已经评价过了");
			}
			a.assess.put(me.userName, assess);
			if (assess == 1) {
				a.goodCnt++;
			} else {
				a.badCnt++;
			}
			return StubServer.result(1, "评价成功");
		} else if (name.equals("answerUpdateIsRead")) {
			if (mine) {
				a.isRead = 1;
			}
			return StubServer.result(1, "");
		}
		return null;
	}

	/** The lists of questions as rows of users, each with the question it is shown for (Api.Commend_api). */
	static Map<String, Object> commend(String name, Map<String, String> p, Account me) throws Exception {
		int school = p.containsKey("schoolId") && !p.get("schoolId").isEmpty() ? StubServer.parseInt(p.get("schoolId"))
				: me.schoolId;
		int tagId = StubServer.parseInt(p.get("tagId"));
		String keyword = StubServer.opt(p, "keyword").trim();
		int size = p.containsKey("pageSize") ? pageSize(p) : 20;
		long before = Long.MAX_VALUE;
		String at = StubServer.opt(p, name.equals("questionGetByTag") ? "nextPageTime" : "addTime");
		if (at.matches("\\d{4}-.*")) {
			before = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(at).getTime();
		} else if (parseLong(at) > 0) {
			before = parseLong(at);
		}
		int skip = name.equals("searchQuestionGet") ? (Math.max(1, StubServer.parseInt(p.get("pageNo"))) - 1) * size : 0;
		List<Question> found = new ArrayList<Question>();
		for (Question q : questions) {
			boolean fits;
			if (name.equals("commendQuestion")) {
				fits = !q.owner.equals(me.userName) && q.schoolId == me.schoolId && q.questionStatus == 0;
			} else if (name.equals("commendQuestionByTimeV2")) {
				fits = q.schoolId == school && q.questionStatus == 0;
			} else if (name.equals("questionGetByTag")) {
				fits = q.tagId == tagId && (school == 0 || q.schoolId == school);
			} else {
				fits = keyword.isEmpty() || q.question.contains(keyword) || q.tag != null && q.tag.contains(keyword);
			}
			if (fits && q.addTime.getTime() < before) {
				found.add(q);
			}
		}
		List<Object> users = new ArrayList<Object>();
		long next = 0;
		for (int i = skip; i < found.size() && users.size() < size; i++) {
			Question q = found.get(i);
			users.add(withQuestion(q, me));
			next = q.addTime.getTime();
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put("users", users);
		r.put("commendSex", 0);
		r.put("nextPage", found.size() > skip + users.size());
		r.put("nextPageTime", next);
		return r;
	}

	/** The asker as User reads it, with questions holding this one (and its leading answer). */
	static JsonObject withQuestion(Question q, Account me) {
		JsonObject u = StubServer.gson.toJsonTree(StubServer.users.get(q.owner).publicCopy()).getAsJsonObject();
		JsonObject o = json(q);
		Answer best = null;
		for (Answer x : answers) {
			if (x.questionId == q.id && (best == null || x.acceptAnswer == 1)) {
				best = x;
			}
		}
		if (best != null) {
			o.add("answer", json(best, q, me));
		}
		JsonArray list = new JsonArray();
		list.add(o);
		u.add("questions", list);
		return u;
	}

	/** The question as NewQuestion reads it, with its asker. */
	static JsonObject json(Question q) {
		JsonObject o = StubServer.gson.toJsonTree(q).getAsJsonObject();
		o.add("questionUser", StubServer.gson.toJsonTree(StubServer.users.get(q.owner).publicCopy()));
		return o;
	}

	/** The answer as TalkerAnswer reads it, with its user, my rating and its replies. */
	static JsonObject json(Answer a, Question q, Account me) {
		JsonObject o = StubServer.gson.toJsonTree(a).getAsJsonObject();
		o.add("answerUser", StubServer.gson.toJsonTree(StubServer.users.get(a.userName).publicCopy()));
		o.addProperty("myAnswerAssess", a.assess.containsKey(me.userName) ? a.assess.get(me.userName) : 0);
		o.addProperty("canReply", q.questionStatus == 0 ? 1 : 0);
		JsonArray replies = new JsonArray();
		for (Reply r : a.replies) {
			replies.add(json(r));
		}
		o.add("answerReplys", replies);
		return o;
	}

	static JsonObject json(Reply r) {
		JsonObject o = StubServer.gson.toJsonTree(r).getAsJsonObject();
		o.add("replyUser", StubServer.gson.toJsonTree(StubServer.users.get(r.userName).publicCopy()));
		if (r.beUserName != null) {
			o.add("beUser", StubServer.gson.toJsonTree(StubServer.users.get(r.beUserName).publicCopy()));
		}
		return o;
	}

	/** The user's questions, newest first, as a profile shows them. */
	static List<Object> questionsOf(String userName) {
		List<Object> list = new ArrayList<Object>();
		for (Question x : questions) {
			if (x.owner.equals(userName)) {
				list.add(json(x));
			}
		}
		return list;
	}

	/** Records the push notice for userName, with the models push.HttpMessage carries. */
	static void notice(String userName, String type, String message, Question q, Answer a, Reply r, Account from) {
		Map<String, Object> m = Pushes.record(userName, type, message);
		m.put("questionModel", json(q));
		m.put("questionUserModel", StubServer.users.get(q.owner).publicCopy());
		m.put("answerModel", json(a, q, from));
		m.put("answerUserModel", StubServer.users.get(a.userName).publicCopy());
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("questionId", String.valueOf(q.id));
		content.put("answerId", String.valueOf(a.id));
		if (r != null) {
			m.put("replyModel", json(r));
			m.put("replyUserModel", from.publicCopy());
			content.put("replyId", String.valueOf(r.id));
		}
		m.put("content", content);
	}

	static void visit(Question q, Account me) {
		if (!q.owner.equals(me.userName)) {
			if (!q.visitors.containsKey(me.userName)) {
				q.visitCnt++;
			}
			q.visitors.remove(me.userName);
			q.visitors.put(me.userName, now());
		}
	}

	static boolean answered(Question q, Account me) {
		for (Answer x : answers) {
			if (x.questionId == q.id && x.userName.equals(me.userName)) {
				return true;
			}
		}
		return false;
	}

	static void setImage(Question q, String key) {
		q.questionImage = key;
		q.questionImageHost = key.isEmpty() ? "" : StubServer.baseUrl + "/";
	}

	static Question question(int id) {
		for (Question q : questions) {
			if (q.id == id) {
				return q;
			}
		}
		return null;
	}

	static Answer answerById(int id) {
		for (Answer a : answers) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	/** The first stored question whose text holds the word. */
	static Question find(String word) {
		for (Question q : questions) {
			if (q.question.contains(word)) {
				return q;
			}
		}
		return null;
	}

	/** A paging cursor the app sends ("" or "0" for the first page). */
	static long cursor(String s) {
		long v = parseLong(s);
		return v <= 0 ? Long.MAX_VALUE : v;
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static int pageSize(Map<String, String> p) {
		int n = StubServer.parseInt(p.get("pageSize"));
		return n > 0 ? n : 10;
	}

	/** A time in ms that no earlier call has had, so cursors page cleanly. */
	static long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}

	static Tag tag(int id) {
		for (Tag t : tags()) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	static synchronized List<Tag> tags() {
		if (tags == null) {
			List<Tag> list = new ArrayList<Tag>();
			try {
				for (String[] f : StubServer.dataRows(TAGS_FILE)) {
					Tag t = new Tag();
					t.id = Integer.parseInt(f[0]);
					t.tagName = f[1];
					t.description = f[2];
					t.keywords = f[3].split(",");
					t.sort = list.size() + 1;
					list.add(t);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			tags = list;
		}
		return tags;
	}
}

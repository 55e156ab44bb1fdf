// Part of the server stand-in (StubServer): the endpoints of skills, their comments, replies and visitors.
// Everything lives in memory: a user's skills, the comments on them and the replies to those, and who
// looked at a skill (newest first). A comment or reply on someone's skill records its push notice.
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer.Account;

import static server.StubServer.opt;
import static server.StubServer.parseInt;
import static server.StubServer.result;
import static server.StubServer.users;

class Skills {

	/** A skill as the app's data.Skill reads it; owner, comments and visitors stay here. */
	static class Skill {
		int id;
		String skillName;
		String skillDesc;
		String skillImage;
		String skillImageHost;
		Date addTime;
		Date updateTime;
		long userId;
		long sortTime;
		long helpSortTime;
		int interestCnt;
		int visitorCnt;
		Account skillUser;
		transient String owner;
		transient List<Comment> comments = new ArrayList<Comment>();
		transient List<Visitor> visitors = new ArrayList<Visitor>(); // newest first

		/** The skill as answered: its owner's public copy and its counts. */
		Skill copy() {
			Skill s = StubServer.gson.fromJson(StubServer.gson.toJson(this), Skill.class);
			s.skillUser = users.get(owner).publicCopy();
			s.interestCnt = comments.size();
			s.visitorCnt = visitors.size();
			return s;
		}
	}

	/** A comment as data.skillComment reads it. */
	static class Comment {
		int id;
		int skillId;
		String comment;
		String commentImage;
		String commentImageHost;
		int commentByteCnt;
		long commentUserId;
		long sortTime;
		int canReply;
		Date addTime;
		Date updateTime;
		Account commentUser; // set in the answered copy
		List<Reply> commentReplys = new ArrayList<Reply>();
		transient String user;
	}

	/** A reply as data.commentReply reads it. */
	static class Reply {
		int id;
		int skillCommentId;
		String userName;
		String reply;
		Date addTime;
		Date updateTime;
	}

	/** A visit as data.SkillVisitor reads it. */
	static class Visitor {
		long sortTime;
		Account user;
		transient String userName;
	}

	static final Map<Integer, Skill> skills = new LinkedHashMap<Integer, Skill>();
	static int ids, commentIds, replyIds;
	static long lastTime;

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (!name.matches("skill\\w+|commentGetBySkillV2|commentSingleGetBySkillV2|commendSkill(ByTime)?")) {
			return null;
		}
		if (me == null) {
			return result(0, "请先登录");
		}
		Skill skill = skills.get(parseInt(p.get("skillId")));
		Map<String, Object> r = result(1, "");
		if (name.equals("skillAdd") || name.equals("skillUpdate")) {
			if (opt(p, "skillName").trim().isEmpty()) {
				return result(0, "技能名不能为空");
			}
			if (name.equals("skillAdd")) {
				skill = new Skill();
				skill.id = ++ids;
				skill.owner = me.userName;
				skill.userId = Long.parseLong(me.numberAccount);
				skill.addTime = new Date();
				skill.sortTime = skill.helpSortTime = now();
				skills.put(skill.id, skill);
				r.put("skillId", skill.id);
			} else if (!mine(skill, me)) {
				return result(0, "技能不存在");
			}
			skill.skillName = p.get("skillName");
			skill.skillDesc = opt(p, "skillDesc");
			if (name.equals("skillAdd") || p.containsKey("skillImage")) {
				skill.skillImage = opt(p, "skillImage");
			}
			skill.skillImageHost = skill.skillImage.isEmpty() ? "" : StubServer.baseUrl + "/";
			skill.updateTime = new Date();
			r.put("msg", name.equals("skillAdd") ? "技能添加成功" : "技能修改成功");
		} else if (name.equals("skillDel")) {
			if (!mine(skill, me)) {
				return result(0, "技能不存在");
			}
			skills.remove(skill.id);
			r.put("msg", "技能已删除");
		} else if (name.equals("skillGetList")) {
			r.put("skills", skillsOf(opt(p, "userName")));
		} else if (name.equals("skillGetByComment")) {
			// The skills I commented on, by my latest comment on each, newest first, paged by helpSortTime.
			List<Skill> list = new ArrayList<Skill>();
			for (Skill s : skills.values()) {
				Skill c = s.copy();
				c.helpSortTime = 0;
				for (Comment m : s.comments) {
					if (m.user.equals(me.userName)) {
						c.helpSortTime = Math.max(c.helpSortTime, m.sortTime);
					}
				}
				if (c.helpSortTime > 0 && before(c.helpSortTime, p.get("helpSortTime"))) {
					list.add(c);
				}
			}
			Collections.sort(list, new Comparator<Skill>() {
				public int compare(Skill a, Skill b) {
					return Long.compare(b.helpSortTime, a.helpSortTime);
				}
			});
			r.put("skills", page(list, p));
		} else if (skill == null) {
			return name.startsWith("commend") ? commend(name, p, me) : result(0, "技能不存在");
		} else if (name.equals("skillVisitorAdd")) {
			visit(skill, me);
		} else if (name.equals("skillVisitorGetList")) {
			List<Visitor> list = new ArrayList<Visitor>();
			for (Visitor v : skill.visitors) {
				if (before(v.sortTime, p.get("sortTime"))) {
					v.user = users.get(v.userName).publicCopy();
					list.add(v);
				}
			}
			r.put("skillVisitors", page(list, p));
			r.put("tips", "");
		} else if (name.equals("commentGetBySkillV2") || name.equals("commentSingleGetBySkillV2")) {
			List<Comment> list = new ArrayList<Comment>();
			for (Comment c : skill.comments) {
				boolean single = name.startsWith("commentSingle");
				if (single ? String.valueOf(c.id).equals(p.get("commentId")) : before(c.sortTime, p.get("sortTime"))) {
					list.add(comment(c, skill, me));
				}
			}
			r.put("skillComments", page(list, p));
			r.put("canComment", mine(skill, me) ? 0 : 1);
			r.put("interestCnt", skill.comments.size());
			r.put("visitCnt", skill.visitors.size());
		} else if (name.equals("skillCommentAdd")) {
			Comment c = new Comment();
			c.id = ++commentIds;
			c.skillId = skill.id;
			c.user = me.userName;
			c.comment = opt(p, "comment");
			c.commentByteCnt = c.comment.getBytes("GBK").length;
			c.commentImage = opt(p, "answerImage");
			c.commentImageHost = c.commentImage.isEmpty() ? "" : StubServer.baseUrl + "/";
			c.commentUserId = Long.parseLong(me.numberAccount);
			c.sortTime = now();
			c.addTime = c.updateTime = new Date();
			skill.comments.add(0, c);
			visit(skill, me);
			if (!mine(skill, me)) {
				Map<String, Object> push = notice(skill.owner, "PUSH_SKILL_COMMENT", me.nickName + "评论了你的技能", skill, c);
				push.put("skillCommentModel", comment(c, skill, users.get(skill.owner)));
				push.put("commentUserModel", me.publicCopy());
			}
			r.put("msg", "评论成功");
		} else if (name.equals("skillCommentReplyAdd")) {
			Comment c = null;
			for (Comment m : skill.comments) {
				c = String.valueOf(m.id).equals(p.get("skillCommentId")) ? m : c;
			}
			if (c == null || !canReply(c, skill, me)) {
				return result(0, "不能回复这条评论");
			}
			Reply reply = new Reply();
			reply.id = ++replyIds;
			reply.skillCommentId = c.id;
			reply.userName = me.userName;
			reply.reply = opt(p, "reply");
			reply.addTime = reply.updateTime = new Date();
			c.commentReplys.add(reply);
			// The other side of the thread hears of it: the commenter, or the skill's owner.
			String to = me.userName.equals(c.user) ? skill.owner : c.user;
			if (!to.equals(me.userName)) {
				Map<String, Object> push = notice(to, "PUSH_SKILL_COMMENT_REPLY", me.nickName + "回复了你", skill, c);
				push.put("skillCommentModel", comment(c, skill, users.get(to)));
				push.put("commentReplyModel", reply);
			}
			r.put("msg", "回复成功");
			r.put("commentUser", users.get(c.user).publicCopy());
			r.put("canReply", 1);
			r.put("replyId", reply.id);
		} else {
			return null;
		}
		return r;
	}

	/** commendSkill / commendSkillByTime: the users of my community who have skills, by their newest skill. */
	static Map<String, Object> commend(String name, Map<String, String> p, Account me) {
		final Map<String, Long> newest = new HashMap<String, Long>();
		for (Skill s : skills.values()) {
			Account a = users.get(s.owner);
			if (a != me && a.schoolId == me.schoolId && s.addTime.getTime() > (newest.containsKey(s.owner) ? newest.get(s.owner) : 0)) {
				newest.put(s.owner, s.addTime.getTime());
			}
		}
		List<String> owners = new ArrayList<String>(newest.keySet());
		Collections.sort(owners, new Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(newest.get(b), newest.get(a));
			}
		});
		Date from = null;
		try {
			from = StubServer.gson.fromJson('"' + opt(p, "addTime") + '"', Date.class);
		} catch (Exception e) {
			// the first page: no addTime
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String owner : owners) {
			if (from == null || newest.get(owner) < from.getTime()) {
				list.add(withSkills(users.get(owner).publicCopy()));
			}
		}
		int size = parseInt(p.get("pageSize")) > 0 ? parseInt(p.get("pageSize")) : 20;
		Map<String, Object> r = result(1, "");
		r.put("users", list.subList(0, Math.min(size, list.size())));
		r.put("commendSex", 1);
		r.put("nextPage", list.size() > size);
		return r;
	}

	/** The user (an Account or its public copy) as the app's User reads it with its skills. */
	static JsonObject withSkills(Account user) {
		JsonObject json = StubServer.gson.toJsonTree(user).getAsJsonObject();
		json.add("skills", StubServer.gson.toJsonTree(skillsOf(user.userName)));
		return json;
	}

	/** The user's skills, newest first. */
	static List<Skill> skillsOf(String userName) {
		List<Skill> list = new ArrayList<Skill>();
		for (Skill s : skills.values()) {
			if (s.owner.equals(userName)) {
				list.add(0, s.copy());
			}
		}
		return list;
	}

	/** The comment as the viewer sees it: its author and whether the viewer may reply. */
	static Comment comment(Comment c, Skill skill, Account viewer) {
		Comment copy = StubServer.gson.fromJson(StubServer.gson.toJson(c), Comment.class);
		copy.commentUser = users.get(c.user).publicCopy();
		copy.canReply = canReply(c, skill, viewer) ? 1 : 0;
		return copy;
	}

	/** The skill's owner and the comment's author talk in its thread. */
	static boolean canReply(Comment c, Skill skill, Account me) {
		return me.userName.equals(skill.owner) || me.userName.equals(c.user);
	}

	static Map<String, Object> notice(String to, String type, String message, Skill skill, Comment c) {
		Map<String, Object> push = Pushes.record(to, type, message);
		push.put("skillModel", skill.copy());
		push.put("skillUserModel", users.get(skill.owner).publicCopy());
		Map<String, String> content = new LinkedHashMap<String, String>();
		content.put("skillId", String.valueOf(skill.id));
		content.put("skillCommentId", String.valueOf(c.id));
		push.put("content", content);
		return push;
	}

	/** Records that me looked at the skill (the owner's own looks don't count); a new look moves up. */
	static void visit(Skill skill, Account me) {
		if (mine(skill, me)) {
			return;
		}
		for (Visitor v : new ArrayList<Visitor>(skill.visitors)) {
			if (v.userName.equals(me.userName)) {
				skill.visitors.remove(v);
			}
		}
		Visitor v = new Visitor();
		v.userName = me.userName;
		v.sortTime = now();
		skill.visitors.add(0, v);
	}

	static boolean mine(Skill skill, Account me) {
		return skill != null && skill.owner.equals(me.userName);
	}

	/** Whether an item of this sortTime comes after the cursor (none: the first page). */
	static boolean before(long sortTime, String cursor) {
		long c = cursor == null || cursor.isEmpty() ? Long.MAX_VALUE : Long.parseLong(cursor);
		return sortTime < c;
	}

	static <T> List<T> page(List<T> list, Map<String, String> p) {
		int size = parseInt(p.get("pageSize"));
		return size > 0 && list.size() > size ? new ArrayList<T>(list.subList(0, size)) : list;
	}

	/** A sort time that grows with each use, so items made in one millisecond still page apart. */
	static long now() {
		lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
		return lastTime;
	}
}

/*
 * Stores unread-count and flag state for push notifications in the preferences returned by
 * `Config`, and parses one push payload into a `PushMessage`. Per-question counts are loaded
 * lazily into a static map from a JSON string, then written back in full after each change. Every
 * other counter is one preference value, read and written directly with no in-memory cache.
 * Timeline getters and setters take an index: 0 selects the general timeline keys and 1 the friend
 * timeline keys.
 */
package cn.melraro.nb.push;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import cn.melraro.nb.data.Config;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static methods keep counter state shared across callers, while each instance holds one parsed
 * push.
 */
public class PushMessage {
	public String pushType;
	public String alertBody;
	/**
	 * Holds the payload's "content" object, and stays null if the payload has no such object or
	 * fails to parse.
	 */
	public JSONObject mMessageValue;

	// 推送互动消息
	public static final String PUSH_QUESTION = "PUSH_QUESTION";
	/**
	 * Maps a question id to its count; stays null until the first accessor loads it.
	 */
	static HashMap<String, Integer> questionMessageCount;
	// 推送好友验证
	public static final String PUSH_PASS_VERIFY = "PUSH_PASS_VERIFY";
	public static final String PUSH_ANSWER = "PUSH_ANSWER";
	public static final String PUSH_MESSAGE = "PUSH_MESSAGE";
	public static final String PUSH_FRIEND_VERIFY = "PUSH_FRIEND_VERIFY";
	public static final String PUSH_REPLY = "PUSH_REPLY";
	public static final String PUSH_SYSTEM_NOTIFY = "PUSH_SYSTEM_NOTIFY";
	public static final String PUSH_FRIEND_FEED_REPLY = "PUSH_FRIEND_FEED_REPLY";
	public static final String PUSH_SCHOOL_FEED_REPLY = "PUSH_SCHOOL_FEED_REPLY";
	public static final String PUSH_QUESTION_NEARPUSH = "PUSH_QUESTION_NEARPUSH";
	public static final String PUSH_ANSWER_ACCEPT = "PUSH_ANSWER_ACCEPT";
	public static final String PUSH_ANSWER_READED = "PUSH_ANSWER_READED";
	public static final String PUSH_ANSWER_GRADE = "PUSH_ANSWER_GRADE";
	// 标记是否有失败的消息
	public static final String PUSH_NEWS_NOTIFY = "PUSH_NEWS_NOTIFY";
	// 推送消息
	public static final String PUSH_TIMELINE = "PUSH_TIMELINE";
	public static final String PUSH_FRIEND_TIMELINE = "PUSH_FRIEND_TIMELINE";
	/**
	 * The stored string differs from the constant's name; changing it would orphan counts already
	 * saved under the old key.
	 */
	public static final String PUSH_TIMELINE_COUT = "PUSH_TIMELINE_COUNT";
	private static final String PUSH_FRIEND_TIMELINE_COUNT = "PUSH_FRIEND_TIMELINE_COUNT";
	// 推送收藏的互动被跟踪
	public static final String PUSH_FACUPDATE = "PUSH_FACUPDATE";
	// 推送新周边
	public static final String PUSH_NEWNEIBORS = "PUSH_NEWNEIBORS";
	public static final String PUSH_NEWDISCOUNT = "PUSH_NEWDISCOUNT";// 新打折消息，即最新消息
	// 技能教室推送
	public static final String PUSH_SKILL_COMMENT = "PUSH_SKILL_COMMENT";
	public static final String PUSH_SKILL_COMMENT_REPLY = "PUSH_SKILL_COMMENT_REPLY";

	// 每个推送已读取的总条数
	private static void initMessageCount(Context context) {
		try {
			// If nothing is saved yet, the default seeds one entry with count 0, so a fresh
			// install totals 0.
			String count_save = Config.getSharedPreferences(context, null).getString(PUSH_QUESTION,
					"{\"messages\":[{\"id\":\"123\",\"count\":0}]}");
			// Existing entries are kept and saved ones overwrite them by id, so a reload merges
			// rather than replaces.
			if (questionMessageCount == null) {
				questionMessageCount = new HashMap<String, Integer>();
			}
			JSONObject questionCountObj = new JSONObject(count_save);
			JSONArray arr = questionCountObj.getJSONArray("messages");
			// Each element needs both "id" and "count"; a missing field throws, which is logged,
			// and loading stops at that element.
			for (int i = 0, count = arr.length(); i < count; i++) {
				JSONObject tmp = arr.getJSONObject(i);
				String key = tmp.getString("id");
				int value = tmp.getInt("count");
				questionMessageCount.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static void saveMessageCount(Context context) {
		if (questionMessageCount != null) {
			try {
				Iterator<String> key_itr = questionMessageCount.keySet().iterator();
				// Builds a fresh array, so the saved string mirrors exactly the map's current
				// contents, e.g. {"messages":[{"id":"a","count":3}]}.
				JSONObject questionCountObj = new JSONObject("{\"messages\":[]}");
				JSONArray arr = questionCountObj.getJSONArray("messages");
				while (key_itr.hasNext()) {
					String key = key_itr.next();
					int value = questionMessageCount.get(key);
					JSONObject tmp = new JSONObject();
					tmp.put("id", key);
					tmp.put("count", value);
					arr.put(tmp);
				}
				String count_save = questionCountObj.toString();
				Editor editor = Config.getEditor(context, null);
				// `commit` writes synchronously, so the new JSON is on disk before the caller
				// continues.
				editor.putString(PUSH_QUESTION, count_save).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sums every question's count; the seeded default entry adds 0.
	 */
	public static int getAllQuestionMsgCount(Context context) {
		if (questionMessageCount == null) {
			initMessageCount(context);
		}
		int result = 0;
		Iterator<String> key_itr = questionMessageCount.keySet().iterator();
		while (key_itr.hasNext()) {
			String key = key_itr.next();
			result = result + questionMessageCount.get(key);
		}
		return result;
	}

	/**
	 * get the message count of a question
	 * 
	 * @param context
	 * @param quesionId
	 */
	public static int getQuestionMessageCount(Context context, String quesionId) {
		if (questionMessageCount == null) {
			initMessageCount(context);
		}
		// An id not in the map counts as 0 instead of returning null.
		Integer value = questionMessageCount.get(quesionId);
		return value == null ? 0 : value.intValue();
	}

	public static void addQuestionMessageCount(Context context, String questionId) {
		if (questionMessageCount == null) {
			initMessageCount(context);
		}
		// For example, a stored count of 2 for id "a" becomes 3 and the whole map is saved again.
		Integer questionValue = questionMessageCount.get(questionId);
		if (questionValue == null) {
			// 即key对应的值 在hashmap中不存在，则添加一个新的map关系，key，value为1
			questionMessageCount.put(questionId, 1);
		} else {
			// 处理每个question count
			questionMessageCount.put(questionId, questionValue + 1);
		}
		saveMessageCount(context);
	}

	public static void resetQuestionMessageCount(Context context, String questionId) {
		if (questionMessageCount == null) {
			initMessageCount(context);
		}
		// Stores 0 rather than removing the id, so it stays in the saved JSON.
		questionMessageCount.put(questionId, 0);
		saveMessageCount(context);
	}

	/**
	 * Friend-verification counts use the `PUSH_PASS_VERIFY` key; the default is 0 when unset.
	 */
	public static void setFriendMessageCount(Context context, int count) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_PASS_VERIFY, count).commit();
	}

	/**
	 * Read-increment-write across two preference calls; it is not atomic with other writers of the
	 * same key.
	 */
	public static void addFriendMessageCount(Context context) {
		int count = Config.getSharedPreferences(context, null).getInt(PUSH_PASS_VERIFY, 0);
		count = count + 1;
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_PASS_VERIFY, count).commit();
	}

	public static void resetFriendMessageCount(Context context) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_PASS_VERIFY, 0).commit();
	}

	public static int getFriendMessageCount(Context context) {
		int count = Config.getSharedPreferences(context, null).getInt(PUSH_PASS_VERIFY, 0);
		return count;
	}

	/**
	 * Stored under the `PUSH_NEWS_NOTIFY` key and defaults to false.
	 */
	public static boolean getHasFailedMessage(Context context) {
		boolean count = Config.getSharedPreferences(context, null).getBoolean(PUSH_NEWS_NOTIFY, false);
		return count;
	}

	public static void setHasFailedMessage(Context context, boolean b) {
		Editor editor = Config.getEditor(context, null);
		editor.putBoolean(PUSH_NEWS_NOTIFY, b).commit();
	}

	/**
	 * Writes -1, the same value the getter returns when the key is unset, so readers cannot tell a
	 * reset from never set; any index other than 0 or 1 does nothing.
	 */
	public static void resetTimelineMessageCount(Context context, int index) {
		if (index == 0) {
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_TIMELINE, -1).commit();
		} else if (index == 1) {
			// 好友新鲜事
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_FRIEND_TIMELINE, -1).commit();
		}
	}

	public static void setTimelineMessageCount(Context context, int count, int index) {
		if (index == 0) {
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_TIMELINE, count).commit();
		} else if (index == 1) {
			// 好友新鲜事
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_FRIEND_TIMELINE, count).commit();
		}
	}

	public static int getTimelineMessageCount(Context context, int index) {
		// Any index other than 0 or 1 returns -1 without reading preferences.
		int result = -1;
		if (index == 0) {
			result = Config.getSharedPreferences(context, null).getInt(PUSH_TIMELINE, -1);
		} else if (index == 1) {
			// 好友新鲜事
			result = Config.getSharedPreferences(context, null).getInt(PUSH_FRIEND_TIMELINE, -1);
		}
		return result;
	}

	/**
	 * Uses separate keys from the timeline message methods above, so the two pairs of counters are
	 * independent.
	 */
	public static void resetTimelineCount(Context context, int index) {
		if (index == 0) {
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_TIMELINE_COUT, -1).commit();
		} else if (index == 1) {
			// 好友新鲜事
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_FRIEND_TIMELINE_COUNT, -1).commit();
		}
	}

	public static void setTimelineCount(Context context, int count, int index) {
		if (index == 0) {
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_TIMELINE_COUT, count).commit();
		} else if (index == 1) {
			// 好友新鲜事
			Editor editor = Config.getEditor(context, null);
			editor.putInt(PUSH_FRIEND_TIMELINE_COUNT, count).commit();
		}
	}

	public static int getTimelineCount(Context context, int index) {
		int result = -1;
		if (index == 0) {
			result = Config.getSharedPreferences(context, null).getInt(PUSH_TIMELINE_COUT, -1);
		} else if (index == 1) {
			// 好友新鲜事
			result = Config.getSharedPreferences(context, null).getInt(PUSH_FRIEND_TIMELINE_COUNT, -1);
		}
		return result;
	}

	/**
	 * Reset and both accessors below share the `PUSH_FACUPDATE` key, with -1 as the unset value.
	 */
	public static void resetFavUpdateCount(Context context) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_FACUPDATE, -1).commit();
	}

	public static int getFavUpdateCount(Context context) {
		int count = Config.getSharedPreferences(context, null).getInt(PUSH_FACUPDATE, -1);
		return count;
	}

	public static void setFavCount(Context context, int count) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_FACUPDATE, count).commit();
	}

	public static int getNewNeiborsCount(Context context) {
		int count = Config.getSharedPreferences(context, null).getInt(PUSH_NEWNEIBORS, -1);
		return count;
	}

	public static void setNewNeiborsCount(Context context, int count) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_NEWNEIBORS, count).commit();
	}

	/**
	 * Unlike the other counts, this one defaults to 0, not -1.
	 */
	public static int getNewDiscountCount(Context context) {
		int count = Config.getSharedPreferences(context, null).getInt(PUSH_NEWDISCOUNT, 0);
		return count;
	}

	public static void setNewDiscountCount(Context context, int count) {
		Editor editor = Config.getEditor(context, null);
		editor.putInt(PUSH_NEWDISCOUNT, count).commit();
	}

	/**
	 * Parses one push JSON string; any parse error is swallowed, leaving fields that were not yet
	 * set null.
	 */
	public PushMessage(String str) {
		try {
			JSONObject jp = new JSONObject(str);
			// `optString` yields an empty string when the key is absent, so these two fields are
			// non-null once the JSON parses.
			this.pushType = jp.optString("pushType");
			this.alertBody = jp.optString("alertBody");
			// `getJSONObject` throws if "content" is missing, leaving `mMessageValue` null while
			// the type and body remain set.
			mMessageValue = jp.getJSONObject("content");
		} catch (Exception e) {
		}
	}
}

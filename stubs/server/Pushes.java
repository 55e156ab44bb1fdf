// Part of the server stand-in (StubServer): the push messages it records for a user. Each area records a
// notice (an answer, a reply, a friend request) in the shape of the app's push.HttpMessage (type, message,
// content, the models) or counts a badge (Api.Message_api's counters: newFriendCnt, newSchoolReplyCnt, ...);
// pushMessageGetV2 hands them to the user, who hears of them over XMPP from the push account.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Pushes {
	static final Map<String, List<Map<String, Object>>> messages = new HashMap<String, List<Map<String, Object>>>();
	static final Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
	static int ids;

	/** Records a notice for userName; type is the HttpMessage type, such as "PUSH_ANSWER". */
	static synchronized Map<String, Object> record(String userName, String type, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", ++ids);
		m.put("type", type);
		m.put("message", message);
		m.put("addTime", new java.util.Date());
		m.put("longTime", System.currentTimeMillis());
		List<Map<String, Object>> list = messages.get(userName);
		if (list == null) {
			messages.put(userName, list = new ArrayList<Map<String, Object>>());
		}
		list.add(m);
		return m;
	}

	/** Adds one to a badge counter of userName, such as "newFriendCnt". */
	static synchronized void count(String userName, String counter) {
		Map<String, Integer> c = counts.get(userName);
		if (c == null) {
			counts.put(userName, c = new HashMap<String, Integer>());
		}
		c.put(counter, c.containsKey(counter) ? c.get(counter) + 1 : 1);
	}
}

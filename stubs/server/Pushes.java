// Part of the server stand-in (StubServer): the push messages it records for a user. Each area records a
// notice (an answer, a reply, a friend request) in the shape of the app's push.HttpMessage (type, message,
// content, the models) or counts a badge (Api.Message_api's counters: newFriendCnt, newSchoolReplyCnt, ...);
// pushMessageGetV2 hands them to the user, who hears of them over XMPP from the push account: a chat
// message whose body is the app's CommentsMediaBody (type 11: ticker, title, text, param).
package server;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class Pushes {
	static final String PASSWORD = "nb-push-secret";
	static final Map<String, List<Map<String, Object>>> messages = new HashMap<String, List<Map<String, Object>>>();
	static final Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
	static int ids;
	/** How many of each user's notices (and which counters) went out over XMPP already. */
	static final Map<String, Integer> sent = new HashMap<String, Integer>();
	static final Map<String, String> countsSent = new HashMap<String, String>();
	static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "pushes");
			t.setDaemon(true);
			return t;
		}
	});
	static XMPPConnection connection;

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

	/** Makes the push account on the XMPP server (kept from an earlier run when it is there). */
	static void start() {
		try {
			StubServer.createXmppAccount(StubServer.PUSH_ACCOUNT.split("@")[0], PASSWORD);
		} catch (XMPPException.XMPPErrorException e) {
			if (!"conflict".equals(e.getXMPPError().getCondition())) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			System.out.println("[pushes] no push account: " + e);
		}
	}

	/** pushMessageGetV2's answer: my notices and counters that the app hasn't fetched, then cleared. */
	static synchronized Map<String, Object> answer(StubServer.Account me) {
		List<Map<String, Object>> list = messages.remove(me.userName);
		Map<String, Integer> c = counts.remove(me.userName);
		sent.remove(me.userName);
		countsSent.remove(me.userName);
		Map<String, Object> r = StubServer.result(1, "");
		r.put("pushMessages", list == null ? new ArrayList<Map<String, Object>>() : list);
		r.put("subscriptionMessages", new ArrayList<Object>());
		if (c != null) {
			r.putAll(c);
		}
		return r;
	}

	/** Sends each user a push for every notice recorded and every counter changed since the last one. */
	static synchronized void deliver() {
		for (String userName : new ArrayList<String>(StubServer.users.keySet())) {
			List<Map<String, Object>> list = messages.get(userName);
			int from = sent.containsKey(userName) ? sent.get(userName) : 0;
			String counters = String.valueOf(counts.get(userName));
			boolean counted = counts.containsKey(userName) && !counters.equals(countsSent.get(userName));
			String to = StubServer.users.get(userName).xmppAccount;
			for (int i = from; list != null && i < list.size(); i++) {
				send(to, list.get(i), 1);
				counted = false;
			}
			if (counted) {
				send(to, null, 0);
			}
			sent.put(userName, list == null ? 0 : list.size());
			countsSent.put(userName, counters);
		}
	}

	/** The push the app's ChatReceiver reads: a CommentsMediaBody from the push account. */
	static void send(final String to, Map<String, Object> notice, int notify) {
		final Map<String, Object> body = new LinkedHashMap<String, Object>();
		String text = notice == null ? "" : String.valueOf(notice.get("message"));
		body.put("type", 11);
		body.put("ticker", text);
		body.put("title", "邻里");
		body.put("text", text);
		body.put("param", notice == null ? "" : String.valueOf(notice.get("id")));
		body.put("notify", notify);
		body.put("operation", -1);
		body.put("timemill", System.currentTimeMillis() + ++ids);
		body.put("clickaction", "");
		sender.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (connection == null || !connection.isAuthenticated()) {
						ConnectionConfiguration config = new ConnectionConfiguration(StubServer.XMPP_IP,
								StubServer.XMPP_PORT, StubServer.XMPP_DOMAIN);
						config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
						connection = new XMPPTCPConnection(config);
						connection.connect();
						connection.login(StubServer.PUSH_ACCOUNT.split("@")[0], PASSWORD,
								"server" + StubServer.random.nextInt(100000));
					}
					Message m = new Message(to, Message.Type.chat);
					m.setBody(StubServer.gson.toJson(body));
					connection.sendPacket(m);
				} catch (Exception e) {
					System.out.println("[pushes] not sent to " + to + ": " + e);
				}
			}
		});
	}
}

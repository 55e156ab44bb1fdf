// Part of the server stand-in (StubServer): the endpoints of in-app links, web pages, WeChat share logs.
// The invite page (/qinqin/invitePage, opened by the Me tab in ActFlashPlay) is a plain HTML page; the
// share logs are kept per user.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer.Account;

public class Links {
	/** The WeChat share logs the app sent, in order: ShareWeixinLogger and shareingLog, with the user's name. */
	public static final List<Map<String, String>> shareLogs = new ArrayList<Map<String, String>>();

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (name.equals("ShareWeixinLogger") || name.equals("shareingLog")) {
			Map<String, String> log = new LinkedHashMap<String, String>(p);
			log.remove("access_token");
			log.put("log", name);
			log.put("userName", me == null ? "" : me.userName);
			shareLogs.add(log);
			return StubServer.result(1, "");
		}
		return null;
	}

	/** The page that invites a neighbour with the user's number account (邻宝号). */
	static String invitePage(Map<String, String> p) {
		String userName = StubServer.tokens.get(StubServer.opt(p, "access_token"));
		Account me = userName == null ? null : StubServer.users.get(userName);
		String body = me == null ? "请先登录" : "邀请邻居加入邻宝，注册时填写我的邻宝号：" + me.numberAccount + "（" + me.nickName + "）";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>邀请邻居</title></head><body><p>" + body
				+ "</p><p><a href=\"talker://getCoin\">填写邀请人</a></p></body></html>";
	}
}

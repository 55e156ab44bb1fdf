// Part of the server stand-in (StubServer): the endpoints of the account jobs: settings, identity and
// community verification, invites.
package server;

import java.util.HashMap;
import java.util.Map;

import server.StubServer.Account;

public class Accounts {
	public static final Map<String, String> inviters = new HashMap<String, String>(); // userName -> inviter's userName

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (me == null || !name.equals("inviterRecordAdd")) {
			return null;
		}
		Account inviter = StubServer.byAccount(StubServer.opt(p, "numberAccount"));
		Map<String, Object> r;
		if (inviters.containsKey(me.userName)) {
			r = StubServer.result(0, "您已填写过邀请人");
			r.put("closeTextView", 1);
		} else if (inviter == null) {
			r = StubServer.result(0, "无此邻宝号，请验证后重新输入");
		} else if (inviter == me) {
			r = StubServer.result(0, "不能填写自己的邻宝号");
		} else {
			inviters.put(me.userName, inviter.userName);
			r = StubServer.result(1, "已填写" + inviter.nickName + "为邀请人");
			r.put("closeTextView", 1);
		}
		return r;
	}
}

// Part of the server stand-in (StubServer): the endpoints of in-app links, web pages, WeChat share logs.
package server;

import java.util.Map;

import server.StubServer.Account;

class Links {

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		return null;
	}
}

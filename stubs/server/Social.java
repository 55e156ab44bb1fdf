// Part of the server stand-in (StubServer): the endpoints of friends, friend requests, contacts and profiles.
package server;

import java.util.Map;

import server.StubServer.Account;

class Social {

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		return null;
	}
}

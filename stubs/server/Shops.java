// Part of the server stand-in (StubServer): the endpoints of supermarkets, their follows, products and discounts, favourites, neighbours.
package server;

import java.util.Map;

import server.StubServer.Account;

class Shops {

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		return null;
	}
}

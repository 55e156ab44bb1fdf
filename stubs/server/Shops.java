// Part of the server stand-in (StubServer): the endpoints of supermarkets, their follows, products and discounts, favourites, neighbours.
// Supermarkets, products, discounts and the shop search keys come from stubs/shops.txt, products.txt,
// discounts.txt and shopkeys.txt; shops added by users, follows and favourites live in memory.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.StubServer.Account;

class Shops {

	static final int PAGE = 10;

	static class Shop {
		long id;
		String name, tag, city, address, phone, uid;
		double lat, lng;
	}

	static class Product {
		long id;
		String code, name;
		int cat;
		double hprice, tprice;
	}

	static class Price {
		long id;
		Shop shop;
		Product product;
		double sprice;
		Date start, end;
		String comments;
	}

	static final List<Shop> shops = new ArrayList<Shop>();
	static final List<Product> products = new ArrayList<Product>();
	static final List<Price> prices = new ArrayList<Price>();
	static final List<Map<String, Object>> keys = new ArrayList<Map<String, Object>>();
	/** userName -> followed shop ids, in the order followed. */
	static final Map<String, Set<Long>> follows = new LinkedHashMap<String, Set<Long>>();
	/** userName -> price id -> favourite id, in the order favourited. */
	static final Map<String, LinkedHashMap<Long, Long>> favs = new LinkedHashMap<String, LinkedHashMap<Long, Long>>();
	static long nextFav = 1, nextShop = 1001;

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		load();
		if (name.equals("nearShopGet")) {
			return shopsAnswer(p, nearShops(p, null, StubServer.opt(p, "type")));
		} else if (name.equals("DiscountGetBeforLogin")) {
			List<Price> list = new ArrayList<Price>();
			List<Shop> near = nearShops(p, null, "1");
			String cats = "," + StubServer.opt(p, "cats") + ",";
			for (Price d : current()) {
				if (near.contains(d.shop) && (cats.equals(",,") || cats.contains("," + d.product.cat + ","))) {
					list.add(d);
				}
			}
			return page(list, p, null, "discountitems");
		} else if (name.equals("getProductFromScan")) {
			return scan(StubServer.opt(p, "code"));
		} else if (name.equals("ShopsSearchKeys")) {
			Map<String, Object> r = StubServer.result(1, "");
			r.put("keys", keys);
			return r;
		} else if (!name.matches("nearShopGetLogined|ShopFavManager|ShopAdd|discountGet|DiscountDetailGetResource|favAdd|favListGet|userGetByNearSchool")) {
			return null;
		} else if (me == null) {
			return StubServer.result(-1, "请先登录");
		} else if (name.equals("nearShopGetLogined")) {
			return shopsAnswer(p, nearShops(p, me, StubServer.opt(p, "type")));
		} else if (name.equals("ShopFavManager")) {
			Set<Long> mine = followed(me.userName);
			if ("2".equals(p.get("type"))) {
				mine.remove(Long.valueOf(StubServer.parseInt(p.get("delshopid"))));
				return StubServer.result(1, "已取消关注");
			}
			follow(me.userName, StubServer.opt(p, "shopids"));
			return StubServer.result(1, "关注成功");
		} else if (name.equals("ShopAdd")) {
			return shopAdd(p);
		} else if (name.equals("discountGet")) {
			return discountGet(p, me);
		} else if (name.equals("DiscountDetailGetResource")) {
			return detail(p, me);
		} else if (name.equals("favAdd")) {
			long priceid = StubServer.parseInt(p.get("priceid"));
			if (price(priceid) == null) {
				return StubServer.result(0, "该优惠不存在");
			}
			LinkedHashMap<Long, Long> mine = favsOf(me.userName);
			boolean add = "1".equals(p.get("type"));
			if (add && !mine.containsKey(priceid)) {
				mine.put(priceid, nextFav++);
			} else if (!add) {
				mine.remove(priceid);
			}
			Map<String, Object> r = StubServer.result(1, add ? "收藏成功" : "已取消收藏");
			r.put("fav", add ? mine.get(priceid) : 0L);
			r.put("priceid", priceid);
			return r;
		} else if (name.equals("favListGet")) {
			List<Price> list = new ArrayList<Price>();
			for (Long priceid : favsOf(me.userName).keySet()) {
				list.add(0, price(priceid));
			}
			return page(list, p, me, "resultlist");
		}
		return neighbours(p, me);
	}

	/** The user the discount detail's "ask" talks to (the system config's talker), made once. */
	static Account talker() {
		Account a = StubServer.users.get("talker");
		if (a == null) {
			a = new Account();
			a.userName = "talker";
			a.account = a.numberAccount = "100000";
			a.nickName = "邻宝客服";
			a.password = Long.toHexString(StubServer.random.nextLong());
			a.xmppPwd = "talker-" + StubServer.XMPP_PORT;
			a.xmppAccount = a.userName + "@" + StubServer.XMPP_DOMAIN;
			a.registerTime = a.updateTime = new Date();
			try {
				StubServer.createXmppAccount(a.userName, a.xmppPwd);
			} catch (Exception e) {
				// taken by an earlier run of this prosody (same password), or no XMPP server: the user stays
			}
			StubServer.users.put(a.userName, a);
		}
		return a.publicCopy();
	}

	/** Follows the shops "1,2,3" (at sign-up or later); answers nothing. */
	static void follow(String userName, String shopids) {
		Set<Long> mine = followed(userName);
		for (String id : shopids.split(",")) {
			if (StubServer.parseInt(id) > 0 && shop(Long.parseLong(id)) != null) {
				mine.add(Long.parseLong(id));
			}
		}
	}

	static Set<Long> followed(String userName) {
		if (!follows.containsKey(userName)) {
			follows.put(userName, new LinkedHashSet<Long>());
		}
		return follows.get(userName);
	}

	static LinkedHashMap<Long, Long> favsOf(String userName) {
		if (!favs.containsKey(userName)) {
			favs.put(userName, new LinkedHashMap<Long, Long>());
		}
		return favs.get(userName);
	}

	/**
	 * nearShopGet's types (Api.EnumnearShopGet): 1 near, 2 and 5 mine, 3 near and not mine, 4, 8
	 * and 9 by keyword (4 and 9 near, 8 anywhere), 6 near, named "name-address", 7 near my community.
	 */
	static List<Shop> nearShops(Map<String, String> p, Account me, String type) {
		double lat = parse(p.get("lat")), lng = parse(p.get("lng"));
		int distance = p.containsKey("distance") ? StubServer.parseInt(p.get("distance")) : 5000;
		int limit = StubServer.parseInt(p.get("limit"));
		String keyword = StubServer.opt(p, "keyword");
		Set<Long> mine = me == null ? new LinkedHashSet<Long>() : followed(me.userName);
		List<Shop> list = new ArrayList<Shop>();
		if (type.equals("2") || type.equals("5")) {
			for (Long id : mine) {
				list.add(shop(id));
			}
			return list;
		}
		for (Shop s : shops) {
			// (0, 0): the caller knows no place (a community without coordinates), so all are near.
			boolean near = distance <= 0 || lat == 0 && lng == 0 || metres(lat, lng, s) <= distance;
			boolean found = s.name.contains(keyword) || s.address.contains(keyword);
			if ((type.equals("8") ? found : near && (found || !type.matches("4|9")))
					&& !(type.equals("3") && mine.contains(s.id))) {
				list.add(s);
			}
		}
		sortByDistance(list, lat, lng);
		return limit > 0 && list.size() > limit ? list.subList(0, limit) : list;
	}

	static Map<String, Object> shopsAnswer(Map<String, String> p, List<Shop> list) {
		List<Object> json = new ArrayList<Object>();
		for (Shop s : list) {
			json.add(shopJson(s, parse(p.get("lat")), parse(p.get("lng")), "6".equals(p.get("type"))));
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put("shops", json);
		return r;
	}

	/** Shop as the app's datav2.Shop reads it, juli from (lat, lng) when given. */
	static Map<String, Object> shopJson(Shop s, double lat, double lng, boolean nameWithAddress) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", s.id);
		m.put("name", nameWithAddress ? s.name + "-" + s.address : s.name);
		m.put("address", s.address);
		m.put("city", s.city);
		m.put("lat", s.lat);
		m.put("lng", s.lng);
		m.put("phoneNum", s.phone);
		m.put("typeid", 1);
		m.put("discountCNT", count(s));
		m.put("juli", lat == 0 && lng == 0 ? 0 : (int) metres(lat, lng, s));
		m.put("baidu_uid", s.uid);
		return m;
	}

	static Map<String, Object> shopAdd(Map<String, String> p) {
		Shop s = p.containsKey("shopid") ? shop(StubServer.parseInt(p.get("shopid"))) : null;
		for (Shop o : shops) {
			if (s == null && o.uid != null && o.uid.equals(p.get("baidu_uid"))) {
				s = o;
			}
		}
		if (s == null) {
			if (StubServer.opt(p, "shopname").isEmpty()) {
				return StubServer.result(0, "请输入店铺名称");
			}
			s = new Shop();
			s.id = nextShop++;
			s.name = p.get("shopname");
			s.address = StubServer.opt(p, "shopaddress");
			s.city = StubServer.opt(p, "city");
			s.phone = p.get("phoneNum");
			s.uid = p.get("baidu_uid");
			s.tag = "";
			s.lat = parse(p.get("latitude"));
			s.lng = parse(p.get("longitude"));
			shops.add(s);
		}
		Map<String, Object> r = StubServer.result(1, "已选择 " + s.name);
		r.put("newshop", shopJson(s, 0, 0, false));
		return r;
	}

	/**
	 * discountGet's types (DiscountFragment): 1 my shops, 2 a search, 3 a category, 4 a shop (-1 all
	 * of mine, -2 mine in my categories), 5 a shop's category.
	 */
	static Map<String, Object> discountGet(Map<String, String> p, Account me) {
		int type = StubServer.parseInt(p.get("type"));
		long shopid = StubServer.parseInt(p.get("ashopid"));
		int cat = StubServer.parseInt(p.get("catid"));
		String key = StubServer.opt(p, "searchkey");
		Set<Long> mine = followed(me.userName);
		List<Price> list = new ArrayList<Price>();
		for (Price d : current()) {
			boolean ok;
			if (type == 2) {
				ok = !key.isEmpty() && d.product.name.contains(key);
			} else if (type == 3) {
				ok = d.product.cat == cat;
			} else if (type == 4 && shopid == -2) {
				ok = mine.contains(d.shop.id) && inFavcats(me, d.product.cat);
			} else if (type == 4 || type == 5) {
				ok = shopid == -1 ? mine.contains(d.shop.id) : d.shop.id == shopid;
				ok = ok && (type == 4 || d.product.cat == cat);
			} else {
				ok = mine.contains(d.shop.id);
			}
			if (ok) {
				list.add(d);
			}
		}
		Map<String, Object> r = page(list, p, me, "discountitems");
		List<Object> tabs = new ArrayList<Object>();
		tabs.add(tab(-1, "全部", mine, null));
		tabs.add(tab(-2, "推荐", mine, me));
		for (Long id : mine) {
			tabs.add(shopJson(shop(id), 0, 0, false));
		}
		r.put("favshops", tabs);
		r.put("favcount", favsOf(me.userName).size());
		return r;
	}

	/** The discount tab's first two tabs: all my shops' discounts, and those in my categories. */
	static Map<String, Object> tab(long id, String name, Set<Long> mine, Account me) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		int n = 0;
		for (Price d : current()) {
			n += mine.contains(d.shop.id) && (me == null || inFavcats(me, d.product.cat)) ? 1 : 0;
		}
		m.put("id", id);
		m.put("name", name);
		m.put("discountCNT", n);
		return m;
	}

	static boolean inFavcats(Account me, int cat) {
		if (me.favcats == null || me.favcats.isEmpty()) {
			return true;
		}
		for (StubServer.Category c : me.favcats) {
			if (c.id == cat) {
				return true;
			}
		}
		return false;
	}

	/** One page of the list from the offset "sortkey" (-1000 the first page); the next offset comes back. */
	static Map<String, Object> page(List<Price> list, Map<String, String> p, Account me, String field) {
		int from = Math.max(0, StubServer.parseInt(p.get("sortkey")));
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = from; i < list.size() && i < from + PAGE; i++) {
			items.add(discountJson(list.get(i), me));
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put(field, items);
		r.put("sortkey", String.valueOf(from + items.size()));
		return r;
	}

	/** A discount as the app's data.Discount reads it; fav is my favourite's id, 0 if none. */
	static Map<String, Object> discountJson(Price d, Account me) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Long fav = me == null ? null : favsOf(me.userName).get(d.id);
		m.put("priceid", d.id);
		m.put("productid", d.product.id);
		m.put("productname", d.product.name);
		m.put("picurl", "product/" + d.product.id + ".jpg");
		m.put("shopid", d.shop.id);
		m.put("shopname", d.shop.name);
		m.put("sprice", d.sprice);
		m.put("hprice", d.product.hprice);
		m.put("tprice", d.product.tprice);
		m.put("rate", Math.round((d.sprice / ((d.product.hprice + d.product.tprice) / 2) - 1) * 100) / 100.0);
		m.put("fav", fav == null ? 0L : fav);
		m.put("comments", d.comments);
		m.put("startdate", d.start);
		m.put("enddate", d.end);
		return m;
	}

	/** The discount, the shops that sell its product now (with their distance from mine) and its other prices. */
	static Map<String, Object> detail(Map<String, String> p, Account me) {
		Price item = price(StubServer.parseInt(p.get("priceid")));
		if (item == null) {
			return StubServer.result(0, "该优惠不存在");
		}
		Set<Long> mine = followed(me.userName);
		Shop from = mine.isEmpty() ? item.shop : shop(mine.iterator().next());
		List<Shop> where = new ArrayList<Shop>();
		List<Map<String, Object>> others = new ArrayList<Map<String, Object>>();
		for (Price d : current()) {
			if (d.product == item.product) {
				where.add(d.shop);
				if (d != item) {
					others.add(discountJson(d, me));
				}
			}
		}
		sortByDistance(where, from.lat, from.lng);
		List<Object> shopList = new ArrayList<Object>();
		for (Shop s : where) {
			shopList.add(shopJson(s, from.lat, from.lng, false));
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put("item", discountJson(item, me));
		r.put("shops", shopList);
		r.put("discountitems", others);
		r.put("cat", StubServer.categories(String.valueOf(item.product.cat)).get(0));
		r.put("sharetitle", "分享特价");
		r.put("sharetext", item.product.name + " 在" + item.shop.name + "特价 ￥" + String.format("%.2f", item.sprice));
		return r;
	}

	/** The product with the bar code and where it is on discount now. */
	static Map<String, Object> scan(String code) {
		if (code.isEmpty()) {
			return StubServer.result(0, "请扫描商品的条形码");
		}
		for (Product product : products) {
			if (product.code.equals(code)) {
				StringBuilder msg = new StringBuilder(product.name);
				for (Price d : current()) {
					if (d.product == product) {
						msg.append("\n").append(d.shop.name).append(" 特价 ￥").append(String.format("%.2f", d.sprice));
					}
				}
				return StubServer.result(1, msg.length() == product.name.length() ? msg + "\n暂无特价" : msg.toString());
			}
		}
		return StubServer.result(0, "没有找到该商品：" + code);
	}

	/** userGetByNearSchool: the users of a community, newest first, paged by sortTime (limit a page), or those matching searchby. */
	static Map<String, Object> neighbours(Map<String, String> p, Account me) {
		int schoolid = StubServer.parseInt(p.get("schoolid"));
		long before = (long) parse(p.get("sortTime"));
		int size = p.containsKey("limit") ? StubServer.parseInt(p.get("limit")) : PAGE;
		String search = StubServer.opt(p, "searchby");
		List<Account> list = new ArrayList<Account>();
		for (Account a : StubServer.users.values()) {
			if (a.schoolId == schoolid && (before <= 0 || a.registerTime.getTime() < before)
					&& (search.isEmpty() || a.nickName.contains(search) || search.equals(a.numberAccount))) {
				list.add(a);
			}
		}
		Collections.sort(list, new Comparator<Account>() {
			@Override
			public int compare(Account a, Account b) {
				return b.registerTime.compareTo(a.registerTime);
			}
		});
		List<Account> users = new ArrayList<Account>();
		for (Account a : list.subList(0, Math.min(size, list.size()))) {
			users.add(a.publicCopy());
		}
		Map<String, Object> r = StubServer.result(1, "");
		r.put("users", users);
		r.put("sortTime", users.isEmpty() ? before : list.get(users.size() - 1).registerTime.getTime());
		return r;
	}

	static List<Price> current() {
		List<Price> list = new ArrayList<Price>();
		Date now = new Date();
		for (Price d : prices) {
			if (d.start.before(now) && d.end.after(now)) {
				list.add(d);
			}
		}
		return list;
	}

	static int count(Shop s) {
		int n = 0;
		for (Price d : current()) {
			n += d.shop == s ? 1 : 0;
		}
		return n;
	}

	static Shop shop(long id) {
		for (Shop s : shops) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	static Price price(long id) {
		for (Price d : prices) {
			if (d.id == id) {
				return d;
			}
		}
		return null;
	}

	static void sortByDistance(List<Shop> list, final double lat, final double lng) {
		Collections.sort(list, new Comparator<Shop>() {
			@Override
			public int compare(Shop a, Shop b) {
				return Double.compare(metres(lat, lng, a), metres(lat, lng, b));
			}
		});
	}

	static double metres(double lat, double lng, Shop s) {
		double dLat = Math.toRadians(s.lat - lat), dLng = Math.toRadians(s.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static double parse(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** Reads the data files once. */
	static synchronized void load() throws IOException {
		if (!shops.isEmpty()) {
			return;
		}
		for (String[] f : StubServer.dataRows("stubs/shops.txt")) {
			Shop s = new Shop();
			s.id = Long.parseLong(f[0]);
			s.name = f[1];
			s.tag = f[2];
			s.city = f[3];
			s.address = f[4];
			s.lat = Double.parseDouble(f[5]);
			s.lng = Double.parseDouble(f[6]);
			s.phone = f[7];
			s.uid = f[8].equals("-") ? null : f[8];
			shops.add(s);
		}
		for (String[] f : StubServer.dataRows("stubs/products.txt")) {
			Product product = new Product();
			product.id = Long.parseLong(f[0]);
			product.code = f[1];
			product.name = f[2];
			product.cat = Integer.parseInt(f[3]);
			product.hprice = Double.parseDouble(f[4]);
			product.tprice = Double.parseDouble(f[5]);
			products.add(product);
		}
		long today = System.currentTimeMillis() / 86400000L * 86400000L;
		for (String[] f : StubServer.dataRows("stubs/discounts.txt")) {
			Price d = new Price();
			d.id = Long.parseLong(f[0]);
			d.shop = shop(Long.parseLong(f[1]));
			for (Product product : products) {
				d.product = product.id == Long.parseLong(f[2]) ? product : d.product;
			}
			d.sprice = Double.parseDouble(f[3]);
			d.start = new Date(today + Long.parseLong(f[4]) * 86400000L);
			d.end = new Date(today + (Long.parseLong(f[5]) + 1) * 86400000L);
			d.comments = f.length > 6 ? f[6] : "";
			prices.add(d);
		}
		for (String[] f : StubServer.dataRows("stubs/shopkeys.txt")) {
			Map<String, Object> primary = new LinkedHashMap<String, Object>();
			primary.put("title", f[0]);
			primary.put("icon", f[1]);
			primary.put("bgcolor", f[2]);
			primary.put("txtcolor", f[3]);
			primary.put("sdbgcolor", f[4]);
			primary.put("sdtxtcolor", f[5]);
			Map<String, Object> key = new LinkedHashMap<String, Object>();
			key.put("primary", primary);
			key.put("secondary", Arrays.asList(f[6].split(",")));
			keys.add(key);
		}
	}
}

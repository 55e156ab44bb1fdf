// Part of the server stand-in (StubServer): the endpoints of communities (小区), cities, hometowns, schools and the app's dynamic lists.
// Communities, apps and open schools come from stubs/communities.txt, stubs/apps.txt and stubs/open_schools.txt;
// hometown and city names from the app's region tables (src/main/assets/homeland, areas.json).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StubServer.Account;

class Places {

	/** A community as the app's data.School reads it; cityId is the areas.json city it is in. */
	static class Community {
		int id;
		String name;
		String cityName;
		String address;
		double lat;
		double lng;
		transient String cityId;
	}

	static class App {
		int id;
		String name;
		String icon;
		String link;
	}

	static List<Community> communities;
	static List<App> apps;
	static List<String> openSchools = new ArrayList<String>();
	static Map<String, String> regions = new LinkedHashMap<String, String>(); // province, city or area id -> name
	static Map<String, String> cities = new LinkedHashMap<String, String>(); // areas.json's city id -> name

	/** The answer to /qinqin/name, or null when the endpoint isn't this area's. me is null when logged out. */
	static Map<String, Object> answer(String name, Map<String, String> p, Account me) throws Exception {
		if (communities == null) {
			load();
		}
		if (name.equals("nearSchoolGet")) {
			final double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			List<Community> near = new ArrayList<Community>();
			for (Community c : communities) {
				if (distance(lat, lng, c) < 10000) {
					near.add(c);
				}
			}
			Collections.sort(near, new Comparator<Community>() {
				public int compare(Community a, Community b) {
					return Double.compare(distance(lat, lng, a), distance(lat, lng, b));
				}
			});
			Map<String, Object> r = StubServer.result(1, "");
			r.put("schools", near);
			return r;
		} else if (name.equals("schoolListSearch") || name.equals("schoolGetList")) {
			// a search by name within a city; the school menu: the communities of my city, mine first
			String cityId = StubServer.opt(p, "cityid"), key = StubServer.opt(p, "name");
			Community mine = me == null ? null : byId(me.schoolId);
			if (name.equals("schoolGetList") && mine != null) {
				cityId = mine.cityId;
			}
			List<Community> list = new ArrayList<Community>();
			for (Community c : communities) {
				if ((cityId.isEmpty() || cityId.equals(c.cityId)) && c.name.contains(key)) {
					list.add(c == mine ? 0 : list.size(), c);
				}
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("schoolList", list);
			return r;
		} else if (name.equals("schoolAdd")) {
			String cityId = StubServer.opt(p, "cityid"), key = StubServer.opt(p, "name").trim();
			if (key.isEmpty()) {
				return StubServer.result(0, "请输入小区名称");
			}
			Community c = null;
			for (Community known : communities) {
				if (known.name.equals(key) && known.cityId.equals(cityId)) {
					c = known;
				}
			}
			if (c == null) {
				c = new Community();
				c.id = communities.get(communities.size() - 1).id + 1;
				c.name = key;
				c.cityId = cityId;
				c.cityName = p.containsKey("cityname") ? p.get("cityname") : cities.get(cityId);
				c.address = StubServer.opt(p, "address");
				c.lat = Double.parseDouble(p.get("latitude"));
				c.lng = Double.parseDouble(p.get("longitude"));
				communities.add(c);
			}
			Map<String, Object> r = StubServer.result(1, "小区已创建");
			r.put("newSchool", c);
			return r;
		} else if (name.equals("schoolIsOpen")) {
			return openSchools.contains(StubServer.opt(p, "schoolName")) ? StubServer.result(1, "")
					: StubServer.result(0, "该学校暂未开放，敬请期待");
		} else if (name.equals("appListGet")) {
			List<App> list = new ArrayList<App>();
			for (App a : apps) {
				App copy = StubServer.gson.fromJson(StubServer.gson.toJson(a), App.class);
				copy.icon = StubServer.baseUrl + "/" + a.icon;
				list.add(copy);
			}
			Map<String, Object> r = StubServer.result(1, "");
			r.put("appList", list);
			return r;
		} else if (!name.matches("CatFavManager|UpdateWeiXinUserInfo|UpdateHomeLand|UpdateHomeLandLogined")) {
			return null;
		} else if (me == null) {
			return StubServer.result(-1, "请先登录");
		} else if (name.equals("CatFavManager")) {
			if (StubServer.opt(p, "cats").isEmpty()) {
				return StubServer.result(0, "请至少选择一个分类");
			}
			me.favcats = StubServer.categories(p.get("cats"));
			return StubServer.result(1, "保存成功");
		} else if (name.equals("UpdateWeiXinUserInfo")) {
			if (!StubServer.opt(p, "cats").isEmpty()) {
				me.favcats = StubServer.categories(p.get("cats"));
			}
			Community c = byId(StubServer.parseInt(p.get("schoolId")));
			if (c != null) {
				setCommunity(me, c);
			}
			Shops.follow(me.userName, StubServer.opt(p, "shopids"));
		} else {
			me.home_province = StubServer.opt(p, "home_province");
			me.home_city = StubServer.opt(p, "home_city");
			me.home_area = StubServer.opt(p, "home_area");
			me.home_country = StubServer.opt(p, "home_country");
			StringBuilder land = new StringBuilder();
			for (String id : new String[] { me.home_province, me.home_city, me.home_area }) {
				String region = regions.get(id);
				if (region != null && land.indexOf(region) < 0) {
					land.append(land.length() > 0 ? " " : "").append(region);
				}
			}
			me.homeLand = land.toString();
		}
		me.updateTime = new java.util.Date();
		Map<String, Object> r = StubServer.result(1, "保存成功");
		r.put("user", me);
		r.put("favcats", me.favcats);
		r.put("invitation_required", 0);
		return r;
	}

	static void setCommunity(Account a, Community c) {
		a.schoolId = c.id;
		a.school = c.name;
		a.mySchool = new StubServer.School();
		a.mySchool.id = c.id;
		a.mySchool.name = c.name;
		a.mySchool.lat = c.lat;
		a.mySchool.lng = c.lng;
		a.cityId = c.cityId;
		a.cityName = c.cityName;
	}

	static Community byId(int id) throws IOException {
		if (communities == null) {
			load();
		}
		for (Community c : communities) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** Metres between a point and a community. */
	static double distance(double lat, double lng, Community c) {
		double dLat = Math.toRadians(c.lat - lat), dLng = Math.toRadians(c.lng - lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static void load() throws IOException {
		List<Community> list = rows("stubs/communities.txt", Community.class, "id", "name", "cityId", "cityName", "address",
				"lat", "lng");
		apps = rows("stubs/apps.txt", App.class, "id", "name", "icon", "link");
		for (String[] f : StubServer.dataRows("stubs/open_schools.txt")) {
			openSchools.add(f[0]);
		}
		String[][] tables = { { "homeland/province", "provinces", "provinceID", "province" },
				{ "homeland/city", "cities", "cityID", "city" }, { "homeland/area", "areas", "areaID", "area" },
				{ "areas", "allcity", "cityID", "city" } };
		for (String[] t : tables) {
			Reader in = new InputStreamReader(new FileInputStream("src/main/assets/" + t[0] + ".json"), "UTF-8");
			try {
				Map<?, ?> json = StubServer.gson.fromJson(in, Map.class);
				for (Object o : (List<?>) json.get(t[1])) {
					Map<?, ?> row = (Map<?, ?>) o;
					(t[0].equals("areas") ? cities : regions).put(String.valueOf(((Number) row.get(t[2])).intValue()),
							(String) row.get(t[3]));
				}
			} finally {
				in.close();
			}
		}
		communities = list;
	}

	/** Each line of a data file as a T whose fields the columns name (transient ones too). */
	static <T> List<T> rows(String file, Class<T> type, String... columns) throws IOException {
		Gson reader = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
		List<T> list = new ArrayList<T>();
		for (String[] f : StubServer.dataRows(file)) {
			JsonObject row = new JsonObject();
			for (int i = 0; i < columns.length; i++) {
				row.addProperty(columns[i], f[i]);
			}
			list.add(reader.fromJson(row, type));
		}
		return list;
	}
}

// Stand-in for the app's REST server (RestClient.BASE_URL, paths /qinqin/...), which is not part of this
// project: a JDK HttpServer on 127.0.0.1 with in-memory state, answering in the JSON shapes that
// cn.melraro.nb.data.Api parses (result 1 = ok, msg). It is also the upload and photo host (the form
// upload of com.qiniu.io.IO; GET of a key gives the bytes back), makes each new user's account on the
// XMPP server (prosody, stubs/prosody) and serves the rooms' domain as prosody's component (Rooms).
// Run: java -cp <classes and dependencies> server.StubServer PORT
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.AccountManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

	/** The XMPP server the users get accounts on; its domain is the host handed to the app. */
	public static String XMPP_IP = "127.0.0.1";
	public static int XMPP_PORT = Integer.getInteger("nb.xmppPort", 5222);
	public static String XMPP_DOMAIN = "localhost";
	public static final String PUSH_ACCOUNT = "push@" + XMPP_DOMAIN;
	public static final String PHOTO_TOKEN = "photo-token";
	public static final String MESSAGE_TOKEN = "message-token";

	/** Where the SMS that verifyCodeGet stands in for is printed. */
	public static PrintStream sms = System.out;

	static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	static final SecureRandom random = new SecureRandom();

	static final String[][] CATEGORIES = { { "1", "粮油副食", "liangyou.png" }, { "2", "生鲜水果", "shengxian.png" },
			{ "3", "休闲零食", "lingshi.png" }, { "4", "酒水饮料", "jiushui.png" }, { "5", "日化用品", "rihua.png" },
			{ "6", "母婴用品", "muying.png" }, { "7", "家居百货", "jiaju.png" }, { "8", "个护美妆", "gehu.png" },
			{ "9", "冷冻冷藏", "lengdong.png" } };

	/** A user as the app's User reads it; password and favourite categories stay here. */
	public static class Account {
		String account;
		String phone;
		String userName;
		String numberAccount;
		String nickName;
		String headPic;
		String orgHeadPic;
		int sex;
		int job;
		int userType;
		int schoolId;
		String school;
		School mySchool;
		String dorm;
		String careeName;
		String work;
		String cityId;
		String cityName;
		String home_province;
		String home_city;
		String home_area;
		String home_country;
		String homeLand;
		String authPhoto;
		int auth; // 1 verified: the stand-in's review passes each identity photo sent
		String xmppAccount;
		String xmppPwd;
		Date registerTime;
		Date updateTime;
		Date lastLoginTime;
		String resume;
		String birthDay;
		String specialty;
		String post;
		String entranceYear;
		String bgImage;
		int wantToKnow;
		List<Social.Photo> photos = new ArrayList<Social.Photo>();
		transient String password;
		transient List<Category> favcats;

		Account publicCopy() {
			Account copy = gson.fromJson(gson.toJson(this), Account.class);
			copy.xmppPwd = null;
			return copy;
		}
	}

	static class School {
		int id;
		String name;
		double lat;
		double lng;
	}

	static class Category {
		long id;
		String name;
		String icon;
	}

	static final Map<String, Account> users = new ConcurrentHashMap<String, Account>(); // by userName
	static final Map<String, String> tokens = new ConcurrentHashMap<String, String>(); // access_token -> userName
	static final Map<String, String> codes = new ConcurrentHashMap<String, String>(); // mobile -> verify code
	static final Map<String, List<String>> friends = new ConcurrentHashMap<String, List<String>>();
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>(); // uploaded key -> bytes
	static int nextNumber = 100001;

	static HttpServer http;
	static String baseUrl;

	public static void main(String[] args) throws IOException {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		sms = System.out;
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8051;
		start(port);
		System.out.println("server stand-in on " + baseUrl + " (XMPP " + XMPP_DOMAIN + " at " + XMPP_IP + ":"
				+ XMPP_PORT + ", rooms " + Rooms.DOMAIN + ")");
	}

	/** Starts the HTTP server on 127.0.0.1:port and the rooms component; returns the base URL. */
	public static synchronized String start(int port) throws IOException {
		if (http == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.setExecutor(Executors.newCachedThreadPool());
			http.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					try {
						serve(ex);
					} catch (Exception e) {
						e.printStackTrace();
						send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
					} finally {
						ex.close();
					}
				}
			});
			http.start();
			baseUrl = "http://127.0.0.1:" + port;
			Rooms.start();
			Pushes.start();
		}
		return baseUrl;
	}

	static void serve(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			upload(ex, type, body);
			return;
		}
		if (!path.startsWith("/qinqin/")) {
			byte[] data = files.get(path.substring(1));
			if (data == null) {
				send(ex, 404, "text/plain", "no such key".getBytes("UTF-8"));
			} else {
				send(ex, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", data);
			}
			return;
		}
		Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			p.putAll(parseForm(new String(body, "UTF-8")));
		}
		String name = path.substring("/qinqin/".length());
		if (name.equals("invitePage")) { // a page, not an answer
			send(ex, 200, "text/html;charset=UTF-8", Links.invitePage(p).getBytes("UTF-8"));
			return;
		}
		Map<String, Object> answer = answer(name, p);
		int status = 200;
		if (answer == null) {
			answer = result(0, "未实现: " + name);
			status = 404;
		}
		System.out.println("[server] " + ex.getRequestMethod() + " /qinqin/" + name + " -> " + answer.get("result") + " "
				+ answer.get("msg"));
		send(ex, status, "application/json;charset=UTF-8", gson.toJson(answer).getBytes("UTF-8"));
	}

	static synchronized Map<String, Object> answer(String name, Map<String, String> p) throws Exception {
		Account me = tokens.containsKey(opt(p, "access_token")) ? users.get(tokens.get(p.get("access_token"))) : null;
		String mobile = opt(p, "mobile");
		if (name.equals("verifyCodeGet")) {
			boolean forget = "1".equals(p.get("isForget"));
			if (!mobile.matches("1\\d{10}")) {
				return result(0, "请输入正确的手机号码");
			}
			if (!forget && byAccount(mobile) != null) {
				return result(0, "该手机号已注册，请直接登录");
			}
			if (forget && byAccount(mobile) == null) {
				return result(0, "该手机号尚未注册");
			}
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(mobile, code);
			sms.println("[SMS to " + mobile + "] 【邻宝】您的验证码是" + code + "，10分钟内有效。");
			return result(1, "验证码已发送");
		} else if (name.equals("regByMobile")) {
			if (!opt(p, "verifyCode").equals(codes.get(mobile))) {
				return result(0, "验证码错误");
			}
			if (byAccount(mobile) != null) {
				return result(0, "该手机号已注册，请直接登录");
			}
			if (opt(p, "password").length() < 6) {
				return result(0, "密码不能少于6位");
			}
			Account a = new Account();
			a.account = mobile;
			a.phone = mobile;
			a.password = p.get("password");
			a.school = opt(p, "school");
			a.schoolId = parseInt(p.get("schoolId"));
			if (Places.byId(a.schoolId) != null) {
				Places.setCommunity(a, Places.byId(a.schoolId));
			} else if (a.schoolId > 0) {
				a.mySchool = new School();
				a.mySchool.id = a.schoolId;
				a.mySchool.name = a.school;
			}
			a.dorm = opt(p, "dom");
			a.careeName = opt(p, "careername");
			a.work = opt(p, "work");
			a.specialty = opt(p, "specialty");
			a.favcats = categories(opt(p, "cats"));
			a.xmppPwd = Long.toHexString(random.nextLong());
			a.registerTime = a.updateTime = a.lastLoginTime = new Date();
			while (a.xmppAccount == null) {
				a.numberAccount = String.valueOf(nextNumber++);
				a.userName = "u" + a.numberAccount;
				try {
					createXmppAccount(a.userName, a.xmppPwd);
					a.xmppAccount = a.userName + "@" + XMPP_DOMAIN;
				} catch (XMPPException.XMPPErrorException e) {
					// taken on the XMPP server by a user of an earlier run: the next number
					if (!"conflict".equals(e.getXMPPError().getCondition())) {
						e.printStackTrace();
						return result(0, "聊天账号创建失败，请稍后再试");
					}
				} catch (Exception e) {
					e.printStackTrace();
					return result(0, "聊天账号创建失败，请稍后再试");
				}
			}
			a.nickName = "邻居" + a.numberAccount.substring(a.numberAccount.length() - 4);
			codes.remove(mobile);
			users.put(a.userName, a);
			Shops.follow(a.userName, opt(p, "shopids"));
			Map<String, Object> r = loggedIn(a, "注册成功");
			r.put("tips", "");
			return r;
		} else if (name.equals("loginAccount")) {
			Account a = byAccount(opt(p, "account"));
			if (a == null || !a.password.equals(p.get("password"))) {
				return result(0, "账号或密码错误");
			}
			a.lastLoginTime = new Date();
			Map<String, Object> r = loggedIn(a, "登录成功");
			r.put("newAccount", 0);
			r.put("invitation_required", 0);
			r.put("wx_usertype", 0);
			return r;
		} else if (name.equals("PWDReset")) {
			Account a = byAccount(mobile);
			if (a == null) {
				return result(0, "该手机号尚未注册");
			}
			if (!opt(p, "verifyCode").equals(codes.get(mobile))) {
				return result(0, "验证码错误");
			}
			if (opt(p, "password").length() < 6) {
				return result(0, "密码不能少于6位");
			}
			codes.remove(mobile);
			a.password = p.get("password");
			return result(1, "密码已重置，请用新密码登录");
		} else if (name.equals("VisitLogResource")) {
			return result(1, "");
		} else if (name.equals("userGet")) {
			Account a = p.containsKey("userName") ? users.get(p.get("userName")) : byAccount(opt(p, "phoneAndAccount"));
			return userAnswer(a, me);
		} else if (name.equals("userGetByXmppAccount")) {
			return userAnswer(byXmpp(opt(p, "xmppAccount")), me);
		}
		// Each area's endpoints are answered by its own class; a null answer is not that area's.
		Map<String, Object> area = Accounts.answer(name, p, me);
		area = area != null ? area : Links.answer(name, p, me);
		area = area != null ? area : Places.answer(name, p, me);
		area = area != null ? area : Shops.answer(name, p, me);
		area = area != null ? area : Feeds.answer(name, p, me);
		area = area != null ? area : Skills.answer(name, p, me);
		area = area != null ? area : Questions.answer(name, p, me);
		area = area != null ? area : Chat.answer(name, p, me);
		area = area != null ? area : Social.answer(name, p, me);
		Pushes.deliver();
		if (area != null) {
			return area;
		}
		if (me == null) {
			return name.matches("passwordReset|logout|updateUserInfo|friendGetList") ? result(0, "请先登录") : null;
		}
		if (name.equals("passwordReset")) {
			if (!me.password.equals(p.get("oldPassword"))) {
				return result(0, "原密码错误");
			}
			if (opt(p, "newPassword").length() < 6) {
				return result(0, "密码不能少于6位");
			}
			me.password = p.get("newPassword");
			Map<String, Object> r = result(1, "密码修改成功");
			r.put("access_token", p.get("access_token"));
			return r;
		} else if (name.equals("logout")) {
			tokens.remove(p.get("access_token"));
			return result(1, "已退出登录");
		} else if (name.equals("updateUserInfo")) {
			if (p.containsKey("nickName")) {
				me.nickName = p.get("nickName");
			}
			if (p.containsKey("sex")) {
				me.sex = parseInt(p.get("sex"));
			}
			if (p.containsKey("job")) {
				me.job = parseInt(p.get("job"));
			}
			if (p.containsKey("headPic")) {
				me.headPic = me.orgHeadPic = p.get("headPic");
			}
			if (p.containsKey("authPhoto")) {
				me.authPhoto = p.get("authPhoto");
				me.auth = me.authPhoto.isEmpty() || me.authPhoto.equals("del") ? 0 : 1;
			}
			if (p.containsKey("careeName")) {
				me.careeName = p.get("careeName");
			}
			if (p.containsKey("work")) {
				me.work = p.get("work");
			}
			if (p.containsKey("dom")) {
				me.dorm = p.get("dom");
			}
			if (p.containsKey("homeLand")) {
				me.homeLand = p.get("homeLand");
			}
			if (p.containsKey("birthday")) {
				me.birthDay = p.get("birthday");
			}
			if (p.containsKey("specialty")) {
				me.specialty = p.get("specialty");
			}
			if (p.containsKey("post")) {
				me.post = p.get("post");
			}
			if (p.containsKey("resume")) {
				me.resume = p.get("resume");
			}
			if (p.containsKey("wantToKnow")) {
				me.wantToKnow = parseInt(p.get("wantToKnow"));
			}
			if (p.containsKey("entranceYear")) {
				me.entranceYear = p.get("entranceYear");
			}
			if (p.containsKey("bgImage")) {
				me.bgImage = p.get("bgImage");
			}
			me.updateTime = new Date();
			Map<String, Object> r = result(1, "保存成功");
			r.put("user", me);
			return r;
		} else if (name.equals("friendGetList")) {
			List<Account> list = new ArrayList<Account>();
			for (String f : friendsOf(me)) {
				list.add(users.get(f).publicCopy());
			}
			Map<String, Object> r = result(1, "");
			r.put("users", list);
			return r;
		}
		return null;
	}

	/** userGet's answer: the user (all of it to the user itself) and whether it is a friend of mine. */
	static Map<String, Object> userAnswer(Account a, Account me) {
		if (a == null) {
			return result(0, "用户不存在");
		}
		Map<String, Object> r = result(1, "");
		r.put("user", withLists(a == me ? a : a.publicCopy()));
		r.put("isFriend", me != null && friendsOf(me).contains(a.userName));
		r.put("friendStatus", me == null || a == me ? -1 : Social.friendStatus(me, a));
		return r;
	}

	/** The user as the app's User reads it, with the skills and questions a profile shows. */
	static JsonObject withLists(Account a) {
		JsonObject json = Skills.withSkills(a);
		json.add("questions", gson.toJsonTree(Questions.questionsOf(a.userName)));
		return json;
	}

	/** The register and login answer: token, user, favourite categories and the system config. */
	static Map<String, Object> loggedIn(Account a, String msg) {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		tokens.put(token, a.userName);
		Map<String, Object> r = result(1, msg);
		r.put("access_token", token);
		r.put("user", withLists(a));
		r.put("favcats", a.favcats);
		r.put("xmpp_host", XMPP_DOMAIN);
		r.put("systemConfig", systemConfig());
		return r;
	}

	static Map<String, Object> systemConfig() {
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		List<Map<String, String>> tools = new ArrayList<Map<String, String>>();
		String[][] t = { { "helpReply", "求助回复" }, { "nearHelp", "附近求助" }, { "replyThanks", "感谢" } };
		for (String[] tool : t) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("id", tool[0].toLowerCase() + "@" + XMPP_DOMAIN);
			m.put("key", tool[0]);
			m.put("name", tool[1]);
			m.put("icon", "");
			tools.add(m);
		}
		s.put("messageTools", tools);
		s.put("xmppHost", XMPP_DOMAIN);
		s.put("xmppPort", String.valueOf(XMPP_PORT));
		s.put("qiniuMessageHost", baseUrl + "/");
		s.put("qiniuMessageBucketToken", MESSAGE_TOKEN);
		s.put("qiniuPhotoHost", baseUrl + "/");
		s.put("qiniuPhotoBucketToken", PHOTO_TOKEN);
		s.put("xmppPushAccount", PUSH_ACCOUNT);
		s.put("talker", Shops.talker());
		return s;
	}

	/** The chosen categories ("1,2,3"), or all of them when none were chosen. */
	static List<Category> categories(String ids) {
		List<Category> list = new ArrayList<Category>();
		for (String[] c : CATEGORIES) {
			if (ids.isEmpty() || ("," + ids + ",").contains("," + c[0] + ",")) {
				Category cat = new Category();
				cat.id = Long.parseLong(c[0]);
				cat.name = c[1];
				cat.icon = c[2];
				list.add(cat);
			}
		}
		return list;
	}

	/** Makes the user's account on the XMPP server by in-band registration. */
	static void createXmppAccount(String user, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP_IP, XMPP_PORT, XMPP_DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		try {
			AccountManager.getInstance(connection).createAccount(user, password);
		} finally {
			connection.disconnect();
		}
	}

	/** The user whose login account, phone or number account is given. */
	static Account byAccount(String account) {
		for (Account a : users.values()) {
			if (account.equals(a.account) || account.equals(a.phone) || account.equals(a.numberAccount)) {
				return a;
			}
		}
		return null;
	}

	/** The user whose XMPP account (bare JID) is given. */
	static Account byXmpp(String jid) {
		for (Account a : users.values()) {
			if (jid.equals(a.xmppAccount)) {
				return a;
			}
		}
		return null;
	}

	static List<String> friendsOf(Account a) {
		List<String> list = friends.get(a.userName);
		return list == null ? new ArrayList<String>() : list;
	}

	static Map<String, Object> result(int result, String msg) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("result", result);
		r.put("msg", msg);
		return r;
	}

	/** Keeps the file of a form upload (token, key, file) under its key; answers key and hash. */
	static void upload(HttpExchange ex, String type, byte[] body) throws IOException {
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] sep = ("--" + boundary).getBytes("UTF-8");
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2; // past the boundary and its CRLF
			int next = indexOf(body, sep, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
			String head = new String(body, start, headEnd - start, "UTF-8");
			int n = head.indexOf("name=\"");
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			byte[] value = new byte[next - 2 - (headEnd + 4)];
			System.arraycopy(body, headEnd + 4, value, 0, value.length);
			parts.put(name, value);
			at = next;
		}
		String token = parts.containsKey("token") ? new String(parts.get("token"), "UTF-8") : "";
		String key = parts.containsKey("key") ? new String(parts.get("key"), "UTF-8") : "";
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		int status = 200;
		if (!token.equals(PHOTO_TOKEN) && !token.equals(MESSAGE_TOKEN)) {
			status = 401;
			r.put("error", "bad token");
		} else if (key.isEmpty() || !parts.containsKey("file")) {
			status = 400;
			r.put("error", "key and file are needed");
		} else {
			files.put(key, parts.get("file"));
			r.put("key", key);
			r.put("hash", Integer.toHexString(java.util.Arrays.hashCode(parts.get("file"))));
		}
		System.out.println("[server] upload " + key + " -> " + status);
		send(ex, status, "application/json;charset=UTF-8", gson.toJson(r).getBytes("UTF-8"));
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The tab-separated fields of each line of a data file in stubs/, less comments and blank lines. */
	static List<String[]> dataRows(String file) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					list.add(line.split("\t"));
				}
			}
		} finally {
			in.close();
		}
		return list;
	}

	static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	static String opt(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}

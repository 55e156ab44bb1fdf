package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CTDianpingActivity;
import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.activityv2.PoiShopsActivity;
import cn.melraro.nb.activityv2.ShopDianpingActivity;
import cn.melraro.nb.activityv2.TagsActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.SchoolFeed;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Shop;
import cn.melraro.nb.draft.DraftManager;
import cn.melraro.nb.draft.RequestParamsToFile;
import cn.melraro.nb.draft.SendService;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.Util;
import cn.melraro.nb.manager.ContentProductionManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The community feed, shop reviews, the friends feed, feed details, reply notices and timelines. */
public class FeedsTest extends ServerTest {

	/** Each test's users live in a community of their own. */
	static int community = 1000;

	@Before
	public void newCommunity() {
		community++;
	}

	/** A user of this test's community, registered over HTTP; answers its phone. */
	static String registerHere() throws Exception {
		String phone = newPhone();
		get(base + "/qinqin/verifyCodeGet?mobile=" + phone);
		get(base + "/qinqin/regByMobile?mobile=" + phone + "&verifyCode=" + lastCode() + "&password=secret12&schoolId="
				+ community + "&school=" + URLEncoder.encode("小区" + community, "UTF-8"));
		return phone;
	}

	/** Another user of this test's community, logged in over HTTP; answers the access token. */
	static String otherUser() throws Exception {
		return new JSONObject(new String(get(base + "/qinqin/loginAccount?account=" + registerHere()
				+ "&password=secret12"), "UTF-8")).getString("access_token");
	}

	/** A verified user of this test's community (at 阳光花园), logged in through the login screen. */
	static User me() throws Exception {
		login(registerHere(), "secret12");
		Field key = User.class.getDeclaredField("key");
		key.setAccessible(true);
		SharedPreferences prefs = Config.getSharedPreferences(app(), null);
		JSONObject user = new JSONObject(prefs.getString((String) key.get(null), "")).put("auth", 1);
		user.getJSONObject("mySchool").put("lat", 39.99612).put("lng", 116.47351);
		prefs.edit().putString((String) key.get(null), user.toString()).commit();
		return User.getCurrentUser(app());
	}

	static <T extends Activity> T build(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/** Posts to the community feed as the user of token (catid 1 unless given); answers the feed. */
	static JSONObject post(String token, String content, String... kv) throws Exception {
		List<String> q = new ArrayList<String>(Arrays.asList("content", content));
		q.addAll(Arrays.asList(kv));
		return call(token, "schoolFeedAdd", q.toArray(new String[0])).getJSONObject("schoolfeed");
	}

	static JSONObject single(String token, String feedId) throws Exception {
		return call(token, "schoolFeedGetSingle", "feedId", feedId).getJSONObject("schoolFeed");
	}

	/** Likes the row's feed, then replies text to it; both show on the row. */
	static void likeAndReply(Activity a, ListView list, String row, String text) throws Exception {
		click(row(list, row), R.id.album_like_img);
		waitRow(list, row, User.getCurrentUser(app()).getNickName());
		comment(a, list, row, text);
		waitRow(list, row, text);
	}

	/** Opens the reply input on the row and sends text. */
	static void comment(Activity a, ListView list, String row, String text) {
		click(row(list, row), R.id.album_comment_li);
		text(a, R.id.chatting_content_et, text);
		click(a, R.id.send);
	}

	/** The badge counters the stand-in keeps for a user. */
	static Map<String, Integer> counts(String userName) throws Exception {
		return FeedsTest.<Map<String, Map<String, Integer>>> state("Pushes", "counts").get(userName);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	static void send(Activity a) {
		shadowOf(a).clickMenuItem(R.id.tk__right);
	}

	/** Waits until the list has n rows, the first containing text. */
	static void waitRows(ListView list, int n, String text) throws Exception {
		idleUntil(n + " rows, the first with " + text, () -> rows(list).size() == n && rows(list).get(0).contains(text));
	}

	static boolean has(ListView list, String text) {
		return String.join("", rows(list)).contains(text);
	}

	/** Waits until the row with text shows what. */
	static void waitRow(ListView list, String text, String what) throws Exception {
		idleUntil(text + " shows " + what, () -> texts(row(list, text)).contains(what));
	}

	/** The discover tab's 邻居圈, as FindsFragment opens it. */
	static NeighborscircleActivity circle() {
		return build(NeighborscircleActivity.class, null);
	}

	/** Taps my first reply on the row and confirms its delete. */
	static void deleteFirstReply(ListView list, String row) {
		((ViewGroup) row(list, row).findViewById(R.id.album_comment_list_li)).getChildAt(0).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
	}

	static String token() {
		return Config.getAccessToken(app());
	}

	/** Calls the stand-in as the user of token with plain k, v pairs. */
	static JSONObject call(String token, String name, String... kv) throws Exception {
		StringBuilder q = new StringBuilder("access_token=" + token);
		for (int i = 0; i < kv.length; i += 2) {
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(get(base + "/qinqin/" + name + "?" + q), "UTF-8"));
	}

	/** The visible texts of the list's row at position, null for the header and footer. */
	static String rowText(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		return item == null || item instanceof String ? null : texts(list.getAdapter().getView(position, null, list));
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i) != null) {
				rows.add(rowText(list, i));
			}
		}
		return rows;
	}

	/** The list position (as clicked) of the first row whose texts contain text. */
	static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (rowText(list, i) != null && rowText(list, i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	static View row(ListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}

	/** Clicks the button of the latest alert dialog (the confirm of a delete). */
	static void confirm(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shops this class's reviews added go again: other classes count the stand-in's own shops. */
	@AfterClass
	public static void dropAddedShops() throws Exception {
		for (java.util.Iterator<?> i = FeedsTest.<List<?>> state("Shops", "shops").iterator(); i.hasNext();) {
			Object shop = i.next();
			Field id = shop.getClass().getDeclaredField("id");
			id.setAccessible(true);
			if (id.getLong(shop) >= 1001) {
				i.remove();
			}
		}
	}

	/** A static field of a server stand-in class (what it stored). */
	@SuppressWarnings("unchecked")
	static <T> T state(String cls, String name) throws Exception {
		Field f = Class.forName("server." + cls).getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(null);
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString() + " ";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	@Test
	public void communityFeedListsMyCommunitysPostsNewestFirst() throws Exception {
		String other = otherUser();
		for (int i = 1; i <= 11; i++) {
			post(other, URLEncoder.encode("第" + i + "条", "UTF-8"));
		}
		me();
		NeighborscircleActivity circle = circle();
		ListView list = list(circle);
		waitRows(list, 10, "");
		assertTrue(rows(list).get(0), rows(list).get(0).contains("第11条"));
		assertTrue(Config.getSharedPreferences(app(), "cache").getString("schoolgroup_timeline", "").contains("第11条"));
		circle.getCurrentFragment().onLoadMore();
		waitRows(list, 11, "");
		assertTrue(rows(list).get(10).contains("第1条"));
		// a post its detail deleted leaves the list, though its row is scrolled off
		SchoolFeed deleted = new SchoolFeed();
		deleted.setId(((SchoolFeed) list.getAdapter().getItem(position(list, "第1条"))).getId());
		circle.getCurrentFragment().onActivityResult(213, Activity.RESULT_OK,
				new Intent().putExtra(SchoolFeedDetailActivity.THE_DELETE_FEED, deleted));
		assertFalse(rows(list).toString().contains("第1条"));
		ListView group = list(build(SchoolGroupActivity.class, null));
		waitRows(group, 10, "第11条");
	}

	@Test
	public void likeReplyAndDeleteInTheCommunityFeed() throws Exception {
		String other = otherUser();
		int feedId = post(other, "楼下新开了面包店").getInt("id");
		User me = me();
		String mine = token();
		post(mine, "周末一起跑步");
		NeighborscircleActivity circle = circle();
		ListView list = list(circle);
		waitRows(list, 2, "");

		likeAndReply(circle, list, "面包店", "几点开门？");
		JSONObject feed = single(other, "" + feedId);
		assertEquals(1, feed.getJSONArray("zans").length());
		assertEquals("几点开门？", feed.getJSONArray("replys").getJSONObject(0).getString("replyContent"));
		assertEquals(2, ((Map<String, List<?>>) state("Pushes", "messages")).get(feed.getJSONObject("user").getString("userName")).size());

		// I take my reply back and my like
		deleteFirstReply(list, "面包店");
		idleUntil("my reply is gone", () -> !texts(row(list, "面包店")).contains("几点开门？"));
		click(row(list, "面包店"), R.id.album_like_img);
		idleUntil("my like is gone", () -> ((TextView) row(list, "面包店").findViewById(R.id.album_like_tv)).getText().toString().equals("赞"));
		feed = single(other, "" + feedId);
		assertEquals(0, feed.getJSONArray("zans").length());
		assertEquals(0, feed.getJSONArray("replys").length());

		click(row(list, "跑步"), R.id.album_del);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		waitRows(list, 1, "");
		assertEquals(1, call(other, "NextDoorFeedGet", "catid", "11").getJSONArray("schoolFeeds").length());
	}

	/** Makes two users friends, as the friends area's endpoints do. */
	static void befriend(String a, String b) throws Exception {
		Map<String, List<String>> friends = state("StubServer", "friends");
		friends.put(a, Collections.singletonList(b));
		friends.put(b, Collections.singletonList(a));
	}

	@Test
	public void feedDetailShowsRepliesAndTakesAReplyToAReply() throws Exception {
		String other = otherUser();
		JSONObject posted = post(other, "谁家的猫丢了");
		String owner = posted.getJSONObject("user").getString("userName");
		call(other, "schoolFeedReplyAdd", "feedId", posted.getString("id"), "feedUserName", owner, "replyType", "0",
				"replyContent", "橘色的");
		me();
		NeighborscircleActivity circle = circle();
		ListView feeds = list(circle);
		waitRows(feeds, 1, "");
		Intent intent = new Intent(circle, SchoolFeedDetailActivity.class)
				.putExtra("feed_id", (SchoolFeed) feeds.getAdapter().getItem(position(feeds, "猫")))
				.putExtra("feed_name", owner);
		SchoolFeedDetailActivity detail = build(SchoolFeedDetailActivity.class, intent);
		ListView list = list(detail);
		idleUntil("the reply shows", () -> has(list, "橘色的"));
		row(list, "橘色的").performClick();
		text(detail, R.id.chatting_content_et, "在三楼看到过");
		click(detail, R.id.send);
		idleUntil("my reply shows", () -> has(list, "在三楼看到过"));
		JSONObject feed = single(other, posted.getString("id"));
		assertEquals(owner, feed.getJSONArray("replys").getJSONObject(1).getJSONObject("beUser").getString("userName"));
		// my own reply's delete, cancelled, leaves the next reply's addressee as it was
		row(list, "在三楼看到过").performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		text(detail, R.id.chatting_content_et, "下午还在");
		click(detail, R.id.send);
		idleUntil("that reply shows", () -> has(list, "下午还在"));
		feed = single(other, posted.getString("id"));
		assertEquals(owner, feed.getJSONArray("replys").getJSONObject(2).getJSONObject("beUser").getString("userName"));

		row(list, "在三楼看到过").performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my reply is gone", () -> !has(list, "在三楼看到过"));
		feed = single(other, posted.getString("id"));
		assertEquals(2, feed.getJSONArray("replys").length());
	}

	@Test
	public void replyNoticesListLikesAndRepliesToMyPostsNewestFirst() throws Exception {
		String other = otherUser();
		User me = me();
		String feedId = post(token(), "旧书送人", "catid", "2").getString("id");
		call(other, "schoolFeedReplyAdd", "feedId", feedId, "feedUserName", me.getUserName(), "replyType", "1");
		call(other, "schoolFeedReplyAdd", "feedId", feedId, "feedUserName", me.getUserName(), "replyType", "0",
				"replyContent", "我要了");
		assertEquals(2, (int) counts(me.getUserName()).get("newSchoolReplyCnt"));

		SchoolFeedsActivity notices = build(SchoolFeedsActivity.class, null);
		ListView list = list(notices);
		waitRows(list, 2, "");
		SchoolFeed reply = (SchoolFeed) list.getAdapter().getItem(1);
		assertEquals("我要了", reply.getReplys().get(0).getReplyContent());
		assertEquals(1, ((SchoolFeed) list.getAdapter().getItem(2)).getZans().size());
		String first = rows(list).get(0);
		assertTrue(first, first.contains("旧书送人") && first.contains("我要了")); // the post and the reply
		list.performItemClick(null, 1, 0);
		Intent detail = nextStarted(notices, SchoolFeedDetailActivity.class);
		assertEquals(me.getUserName(), detail.getStringExtra("feed_name"));
	}

	@Test
	public void aUsersTimelineListsThatUsersPosts() throws Exception {
		String other = otherUser();
		post(other, "早上好");
		post(other, "悄悄话", "catid", "1", "anonymous", "1");
		post(other, "晚上好");
		post(otherUser(), "别人的");
		me();
		NeighborscircleActivity first = circle();
		waitRows(list(first), 3, ""); // anonymous posts hidden, as by default
		click(first, R.id.fav); // show them: the choice is kept for the next start
		NeighborscircleActivity circle = circle();
		ListView feeds = list(circle);
		waitRows(feeds, 4, "");
		click(row(feeds, "早上好"), R.id.album_avatar_iv);
		ListView list = list(build(UserFeedsActivity.class, nextStarted(circle, UserFeedsActivity.class)));
		waitRows(list, 2, "");
		assertTrue(rows(list).get(0).contains("晚上好"));
		assertTrue(rows(list).get(1).contains("早上好"));
	}

	/** A picture in the gallery, as the picker hands it back. */
	static Uri picture() throws Exception {
		return Uri.fromFile(picture("picked.jpg", Color.rgb(60, 160, 90)));
	}

	@Test
	public void friendsFeedIsSeenByFriendsOnly() throws Exception {
		String friend = otherUser();
		String stranger = otherUser();
		User me = me();
		String friendName = call(friend, "friendFeedAdd", "content", "周末去爬山").getJSONObject("schoolfeed")
				.getJSONObject("user").getString("userName");
		call(stranger, "friendFeedAdd", "content", "陌生人的动态");
		befriend(me.getUserName(), friendName);
		FriendsGroupActivity group = build(FriendsGroupActivity.class, null);
		ListView list = list(group);
		waitRows(list, 1, "爬山");

		likeAndReply(group, list, "爬山", "带上我");
		assertEquals(2, (int) counts(friendName).get("newFriendReplyCnt"));

		click(group, R.id.right_button);
		SendFriendTimelineActivity post = build(SendFriendTimelineActivity.class,
				nextStarted(group, SendFriendTimelineActivity.class));
		post.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(picture()));
		text(post, R.id.et_mblog, "山顶的风景");
		click(post, R.id.right_button);
		idleUntil("the post is sent", () -> post.isFinishing());
		group.onActivityResult(100, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertTrue(rows(list).get(0).contains("山顶的风景"));
		JSONObject mine = call(friend, "friendFeedGet").getJSONArray("schoolFeeds").getJSONObject(0);
		assertEquals("山顶的风景", mine.getString("content"));
		assertUploaded(mine);
		assertEquals(1, call(stranger, "friendFeedGet").getJSONArray("schoolFeeds").length());
		call(friend, "friendFeedReplyAdd", "feedId", mine.getString("id"), "feedUserName", me.getUserName(), "replyType", "0",
				"replyContent", "真美");
		FriendsFeedsActivity notices = build(FriendsFeedsActivity.class, null);
		waitRows(list(notices), 1, "山顶的风景");
		list(notices).performItemClick(null, 1, 0);
		nextStarted(notices, FriendFeedDetailActivity.class);
		Intent timeline = new Intent().putExtra(UserFriendsFeedsActivity.PARAM, me);
		ListView mineList = list(build(UserFriendsFeedsActivity.class, timeline));
		waitRows(mineList, 1, "山顶的风景");

		click(row(list, "山顶的风景"), R.id.album_del);
		confirm(DialogInterface.BUTTON_NEGATIVE);
		waitRows(list, 1, "");
		assertEquals(1, call(friend, "friendFeedGet").getJSONArray("schoolFeeds").length());
	}

	@Test
	public void aFriendsFeedDetailDropsMyReplyAndTakesARefusedReplyAgain() throws Exception {
		String friend = otherUser();
		User me = me();
		JSONObject posted = call(friend, "friendFeedAdd", "content", "周末去爬山").getJSONObject("schoolfeed");
		String friendName = posted.getJSONObject("user").getString("userName");
		befriend(me.getUserName(), friendName);
		ListView feeds = list(build(FriendsGroupActivity.class, null));
		waitRows(feeds, 1, "爬山");
		Intent intent = new Intent(app(), FriendFeedDetailActivity.class)
				.putExtra(FriendFeedDetailActivity.PARAM_ID, (SchoolFeed) feeds.getAdapter().getItem(position(feeds, "爬山")))
				.putExtra(FriendFeedDetailActivity.PARAM_NAME, friendName);
		FriendFeedDetailActivity detail = build(FriendFeedDetailActivity.class, intent);
		ListView list = list(detail);
		idleUntil("the feed shows", () -> has(list, "爬山"));
		text(detail, R.id.chatting_content_et, "带上我");
		click(detail, R.id.send);
		idleUntil("my reply shows", () -> has(list, "带上我"));
		// my own reply's delete, cancelled: the next reply still goes to the feed
		row(list, "带上我").performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		text(detail, R.id.chatting_content_et, "几点出发");
		click(detail, R.id.send);
		idleUntil("that reply shows", () -> has(list, "几点出发"));
		row(list, "带上我").performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my reply is gone", () -> !has(list, "带上我"));
		JSONArray replys = call(friend, "friendFeedGetSingle", "feedId", posted.getString("id"))
				.getJSONObject("schoolFeed").getJSONArray("replys");
		assertEquals(1, replys.length());
		assertTrue(replys.getJSONObject(0).isNull("beUser"));

		// a refused reply leaves Send to be tapped again
		call(friend, "friendFeedDel", "feedId", posted.getString("id"));
		text(detail, R.id.chatting_content_et, "还去吗");
		click(detail, R.id.send);
		idleUntil("the reply is refused", () -> "动态不存在或已删除".equals(getTextOfLatestToast()));
		assertTrue(detail.findViewById(R.id.send).isClickable());
	}

	/** The photo picked in the chooser (the selection it saves). */
	static void pickPhoto() throws Exception {
		Util.saveSelectedImags(app(),
				new ArrayList<String>(Collections.singletonList(picture().getPath())));
	}

	/** The feed's picture is on the upload host, as the app stored it. */
	static void assertUploaded(JSONObject feed) throws Exception {
		String key = feed.getJSONArray("pics").getJSONObject(0).getString("picName");
		assertEquals(new File(QFile.getPathByKey(key, true)).length(), get(base + "/" + key).length);
	}

	static void idleASecond() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static org.json.JSONArray myPosts(User me) throws Exception {
		return call(token(), "schoolFeedMy", "userName", me.getUserName()).getJSONArray("schoolFeeds");
	}

	/** The app's next activity start (from the application's context), of class cls. */
	static Intent started(Class<?> cls) {
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The reviews of a shop, as its screen asks for them. */
	static JSONObject reviews(String token, String shopid) throws Exception {
		return call(token, "NextDoorFeedGet", "catid", "11", "shopid", shopid);
	}

	/** How many of the list's rows are our server's shops named name. */
	static int ownShops(ListView list, String name) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Shop && name.equals(((Shop) item).getName())) {
				n++;
			}
		}
		return n;
	}

	static void stars(Activity review, int stars) {
		((RatingBar) review.findViewById(R.id.rb_star)).setRating(stars);
	}

	static ServiceController<SendService> runSendService() {
		Intent start; // the first SendService start the app asked for
		do {
			start = shadowOf(app()).getNextStartedService();
		} while (!start.getComponent().getClassName().equals(SendService.class.getName()));
		return Robolectric.buildService(SendService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void postToTheCommunityFeedWithAPhotoAndResendAFailedDraft() throws Exception {
		Application app = app();
		setStatic(ContentProductionManager.class, "instance", null);
		User me = me();
		NeighborscircleActivity circle = circle();
		ListView list = list(circle);
		idleUntil("the tags are downloaded", () -> DynamicConfig.getmTag(app) != null);

		// the publish entry: pick a photo, then the upload screen
		ContentProductionManager publish = ContentProductionManager.getInstance(app);
		publish.setCurrentType(ContentProductionManager.ContentType.CT_linjuquan);
		publish.start(null);
		QLImageListActivity chooser = build(QLImageListActivity.class, started(QLImageListActivity.class));
		pickPhoto();
		publish.onPicSelected(chooser, null);
		Intent upload = started(SnsUploadActivity.class);
		SnsUploadActivity sns = build(SnsUploadActivity.class, upload);
		idleASecond();
		text(sns, R.id.et_mblog, "小区花园的樱花开了");
		send(sns);
		runSendService();
		idleUntil("the post heads the feed", () -> rows(list).size() == 1 && rows(list).get(0).contains("樱花")
				&& ((SchoolFeed) list.getAdapter().getItem(position(list, "樱花"))).getPics().get(0).getPicHost() != null);
		JSONObject posted = myPosts(me).getJSONObject(0);
		assertEquals("小区花园的樱花开了", posted.getString("content"));
		assertUploaded(posted);

		// a post that fails stays a draft; the feed offers it again and it is sent
		Config.getEditor(app, null).putString("类型", SnsUploadActivity.Type.TEXT.toString()).commit();
		sns = build(SnsUploadActivity.class, upload);
		text(sns, R.id.et_mblog, "停电了吗");
		send(sns);
		ServerSocket silent = new ServerSocket(0); // takes the request and answers nothing, until closed
		RestClient.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort();
		ServiceController<SendService> service = runSendService();
		idleWhile();
		assertFalse("the service waits for the answer", shadowOf(service.get()).isStoppedBySelf());
		silent.close();
		// then it stops itself, and is destroyed as Android does
		idleUntil("the service stops itself", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		idleUntil("the post fails", () -> DraftManager.getDraftList(app, me).size() == 1
				&& ((RequestParamsToFile) DraftManager.getDraftList(app, me).get(0).getTag()).getStatus() == 0);
		RestClient.BASE_URL = base;
		circle = circle();
		ListView again = list(circle);
		waitRows(again, 2, "");
		click(row(again, "停电了吗"), R.id.resend_panel);
		runSendService();
		idleUntil("the draft is sent", () -> myPosts(me).length() == 2);
		assertTrue(DraftManager.getDraftList(app, me).isEmpty());
	}

	@Test
	public void aCopiedLinkIsTitledAndShared() throws Exception {
		Application app = app();
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "<html><head><title>社区停水通知</title></head><body>明天停水</body></html>".getBytes("UTF-8");
		web.createContext("/", ex -> {
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		web.start();
		try {
			User me = me();
			String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/notice.html";
			((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(ClipData.newPlainText("url", url));
			NeighborscircleActivity circle = circle();
			idleUntil("the title is asked", () -> ShadowAlertDialog.getLatestDialog() != null
					&& ShadowAlertDialog.getLatestDialog().isShowing());
			assertEquals("社区停水通知", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
			confirm(DialogInterface.BUTTON_POSITIVE);
			Intent upload = nextStarted(circle, SnsUploadActivity.class);
			SnsUploadActivity sns = build(SnsUploadActivity.class, upload);
			text(sns, R.id.et_mblog, "大家注意");
			send(sns);
			runSendService();
			ListView list = list(circle);
			waitRows(list, 1, "社区停水通知");
			assertEquals(url, myPosts(me).getJSONObject(0).getString("importUrl"));
		} finally {
			BaseActivity.setNeedImport(false);
			web.stop(0);
		}
	}

	@Test
	public void aTagsPickReachesTheUploadScreen() throws Exception {
		me();
		String photo = picture("tag.jpg", Color.RED).getPath();
		TagsActivity tags = build(TagsActivity.class, new Intent().putStringArrayListExtra("tags",
				new ArrayList<String>(Arrays.asList(photo))));
		GridView grid = (GridView) tags.findViewById(R.id.images_gv);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.list_item_cb_click_area).performClick();
		nextStarted(tags, SnsUploadActivity.class);
		assertEquals(Arrays.asList(photo), Util.getSeletedImages(app()));
	}

	@Test
	public void checksSendNothing() throws Exception {
		locateAt(39.99450, 116.47580);
		String other = otherUser();
		JSONObject posted = post(other, "有人吗");
		me();
		NeighborscircleActivity circle = circle();
		ListView list = list(circle);
		waitRows(list, 1, "");
		click(row(list, "有人吗"), R.id.album_comment_li);
		click(circle, R.id.send);
		assertTrue("an empty reply shakes", circle.findViewById(R.id.chatting_content_et).getAnimation() != null);
		text(circle, R.id.chatting_content_et, new String(new char[141]).replace('\0', '长'));
		click(circle, R.id.send);
		assertEquals("回复太长", getTextOfLatestToast());

		Intent intent = new Intent(circle, SchoolFeedDetailActivity.class)
				.putExtra("feed_id", (SchoolFeed) list.getAdapter().getItem(position(list, "有人吗")))
				.putExtra("feed_name", posted.getJSONObject("user").getString("userName"));
		SchoolFeedDetailActivity detail = build(SchoolFeedDetailActivity.class, intent);
		text(detail, R.id.chatting_content_et, "a");
		click(detail, R.id.send);
		assertEquals("回复太短，请用心输入", getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, single(other, posted.getString("id")).getJSONArray("replys").length());

		Config.getEditor(app(), null).putString("类型", SnsUploadActivity.Type.TEXT.toString())
				.commit();
		SnsUploadActivity sns = build(SnsUploadActivity.class, null);
		send(sns);
		assertEquals("亲，内容不能为空哦", getTextOfLatestToast());
		// the category placeholder ("请选择内容分区") is no category: nothing is sent
		text(sns, R.id.et_mblog, "有没有人一起拼车");
		Spinner categories = (Spinner) sns.findViewById(R.id.spinner1);
		categories.setSelection(0);
		send(sns);
		assertEquals(0, categories.getSelectedItemPosition());
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;) {
			assertTrue(!SendService.class.getName().equals(started.getComponent().getClassName()));
		}

		// the review: an empty keyword, a new shop with no name, under 10 characters, no stars
		PoiShopsActivity shops = build(PoiShopsActivity.class, null);
		ListView found = list(shops);
		idleUntil("the shops show", () -> rows(found).size() > 0);
		found.getAdapter().getView(found.getAdapter().getCount() - 2, null, found).findViewById(R.id.tv_2).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("亲，名称必填", getTextOfLatestToast());
		click(shops, R.id.uikit_searchbtn);
		assertEquals("请输入搜索关键词", getTextOfLatestToast());
		Shop shop = new Shop();
		shop.setId(1);
		setStatic(ContentProductionManager.class, "instance", null);
		ContentProductionManager.getInstance(app()).setCurrentSchool(shop);
		CTDianpingActivity review = build(CTDianpingActivity.class, null);
		text(review, R.id.et_mblog, "还不错");
		stars(review, 3);
		send(review);
		assertEquals("亲，内容至少10个字", getTextOfLatestToast());
		stars(review, 0);
		text(review, R.id.et_mblog, "价格实惠，东西也很新鲜");
		send(review);
		assertEquals("亲，请选择星级", getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, reviews(other, "1").getJSONArray("schoolFeeds").length());
	}

	@Test
	public void writeAReviewOfAShopTheServerLacks() throws Exception {
		Application app = app();
		setStatic(ContentProductionManager.class, "instance", null);
		locateAt(39.99450, 116.47580);
		me();
		NeighborscircleActivity circle = circle();
		click(circle.getSupportActionBar().getCustomView(), R.id.ll_share);
		PoiShopsActivity shops = build(PoiShopsActivity.class, started(PoiShopsActivity.class));
		ListView list = list(shops);
		idleUntil("the shops near me show", () -> rows(list).size() > 0 && rows(list).get(0).contains("邻家超市"));

		// Our own shop that the search finds is listed once; 新建 asks for a new shop's name.
		text(shops, R.id.editText1, "邻家");
		click(shops, R.id.uikit_searchbtn);
		idleUntil("our shop found", () -> ownShops(list, "邻家超市(望京店)") > 0);
		idleWhile();
		assertEquals(1, ownShops(list, "邻家超市(望京店)"));
		click(shops, R.id.create);
		assertEquals("输入店铺名称", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		text(shops, R.id.editText1, "饺子");
		click(shops, R.id.uikit_searchbtn);
		idleUntil("the places found show", () -> has(list, "老街坊饺子馆"));
		list.performItemClick(null, position(list, "老街坊饺子馆"), 0);
		Intent write = nextStarted(shops, CTDianpingActivity.class);
		Shop shop = ContentProductionManager.getInstance(app).getCurrentShop();
		assertEquals("老街坊饺子馆", shop.getName());

		pickPhoto();
		CTDianpingActivity review = build(CTDianpingActivity.class, write);
		idleASecond();
		stars(review, 4);
		text(review, R.id.et_mblog, "饺子皮薄馅大，老板很热情");
		send(review);
		runSendService();
		idleUntil("the review is posted", () -> reviews(token(), "" + shop.getId()).getJSONArray("schoolFeeds").length() == 1);
		JSONObject posted = reviews(token(), "" + shop.getId());
		assertEquals("老街坊饺子馆", posted.getJSONObject("shop").getString("name"));
		assertTrue(posted.getJSONArray("schoolFeeds").getJSONObject(0).getString("content").contains("饺子皮薄馅大"));
		assertEquals(1, posted.getJSONArray("schoolFeeds").getJSONObject(0).getJSONArray("pics").length());
	}

	@Test
	public void aShopsReviewsFromItsLink() throws Exception {
		String other = otherUser();
		String link = "qinlin://cn.qinlin.activity?which=shopdianpingdetail&shopid=1&shopname=" + URLEncoder.encode("邻家超市(望京店)", "UTF-8");
		String content = "<big><a href='" + link + "'>#邻家超市(望京店)#</a></big><br/>评分：[正星][正星][正星][正星][反星]<br/>水果很新鲜，周末有折扣";
		post(other, URLEncoder.encode(content, "UTF-8"), "catid", "11", "anonymous", "3");
		User me = me();
		Intent intent = new Intent().putExtra(ShopDianpingActivity.ACTION_SHOP_URI, link);
		ShopDianpingActivity shop = build(ShopDianpingActivity.class, intent);
		ListView list = list(shop);
		waitRows(list, 1, "水果很新鲜");
		assertEquals("阜通东大街1号", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_villageaddress))
				.getText().toString());

		likeAndReply(shop, list, "水果很新鲜", "周几有折扣？");
		deleteFirstReply(list, "水果很新鲜");
		idleUntil("my reply is gone", () -> !texts(row(list, "水果很新鲜")).contains("周几有折扣？"));
		JSONObject review = reviews(other, "1").getJSONArray("schoolFeeds")
				.getJSONObject(0);
		assertEquals(1, review.getJSONArray("zans").length());
		assertEquals(0, review.getJSONArray("replys").length());
	}
}

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CTDianpingActivity;
import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.activityv2.PoiShopsActivity;
import cn.melraro.nb.activityv2.ShopDianpingActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The community feed, shop reviews, the friends feed, feed details, reply notices and timelines. */
public class FeedsTest extends ServerTest {

	/** Each test's users live in a community of their own, so the feeds of other tests don't mix in. */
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

	/** A user of this test's community (at 阳光花园's place), logged in through the login screen, whose community has verified it. */
	static User me() throws Exception {
		login(registerHere(), "secret12");
		Application app = RuntimeEnvironment.getApplication();
		java.lang.reflect.Field key = User.class.getDeclaredField("key");
		key.setAccessible(true);
		String json = Config.getSharedPreferences(app, null).getString((String) key.get(null), "");
		JSONObject user = new JSONObject(json).put("auth", 1);
		user.getJSONObject("mySchool").put("lat", 39.99612).put("lng", 116.47351); // where 阳光花园 is
		json = user.toString();
		Config.getEditor(app, null).putString((String) key.get(null), json).commit();
		return User.getCurrentUser(app);
	}

	/** Calls the stand-in as the user of token; query is "k=v&..." with plain values. */
	static JSONObject call(String token, String name, String... kv) throws Exception {
		StringBuilder q = new StringBuilder("access_token=" + token);
		for (int i = 0; i < kv.length; i += 2) {
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(get(base + "/qinqin/" + name + "?" + q), "UTF-8"));
	}

	/** The texts of the list's rows (each row's views' texts joined), header and footer left out. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && !(item instanceof String)) {
				rows.add(texts(list.getAdapter().getView(i, null, list)));
			}
		}
		return rows;
	}

	/** A fresh row of the list for the first item whose texts contain text. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (!(list.getAdapter().getItem(i) instanceof String) && texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	/** Clicks the button of the latest alert dialog (the confirm of a delete). */
	static void confirm(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A static field of a server stand-in class (its state, to see what it stored). */
	@SuppressWarnings("unchecked")
	static <T> T state(String cls, String name) throws Exception {
		java.lang.reflect.Field f = Class.forName("server." + cls).getDeclaredField(name);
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
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	@Test
	public void communityFeedListsMyCommunitysPostsNewestFirst() throws Exception {
		String other = otherUser();
		for (int i = 1; i <= 11; i++) {
			call(other, "schoolFeedAdd", "content", URLEncoder.encode("第" + i + "条", "UTF-8"), "catid", "1");
		}
		me();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(list).size() == 10);
		assertTrue(rows(list).get(0), rows(list).get(0).contains("第11条"));
		assertTrue(rows(list).get(9), rows(list).get(9).contains("第2条"));
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Config.getSharedPreferences(app, "cache").getString("schoolgroup_timeline", "").contains("第11条"));
		circle.getCurrentFragment().onLoadMore();
		idleUntil("the next page follows", () -> rows(list).size() == 11);
		assertTrue(rows(list).get(10).contains("第1条"));
	}

	@Test
	public void likeReplyAndDeleteInTheCommunityFeed() throws Exception {
		String other = otherUser();
		int feedId = call(other, "schoolFeedAdd", "content", "楼下新开了面包店", "catid", "1").getJSONObject("schoolfeed")
				.getInt("id");
		User me = me();
		String mine = Config.getAccessToken(RuntimeEnvironment.getApplication());
		call(mine, "schoolFeedAdd", "content", "周末一起跑步", "catid", "1");
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(list).size() == 2);

		row(list, "面包店").findViewById(R.id.album_like_img).performClick();
		idleUntil("the like shows", () -> texts(row(list, "面包店")).contains(me.getNickName()));
		assertEquals("已赞", ((TextView) row(list, "面包店").findViewById(R.id.album_like_tv)).getText().toString());
		row(list, "面包店").findViewById(R.id.album_comment_li).performClick();
		text(circle, R.id.chatting_content_et, "几点开门？");
		circle.findViewById(R.id.send).performClick();
		idleUntil("the reply shows", () -> texts(row(list, "面包店")).contains("几点开门？"));
		JSONObject feed = call(other, "schoolFeedGetSingle", "feedId", "" + feedId).getJSONObject("schoolFeed");
		assertEquals(1, feed.getJSONArray("zans").length());
		assertEquals("几点开门？", feed.getJSONArray("replys").getJSONObject(0).getString("replyContent"));
		String owner = feed.getJSONObject("user").getString("userName");
		assertEquals(2, ((java.util.Map<String, java.util.List<?>>) state("Pushes", "messages")).get(owner).size());

		// the owner answers; I reply to that reply, then take my first reply back and my like
		call(other, "schoolFeedReplyAdd", "feedId", "" + feedId, "feedUserName", owner, "beUserName", me.getUserName(),
				"replyType", "0", "replyContent", "八点");
		circle.getCurrentFragment().refresh();
		idleUntil("the answer shows", () -> texts(row(list, "面包店")).contains("八点"));
		View answer = ((android.view.ViewGroup) row(list, "面包店").findViewById(R.id.album_comment_list_li)).getChildAt(1);
		answer.performClick();
		text(circle, R.id.chatting_content_et, "好的谢谢");
		circle.findViewById(R.id.send).performClick();
		idleUntil("the reply to the reply shows", () -> texts(row(list, "面包店")).contains("好的谢谢"));
		feed = call(other, "schoolFeedGetSingle", "feedId", "" + feedId).getJSONObject("schoolFeed");
		assertEquals(owner, feed.getJSONArray("replys").getJSONObject(2).getJSONObject("beUser").getString("userName"));
		((android.view.ViewGroup) row(list, "面包店").findViewById(R.id.album_comment_list_li)).getChildAt(0).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my reply is gone", () -> !texts(row(list, "面包店")).contains("几点开门？"));
		row(list, "面包店").findViewById(R.id.album_like_img).performClick();
		idleUntil("my like is gone",
				() -> ((TextView) row(list, "面包店").findViewById(R.id.album_like_tv)).getText().toString().equals("赞"));
		feed = call(other, "schoolFeedGetSingle", "feedId", "" + feedId).getJSONObject("schoolFeed");
		assertEquals(0, feed.getJSONArray("zans").length());
		assertEquals(2, feed.getJSONArray("replys").length());

		row(list, "跑步").findViewById(R.id.album_del).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my post is gone", () -> rows(list).size() == 1);
		assertEquals(1, call(other, "NextDoorFeedGet", "catid", "11").getJSONArray("schoolFeeds").length());
	}

	/** The first feed of the list whose content contains text. */
	static SchoolFeed feed(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SchoolFeed && ((SchoolFeed) item).getContent().contains(text)) {
				return (SchoolFeed) item;
			}
		}
		throw new AssertionError("no feed with " + text);
	}

	/** Makes two users friends, as the friends area's endpoints do. */
	static void befriend(String a, String b) throws Exception {
		java.util.Map<String, List<String>> friends = state("StubServer", "friends");
		friends.put(a, new ArrayList<String>(java.util.Collections.singletonList(b)));
		friends.put(b, new ArrayList<String>(java.util.Collections.singletonList(a)));
	}

	@Test
	public void feedDetailShowsRepliesAndTakesAReplyToAReply() throws Exception {
		String other = otherUser();
		JSONObject posted = call(other, "schoolFeedAdd", "content", "谁家的猫丢了", "catid", "1").getJSONObject("schoolfeed");
		String owner = posted.getJSONObject("user").getString("userName");
		call(other, "schoolFeedReplyAdd", "feedId", posted.getString("id"), "feedUserName", owner, "replyType", "0",
				"replyContent", "橘色的");
		me();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView feeds = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(feeds).size() == 1);
		Intent intent = new Intent(circle, SchoolFeedDetailActivity.class).putExtra("feed_id", feed(feeds, "猫"))
				.putExtra("feed_name", owner);
		SchoolFeedDetailActivity detail = Robolectric.buildActivity(SchoolFeedDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.listView1);
		idleUntil("the reply shows", () -> String.join("", rows(list)).contains("橘色的"));
		row(list, "橘色的").performClick();
		text(detail, R.id.chatting_content_et, "在三楼看到过");
		detail.findViewById(R.id.send).performClick();
		idleUntil("my reply shows", () -> String.join("", rows(list)).contains("在三楼看到过"));
		JSONObject feed = call(other, "schoolFeedGetSingle", "feedId", posted.getString("id")).getJSONObject("schoolFeed");
		assertEquals(owner, feed.getJSONArray("replys").getJSONObject(1).getJSONObject("beUser").getString("userName"));

		row(list, "在三楼看到过").performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my reply is gone", () -> !String.join("", rows(list)).contains("在三楼看到过"));
		feed = call(other, "schoolFeedGetSingle", "feedId", posted.getString("id")).getJSONObject("schoolFeed");
		assertEquals(1, feed.getJSONArray("replys").length());
	}

	@Test
	public void replyNoticesListLikesAndRepliesToMyPostsNewestFirst() throws Exception {
		String other = otherUser();
		User me = me();
		String mine = Config.getAccessToken(RuntimeEnvironment.getApplication());
		String feedId = call(mine, "schoolFeedAdd", "content", "旧书送人", "catid", "2").getJSONObject("schoolfeed")
				.getString("id");
		call(other, "schoolFeedReplyAdd", "feedId", feedId, "feedUserName", me.getUserName(), "replyType", "1");
		call(other, "schoolFeedReplyAdd", "feedId", feedId, "feedUserName", me.getUserName(), "replyType", "0",
				"replyContent", "我要了");
		java.util.Map<String, java.util.Map<String, Integer>> counts = state("Pushes", "counts");
		assertEquals(2, (int) counts.get(me.getUserName()).get("newSchoolReplyCnt"));

		SchoolFeedsActivity notices = Robolectric.buildActivity(SchoolFeedsActivity.class).setup().get();
		ListView list = (ListView) notices.findViewById(R.id.listView1);
		idleUntil("the notices show", () -> rows(list).size() == 2);
		SchoolFeed reply = (SchoolFeed) list.getAdapter().getItem(1);
		assertEquals("我要了", reply.getReplys().get(0).getReplyContent());
		assertEquals(1, ((SchoolFeed) list.getAdapter().getItem(2)).getZans().size());
		assertTrue(rows(list).get(0).contains("旧书送人"));
		list.performItemClick(null, 1, 0);
		Intent detail = nextStarted(notices, SchoolFeedDetailActivity.class);
		assertEquals(me.getUserName(), detail.getStringExtra("feed_name"));
	}

	@Test
	public void aUsersTimelineListsThatUsersPosts() throws Exception {
		String other = otherUser();
		call(other, "schoolFeedAdd", "content", "早上好", "catid", "1");
		call(other, "schoolFeedAdd", "content", "悄悄话", "catid", "1", "anonymous", "1");
		call(other, "schoolFeedAdd", "content", "晚上好", "catid", "1");
		call(otherUser(), "schoolFeedAdd", "content", "别人的", "catid", "1");
		me();
		Config.getEditor(RuntimeEnvironment.getApplication(), null).putInt("ONLAY_NI", 0).commit();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView feeds = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(feeds).size() == 4);
		row(feeds, "早上好").findViewById(R.id.album_avatar_iv).performClick();
		Intent intent = nextStarted(circle, UserFeedsActivity.class);
		UserFeedsActivity timeline = Robolectric.buildActivity(UserFeedsActivity.class, intent).setup().get();
		ListView list = (ListView) timeline.findViewById(R.id.listView1);
		idleUntil("the timeline shows", () -> rows(list).size() == 2);
		assertTrue(rows(list).get(0).contains("晚上好"));
		assertTrue(rows(list).get(1).contains("早上好"));
	}

	/** A picture in the gallery, as the picker hands it back. */
	static android.net.Uri picture() throws Exception {
		java.io.File picked = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(120, 90, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.rgb(60, 160, 90));
		java.io.OutputStream out = new java.io.FileOutputStream(picked);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return android.net.Uri.fromFile(picked);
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
		FriendsGroupActivity group = Robolectric.buildActivity(FriendsGroupActivity.class).setup().get();
		ListView list = (ListView) group.findViewById(R.id.listView1);
		idleUntil("my friend's post shows", () -> rows(list).size() == 1 && rows(list).get(0).contains("爬山"));

		row(list, "爬山").findViewById(R.id.album_like_img).performClick();
		idleUntil("the like shows", () -> texts(row(list, "爬山")).contains(me.getNickName()));
		row(list, "爬山").findViewById(R.id.album_comment_li).performClick();
		text(group, R.id.chatting_content_et, "带上我");
		group.findViewById(R.id.send).performClick();
		idleUntil("the reply shows", () -> texts(row(list, "爬山")).contains("带上我"));
		java.util.Map<String, java.util.Map<String, Integer>> counts = state("Pushes", "counts");
		assertEquals(2, (int) counts.get(friendName).get("newFriendReplyCnt"));

		group.findViewById(R.id.right_button).performClick();
		Intent send = nextStarted(group, SendFriendTimelineActivity.class);
		SendFriendTimelineActivity post = Robolectric.buildActivity(SendFriendTimelineActivity.class, send).setup().get();
		post.onActivityResult(4, android.app.Activity.RESULT_OK, new Intent().setData(picture()));
		text(post, R.id.et_mblog, "山顶的风景");
		post.findViewById(R.id.right_button).performClick();
		idleUntil("the post is sent", () -> post.isFinishing());
		group.onActivityResult(100, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertTrue(rows(list).get(0).contains("山顶的风景"));
		JSONObject mine = call(friend, "friendFeedGet").getJSONArray("schoolFeeds").getJSONObject(0);
		assertEquals("山顶的风景", mine.getString("content"));
		String key = mine.getJSONArray("pics").getJSONObject(0).getString("picName");
		assertEquals(new java.io.File(cn.melraro.nb.data.QFile.getPathByKey(key, true)).length(), get(base + "/" + key).length);
		assertEquals(1, call(stranger, "friendFeedGet").getJSONArray("schoolFeeds").length());

		row(list, "山顶的风景").findViewById(R.id.album_del).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my post is gone", () -> rows(list).size() == 1);
		assertEquals(1, call(friend, "friendFeedGet").getJSONArray("schoolFeeds").length());
	}

	/** Runs the SendService start that the screen asked for, as the system would. */
	static void runSendService() {
		Intent start;
		do {
			start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!start.getComponent().getClassName().equals(SendService.class.getName()));
		Robolectric.buildService(SendService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void postToTheCommunityFeedWithAPhotoAndResendAFailedDraft() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		setStatic(ContentProductionManager.class, "instance", null);
		User me = me();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the tags are downloaded", () -> DynamicConfig.getmTag(app) != null);

		// the publish entry: pick a photo, then the upload screen
		ContentProductionManager publish = ContentProductionManager.getInstance(app);
		publish.setCurrentType(ContentProductionManager.ContentType.CT_linjuquan);
		publish.start(null);
		Intent pick = shadowOf(app).getNextStartedActivity();
		assertEquals(QLImageListActivity.class.getName(), pick.getComponent().getClassName());
		QLImageListActivity chooser = Robolectric.buildActivity(QLImageListActivity.class, pick).setup().get();
		java.io.File photo = new java.io.File(picture().getPath());
		Util.saveSelectedImags(app, new ArrayList<String>(java.util.Collections.singletonList(photo.getPath())));
		publish.onPicSelected(chooser, null);
		Intent upload = shadowOf(app).getNextStartedActivity();
		SnsUploadActivity sns = Robolectric.buildActivity(SnsUploadActivity.class, upload).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		text(sns, R.id.et_mblog, "小区花园的樱花开了");
		shadowOf(sns).clickMenuItem(R.id.tk__right);
		runSendService();
		idleUntil("the post heads the feed", () -> rows(list).size() == 1 && rows(list).get(0).contains("樱花")
				&& feed(list, "樱花").getPics().get(0).getPicHost() != null);
		JSONObject posted = call(Config.getAccessToken(app), "schoolFeedMy", "userName", me.getUserName())
				.getJSONArray("schoolFeeds").getJSONObject(0);
		assertEquals("小区花园的樱花开了", posted.getString("content"));
		String key = posted.getJSONArray("pics").getJSONObject(0).getString("picName");
		assertEquals(new java.io.File(cn.melraro.nb.data.QFile.getPathByKey(key, true)).length(), get(base + "/" + key).length);

		// a post that fails stays a draft; the feed offers it again and it is sent
		Config.getEditor(app, null).putString("类型", SnsUploadActivity.Type.TEXT.toString()).commit();
		sns = Robolectric.buildActivity(SnsUploadActivity.class, upload).setup().get();
		text(sns, R.id.et_mblog, "停电了吗");
		shadowOf(sns).clickMenuItem(R.id.tk__right);
		RestClient.BASE_URL = "http://127.0.0.1:9";
		runSendService();
		idleUntil("the post fails", () -> DraftManager.getDraftList(app, me).size() == 1
				&& ((RequestParamsToFile) DraftManager.getDraftList(app, me).get(0).getTag()).getStatus() == 0);
		RestClient.BASE_URL = base;
		circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView again = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the draft shows", () -> rows(again).size() == 2);
		row(again, "停电了吗").findViewById(R.id.resend_panel).performClick();
		runSendService();
		idleUntil("the draft is sent", () -> call(Config.getAccessToken(app), "schoolFeedMy", "userName", me.getUserName())
				.getJSONArray("schoolFeeds").length() == 2);
		assertTrue(DraftManager.getDraftList(app, me).isEmpty());
	}

	@Test
	public void aCopiedLinkIsTitledAndShared() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		byte[] page = "<html><head><title>社区停水通知</title></head><body>明天停水</body></html>".getBytes("UTF-8");
		web.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		web.start();
		try {
			User me = me();
			String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/notice.html";
			((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
					.setPrimaryClip(android.content.ClipData.newPlainText("url", url));
			NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
			idleUntil("the title is asked", () -> ShadowAlertDialog.getLatestDialog() != null
					&& ShadowAlertDialog.getLatestDialog().isShowing());
			assertEquals("社区停水通知", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
			confirm(DialogInterface.BUTTON_POSITIVE);
			Intent upload = nextStarted(circle, SnsUploadActivity.class);
			SnsUploadActivity sns = Robolectric.buildActivity(SnsUploadActivity.class, upload).setup().get();
			text(sns, R.id.et_mblog, "大家注意");
			shadowOf(sns).clickMenuItem(R.id.tk__right);
			runSendService();
			ListView list = (ListView) circle.findViewById(R.id.listView1);
			idleUntil("the shared link heads the feed", () -> rows(list).size() == 1 && rows(list).get(0).contains("社区停水通知"));
			JSONObject posted = call(Config.getAccessToken(app), "schoolFeedMy", "userName", me.getUserName())
					.getJSONArray("schoolFeeds").getJSONObject(0);
			assertEquals(url, posted.getString("importUrl"));
		} finally {
			BaseActivity.setNeedImport(false);
			web.stop(0);
		}
	}

	@Test
	public void checksSendNothing() throws Exception {
		locateAt(39.99450, 116.47580);
		String other = otherUser();
		JSONObject posted = call(other, "schoolFeedAdd", "content", "有人吗", "catid", "1").getJSONObject("schoolfeed");
		me();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(list).size() == 1);
		row(list, "有人吗").findViewById(R.id.album_comment_li).performClick();
		circle.findViewById(R.id.send).performClick();
		assertTrue("an empty reply shakes", circle.findViewById(R.id.chatting_content_et).getAnimation() != null);
		text(circle, R.id.chatting_content_et, new String(new char[141]).replace('\0', '长'));
		circle.findViewById(R.id.send).performClick();
		assertEquals("回复太长", ShadowToast.getTextOfLatestToast());

		Intent intent = new Intent(circle, SchoolFeedDetailActivity.class).putExtra("feed_id", feed(list, "有人吗"))
				.putExtra("feed_name", posted.getJSONObject("user").getString("userName"));
		SchoolFeedDetailActivity detail = Robolectric.buildActivity(SchoolFeedDetailActivity.class, intent).setup().get();
		text(detail, R.id.chatting_content_et, "a");
		detail.findViewById(R.id.send).performClick();
		assertEquals("回复太短，请用心输入", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, call(other, "schoolFeedGetSingle", "feedId", posted.getString("id")).getJSONObject("schoolFeed")
				.getJSONArray("replys").length());

		Config.getEditor(RuntimeEnvironment.getApplication(), null).putString("类型", SnsUploadActivity.Type.TEXT.toString())
				.commit();
		SnsUploadActivity sns = Robolectric.buildActivity(SnsUploadActivity.class).setup().get();
		shadowOf(sns).clickMenuItem(R.id.tk__right);
		assertEquals("亲，内容不能为空哦", ShadowToast.getTextOfLatestToast());

		// the review: an empty keyword, a new shop with no name, under 10 characters, no stars
		PoiShopsActivity shops = Robolectric.buildActivity(PoiShopsActivity.class).setup().get();
		ListView found = (ListView) shops.findViewById(R.id.listView1);
		idleUntil("the shops show", () -> rows(found).size() > 0);
		for (int i = 0; i < found.getAdapter().getCount(); i++) {
			if ("bottom bar".equals(found.getAdapter().getItem(i))) {
				found.getAdapter().getView(i, null, found).findViewById(R.id.tv_2).performClick();
			}
		}
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals("亲，名称必填", ShadowToast.getTextOfLatestToast());
		shops.findViewById(R.id.uikit_searchbtn).performClick();
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		Shop shop = new Shop();
		shop.setId(1);
		setStatic(ContentProductionManager.class, "instance", null);
		ContentProductionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentSchool(shop);
		CTDianpingActivity review = Robolectric.buildActivity(CTDianpingActivity.class).setup().get();
		text(review, R.id.et_mblog, "还不错");
		((android.widget.RatingBar) review.findViewById(R.id.rb_star)).setRating(3);
		shadowOf(review).clickMenuItem(R.id.tk__right);
		assertEquals("亲，内容至少10个字", ShadowToast.getTextOfLatestToast());
		((android.widget.RatingBar) review.findViewById(R.id.rb_star)).setRating(0);
		text(review, R.id.et_mblog, "价格实惠，东西也很新鲜");
		shadowOf(review).clickMenuItem(R.id.tk__right);
		assertEquals("亲，请选择星级", ShadowToast.getTextOfLatestToast());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, call(other, "NextDoorFeedGet", "catid", "11", "shopid", "1").getJSONArray("schoolFeeds").length());
	}

	/** The list position (as clicked) of the first item whose texts contain text. */
	static int position(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) != null && texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	@Test
	public void writeAReviewOfAShopTheServerLacks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		setStatic(ContentProductionManager.class, "instance", null);
		locateAt(39.99450, 116.47580);
		me();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		circle.getSupportActionBar().getCustomView().findViewById(R.id.ll_share).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PoiShopsActivity.class.getName(), next.getComponent().getClassName());
		PoiShopsActivity shops = Robolectric.buildActivity(PoiShopsActivity.class, next).setup().get();
		ListView list = (ListView) shops.findViewById(R.id.listView1);
		idleUntil("the shops near me show", () -> rows(list).size() > 0 && rows(list).get(0).contains("邻家超市"));

		text(shops, R.id.editText1, "饺子");
		shops.findViewById(R.id.uikit_searchbtn).performClick();
		idleUntil("the places found show", () -> String.join("", rows(list)).contains("老街坊饺子馆"));
		list.performItemClick(null, position(list, "老街坊饺子馆"), 0);
		Intent write = nextStarted(shops, CTDianpingActivity.class);
		Shop shop = ContentProductionManager.getInstance(app).getCurrentShop();
		assertEquals("老街坊饺子馆", shop.getName());

		java.io.File photo = new java.io.File(picture().getPath());
		Util.saveSelectedImags(app, new ArrayList<String>(java.util.Collections.singletonList(photo.getPath())));
		CTDianpingActivity review = Robolectric.buildActivity(CTDianpingActivity.class, write).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		((android.widget.RatingBar) review.findViewById(R.id.rb_star)).setRating(4);
		text(review, R.id.et_mblog, "饺子皮薄馅大，老板很热情");
		shadowOf(review).clickMenuItem(R.id.tk__right);
		runSendService();
		idleUntil("the review is posted", () -> call(Config.getAccessToken(app), "NextDoorFeedGet", "catid", "11", "shopid",
				"" + shop.getId()).getJSONArray("schoolFeeds").length() == 1);
		JSONObject posted = call(Config.getAccessToken(app), "NextDoorFeedGet", "catid", "11", "shopid", "" + shop.getId());
		assertEquals("老街坊饺子馆", posted.getJSONObject("shop").getString("name"));
		assertTrue(posted.getJSONArray("schoolFeeds").getJSONObject(0).getString("content").contains("饺子皮薄馅大"));
		assertEquals(1, posted.getJSONArray("schoolFeeds").getJSONObject(0).getJSONArray("pics").length());
	}

	@Test
	public void aShopsReviewsFromItsLink() throws Exception {
		String other = otherUser();
		String link = "qinlin://cn.qinlin.activity?which=shopdianpingdetail&shopid=1&shopname=" + URLEncoder.encode("邻家超市(望京店)", "UTF-8");
		String content = "<big><a href='" + link + "'>#邻家超市(望京店)#</a></big><br/>评分：[正星][正星][正星][正星][反星]<br/>水果很新鲜，周末有折扣";
		call(other, "schoolFeedAdd", "content", URLEncoder.encode(content, "UTF-8"), "catid", "11", "anonymous", "3");
		User me = me();
		Intent intent = new Intent().putExtra(ShopDianpingActivity.ACTION_SHOP_URI, link);
		ShopDianpingActivity shop = Robolectric.buildActivity(ShopDianpingActivity.class, intent).setup().get();
		ListView list = (ListView) shop.findViewById(R.id.listView1);
		idleUntil("the shop's reviews show", () -> rows(list).size() == 1 && rows(list).get(0).contains("水果很新鲜"));
		assertEquals("阜通东大街1号", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_villageaddress))
				.getText().toString());

		row(list, "水果很新鲜").findViewById(R.id.album_like_img).performClick();
		idleUntil("the like shows", () -> texts(row(list, "水果很新鲜")).contains(me.getNickName()));
		row(list, "水果很新鲜").findViewById(R.id.album_comment_li).performClick();
		text(shop, R.id.chatting_content_et, "周几有折扣？");
		shop.findViewById(R.id.send).performClick();
		idleUntil("the reply shows", () -> texts(row(list, "水果很新鲜")).contains("周几有折扣？"));
		((android.view.ViewGroup) row(list, "水果很新鲜").findViewById(R.id.album_comment_list_li)).getChildAt(0).performClick();
		confirm(DialogInterface.BUTTON_NEGATIVE);
		idleUntil("my reply is gone", () -> !texts(row(list, "水果很新鲜")).contains("周几有折扣？"));
		JSONObject review = call(other, "NextDoorFeedGet", "catid", "11", "shopid", "1").getJSONArray("schoolFeeds")
				.getJSONObject(0);
		assertEquals(1, review.getJSONArray("zans").length());
		assertEquals(0, review.getJSONArray("replys").length());
	}
}

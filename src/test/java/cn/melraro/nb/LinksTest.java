package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.activityv2.DiscountBeforeRegistActivity;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.ShopDianpingActivity;
import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Subscriber;
import cn.melraro.nb.data.TalkerNews;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.emotion.EmotionProvider;
import cn.melraro.nb.manager.WXManager;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.view.TitleView;
import cn.melraro.nb.wxapi.WXEntryActivity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Links;
import server.StubServer;

/** In-app links, web pages, the Cordova page, WeChat sign-in and sharing, news, intro pages. */
public class LinksTest extends ServerTest {

	/** CSUrlActivity opened on a link, as a chat message, a web page or a push opens it. */
	static CSUrlActivity open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.setClass(RuntimeEnvironment.getApplication(), CSUrlActivity.class);
		return Robolectric.buildActivity(CSUrlActivity.class, intent).setup().get();
	}

	/** The screen the link opens, with its extras. */
	static Intent follow(String link, Class<?> expected) throws Exception {
		return nextStarted(open(link), expected);
	}

	/** A user registered on the stand-in (not logged in here); answers the user's name. */
	static String newUser() throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		String user = new String(get(base + "/qinqin/userGet?phoneAndAccount=" + phone), "UTF-8");
		return user.replaceAll(".*\"userName\":\"([^\"]+)\".*", "$1");
	}

	@Test
	public void linksOpenTheirScreens() throws Exception {
		String otherName = newUser();
		User me = loginNewUser();

		Intent chat = follow("talker://cn.evrevia.chat/" + otherName + "/hello", ChatUiActivity.class);
		assertEquals(otherName, ((User) chat.getSerializableExtra("用户参数")).getUserName());
		assertEquals(otherName, chat.getStringArrayListExtra("额外参数").get(0));
		Intent profile = follow("talker://cn.evrevia.userprofile/" + otherName, NewUserProfileActivity.class);
		assertEquals(otherName, ((User) profile.getSerializableExtra(NewUserProfileActivity.PARAM)).getUserName());
		// a link in a chat tip, rendered as the chat screen renders it, goes out as a link CSUrlActivity takes
		Activity chatScreen = Robolectric.buildActivity(Activity.class).setup().get();
		TextView tip = new TextView(chatScreen);
		tip.setText(EmotionProvider.toHtml("<a href='talker://cn.evrevia.msgsetting'>消息设置</a>", chatScreen, tip, 70));
		((Spanned) tip.getText()).getSpans(0, tip.length(), URLSpan.class)[0].onClick(tip);
		Intent fromChat = shadowOf(chatScreen).getNextStartedActivity();
		assertEquals(CSUrlActivity.class.getName(), chatScreen.getPackageManager().resolveActivity(fromChat, 0).activityInfo.name);
		follow(fromChat.getDataString(), MsgSettingActivity.class);
		assertTrue(follow("talker://cn.evrevia.schoolverify", SchoolVerifyActivity.class)
				.getBooleanExtra("need_return", false));
		follow("qinlin://cn.qinlin.activity?which=homePage", MainTabActivity.class);
		follow("qinlin://cn.qinlin.activity?which=authlist", BeforeAuthedActivity.class);
		String discount = "qinlin://cn.qinlin.activity?which=discountdetail&priceid=3&shopid=1&productid=6";
		Intent discountIntent = follow(discount, DiscountDetailActivity.class);
		assertEquals(discount, discountIntent.getStringExtra("DISCOUNT_URI"));
		Activity detail = Robolectric.buildActivity(DiscountDetailActivity.class, discountIntent).setup().get();
		TextView price = (TextView) detail.findViewById(R.id.tv_nowprice);
		idleUntil("the discount is loaded", () -> "￥5.50".equals(price.getText().toString()));
		String shop = "qinlin://cn.qinlin.activity?which=shopdianpingdetail&shopid=2&shopname=x";
		assertEquals(shop, follow(shop, ShopDianpingActivity.class).getStringExtra("ACTION_SHOP_URI"));
		follow("qinlin://cn.qinlin.activity?which=updatehomeland", UpdateHomeLandActivity.class);
		assertEquals("http://127.0.0.1:1/page.html",
				follow("http://127.0.0.1:1/page.html", WebViewActivity.class).getStringExtra("url"));
		assertTrue(follow("inapp://#/apps/2", PhoneGapActivity.class).getStringExtra("link").startsWith("#/apps/2"));

		// a push notice with a link, from the push account: its notification opens CSUrlActivity on the link
		String notice = "{\"type\":11,\"notify\":1,\"title\":\"设置\",\"ticker\":\"设置\",\"text\":\"消息设置\","
				+ "\"clickaction\":\"talker://cn.evrevia.msgsetting\"}";
		new ChatReceiver().onReceive(chatScreen, new Intent("com.talker.client.SHOW_CHAT").putExtra("MESSAGE_XML",
				"<message from='" + StubServer.PUSH_ACCOUNT + "/push' to='" + me.getXmppAccount() + "' type='chat' id='p1'><body>"
						+ notice + "</body></message>"));
		NotificationManager notices = (NotificationManager) chatScreen.getSystemService(Context.NOTIFICATION_SERVICE);
		idleUntil("the notice is shown", () -> !shadowOf(notices).getAllNotifications().isEmpty());
		Intent fromPush = shadowOf(shadowOf(notices).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CSUrlActivity.class.getName(), fromPush.getComponent().getClassName());
		nextStarted(Robolectric.buildActivity(CSUrlActivity.class, fromPush).setup().get(), MsgSettingActivity.class);

		// an unknown link: the old-version dialog, whose update check finds no update
		open("qinlin://cn.qinlin.activity?which=tianwaifeixian");
		AlertDialog old = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("版本过旧，请升级", shadowOf(old).getMessage().toString());
		old.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());

		// a question link asks the stand-in for the question
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new TeeStream(out, log), true, "UTF-8"));
		try {
			open("talker://cn.evrevia.talkerdetail/" + otherName + "/7");
			idleUntil("questionGet asked", () -> log.toString("UTF-8").contains("/qinqin/questionGet"));
		} finally {
			System.setOut(out);
		}
	}

	/** The plug-in's action as the page calls it (cordova.exec("GotoVC", action, args)); answers the link it opened. */
	static Uri gotoVC(PhoneGapActivity page, String action, String args) throws Exception {
		((CordovaWebView) field(page, "appView")).pluginManager.exec("GotoVC", action, "GotoVC" + action, args);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(page).getNextStartedActivity();
		return next == null ? null : next.getData();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = CordovaActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void cordovaPageAndGotoVC() throws Exception {
		String other = newUser();
		String otherXmpp = other + "@" + StubServer.XMPP_DOMAIN;
		loginNewUser();
		Intent start = new Intent().putExtra("link", "#/apps/2");
		PhoneGapActivity page = Robolectric.buildActivity(PhoneGapActivity.class, start).setup().get();
		CordovaWebView view = (CordovaWebView) field(page, "appView");
		idleUntil("the page loads", () -> "file:///android_asset/www/index.html#/apps/2".equals(shadowOf(view).getLastLoadedUrl()));
		// the page can't be loaded, as WebView reports it
		String failing = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().onPageStarted(view, failing, null);
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "unreachable", failing);
		idleUntil("the error page shows", () -> "file:///android_asset/error.html".equals(shadowOf(view).getLastLoadedUrl()));

		assertEquals("talker://cn.evrevia.chat/" + other + "/hi", gotoVC(page, "gotochat", "[\"" + other + "\",\"hi\"]").toString());
		assertEquals("talker://cn.evrevia.talkerdetail/" + other + "/5",
				gotoVC(page, "gotoquestion", "[\"{\\\"userName\\\":\\\"" + other + "\\\",\\\"questionId\\\":5}\"]").toString());
		assertEquals("talker://cn.evrevia.userprofile/" + other, gotoVC(page, "gotouser", "[\"" + other + "\"]").toString());
		assertEquals("http://127.0.0.1:1/a.html", gotoVC(page, "gotourl", "[\"http://127.0.0.1:1/a.html\"]").toString());
		assertEquals("talker://cn.evrevia.wechat/2/1/hello",
				gotoVC(page, "wechat", "[{\"type\":\"2\",\"contentType\":\"1\",\"content\":\"hello\"}]").toString());

		// insertmsg: the sender is asked of the stand-in, then the message is stored as a conversation
		gotoVC(page, "insertmsg", "[{\"from\":\"" + otherXmpp + "\",\"to\":\"\",\"msg\":\"你好\"}]");
		idleUntil("the message is stored", () -> Msg.getLastMessageByAccount(page, otherXmpp, -1) != null);
		assertEquals("你好", Msg.getLastMessageByAccount(page, otherXmpp, -1).getDescription());
		assertEquals(other, User.getUserByXmppAccount(page, otherXmpp).getUserName());
		// a page opened from a full URL runs no statement: the conversation stays
		PhoneGapActivity remote = Robolectric.buildActivity(PhoneGapActivity.class,
				new Intent().putExtra("link", base + "/qinqin/invitePage")).setup().get();
		gotoVC(remote, "excuteSql", "[{\"dbname\":\"msg\",\"sql\":\"delete from talker_combichat where keyword='" + otherXmpp + "'\"}]");
		assertEquals("你好", Msg.getLastMessageByAccount(page, otherXmpp, -1).getDescription());
		// excuteSql runs the app's own page's statement on the app's database
		gotoVC(page, "excuteSql", "[{\"dbname\":\"msg\",\"sql\":\"delete from talker_combichat where keyword='" + otherXmpp + "'\"}]");
		assertEquals(null, Msg.getLastMessageByAccount(page, otherXmpp, -1));
	}

	/** WeChat's answer as it reaches WXEntryActivity (command 1 sign-in, 2 share). */
	static void wxAnswer(int command, int errCode, String transaction) {
		Intent answer = new Intent().putExtra("_wxapi_command_type", command).putExtra("_wxapi_baseresp_errcode", errCode)
				.putExtra("_wxapi_baseresp_transaction", transaction);
		answer.setClass(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in's share log of that name whose transaction starts so, once it arrives. */
	static Map<String, String> shareLog(String name, String transaction) throws Exception {
		Map<String, String>[] found = new Map[1];
		idleUntil(name + " " + transaction + " logged", () -> {
			synchronized (StubServer.class) {
				for (Map<String, String> log : Links.shareLogs) {
					if (name.equals(log.get("log")) && String.valueOf(log.get("transaction")).startsWith(transaction)) {
						found[0] = log;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A JPEG kept by the stand-in (the photo host); answers its URL. */
	static String uploadPhoto(String key) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		OutputStream out = c.getOutputStream();
		String head = "--b0\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\nphoto-token\r\n--b0\r\n"
				+ "Content-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--b0\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		out.write(jpeg.toByteArray());
		out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		return base + "/" + key;
	}

	@Test
	public void wechatSignInBindAndShare() throws Exception {
		setStatic(WXManager.class, "wxFragment", null);
		// the guide's WeChat button: no WeChat app takes the request; WeChat's later answer (cancelled)
		// reaches the guide's receiver, which takes the overlay down
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_loginbywx).performClick();
		assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_progressbar).getVisibility());
		wxAnswer(1, BaseResp.ErrCode.ERR_USER_CANCEL, "auth1");
		assertEquals(View.GONE, guide.findViewById(R.id.ll_progressbar).getVisibility());
		assertEquals("已取消", ShadowToast.getTextOfLatestToast());
		assertEquals("-2", shareLog("shareingLog", "auth1").get("code"));
		assertEquals(WXManager.EnumBindState.return_fail, WXManager.getInstance(guide).getCurrentBindState());
		Robolectric.buildActivity(LoginByWxActivity.class).setup().get().findViewById(R.id.login_done).performClick();
		DiscountBeforeRegistActivity before = Robolectric.buildActivity(DiscountBeforeRegistActivity.class).setup().get();
		before.findViewById(R.id.btn_regis).performClick();
		wxAnswer(1, BaseResp.ErrCode.ERR_AUTH_DENIED, "auth2");
		assertEquals("授权被拒绝", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, before.findViewById(R.id.ll_progressbar).getVisibility());

		// the Me tab's bind row: the same request, now to bind
		User me = loginNewUser();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 4)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tabs.findViewById(R.id.ll_bingwx).performClick();
		assertTrue(WXManager.getInstance(tabs).isToBind());
		wxAnswer(1, BaseResp.ErrCode.ERR_USER_CANCEL, "auth3");
		assertEquals(me.getUserName(), shareLog("shareingLog", "auth3").get("userName"));

		// sharing a news page from ActFlashPlay's menu: the picture is fetched, the request built and
		// handed to WeChat, and the share logged on the stand-in
		TalkerNews.TalkerNewContent news = new TalkerNews.TalkerNewContent();
		news.title = "社区新闻";
		news.description = "周末义诊";
		news.url = base + "/qinqin/invitePage";
		news.image = uploadPhoto("news" + System.nanoTime() + ".jpg");
		news.sscId = 42;
		ActFlashPlay play = Robolectric.buildActivity(ActFlashPlay.class,
				new Intent().putExtra("importUrl", news.url).putExtra("importModel", news)).setup().get();
		shadowOf(play).clickMenuItem(R.drawable.ic_group_plus);
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(share).clickOnItem(0);
		Intent wechat = nextStarted(play, CSUrlActivity.class);
		assertTrue(wechat.getDataString().startsWith("qinlin://cn.qinlin.wechatv2?ttype=2&scene=session"));
		CSUrlActivity link = Robolectric.buildActivity(CSUrlActivity.class, wechat).setup().get();
		idleUntil("the share is handed over", () -> link.isFinishing());
		assertEquals(me.getUserName(), shareLog("ShareWeixinLogger", "42_").get("userName"));
		// WeChat's answer to the share
		wxAnswer(2, BaseResp.ErrCode.ERR_OK, "42_1");
		assertEquals("0", shareLog("shareingLog", "42_1").get("code"));
		// a .wechat text link
		assertTrue(open("talker://cn.evrevia.wechat/2/1/" + Uri.encode("来邻宝")).isFinishing());
		// a .wechat link of type 1 with a web page goes to the timeline (what WeChat is handed)
		List<BaseReq> sent = new ArrayList<BaseReq>();
		Field api = WXManager.class.getDeclaredField("api");
		api.setAccessible(true);
		api.set(WXManager.getInstance(tabs), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
				new Class<?>[] { IWXAPI.class }, (proxy, method, args) -> {
					if (method.getName().equals("sendReq")) {
						sent.add((BaseReq) args[0]);
					}
					return method.getReturnType() == boolean.class ? false : null;
				}));
		CSUrlActivity page = open("talker://cn.evrevia.wechat/1/3/" + Uri.encode("127.0.0.1/notice.html") + "/t1/"
				+ Uri.encode("停水通知") + "/" + Uri.encode("明天停水") + "/" + Uri.encode(news.image));
		idleUntil("the page is handed over", () -> page.isFinishing());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(0)).scene);
	}

	@Test
	public void webPages() throws Exception {
		String other = newUser();
		User me = loginNewUser();
		String token = Config.getAccessToken(RuntimeEnvironment.getApplication());
		// the Me tab's invite: ActFlashPlay on the stand-in's invite page, which names my number account
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 4)).setup().get();
		tabs.findViewById(R.id.myyaoqing).performClick();
		Intent invite = nextStarted(tabs, ActFlashPlay.class);
		String inviteUrl = base + "/qinqin/invitePage?access_token=" + token;
		assertEquals(inviteUrl, invite.getStringExtra("importUrl"));
		ActFlashPlay play = Robolectric.buildActivity(ActFlashPlay.class, invite).setup().get();
		assertEquals(inviteUrl, shadowOf((WebView) play.findViewById(R.id.webview_player)).getLastLoadedUrl());
		String page = new String(get(inviteUrl), "UTF-8");
		assertTrue(page.contains("我的邻宝号：" + me.getNumberAccount()));
		// its link, as a tap on it reaches the page's client, opens 填写邀请人
		java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, href.find());
		WebView pageView = (WebView) play.findViewById(R.id.webview_player);
		assertTrue(shadowOf(pageView).getWebViewClient().shouldOverrideUrlLoading(pageView, href.group(1)));
		nextStarted(play, InviteActivity.class);

		// a web page and the links in it
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", inviteUrl).putExtra("title", "邀请邻居")).setup().get();
		assertEquals("邀请邻居", web.getSupportActionBar().getTitle());
		WebView view = (WebView) web.findViewById(R.id.wv1);
		assertEquals(inviteUrl, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(view, "talker://getCoin"));
		nextStarted(web, InviteActivity.class);
		assertTrue(client.shouldOverrideUrlLoading(view, "talker://authUser"));
		assertTrue(nextStarted(web, SchoolVerifyActivity.class).getBooleanExtra("need_return", false));
		assertTrue(client.shouldOverrideUrlLoading(view, "talker://gotoShop"));
		assertEquals(Config.MALL_URL + "?fromClient=1&access_token=" + token, shadowOf(view).getLastLoadedUrl());
		// another talker link goes out as a link, which CSUrlActivity takes
		assertTrue(client.shouldOverrideUrlLoading(view, "talker://cn.evrevia.userprofile/" + other));
		Intent link = shadowOf(web).getNextStartedActivity();
		assertEquals(CSUrlActivity.class.getName(), web.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		link.setClass(web, CSUrlActivity.class);
		Intent profile = nextStarted(Robolectric.buildActivity(CSUrlActivity.class, link).setup().get(), NewUserProfileActivity.class);
		assertEquals(other, ((User) profile.getSerializableExtra(NewUserProfileActivity.PARAM)).getUserName());

		// a user's title row: the work opens TextViewActivity, the tutor badge its help page
		User tutor = new User();
		tutor.setNickName("王老师");
		tutor.setCareeName("无");
		tutor.setWork("钢琴家教");
		tutor.setUserType(2);
		TitleView title = new TitleView(web, null);
		title.setUser(tutor, web);
		title.findViewById(R.id.tv_work).performClick();
		Intent text = nextStarted(web, TextViewActivity.class);
		TextViewActivity shown = Robolectric.buildActivity(TextViewActivity.class, text).setup().get();
		assertEquals("钢琴家教", ((TextView) shown.findViewById(R.id.text_content)).getText().toString());
		title.getDaoshiView().performClick();
		Intent help = nextStarted(web, WebViewActivity.class);
		assertEquals("导师说明", help.getStringExtra("title"));
		assertEquals("导师说明", Robolectric.buildActivity(WebViewActivity.class, help).setup().get().getSupportActionBar().getTitle());
	}

	@Test
	public void introPages() throws Exception {
		loginNewUser();
		// the home tab's help and skill buttons, for a user with no questions and no skills yet
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 2)).setup().get();
		home.findViewById(R.id.home_add_help).performClick();
		AboutHelpActivity help = Robolectric.buildActivity(AboutHelpActivity.class, nextStarted(home, AboutHelpActivity.class))
				.setup().get();
		assertEquals("提问", ((TextView) help.findViewById(R.id.right_button)).getText().toString());
		help.findViewById(R.id.button1).performClick();
		Intent ask = nextStarted(help, CategoryActivity.class);
		assertTrue(ask.getBooleanExtra("ispublic", false));
		assertNotNull(help.getPackageManager().resolveActivity(ask, 0));
		home.findViewById(R.id.home_add_skill).performClick();
		AboutSkillActivity skill = Robolectric.buildActivity(AboutSkillActivity.class, nextStarted(home, AboutSkillActivity.class))
				.setup().get();
		skill.findViewById(R.id.right_button).performClick();
		nextStarted(skill, AddSkillActivity.class);

		// the Me tab's question and skill rows
		MainTabActivity me = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 4)).setup().get();
		me.findViewById(R.id.myquestionorrequest).performClick();
		nextStarted(me, AboutHelpActivity.class);
		me.findViewById(R.id.myskillorrequest).performClick();
		nextStarted(me, AboutSkillActivity.class);

		RuleActivity rule = Robolectric.buildActivity(RuleActivity.class).setup().get();
		rule.findViewById(R.id.button1).performClick();
		nextStarted(rule, AddRequestActivity.class);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		assertEquals("与死党一起玩邻宝", ((TextView) share.findViewById(R.id.title)).getText().toString());
		share.findViewById(R.id.left_button).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void news() throws Exception {
		User me = loginNewUser();
		// news of a subscription, pushed and stored as the push handler stores it
		Subscriber sub = new Subscriber();
		sub.id = 7;
		sub.name = "邻宝社区报";
		sub.headImage = "";
		sub.addTime = sub.updateTime = new java.util.Date();
		Subscriber.updateSubscriber(RuntimeEnvironment.getApplication(), sub);
		TalkerNews pushed = TalkerNews.fromJson("{\"id\":1,\"subscriptionId\":7,\"addTime\":\"2026-12-01 08:00:00\","
				+ "\"content\":[{\"title\":\"周末义诊\",\"description\":\"社区医院\",\"url\":\"" + base
				+ "/qinqin/invitePage\",\"image\":\"\",\"sscId\":9}]}");
		Method store = AndroidNotify.class.getDeclaredMethod("updateTalkerNews", Context.class, TalkerNews.class);
		store.setAccessible(true);
		store.invoke(new AndroidNotify(), RuntimeEnvironment.getApplication(), pushed);

		// the conversation list's news row
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, new Intent().putExtra("tab", 3)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView chats = (ListView) tabs.findViewById(R.id.chat_list);
		int row = 0;
		View newsRow = chats.getAdapter().getView(row, null, chats);
		assertEquals(1, chats.getAdapter().getCount());
		assertEquals("邻宝社区报", ((TextView) newsRow.findViewById(R.id.chat_nickname)).getText().toString());
		chats.performItemClick(newsRow, row, row);
		Intent list = nextStarted(tabs, NewsActivity.class);
		assertEquals("邻宝社区报", list.getStringExtra("news_name"));
		assertEquals("7", list.getStringExtra("news_account"));
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, list).setup().get();
		ListView items = (ListView) news.findViewById(R.id.listView1);
		View item = items.getAdapter().getView(1, null, items);
		assertEquals("周末义诊", ((TextView) item.findViewById(R.id.pa_single_title)).getText().toString());
		item.findViewById(R.id.pa_single_layout).performClick();
		Intent page = nextStarted(news, ActFlashPlay.class);
		assertEquals(base + "/qinqin/invitePage", page.getStringExtra("importUrl"));
		ActFlashPlay play = Robolectric.buildActivity(ActFlashPlay.class, page).setup().get();
		shadowOf(play).clickMenuItem(R.drawable.ic_group_plus);
		assertEquals("微信分享", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void checks() throws Exception {
		// logged out, a link opens the guide
		CSUrlActivity out = open("talker://cn.evrevia.chat/u1");
		nextStarted(out, GuideActivity.class);
		assertTrue(out.isFinishing());
		// a page's unknown GotoVC action opens nothing
		PhoneGapActivity page = Robolectric.buildActivity(PhoneGapActivity.class).setup().get();
		assertEquals(null, gotoVC(page, "gotomoon", "[]"));

		loginNewUser();
		// an unknown talker link: the old-version dialog, whose first button closes the link
		CSUrlActivity old = open("talker://cn.evrevia.moon/1");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("版本过旧无法处理该消息，小托邀请您升级到新版本查看O(∩_∩)O", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(old.isFinishing());
		// a link to a user the stand-in doesn't know: its message, and the link closes
		CSUrlActivity nobody = open("talker://cn.evrevia.userprofile/nobody");
		idleUntil("the link closes", () -> nobody.isFinishing());
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}
}

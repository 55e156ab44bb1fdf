package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.ShopDianpingActivity;
import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.io.PrintStream;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Issue 18: in-app links, web pages, the Cordova page, WeChat sign-in and sharing, news, intro pages. */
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
		loginNewUser();

		Intent chat = follow("talker://cn.evrevia.chat/" + otherName + "/hello", ChatUiActivity.class);
		assertEquals(otherName, ((User) chat.getSerializableExtra("用户参数")).getUserName());
		assertEquals(otherName, chat.getStringArrayListExtra("额外参数").get(0));
		Intent profile = follow("talker://cn.evrevia.userprofile/" + otherName, NewUserProfileActivity.class);
		assertEquals(otherName, ((User) profile.getSerializableExtra(NewUserProfileActivity.PARAM)).getUserName());
		follow("talker://cn.evrevia.msgsetting", MsgSettingActivity.class);
		assertTrue(follow("talker://cn.evrevia.schoolverify", SchoolVerifyActivity.class)
				.getBooleanExtra("need_return", false));
		follow("qinlin://cn.qinlin.activity?which=homePage", MainTabActivity.class);
		follow("qinlin://cn.qinlin.activity?which=authlist", BeforeAuthedActivity.class);
		String discount = "qinlin://cn.qinlin.activity?which=discountdetail&discountid=3";
		assertEquals(discount, follow(discount, DiscountDetailActivity.class).getStringExtra("DISCOUNT_URI"));
		String shop = "qinlin://cn.qinlin.activity?which=shopdianpingdetail&shopid=2&shopname=x";
		assertEquals(shop, follow(shop, ShopDianpingActivity.class).getStringExtra("ACTION_SHOP_URI"));
		follow("qinlin://cn.qinlin.activity?which=updatehomeland", UpdateHomeLandActivity.class);
		assertEquals("http://127.0.0.1:1/page.html",
				follow("http://127.0.0.1:1/page.html", WebViewActivity.class).getStringExtra("url"));
		assertTrue(follow("inapp://#/apps/2", PhoneGapActivity.class).getStringExtra("link").startsWith("#/apps/2"));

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
		// excuteSql runs the page's statement on the app's database
		gotoVC(page, "excuteSql", "[{\"dbname\":\"msg\",\"sql\":\"delete from talker_combichat where keyword='" + otherXmpp + "'\"}]");
		assertEquals(null, Msg.getLastMessageByAccount(page, otherXmpp, -1));
	}
}

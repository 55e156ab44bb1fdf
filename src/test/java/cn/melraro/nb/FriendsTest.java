package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.User;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends, requests, finding users, contacts, profiles, editing mine and the Me tab, on the stand-in. */
public class FriendsTest extends ServerTest {
	static final Application app = RuntimeEnvironment.getApplication();
	static int nicks;

	/** A new user with this nickname, logged in through the login screen; answers its phone. */
	static String newUser(String nick) throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		login(phone, "secret12");
		ask("updateUserInfo?nickName=" + URLEncoder.encode(nick, "UTF-8"));
		return phone;
	}

	/** A nickname no other test uses, starting with the given characters. */
	static synchronized String nick(String start) {
		return start + "甲乙丙丁戊己庚辛壬癸".charAt(++nicks % 10) + nicks;
	}

	/** /qinqin/path as the logged-in user, with its access token. */
	static String ask(String path) throws Exception {
		return new String(get(base + "/qinqin/" + path + (path.contains("?") ? "&" : "?") + "access_token="
				+ Config.getAccessToken(app)), "UTF-8");
	}

	/** The user with this phone, as userGet answers it to the logged-in user. */
	static Api.userGet profile(String phone) throws Exception {
		return Api.userGet_api(app, ask("userGet?phoneAndAccount=" + phone));
	}

	/** Runs the main looper, its delayed posts too, until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what + "; tips: " + ShadowToast.getTextOfLatestToast(), condition.call());
	}

	/** The Me tab of the main tabs, filled from userGet. */
	static MainTabActivity meTab(final String nick) throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(app, MainTabActivity.class).putExtra("tab", 4)).setup().get();
		waitFor("the Me tab shows " + nick, () -> main.findViewById(R.id.name) != null
				&& nick.equals(text(main, R.id.name)));
		return main;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void friendsListedByIndexOpenedAndDeleted() throws Exception {
		String friendNick = nick("王");
		String friendPhone = newUser(friendNick);
		String myNick = nick("李");
		String myPhone = newUser(myNick);
		User friend = profile(friendPhone).user;
		ask("friendAddByCommon?userName=" + friend.getUserName());
		login(friendPhone, "secret12");
		ask("friendUpdateStatus?userName=" + profile(myPhone).user.getUserName());
		// My friends come with the login (friendGetList).
		login(myPhone, "secret12");

		MainTabActivity main = meTab(myNick);
		main.findViewById(R.id.friends_my).performClick();
		Intent open = nextStarted(main, FriendsContactActivity.class);
		FriendsContactActivity contacts = Robolectric.buildActivity(FriendsContactActivity.class, open).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.friends_contact_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals(friendNick, text(row, R.id.friends_contact_nick_name));
		assertEquals("W", text(row, R.id.sectionTextView));

		list.performItemClick(row, 0, 0);
		Intent profile = nextStarted(contacts, NewUserProfileActivity.class);
		assertEquals(friend, profile.getSerializableExtra(NewUserProfileActivity.PARAM));

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		contacts.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(0, list.getAdapter().getCount());
		waitFor("friendDel reached the stand-in", () -> !ask("friendGetList").contains(friendNick));
		login(friendPhone, "secret12");
		assertFalse(ask("friendGetList").contains(myNick));
	}
}

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.melraro.nb.data.Lang;
import cn.melraro.nb.data.User;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.http.RestClient;

import com.google.gson.Gson;

import java.net.ServerSocket;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The app talks to the server stand-in. Robolectric binds no service by itself: BaseActivity's
	 * bind gets MainService's binder.
	 */
	@Before
	public void setUp() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		RestClient.BASE_URL = StubServer.start(port);
		Application app = RuntimeEnvironment.getApplication();
		User.deleteUserInfo(app);
		MainService service = Robolectric.buildService(MainService.class).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				service.new LocalBinder());
	}

	/** The app's assets and resources are joined to it: Lang reads lang.json through the app. */
	@Test
	public void assetsAreReadThroughTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(1, Lang.getCode(app, "cn"));
		assertEquals("中文", Lang.getDes(app, "cn"));
	}

	@Test
	public void welcomeWithoutUserOpensGuide() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void guideLoginButtonOpensLogin() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		View login = guide.findViewById(R.id.guide_login_done);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void mainTabsShowForAStoredUser() {
		Application app = RuntimeEnvironment.getApplication();
		User user = new Gson().fromJson("{\"userName\":\"u1\",\"nickName\":\"邻居\",\"sex\":0}", User.class);
		User.updateCurrentUser(app, null, user);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(app, MainTabActivity.class).putExtra("tab", 3)).setup().get();
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.tab_bar);
		assertEquals(5, bar.getChildCount());
		assertEquals("消息", ((TextView) bar.getChildAt(3).findViewById(R.id.tab_name)).getText().toString());
		assertEquals(3, main.getCurrentTab());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tab_content) instanceof cn.melraro.nb.fragment.ChatListFragment);
	}
}

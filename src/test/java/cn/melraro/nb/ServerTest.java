package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.guard.service.MainService;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.manager.WXManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.io.IO;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Rooms;
import server.StubServer;

/**
 * The tests' host part: the server stand-in (started here, in-process, once) and prosody
 * (stubs/prosody/start.sh, run here too; it does nothing when prosody already runs; -Dnb.xmppPort
 * points the stand-in at another one), and each test started as a new app process would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static String base;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static int phones;

	@BeforeClass
	public static void startServers() throws Exception {
		if (base != null) {
			return;
		}
		if (System.getProperty("nb.xmppPort") == null) {
			assertEquals(0, new ProcessBuilder("stubs/prosody/start.sh").inheritIO().start().waitFor());
		}
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		base = StubServer.start(port);
		// The SMS the server prints goes to stdout and is kept here to be read back.
		StubServer.sms = new PrintStream(new TeeStream(System.out, printed), true, "UTF-8");
		long end = System.currentTimeMillis() + 10000;
		while (!Rooms.isServing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** Each test starts as a new app process would: no statics left from an earlier test. */
	@Before
	public void freshProcess() throws Exception {
		RestClient.BASE_URL = base;
		IO.UP_HOST = base + "/";
		Var.clear();
		setStatic(User.class, "currentUser", null);
		setStatic(ServiceManager.class, "instance", null);
		setStatic(WXManager.class, "wxFragment", null);
		setStatic(cn.melraro.nb.manager.ContentProductionManager.class, "instance", null);
		setStatic(cn.melraro.nb.imagechooser.utils.ConfigUtil.class, "instance", null);
		setStatic(RestClient.class, "client", new com.loopj.android.http.AsyncHttpClient());
		// Binding the keep-alive service hands over its binder, as on a device.
		Application app = RuntimeEnvironment.getApplication();
		MainService main = Robolectric.buildService(MainService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				main.onBind(new Intent()));
	}

	/** A phone number no user of this run has. */
	static synchronized String newPhone() {
		return String.format("137%08d", (System.currentTimeMillis() % 100000) * 1000 + ++phones % 1000);
	}

	/** The last verification code the stand-in sent by SMS. */
	static String lastCode() throws Exception {
		Matcher code = Pattern.compile("验证码是(\\d{6})").matcher(printed.toString("UTF-8"));
		String last = null;
		while (code.find()) {
			last = code.group(1);
		}
		assertNotNull("the code was printed", last);
		return last;
	}

	/** Registers phone on the stand-in (as on an earlier day, in 阳光小区, id 1). */
	static void register(String phone, String password) throws Exception {
		get(base + "/qinqin/verifyCodeGet?mobile=" + phone);
		String answer = new String(get(base + "/qinqin/regByMobile?mobile=" + phone + "&verifyCode=" + lastCode()
				+ "&password=" + password + "&schoolId=1&school=" + URLEncoder.encode("阳光小区", "UTF-8")), "UTF-8");
		assertTrue(answer, answer.contains("\"result\":1"));
	}

	/** Logs in through LoginActivity; answers the stored user and the main tabs' intent. */
	static Intent login(String phone, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_account, phone);
		text(login, R.id.login_password, password);
		login.findViewById(R.id.login_done).performClick();
		return nextStarted(login, MainTabActivity.class);
	}

	/** A user registered on the stand-in and logged in through the login screen. */
	static User loginNewUser() throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		login(phone, "secret12");
		return User.getCurrentUser(RuntimeEnvironment.getApplication());
	}

	/** Idles the main looper (where the HTTP answers land) until the condition holds. */
	static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(what + "; tips: " + ShadowToast.getTextOfLatestToast(), condition.call());
	}

	/** Idles the main looper for a second, time for an answer that must change nothing to land. */
	static void idleWhile() throws Exception {
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Whether the condition holds yet; a screen still filling in (no adapter yet, say) doesn't. */
	static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}

	/** Waits for the activity's next start. */
	static Intent nextStarted(Activity from, Class<?> expected) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(from.getClass().getSimpleName() + " started nothing; tips: " + ShadowToast.getTextOfLatestToast(),
				next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	static void text(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** A picture (a JPEG of one colour) in the app's cache, as the camera or the gallery hands it back. */
	static File picture(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** From now on, the URLs (with their queries) of the app's GET requests. */
	static List<String> recordGets() throws Exception {
		final List<String> urls = new CopyOnWriteArrayList<String>();
		setStatic(RestClient.class, "client", new AsyncHttpClient() {
			@Override
			public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
				urls.add(getUrlWithQueryString(url, params));
				super.get(context, url, params, handler);
			}
		});
		return urls;
	}

	static class TeeStream extends OutputStream {
		final OutputStream a, b;

		TeeStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws java.io.IOException {
			a.write(c);
			b.write(c);
		}
	}

	/** The device's location fix (what the location stand-in hands on). */
	static void locateAt(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(fix);
	}
}

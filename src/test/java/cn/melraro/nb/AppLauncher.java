package cn.melraro.nb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.melraro.nb.guard.service.MainService;

import cn.melraro.nb.http.RestClient;
import com.qiniu.io.IO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/**
 * The start: Robolectric is the app's host. Starts the server stand-in, boots the manifest's launcher
 * activity, follows each screen it opens and prints what each one shows. With launch.phone and
 * launch.password set, that user first registers on the stand-in and logs in through LoginActivity,
 * as on an earlier day, so the app starts with a stored user. Run by start.sh, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		RestClient.BASE_URL = StubServer.start(port);
		IO.UP_HOST = RestClient.BASE_URL + "/";
		// The host binds services: BaseActivity's bind gets MainService's binder.
		MainService service = Robolectric.buildService(MainService.class).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
				service.new LocalBinder());
		String phone = System.getProperty("launch.phone", "");
		if (!phone.isEmpty()) {
			String password = System.getProperty("launch.password", "");
			register(phone, password);
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			((EditText) login.findViewById(R.id.login_account)).setText(phone);
			((EditText) login.findViewById(R.id.login_password)).setText(password);
			login.findViewById(R.id.login_done).performClick();
			for (int i = 0; i < 500 && shadowOf(login).getNextStartedActivity() == null; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screen = 0; intent != null && screen < 10; screen++) {
			Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
			for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
			System.out.println("== " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	/** The user's registration on an earlier day, with the code the stand-in sends by SMS. */
	private static void register(String phone, String password) throws Exception {
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		StubServer.sms = new PrintStream(sms, true, "UTF-8");
		String base = RestClient.BASE_URL + "/qinqin/";
		read(base + "verifyCodeGet?mobile=" + phone);
		Matcher code = Pattern.compile("验证码是(\\d{6})").matcher(sms.toString("UTF-8"));
		if (code.find()) {
			System.out.println(read(base + "regByMobile?mobile=" + phone + "&verifyCode=" + code.group(1)
					+ "&password=" + password + "&schoolId=1&school=" + URLEncoder.encode("阳光小区", "UTF-8")));
		}
	}

	private static String read(String url) throws Exception {
		Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}

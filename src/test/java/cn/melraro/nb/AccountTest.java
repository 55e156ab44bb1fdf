package cn.melraro.nb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;


import cn.melraro.lib.chat.ChatService;
import cn.melraro.lib.chat.ServiceManager;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.fragment.GetPicNewFragment;
import cn.melraro.nb.guard.service.MainService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Rooms;

/**
 * Register and log in through the app's screens against the server stand-in (started here, in-process)
 * and prosody (stubs/prosody/start.sh, run here too; it does nothing when prosody already runs).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest extends ServerTest {
	static final String PHONE = "13912345678";
	static final String PASSWORD = "secret12";

	@Test
	public void a_mistakesAreCaughtOnEachScreen() {
		PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
		text(reg, R.id.register_phone_number, "1391234");
		reg.findViewById(R.id.register_done).performClick();
		assertEquals("请输入正确的手机号码", ((TextView) reg.findViewById(R.id.regisger_error_tips)).getText().toString());
		assertNull(shadowOf(reg).getNextStartedActivity());

		Var.put(Var.register.phone, PHONE);
		PhoneVerifyActivity verify = Robolectric.buildActivity(PhoneVerifyActivity.class).setup().get();
		text(verify, R.id.verify_number, "123456");
		text(verify, R.id.verify_password, "12345");
		shadowOf(verify).clickMenuItem(R.id.tk__location_right);
		assertEquals("密码至少6位", ((TextView) verify.findViewById(R.id.verify_tips)).getText().toString());

		UploadHeaderActivity head = Robolectric.buildActivity(UploadHeaderActivity.class).setup().get();
		text(head, R.id.head_nickname, "明");
		shadowOf(head).clickMenuItem(R.id.tk__location_right);
		assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(head).getNextStartedActivity());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_account, PHONE);
		text(login, R.id.login_password, "12345");
		login.findViewById(R.id.login_done).performClick();
		assertEquals("密码至少6位", ((TextView) login.findViewById(R.id.login_error_tips)).getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void b_registerWithPhoneNumber() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// What the screens before this one chose: the community and its details.
		School school = new School();
		school.setId(7);
		school.setName("阳光小区");
		Var.put(Var.register.school, school);
		Var.put(Var.register.career, "IT");
		Var.put(Var.register.doornum, "3-201");

		List<String> gets = recordGets();
		PhoneRegisterActivity reg = Robolectric.buildActivity(PhoneRegisterActivity.class).setup().get();
		text(reg, R.id.register_phone_number, PHONE);
		reg.findViewById(R.id.register_done).performClick();
		Intent next = nextStarted(reg, PhoneVerifyActivity.class);

		PhoneVerifyActivity verify = Robolectric.buildActivity(PhoneVerifyActivity.class, next).setup().get();
		text(verify, R.id.verify_number, lastCode());
		text(verify, R.id.verify_password, PASSWORD);
		shadowOf(verify).clickMenuItem(R.id.tk__location_right);
		next = nextStarted(verify, UploadHeaderActivity.class);
		assertTrue(User.getCurrentUser(app).getXmppAccount().endsWith("@localhost"));
		AccountJobsTest.assertPasswordsNotIn(gets, PASSWORD);

		UploadHeaderActivity head = Robolectric.buildActivity(UploadHeaderActivity.class, next).setup().get();
		text(head, R.id.head_nickname, "小明");
		head.findViewById(R.id.head_male_text).performClick();
		head.findViewById(R.id.head_astro_text).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birthday.updateDate(1995, 2, 8);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The avatar, as the crop screen hands it back.
		File picked = new File(app.getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		OutputStream out = new FileOutputStream(picked);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		GetPicNewFragment.imageUri = Uri.fromFile(picked);
		head.onActivityResult(3, Activity.RESULT_OK, null);
		shadowOf(head).clickMenuItem(R.id.tk__location_right);
		nextStarted(head, MainTabActivity.class);

		User user = User.getCurrentUser(app);
		assertEquals("小明", user.getNickName());
		assertEquals(User.MALE, user.getSex());
		assertEquals("1995-3-8", user.getBirthDay());
		byte[] avatar = Files.readAllBytes(new File(QFile.getPathByKey(user.getHeadPic(), true)).toPath());
		assertArrayEquals(avatar, get(base + "/" + user.getHeadPic() + "?imageView/2/w/100/h/100/q/70/format/jpg"));
	}

	@Test
	public void c_loginAsThatUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_account, PHONE);
		text(login, R.id.login_password, PASSWORD);
		login.findViewById(R.id.login_done).performClick();
		Intent main = nextStarted(login, MainTabActivity.class);
		User user = User.getCurrentUser(app);
		assertEquals("小明", user.getNickName());
		Robolectric.buildActivity(MainTabActivity.class, main).setup();

		// The chat connection, as the app's keep-alive service makes it.
		Robolectric.buildService(MainService.class).create().startCommand(0, 1);
		Intent chat = null;
		for (long end = System.currentTimeMillis() + 10000; chat == null && System.currentTimeMillis() < end; ) {
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				Thread.sleep(20);
			} else if (ChatService.class.getName().equals(started.getComponent().getClassName())) {
				chat = started;
			}
		}
		assertNotNull("the chat service was started", chat);
		ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, chat).create()
				.startCommand(0, 1);
		try {
			XMPPConnection connection = null;
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
				connection = ServiceManager.getXmppManager().getConnection();
				if (connection != null && connection.isAuthenticated()) {
					break;
				}
				Thread.sleep(50);
			}
			assertTrue("the app's XMPP session is authenticated", connection.isAuthenticated());
			assertEquals(user.getXmppAccount() + "/AndroidClient", connection.getUser());
			// prosody routes to that session: it answers a ping sent to its full JID.
			assertTrue(Rooms.ping(connection.getUser(), 5000));
			assertFalse(Rooms.ping(user.getXmppAccount() + "/elsewhere", 2000));
		} finally {
			service.destroy();
		}
	}
}

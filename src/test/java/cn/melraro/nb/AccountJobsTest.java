package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CategoryInWxActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquInWXActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.fragment.GetPicNewFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account jobs: the start's routes, password reset and change, log out, settings, verification, invite. */
public class AccountJobsTest extends ServerTest {

	@Test
	public void startRoutesOpenTheirScreensAndWelcomeFinishes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loginNewUser();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		splashNext(welcome, MainTabActivity.class);
		assertTrue("Back doesn't return to the splash", welcome.isFinishing());

		Config.getEditor(app, Config.SPNAME_BEFORE_REGIS).clear().commit(); // no favourite categories
		splashNext(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), CategoryInWxActivity.class);

		String phone = newPhone(); // signed up without a community
		get(base + "/qinqin/verifyCodeGet?mobile=" + phone);
		get(base + "/qinqin/regByMobile?mobile=" + phone + "&verifyCode=" + lastCode() + "&password=secret12");
		login(phone, "secret12");
		splashNext(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), PoiRegisterXiaoquInWXActivity.class);
	}

	@Test
	public void resetThePasswordByPhone() throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		List<String> gets = recordGets();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forget_password).performClick();
		Intent next = nextStarted(login, ForgetPasswordActivityv2.class);
		ForgetPasswordActivityv2 forget = Robolectric.buildActivity(ForgetPasswordActivityv2.class, next).setup().get();
		text(forget, R.id.login_account, phone);
		forget.findViewById(R.id.login_done).performClick();
		next = nextStarted(forget, PhoneVerifyActivity.class);
		PhoneVerifyActivity verify = Robolectric.buildActivity(PhoneVerifyActivity.class, next).setup().get();
		int sent = printed.toString("UTF-8").length();
		verify.findViewById(R.id.verify_done).performClick(); // 重新获取: a new code replaces the first
		idleUntil("a new code is sent", () -> printed.toString("UTF-8").substring(sent).matches("(?s).*验证码是\\d{6}.*"));
		text(verify, R.id.verify_number, lastCode());
		text(verify, R.id.verify_password, "newpass1");
		shadowOf(verify).clickMenuItem(R.id.tk__location_right);
		nextStarted(verify, MainTabActivity.class);

		assertLoginFails(phone, "secret12", "账号或密码错误");
		login(phone, "newpass1");
		// the passwords go in the requests' bodies, never in a URL
		assertPasswordsNotIn(gets, "secret12", "newpass1");

		// the login's reset sheet: its phone option asks for the code as a reset too
		LoginActivity.DialogFragment sheet = new LoginActivity.DialogFragment();
		sheet.show(login.getSupportFragmentManager(), "forget");
		ShadowLooper.idleMainLooper();
		sheet.getDialog().findViewById(R.id.album).performClick();
		PhoneRegisterActivity byPhone = Robolectric.buildActivity(PhoneRegisterActivity.class,
				nextStarted(login, PhoneRegisterActivity.class)).setup().get();
		text(byPhone, R.id.register_phone_number, phone);
		byPhone.findViewById(R.id.register_done).performClick();
		nextStarted(byPhone, PhoneVerifyActivity.class);
	}

	@Test
	public void changeThePasswordFromTheSettings() throws Exception {
		List<String> gets = recordGets();
		User user = loginNewUser();
		SysActivity sys = openSettings();
		sys.findViewById(R.id.modify_password).performClick();
		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class,
				nextStarted(sys, ModifyPasswordActivity.class)).setup().get();
		changePassword(modify, "secret12", "changed1", "changed1");
		idleUntil("the screen closes", () -> modify.isFinishing());
		login(user.getPhone(), "changed1");
		assertPasswordsNotIn(gets, "secret12", "changed1");
	}

	@Test
	public void logOutEndsOnTheGuide() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loginNewUser();
		String token = Config.getAccessToken(app);
		SysActivity sys = openSettings();
		sys.findViewById(R.id.sys_exit).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = nextStarted(sys, WelcomeActivity.class);
		assertNull(User.getCurrentUser(app));
		assertEquals("", app.getSharedPreferences("client_preferences", 0).getString("XMPP_USERNAME", null));
		assertTrue(new String(get(base + "/qinqin/friendGetList?access_token=" + token), "UTF-8").contains("请先登录"));
		splashNext(Robolectric.buildActivity(WelcomeActivity.class, next).setup().get(), GuideActivity.class);
	}

	@Test
	public void settingsRowsDoTheirThing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		loginNewUser();
		SysActivity sys = openSettings();
		sys.findViewById(R.id.message_setting).performClick();
		Preference pref = Robolectric.buildActivity(Preference.class, nextStarted(sys, Preference.class)).setup().get();
		((android.preference.CheckBoxPreference) pref.findPreference(Preference.preference_msg_notify)).setChecked(false);
		assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_msg_notify", true));

		sys.findViewById(R.id.update).performClick();
		idleUntil("the update check answers", () -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));
		sys.findViewById(R.id.welcom).performClick();
		nextStarted(sys, GuideActivity.class);
		sys.findViewById(R.id.beta).performClick();
		nextStarted(sys, BetaActivity.class);
		sys.findViewById(R.id.about).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(sys, AboutActivity.class)).setup().get();
		assertEquals("版本号：" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				((TextView) about.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void verifyMyIdentity() throws Exception {
		User user = loginNewUser();
		locateAt(39.99612, 116.47351);
		BeforeAuthedActivity authed = openIdentityVerification();
		// My community, searched by name once I am located, then picked from the list found.
		idleUntil("located", () -> authed.getmLocation() != null);
		authed.findViewById(R.id.xiaoqutxt).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.editText1)).setText("阳光");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the communities found", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择或新建小区", shadowOf(found).getTitle().toString());
		String picked = shadowOf(found).getItems()[0].toString();
		shadowOf(found).clickOnItem(0);
		assertEquals(picked, ((TextView) authed.findViewById(R.id.xiaoqutxt)).getText().toString());
		authed.findViewById(R.id.authpic).performClick();
		GetPicFragment.imageUri = Uri.fromFile(picture("auth.jpg", Color.BLUE));
		authed.onActivityResult(2, Activity.RESULT_OK, null);
		authed.findViewById(R.id.header).performClick();
		GetPicNewFragment.imageUri = Uri.fromFile(picture("head.jpg", Color.RED));
		authed.onActivityResult(3, Activity.RESULT_OK, null);
		idleUntil("both photos are uploaded", () -> "上传图片成功".equals(ShadowToast.getTextOfLatestToast())
				&& ShadowToast.shownToastCount() >= 2);

		authed.findViewById(R.id.hangye).performClick();
		EditIndustryActivity industry = Robolectric.buildActivity(EditIndustryActivity.class,
				nextStarted(authed, EditIndustryActivity.class)).setup().get();
		android.widget.ListView list = (android.widget.ListView) industry.findViewById(R.id.listView1);
		shadowOf(list).performItemClick(1);
		text(industry, R.id.editText2, "工程师");
		shadowOf(industry).clickMenuItem(R.id.tk__right);
		authed.onResume(); // back from the editor, which kept its values in Var
		String career = Var.get(Var.register.career).toString();
		shadowOf(authed).clickMenuItem(R.id.tk__right);
		idleUntil("the server kept them", () -> userGet(user).contains("\"work\":\"工程师\""));
		String stored = userGet(user);
		assertTrue(stored, stored.contains("\"careeName\":\"" + career + "\"") && stored.contains("\"authPhoto\":\"")
				&& stored.contains("\"headPic\":\""));
	}

	@Test
	public void verifyThatILiveHere() throws Exception {
		User me = loginNewUser();
		SchoolVerifyActivity verify = openCommunityVerification(me);
		verify.findViewById(R.id.verify_done).performClick();
		GetPicFragment.imageUri = Uri.fromFile(picture("papers.jpg", Color.GREEN));
		verify.onActivityResult(2, Activity.RESULT_OK, null);
		TextView tips = (TextView) verify.findViewById(R.id.verify_tips);
		idleUntil("the papers are sent", () -> tips.getText().toString().equals("你提供的证件已提交审核，请点继续"));
		assertTrue(userGet(me).contains("\"authPhoto\":\""));
		shadowOf(verify).clickMenuItem(R.id.tk__right);
		assertTrue(verify.isFinishing());
	}

	@Test
	public void verifyThatILiveHereWithACroppedPhoto() throws Exception {
		User me = loginNewUser();
		SchoolVerifyActivity verify = openCommunityVerification(me);
		Uri shot = Uri.fromFile(picture("papers.jpg", Color.GREEN));
		GetPicFragment.imageUri = shot; // where the camera wrote
		verify.onActivityResult(1, Activity.RESULT_OK, null);
		Intent crop = nextStarted(verify, CropPhotoActivity.class);
		assertEquals(shot, crop.getData());
		Files.copy(new File(shot.getPath()).toPath(), new File(((Uri) crop.getParcelableExtra("out")).getPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING); // the crop's square
		verify.onActivityResult(3, Activity.RESULT_OK, null);
		TextView tips = (TextView) verify.findViewById(R.id.verify_tips);
		idleUntil("the cropped papers are sent", () -> tips.getText().toString().equals("你提供的证件已提交审核，请点继续"));
		assertTrue(userGet(me).contains("\"authPhoto\":\""));
	}

	@Test
	public void inviteANeighbour() throws Exception {
		User inviter = loginNewUser();
		User me = loginNewUser();
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		text(invite, R.id.invite_talker_number, inviter.getNumberAccount());
		invite.findViewById(R.id.invite_code_done).performClick();
		idleUntil("the inviter is looked up", () -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the invite is recorded", () -> !invite.findViewById(R.id.invite_code_panel).isShown());
		assertEquals(inviter.getUserName(), server.Accounts.inviters.get(me.getUserName()));

		invite.findViewById(R.id.invite_message_panel).performClick();
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").length() > 0);
	}

	@Test
	public void theChecksOfTheseScreens() throws Exception {
		User me = loginNewUser();
		ForgetPasswordActivityv2 forget = Robolectric.buildActivity(ForgetPasswordActivityv2.class).setup().get();
		text(forget, R.id.login_account, "1234");
		forget.findViewById(R.id.login_done).performClick();
		assertEquals(forget.getString(R.string.email_error), tips(forget, R.id.login_error_tips));
		Var.put(Var.login.forgetpassword, true);
		Var.put(Var.register.phone, me.getPhone());
		PhoneVerifyActivity verify = Robolectric.buildActivity(PhoneVerifyActivity.class).setup().get();
		text(verify, R.id.verify_password, "secret34");
		shadowOf(verify).clickMenuItem(R.id.tk__location_right);
		assertEquals("请输入验证码", tips(verify, R.id.verify_tips));
		text(verify, R.id.verify_number, "123456");
		text(verify, R.id.verify_password, "12345");
		shadowOf(verify).clickMenuItem(R.id.tk__location_right);
		assertEquals(verify.getString(R.string.password_error), tips(verify, R.id.verify_tips));

		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		changePassword(modify, "secret12", "short", "short");
		assertEquals(modify.getString(R.string.password_error), tips(modify, R.id.password_error_tips));
		changePassword(modify, "secret12", "changed1", "changed2");
		assertEquals(modify.getString(R.string.confirm_error), tips(modify, R.id.password_error_tips));
		changePassword(modify, "wrongold", "changed1", "changed1");
		idleUntil("the server answers", () -> "原密码错误".equals(tips(modify, R.id.password_error_tips)));

		BeforeAuthedActivity authed = Robolectric.buildActivity(BeforeAuthedActivity.class).setup().get();
		shadowOf(authed).clickMenuItem(R.id.tk__right);
		assertEquals("认证单据不能为空", ShadowToast.getTextOfLatestToast());
		me = User.getCurrentUser(authed);
		me.setAuthPhoto("a.jpg");
		User.updateCurrentUser(authed, null, me);
		authed = Robolectric.buildActivity(BeforeAuthedActivity.class).setup().get();
		shadowOf(authed).clickMenuItem(R.id.tk__right);
		assertEquals("头像不能不能为空", ShadowToast.getTextOfLatestToast());
		me.setHeadPic("h.jpg");
		User.updateCurrentUser(authed, null, me);
		authed = Robolectric.buildActivity(BeforeAuthedActivity.class).setup().get();
		shadowOf(authed).clickMenuItem(R.id.tk__right);
		assertEquals("请输入您的职业", ShadowToast.getTextOfLatestToast());
		Var.put(Var.register.work, "工程师");
		shadowOf(authed).clickMenuItem(R.id.tk__right);
		assertEquals("请选择您的行业", ShadowToast.getTextOfLatestToast());

		SchoolVerifyActivity school = Robolectric.buildActivity(SchoolVerifyActivity.class,
				new Intent().putExtra("need_return", true)).setup().get();
		shadowOf(school).clickMenuItem(R.id.tk__right);
		assertEquals("请上传证件照片", ShadowToast.getTextOfLatestToast());
		assertTrue(!school.isFinishing());

		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		invite.findViewById(R.id.invite_code_done).performClick();
		assertEquals("请输入邻宝号", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		text(invite, R.id.invite_talker_number, me.getNumberAccount());
		invite.findViewById(R.id.invite_code_done).performClick();
		assertEquals("不能填写自己的邻宝号", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** The Me tab's settings row. */
	static SysActivity openSettings() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("tab", 4)).setup().get();
		main.findViewById(R.id.sysset).performClick();
		return Robolectric.buildActivity(SysActivity.class, nextStarted(main, SysActivity.class)).setup().get();
	}

	/** The discover tab's neighbours entry, for a user not yet verified: the prompt, then its button. */
	static BeforeAuthedActivity openIdentityVerification() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent().putExtra("tab", 1)).setup().get();
		main.findViewById(R.id.neighbors).performClick();
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, nextStarted(main, FlashActivity.class))
				.setup().get();
		flash.findViewById(R.id.button2).performClick();
		return Robolectric.buildActivity(BeforeAuthedActivity.class, nextStarted(flash, BeforeAuthedActivity.class))
				.setup().get();
	}

	/** Another user's verification badge (VerifyInfoActivity), then its button. */
	static SchoolVerifyActivity openCommunityVerification(User me) throws Exception {
		User other = new com.google.gson.Gson().fromJson("{\"userName\":\"u1\",\"school\":\"阳光小区\"}", User.class);
		VerifyInfoActivity info = Robolectric.buildActivity(VerifyInfoActivity.class,
				new Intent().putExtra(VerifyInfoActivity.PARAM, other)).setup().get();
		info.findViewById(R.id.verify_done).performClick();
		return Robolectric.buildActivity(SchoolVerifyActivity.class, nextStarted(info, SchoolVerifyActivity.class))
				.setup().get();
	}

	static void changePassword(ModifyPasswordActivity modify, String old, String now, String confirm) {
		text(modify, R.id.old_password, old);
		text(modify, R.id.new_password, now);
		text(modify, R.id.new_password_confirm, confirm);
		shadowOf(modify).clickMenuItem(R.id.tk__right);
	}

	/** Runs the splash's delayed start; it opens the expected screen. */
	static void splashNext(WelcomeActivity welcome, Class<?> expected) throws Exception {
		for (int i = 0; i < 100 && shadowOf(welcome).peekNextStartedActivity() == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		nextStarted(welcome, expected);
	}

	static void assertLoginFails(String phone, String password, String tip) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		text(login, R.id.login_account, phone);
		text(login, R.id.login_password, password);
		login.findViewById(R.id.login_done).performClick();
		idleUntil("the login is refused", () -> tip.equals(tips(login, R.id.login_error_tips)));
	}

	static void assertPasswordsNotIn(List<String> urls, String... passwords) {
		for (String url : urls) {
			for (String password : passwords) {
				assertTrue(url, !url.contains(password));
			}
		}
	}

	static String tips(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String userGet(User user) throws Exception {
		return new String(get(base + "/qinqin/userGet?userName=" + user.getUserName()), "UTF-8");
	}
}

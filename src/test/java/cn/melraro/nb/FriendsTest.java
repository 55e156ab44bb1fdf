package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Friend;
import cn.melraro.nb.data.QFile;
import cn.melraro.nb.data.User;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.imagechooser.ui.ImageBrowseActivity;
import cn.melraro.nb.imagechooser.ui.QLImageListActivity;
import cn.melraro.nb.imagechooser.utils.Util;
import com.qiniu.auth.JSONObjectRet;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Friends, requests, finding users, contacts, profiles, editing mine and the Me tab, on the stand-in. */
public class FriendsTest extends ServerTest {
	static int nicks;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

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
				+ Config.getAccessToken(app())), "UTF-8");
	}

	/** The user with this phone, as userGet answers it to the logged-in user. */
	static Api.userGet profile(String phone) throws Exception {
		return Api.userGet_api(app(), ask("userGet?phoneAndAccount=" + phone));
	}

	/** A friend request from one user to another (accepting one the other made), as the asker's app sends it. */
	static void request(String fromPhone, String toPhone, String words) throws Exception {
		String to = profile(toPhone).user.getUserName();
		login(fromPhone, "secret12");
		ask("friendAddByCommon?userName=" + to + "&verifyContent=" + URLEncoder.encode(words, "UTF-8"));
	}

	/** Runs the main looper, its delayed posts too, until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!holds(condition) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(what + "; tips: " + ShadowToast.getTextOfLatestToast(), condition.call());
	}

	/** The Me tab of the main tabs, filled from userGet. */
	static MainTabActivity meTab(final String nick) throws Exception {
		final MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class,
				new Intent(app(), MainTabActivity.class).putExtra("tab", 4)).setup().get();
		waitFor("the Me tab shows " + nick, () -> main.findViewById(R.id.name) != null
				&& nick.equals(text(main, R.id.name)));
		return main;
	}

	/** The screen from started last, built with the intent it was started with. */
	static <T extends Activity> T opened(Activity from, Class<T> screen) throws Exception {
		return Robolectric.buildActivity(screen, nextStarted(from, screen)).setup().get();
	}

	/** The profile screen of this user, as a row anywhere opens it. */
	static NewUserProfileActivity profilePage(User user) {
		return Robolectric.buildActivity(NewUserProfileActivity.class,
				new Intent(app(), NewUserProfileActivity.class).putExtra(NewUserProfileActivity.PARAM, user)).setup().get();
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
		request(myPhone, friendPhone, "");
		request(friendPhone, myPhone, "");
		String otherNick = nick("赵");
		String otherPhone = newUser(otherNick);
		User other = profile(otherPhone).user;
		request(myPhone, otherPhone, "");
		request(otherPhone, myPhone, "");
		// My friends come with the login (friendGetList).
		login(myPhone, "secret12");

		MainTabActivity main = meTab(myNick);
		main.findViewById(R.id.friends_my).performClick();
		Intent open = nextStarted(main, FriendsContactActivity.class);
		FriendsContactActivity contacts = Robolectric.buildActivity(FriendsContactActivity.class, open).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.friends_contact_list);
		assertEquals(2, list.getAdapter().getCount());
		// The search's row opens and deletes the friend found, not the list's first.
		text(contacts, R.id.friends_contact_search_edit, "z");
		waitFor("one friend found", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals(other, nextStarted(contacts, NewUserProfileActivity.class)
				.getSerializableExtra(NewUserProfileActivity.PARAM));
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		contacts.onContextItemSelected(new RoboMenuItem(0));
		waitFor("friendDel reached the stand-in", () -> !ask("friendGetList").contains(otherNick));
		assertTrue(ask("friendGetList").contains(friendNick));
		text(contacts, R.id.friends_contact_search_edit, "");
		waitFor("the whole list again", () -> friendNick.equals(text(row(list, 0), R.id.friends_contact_nick_name)));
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

	@Test
	public void newFriendRequestAccepted() throws Exception {
		String askerNick = nick("张");
		String askerPhone = newUser(askerNick);
		String myNick = nick("赵");
		String myPhone = newUser(myNick);
		request(askerPhone, myPhone, "我是楼上的");
		login(myPhone, "secret12");

		MainTabActivity main = meTab(myNick);
		main.findViewById(R.id.friends_new).performClick();
		NewFriendsActivity requests = opened(main, NewFriendsActivity.class);
		ListView list = (ListView) requests.findViewById(R.id.new_friends_list);
		waitFor("the request is listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = row(list, 0);
		assertEquals(askerNick, text(row, R.id.new_friends_nickname));
		assertEquals("我是楼上的", text(row, R.id.new_friends_content));
		assertEquals("通过个人主页添加", text(row, R.id.new_friend_des));
		Button accept = (Button) row.findViewById(R.id.new_friend_add);
		assertEquals("通过验证", accept.getText().toString());
		accept.performClick();
		assertEquals("已添加", accept.getText().toString());
		waitFor("friendUpdateStatus made us friends", () -> ask("friendGetList").contains(askerNick));
		assertEquals(askerNick, Friend.getMyFriends(app()).get(0).getUser().getNickName());
		login(askerPhone, "secret12");
		assertTrue(ask("friendGetList").contains(myNick));
	}

	@Test
	public void findByAccountAndByNickname() throws Exception {
		String tag = nick("");
		String onePhone = newUser("林" + tag + "甲");
		newUser("林" + tag + "乙");
		String myNick = nick("孙");
		newUser(myNick);

		MainTabActivity main = meTab(myNick);
		main.findViewById(R.id.friends_find).performClick();
		FindFriendActivity find = opened(main, FindFriendActivity.class);
		text(find, R.id.find_friends_name, onePhone);
		find.findViewById(R.id.right_button1).performClick();
		Intent profile = nextStarted(find, NewUserProfileActivity.class);
		assertEquals("林" + tag + "甲", ((User) profile.getSerializableExtra(NewUserProfileActivity.PARAM)).getNickName());

		text(find, R.id.find_friends_name, "林" + tag);
		find.findViewById(R.id.right_button1).performClick();
		Intent found = nextStarted(find, FindListActivity.class);
		FindListActivity list = Robolectric.buildActivity(FindListActivity.class, found).setup().get();
		ListAdapter rows = ((android.widget.HeaderViewListAdapter) ((ListView) list.findViewById(R.id.listView1))
				.getAdapter()).getWrappedAdapter();
		assertEquals(2, rows.getCount());
		String names = text(rows.getView(0, null, null), R.id.tv_nickname) + text(rows.getView(1, null, null), R.id.tv_nickname);
		assertTrue(names, names.contains("林" + tag + "甲") && names.contains("林" + tag + "乙"));
	}

	@Test
	public void profileAddsFriendAndReports() throws Exception {
		String otherNick = nick("周");
		String otherPhone = newUser(otherNick);
		String myNick = nick("吴");
		String myPhone = newUser(myNick);
		User other = profile(otherPhone).user;

		NewUserProfileActivity page = profilePage(other);
		Button add = (Button) page.findViewById(R.id.profile_add_friends_add_friends);
		waitFor("userGet filled the profile", () -> otherNick.equals(text(page, R.id.name))
				&& "加好友".equals(add.getText().toString()));
		add.performClick();
		AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) verify.findViewById(R.id.username_edit)).setText("你好，我是邻居");
		verify.findViewById(R.id.commit).performClick();
		waitFor("the request was sent", () -> profile(otherPhone).friendStatus == 3);
		Button again = (Button) profilePage(other).findViewById(R.id.profile_add_friends_add_friends);
		waitFor("the profile waits for the answer", () -> "等待验证".equals(again.getText().toString()));
		assertFalse(again.isEnabled());

		page.findViewById(R.id.profile_add_friends_jubao).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the report was taken", () -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

		// Once verified (the stand-in's review passes the identity photo sent), the chat opens.
		ask("updateUserInfo?authPhoto=id.jpg");
		login(myPhone, "secret12");
		NewUserProfileActivity verified = profilePage(other);
		waitFor("the profile is filled", () -> otherNick.equals(text(verified, R.id.name)));
		verified.findViewById(R.id.profile_add_friends).performClick();
		Intent chat = nextStarted(verified, ChatUiActivity.class);
		assertEquals(other.getUserName(), ((User) chat.getSerializableExtra("用户参数")).getUserName());

		login(otherPhone, "secret12");
		String asked = ask("friendGetNewList");
		assertTrue(asked, asked.contains("你好，我是邻居") && asked.contains(myNick));
	}

	@Test
	public void theMeTabShowsMeAndOpensEachScreen() throws Exception {
		String myNick = nick("郑");
		String phone = newUser(myNick);
		MainTabActivity main = meTab(myNick);
		assertEquals("邻宝号：" + profile(phone).user.getNumberAccount(), text(main, R.id.tuokehao));
		assertEquals("我的技能：0", text(main, R.id.centerdes));
		assertEquals("我的提问：0", text(main, R.id.centerdesquestion));
		Object[][] rows = { { R.id.userinfo, EditProfileActivity.class }, { R.id.friends_my, FriendsContactActivity.class },
				{ R.id.friends_new, NewFriendsActivity.class }, { R.id.friends_find, FindFriendActivity.class },
				{ R.id.myfavatoe, MyFavActivity.class }, { R.id.myquestionorrequest, AboutHelpActivity.class },
				{ R.id.myskillorrequest, AboutSkillActivity.class }, { R.id.myyaoqing, ActFlashPlay.class },
				{ R.id.sysset, SysActivity.class } };
		for (Object[] row : rows) {
			main.findViewById((Integer) row[0]).performClick();
			nextStarted(main, (Class<?>) row[1]);
		}
	}

	@Test
	public void myProfilePhotoAddedAndDeleted() throws Exception {
		String myNick = nick("陈");
		String phone = newUser(myNick);
		NewUserProfileActivity page = profilePage(User.getCurrentUser(app()));
		LinearLayout strip = (LinearLayout) page.findViewById(R.id.linearlayout1);
		waitFor("my profile with its add tile", () -> myNick.equals(text(page, R.id.name)) && strip.getChildCount() == 1);
		strip.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment getPic = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("getpic");
		getPic.getDialog().findViewById(R.id.getpic_take).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(picture(Color.BLUE).toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor("the photo was uploaded and added", () -> "照片已添加".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, profile(phone).user.getPhotos().size());
		String key = profile(phone).user.getPhotos().get(0).getPhotoName();
		assertTrue(key, get(base + "/" + key).length > 0);
		assertEquals(2, strip.getChildCount());

		strip.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the photo was deleted", () -> profile(phone).user.getPhotos().isEmpty()
				&& "照片已删除".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, strip.getChildCount());
	}

	@Test
	public void editMyProfile() throws Exception {
		String phone = newUser(nick("黄"));
		String newNick = nick("何");
		MainTabActivity main = meTab(profile(phone).user.getNickName());
		main.findViewById(R.id.userinfo).performClick();
		ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class,
				nextStarted(main, EditProfileActivity.class)).setup();
		EditProfileActivity edit = screen.get();

		edit.findViewById(R.id.nickname).performClick();
		answer(edit, EditNickActivity.class, R.id.et_mblog, newNick);
		edit.findViewById(R.id.introduce).performClick();
		answer(edit, InputActivity.class, R.id.et_mblog, "住在三号楼，喜欢养花");

		edit.findViewById(R.id.zhiye_xiaoqu).performClick();
		EditIndustryActivity industry = opened(edit, EditIndustryActivity.class);
		ListView careers = (ListView) industry.findViewById(R.id.listView1);
		String career = (String) careers.getAdapter().getItem(0);
		careers.performItemClick(row(careers, 0), 0, 0);
		text(industry, R.id.editText2, "花艺师");
		shadowOf(industry).clickMenuItem(R.id.tk__right);
		assertTrue(industry.isFinishing());

		// Job code 0, a new user's: the school screen opens with my community typed and no subjects.
		edit.findViewById(R.id.zhiye).performClick();
		SchoolActivity school = opened(edit, SchoolActivity.class);
		assertEquals("阳光小区", text(school, R.id.school_name));
		assertFalse(school.findViewById(R.id.school_subject).isEnabled());

		edit.findViewById(R.id.cardbg).performClick();
		CoverActivity covers = opened(edit, CoverActivity.class);
		covers.findViewById(R.id.cart_item_image).performClick();
		assertTrue(covers.isFinishing());
		String cover = Config.getSharedPreferences(app(), null).getString("COVER", "");

		edit.findViewById(R.id.homedown).performClick();
		UpdateHomeLandActivity home = opened(edit, UpdateHomeLandActivity.class);
		for (int spinner : new int[] { R.id.spprovince, R.id.spcity, R.id.sparea }) {
			((Spinner) home.findViewById(spinner)).setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		home.findViewById(R.id.button1).performClick();
		waitFor("UpdateHomeLandLogined saved the hometown", () -> home.isFinishing());

		// The avatar: picked from the gallery, cropped, uploaded.
		edit.findViewById(R.id.avatar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment getPic = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("getpic");
		getPic.getDialog().findViewById(R.id.album).performClick();
		ShadowActivity.IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
		shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.GREEN))));
		answer(edit, CropPhotoActivity.class, 0, null);
		screen.pause().resume();
		waitFor("the avatar was uploaded", () -> edit.findViewById(R.id.progressBar2).getVisibility() == View.GONE);

		assertEquals(3, text(edit, R.id.homedowncontent).split("   ").length);
		shadowOf(edit).clickMenuItem(R.id.tk__right);
		waitFor("updateUserInfo saved and closed", () -> edit.isFinishing());
		User saved = profile(phone).user;
		assertEquals(newNick, saved.getNickName());
		assertEquals("住在三号楼，喜欢养花", saved.getResume());
		assertEquals(career, saved.getCareeName());
		assertEquals("花艺师", saved.getWork());
		assertEquals(cover, saved.getBgImage());
		assertFalse(saved.getHome_area().isEmpty());
		assertTrue(get(base + "/" + saved.getHeadPic()).length > 0);
		meTab(newNick);
	}

	@Test
	public void friendsFromMyContacts() throws Exception {
		String friendNick = nick("冯");
		String friendPhone = newUser(friendNick);
		String myNick = nick("蒋");
		newUser(myNick);
		Device.phoneBook = new String[][] { { "冯姐", friendPhone }, { "老同学", "13000000000" } };
		Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);

		MainTabActivity main = meTab(myNick);
		main.findViewById(R.id.friends_my).performClick();
		FriendsContactActivity friends = opened(main, FriendsContactActivity.class);
		friends.findViewById(R.id.contacts).performClick();
		ContactsActivity contacts = opened(friends, ContactsActivity.class);
		ExpandableListView list = (ExpandableListView) contacts.findViewById(R.id.listview_contact);
		waitFor("the registered contacts are listed", () -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter found = list.getExpandableListAdapter();
		assertEquals("1位好友可添加", found.getGroup(0));
		View row = found.getChildView(0, 0, false, null, list);
		assertEquals(friendNick, text(row, R.id.tv_name1));
		assertEquals("通讯录好友：冯姐", text(row, R.id.tv_name2));
		Button add = (Button) row.findViewById(R.id.btn_operate);
		assertEquals("加为好友", add.getText().toString());
		add.performClick();
		waitFor("friendAddByCommon asked", () -> "等待验证".equals(text(found.getChildView(0, 0, false, null, list),
				R.id.btn_operate)));

		login(friendPhone, "secret12");
		String asked = ask("friendGetNewList");
		assertTrue(asked, asked.contains(myNick) && asked.contains("\"source\":2"));
	}

	/** The device's phone book and gallery, as the contacts and media providers answer the app. */
	public static class Device extends ContentProvider {
		static String[][] phoneBook = {};
		static String[] pictures = {};
		static File saved;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			boolean contacts = uri.getAuthority().equals(ContactsContract.AUTHORITY);
			for (int i = 0; i < (contacts ? phoneBook.length : pictures.length); i++) {
				cursor.addRow(contacts ? new Object[] { phoneBook[i][0], phoneBook[i][1], 0, i + 1 }
						: new Object[] { pictures[i] });
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "1");
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			saved = new File(getContext().getCacheDir(), "gallery.jpg");
			return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void checksOfTheseScreens() throws Exception {
		String otherNick = nick("曹");
		String otherPhone = newUser(otherNick);
		newUser(nick("许"));

		FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
		text(find, R.id.find_friends_name, "查无" + otherNick + "的人");
		find.findViewById(R.id.right_button1).performClick();
		waitFor("nobody found", () -> "查无此人，请检查后重新查找".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(find).getNextStartedActivity());

		Robolectric.buildActivity(ContactsActivity.class).setup();
		waitFor("no contact is registered", () -> "未找到通讯录好友".equals(ShadowToast.getTextOfLatestToast()));

		NewUserProfileActivity page = profilePage(profile(otherPhone).user);
		waitFor("the profile is filled", () -> otherNick.equals(text(page, R.id.name)));
		page.findViewById(R.id.profile_add_friends).performClick();
		assertEquals("你还没通过校园身份认证，请先认证",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(page).getNextStartedActivity());

		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		edit.findViewById(R.id.state).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("放弃更改？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void picturesOfAProfileViewedAndSaved() throws Exception {
		String otherNick = nick("彭");
		String otherPhone = newUser(otherNick);
		AtomicBoolean uploaded = new AtomicBoolean();
		String key = RestClient.uploadFile(app(), picture(Color.RED).getPath(), new JSONObjectRet() {
			public void onSuccess(JSONObject obj) {
				uploaded.set(true);
			}

			public void onFailure(Exception ex) {
			}
		});
		waitFor("the picture reached the photo host", () -> uploaded.get());
		ask("photoAdd?photoName=" + key);
		ask("updateUserInfo?headPic=" + key);
		newUser(nick("韩"));

		NewUserProfileActivity page = profilePage(profile(otherPhone).user);
		LinearLayout strip = (LinearLayout) page.findViewById(R.id.linearlayout1);
		waitFor("the profile shows its photo", () -> otherNick.equals(text(page, R.id.name)) && strip.getChildCount() == 1);
		strip.getChildAt(0).performClick();
		PhotosActivity photos = opened(page, PhotosActivity.class);
		ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		waitFor("the photo is shown", () -> photos.findViewById(R.id.progressBar1).getVisibility() == View.GONE
				&& ((ImageView) pager.getChildAt(0)).getDrawable() != null);

		page.findViewById(R.id.avatar).performClick();
		Intent open = nextStarted(page, ImageViewActivity.class);
		assertEquals(key, open.getStringExtra(ImageViewActivity.KEY));
		ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
		waitFor("the picture is downloaded", () -> viewer.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
		viewer.getSupportActionBar().getCustomView().findViewById(R.id.title_area_right).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片保存在:content://media/"));
		assertTrue(Device.saved.length() > 0);
	}

	@Test
	public void aPickedPictureShownAndRemoved() throws Exception {
		newUser(nick("秦"));
		String key = "picked" + nick("") + ".jpg";
		Files.copy(picture(Color.YELLOW).toPath(), new File(QFile.getPathByKey(key, true)).toPath());
		AddPicBrowserUI browser = Robolectric.buildActivity(AddPicBrowserUI.class,
				new Intent(app(), AddPicBrowserUI.class).putExtra(AddPicBrowserUI.KEY, key)).setup().get();
		assertNotNull(((ImageView) browser.findViewById(R.id.snoop)).getDrawable());
		browser.findViewById(R.id.right_button).performClick();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(AddPicBrowserUI.DELETE, shadowOf(browser).getResultIntent().getIntExtra(AddPicBrowserUI.OPERATION, 0));
	}

	@Test
	public void picturesPickedFromTheDevice() throws Exception {
		newUser(nick("蔡"));
		File camera = new File(app().getCacheDir(), "DCIM");
		File downloads = new File(app().getCacheDir(), "Download");
		camera.mkdirs();
		downloads.mkdirs();
		File[] files = { new File(camera, "b.jpg"), new File(camera, "a.jpg"), new File(downloads, "c.jpg") };
		Device.pictures = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			Files.copy(picture(Color.rgb(i * 80, 0, 0)).toPath(), files[i].toPath());
			Device.pictures[i] = files[i].getPath();
		}
		Robolectric.setupContentProvider(Device.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ActivityController<QLImageListActivity> screen = Robolectric.buildActivity(QLImageListActivity.class).setup();
		QLImageListActivity chooser = screen.get();
		GridView images = (GridView) chooser.findViewById(R.id.images_gv);
		waitFor("the device's pictures are listed", () -> images.getAdapter() != null);
		assertEquals("DCIM", text(chooser, R.id.button1));
		assertEquals(2, ((GridView) chooser.findViewById(R.id.images_gv_0)).getAdapter().getCount());
		int first = 0;
		while (QLImageListActivity.MENU_MAP.containsKey(images.getAdapter().getItem(first))) {
			first++;
		}
		assertEquals(files[0].getPath(), images.getAdapter().getItem(first));
		assertEquals(first + 2, images.getAdapter().getCount());

		View cell = images.getAdapter().getView(first, null, images);
		images.performItemClick(cell, first, 0);
		ImageBrowseActivity browse = opened(chooser, ImageBrowseActivity.class);
		assertEquals((first + 1) + "/" + (first + 2), text(browse, R.id.imagebrowse_index));
		((ViewPager) browse.findViewById(R.id.imagebrowse_pager)).setCurrentItem(first + 1);
		assertEquals((first + 2) + "/" + (first + 2), text(browse, R.id.imagebrowse_index));

		cell.findViewById(R.id.list_item_cb_click_area).performClick();
		assertTrue(chooser.isFinishing());
		screen.pause();
		assertEquals(files[0].getPath(), Util.getSeletedImages(app()).get(0));
	}

	/** Starts for a result what from started last, types text into the field (if any), takes its answer back. */
	static void answer(BaseActivity from, Class<? extends Activity> screen, int field, String text) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, asked.intent).setup().get();
		if (field != 0) {
			((EditText) a.findViewById(field)).setText(text);
			shadowOf(a).clickMenuItem(R.id.tk__right);
		} else {
			a.findViewById(R.id.crop_ok).performClick();
		}
		assertTrue(a.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	/** A picture in the app's cache, as a picker hands it back. */
	static File picture(int color) throws Exception {
		return picture("picked" + color + ".jpg", color);
	}
}

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.lib.view.XListView;
import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Skill;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.SkillDetailFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.push.HttpMessage;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The skill jobs: publish, edit and delete, lists, detail with comments and replies, visitors, card, home. */
public class SkillsTest extends ServerTest {
	static final String DESC = "二十年修车经验，山地车公路车都能修，周末在家";
	static final String COMMENT = "我的山地车变速不太灵，能帮忙看看吗";
	static final String REPLY = "可以，周末来吧";

	@Test
	public void publishSkillWithPicture() throws Exception {
		User me = loginNewUser();
		AboutSkillActivity about = Robolectric.buildActivity(AboutSkillActivity.class).setup().get();
		about.findViewById(R.id.button1).performClick();
		AddSkillActivity add = Robolectric.buildActivity(AddSkillActivity.class, nextStarted(about, AddSkillActivity.class))
				.setup().get();
		text(add, R.id.name, "修自行车");
		text(add, R.id.et_mblog, DESC);
		add.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(picture()));
		add.findViewById(R.id.right_button).performClick();
		Intent next = nextStarted(add, MySkillsActivity.class);
		String stored = ask("skillGetList", "userName=" + me.getUserName());
		assertTrue(stored, stored.contains("\"skillName\":\"修自行车\"") && stored.contains(DESC));
		assertFalse(stored, stored.contains("\"skillImage\":\"\""));

		assertEquals(null, shadowOf(add).getDialogById(1)); // the upload's progress is gone

		final MySkillsActivity mine = Robolectric.buildActivity(MySkillsActivity.class, next).setup().get();
		assertEquals("我的技能", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		idleUntil("my skills list the new one", shows(mine, "修自行车"));

		// with no connection, a publish and a pull on my skills both end, with the progress down
		RestClient.BASE_URL = "http://127.0.0.1:9";
		AddSkillActivity failing = Robolectric.buildActivity(AddSkillActivity.class).setup().get();
		text(failing, R.id.name, "修电动车");
		text(failing, R.id.et_mblog, DESC);
		failing.findViewById(R.id.right_button).performClick();
		idleUntil("the failure is told", () -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(failing).getDialogById(1));
		XListView list = (XListView) mine.findViewById(R.id.listView1);
		Field pulling = XListView.class.getDeclaredField("mPullRefreshing");
		pulling.setAccessible(true);
		pulling.setBoolean(list, true); // a pull past the header, which starts the refresh
		mine.onRefresh();
		idleUntil("the pull ends", () -> !pulling.getBoolean(list));
	}

	@Test
	public void editAndDeleteSkill() throws Exception {
		loginUser(1);
		// The profile editor's skill tiles: add one through AddSkill, open it filled, save a new name, delete it.
		EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		final LinearLayout tiles = (LinearLayout) editor.findViewById(R.id.linearlayout1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		idleUntil("the plus tile", () -> tiles.getChildCount() > 0);
		tiles.getChildAt(tiles.getChildCount() - 1).performClick();
		final AddSkill add = Robolectric.buildActivity(AddSkill.class, nextStarted(editor, AddSkill.class)).setup().get();
		text(add, R.id.name, "修自行车");
		text(add, R.id.et_mblog, DESC);
		add.findViewById(R.id.right_button).performClick();
		idleUntil("added", () -> add.isFinishing());
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(add).getResultIntent());
		TextView tile = (TextView) tiles.getChildAt(tiles.getChildCount() - 2);
		assertEquals("修自行车", tile.getText().toString());
		tile.performClick();
		final AddSkill edit = Robolectric.buildActivity(AddSkill.class, nextStarted(editor, AddSkill.class)).setup().get();
		assertEquals("修改技能", ((TextView) edit.findViewById(R.id.title)).getText().toString());
		assertEquals(DESC, ((TextView) edit.findViewById(R.id.et_mblog)).getText().toString());
		text(edit, R.id.name, "修山地车");
		edit.findViewById(R.id.right_button).performClick();
		idleUntil("updated", () -> edit.isFinishing());
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				shadowOf(edit).getResultIntent());
		assertEquals("修山地车", tile.getText().toString());
		assertTrue(ask("skillGetList", "userName=" + me().getUserName()).contains("修山地车"));
		tile.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idleUntil("deleted", () -> ask("skillGetList", "userName=" + me().getUserName()).contains("\"skills\":[]"));
		assertEquals(-1, tiles.indexOfChild(tile));

		// My skills: a row opens the detail, whose edit button opens AddSkillActivity filled; save, then delete.
		addSkill(Config.getAccessToken(editor), "修自行车");
		NewNewSkillDetailActivity detail = openSkill(null);
		detail.findViewById(R.id.right_button_2).performClick();
		Intent editing = nextStarted(detail, AddSkillActivity.class);
		AddSkillActivity change = Robolectric.buildActivity(AddSkillActivity.class, editing).setup().get();
		assertEquals("修自行车", ((TextView) change.findViewById(R.id.name)).getText().toString());
		text(change, R.id.name, "修电动车");
		change.findViewById(R.id.right_button).performClick();
		nextStarted(change, MySkillsActivity.class);
		assertTrue(ask("skillGetList", "userName=" + me().getUserName()).contains("修电动车"));
		final AddSkillActivity delete = Robolectric.buildActivity(AddSkillActivity.class, editing).setup().get();
		delete.findViewById(R.id.delete_layout).performClick();
		idleUntil("deleted from my skills", () -> delete.isFinishing());
		assertTrue(ask("skillGetList", "userName=" + me().getUserName()).contains("\"skills\":[]"));
	}

	@Test
	public void skillsOfAUserAndThoseICommentedOn() throws Exception {
		String[] owner = newUser(1);
		String id = addSkill(owner[1], "修自行车");
		User them = loginAs(owner);
		loginUser(0);
		final MySkillsActivity theirs = Robolectric.buildActivity(MySkillsActivity.class,
				new Intent().putExtra(MySkillsActivity.USER, them)).setup().get();
		assertEquals(owner[3] + "的技能", ((TextView) theirs.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, theirs.findViewById(R.id.right_button).getVisibility());
		idleUntil("their skills", shows(theirs, "修自行车"));
		// a tap on the row below the list's header opens that skill, as theirs
		ListView list = (ListView) theirs.findViewById(R.id.listView1);
		list.performItemClick(null, 1, 0);
		Skill opened = (Skill) nextStarted(theirs, NewNewSkillDetailActivity.class).getSerializableExtra(NewNewSkillDetailActivity.PARAM);
		assertEquals("修自行车", opened.getSkillName());
		assertEquals(owner[2], opened.getSkillUser().getUserName());

		ask("skillCommentAdd", "skillId=" + id + "&comment=" + URLEncoder.encode(COMMENT, "UTF-8"));
		MyInterestSkillActivity interest = Robolectric.buildActivity(MyInterestSkillActivity.class).setup().get();
		idleUntil("the skills I commented on", shows(interest, "修自行车"));
	}

	@Test
	public void commentOnASkillAndReply() throws Exception {
		String[] owner = newUser(1);
		String id = addSkill(owner[1], "修自行车");
		User them = loginAs(owner);
		String[] visitor = newUser(0);
		loginAs(visitor);
		final NewNewSkillDetailActivity detail = openSkill(them);
		idleUntil("the comment box", () -> detail.findViewById(R.id.aboutinput).getVisibility() == View.VISIBLE);
		assertTrue(call(owner[1], "skillVisitorGetList", "skillId=" + id).contains(visitor[2]));
		text(detail, R.id.chatting_content_et, COMMENT);
		detail.findViewById(R.id.send).performClick();
		idleUntil("the comment shows", shows(detail, COMMENT));
		assertTrue(call(owner[1], "commentGetBySkillV2", "skillId=" + id).contains(COMMENT));
		HttpMessage notice = lastPush(owner[2]);
		assertEquals("PUSH_SKILL_COMMENT", notice.type);
		assertEquals(COMMENT, notice.skillCommentModel.comment);

		// The owner answers in the comment's thread on the skill's detail.
		loginAs(owner);
		NewNewSkillDetailActivity own = openSkill(null);
		idleUntil("the comment", shows(own, COMMENT));
		row(own, COMMENT).findViewById(R.id.ths).performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) box.findViewById(R.id.username_edit)).setText(REPLY);
		box.findViewById(R.id.commit).performClick();
		idleUntil("the reply shows", shows(own, REPLY));
		assertTrue(call(owner[1], "commentGetBySkillV2", "skillId=" + id).contains(REPLY));

		// The commenter opens the thread from the thanks inbox, as its notice carries it, and answers.
		notice = lastPush(visitor[2]);
		assertEquals("PUSH_SKILL_COMMENT_REPLY", notice.type);
		loginAs(visitor);
		notice.skillModel.setSkillUser(notice.skillUserModel);
		CommentsActivity thread = Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("skill",
				notice.skillModel).putExtra("comment", notice.content.get("skillCommentId"))).setup().get();
		idleUntil("the thread", shows(thread, REPLY));
		text(thread, R.id.chatting_content_et, "谢谢，周六上午方便吗");
		thread.findViewById(R.id.send).performClick();
		idleUntil("the answer is stored",
				() -> call(owner[1], "commentGetBySkillV2", "skillId=" + id).contains("周六上午方便吗"));
		assertEquals("PUSH_SKILL_COMMENT_REPLY", lastPush(owner[2]).type);
	}

	@Test
	public void visitorsOfMySkillNewestFirst() throws Exception {
		String[] owner = newUser(1);
		String id = addSkill(owner[1], "修自行车");
		String[] first = newUser(0), second = newUser(0);
		call(first[1], "skillVisitorAdd", "skillId=" + id);
		call(second[1], "skillVisitorAdd", "skillId=" + id);
		loginAs(owner);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		NewNewSkillDetailActivity detail = openSkill(null);
		row(detail, "修自行车").findViewById(R.id.tohelpdetail).performClick();
		final NewSkillDetailActivity visitors = Robolectric.buildActivity(NewSkillDetailActivity.class,
				nextStarted(detail, NewSkillDetailActivity.class)).setup().get();
		idleUntil("the visitors", shows(visitors, first[3]));
		String shown = rows((ListView) visitors.findViewById(R.id.listView1));
		assertTrue(shown, shown.indexOf(second[3]) >= 0 && shown.indexOf(second[3]) < shown.indexOf(first[3]));
		assertTrue(shown, shown.contains("阳光小区/") && !shown.contains("null")); // community and specialty
	}

	@Test
	public void skillCardRecordsTheVisitAndOpensTheChat() throws Exception {
		String[] owner = newUser(1);
		addSkill(owner[1], "修自行车");
		User them = loginAs(owner);
		Skill skill = Api.get_3_5(call(owner[1], "skillGetList", "userName=" + owner[2])).skills.get(0);
		String[] visitor = newUser(0);
		loginAs(visitor);
		MySkillsActivity host = Robolectric.buildActivity(MySkillsActivity.class,
				new Intent().putExtra(MySkillsActivity.USER, them)).setup().get();
		SkillDetailFragment card = new SkillDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("skill", skill);
		args.putSerializable("user", them);
		card.setArguments(args);
		card.show(host.getSupportFragmentManager(), "skill");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("修自行车", ((TextView) card.getDialog().findViewById(R.id.skill_detail_title)).getText().toString());
		assertEquals(DESC, ((TextView) card.getDialog().findViewById(R.id.skill_detail_content)).getText().toString());
		idleUntil("the visit is stored",
				() -> call(owner[1], "skillVisitorGetList", "skillId=" + skill.getId()).contains(visitor[2]));
		card.getDialog().findViewById(R.id.dialog_right_btn).performClick();
		assertEquals(owner[2], ((User) nextStarted(host, ChatUiActivity.class).getSerializableExtra("用户参数")).getUserName());
	}

	@Test
	public void homeRecommendsSkillsOfMyCommunity() throws Exception {
		String[] owner = newUser(1);
		addSkill(owner[1], "修自行车");
		loginUser(1);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_content).getRootView().findViewWithTag(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.home_commend_btn).performClick();
		idleUntil("the recommended skill", () -> ((ViewGroup) main.findViewById(R.id.home_content_switcher)).getChildCount() > 0);
		View card = ((ViewGroup) main.findViewById(R.id.home_content_switcher)).getChildAt(0);
		assertEquals("修自行车", ((TextView) card.findViewById(R.id.home_title)).getText().toString());
		card.performClick();
		Skill opened = (Skill) nextStarted(main, NewNewSkillDetailActivity.class).getSerializableExtra(NewNewSkillDetailActivity.PARAM);
		assertEquals(owner[2], opened.getSkillUser().getUserName());
	}

	@Test
	public void checksSendNothing() throws Exception {
		String[] owner = newUser(1);
		String id = addSkill(owner[1], "修自行车");
		User them = loginAs(owner);
		User me = loginUser(0);
		AddSkillActivity add = Robolectric.buildActivity(AddSkillActivity.class).setup().get();
		add.findViewById(R.id.right_button).performClick();
		assertTrue("an empty name shakes", add.findViewById(R.id.name).getAnimation() != null);
		text(add, R.id.name, "修");
		text(add, R.id.et_mblog, DESC);
		add.findViewById(R.id.right_button).performClick();
		assertEquals("技能名太短，请用心输入", ShadowToast.getTextOfLatestToast());
		text(add, R.id.name, "修自行车");
		text(add, R.id.et_mblog, "修车");
		add.findViewById(R.id.right_button).performClick();
		assertEquals("技能描述字数太少，详细的描述可以获得更多同学的支持。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ask("skillGetList", "userName=" + me.getUserName()).contains("\"skills\":[]"));

		ask("skillCommentAdd", "skillId=" + id + "&comment=" + URLEncoder.encode(COMMENT, "UTF-8"));
		final NewNewSkillDetailActivity detail = openSkill(them);
		idleUntil("the comment", shows(detail, COMMENT));
		String tooLong = new String(new char[141]).replace("\0", "修");
		for (String[] c : new String[][] { { "多少钱", "回复太短，请用心输入" }, { tooLong, "回复太长" } }) {
			text(detail, R.id.chatting_content_et, c[0]);
			detail.findViewById(R.id.send).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		row(detail, COMMENT).findViewById(R.id.ths).performClick();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		for (String[] c : new String[][] { { "好", "回复太短，请用心输入" }, { tooLong, "回复太长" } }) {
			((TextView) box.findViewById(R.id.username_edit)).setText(c[0]);
			box.findViewById(R.id.commit).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		shadowOf(Looper.getMainLooper()).idle();
		String stored = call(owner[1], "commentGetBySkillV2", "skillId=" + id);
		assertFalse(stored, stored.contains("多少钱") || stored.contains("\"reply\":\"好\"") || stored.contains("修修修"));
	}

	/** A user of sex (1: the skill side) registered on the stand-in: phone, token, userName, nickName. */
	static String[] newUser(int sex) throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		String login = new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"), "UTF-8");
		String[] u = { phone, field(login, "access_token"), field(login, "userName"), field(login, "nickName") };
		call(u[1], "updateUserInfo", "sex=" + sex);
		return u;
	}

	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		assertTrue(name + " in " + json, m.find());
		return m.group(1);
	}

	/** A new user of sex, logged in through the login screen. */
	static User loginUser(int sex) throws Exception {
		return loginAs(newUser(sex));
	}

	static User loginAs(String[] u) throws Exception {
		login(u[0], "secret12");
		return me();
	}

	/** The stand-in's answer to /qinqin/name for the user of token. */
	static String call(String token, String name, String query) throws Exception {
		return new String(get(base + "/qinqin/" + name + "?access_token=" + token + "&" + query), "UTF-8");
	}

	/** Publishes a skill for the user of token; answers its id. */
	static String addSkill(String token, String name) throws Exception {
		String added = call(token, "skillAdd", "skillName=" + URLEncoder.encode(name, "UTF-8") + "&skillDesc="
				+ URLEncoder.encode(DESC, "UTF-8"));
		Matcher id = Pattern.compile("\"skillId\":(\\d+)").matcher(added);
		assertTrue(added, id.find());
		return id.group(1);
	}

	/** The last push notice the stand-in recorded for the user, as the app reads it. */
	@SuppressWarnings("unchecked")
	static HttpMessage lastPush(String userName) throws Exception {
		Field f = Class.forName("server.Pushes").getDeclaredField("messages");
		f.setAccessible(true);
		List<Object> list = ((Map<String, List<Object>>) f.get(null)).get(userName);
		return HttpMessage.fromJson(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
				.toJson(list.get(list.size() - 1)));
	}

	static User me() {
		return User.getCurrentUser(RuntimeEnvironment.getApplication());
	}

	/** The skill 修自行车 opened from the list of the user's skills (mine when null), as a row click does. */
	static NewNewSkillDetailActivity openSkill(User owner) throws Exception {
		Intent list = owner == null ? new Intent() : new Intent().putExtra(MySkillsActivity.USER, owner);
		MySkillsActivity skills = Robolectric.buildActivity(MySkillsActivity.class, list).setup().get();
		idleUntil("the skills", shows(skills, "修自行车"));
		row(skills, "修自行车").findViewById(R.id.longclick).performClick();
		return Robolectric.buildActivity(NewNewSkillDetailActivity.class,
				nextStarted(skills, NewNewSkillDetailActivity.class)).setup().get();
	}

	/** The row of the activity's list (listView1) that shows the text. */
	static View row(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			texts(row, sb);
			if (sb.toString().contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + text + ": " + rows(list));
	}

	/** What the stand-in answers to /qinqin/name for the logged-in user. */
	static String ask(String name, String query) throws Exception {
		return call(Config.getAccessToken(RuntimeEnvironment.getApplication()), name, query);
	}

	/** A picture as the gallery hands it back. */
	static Uri picture() throws Exception {
		return Uri.fromFile(picture("skill.jpg", Color.rgb(40, 120, 200)));
	}

	/** Whether a list of the activity (listView1) shows the text in one of its rows. */
	static Callable<Boolean> shows(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) a.findViewById(R.id.listView1)).contains(text);
			}
		};
	}

	/** The texts of all rows of the list, as its adapter binds them. */
	static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			texts(adapter.getView(i, null, list), sb);
		}
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}

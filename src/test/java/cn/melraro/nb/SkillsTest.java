package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The skill jobs: publish, edit and delete, lists, detail with comments and replies, visitors, card, home. */
public class SkillsTest extends ServerTest {
	static final String DESC = "二十年修车经验，山地车公路车都能修，周末在家";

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

		final MySkillsActivity mine = Robolectric.buildActivity(MySkillsActivity.class, next).setup().get();
		assertEquals("我的技能", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		idleUntil("my skills list the new one", shows(mine, "修自行车"));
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
		ask("skillAdd", "skillName=" + URLEncoder.encode("修自行车", "UTF-8") + "&skillDesc=" + URLEncoder.encode(DESC, "UTF-8"));
		MySkillsActivity mine = Robolectric.buildActivity(MySkillsActivity.class).setup().get();
		idleUntil("my skills", shows(mine, "修自行车"));
		row(mine, "修自行车").findViewById(R.id.longclick).performClick();
		NewNewSkillDetailActivity detail = Robolectric.buildActivity(NewNewSkillDetailActivity.class,
				nextStarted(mine, NewNewSkillDetailActivity.class)).setup().get();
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

	/** A user of sex (1: the skill side) registered, then logged in through the login screen. */
	static User loginUser(int sex) throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		String login = new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"), "UTF-8");
		Matcher token = Pattern.compile("\"access_token\":\"(\\w+)\"").matcher(login);
		assertTrue(login, token.find());
		get(base + "/qinqin/updateUserInfo?sex=" + sex + "&access_token=" + token.group(1));
		login(phone, "secret12");
		return me();
	}

	static User me() {
		return User.getCurrentUser(RuntimeEnvironment.getApplication());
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
		return new String(get(base + "/qinqin/" + name + "?access_token="
				+ Config.getAccessToken(RuntimeEnvironment.getApplication()) + "&" + query), "UTF-8");
	}

	/** A picture as the gallery hands it back. */
	static Uri picture() throws Exception {
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "skill.jpg");
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		OutputStream out = new FileOutputStream(picked);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Uri.fromFile(picked);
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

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

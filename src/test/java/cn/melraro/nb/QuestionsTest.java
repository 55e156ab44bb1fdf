package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.GetPicFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Questions;
import server.Questions.Question;

/** Asking for help and answering, through the app's screens, against the server stand-in. */
public class QuestionsTest extends ServerTest {

	@Test
	public void askForHelp() throws Exception {
		User me = loginNewUser();
		AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();
		about.findViewById(R.id.button1).performClick();
		final CategoryActivity tags = Robolectric.buildActivity(CategoryActivity.class,
				nextStarted(about, CategoryActivity.class)).setup().get();
		final ListView list = (ListView) tags.findViewById(R.id.category_list);
		idleUntil("the tags are listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 5;
			}
		});
		list.performItemClick(null, 1, 1);
		AddRequestActivity add = Robolectric.buildActivity(AddRequestActivity.class,
				nextStarted(tags, AddRequestActivity.class)).setup().get();
		assertEquals("宠物", ((TextView) add.findViewById(R.id.tag_text)).getText().toString());
		add.findViewById(R.id.wealthy_layout).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.status_list)).performItemClick(null, 2, 2);
		text(add, R.id.et_mblog, "谁能帮我遛狗一周？");
		pickPhoto(add, Color.BLUE);
		add.findViewById(R.id.right_button).performClick();
		Intent mine = nextStarted(add, MyRequest830Activity.class);
		Question q = Questions.questions.get(0);
		assertEquals("谁能帮我遛狗一周？", q.question);
		assertEquals(10, q.rewardCoin);
		assertEquals("宠物", q.tag);
		assertEquals(1, q.schoolId);
		assertTrue(get(base + "/" + q.questionImage).length > 0);
		MyRequest830Activity listed = Robolectric.buildActivity(MyRequest830Activity.class, mine).setup().get();
		waitShown(listed, "谁能帮我遛狗一周？");

		// A photo with no text is sent too.
		add = Robolectric.buildActivity(AddRequestActivity.class).setup().get();
		pickPhoto(add, Color.RED);
		add.findViewById(R.id.right_button).performClick();
		nextStarted(add, MyRequest830Activity.class);
		assertEquals(me.getUserName(), Questions.questions.get(0).owner);
		assertEquals("", Questions.questions.get(0).question);
		assertTrue(get(base + "/" + Questions.questions.get(0).questionImage).length > 0);
	}

	// ---- helpers

	/** A photo as the camera hands it back to the screen (request code 2). */
	static void pickPhoto(Activity a, int color) throws Exception {
		File picked = new File(a.getCacheDir(), "photo" + color + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		OutputStream out = new FileOutputStream(picked);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		GetPicFragment.imageUri = Uri.fromFile(picked);
		shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, null);
	}

	/** Idles until a visible text of the screen holds the text. */
	static void waitShown(final Activity a, final String text) throws Exception {
		idleUntil(a.getClass().getSimpleName() + " shows " + text, new Callable<Boolean>() {
			public Boolean call() {
				return shows(a.getWindow().getDecorView(), text);
			}
		});
	}

	static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.data.Api;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.NewQuestion;
import cn.melraro.nb.data.User;
import cn.melraro.nb.datav2.Msg;
import cn.melraro.nb.fragment.GetPicFragment;
import cn.melraro.nb.push.AndroidNotify;
import cn.melraro.nb.push.HttpMessage;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Questions;
import server.Questions.Answer;
import server.Questions.Question;

/** Asking for help and answering, through the app's screens, against the server stand-in. */
public class QuestionsTest extends ServerTest {

	@Test
	public void askForHelp() throws Exception {
		User me = loginNewUser();
		AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();
		about.findViewById(R.id.button1).performClick();
		CategoryActivity tags = Robolectric.buildActivity(CategoryActivity.class,
				nextStarted(about, CategoryActivity.class)).setup().get();
		pickTag(tags, 1);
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

	@Test
	public void theHelpThread() throws Exception {
		String asker = newPhone();
		register(asker, "secret12");
		ask(token(asker), "厨房水管漏水了怎么办", "&questionTagId=4");
		final Question q = Questions.questions.get(0);
		User helper = loginNewUser();
		final NewTalkerGroupActivity2 t = thread(q.id);
		assertEquals(1, q.visitCnt);
		t.findViewById(R.id.right_button_answer).performClick();
		text(t, R.id.chatting_content_et, "先关总阀，再找物业");
		t.findViewById(R.id.send).performClick();
		idleUntil("the answer is stored", new Callable<Boolean>() {
			public Boolean call() {
				return Questions.answers.size() > 0 && Questions.answers.get(0).questionId == q.id;
			}
		});
		final Answer a = Questions.answers.get(0);
		assertEquals("先关总阀，再找物业", a.answer);
		assertEquals("PUSH_ANSWER", lastPush(q.owner).get("type"));
		t.findViewById(R.id.fav).performClick();
		idleUntil("the question is a favourite", new Callable<Boolean>() {
			public Boolean call() {
				return q.favourites.containsKey(a.userName);
			}
		});

		login(asker, "secret12");
		final NewTalkerGroupActivity2 mine = thread(q.id);
		View row = row(mine, 0);
		assertTrue(shows(row, "先关总阀，再找物业"));
		row.findViewById(R.id.opt_good).performClick();
		row.findViewById(R.id.album_comment_li).performClick();
		text(mine, R.id.chatting_content_et, "关了，谢谢");
		mine.findViewById(R.id.send).performClick();
		idleUntil("rated and replied", new Callable<Boolean>() {
			public Boolean call() {
				return a.goodCnt == 1 && a.replies.size() == 1
						&& ((ViewGroup) row(mine, 0).findViewById(R.id.album_comment_list_li)).getChildCount() > 0;
			}
		});
		assertEquals("PUSH_REPLY", lastPush(helper.getUserName()).get("type"));
		// My reply is deleted from its row.
		row = row(mine, 0);
		((ViewGroup) row.findViewById(R.id.album_comment_list_li)).getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleUntil("the reply is deleted and leaves its row", new Callable<Boolean>() {
			public Boolean call() {
				return a.replies.isEmpty() && !shows(row(mine, 0), "关了，谢谢");
			}
		});
		row(mine, 0).findViewById(R.id.album_like_img).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mine.findViewById(R.id.right_button).performClick();
		idleUntil("accepted and closed", new Callable<Boolean>() {
			public Boolean call() {
				return q.acceptAnswerId == a.id && q.questionStatus == 1
						&& "已解决".equals(((TextView) mine.findViewById(R.id.right_button)).getText().toString());
			}
		});
		assertEquals("PUSH_ANSWER_ACCEPT", lastPush(helper.getUserName()).get("type"));
		mine.findViewById(R.id.notifypanel).performClick();
		idleUntil("its pushes are off", new Callable<Boolean>() {
			public Boolean call() {
				return q.questionUserIdPush == 0;
			}
		});
	}

	@Test
	public void editCloseDeleteMyQuestion() throws Exception {
		User me = loginNewUser();
		String token = Config.getAccessToken(RuntimeEnvironment.getApplication());
		ask(token, "周末谁有空帮忙搬家", "");
		ask(token, "求推荐幼儿园", "");
		final Question q = Questions.questions.get(1);
		MyRequest830Activity list = Robolectric.buildActivity(MyRequest830Activity.class).setup().get();
		waitShown(list, "求推荐幼儿园");
		waitShown(list, "周末谁有空帮忙搬家");
		// A row opens its thread, where 追加 edits it.
		find(list.getWindow().getDecorView(), R.id.longclick, "周末谁有空帮忙搬家").performClick();
		Intent open = nextStarted(list, NewTalkerGroupActivity2.class);
		NewTalkerGroupActivity2 t = Robolectric.buildActivity(NewTalkerGroupActivity2.class, open).setup().get();
		t.findViewById(R.id.right_button_2).performClick();
		AddRequestActivity edit = Robolectric.buildActivity(AddRequestActivity.class,
				nextStarted(t, AddRequestActivity.class)).setup().get();
		assertEquals("周末谁有空帮忙搬家", ((TextView) edit.findViewById(R.id.et_mblog)).getText().toString());
		text(edit, R.id.et_mblog, "周六谁有空帮忙搬家");
		edit.findViewById(R.id.right_button).performClick();
		nextStarted(edit, MyRequest830Activity.class);
		assertEquals("周六谁有空帮忙搬家", q.question);
		edit.findViewById(R.id.delete_layout).performClick();
		idleUntil("the question is deleted", new Callable<Boolean>() {
			public Boolean call() {
				return !Questions.questions.contains(q);
			}
		});
		list = Robolectric.buildActivity(MyRequest830Activity.class).setup().get();
		waitShown(list, "求推荐幼儿园");
		assertTrue(!shows(list.getWindow().getDecorView(), "搬家"));

		// The questions I helped with.
		String other = newPhone();
		register(other, "secret12");
		ask(token(other), "猫走丢了，橘色的", "");
		call(token, "answerAdd", "questionId=" + Questions.questions.get(0).id + "&answer=" + enc("我在三号楼见过"));
		MyRequest2Activity helped = Robolectric.buildActivity(MyRequest2Activity.class).setup().get();
		waitShown(helped, "猫走丢了，橘色的");
		assertTrue(!shows(helped.getWindow().getDecorView(), "幼儿园"));
		assertEquals(me.getUserName(), Questions.answers.get(0).userName);
	}

	@Test
	public void homeListsMyCommunitysQuestions() throws Exception {
		String older = newPhone(), newer = newPhone();
		register(older, "secret12");
		register(newer, "secret12");
		ask(token(older), "谁家有梯子借用一下", "");
		ask(token(newer), "晚上谁能帮我收快递", "");
		Question first = Questions.questions.get(0), second = Questions.questions.get(1);
		String phone = newPhone();
		register(phone, "secret12");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, login(phone, "secret12")).setup().get();
		((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
		idleUntil("the 互助 tab is shown", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.home_commend_btn) != null;
			}
		});
		main.findViewById(R.id.home_commend_btn).performClick();
		waitShown(main, "晚上谁能帮我收快递");
		main.findViewById(R.id.home_next).performClick();
		waitShown(main, "谁家有梯子借用一下");
		assertEquals(1, first.visitCnt);
		main.findViewById(R.id.home_ask).performClick();
		Intent thread = nextStarted(main, NewTalkerGroupActivity2.class);
		assertEquals(second.id, ((NewQuestion) thread.getSerializableExtra("参数")).getId());
	}

	@Test
	public void categoriesAndSearch() throws Exception {
		User me = loginNewUser();
		String token = Config.getAccessToken(RuntimeEnvironment.getApplication());
		ask(token, "空调不制冷，谁认识师傅", "&questionTagId=4");
		ask(token, "想找人周末拼车去机场", "&questionTagId=5");
		CategoryActivity tags = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		pickTag(tags, 3);
		CategoryDetailActivity detail = Robolectric.buildActivity(CategoryDetailActivity.class,
				nextStarted(tags, CategoryDetailActivity.class)).setup().get();
		waitShown(detail, "空调不制冷，谁认识师傅");
		assertTrue(!shows(detail.getWindow().getDecorView(), "拼车"));

		tags.findViewById(R.id.right_button).performClick();
		final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				nextStarted(tags, SearchActivity.class)).setup().get();
		final ListView keys = (ListView) search.findViewById(R.id.status_list);
		idleUntil("the keywords are offered", new Callable<Boolean>() {
			public Boolean call() {
				return keys.getAdapter() != null && keys.getAdapter().getCount() > 0;
			}
		});
		List<Object> offered = new java.util.ArrayList<Object>();
		for (int i = 0; i < keys.getAdapter().getCount(); i++) {
			offered.add(keys.getAdapter().getItem(i));
		}
		assertTrue(offered.toString(), offered.contains("空调") && offered.contains("拼车") && !offered.contains("门锁"));
		text(search, R.id.search_edit, "拼车");
		search.findViewById(R.id.right_button).performClick();
		SearchResultActivity found = Robolectric.buildActivity(SearchResultActivity.class,
				nextStarted(search, SearchResultActivity.class)).setup().get();
		waitShown(found, "想找人周末拼车去机场");
		assertTrue(!shows(found.getWindow().getDecorView(), "空调"));
		assertEquals(me.getUserName(), Questions.questions.get(0).owner);
	}

	@Test
	public void questionVisitors() throws Exception {
		String visitor = newPhone();
		register(visitor, "secret12");
		String visitorToken = token(visitor);
		call(visitorToken, "updateUserInfo", "nickName=" + enc("路过的老王"));
		User me = loginNewUser();
		ask(Config.getAccessToken(RuntimeEnvironment.getApplication()), "谁有多余的纸箱", "");
		Question q = Questions.questions.get(0);
		call(visitorToken, "answerGetByQuestionV3", "questionId=" + q.id + "&questionUserName=" + me.getUserName());
		NewTalkerGroupActivity2 t = thread(q.id);
		row(t, -1).findViewById(R.id.tohelpdetail).performClick();
		HelpDetailActivity visitors = Robolectric.buildActivity(HelpDetailActivity.class,
				nextStarted(t, HelpDetailActivity.class)).setup().get();
		waitShown(visitors, "路过的老王");
		assertEquals(1, q.visitCnt);
	}

	@Test
	public void favouriteQuestions() throws Exception {
		String asker = newPhone();
		register(asker, "secret12");
		ask(token(asker), "小区哪里能修自行车", "");
		ask(token(asker), "哪家早餐店好吃", "");
		Question q = Questions.questions.get(1);
		loginNewUser();
		call(Config.getAccessToken(RuntimeEnvironment.getApplication()), "questionFavoriteAdd", "questionId=" + q.id
				+ "&cancel=0");
		MyFavActivity favs = Robolectric.buildActivity(MyFavActivity.class).setup().get();
		waitShown(favs, "小区哪里能修自行车");
		waitShown(favs, "更新:刚刚");
		assertTrue(!shows(favs.getWindow().getDecorView(), "早餐"));
	}

	@Test
	public void inboxes() throws Exception {
		User me = loginNewUser();
		ask(Config.getAccessToken(RuntimeEnvironment.getApplication()), "楼下装修太吵怎么办", "");
		String helper = newPhone();
		register(helper, "secret12");
		call(token(helper), "answerAdd", "questionId=" + Questions.questions.get(0).id + "&answer=" + enc("可以找物业协调"));
		ask(token(helper), "谁有打气筒借一下", "");
		store(me.getUserName());

		ThanksActivity thanks = Robolectric.buildActivity(ThanksActivity.class).setup().get();
		waitShown(thanks, "可以找物业协调");
		row(thanks, -1).findViewById(R.id.thanks_item_panel).performClick();
		Intent detail = nextStarted(thanks, QuestionReplyDetailActivity.class);
		assertEquals(String.valueOf(Questions.answers.get(0).id), detail.getStringExtra("answer"));

		NearByActivity near = Robolectric.buildActivity(NearByActivity.class).setup().get();
		waitShown(near, "谁有打气筒借一下");
		row(near, -1).performClick();
		assertEquals(Questions.questions.get(0).id, ((NewQuestion) nextStarted(near, NewTalkerGroupActivity2.class)
				.getSerializableExtra("参数")).getId());

		// A reply to my question kept under the help-reply tool, as the receiver keeps its notices.
		Message kept = new Message(me.getXmppAccount());
		kept.setFrom(Config.getMessageTool(thanks, "helpReply").id);
		kept.setBody(notices(me.getUserName()).get(0));
		Msg.insert(thanks, Msg.createCMsg(null, kept, thanks, false));
		QuestionReplyActivity replies = Robolectric.buildActivity(QuestionReplyActivity.class).setup().get();
		waitShown(replies, "可以找物业协调");
		row(replies, -1).performClick();
		nextStarted(replies, QuestionReplyDetailActivity.class);
	}

	@Test
	public void oneAnswersThread() throws Exception {
		User me = loginNewUser();
		ask(Config.getAccessToken(RuntimeEnvironment.getApplication()), "电梯坏了找谁修", "");
		final Question q = Questions.questions.get(0);
		String helper = newPhone();
		register(helper, "secret12");
		call(token(helper), "answerAdd", "questionId=" + q.id + "&answer=" + enc("打物业电话报修"));
		final Answer a = Questions.answers.get(0);
		// As a reply notice opens it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionReplyDetailActivity.class);
		intent.putExtra("answer", String.valueOf(a.id));
		intent.putExtra("question", question(q.id));
		final QuestionReplyDetailActivity detail = Robolectric.buildActivity(QuestionReplyDetailActivity.class, intent)
				.setup().get();
		waitShown(detail, "打物业电话报修");
		idleUntil("the answer is read", new Callable<Boolean>() {
			public Boolean call() {
				return a.isRead == 1;
			}
		});
		assertEquals("采纳", ((TextView) detail.findViewById(R.id.right_button)).getText().toString());
		text(detail, R.id.chatting_content_et, "好的，马上打");
		detail.findViewById(R.id.send).performClick();
		idleUntil("the reply is stored", new Callable<Boolean>() {
			public Boolean call() {
				return a.replies.size() == 1;
			}
		});
		assertEquals(me.getUserName(), a.replies.get(0).userName);
		idleUntil("the reply is listed", new Callable<Boolean>() {
			public Boolean call() {
				return shows(row(detail, 1), "好的，马上打");
			}
		});
		row(detail, 1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		detail.findViewById(R.id.right_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil("the reply is deleted and the answer accepted", new Callable<Boolean>() {
			public Boolean call() {
				return a.replies.isEmpty() && q.acceptAnswerId == a.id && !shows(row(detail, 1), "好的，马上打")
						&& detail.findViewById(R.id.right_button).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void checksSendNothing() throws Exception {
		String asker = newPhone();
		register(asker, "secret12");
		ask(token(asker), "哪里可以寄快递", "");
		int asked = Questions.questions.size(), answered = Questions.answers.size();
		loginNewUser();
		AddRequestActivity add = Robolectric.buildActivity(AddRequestActivity.class).setup().get();
		text(add, R.id.et_mblog, "");
		add.findViewById(R.id.right_button).performClick();
		assertEquals("亲，问题内容不能为空哦", ShadowToast.getTextOfLatestToast());

		NewTalkerGroupActivity2 t = thread(Questions.questions.get(0).id);
		t.findViewById(R.id.right_button_answer).performClick();
		text(t, R.id.chatting_content_et, "ok");
		t.findViewById(R.id.send).performClick();
		assertEquals("回复太短，请用心输入", ShadowToast.getTextOfLatestToast());

		// An empty search is sent as it is and lists every question.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.findViewById(R.id.right_button).performClick();
		SearchResultActivity all = Robolectric.buildActivity(SearchResultActivity.class,
				nextStarted(search, SearchResultActivity.class)).setup().get();
		waitShown(all, "哪里可以寄快递");
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(asked, Questions.questions.size());
		assertEquals(answered, Questions.answers.size());
	}

	// ---- helpers

	/** Taps the tag at position i once the categories screen lists the five tags of the data file. */
	static void pickTag(CategoryActivity tags, int i) throws Exception {
		final ListView list = (ListView) tags.findViewById(R.id.category_list);
		idleUntil("the tags are listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 5;
			}
		});
		list.performItemClick(null, i, i);
	}

	/** The thread of a question, opened as a question row opens it. */
	static NewTalkerGroupActivity2 thread(int questionId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewTalkerGroupActivity2.class);
		intent.putExtra("参数", question(questionId));
		final NewTalkerGroupActivity2 t = Robolectric.buildActivity(NewTalkerGroupActivity2.class, intent).setup().get();
		idleUntil("the thread is loaded", new Callable<Boolean>() {
			public Boolean call() {
				return t.findViewById(R.id.operatePanel).getVisibility() == View.VISIBLE;
			}
		});
		return t;
	}

	/** The question as the app's lists hand it on (questionGet, read by the app's parser). */
	static NewQuestion question(int id) throws Exception {
		return Api.get_5_17(call(Config.getAccessToken(RuntimeEnvironment.getApplication()), "questionGet",
				"questionId=" + id)).question;
	}

	/** The row of the thread's answer at index i, as its list draws it. */
	static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(a.findViewById(R.id.thanks_list) != null ? R.id.thanks_list : R.id.listView1);
		return list.getAdapter().getView(list.getHeaderViewsCount() + 1 + i, null, list);
	}

	/** The notices recorded for the user, as pushMessageGetV2 hands them on (JSON). */
	@SuppressWarnings("unchecked")
	static List<String> notices(String userName) throws Exception {
		java.lang.reflect.Field f = Class.forName("server.Pushes").getDeclaredField("messages");
		f.setAccessible(true);
		List<String> json = new java.util.ArrayList<String>();
		for (Map<String, Object> m : ((Map<String, List<Map<String, Object>>>) f.get(null)).get(userName)) {
			json.add(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(m));
		}
		return json;
	}

	/** Stores the user's notices as the chat receiver does when a push arrives (AndroidNotify). */
	static void store(String userName) throws Exception {
		List<HttpMessage> msgs = new java.util.ArrayList<HttpMessage>();
		for (String json : notices(userName)) {
			msgs.add(HttpMessage.fromJson(json));
		}
		java.lang.reflect.Method parse = AndroidNotify.class.getDeclaredMethod("parseMessages",
				android.content.Context.class, List.class);
		parse.setAccessible(true);
		parse.invoke(new AndroidNotify(), RuntimeEnvironment.getApplication(), msgs);
	}

	/** The latest push notice the stand-in recorded for the user. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> lastPush(String userName) throws Exception {
		java.lang.reflect.Field f = Class.forName("server.Pushes").getDeclaredField("messages");
		f.setAccessible(true);
		List<Map<String, Object>> list = ((Map<String, List<Map<String, Object>>>) f.get(null)).get(userName);
		return list.get(list.size() - 1);
	}

	/** Asks a question in 阳光小区 (id 1) on the stand-in, as a user who asked it on an earlier day. */
	static void ask(String token, String question, String more) throws Exception {
		call(token, "questionAdd", "question=" + enc(question) + "&schoolId=1" + more);
	}

	static String token(String phone) throws Exception {
		Matcher m = Pattern.compile("\"access_token\":\"(\\w+)\"").matcher(
				call("", "loginAccount", "account=" + phone + "&password=secret12"));
		assertTrue(m.find());
		return m.group(1);
	}

	static String call(String token, String name, String query) throws Exception {
		return new String(get(base + "/qinqin/" + name + "?access_token=" + token + "&" + query), "UTF-8");
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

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

	/** The view with the id whose texts hold the text. */
	static View find(View v, int id, String text) {
		if (v.getId() == id && shows(v, text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, text);
			if (found != null) {
				return found;
			}
		}
		return null;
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

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.melraro.nb.activityv2.NeighborscircleActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.User;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The community feed, shop reviews, the friends feed, feed details, reply notices and timelines. */
public class FeedsTest extends ServerTest {

	/** Another user of 阳光小区, registered and logged in over HTTP; answers the access token. */
	static String otherUser() throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		return new JSONObject(new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"),
				"UTF-8")).getString("access_token");
	}

	/** Calls the stand-in as the user of token; query is "k=v&..." with plain values. */
	static JSONObject call(String token, String name, String... kv) throws Exception {
		StringBuilder q = new StringBuilder("access_token=" + token);
		for (int i = 0; i < kv.length; i += 2) {
			q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(get(base + "/qinqin/" + name + "?" + q), "UTF-8"));
	}

	/** The texts of the list's rows (each row's views' texts joined), header and footer left out. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item != null && !(item instanceof String)) {
				rows.add(texts(list.getAdapter().getView(i, null, list)));
			}
		}
		return rows;
	}

	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString() + " ";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	@Test
	public void communityFeedListsMyCommunitysPostsNewestFirst() throws Exception {
		String other = otherUser();
		for (int i = 1; i <= 11; i++) {
			call(other, "schoolFeedAdd", "content", URLEncoder.encode("第" + i + "条", "UTF-8"), "catid", "1");
		}
		loginNewUser();
		NeighborscircleActivity circle = Robolectric.buildActivity(NeighborscircleActivity.class).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listView1);
		idleUntil("the feed shows", () -> rows(list).size() == 10);
		assertTrue(rows(list).get(0), rows(list).get(0).contains("第11条"));
		assertTrue(rows(list).get(9), rows(list).get(9).contains("第2条"));
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(Config.getSharedPreferences(app, "cache").getString("schoolgroup_timeline", "").contains("第11条"));
		circle.getCurrentFragment().onLoadMore();
		idleUntil("the next page follows", () -> rows(list).size() == 11);
		assertTrue(rows(list).get(10).contains("第1条"));
	}
}

package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.fragment.DiscountFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The discount jobs (issue 20), from the main tabs against the server stand-in's shops. */
public class DiscountsTest extends ServerTest {

	@Test
	public void browseDiscountsOfMyShops() throws Exception {
		locateAt(39.99612, 116.47351);
		Intent main = loginFollowing("1,2,3,4,5");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		final DiscountFragment f = (DiscountFragment) fragment(tabs);
		final ListView list = (ListView) f.getView().findViewById(R.id.listView1);
		// 4 + 3 + 2 + 2 + 3 discounts: a page of 10, then "more" brings the other 4.
		idleUntil("the first page", () -> discounts(list).size() == 10);
		more(list);
		idleUntil("the second page", () -> discounts(list).size() == 14);
		assertEquals("14", f.getmApi().sortkey);
		ViewGroup bar = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.slidingTabStrip)).getChildAt(0);
		assertEquals("推荐", text(bar.getChildAt(1), R.id.tv_title));

		// A favourite from the list, then taken back.
		final Discount first = discounts(list).get(0);
		View row = row(list, first);
		row.findViewById(R.id.iv_fav).performClick();
		idleUntil("favourited", () -> first.getFav() > 0);
		assertTrue(api("favListGet?sortkey=-1000").contains("\"priceid\":" + first.getPriceid() + ","));
		assertEquals("已收藏", text(row(list, first), R.id.tv_liketips));
		row(list, first).findViewById(R.id.iv_fav).performClick();
		idleUntil("no longer a favourite", () -> first.getFav() == 0);
		assertFalse(api("favListGet?sortkey=-1000").contains("\"priceid\":" + first.getPriceid() + ","));

		// The shop bar's 附近: the shops near here; picking one lists its discounts only.
		bar.getChildAt(3).performClick();
		idleUntil("the nearby shops", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView shops = (ListView) popup.getContentView().findViewById(R.id.listView1);
		View shop = shops.getAdapter().getView(0, null, shops);
		assertEquals("邻家超市(望京店)", text(shop, R.id.button1));
		shop.findViewById(R.id.container).performClick();
		idleUntil("that shop's discounts", () -> discounts(list).size() == 4);
		for (Discount d : discounts(list)) {
			assertEquals(1, d.getShopid());
		}
		// Pull to refresh keeps that shop.
		f.onRefresh();
		idleUntil("refreshed", () -> f.getmApi().sortkey.equals("4"));
		assertEquals(4, discounts(list).size());
	}

	/** Registers and logs in a user who follows the shops "1,2"; answers the main tabs' intent. */
	static Intent loginFollowing(String shopids) throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		Intent main = login(phone, "secret12");
		api("ShopFavManager?type=1&shopids=" + shopids);
		return main;
	}

	/** A call to the stand-in as the logged-in user. */
	static String api(String call) throws Exception {
		return new String(get(base + "/qinqin/" + call + "&access_token="
				+ Config.getAccessToken(RuntimeEnvironment.getApplication())), "UTF-8");
	}

	static Fragment fragment(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.tab_content);
	}

	static List<Discount> discounts(ListView list) {
		List<Discount> found = new ArrayList<Discount>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Discount) {
				found.add((Discount) adapter.getItem(i));
			}
		}
		return found;
	}

	/** Clicks the list's footer, "查看更多". */
	static void more(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	static View row(ListView list, Discount d) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == d) {
				View shown = list.getChildAt(i - list.getFirstVisiblePosition());
				return shown != null ? shown : adapter.getView(i, null, list);
			}
		}
		throw new AssertionError("no row for " + d.getProductname());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

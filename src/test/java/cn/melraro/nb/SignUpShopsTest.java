package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CategoryOfSuibiankankanActivity;
import cn.melraro.nb.activityv2.DiscountBeforeRegistActivity;
import cn.melraro.nb.activityv2.MyMarketActivity;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.datav2.Shop;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up's supermarket jobs (issue 19: look around, follow supermarkets, manage them) on the server stand-in. */
public class SignUpShopsTest extends ServerTest {

	@Test
	public void lookAroundBeforeSigningUp() throws Exception {
		locateAt(39.99612, 116.47351);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_havealookat).performClick();
		Intent next = nextStarted(guide, CategoryOfSuibiankankanActivity.class);
		CategoryOfSuibiankankanActivity cats = Robolectric.buildActivity(CategoryOfSuibiankankanActivity.class, next)
				.setup().get();
		GridView grid = (GridView) cats.findViewById(R.id.images_gv);
		tick(grid, "生鲜水果");
		tick(grid, "酒水饮料");
		cats.getSupportActionBar().getCustomView().findViewById(R.id.right_panel).performClick();
		next = nextStarted(cats, DiscountBeforeRegistActivity.class);
		DiscountBeforeRegistActivity list = Robolectric.buildActivity(DiscountBeforeRegistActivity.class, next).setup()
				.get();
		// Fruit and drinks at the four shops within 5 km.
		ListView rows = (ListView) list.findViewById(R.id.listView1);
		idleUntil("the discounts near here", () -> discounts(rows).size() == 7);
		for (Discount d : discounts(rows)) {
			assertTrue(d.getProductname(), d.getProductname().matches("红富士苹果 1kg|香蕉 1kg|可口可乐 2L"));
			assertTrue(d.getShopname(), d.getShopid() <= 4);
		}
	}

	@Test
	public void followSupermarketsAtSignUp() throws Exception {
		Var.put(Var.register.school, school());
		SuperMarketSelectCoversation select = Robolectric.buildActivity(SuperMarketSelectCoversation.class).setup().get();
		ListView list = (ListView) select.findViewById(R.id.listView1);
		// The shops near my community, the nearest three ticked.
		idleUntil("the shops near my community", () -> shops(list).size() == 7);
		assertEquals("邻家超市(望京店)", shops(list).get(0).getName());
		assertEquals(3, select.getSelectedUser().size());
		// Its search: the keyword's shops replace the list, none ticked.
		text(select, R.id.city, "北京市");
		text(select, R.id.searchkey, "鲜果");
		select.findViewById(R.id.search).performClick();
		idleUntil("the search's shops", () -> shops(list).size() == 1);
		assertEquals("搜索结果", text(select, R.id.tv_headertips));
		assertEquals(0, select.getSelectedUser().size());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals(1, select.getSelectedUser().size());
		select.findViewById(R.id.address_select_finish_btn).performClick();
		assertEquals("4", Var.opt(Var.register.shopids, ""));
		nextStarted(select, PhoneRegisterActivity.class);
	}

	@Test
	public void manageFollowedSupermarkets() throws Exception {
		locateAt(39.99612, 116.47351);
		Intent main = DiscountsTest.loginFollowing("1,2");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		ViewGroup bar = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.slidingTabStrip)).getChildAt(0);
		idleUntil("the shop bar", () -> bar.getChildCount() == 4);
		// 常去: my shops, and the bottom bar's button to manage them.
		bar.getChildAt(2).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(R.id.listView1);
		assertEquals(2, menu.getAdapter().getCount() - 1);
		menu.getAdapter().getView(2, null, menu).findViewById(R.id.button1).performClick();
		Intent next = nextStarted(tabs, MyMarketActivity.class);
		MyMarketActivity mine = Robolectric.buildActivity(MyMarketActivity.class, next).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listView1);
		idleUntil("my shops", () -> shops(list).size() == 2);
		row(list, 3).findViewById(R.id.ll_delete).performClick();
		idleUntil("one left", () -> shops(list).size() == 1);
		assertEquals("[1]", followed());

		// Add more: the shops near here that I don't follow yet.
		row(list, 1).findViewById(R.id.groupchat).performClick();
		next = nextStarted(mine, SuperMarketSelectCoversation.class);
		SuperMarketSelectCoversation select = Robolectric.buildActivity(SuperMarketSelectCoversation.class, next).setup()
				.get();
		ListView near = (ListView) select.findViewById(R.id.listView1);
		// The stand-in's user has no place for my community: all the shops I don't follow, then,
		// pulled once the device knows where it is, those near here.
		idleUntil("the shops I don't follow", () -> shops(near).size() == 10);
		select.getCurrentFragment().onRefresh();
		idleUntil("the shops near here", () -> shops(near).size() == 6);
		assertFalse(shops(near).contains(shops(list).get(0)));
		near.performItemClick(near.getAdapter().getView(2, null, near), 2, 0);
		select.findViewById(R.id.address_select_finish_btn).performClick();
		idleUntil("followed", () -> select.isFinishing());
		assertEquals("[1, " + shops(near).get(1).getId() + "]", followed());
	}

	@Test
	public void checks() throws Exception {
		// Logged out, opening or favouriting a discount asks to sign in.
		locateAt(39.99612, 116.47351);
		DiscountBeforeRegistActivity look = Robolectric.buildActivity(DiscountBeforeRegistActivity.class).setup().get();
		ListView rows = (ListView) look.findViewById(R.id.listView1);
		idleUntil("the discounts near here", () -> discounts(rows).size() > 0);
		rows.performItemClick(row(rows, 1), 1, 0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(look).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		row(rows, 1).findViewById(R.id.iv_fav).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// At most 10 followed shops: 8 followed and 3 ticked.
		DiscountsTest.loginFollowing("1,2,5,6,7,8,9,10");
		MyMarketActivity mine = Robolectric.buildActivity(MyMarketActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listView1);
		idleUntil("my 8 shops", () -> shops(list).size() == 8);
		row(list, 1).findViewById(R.id.groupchat).performClick();
		SuperMarketSelectCoversation select = Robolectric
				.buildActivity(SuperMarketSelectCoversation.class, nextStarted(mine, SuperMarketSelectCoversation.class))
				.setup().get();
		ListView near = (ListView) select.findViewById(R.id.listView1);
		idleUntil("the shops I don't follow", () -> shops(near).size() == 3);
		for (int i = 1; i <= 3; i++) {
			near.performItemClick(near.getAdapter().getView(i, null, near), i, 0);
		}
		select.findViewById(R.id.address_select_finish_btn).performClick();
		assertEquals("最多关注10个超市", ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());
		assertEquals(8, followed().split(",").length);

		// At least one.
		for (String id : "2,5,6,7,8,9,10".split(",")) {
			DiscountsTest.api("ShopFavManager?type=2&delshopid=" + id);
		}
		MyMarketActivity one = Robolectric.buildActivity(MyMarketActivity.class).setup().get();
		ListView left = (ListView) one.findViewById(R.id.listView1);
		idleUntil("my one shop", () -> shops(left).size() == 1);
		row(left, 2).findViewById(R.id.ll_delete).performClick();
		assertEquals("请至少关注一个超市", ShadowToast.getTextOfLatestToast());
		assertEquals("[1]", followed());
	}

	/** My community as the community step chose it from the stand-in's answer. */
	static School school() {
		return new Gson().fromJson("{\"id\":1,\"name\":\"阳光小区\",\"lat\":39.99612,\"lng\":116.47351}", School.class);
	}

	/** The ids of the shops I follow, as the stand-in answers them. */
	static String followed() throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (String id : DiscountsTest.api("nearShopGetLogined?type=5").split("\"id\":")) {
			if (Character.isDigit(id.charAt(0))) {
				ids.add(Long.parseLong(id.replaceAll("^(\\d+).*", "$1")));
			}
		}
		return ids.toString();
	}

	static void tick(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (name.equals(((TextView) cell.findViewById(R.id.first_tv)).getText().toString())) {
				cell.findViewById(R.id.fl_container).performClick();
			}
		}
	}

	static List<Shop> shops(ListView list) {
		return DiscountsTest.items(list, Shop.class);
	}

	static List<Discount> discounts(ListView list) {
		return DiscountsTest.discounts(list);
	}

	/** The list's row at the position (the pull header is 0), as shown. */
	static View row(ListView list, int position) {
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

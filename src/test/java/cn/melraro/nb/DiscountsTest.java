package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melraro.nb.activityv2.DiscountByCategoryActivity;
import cn.melraro.nb.activityv2.DiscountByShopActivity;
import cn.melraro.nb.activityv2.DiscountCategoryActivity;
import cn.melraro.nb.activityv2.DiscountDetailActivity;
import cn.melraro.nb.activityv2.FavDiscountActivity;
import cn.melraro.nb.activityv2.GeoCoderDemo;
import cn.melraro.nb.activityv2.NeighborsActivity;
import cn.melraro.nb.activityv2.DiscountSearchActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.data.User;
import cn.melraro.nb.fragment.DiscountFragment;
import cn.melraro.nb.http.RestClient;
import cn.melraro.nb.scan.CaptureActivity;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The discount jobs, from the main tabs against the server stand-in's shops. */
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
		// A load-more that can't reach the server adds nothing.
		RestClient.BASE_URL = "http://127.0.0.1:1";
		int toasts = ShadowToast.shownToastCount();
		more(list);
		idleUntil("the failure is told", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(10, discounts(list).size());
		RestClient.BASE_URL = base;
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

	@Test
	public void searchDiscounts() throws Exception {
		loginFollowing("1");
		DiscountSearchActivity search = Robolectric.buildActivity(DiscountSearchActivity.class).setup().get();
		text(search, R.id.uikit_searchedit, "可乐");
		search.findViewById(R.id.uikit_searchbtn).performClick();
		idleUntil("the cola discounts", () -> discounts(listIn(search)).size() == 4);
		for (Discount d : discounts(listIn(search))) {
			assertEquals("可口可乐 2L", d.getProductname());
		}
		// A second search in the same screen.
		text(search, R.id.uikit_searchedit, "苹果");
		search.findViewById(R.id.uikit_searchbtn).performClick();
		idleUntil("the apple discounts", () -> discounts(listIn(search)).size() == 3);
		assertEquals("红富士苹果 1kg", text(row(listIn(search), discounts(listIn(search)).get(0)), R.id.tv_name));
	}

	@Test
	public void discountsByCategoryAndByShop() throws Exception {
		loginFollowing("1");
		DiscountCategoryActivity cats = Robolectric.buildActivity(DiscountCategoryActivity.class).setup().get();
		ListView grid = (ListView) cats.findViewById(R.id.category_lv);
		View firstRow = grid.getAdapter().getView(0, null, grid);
		assertEquals("生鲜水果", text(firstRow, R.id.second_tv));
		firstRow.findViewById(R.id.second_linear).performClick();
		Intent next = nextStarted(cats, DiscountByCategoryActivity.class);
		DiscountByCategoryActivity byCat = Robolectric.buildActivity(DiscountByCategoryActivity.class, next).setup().get();
		// Apples and bananas at four shops.
		idleUntil("the fruit discounts", () -> discounts(listIn(byCat)).size() == 5);

		// A discount's shop opens that shop's discounts; its categories narrow them.
		Discount apples = null;
		for (Discount d : discounts(listIn(byCat))) {
			apples = d.getShopid() == 1 ? d : apples;
		}
		row(listIn(byCat), apples).findViewById(R.id.tv_where).performClick();
		next = nextStarted(byCat, DiscountByShopActivity.class);
		DiscountByShopActivity byShop = Robolectric.buildActivity(DiscountByShopActivity.class, next).setup().get();
		idleUntil("the shop's discounts", () -> discounts(listIn(byShop)).size() == 4);
		shadowOf(byShop).clickMenuItem(R.string.category);
		next = nextStarted(byShop, DiscountCategoryActivity.class);
		cats = Robolectric.buildActivity(DiscountCategoryActivity.class, next).setup().get();
		grid = (ListView) cats.findViewById(R.id.category_lv);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.second_linear).performClick();
		shadowOf(byShop).receiveResult(next, Activity.RESULT_OK, shadowOf(cats).getResultIntent());
		idleUntil("the shop's fruit", () -> discounts(listIn(byShop)).size() == 1);
		assertEquals(apples.getPriceid(), discounts(listIn(byShop)).get(0).getPriceid());
	}

	@Test
	public void discountDetail() throws Exception {
		Intent main = loginFollowing("1");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		ListView list = listIn(tabs);
		idleUntil("my shop's discounts", () -> discounts(list).size() == 4);
		Discount apples = discounts(list).get(1);
		assertEquals("红富士苹果 1kg", apples.getProductname());
		list.performItemClick(row(list, apples), 2, 0);
		Intent next = nextStarted(tabs, DiscountDetailActivity.class), opened = next;
		DiscountDetailActivity detail = Robolectric.buildActivity(DiscountDetailActivity.class, next).setup().get();
		// The shops that sell it, nearest to mine first, and its prices there.
		ViewGroup shops = (ViewGroup) detail.findViewById(R.id.ll_maps);
		idleUntil("the shops", () -> shops.getChildCount() == 5);
		assertEquals("￥9.90", text(detail, R.id.tv_nowprice));
		assertEquals("邻家超市(望京店)", text(shops.getChildAt(0), R.id.tv_shopname));
		assertEquals("鲜果坊(望京西路店)", text(shops.getChildAt(2), R.id.tv_shopname));
		ViewGroup others = (ViewGroup) detail.findViewById(R.id.ll_tuijian);
		assertEquals("￥8.80", text(others.getChildAt(0), R.id.tv_jiaqian));
		assertEquals("查看全部 生鲜水果", ((TextView) others.getChildAt(others.getChildCount() - 1).findViewById(R.id.btn_map)).getText().toString());
		shops.getChildAt(2).findViewById(R.id.btn_map).performClick();
		next = nextStarted(detail, GeoCoderDemo.class);
		GeoCoderDemo where = Robolectric.buildActivity(GeoCoderDemo.class, next).setup().get();
		String shown = ((TextView) ((ViewGroup) where.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(shown, shown.matches("鲜果坊\\(望京西路店\\)\n北京市 望京西路50号\n.*\n距离 8\\d\\d 米"));

		// Favourite, share (the chooser) and ask (a chat with the system config's talker).
		detail.findViewById(R.id.iv_fav).performClick();
		idleUntil("favourited", () -> "已收藏".equals(text(detail, R.id.tv_liketips)));
		assertTrue(api("favListGet?sortkey=-1000").contains("\"priceid\":" + apples.getPriceid() + ","));
		detail.getSupportActionBar().getCustomView().findViewById(R.id.ll_share).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("红富士苹果"));
		detail.findViewById(R.id.btn_contact).performClick();
		next = nextStarted(detail, ChatUiActivity.class);
		assertEquals("talker@localhost", ((User) next.getSerializableExtra(ChatUiActivity.PARAM_USER)).getXmppAccount());

		// Left before its answers come: they land on the closed screen, harmlessly.
		CountDownLatch left = new CountDownLatch(1);
		AtomicInteger answered = new AtomicInteger();
		HttpServer late = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		late.createContext("/", ex -> {
			try {
				left.await();
				byte[] body = get(base + ex.getRequestURI());
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
			answered.incrementAndGet();
		});
		late.start();
		try {
			RestClient.BASE_URL = "http://127.0.0.1:" + late.getAddress().getPort();
			Robolectric.buildActivity(DiscountDetailActivity.class, opened).setup().pause().stop().destroy();
			left.countDown();
			idleUntil("the answers come", () -> answered.get() > 0);
			idleWhile();
		} finally {
			late.stop(0);
		}
	}

	@Test
	public void favouriteDiscounts() throws Exception {
		Intent main = loginFollowing("1");
		api("favAdd?type=1&priceid=1");
		api("favAdd?type=1&priceid=6");
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tab_bar)).getChildAt(4).performClick();
		idleUntil("the Me tab", () -> tabs.findViewById(R.id.ll_myfav) != null);
		tabs.findViewById(R.id.ll_myfav).performClick();
		Intent next = nextStarted(tabs, FavDiscountActivity.class);
		FavDiscountActivity favs = Robolectric.buildActivity(FavDiscountActivity.class, next).setup().get();
		ListView list = listIn(favs);
		idleUntil("my favourites", () -> discounts(list).size() == 2);
		Discount chips = discounts(list).get(0);
		assertEquals("乐事薯片 104g", chips.getProductname());
		assertEquals("已收藏", text(row(list, chips), R.id.tv_liketips));
		row(list, chips).findViewById(R.id.iv_fav).performClick();
		idleUntil("taken back", () -> chips.getFav() == 0);
		assertEquals("收藏", text(row(list, chips), R.id.tv_liketips));
		assertFalse(api("favListGet?sortkey=-1000").contains("\"priceid\":6,"));
		// Opened again, the list holds the other one only.
		ListView again = listIn(Robolectric.buildActivity(FavDiscountActivity.class, next).setup().get());
		idleUntil("the one left", () -> discounts(again).size() == 1 && discounts(again).get(0).getPriceid() == 1);
	}

	@Test
	public void scanAProduct() throws Exception {
		Intent main = loginFollowing("1");
		// The discover tab shows its scan entry to users of type 4.
		User me = User.getCurrentUser(RuntimeEnvironment.getApplication());
		me.setUserType(4);
		MainTabActivity tabs = discover(main, me, R.id.ll_erweima);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.ll_erweima).getVisibility());
		tabs.findViewById(R.id.ll_erweima).performClick();
		Intent next = nextStarted(tabs, CaptureActivity.class);
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
		// The camera's picture of the cola's bar code.
		Intent camera = shadowOf(scan).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, picture("6901234500066"));
		idleUntil("the product's discounts", () -> text(scan, R.id.capture_msg).startsWith("可口可乐 2L"));
		assertTrue(text(scan, R.id.capture_msg).contains("邻家超市(望京店) 特价 ￥5.50"));
		// A code the shops don't hold.
		scan.findViewById(R.id.capture_take).performClick();
		camera = shadowOf(scan).getNextStartedActivity();
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, picture("6901234599992"));
		idleUntil("not found", () -> text(scan, R.id.capture_msg).equals("没有找到该商品：6901234599992"));
	}

	@Test
	public void neighboursOfMyCommunity() throws Exception {
		register(newPhone(), "secret12");
		String earlier = newPhone();
		register(earlier, "secret12");
		String neighbour = new String(get(base + "/qinqin/userGet?phoneAndAccount=" + earlier), "UTF-8")
				.replaceAll(".*\"nickName\":\"([^\"]+)\".*", "$1");
		Intent main = loginFollowing("1");
		// The discover tab's neighbours are for residents whose community is verified.
		User me = User.getCurrentUser(RuntimeEnvironment.getApplication());
		me.setAuth(1);
		MainTabActivity tabs = discover(main, me, R.id.neighbors);
		tabs.findViewById(R.id.neighbors).performClick();
		Intent next = nextStarted(tabs, NeighborsActivity.class);
		NeighborsActivity screen = Robolectric.buildActivity(NeighborsActivity.class, next).setup().get();
		ListView list = listIn(screen);
		// Newest first: me, then the one who signed up just before.
		idleUntil("my neighbours", () -> list.getAdapter().getCount() >= 4);
		assertEquals(me.getNickName(), text(list.getAdapter().getView(1, null, list), R.id.tv_nbnickname));
		assertEquals(neighbour, text(list.getAdapter().getView(2, null, list), R.id.tv_nbnickname));
		// The search finds that one; the row opens the profile.
		NeighborsFragment f = (NeighborsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		f.onQueryTextSubmit(neighbour);
		idleUntil("found", () -> list.getAdapter().getCount() == 3);
		// Paging on from the search brings no one else.
		f.onLoadMore();
		idleWhile();
		assertEquals(3, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).findViewById(R.id.view_nbitem).performClick();
		next = nextStarted(screen, NewUserProfileActivity.class);
		assertEquals(neighbour, ((User) next.getSerializableExtra(NewUserProfileActivity.PARAM)).getNickName());
	}

	@Test
	public void checks() throws Exception {
		loginFollowing("1");
		DiscountSearchActivity search = Robolectric.buildActivity(DiscountSearchActivity.class).setup().get();
		search.findViewById(R.id.uikit_searchbtn).performClick();
		assertEquals("请输入商品", ShadowToast.getTextOfLatestToast());
		assertEquals(null, listIn(search));

		// Share before the detail has come (the server can't be reached).
		Discount d = new Gson().fromJson("{\"priceid\":1,\"shopid\":1,\"productid\":1,\"productname\":\"金龙鱼调和油 5L\"}",
				Discount.class);
		RestClient.BASE_URL = "http://127.0.0.1:1";
		DiscountDetailActivity detail = Robolectric
				.buildActivity(DiscountDetailActivity.class, new Intent().putExtra("discount", d)).setup().get();
		idleUntil("the detail's screen", () -> detail.getSupportActionBar().getCustomView() != null
				&& detail.getSupportActionBar().getCustomView().findViewById(R.id.ll_share) != null);
		detail.getSupportActionBar().getCustomView().findViewById(R.id.ll_share).performClick();
		assertEquals("详情获取失败，请返回重试+_+", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	/** What the camera hands back: a picture of the EAN-13 bar code. */
	static Intent picture(String code) throws Exception {
		BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 160);
		Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bars.getWidth(); x++) {
			for (int y = 0; y < bars.getHeight(); y++) {
				bitmap.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		return new Intent().putExtra("data", bitmap);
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

	static ListView listIn(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	static Fragment fragment(FragmentActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.tab_content);
	}

	/** The main tabs of the stored user me (changed as the test says), on the discover tab with its entry. */
	static MainTabActivity discover(Intent main, User me, int entry) throws Exception {
		User.updateCurrentUser(RuntimeEnvironment.getApplication(), me, me);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, main).setup().get();
		((ViewGroup) tabs.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
		idleUntil("the discover tab", () -> tabs.findViewById(entry) != null);
		return tabs;
	}

	static List<Discount> discounts(ListView list) {
		return items(list, Discount.class);
	}

	/** The list's items of that type. */
	static <T> List<T> items(ListView list, Class<T> type) {
		List<T> found = new ArrayList<T>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (type.isInstance(adapter.getItem(i))) {
				found.add(type.cast(adapter.getItem(i)));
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

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

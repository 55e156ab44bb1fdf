package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CategoryActivity;
import cn.melraro.nb.activityv2.CategoryInWxActivity;
import cn.melraro.nb.activityv2.CityActivity;
import cn.melraro.nb.activityv2.HomeLandActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.activityv2.PoiSearchXiaoquActivity;
import cn.melraro.nb.activityv2.RoboSherlockActivity;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.activityv2.UpdateHomeLandActivity;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.DynamicConfig;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
import cn.melraro.nb.fragment.FriendsFragment;
import cn.melraro.nb.manager.WXManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.assertNull;
import android.widget.ListView;
import android.widget.PopupWindow;
import cn.melraro.nb.activityv2.CategoryOfSuibiankankanActivity;
import cn.melraro.nb.activityv2.DiscountBeforeRegistActivity;
import cn.melraro.nb.activityv2.MyMarketActivity;
import cn.melraro.nb.data.Discount;
import cn.melraro.nb.datav2.Shop;
import com.google.gson.Gson;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up's first steps (categories, look around, community, city, supermarkets), hometown, school and the dynamic lists. */
public class SignUpTest extends ServerTest {
	Application app;

	@Before
	public void located() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(WXManager.class, "wxFragment", null);
		setStatic(DynamicConfig.class, "instance", null);
		// The device stands beside 阳光小区 in Beijing.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9958);
		fix.setLongitude(116.4739);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void job1_pickCategories() throws Exception {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(R.id.guide_register_done).performClick();
		CategoryActivity cats = Robolectric.buildActivity(CategoryActivity.class, nextStarted(guide, CategoryActivity.class))
				.setup().get();
		tick(cats, R.id.images_gv, 0, 1);
		TextView confirm = (TextView) actionBar(cats, R.id.title_area_right);
		assertEquals("确定", confirm.getText().toString());
		actionBar(cats, R.id.click_area).performClick();
		assertTrue(cats.isFinishing());
		assertEquals(Arrays.asList("1", "2"), sorted(Var.register.getCats(app)));
		// kept for sign-up: the guide's register now goes to the community step
		guide.findViewById(R.id.guide_register_done).performClick();
		nextStarted(guide, PoiRegisterXiaoquActivity.class);

		// logged in: the ticked ones go to the server
		String phone = loginPhone();
		cats = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		tick(cats, R.id.images_gv, 2); // unticks 休闲零食 of the nine the login restored
		actionBar(cats, R.id.right_panel).performClick();
		final Activity done = cats;
		idleUntil("CatFavManager answered", new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		});
		String login = stored(phone);
		assertTrue(login, login.contains("\"name\":\"生鲜水果\"") && !login.contains("休闲零食"));

		// the start's route for a user with no categories: CategoryInWxActivity, then the main tabs
		Config.getEditor(app, Config.SPNAME_BEFORE_REGIS).clear().commit();
		CategoryInWxActivity wx = Robolectric.buildActivity(CategoryInWxActivity.class).setup().get();
		tick(wx, R.id.images_gv, 3, 4);
		wx.findViewById(R.id.address_select_finish_btn).performClick();
		nextStarted(wx, MainTabActivity.class);
		login = stored(phone);
		assertTrue(login, login.contains("\"name\":\"酒水饮料\"") && !login.contains("生鲜水果"));
	}

	@Test
	public void job3_findAndRegisterMyCommunity() throws Exception {
		ActivityController<PoiRegisterXiaoquActivity> screen = Robolectric.buildActivity(PoiRegisterXiaoquActivity.class)
				.setup();
		final PoiRegisterXiaoquActivity poi = screen.get();
		assertEquals(Arrays.asList("阳光小区", "幸福里小区"), rows(poi, "附近的小区"));
		text(poi, R.id.city, "北京市"); // the located fix has no address here: the user types the city

		// create: the map search finds 翠湖园, the server adds it and it becomes my community
		poi.findViewById(R.id.create).performClick();
		Intent search = nextStarted(poi, PoiSearchXiaoquActivity.class);
		final PoiSearchXiaoquActivity map = Robolectric.buildActivity(PoiSearchXiaoquActivity.class, search).setup().get();
		text(map, R.id.city, "北京市");
		text(map, R.id.searchkey, "翠湖");
		map.findViewById(R.id.search).performClick();
		final AdapterView<?> places = (AdapterView<?>) map.findViewById(R.id.friends_contact_list);
		idleUntil("the map search answered", new Callable<Boolean>() {
			public Boolean call() {
				return places.getAdapter() != null && places.getAdapter().getCount() == 1;
			}
		});
		places.performItemClick(null, 0, 0);
		assertTrue(map.isFinishing());
		shadowOf(poi).receiveResult(search, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		nextStarted(poi, SuperMarketSelectCoversation.class);
		School mine = (School) Var.get(Var.register.school);
		assertEquals("翠湖园", mine.getName());
		assertTrue(mine.getId() > 5);

		// later lists find it: the search in my city
		text(poi, R.id.searchkey, "翠湖");
		poi.findViewById(R.id.search).performClick();
		assertEquals(Arrays.asList("翠湖园"), rows(poi, "搜索结果"));

		// the start's route for a logged-in user with no community: the WX screen stores my choice
		loginPhone();
		final Activity wx = Robolectric.buildActivity(cn.melraro.nb.activityv2.PoiRegisterXiaoquInWXActivity.class)
				.setup().get();
		assertEquals(Arrays.asList("阳光小区", "幸福里小区", "翠湖园"), rows(wx, "附近的小区"));
		AdapterView<?> list = (AdapterView<?>) wx.findViewById(R.id.listView1);
		list.performItemClick(null, 2 + 1, 0);
		nextStarted(wx, cn.melraro.nb.activityv2.SuperMarketSelectInWXCoversation.class);
		String me = userGet();
		assertTrue(me, me.contains("\"schoolId\":2,\"school\":\"幸福里小区\"") && me.contains("\"cityName\":\"北京市\""));
	}

	@Test
	public void job4_chooseMyCity() throws Exception {
		ActivityController<PoiRegisterXiaoquActivity> screen = Robolectric.buildActivity(PoiRegisterXiaoquActivity.class)
				.setup();
		PoiRegisterXiaoquActivity poi = screen.get();
		rows(poi, "附近的小区");
		// the list's bottom bar opens the search dialog; its city opens the city screen
		AdapterView<?> list = (AdapterView<?>) poi.findViewById(R.id.listView1);
		list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list).findViewById(R.id.tv_0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.textView2).performClick();
		CityActivity city = Robolectric.buildActivity(CityActivity.class, nextStarted(poi, CityActivity.class)).setup().get();
		AdapterView<?> cities = (AdapterView<?>) city.findViewById(R.id.friends_contact_list);
		assertEquals(10, cities.getAdapter().getCount()); // areas.json
		cities.performItemClick(null, 4, 0);
		assertTrue(city.isFinishing());
		assertEquals("上海市", Var.get(Var.register.city));
		screen.pause().resume();
		assertEquals("上海市", ((TextView) dialog.findViewById(R.id.textView2)).getText().toString());
		// the dialog's search asks for the chosen city's communities only
		((TextView) dialog.findViewById(R.id.editText1)).setText("苑");
		((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("梧桐苑"), rows(poi, "搜索结果"));
	}

	@Test
	public void job7_hometown() throws Exception {
		loginPhone();
		HomeLandActivity land = Robolectric.buildActivity(HomeLandActivity.class).setup().get();
		choose(land, 1, 1, 1); // 广东省 深圳市 南山区
		actionBar(land, R.id.title_area_right).performClick();
		nextStarted(land, MainTabActivity.class);
		String me = userGet();
		assertTrue(me, me.contains("\"home_province\":\"440000\",\"home_city\":\"440300\",\"home_area\":\"440305\""));
		assertTrue(me, me.contains("\"homeLand\":\"广东省 深圳市 南山区\""));
		assertEquals("440300", User.getCurrentUser(app).getHome_city());

		// from the profile: the screen opens on the stored hometown
		UpdateHomeLandActivity update = Robolectric.buildActivity(UpdateHomeLandActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("深圳市", ((Spinner) update.findViewById(R.id.spcity)).getSelectedItem());
		choose(update, 2, 1, 2); // 北京市 北京市 海淀区
		actionBar(update, R.id.title_area_right).performClick();
		final Activity done = update;
		idleUntil("UpdateHomeLandLogined answered", new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		});
		assertTrue(userGet().contains("\"homeLand\":\"北京市 海淀区\""));
	}

	@Test
	public void job8_school() throws Exception {
		loginPhone();
		// as the profile editor opens it for the job "2"
		Intent open = new Intent(app, SchoolActivity.class).putExtra(SchoolActivity.RETURN, true);
		SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class, open).setup().get();
		AutoCompleteTextView name = (AutoCompleteTextView) school.findViewById(R.id.school_name);
		assertEquals(8, name.getAdapter().getCount()); // school.db
		name.setText("湖南大学");
		actionBar(school, R.id.title_area_right).performClick();
		idleUntil("schoolIsOpen answered", toast("该学校暂未开放，敬请期待"));
		name.setText("深圳大学");
		assertEquals("请选择专业或学院", ((TextView) school.findViewById(R.id.school_subject)).getHint().toString());
		actionBar(school, R.id.title_area_right).performClick();
		final Activity done = school;
		idleUntil("schoolIsOpen answered", new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(school).getResultCode());
		assertEquals("深圳大学", shadowOf(school).getResultIntent().getStringExtra(SchoolActivity.RESULT_XUEXIAO));
	}

	@Test
	public void job9_dynamicConfig() throws Exception {
		loginPhone();
		// the app list: fetched once, then read back from what DynamicConfig stored
		RoboSherlockActivity host = Robolectric.buildActivity(RoboSherlockActivity.class).setup().get();
		final ViewGroup apps = showFriends(host);
		idleUntil("the app list shows", new Callable<Boolean>() {
			public Boolean call() {
				return apps.getChildCount() == 3;
			}
		});
		assertEquals("邻里拼车", ((TextView) apps.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals(3, showFriends(host).getChildCount()); // at once, from the stored list

		// the school list: the home screen's title is my community, first of those in my city
		ToMyBoy home = Robolectric.buildActivity(ToMyBoy.class).setup().get();
		final TextView title = (TextView) home.getSupportFragmentManager().findFragmentByTag("示例").getView()
				.findViewById(R.id.title);
		idleUntil("the school list shows", new Callable<Boolean>() {
			public Boolean call() {
				return "阳光小区".equals(title.getText().toString());
			}
		});
		List<?> menu = DynamicConfig.getInstance(app).get(DynamicConfig.SCHOOL_LIST);
		assertEquals(Arrays.asList("阳光小区", "幸福里小区", "清风苑"), names(menu).subList(0, 3));
	}

	@Test
	public void theChecks() throws Exception {
		// categories: nothing ticked
		CategoryActivity cats = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		actionBar(cats, R.id.click_area).performClick();
		assertEquals("亲，请至少选择一个分类哦…", ShadowToast.getTextOfLatestToast());
		assertFalse(cats.isFinishing());
		CategoryInWxActivity wx = Robolectric.buildActivity(CategoryInWxActivity.class).setup().get();
		wx.findViewById(R.id.address_select_finish_btn).performClick();
		assertEquals("请至少选择一项", ShadowToast.getTextOfLatestToast());
		// community: empty city or name
		PoiRegisterXiaoquActivity poi = Robolectric.buildActivity(PoiRegisterXiaoquActivity.class).setup().get();
		text(poi, R.id.city, "北京市");
		poi.findViewById(R.id.search).performClick();
		assertEquals("请输入城市和小区", ShadowToast.getTextOfLatestToast());
		// city: none chosen
		CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
		city.findViewById(R.id.selectcity).performClick();
		assertEquals("请选择您所在城市", ShadowToast.getTextOfLatestToast());
		assertFalse(city.isFinishing());
		// hometown: no province
		HomeLandActivity land = Robolectric.buildActivity(HomeLandActivity.class).setup().get();
		actionBar(land, R.id.title_area_right).performClick();
		assertEquals("请选择[省][市]", ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	/** Ticks the grid cells at the positions, as a tap on each does. */
	static void tick(Activity a, int grid, int... positions) {
		GridView g = (GridView) a.findViewById(grid);
		for (int position : positions) {
			g.getAdapter().getView(position, null, g).findViewById(R.id.fl_container).performClick();
		}
	}

	static View actionBar(Activity a, int id) {
		return ((com.actionbarsherlock.app.SherlockFragmentActivity) a).getSupportActionBar().getCustomView().findViewById(id);
	}

	/** The names of the communities the screen lists once its header reads tips. */
	static List<String> rows(final Activity a, final String tips) throws Exception {
		final AdapterView<?> list = (AdapterView<?>) a.findViewById(R.id.listView1);
		idleUntil("the list shows " + tips, new Callable<Boolean>() {
			public Boolean call() {
				return tips.equals(((TextView) a.findViewById(R.id.tv_headertips)).getText().toString())
						&& !names(list).isEmpty();
			}
		});
		return names(list);
	}

	static List<String> names(AdapterView<?> list) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof School) {
				names.add(((School) adapter.getItem(i)).getName());
			}
		}
		return names;
	}

	/** Picks the rows of the province, city and area spinners in turn, each filled by the one before. */
	static void choose(Activity a, int... rows) {
		int[] spinners = { R.id.spprovince, R.id.spcity, R.id.sparea };
		for (int i = 0; i < rows.length; i++) {
			((Spinner) a.findViewById(spinners[i])).setSelection(rows[i]);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** Shows a new FriendsFragment in host; answers its row of apps. */
	static ViewGroup showFriends(RoboSherlockActivity host) {
		FriendsFragment friends = new FriendsFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, friends).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return (ViewGroup) friends.getView().findViewById(R.id.addinvitor);
	}

	static List<String> names(List<?> schools) {
		List<String> names = new ArrayList<String>();
		for (Object school : schools) {
			names.add(((School) school).getName());
		}
		return names;
	}

	static List<String> sorted(String csv) {
		List<String> list = new ArrayList<String>(Arrays.asList(csv.split(",")));
		java.util.Collections.sort(list);
		return list;
	}

	/** A new user in 阳光小区, logged in through the login screen; answers the phone number. */
	static String loginPhone() throws Exception {
		String phone = newPhone();
		register(phone, "secret12");
		login(phone, "secret12");
		return phone;
	}

	/** The stand-in's login answer for phone (what it stored for that user). */
	static String stored(String phone) throws Exception {
		return new String(get(base + "/qinqin/loginAccount?account=" + phone + "&password=secret12"), "UTF-8");
	}

	/** The stand-in's userGet answer for the current user. */
	static String userGet() throws Exception {
		User me = User.getCurrentUser(RuntimeEnvironment.getApplication());
		return new String(get(base + "/qinqin/userGet?userName=" + me.getUserName()), "UTF-8");
	}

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
		// The bottom bar's row, tapped beside its links, picks nothing.
		list.performItemClick(list.getAdapter().getView(8, null, list), 8, 0);
		assertEquals(3, select.getSelectedUser().size());
		// Its search: the keyword's shops replace the list, none ticked.
		text(select, R.id.city, "北京市");
		text(select, R.id.searchkey, "鲜果");
		select.findViewById(R.id.search).performClick();
		idleUntil("the search's shops", () -> shops(list).size() == 1);
		assertEquals("搜索结果", text(select, R.id.tv_headertips));
		View bottom = list.getAdapter().getView(2, null, list);
		assertEquals(View.GONE, bottom.findViewById(R.id.tv_0).getVisibility());
		assertEquals(View.VISIBLE, bottom.findViewById(R.id.ll_1).getVisibility());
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
		// The screen loads twice (created, resumed): both answers land before the removal.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		row(list, 3).findViewById(R.id.ll_delete).performClick();
		idleUntil("one left", () -> shops(list).size() == 1);
		assertEquals("[1]", followed());

		// Add more: the shops near here that I don't follow yet.
		row(list, 1).findViewById(R.id.groupchat).performClick();
		next = nextStarted(mine, SuperMarketSelectCoversation.class);
		SuperMarketSelectCoversation select = Robolectric.buildActivity(SuperMarketSelectCoversation.class, next).setup()
				.get();
		ListView near = (ListView) select.findViewById(R.id.listView1);
		idleUntil("the shops near my community", () -> shops(near).size() == 6);
		assertFalse(shops(near).contains(shops(list).get(0)));
		near.performItemClick(near.getAdapter().getView(2, null, near), 2, 0);
		select.findViewById(R.id.address_select_finish_btn).performClick();
		idleUntil("followed", () -> select.isFinishing());
		assertEquals("[1, " + shops(near).get(1).getId() + "]", followed());
	}

	@Test
	public void theChecksOfTheShopSteps() throws Exception {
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

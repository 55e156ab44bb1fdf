package cn.melraro.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.melraro.nb.activityv2.CategoryActivity;
import cn.melraro.nb.activityv2.CategoryInWxActivity;
import cn.melraro.nb.activityv2.PoiRegisterXiaoquActivity;
import cn.melraro.nb.activityv2.PoiSearchXiaoquActivity;
import cn.melraro.nb.activityv2.SuperMarketSelectCoversation;
import cn.melraro.nb.data.Config;
import cn.melraro.nb.data.School;
import cn.melraro.nb.data.User;
import cn.melraro.nb.data.Var;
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
import org.robolectric.shadows.ShadowToast;

/** Sign-up's first steps (categories, community, city), hometown, school and the dynamic lists. */
public class SignUpTest extends ServerTest {
	Application app;

	@Before
	public void located() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(WXManager.class, "wxFragment", null);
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
				return tips.equals(((TextView) a.findViewById(R.id.tv_headertips)).getText().toString());
			}
		});
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof School) {
				names.add(((School) adapter.getItem(i)).getName());
			}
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
}

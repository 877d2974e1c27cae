/*
 * Checks how category trees from the stub server become screens, and how the application resolves
 * paths into that tree. The screen tests launch a sample app, change its loaded JSON in place
 * where a case needs it, tap a visible text, and check the started activity's class and its
 * category extra. That extra lists the index taken at each level, such as [1, 1] for the second
 * child of the second category. The other tests call AppsBuilderApplication, Utility and
 * AppsBuilderAdapter directly on a bare activity: folding extra categories into a more tab,
 * resolving paths, intents agreeing with fragment bundles across the stub apps, and columns per
 * layout name.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Category screens (list, grid, list1, low panel, feed-filled) and the rules they use. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

	/** Waits until the screen shows the text. */
	static void shows(Activity a, String text) {
		// The text doubles as the failure message; view matches only visible TextViews, so hidden
		// text does not count.
		assertTrue(text, AppRunner.waitFor(() -> AppRunner.view(a.getWindow().getDecorView(), text) != null, 5000));
	}

	static Activity open(Activity from, String text, Class<?> screen, Integer... path) {
		AppRunner.tap(from.getWindow().getDecorView(), text);
		Activity next = AppRunner.next(5000);
		assertEquals(screen, next.getClass());
		// The Integer varargs arrive as an array, so Arrays.asList compares equal to the ArrayList
		// extra element by element.
		assertEquals(Arrays.asList(path), next.getIntent().getIntegerArrayListExtra("category"));
		return next;
	}

	@Test
	public void listHomeOpensFeedFilledCategoriesAndFeeds() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		shows(home, "Topics");
		assertEquals("Zenrinex List", ((TextView) home.findViewById(R.id.title)).getText().toString());
		TextView sections = AppRunner.view(home.getWindow().getDecorView(), "Sections");
		assertEquals(Color.parseColor("#212121"), sections.getCurrentTextColor());

		Activity topics = open(home, "Topics", AppsBuilderCategory.class, 1);
		shows(topics, "Useful links");
		// Path [1, 0] resolves to the first child of Topics once its screen has shown.
		assertEquals("About us", ((AppsBuilderApplication) home.getApplication())
				.getCategory(home, new ArrayList<Integer>(Arrays.asList(1, 0))).getString("nome"));
		open(topics, "Useful links", AppsBuilderWebView.class, 1, 1);
		open(home, "News", AppsBuilderFeed.class, 2);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void gridHomeStyledInThreeColumnsOpensTheTappedCell() throws Exception {
		// demo signs in and opens App ID 2, a grid home.
		Activity home = AppRunner.demo(2);
		shows(home, "More");
		assertEquals("Zenrinex Grid", ((TextView) home.findViewById(R.id.title)).getText().toString());
		assertEquals(Color.parseColor("#1B5E20"), ((ColorDrawable) home.findViewById(R.id.header).getBackground()).getColor());
		// columns counts the cells in the first row of the low panel.
		assertEquals(3, columns(home.findViewById(R.id.lowpanel)));

		Activity more = open(home, "More", AppsBuilderCategory.class, 5);
		shows(more, "Welcome");
		assertEquals(2, columns(more.findViewById(R.id.lowpanel)));
		open(more, "Welcome", AppsBuilderWebView.class, 5, 1);
	}

	@Test
	@Config(qualifiers = "mcc001", shadows = MapTest.NoPlaceGeocoder.class)
	public void tabSlideListRowWithoutAnActivityDoesNothing() throws Exception {
		// The category at [4, 1] is edited in the loaded JSON into a kml map, a type with no
		// activity, so the tap below must send no intent within 500 ms.
		AppsBuilderTabSlideActivity slide = (AppsBuilderTabSlideActivity) AppRunner.demo(4);
		((AppsBuilderApplication) slide.getApplication()).getCategory(slide, new ArrayList<Integer>(Arrays.asList(4, 1)))
				.put("option", new JSONObject("{\"type\":\"map\",\"maptype\":\"kml\",\"kml\":\"/files/places.kml\"}"));
		// Tapping Sections in the indicator shows the page whose fragment is at index 4.
		AppRunner.tap(slide.findViewById(R.id.indicator), "Sections");
		shows(slide, "Contacts");
		AppRunner.tap(slide.fragments.get(4).getView(), "Contacts");
		assertNull(AppRunner.nextIntent(500));
	}

	@Test
	public void failedFeedShowsItemEmptyAlsoInATabSlideWithoutLayoutOption() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		shows(home, "Topics");
		JSONArray cats = ((AppsBuilderApplication) home.getApplication()).getInfos(home).getJSONArray("categories");
		JSONObject topics = cats.getJSONObject(1);
		// The feed URL is pointed at missing.rss so that loading fails and the page shows its
		// empty-item text.
		topics.getJSONObject("option").put("url", "missing.rss");
		shows(open(home, "Topics", AppsBuilderCategory.class, 1), "Item empty...");
		// the same page as the tab of a tab slide whose category has no layoutoption
		cats.getJSONObject(0).put("layout", "tabslide").put("child", new JSONArray().put(topics)).remove("layoutoption");
		// Category 0 is now a tab slide whose only child is Topics, without layoutoption; the
		// failed feed must show the same text inside the tab.
		shows(open(home, "Sections", AppsBuilderTabSlideActivity.class, 0), "Item empty...");
	}

	static int columns(View panel) {
		// Child 0 of the panel is its first row, so that row's child count is the number of
		// columns.
		return ((ViewGroup) ((ViewGroup) panel).getChildAt(0)).getChildCount();
	}

	@Test
	public void listFallsBackToList1AndLowPanelPagesHorizontallyWithDots() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		shows(home, "Sections");
		JSONObject infos = ((AppsBuilderApplication) home.getApplication()).getInfos(home);
		JSONObject sections = infos.getJSONArray("categories").getJSONObject(0);
		// cell margins are beyond a plain list
		sections.put("layoutoption", new JSONObject("{\"cell_margin\":[2,2,2,2]}"));
		// With cell_margin set, the category opens as list1: no ListView, and a low panel of one
		// column.
		Activity list1 = open(home, "Sections", AppsBuilderCategory.class, 0);
		shows(list1, "Links");
		assertNull(list1.findViewById(android.R.id.list));
		assertEquals(1, columns(list1.findViewById(R.id.lowpanel)));

		// a low panel of the 11 home categories: one row, 2 per page, 6 pages
		sections.put("layout", "lowpanel").put("layoutoption", new JSONObject())
				.put("child", new JSONArray(infos.getJSONArray("categories").toString()));
		// 11 categories at 2 per page need 6 pages, as 11 / 2 rounds up to 6, hence 6 dots.
		Activity panel = open(home, "Sections", AppsBuilderCategory.class, 0);
		shows(panel, "Members");
		ViewGroup dots = (ViewGroup) panel.findViewById(R.id.page_indicator);
		assertEquals(6, dots.getChildCount());
		// The current page's dot is fully opaque; the others are dimmed.
		assertEquals(1f, dots.getChildAt(0).getAlpha(), 0);
		assertTrue(dots.getChildAt(1).getAlpha() < 1);
		View pager = panel.findViewById(R.id.lowpanelH);
		// Scrolling by one pager width moves to the second page, and the dots follow.
		pager.scrollTo(pager.getWidth(), 0);
		assertEquals(1f, dots.getChildAt(1).getAlpha(), 0);
		assertTrue(dots.getChildAt(0).getAlpha() < 1);
		// Gallery is the sixth child, index 5, of the copied list.
		open(panel, "Gallery", AppsBuilderGallery.class, 0, 5);
	}

	@Test
	public void setTabAndGetCategory() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		// Seven top categories, the first with one child, and a style naming the image for the
		// more tab.
		String seven = "{\"style\":{\"moreimg\":\"/m.png\"},\"categories\":[{\"nome\":\"0\",\"child\":[{\"nome\":\"00\"}]},"
				+ "{\"nome\":\"1\"},{\"nome\":\"2\"},{\"nome\":\"3\"},{\"nome\":\"4\"},{\"nome\":\"5\"},{\"nome\":\"6\"}]}";
		app.setInfos(new JSONObject(seven));
		// With the third argument true, all 7 categories stay as they are.
		app.setTab(a, true, true);
		assertEquals(7, app.getInfos(a).getJSONArray("categories").length());
		// Running the fold twice checks that an already folded list is not folded again.
		for (int i = 0; i < 2; i++) {
			app.setTab(a, true, false);
			JSONArray tabs = app.getInfos(a).getJSONArray("categories");
			// Five tabs remain: the first four, then a more tab holding the last three categories
			// as children, so [4, 2] is category 6.
			assertEquals(5, tabs.length());
			assertEquals("3", tabs.getJSONObject(3).getString("nome"));
			JSONObject more = tabs.getJSONObject(4);
			assertEquals("more", more.getString("nome"));
			assertEquals("/m.png", more.getString("img"));
			assertEquals(3, more.getJSONArray("child").length());
			assertEquals("6", app.getCategory(a, new ArrayList<Integer>(Arrays.asList(4, 2))).getString("nome"));
		}
		// With only five categories nothing is folded, and [4] is category 4 itself.
		app.setInfos(new JSONObject(seven.replace(",{\"nome\":\"5\"},{\"nome\":\"6\"}", "")));
		app.setTab(a, true, false);
		assertEquals("4", app.getCategory(a, new ArrayList<Integer>(Arrays.asList(4))).getString("nome"));

		// A null or empty path resolves to the root infos object.
		assertEquals(app.getInfos(a), app.getCategory(a, null));
		assertEquals(app.getInfos(a), app.getCategory(a, new ArrayList<Integer>()));
		assertEquals("00", app.getCategory(a, new ArrayList<Integer>(Arrays.asList(0, 0))).getString("nome"));
		// Paths that leave the tree give null: index 9 past the top level, child 3 past the single
		// child, and a child of a category that has none.
		assertNull(app.getCategory(a, new ArrayList<Integer>(Arrays.asList(9))));
		assertNull(app.getCategory(a, new ArrayList<Integer>(Arrays.asList(0, 3))));
		assertNull(app.getCategory(a, new ArrayList<Integer>(Arrays.asList(1, 0))));
	}

	@Test
	public void intentAndFragmentAgreeForEveryCategoryType() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, String> fragments = new HashMap<String, String>();
		// Each entry is screen:fragment; without a fragment part the class is Fragment plus the
		// screen, so Feed maps to AppsBuilderFragmentFeed and TabSlideActivity to
		// AppsBuilderFragmentCategory.
		for (String s : new String[] {"Category", "TabSlideActivity:FragmentCategory", "Feed", "Audio", "Gallery", "WebView", "Contact", "map:FragmentMap", "form:FragmentForm"}) {
			String[] p = s.split(":");
			fragments.put(p[0], "com.zenrinex.AppsBuilder" + (p.length > 1 ? p[1] : "Fragment" + s));
		}
		Map<String, String> seen = new HashMap<String, String>();
		for (int id = 1; id <= 5; id++) {
			// Reads stub apps 1 to 5 straight from disk and walks each category tree in them.
			String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/apps/" + id + ".json")), "UTF-8");
			agree(a, new JSONObject(json).getJSONArray("categories"), new ArrayList<Integer>(), fragments, seen);
		}
		// Each screen type in the map must occur in the stubs; seen keeps the last name met, so
		// Sections and Slides are the last category and tab slide pages in walk order.
		assertEquals(fragments.size(), seen.size());
		assertEquals("Sections", seen.get("Category"));
		assertEquals("Slides", seen.get("TabSlideActivity"));
		// An unknown option type gets neither an intent nor a bundle.
		JSONObject unknown = new JSONObject("{\"option\":{\"type\":\"nothing\"}}");
		assertNull(Utility.getIntent(a, unknown, new ArrayList<Integer>()));
		assertNull(Utility.getClass(a, unknown, new ArrayList<Integer>()));
	}

	private static void agree(Activity a, JSONArray cats, ArrayList<Integer> path, Map<String, String> fragments, Map<String, String> seen) throws Exception {
		for (int i = 0; i < cats.length(); i++) {
			JSONObject c = cats.getJSONObject(i);
			// Each child gets its own copy of the path, so siblings do not share one list.
			ArrayList<Integer> p = new ArrayList<Integer>(path);
			p.add(i);
			Intent intent = Utility.getIntent(a, c, p);
			Bundle b = Utility.getClass(a, c, p);
			// map and form pages have no activity
			String screen = intent == null ? c.getJSONObject("option").getString("type")
					: intent.getComponent().getClassName().replace("com.zenrinex.AppsBuilder", "");
			String name = b.getString("class");
			// The bundle's class must be the fragment mapped to that screen; the category's name
			// is the failure message.
			assertEquals(c.getString("nome"), fragments.get(screen), name);
			seen.put(screen, c.getString("nome"));
			// For activity pages, each bundle extra other than class must equal the intent's extra
			// of the same key.
			if (intent != null)
				for (String k : b.keySet())
					if (!k.equals("class"))
						assertEquals(c.getString("nome") + " " + k, b.get(k), intent.getExtras().get(k));
			assertEquals(p, b.getIntegerArrayList("category"));
			// tabslide is true only for tab slide pages.
			assertEquals(screen.equals("TabSlideActivity"), b.getBoolean("tabslide"));
			if (c.has("child"))
				agree(a, c.getJSONArray("child"), p, fragments, seen);
		}
	}

	@Test
	public void adapterColumnsFollowTheLayoutName() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] names = {"grid1", "grid", "grid3", "grid4", "grid5", "grid7", "list1", "lowpanel"};
		// Expected columns: grid1, grid3, grid4 and grid5 give 1, 3, 4 and 5; grid, grid7 and
		// lowpanel give 2; list1 gives 1.
		int[] columns = {1, 2, 3, 4, 5, 2, 1, 2};
		for (int i = 0; i < names.length; i++) {
			// A fresh page for each name keeps rows from an earlier layout from adding to the
			// count.
			View page = a.getLayoutInflater().inflate(R.layout.lowpanelview, null);
			// An empty adapter is enough, as only the columns setGridLayout sets up are checked.
			new AppsBuilderAdapter(a, new JSONArray(), new JSONObject(), R.layout.lowpanelitem, false)
					.setGridLayout(a, page, names[i], null);
			assertEquals(names[i], columns[i], columns(page.findViewById(R.id.lowpanel)));
		}
	}
}

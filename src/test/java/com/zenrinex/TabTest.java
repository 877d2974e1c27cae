/*
 * Exercises AppsBuilderTabView, the tab home of demo 3, and AppsBuilderTabSlideActivity, the slide
 * home of demo 4, both under mcc001. content returns the fragment shown in realtabcontent. tab
 * clicks a child of the tab bar and checks the page class and its category path, an integer list
 * naming the category (Videos under more has 4, 1). Some steps edit the in-memory app JSON through
 * getInfos or getCategory before a click, so the page then built reflects the changed entry. popup
 * clicks the header's right button and returns the menu of the latest popup shown.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** Low-panel tabs with their "more" tab and tab-slide child, and the tab-slide home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class TabTest {

	static Fragment content(AppsBuilderTabView tabs) {
		// This is the page the tab home currently shows; tab slides are shown elsewhere, in
		// tabslide_container.
		return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	static Fragment tab(AppsBuilderTabView tabs, int index, Class<?> page) {
		((ViewGroup) tabs.findViewById(R.id.tabbar)).getChildAt(index).performClick();
		// The page is read only after AppRunner.settle, so content returns the page the click
		// brought in.
		AppRunner.settle(50);
		Fragment f = content(tabs);
		assertEquals(page, f.getClass());
		// A tab's page has a one-element path: the tab's own index, which is also its category's
		// index.
		assertEquals(Arrays.asList(index), f.getArguments().getIntegerArrayList("category"));
		return f;
	}

	@Test
	public void lowPanelTabsOpenTheirPagesAndMoreHoldsTheRest() throws Exception {
		AppsBuilderTabView tabs = (AppsBuilderTabView) AppRunner.demo(3);
		View bar = tabs.findViewById(R.id.tabbar);
		// The bar holds four categories and then more, which lists the categories that do not fit.
		assertEquals(Arrays.asList("News", "Map", "Gallery", "Contacts", "more"), AppRunner.texts(bar));
		// Before any click, the first tab's feed page is shown.
		assertEquals(AppsBuilderFragmentFeed.class, content(tabs).getClass());
		CategoryTest.shows(tabs, "New season opens");
		tab(tabs, 1, AppsBuilderFragmentMap.class);
		tab(tabs, 2, AppsBuilderFragmentGallery.class);
		tab(tabs, 3, AppsBuilderFragmentContact.class);
		CategoryTest.shows(tabs, "Call us");
		Fragment more = tab(tabs, 4, AppsBuilderFragmentCategory.class);
		CategoryTest.shows(tabs, "Add news");
		View page = more.getView();
		// The more page's texts start with its own title, followed by its entries.
		assertEquals(Arrays.asList("more", "Slides", "Pages in a tab slide", "Videos", "Add news"), AppRunner.texts(page));

		AppRunner.tap(page, "Videos");
		// A tapped entry replaces the page inside the same tab instead of starting an activity.
		assertEquals(AppsBuilderFragmentFeed.class, content(tabs).getClass());
		assertEquals(Arrays.asList(4, 1), content(tabs).getArguments().getIntegerArrayList("category"));
		tabs.onBackPressed();
		// Back pops to the very same more fragment instance, not a new one.
		assertEquals(more, content(tabs));

		CategoryTest.shows(tabs, "Slides");
		AppRunner.tap(more.getView(), "Slides");
		View slide = tabs.findViewById(R.id.tabslide_container);
		// A tab slide is shown in tabslide_container, and realtabcontent is hidden while it is up.
		assertEquals(View.VISIBLE, slide.getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.realtabcontent).getVisibility());
		assertEquals("Slides", AppRunner.texts(slide.findViewById(R.id.header)).get(0));
		// There is one indicator title per child of Slides.
		assertEquals(Arrays.asList("About", "Welcome", "Links"), AppRunner.texts(slide.findViewById(R.id.indicator)));
		// bundles holds each slide child's arguments; child 1 of Slides, path 4, 0, has path 4, 0,
		// 1.
		assertEquals(Arrays.asList(4, 0, 1), tabs.bundles.get(1).getIntegerArrayList("category"));
		// its back arrow returns to "more"
		View back = slide.findViewById(R.id.header).findViewById(R.id.left_btn);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(View.GONE, slide.getVisibility());
		// Closing the slide swaps the visibilities back.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.realtabcontent).getVisibility());
		assertEquals(more, content(tabs));
		AppRunner.settle(50);
		// isVisible is checked only after a settle, once the fragment is shown again.
		assertTrue(more.isVisible());

		// a tab that is a tab slide keeps the home header, with no back arrow
		tabs.app.getInfos(tabs).getJSONArray("categories").getJSONObject(4).put("layout", "tabslide");
		((ViewGroup) tabs.findViewById(R.id.tabbar)).getChildAt(4).performClick();
		// With layout set to tabslide, clicking the tab opens the slide directly.
		assertEquals(View.VISIBLE, slide.getVisibility());
		// The arrow is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, back.getVisibility());
	}

	/** The popup of the header's menu button (set by the current page, see updatePopup). */
	static Menu popup(Activity a) {
		a.findViewById(R.id.header).findViewById(R.id.right_btn).performClick();
		// ShadowPopupMenu gives the latest popup shown, which is the one the click just opened.
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	@Test
	public void tabSlideHomeSwitchesPagesOnTitleTapAndSwipe() throws Exception {
		AppsBuilderTabSlideActivity slide = (AppsBuilderTabSlideActivity) AppRunner.demo(4);
		View indicator = slide.findViewById(R.id.indicator);
		List<String> titles = Arrays.asList("News", "Videos", "Podcast", "Gallery", "Sections", "Where we are", "Monuments");
		// The indicator shows one title per category of the slide home.
		assertEquals(titles, AppRunner.texts(indicator));
		assertEquals("Zenrinex Slide", AppRunner.texts(slide.findViewById(R.id.header)).get(0));
		// Seven pages, matching the seven titles.
		assertEquals(7, slide.pager.getAdapter().getCount());
		// The address page geocodes on the main thread, and Robolectric's Geocoder has no backend:
		// it blocks for 15 s each time the page is built. This test needs a map page, not that one.
		slide.app.getInfos(slide).getJSONArray("categories").getJSONObject(5).getJSONObject("option")
				.put("maptype", "kml").put("kml", "/files/places.kml");

		AppRunner.tap(indicator, "Sections");
		// A title tap keeps three indexes in step: the pager, the indicator and the activity's
		// curr field, all 4 for Sections.
		assertEquals(4, slide.pager.getCurrentItem());
		assertEquals(4, slide.indicator.getCurrentItem());
		assertEquals(4, slide.curr);
		Menu menu = popup(slide);
		assertNotNull(menu.findItem(R.id.reload));
		// The popup follows the current page: Sections has reload and no satellite item.
		assertNull(menu.findItem(R.id.satellite));
		View sections = slide.fragments.get(4).getView();
		CategoryTest.shows(slide, "Contacts");
		AppRunner.tap(sections, "About");
		Intent about = AppRunner.nextIntent(5000);
		assertEquals(AppsBuilderWebView.class.getName(), about.getComponent().getClassName());
		// An entry of Sections opens AppsBuilderWebView as a new activity, with path 4, 0 below
		// Sections' index.
		assertEquals(Arrays.asList(4, 0), about.getIntegerArrayListExtra("category"));

		// a swipe to a map page rebuilds that page
		Fragment map = slide.fragments.get(5);
		slide.pager.setCurrentItem(5);
		// setCurrentItem alone, with no tap, also moves the indicator and curr.
		assertEquals(5, slide.indicator.getCurrentItem());
		assertEquals(5, slide.curr);
		assertEquals(AppsBuilderFragmentMap.class, slide.fragments.get(5).getClass());
		// A different instance at index 5 shows that arriving on the map page rebuilt it.
		assertNotSame(map, slide.fragments.get(5));
		slide.pager.setCurrentItem(0);
		// Back on page 0, the popup offers refresh.
		assertNotNull(popup(slide).findItem(R.id.refresh));

		// turned, the slide is built again
		AppRunner.settle(50);
		// recreate builds a new activity as a configuration change would. Its pager is rebuilt,
		// and a full seven-page adapter is waited for.
		AppsBuilderTabSlideActivity turned = (AppsBuilderTabSlideActivity) AppRunner.controllers.get(slide).recreate().get();
		assertTrue(AppRunner.waitFor(() -> turned.pager != null && turned.pager.getAdapter().getCount() == 7, 10000));
	}
}

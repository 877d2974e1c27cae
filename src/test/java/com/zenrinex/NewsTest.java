/*
 * Tests news feeds as an activity and as a tab fragment. news and tab return the feed once its
 * items are loaded, and shown waits for a page's WebView HTML. swipe sends a down and an up event
 * 100 ms apart, then advances the main looper. search runs the search dialog and returns the
 * list's row count, and GalleryTest uses it too. sendForm waits for the add form's two fields,
 * types into the first and presses send. The tests cover opening an item according to its show
 * value, swiping, sharing, adding through the form and case-insensitive search.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** News feeds, as an activity (app 1) and as a tab fragment (app 3). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/** App 1's News page (home row 2) with its feed loaded. */
	static AppsBuilderFeed news() throws Exception {
		AppRunner.launch();
		AppRunner.tap(AppRunner.next(10000).getWindow().getDecorView(), 2);
		final AppsBuilderFeed feed = (AppsBuilderFeed) AppRunner.next(5000);
		// The wait is not asserted here; a feed that never loads fails later, when items is still
		// null.
		AppRunner.waitFor(() -> feed.items != null, 10000);
		return feed;
	}

	/** App 3's News tab (demo sign-in) with its feed loaded. */
	static AppsBuilderFragmentFeed tab() throws Exception {
		FragmentActivity home = (FragmentActivity) AppRunner.demo(3);
		final AppsBuilderFragmentFeed feed = (AppsBuilderFragmentFeed) home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		AppRunner.waitFor(() -> feed.items != null, 10000);
		return feed;
	}

	static String shown(Activity page) {
		WebView web = (WebView) page.findViewById(R.id.content);
		// The page fills its WebView through loadDataWithBaseURL, so the shadow's last such call
		// holds the HTML.
		AppRunner.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** A quick swipe dx px to the left, then the time its animation takes. */
	static void swipe(View v, int dx) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		// With dx 80 the pointer moves from x 300 to 220 within 100 ms; with dx 40 it stops at
		// 260.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300 - dx, 100, 0));
		// Idling the looper for 300 ms lets the slide-out animation end before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void itemOpensAsNewsSwipesToTheNextAndShares() throws Exception {
		AppsBuilderFeed feed = news();
		View root = feed.getWindow().getDecorView();
		assertTrue(AppRunner.texts(root).containsAll(Arrays.asList("New season opens", "Opening hours", "Read on the web site")));
		AppRunner.tap(root, 0);
		Activity page = AppRunner.next(5000);
		assertEquals("news", page.getIntent().getStringExtra("feedType"));
		assertTrue(shown(page).startsWith("<h1>New season opens</h1>"));

		// a quick swipe over 50 px to the left shows the next item once the slide-out ends
		WebView web = (WebView) page.findViewById(R.id.content);
		swipe(web, 40);
		// The 40 px swipe leaves the first item in place.
		assertTrue(shown(page).startsWith("<h1>New season opens</h1>"));
		swipe(web, 80);
		assertTrue(shown(page).startsWith("<h1>Opening hours</h1>"));

		AppRunner.menu(page.getWindow().getDecorView(), R.id.share);
		Intent chooser = AppRunner.nextIntent(1000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look this: Opening hours", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The share is for the item shown after the swipe, item 1, so both the subject and the
		// text come from it.
		assertEquals(feed.items.getJSONObject(1).getString("link"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void tabItemOpensByItsShow() throws Exception {
		AppsBuilderFragmentFeed feed = tab();
		View root = feed.getView();
		AppRunner.tap(root, 1);
		Activity page = AppRunner.next(5000);
		// A tab row opens the viewer with the tapped position as its index extra.
		assertEquals(1, page.getIntent().getIntExtra("index", -1));
		assertTrue(shown(page).startsWith("<h1>Opening hours</h1>"));

		// news.rss item 3 shows its link outside the app
		AppRunner.tap(root, 2);
		Intent out = AppRunner.nextIntent(1000);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		// Item 2's show value sends its link to an outside ACTION_VIEW instead of the viewer.
		assertEquals(feed.items.getJSONObject(2).getString("link"), out.getDataString());

		feed.items.getJSONObject(0).put("show", "none");
		AppRunner.tap(root, 0);
		// After show is set to none, the tap starts nothing, so no intent is found.
		assertNull(AppRunner.nextIntent(0));
		feed.items.getJSONObject(1).put("show", "insidelink");
		AppRunner.tap(root, 1);
		page = AppRunner.next(5000);
		// insidelink opens the item's link in an in-app web page titled with the item's title.
		assertEquals("web", page.getIntent().getStringExtra("feedType"));
		assertEquals("Opening hours", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals(feed.items.getJSONObject(1).getString("link"), shadowOf((WebView) page.findViewById(R.id.content)).getLastLoadedUrl());
	}

	/** Searches the feed under root for text; returns the rows shown. */
	static int search(View root, String text) {
		AppRunner.menu(root, R.id.search);
		Dialog d = AppRunner.dialog(1000);
		AppRunner.find(d.getWindow().getDecorView(), EditText.class).setText(text);
		AppRunner.press(d, Dialog.BUTTON_POSITIVE);
		// The row count is read after the positive button applies the filter; an empty text keeps
		// every row.
		return ((ListView) root.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	/** Types a title into the form on top of container and sends it; returns the form. */
	static View sendForm(FragmentActivity a, int container, String title) {
		View form = a.getSupportFragmentManager().findFragmentById(container).getView();
		final ViewGroup fields = (ViewGroup) form.findViewById(R.id.fields);
		// The form's fields are built after it appears, so the two fields are awaited before
		// typing.
		assertTrue(AppRunner.waitFor(() -> fields.getChildCount() == 2, 5000));
		((EditText) fields.getChildAt(0)).setText(title);
		form.findViewById(R.id.send).performClick();
		return form;
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void tabAddsThroughItsFormAndSearchMatchesAnyTextIgnoringCase() throws Exception {
		final AppsBuilderFragmentFeed feed = tab();
		View root = feed.getView();
		// One more than the current items, because the refreshed feed should include the item
		// sent.
		final int all = feed.items.length() + 1;
		AppRunner.menu(root, R.id.add);
		final View form = sendForm(feed.getActivity(), R.id.realtabcontent, "Tab fair");
		// The form leaves the window once the send succeeds.
		assertTrue(AppRunner.waitFor(() -> !form.isAttachedToWindow(), 5000));
		AppRunner.menu(root, R.id.refresh);
		assertTrue(AppRunner.waitFor(() -> feed.items.length() == all, 5000));
		assertEquals(1, search(root, "tab FAIR"));
		assertEquals(1, search(root, "outside THE app"));
		// Matching also looks at markup and dates, not only titles, and ignores case.
		assertEquals(1, search(root, "<B>"));
		assertEquals(1, search(root, "2024-03-10"));
		assertEquals(all, search(root, ""));
		assertEquals(1, search(root, "HOURS"));
		// the viewer pages through the result: its row 0 is the item found
		AppRunner.tap(root, 0);
		assertTrue(shown(AppRunner.next(5000)).startsWith("<h1>Opening hours</h1>"));
	}

	@Test
	public void formRefusesAnEmptyRequiredFieldThenAddsTheItemShownAfterRefresh() throws Exception {
		final AppsBuilderFeed feed = news();
		View root = feed.getWindow().getDecorView();
		final int before = feed.items.length();
		AppRunner.menu(root, R.id.add);
		// A title of a single space counts as empty: the field shows Required and the form stays
		// attached.
		final View form = sendForm(feed, android.R.id.content, " ");
		assertEquals("Required", String.valueOf(((EditText) ((ViewGroup) form.findViewById(R.id.fields)).getChildAt(0)).getError()));
		assertTrue(form.isAttachedToWindow());

		sendForm(feed, android.R.id.content, "Spring fair");
		assertTrue(AppRunner.waitFor(() -> !form.isAttachedToWindow(), 5000));
		// The sent item is not in items until a refresh reloads the feed.
		assertEquals(before, feed.items.length());
		AppRunner.menu(root, R.id.refresh);
		assertTrue(AppRunner.waitFor(() -> feed.items.length() == before + 1, 5000));
		assertTrue(AppRunner.texts(root).contains("Spring fair"));
		assertEquals(1, search(root, "spring FAIR"));
		assertEquals(before + 1, search(root, ""));
	}

	@Test
	public void feedThatFailsToLoadSaysItemEmpty() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		((AppsBuilderApplication) home.getApplication()).getCategory(home, new ArrayList<Integer>(Arrays.asList(2)))
				.getJSONObject("option").put("url", "missing.rss");
		// The tap comes after the category's url was pointed at a feed the server lacks, so the
		// page tries that url.
		AppRunner.tap(home.getWindow().getDecorView(), 2);
		final View page = AppRunner.next(5000).getWindow().getDecorView();
		// The failed load is polled until the page shows its empty-item text.
		assertTrue(AppRunner.waitFor(() -> AppRunner.texts(page).contains("Item empty..."), 10000));
	}
}

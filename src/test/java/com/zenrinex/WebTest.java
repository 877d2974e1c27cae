/*
 * Checks the three ways a web page is shown: a site loaded directly by URL, a site cached through
 * the server whose body is loaded as data, and Base64 text from the app JSON decoded to HTML. web
 * finds the shadow of the page's content WebView. loaded waits for the last loadDataWithBaseURL
 * call, checks its base URL is baseurl and returns its HTML. The tests cover these pages in the
 * list home, in a tab slide of demo 3, and behind a warning dialog for HTML holding a video tag.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import net.iharder.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Web pages by site URL (direct or cached through the server) and inline Base64 HTML. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	static ShadowWebView web(Activity page) {
		return shadowOf((WebView) page.findViewById(R.id.content));
	}

	static String loaded(final ShadowWebView web) {
		// If nothing loads in time, the value stays null and the next line throws, failing the
		// test.
		AppRunner.waitFor(() -> web.getLastLoadDataWithBaseURL() != null, 5000);
		// Every data load must use the app's baseurl as its base URL.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.baseurl), web.getLastLoadDataWithBaseURL().baseUrl);
		return web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void siteLoadsItsUrlCachedSiteItsBodyThroughTheServerHtmlItsDecodedText() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		String baseurl = home.getString(R.string.baseurl);
		View list = home.getWindow().getDecorView();
		AppRunner.tap(list, 6);
		Activity about = AppRunner.next(5000);
		assertEquals("About", ((TextView) about.findViewById(R.id.title)).getText().toString());
		// Home entry 6 is a direct site: its URL is loaded as baseurl plus /pages/about.html.
		assertEquals(baseurl + "/pages/about.html", web(about).getLastLoadedUrl());

		AppRunner.tap(list, 7);
		ShadowWebView cached = web(AppRunner.next(5000));
		// Entry 7 is cached, so no URL is loaded at all.
		assertNull(cached.getLastLoadedUrl());
		// The data must equal the server's links.html, read from the server's data folder relative
		// to the working directory.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/www/pages/links.html")), "UTF-8"), loaded(cached));

		AppRunner.tap(list, 8);
		// Entry 8's Base64 option decodes to exactly this HTML.
		assertEquals("<h1>Welcome</h1><p>This page is inline HTML in the app JSON.</p>", loaded(web(AppRunner.next(5000))));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void tabSlideCachedAndInlinePagesEachShowTheirOwnContent() throws Exception {
		AppsBuilderTabView tabs = (AppsBuilderTabView) AppRunner.demo(3);
		// Turning cache on for path 4, 0, 0 before Slides opens makes that child load about.html's
		// body as data.
		tabs.app.getCategory(tabs, new ArrayList<Integer>(Arrays.asList(4, 0, 0))).getJSONObject("option").put("cache", true);
		// The more tab's Slides entry opens the tab slide; fragments 0 and 1 are its first two
		// children.
		AppRunner.tap(TabTest.tab(tabs, 4, AppsBuilderFragmentCategory.class).getView(), "Slides");
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/www/pages/about.html")), "UTF-8"),
				loaded(shadowOf((WebView) tabs.fragments.get(0).getView().findViewById(R.id.content))));
		assertEquals("<h1>Welcome</h1><p>This page is inline HTML in the app JSON.</p>",
				loaded(shadowOf((WebView) tabs.fragments.get(1).getView().findViewById(R.id.content))));
	}

	@Test
	public void htmlWithAVideoLoadsOnlyOnceTheWarningIsConfirmed() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		String html = "<video src=\"/media/clip1.mp4\"></video>";
		((AppsBuilderApplication) home.getApplication()).getCategory(home, new ArrayList<Integer>(Arrays.asList(8)))
				.getJSONObject("option").put("txt", Base64.encodeBytes(html.getBytes("UTF-8")));
		// Entry 8's txt option now holds the encoded video HTML, set before the tap so the page
		// reads it.
		AppRunner.tap(home.getWindow().getDecorView(), 8);
		ShadowWebView welcome = web(AppRunner.next(5000));
		Dialog warning = AppRunner.dialog(2000);
		// A warning dialog comes first, and nothing is loaded until it is confirmed.
		assertNull(welcome.getLastLoadDataWithBaseURL());
		AppRunner.press(warning, Dialog.BUTTON_POSITIVE);
		// After confirmation the decoded HTML is loaded unchanged.
		assertEquals(html, loaded(welcome));
	}
}

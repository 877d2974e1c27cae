/*
 * Drives the app's start under Robolectric. The splash registers the device, loads the app JSON
 * and opens the home activity that JSON's layout names, then hands an image preload to
 * AppsBuilderDownloadService. Other tests pick demo apps by number through AppRunner.demo with the
 * mcc001 qualifier: one checks a tab home, another an app with no categories. A last test stops
 * the server to reach the connection error dialog.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start, from the splash to the home screen its layout names, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startRegistersLoadsPreloadsAndOpensTheListHome() throws Exception {
		// The device count is read first, so the later check needs just one more register_device
		// request, whatever earlier tests recorded.
		int registered = AppRunner.server().recorded("register_device").size();
		// the memory cache outlives a test's app: forget what earlier tests showed
		AppRunner.<LruCache<?, ?>>field(ImageManager.class, "memoryCache").evictAll();
		Activity home = AppRunner.launch();
		// home is reassigned to the activity that follows the splash, which is the real home.
		home = AppRunner.next(10000);
		assertTrue(home instanceof AppsBuilderCategory);
		final ListView list = (ListView) home.findViewById(android.R.id.list);
		// The served app JSON gives the home 11 category rows. The adapter is set only once
		// loading ends, so it is waited for.
		assertTrue(AppRunner.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11, 5000));
		assertEquals("Zenrinex List", ((TextView) home.findViewById(R.id.title)).getText().toString());
		// the categories' images are shown
		final ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image);
		assertTrue(AppRunner.waitFor(() -> image.getDrawable() != null, 5000));
		assertTrue(AppRunner.server().recorded("register_device").size() > registered);
		// The loaded app JSON is also kept locally, and its nome field is the title shown above.
		assertEquals("Zenrinex List", JSONManager.getAppJSONLocal(home).getString("nome"));

		// The next started service is the preload. Its images extra is a JSON array of image
		// paths.
		Intent preload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppsBuilderDownloadService.class.getName(), preload.getComponent().getClassName());
		JSONArray images = new JSONArray(preload.getStringExtra("images"));
		// handleIntent calls the service's onHandleIntent with the preload intent.
		Robolectric.buildIntentService(AppsBuilderDownloadService.class, preload).handleIntent();
		// app.png is shown nowhere on the home screen: only the preload fetches it
		final File cached = new File(new File(home.getCacheDir(), "images"),
				URLEncoder.encode(home.getString(R.string.baseurl) + images.getString(0), "UTF-8"));
		// The cache file is named by the URL-encoded full URL (baseurl plus the first image path)
		// inside the cache's images folder. Its appearing shows the preload stored the image.
		assertTrue(AppRunner.waitFor(() -> cached.exists(), 5000));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void layoutPicksTheHomeScreen() throws Exception {
		// Demo 3 names a tab home, so the start must end in AppsBuilderTabView.
		assertTrue(AppRunner.demo(3) instanceof AppsBuilderTabView);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void appWithoutCategoriesSaysItExpired() throws Exception {
		// Demo 6 has no categories, so the start answers with an expiry dialog instead of a home.
		AppRunner.demo(6);
		Dialog d = AppRunner.dialog(5000);
		assertTrue(AppRunner.texts(d.getWindow().getDecorView()).toString().contains("Your app has expired"));
	}

	@Test
	public void withTheServerDownTheStartAsksForTheConnection() throws Exception {
		AppRunner.server().stop();
		AppRunner.server = null; // the next test starts it again
		// The splash gets a plain ACTION_MAIN intent. With no server to reach, the start ends in a
		// dialog asking for the connection.
		AppRunner.start(AppsBuilderSplash.class, new Intent(Intent.ACTION_MAIN));
		Dialog d = AppRunner.dialog(5000);
		assertTrue(AppRunner.texts(d.getWindow().getDecorView()).toString().contains("Check your internet connection"));
	}
}

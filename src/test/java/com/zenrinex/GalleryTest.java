/*
 * Tests gallery lists and the full-screen AppsBuilderGallerySlider they open. The page helper
 * finds a slider page by scanning the fragment manager's private mAdded list for the fragment
 * whose num argument matches. tap presses a button on the page the ViewPager shows, and inserts
 * reads the content-resolver inserts that the shadow recorded. The main test walks share, save,
 * info and the prev/next buttons. It then holds the AsyncTask executor to check a slide that loads
 * after the slider comes back to the foreground, and it covers search and a missing image. Other
 * tests cover the slider category and the gallery tab.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Galleries open their images in the full-screen slider; its buttons; slider mode. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/** The view of the slider's page num. */
	@SuppressWarnings("unchecked")
	static View page(AppsBuilderGallerySlider slider, int num) {
		// Entries of the added list can be null, and each slider page fragment keeps its position
		// in the num argument.
		for (Fragment f : (List<Fragment>) AppRunner.field(slider.getSupportFragmentManager(), "mAdded"))
			if (f != null && f.getArguments().getInt("num") == num)
				return f.getView();
		// Null when no added fragment has that num yet; shown() treats this as not shown.
		return null;
	}

	/** Taps a button of the slider's shown page. */
	static void tap(AppsBuilderGallerySlider slider, int id) {
		page(slider, ((ViewPager) slider.findViewById(R.id.view_pager)).getCurrentItem()).findViewById(id).performClick();
		// Gives the work queued by the click time to run before the caller asserts on pages or
		// dialogs.
		AppRunner.settle(50);
	}

	/** Whether page num shows its downloaded image. */
	static boolean shown(AppsBuilderGallerySlider slider, int num) {
		View p = page(slider, num);
		Object d = p == null ? null : ((ImageView) p.findViewById(R.id.image)).getDrawable();
		// A page counts as shown only when its ImageView holds a BitmapDrawable with a bitmap, so
		// an empty or placeholder drawable fails.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static List<ShadowContentResolver.InsertStatement> inserts(Activity a) {
		// The shadow keeps inserts in call order, so index 0 is the share's insert and index 1 the
		// save's.
		return shadowOf(a.getContentResolver()).getInsertStatements();
	}

	@Test
	public void galleryItemOpensTheSliderWhoseButtonsShareSaveInformAndPage() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		AppRunner.tap(home.getWindow().getDecorView(), 5);
		Activity gallery = AppRunner.next(5000);
		assertTrue(gallery instanceof AppsBuilderGallery);
		AppRunner.tap(gallery.getWindow().getDecorView(), 1);
		AppsBuilderGallerySlider slider = (AppsBuilderGallerySlider) AppRunner.next(5000);
		JSONObject orange = new JSONArray(slider.getIntent().getStringExtra("items")).getJSONObject(1);
		assertEquals("Orange", orange.getString("title"));
		ViewPager pager = (ViewPager) slider.findViewById(R.id.view_pager);
		assertEquals(1, pager.getCurrentItem());
		// Row 1 opens the slider at item 1, and its image is awaited before any button is used.
		assertTrue(AppRunner.waitFor(() -> shown(slider, 1), 5000));

		tap(slider, R.id.share);
		Intent send = AppRunner.nextIntent(2000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing inserts the image into MediaStore first, and the stream URI points under the
		// external images URI.
		assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
		assertEquals("Orange", inserts(slider).get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));

		tap(slider, R.id.save);
		ContentValues saved = inserts(slider).get(1).getContentValues();
		assertEquals("The sunset.", saved.getAsString(MediaStore.Images.Media.DESCRIPTION));
		// DATE_TAKEN is the item's data string parsed with this pattern in the default time zone,
		// in milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(orange.getString("data")).getTime(),
				(long) saved.getAsLong(MediaStore.Images.Media.DATE_TAKEN));
		Dialog done = AppRunner.dialog(2000);
		assertTrue(AppRunner.texts(done.getWindow().getDecorView()).contains("Image Orange has been saved in system Gallery"));
		done.dismiss();
		tap(slider, R.id.info);
		Dialog info = AppRunner.dialogAfter(done, 2000);
		assertTrue(AppRunner.texts(info.getWindow().getDecorView()).contains("Orange\nThe sunset."));
		info.dismiss();

		// next stops at the last image, prev at the first
		int[][] steps = { { R.id.next_btn, 2 }, { R.id.next_btn, 2 }, { R.id.prev_btn, 1 }, { R.id.prev_btn, 0 }, { R.id.prev_btn, 0 } };
		// With three images (0 to 2) and the pager at 1, next goes to 2 and stays there, then prev
		// goes to 1, then 0, and stays at 0.
		for (int[] step : steps) {
			tap(slider, step[0]);
			assertEquals(step[1], pager.getCurrentItem());
		}

		// a slide still downloading when the slider goes to the background loads once it is back
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		AppRunner.tap(gallery.getWindow().getDecorView(), 0);
		AppsBuilderGallerySlider away = (AppsBuilderGallerySlider) AppRunner.next(5000);
		AppRunner.controllers.get(away).pause().stop();
		// The override is cleared before start and resume so that the reloaded download runs
		// normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		AppRunner.controllers.get(away).start().resume();
		assertTrue(AppRunner.waitFor(() -> shown(away, 0), 5000));

		// after a search the slider opens at the row tapped; an image the server lacks says so
		assertEquals(1, NewsTest.search(gallery.getWindow().getDecorView(), "sea"));
		((AppsBuilderGallery) gallery).items.getJSONObject(0).put("content", "/images/missing.png");
		// The edit to entry 0 of items is expected to reach the tapped row, whose slider page must
		// then report the image as not found.
		AppRunner.tap(gallery.getWindow().getDecorView(), 0);
		AppsBuilderGallerySlider missing = (AppsBuilderGallerySlider) AppRunner.next(5000);
		int index = missing.getIntent().getIntExtra("index", -1);
		assertEquals("Blue", new JSONArray(missing.getIntent().getStringExtra("items")).getJSONObject(index).getString("title"));
		// page() is checked for null first, because the page fragment exists only once the pager
		// builds it.
		assertTrue(AppRunner.waitFor(() -> page(missing, index) != null && AppRunner.texts(page(missing, index)).contains("Item not found..."), 5000));

		// an app without a style still opens the slider
		((AppsBuilderApplication) gallery.getApplication()).getInfos(gallery).remove("style");
		AppRunner.tap(gallery.getWindow().getDecorView(), 0);
		assertTrue(AppRunner.next(5000) instanceof AppsBuilderGallerySlider);
	}

	@Test
	public void sliderCategoryOpensItsFirstImageInTheSliderAndClosesTheGallery() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		AppRunner.tap(home.getWindow().getDecorView(), 0);
		Activity sections = AppRunner.next(5000);
		AppRunner.tap(sections.getWindow().getDecorView(), 2);
		Activity gallery = AppRunner.next(5000);
		assertTrue(gallery.getIntent().getBooleanExtra("slider", false));
		// The gallery starts the slider by itself, so the test reads the start request instead of
		// tapping.
		Intent slide = AppRunner.nextIntent(5000);
		assertEquals(AppsBuilderGallerySlider.class.getName(), slide.getComponent().getClassName());
		assertEquals(0, slide.getIntExtra("index", -1));
		assertEquals(3, new JSONArray(slide.getStringExtra("items")).length());
		// In slider mode the gallery finishes after handing its three items to the slider at index
		// 0.
		assertTrue(gallery.isFinishing());
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void galleryTabItemOpensTheSliderAtThatImage() throws Exception {
		// Child 2 of the tab bar is the gallery tab, and its fragment is read from realtabcontent
		// after the click.
		Activity home = AppRunner.demo(3);
		((ViewGroup) home.findViewById(R.id.tabbar)).getChildAt(2).performClick();
		Fragment tab = ((AppsBuilderTabView) home).getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		assertTrue(tab instanceof AppsBuilderFragmentGallery);
		AppRunner.tap(tab.getView(), 2);
		Intent slide = AppRunner.nextIntent(5000);
		assertEquals(AppsBuilderGallerySlider.class.getName(), slide.getComponent().getClassName());
		// Tapping row 2 gives index 2, which counts within the full item list sent as the items
		// extra.
		assertEquals(2, slide.getIntExtra("index", -1));
		assertEquals("Blue", new JSONArray(slide.getStringExtra("items")).getJSONObject(2).getString("title"));

		// after a search the slider opens at the row tapped
		assertEquals(1, NewsTest.search(tab.getView(), "sea"));
		AppRunner.tap(tab.getView(), 0);
		slide = AppRunner.nextIntent(5000);
		// After filtering, the intent's index still locates Blue within its own items extra.
		assertEquals("Blue", new JSONArray(slide.getStringExtra("items")).getJSONObject(slide.getIntExtra("index", -1)).getString("title"));
	}
}

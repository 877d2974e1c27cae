/*
 * Plays feed videos under Robolectric's ShadowVideoView. The tests call each player's
 * OnPreparedListener themselves, and that call is what makes the page start playback and seek. The
 * first test opens home entry 3, a video feed. It carries a play position from the inline
 * AppsBuilderVideoView to AppsBuilderFullScreenVideoView and back, then checks that a second item
 * starts fresh and that a page restored without a feed stays empty. fullScreenButton reaches a
 * controller through a named field and clicks its last child. The second test turns the first tab
 * of demo 3 into a slider over a video feed and plays its first clip inside the tab.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** A video feed item plays, goes full screen and comes back at the same position. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/** Presses the full-screen button the player's controller adds after its own controls. */
	static void fullScreenButton(Object owner, String field) {
		// ReflectionHelpers reads the named field whatever its visibility; the field must hold the
		// controller ViewGroup.
		ViewGroup controller = ReflectionHelpers.getField(owner, field);
		controller.getChildAt(controller.getChildCount() - 1).performClick();
	}

	@Test
	public void itemPlaysGoesFullScreenAndComesBackAtTheSamePosition() throws Exception {
		AppRunner.launch();
		// Home entry 3 opens the video feed.
		AppRunner.tap(AppRunner.next(10000).getWindow().getDecorView(), 3);
		AppsBuilderFeed feed = (AppsBuilderFeed) AppRunner.next(5000);
		// Item 0 of the feed opens its video page.
		AppRunner.tap(feed.getWindow().getDecorView(), 0);
		Activity page = AppRunner.next(5000);
		assertEquals("video", page.getIntent().getStringExtra("feedType"));
		final ImageView thumb = (ImageView) page.findViewById(R.id.thumb);
		// The thumbnail loads in the background, so it is waited for before it is clicked.
		assertTrue(AppRunner.waitFor(() -> thumb.getDrawable() != null, 5000));

		thumb.performClick();
		AppsBuilderVideoView video = (AppsBuilderVideoView) page.findViewById(R.id.video);
		ShadowVideoView player = shadowOf(video);
		String link = feed.items.getJSONObject(0).getString("content");
		// Clicking the thumbnail sets the player's path to the feed item's content link.
		assertEquals(link, player.getVideoPath());
		player.getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		// Once prepared, the player plays and the holderplay overlay turns INVISIBLE.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.holderplay).getVisibility());
		// 1500 is the position full screen must start from.
		video.seekTo(1500);

		fullScreenButton(video, "controller");
		Activity full = AppRunner.next(1000);
		assertTrue(full instanceof AppsBuilderFullScreenVideoView);
		// The full-screen activity gets the same link in its videoPath extra.
		assertEquals(link, full.getIntent().getStringExtra("videoPath"));
		VideoView fullVideo = (VideoView) full.findViewById(R.id.fullvideoview);
		shadowOf(fullVideo).getOnPreparedListener().onPrepared(null);
		// Once prepared, the full-screen player seeks to the position handed over, 1500.
		assertEquals(1500, fullVideo.getCurrentPosition());
		// 4000 is where the inline player must resume after full screen.
		fullVideo.seekTo(4000);

		// its own button leaves full screen; back on the page, the inline player, prepared again,
		// resumes there (the page resumes before the full-screen screen is destroyed, as on a device)
		fullScreenButton(full, "mediaController");
		// The full-screen button finishes the full-screen activity rather than starting another.
		assertTrue(full.isFinishing());
		AppRunner.controllers.get(full).pause();
		AppRunner.controllers.get(page).pause().stop().restart().start().resume();
		AppRunner.close(full);
		// Preparing the inline player again applies the position handed back, 4000.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(4000, video.getCurrentPosition());

		// another video of the feed shows its thumbnail and starts from the beginning
		AppRunner.close(page);
		AppRunner.tap(feed.getWindow().getDecorView(), 1);
		Activity second = AppRunner.next(5000);
		final ImageView secondThumb = (ImageView) second.findViewById(R.id.thumb);
		assertTrue(AppRunner.waitFor(() -> secondThumb.getDrawable() != null, 5000));
		// A different item carries no earlier position: holderplay is visible again, and playback
		// starts at 0.
		assertEquals(View.VISIBLE, second.findViewById(R.id.holderplay).getVisibility());
		secondThumb.performClick();
		AppsBuilderVideoView secondVideo = (AppsBuilderVideoView) second.findViewById(R.id.video);
		shadowOf(secondVideo).getOnPreparedListener().onPrepared(null);
		assertEquals(0, secondVideo.getCurrentPosition());

		// Android brings the page back in a new process, which has no feed: the page stays empty
		((AppsBuilderApplication) second.getApplication()).setFeed(null);
		// With the application's feed set to null, the recreated page has nothing to play, so no
		// path is set.
		Activity restored = AppRunner.controllers.get(second).recreate().get();
		AppRunner.settle(100);
		assertNull(shadowOf((VideoView) restored.findViewById(R.id.video)).getVideoPath());
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void sliderTabOpensItsFirstVideoInTheTab() throws Exception {
		final AppsBuilderTabView tabs = (AppsBuilderTabView) AppRunner.demo(3);
		// The first category becomes a slider over video.rss. The edit comes before the tab click,
		// so the page is built from it.
		tabs.app.getCategory(tabs, new ArrayList<Integer>(Arrays.asList(0))).put("layout", "slider")
				.getJSONObject("option").put("urltype", "video").put("url", "video.rss");
		((ViewGroup) tabs.findViewById(R.id.tabbar)).getChildAt(0).performClick();
		// The slider page is an AppsBuilderFragmentWebView, and it is waited for because it
		// appears after the click.
		assertTrue(AppRunner.waitFor(() -> TabTest.content(tabs) instanceof AppsBuilderFragmentWebView, 10000));
		View page = TabTest.content(tabs).getView();
		final View thumb = page.findViewById(R.id.thumb);
		// On this page the thumbnail arrives as a background, not as an image drawable.
		assertTrue(AppRunner.waitFor(() -> thumb.getBackground() != null, 5000));
		thumb.performClick();
		VideoView video = (VideoView) page.findViewById(R.id.video);
		// The first clip's path is matched by suffix, since a base URL comes before it.
		assertTrue(shadowOf(video).getVideoPath().endsWith("/media/clip1.mp4"));
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
	}
}

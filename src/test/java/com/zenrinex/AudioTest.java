/*
 * Checks that audio pages play through the player the application shares, by driving the app in
 * Robolectric against the stub server. Each test taps a row of an audio list, then checks the
 * player's source, the MediaController and the notification under NOTIFICATION_AUDIO. A search
 * first makes row 0 a known track. The helpers fake a ringing call through the telephony shadow
 * and, once the screen closes, read that shadow's registrations to check that the listener was
 * dropped. The first test also starts the notification's tap intent to check that it stops
 * playback; the second toggles pause to check that the notification follows the play state.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

/** Audio feeds play through the shared player, with controller and notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	/**
	 * Builds the URL the app streams a track from, baseurl plus /media/ plus the name, so tests
	 * can register it with the shadow player and match it against the player's source.
	 */
	static String track(String name) {
		return RuntimeEnvironment.getApplication().getString(R.string.baseurl) + "/media/" + name;
	}

	/** Robolectric's player plays only the sources it is told about. */
	@Before
	public void tracks() {
		// Each track gets a 60000 ms length and a zero preparation delay, so preparing completes
		// without a wait.
		for (String t : new String[] { "track1.mp3", "track2.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(track(t))),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * The system notification service; its shadow is read by NOTIFICATION_AUDIO to find the audio
	 * notification or see that it is gone.
	 */
	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The shadow of the activity's telephony service, used both to set the call state and to
	 * inspect listener registrations.
	 */
	static ShadowTelephonyManager phone(Activity a) {
		return shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** A call rings: playback pauses, and the controller's play resumes it. */
	static void ringThenPlay(Activity a, MediaController controller, MediaPlayer player) {
		// EMULATE makes the shadow player handle calls made in the wrong state as a real
		// MediaPlayer would.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Setting RINGING passes the new state to the registered listeners; the app must pause at
		// once, which the next assertion checks.
		phone(a).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.isPlaying());
		// The controller's play/pause button has the platform id named pause, looked up through
		// the system resources; a click while paused resumes.
		controller.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android")).performClick();
		assertTrue(player.isPlaying());
	}

	/** Closes the screen: its call-state listener is gone. */
	static void closeUnlistens(Activity a) {
		AppRunner.close(a);
		// The shadow keeps its listeners in a private map read by reflection; an empty map means
		// the screen unregistered when destroyed. Closing through AppRunner is what runs pause,
		// stop and destroy.
		assertTrue(((Map<?, ?>) AppRunner.field(phone(a), "phoneStateRegistrations")).isEmpty());
	}

	@Test
	public void podcastItemPlaysWithControllerAndNotificationWhoseTapStopsIt() throws Exception {
		AppRunner.launch();
		Activity home = AppRunner.next(10000);
		// Row 4 of the home list opens the audio page.
		AppRunner.tap(home.getWindow().getDecorView(), 4);
		AppsBuilderAudio audio = (AppsBuilderAudio) AppRunner.next(5000);
		// a search leaves Episode 2 alone as row 0: a tap plays that row
		CategoryTest.shows(audio, "Episode 2");
		assertEquals(1, NewsTest.search(audio.getWindow().getDecorView(), "second"));
		AppRunner.tap(audio.getWindow().getDecorView(), 0);
		// The player belongs to the application, not the screen, so it is read from there.
		MediaPlayer player = ((AppsBuilderApplication) audio.getApplication()).getPlayer();
		assertTrue(AppRunner.waitFor(player::isPlaying, 5000));
		assertEquals(track("track2.mp3"), shadowOf(player).getSourceUri().toString());
		MediaController controller = AppRunner.field(audio, "controller");
		assertTrue(controller.isShowing());
		ringThenPlay(audio, controller, player);
		Notification n = shadowOf(notifications()).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO);
		assertEquals("Episode 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The PendingIntent's saved intent is what a tap on the notification would send; it names
		// AppsBuilderAudioService, which is started here as an activity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppsBuilderAudioService.class.getName(), tap.getComponent().getClassName());
		Activity stop = AppRunner.start(AppsBuilderAudioService.class, tap);
		// Starting that screen stops the player outright (STOPPED, not paused), cancels the
		// notification and finishes itself.
		assertFalse(player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		assertNull(shadowOf(notifications()).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
		assertTrue(stop.isFinishing());
		closeUnlistens(audio);
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void podcastPagePlaysAndTheControllerPauseRemovesTheNotificationUntilResumed() throws Exception {
		// Under mcc001 the app goes through the demo sign-in; App ID 4 opens a fragment home.
		AppsBuilderFragmentActivity home = (AppsBuilderFragmentActivity) AppRunner.demo(4);
		((ViewGroup) home.indicator.getChildAt(0)).getChildAt(2).performClick();
		// Clicking the third tab button opens page 2, whose fragment and view may exist only after
		// the looper runs, hence the wait.
		assertTrue(AppRunner.waitFor(() -> home.fragments.get(2) != null && home.fragments.get(2).getView() != null, 5000));
		AppRunner.tap(home.fragments.get(2).getView(), 0);
		MediaPlayer player = ((AppsBuilderApplication) home.getApplication()).getPlayer();
		assertTrue(AppRunner.waitFor(player::isPlaying, 5000));
		assertEquals(track("track1.mp3"), shadowOf(player).getSourceUri().toString());
		Notification n = shadowOf(notifications()).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO);
		assertEquals("Episode 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		MediaController controller = AppRunner.field(home.fragments.get(2), "controller");
		assertTrue(controller.isShowing());
		// The same button toggles: the first click pauses and removes the notification, the second
		// resumes and posts it again.
		View pause = controller.findViewById(Resources.getSystem().getIdentifier("pause", "id", "android"));
		pause.performClick();
		assertFalse(player.isPlaying());
		assertNull(shadowOf(notifications()).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
		pause.performClick();
		assertTrue(player.isPlaying());
		assertEquals("Episode 1", shadowOf(notifications()).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO)
				.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// after a search the page's row 0 is the track found
		NewsTest.search(home.getWindow().getDecorView(), "second");
		// The search runs on the activity's decor view, but the row is tapped in page 2's fragment
		// view.
		AppRunner.tap(home.fragments.get(2).getView(), 0);
		// The source switching to track2 shows that the new tap replaced the playing track.
		assertTrue(AppRunner.waitFor(() -> track("track2.mp3").equals(shadowOf(player).getSourceUri().toString()), 5000));
		assertTrue(AppRunner.waitFor(player::isPlaying, 5000));
		ringThenPlay(home, controller, player);
		closeUnlistens(home);
	}
}

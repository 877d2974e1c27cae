/*
 * Checks the push path under Robolectric. poll sets the device's ANDROID_ID, runs
 * AppsBuilderPushService once and returns the newest notification it posted. One test follows that
 * notification's content intent to a dialog showing the message, then on to a restart of
 * AppsBuilderSplash. The other sends ACTION_BOOT_COMPLETED and checks that it starts the push
 * service. It then launches the app twice and expects the GCM registration id among the server's
 * recorded register_push requests. Both tests call AppRunner.server() first, so the server is up
 * before anything polls it.
 */
package com.zenrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.zenrinex.stubserver.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages polled by AppsBuilderPushService, the notification's dialog, GCM registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The text the served push message carries; the notification and the dialog are both compared
	 * against it.
	 */
	static final String MESSAGE = "Welcome! New items are waiting in News.";

	/** Runs the push service for this intent as this device (each device gets the message once). */
	static Notification poll(Intent intent, String device) {
		Application app = RuntimeEnvironment.getApplication();
		// Callers build the id with System.nanoTime(), so each call counts as a new device and
		// gets the message again even after other tests received it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Counting first lets the wait below see a new notification even when earlier tests left
		// some in the shadow manager.
		int before = nm.size();
		// startCommand passes flags 0 and start id 1. The intent is null in the first test and is
		// the boot-started intent in the second.
		ServiceController<AppsBuilderPushService> service = Robolectric.buildService(AppsBuilderPushService.class, intent).create().startCommand(0, 1);
		// The notification may come after startCommand returns, so the count is waited for; a
		// false result fails the test.
		assertTrue(AppRunner.waitFor(() -> nm.size() > before, 5000));
		service.destroy();
		// The last notification in the list is the one this poll added.
		return nm.getAllNotifications().get(nm.size() - 1);
	}

	@Test
	public void waitingMessageIsNotifiedAndOpensTheApp() throws Exception {
		AppRunner.server();
		Notification n = poll(null, "push-service-" + System.nanoTime());
		assertEquals(MESSAGE, shadowOf(n).getContentText().toString());
		// send() fires the PendingIntent; the activity it starts is the one AppRunner.next picks
		// up.
		n.contentIntent.send();
		AppRunner.next(1000);
		Dialog push = AppRunner.dialog(1000);
		assertTrue(AppRunner.texts(push.getWindow().getDecorView()).contains("Push Notification"));
		assertTrue(AppRunner.texts(push.getWindow().getDecorView()).contains(MESSAGE));
		// The positive button must restart AppsBuilderSplash, and the restart intent carries no
		// APPSBUILDER_EXTRA_PUSH.
		AppRunner.press(push, Dialog.BUTTON_POSITIVE);
		Intent restart = AppRunner.nextIntent(1000);
		assertEquals(AppsBuilderSplash.class.getName(), restart.getComponent().getClassName());
		assertEquals(null, restart.getStringExtra(AppsBuilderSplash.APPSBUILDER_EXTRA_PUSH));
	}

	@Test
	public void bootStartsThePollAndASecondStartSendsTheGcmId() throws Exception {
		AppRunner.server();
		Application app = RuntimeEnvironment.getApplication();
		// The boot broadcast alone must start AppsBuilderPushService, and that same started intent
		// is then polled like a normal start.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(AppRunner.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 1000));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppsBuilderPushService.class.getName(), started.getComponent().getClassName());
		assertEquals(MESSAGE, shadowOf(poll(started, "push-boot-" + System.nanoTime())).getContentText().toString());

		StubServer server = AppRunner.server();
		// The count is taken before the launches, so the wait below succeeds only on requests they
		// make.
		int before = server.recorded("register_push").size();
		AppRunner.launch();
		// After the first launch GCMRegistrar already holds a non-empty id; the second launch is
		// the one expected to post it.
		String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(regId.length() > 0);
		AppRunner.launch();
		assertTrue(AppRunner.waitFor(() -> server.recorded("register_push").size() > before, 5000));
		List<Map<String, String>> sent = server.recorded("register_push");
		// The newest recorded request carries the id in its regid parameter.
		assertEquals(regId, sent.get(sent.size() - 1).get("regid"));
	}
}

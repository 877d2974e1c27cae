package com.zenrinex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Polls the server for this device's push messages (get_push) at once and then every 15 minutes
 * while it runs, and shows each message as a notification that opens the splash's push dialog.
 */
public class AppsBuilderPushService extends Service {
	private static final long PERIOD = 15 * 60 * 1000;
	private static final String CHANNEL = "push";
	private Timer timer;
	/** Last notification id and request code used; the ones after the audio notification's. */
	private int lastId = AppsBuilderApplication.NOTIFICATION_AUDIO;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll();
				}
			}, 0, PERIOD);
		}
		return START_STICKY;
	}

	/** Asks the server for the waiting messages and notifies each; runs on the timer's thread. */
	private void poll() {
		// The id stored by AppsBuilderApplication.setIDApp, else the built-in one.
		int appId = getSharedPreferences(AppsBuilderApplication.SHARED_PREFERENCES, MODE_PRIVATE).getInt("appId", 0);
		if (appId == 0)
			appId = Integer.parseInt(getString(R.string.id_app));
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", Utility.deviceId(this));
		data.put("app", String.valueOf(appId));
		String answer = Utility.getRemoteFile(getString(R.string.baseurl) + getString(R.string.get_push), data, false);
		if (answer == null)
			return;
		try {
			JSONArray messages = new JSONArray(answer);
			for (int i = 0; i < messages.length(); i++)
				showNotification(messages.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Shows the message as a notification whose tap opens the splash's push dialog. */
	private void showNotification(String message) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL);
		} else
			builder = new Notification.Builder(this);
		Intent intent = AppsBuilderSplash.pushIntentGet(this, message);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = ++lastId;
		int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, intent, flags));
		nm.notify(id, builder.build());
	}

	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

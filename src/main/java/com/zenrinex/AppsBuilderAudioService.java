/*
 * Stops the shared audio player, removes the audio notification and closes at once, without
 * showing a screen.
 */
package com.zenrinex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class AppsBuilderAudioService extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.stopPlayer();
		
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
		
		this.finish();
	}

}

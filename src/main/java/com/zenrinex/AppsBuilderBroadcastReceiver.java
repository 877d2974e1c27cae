/*
 * Starts AppsBuilderPushService for each broadcast it receives, ignoring the intent's action and
 * extras.
 */
package com.zenrinex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppsBuilderBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AppsBuilderPushService.class));
    }
}

// Stand-in for Google Cloud Messaging's GCMRegistrar: registration id made and kept on the device.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Push registration; the id is made on the device at once and kept in SharedPreferences. */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Nothing to check here. */
	public static void checkDevice(Context context) {
	}

	/** The kept registration id, "" when none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Makes a registration id ("stub-" + a random UUID) and keeps it. */
	public static void register(Context context, String... senderIds) {
		prefs(context).edit().putString(KEY_REG_ID, "stub-" + UUID.randomUUID()).commit();
	}

	/** Forgets the registration id. */
	public static void unregister(Context context) {
		prefs(context).edit().remove(KEY_REG_ID).commit();
	}
}

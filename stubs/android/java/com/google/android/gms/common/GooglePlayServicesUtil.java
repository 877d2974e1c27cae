// Stand-in for Google Play Services' GooglePlayServicesUtil: Play Services are not on this device.
package com.google.android.gms.common;

import android.content.Context;

/** Availability check of Play Services. */
public class GooglePlayServicesUtil {

	/** Always SERVICE_MISSING: Play Services are not on this device. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SERVICE_MISSING;
	}
}

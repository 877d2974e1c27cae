// Stand-in for Google Play Services' LocationClient: never connects, as Play Services are missing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

/** Fused location client; without Play Services it never connects and knows no location. */
public class LocationClient implements GooglePlayServicesClient {

	private final OnConnectionFailedListener failedListener;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.failedListener = failedListener;
	}

	/** Reports SERVICE_MISSING to the failed listener. */
	public void connect() {
		if (failedListener != null)
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
	}

	public boolean isConnected() {
		return false;
	}

	public Location getLastLocation() {
		return null;
	}
}

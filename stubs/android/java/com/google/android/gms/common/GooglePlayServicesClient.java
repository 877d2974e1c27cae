// Stand-in for Google Play Services' GooglePlayServicesClient: the listener interfaces of a client.
package com.google.android.gms.common;

import android.os.Bundle;

/** A Play Services client; holds the listener interfaces its users implement. */
public interface GooglePlayServicesClient {

	/** Told when the client connects or disconnects. */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	/** Told when the client cannot connect. */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}

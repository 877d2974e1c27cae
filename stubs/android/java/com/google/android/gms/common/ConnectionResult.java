// Stand-in for Google Play Services' ConnectionResult: the outcome of connecting to Play Services.
package com.google.android.gms.common;

/** Result of a connection attempt: SUCCESS or an error code. */
public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

// Stand-in for Google Play Services' ConnectionResult (not served by any registry): the status code the app compares with.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}

// Stand-in for Google Play Services' MapsInitializer (not served by any registry): nothing to set up in memory.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}

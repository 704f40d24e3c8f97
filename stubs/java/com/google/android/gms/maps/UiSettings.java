// Stand-in for Google Play Services' UiSettings (not served by any registry): keeps the map's control flags.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mGesturesEnabled = true;
	private boolean mMyLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}

// Stand-in for Google Play Services' MarkerOptions (not served by any registry): position and title of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;
	private String mTitle;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}
}

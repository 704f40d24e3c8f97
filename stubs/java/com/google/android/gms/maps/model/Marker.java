// Stand-in for Google Play Services' Marker (not served by any registry): a marker kept by a GoogleMap, with its icon.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap mMap;
	private final LatLng mPosition;
	private final String mTitle;
	private BitmapDescriptor mIcon;

	/** Made by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	/** The icon set with setIcon, null for the default marker; for a host reading what is shown. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}
}

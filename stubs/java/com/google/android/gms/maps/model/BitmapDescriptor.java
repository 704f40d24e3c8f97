// Stand-in for Google Play Services' BitmapDescriptor (not served by any registry): a default marker image of one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final float mHue;

	BitmapDescriptor(float hue) {
		mHue = hue;
	}

	/** The marker's hue in degrees, for a host reading what the map shows. */
	public float getHue() {
		return mHue;
	}
}

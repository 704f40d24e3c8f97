// Stand-in for Google Play Services' BitmapDescriptor (not served by any registry): a default marker image of one hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final float mHue;

	BitmapDescriptor(float hue) {
		mHue = hue;
	}
}

// Stand-in for Google Play Services' BitmapDescriptorFactory (not served by any registry): coloured default markers.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_GREEN = 120.0f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}

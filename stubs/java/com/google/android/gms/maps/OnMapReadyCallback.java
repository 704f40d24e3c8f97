// Stand-in for Google Play Services' OnMapReadyCallback (not served by any registry): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}

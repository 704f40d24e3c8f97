// Stand-in for Google Play Services' CameraUpdate (not served by any registry): where the camera is told to go.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng mTarget;
	private final float mZoom;
	private final LatLngBounds mBounds;
	private final int mPadding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		mTarget = target;
		mZoom = zoom;
		mBounds = bounds;
		mPadding = padding;
	}

	/** The centre of a newLatLngZoom update, null for bounds. */
	public LatLng getTarget() {
		return mTarget;
	}

	/** The box of a newLatLngBounds update, null for a centre. */
	public LatLngBounds getBounds() {
		return mBounds;
	}
}

// Stand-in for Google Play Services' LatLngBounds (not served by any registry): the smallest box holding the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {
		private double mSud = Double.POSITIVE_INFINITY;
		private double mNord = Double.NEGATIVE_INFINITY;
		private double mOvest = Double.POSITIVE_INFINITY;
		private double mEst = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSud = Math.min(mSud, point.latitude);
			mNord = Math.max(mNord, point.latitude);
			// This stub takes the plain minimum and maximum longitude, unlike Play Services, whose
			// bounds may cross the 180th meridian.
			mOvest = Math.min(mOvest, point.longitude);
			mEst = Math.max(mEst, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (mSud > mNord) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(mSud, mOvest), new LatLng(mNord, mEst));
		}
	}
}

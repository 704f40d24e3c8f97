// Stand-in for Google Play Services' GoogleAnalytics (not served by any registry): makes in-memory Trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}

// Stand-in for Google Play Services' analytics Tracker (not served by any registry): keeps the hits it is sent in memory.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final String mTrackingId;
	private final ArrayList<Map<String, String>> mInviati = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		mInviati.add(hit);
	}
}

package com.pellaTia.apptc20.activities;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Application dell'app: tiene i tracker di Analytics, creati alla prima richiesta.
 */
public class GoogleAnalyticsApp extends Application {

	/** Tracker usati dall'app. */
	public enum TrackerName {
		APP_TRACKER
	}

	/** The property id is not in the sources: the analytics stand-in only records the hits. */
	private static final String PROPERTY_ID = "UA-00000000-0";

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}
}

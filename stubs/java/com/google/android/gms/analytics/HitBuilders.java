// Stand-in for Google Play Services' HitBuilders (not served by any registry): builds an event hit as a parameter map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final HashMap<String, String> mParametri = new HashMap<String, String>();

		public EventBuilder() {
			mParametri.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mParametri.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParametri.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParametri.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParametri.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParametri);
		}
	}
}

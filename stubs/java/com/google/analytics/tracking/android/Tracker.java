// Stand-in for the Google Analytics v2 Tracker: views and events are only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	Tracker() {
	}

	public void sendView(String screenName) {
		Log.i("Tracker", "view " + screenName);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", "event " + category + "/" + action + "/" + label + "/" + value);
	}
}

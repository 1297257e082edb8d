/*
 * Writes each analytics call to the debug log under one tag, as one space-separated line that
 * starts with the kind of call. Every caller shares the one instance from getInstance. A null
 * argument appears in the line as the text null.
 */
package com.calvarix.android;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's screen views and events. No analytics service is linked, so each event is
 * written to the log.
 */
public class AnalyticsHelper {
	private static final String TAG = "AnalyticsHelper";
	private static AnalyticsHelper instance;

	/**
	 * Synchronized so that two threads asking at the same moment still create only one instance.
	 */
	public static synchronized AnalyticsHelper getInstance() {
		if (instance == null) {
			instance = new AnalyticsHelper();
		}
		return instance;
	}

	public void logScreenView(String screen, Context context) {
		Log.d(TAG, "screen_view " + screen);
	}

	public void logScreenEvent(String screen, String event, String label, String value, Context context) {
		Log.d(TAG, "screen_event " + screen + " " + event + " " + label + " " + value);
	}

	public void logSearchEvent(String search, String source, Context context) {
		Log.d(TAG, "search " + search + " " + source);
	}

	public void logMapEvent(String event, String mode, Context context) {
		Log.d(TAG, "map " + event + " " + mode);
	}

	public void logSpotEvent(String event, String spot, Context context) {
		Log.d(TAG, "spot " + event + " " + spot);
	}
}

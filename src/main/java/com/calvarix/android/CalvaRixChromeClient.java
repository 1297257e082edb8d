/*
 * Sends the console output of a web view's pages to the debug log, each message prefixed with the
 * owning activity's class name.
 */
package com.calvarix.android;

import android.app.Activity;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the ad web views: writes their console messages to the log.
 */
public class CalvaRixChromeClient extends WebChromeClient {
	private final Activity activity;

	public CalvaRixChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.d("CalvaRixChromeClient", activity.getLocalClassName() + ": " + consoleMessage.message());
		// Returning true tells the web view the message is handled, so it is not reported again by
		// default.
		return true;
	}
}

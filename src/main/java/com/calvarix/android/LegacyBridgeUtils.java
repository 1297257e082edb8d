/*
 * Token handoff for the client library. It calls the listener back at once, on the caller's
 * thread, before returning, and ignores a null listener.
 */
package com.calvarix.android;

import android.content.Context;


public class LegacyBridgeUtils {

	public interface RequestListener {
		public void onComplete();
	}

	/**
	 * The library reads the app's session token (wfPrefs "token", written by sign-in and sign-out)
	 * itself, so nothing is left to hand on: it calls back.
	 */
	public static void updateToken(Context context, RequestListener listener) {
		if (listener != null)
			listener.onComplete();
	}
}

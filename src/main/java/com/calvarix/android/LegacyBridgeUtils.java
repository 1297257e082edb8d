package com.calvarix.android;

import android.content.Context;

import com.braravio.library.WFHelper;
import com.calvarix.android.request.RequestManager;

public class LegacyBridgeUtils {

	public interface RequestListener {
		public void onComplete();
	}

	/**
	 * Hands the app's session token (wfPrefs "token", written by sign-in and sign-out) on to the
	 * library, so both send the same token, then calls back.
	 */
	public static void updateToken(Context context, RequestListener listener) {
		if (context != null) {
			String token = context.getSharedPreferences(RequestManager.WFPREFS, 0).getString("token", "");
			WFHelper.getInstance().setToken(context, token);
		}
		if (listener != null)
			listener.onComplete();
	}
}

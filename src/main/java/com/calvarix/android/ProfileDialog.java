/*
 * Holds the dialogs of one profile action, so a screen can close them all in one call.
 */
package com.calvarix.android;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs of one profile action (create or change a profile), dismissed together when the
 * screen goes away.
 */
public class ProfileDialog {
	private final List<Dialog> dialogs = new ArrayList<>();

	public void dismissDialogs() {
		for (Dialog dialog : dialogs) {
			if (dialog.isShowing()) dialog.dismiss();
		}
		// Cleared, so a second call has nothing left to dismiss.
		dialogs.clear();
	}
}

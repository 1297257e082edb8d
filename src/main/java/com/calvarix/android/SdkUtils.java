/*
 * Decides whether to offer an upgrade, using the user that the client library holds.
 */
package com.calvarix.android;

import android.content.Context;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;

public class SdkUtils {

	/**
	 * The menu offers an upgrade to everyone below the top level ("pro"), read from the same
	 * library user as the upgrade text.
	 */
	public static boolean shouldShowUpgrade(Context context) {
		User user = WFHelper.getInstance().getUser(context);
		// The upgrade shows when there is no user, or when the level name is anything other than
		// "pro" in any letter case, including null.
		return user == null || !"pro".equalsIgnoreCase(user.getNonTrialMemberLevelName());
	}
}

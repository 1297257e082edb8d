// Stand-in for the User Messaging Platform (com.google.android.ump); no consent service is here.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /** Without a consent service no consent form can be shown, so none is required. */
    public static ConsentInformation getConsentInformation(Context context) {
        return () -> ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }
}

/*
 * Uses the base request as it is; the profile's details travel only as parameters on the
 * UrlBuilder passed to execute.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds a favourites profile; the handler gets what 1 on success, 2 on failure.
 */
public class AddRemoveProfileRequest extends Request {

    public AddRemoveProfileRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

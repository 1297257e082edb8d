/*
 * Adds nothing to the base request; the alert to delete is named by the parameters on the caller's
 * UrlBuilder.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Deletes an alert; the handler gets what 1 on success, 2 on failure.
 */
public class RemoveAlertRequest extends Request {

    public RemoveAlertRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

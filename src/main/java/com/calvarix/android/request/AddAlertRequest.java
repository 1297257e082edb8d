/*
 * Runs the base GET unchanged; the caller puts the path and the alert's parameters on the
 * UrlBuilder it executes with.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds or updates an alert; the handler gets what 1 on success, 2 on failure.
 */
public class AddAlertRequest extends Request {

    public AddAlertRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

/*
 * Carries no logic of its own; the alert and its new state go as parameters on the caller's
 * UrlBuilder.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Turns an alert on or off; the handler gets what 1 on success, 2 on failure.
 */
public class ChangeAlertStatusRequest extends Request {

    public ChangeAlertStatusRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

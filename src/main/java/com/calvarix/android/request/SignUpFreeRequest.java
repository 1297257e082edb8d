/*
 * Runs the base GET as it is; the account details are parameters on the UrlBuilder the caller
 * executes with.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Creates a free account; the handler gets what 1 on success, 2 on failure.
 */
public class SignUpFreeRequest extends Request {

    public SignUpFreeRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

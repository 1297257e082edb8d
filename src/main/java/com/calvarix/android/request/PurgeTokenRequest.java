/*
 * Uses the base request unchanged; the stored token goes along through UrlBuilder as wf_token.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Ends the session of the stored token; the handler gets what 1 on success, 2 on failure.
 */
public class PurgeTokenRequest extends Request {

    public PurgeTokenRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

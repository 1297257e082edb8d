/*
 * Fetches the alerts with only the environment and token; the raw JSON reply goes to the handler.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetAlertsRequest extends LibraryRequest {

    public GetAlertsRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/alert/getAlerts";
    }
}

/*
 * Fetches the alert history, sending no parameters beyond the environment and the token in params
 * 0 and 1.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetAlertHistoryRequest extends LibraryRequest {

    public GetAlertHistoryRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/alert/getAlertHistory";
    }
}

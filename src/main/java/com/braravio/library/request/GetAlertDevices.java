/*
 * Fetches the alert devices list, sending only the environment and the token from params 0 and 1.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetAlertDevices extends LibraryRequest {

    public GetAlertDevices(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/alert/getAlertDevices";
    }
}

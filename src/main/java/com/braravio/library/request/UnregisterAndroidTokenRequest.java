/*
 * Unregisters the device token in params[3], the counterpart of RegisterAndroidTokenRequest with
 * the same params order.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class UnregisterAndroidTokenRequest extends LibraryRequest {

    public UnregisterAndroidTokenRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("android_token", params[3]);
        return "/wxengine/rest/alert/unregisterAndroidToken";
    }
}

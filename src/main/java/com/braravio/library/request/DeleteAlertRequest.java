/*
 * Deletes the alert whose id is params[3]; the status code reaches the handler as the message's
 * what.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class DeleteAlertRequest extends LibraryRequest {

    public DeleteAlertRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("alert_id", params[3]);
        return "/wxengine/rest/alert/deleteAlert";
    }
}

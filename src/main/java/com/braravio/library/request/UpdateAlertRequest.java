/*
 * Updates an alert using the same value layout as AddAlertRequest, with the alert id in params[3]
 * where adding takes the spot id.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class UpdateAlertRequest extends AddAlertRequest {

    public UpdateAlertRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("alert_id", params[3]);
        putAlertValues(params);
        return "/wxengine/rest/alert/updateAlert";
    }
}

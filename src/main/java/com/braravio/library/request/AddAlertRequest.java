/*
 * Sends a new alert for a spot. The params are [0] environment, [1] token, [2] operation code and
 * [3] spot id, then the alert values that putAlertValues shares with UpdateAlertRequest.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class AddAlertRequest extends LibraryRequest {

    public AddAlertRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("spot_id", params[3]);
        putAlertValues(params);
        return "/wxengine/rest/alert/addAlert";
    }

    /** The values an added and an updated alert share: params 4 to 12. */
    protected void putAlertValues(String... params) {
        // Takes the values in this fixed order, so the caller must pass params at indices 0 to 12.
        parameters.put("min_threshold", params[4]);
        parameters.put("max_threshold", params[5]);
        parameters.put("start_time", params[6]);
        parameters.put("end_time", params[7]);
        parameters.put("enabled", params[8]);
        parameters.put("name", params[9]);
        parameters.put("days", params[10]);
        parameters.put("directions", params[11]);
        parameters.put("trigger", params[12]);
    }
}

/*
 * Fetches the operational forecast whose id is params[3] and returns the raw JSON reply through
 * the inherited result step.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetOperationalForecastRequest extends LibraryRequest {

    public GetOperationalForecastRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("id", params[3]);
        return "/wxengine/rest/forecast/getOperationalForecast";
    }
}

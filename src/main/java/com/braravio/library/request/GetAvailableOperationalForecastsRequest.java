/*
 * Lists operational forecasts either inside a box or at a point, chosen by the operation code in
 * params[2].
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetAvailableOperationalForecastsRequest extends LibraryRequest {

    public GetAvailableOperationalForecastsRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        if (params[2].equals(RequestManager.AVAILABLE_OPERATIONAL_FORECASTS_BY_AREA)) {
            // Area mode expects the box as max lat, max lon, min lat and min lon in params 3 to 6;
            // any other code reads a point from params 3 and 4.
            parameters.put("max_lat", params[3]);
            parameters.put("max_lon", params[4]);
            parameters.put("min_lat", params[5]);
            parameters.put("min_lon", params[6]);
        } else {
            parameters.put("lat", params[3]);
            parameters.put("lon", params[4]);
        }
        return "/wxengine/rest/forecast/getAvailableOperationalForecasts";
    }
}

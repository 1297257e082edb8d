/*
 * Fetches a set of spots by one of several searches chosen by the operation code in params[2].
 * Each search has its own endpoint and reads its values from index 3.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class SpotSetRequest extends LibraryRequest {

    public SpotSetRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        if (params[2].equals(RequestManager.SPOT_SET_SEARCH_TYPE_SEARCH)) {
            parameters.put("search", params[3]);
            return "/wxengine/rest/spot/getSpotSetBySearch";
        } else if (params[2].equals(RequestManager.SPOT_SET_SEARCH_TYPE_ZOOMLEVEL)) {
            parameters.put("lat_min", params[3]);
            parameters.put("lon_min", params[4]);
            parameters.put("lat_max", params[5]);
            parameters.put("lon_max", params[6]);
            // Zoom mode takes the box as lat min, lon min, lat max and lon max, then the zoom and
            // the marker width and height, in params 3 to 9.
            parameters.put("zoom", params[7]);
            parameters.put("marker_w", params[8]);
            parameters.put("marker_h", params[9]);
            return "/wxengine/rest/spot/getSpotSetByZoomLevel";
        } else if (params[2].equals(RequestManager.SPOT_SET_SEARCH_TYPE_LIST)) {
            parameters.put("spot_list", params[3]);
            return "/wxengine/rest/spot/getSpotSetByList";
        } else if (params[2].equals(RequestManager.SPOT_SET_SEARCH_TYPE_PROFILE)) {
            parameters.put("profile_id", params[3]);
            return "/wxengine/rest/spot/getSpotSetByProfile";
        }
        // Any code not matched above reads a point from params 3 and 4. Only the tides code picks
        // the tide endpoint; every other code falls to the lat/lon one.
        parameters.put("lat", params[3]);
        parameters.put("lon", params[4]);
        return params[2].equals(RequestManager.SPOT_SET_SEARCH_TYPE_TIDES) ? "/wxengine/rest/spot/getSpotSetByTides" : "/wxengine/rest/spot/getSpotSetByLatLon";
    }
}

/*
 * Fetches one model's forecast either for a spot or for a point, and hands it back as a ModelData
 * inside a tagged list.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import com.braravio.library.data.ModelData;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Arrays;

public class GetModelDataRequest extends LibraryRequest {

    public GetModelDataRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        // By spot, it takes the spot id and model id from params 3 and 4; otherwise params 3 to 5
        // are lat, lon and model id.
        if (params[2].equals(RequestManager.MODEL_GET_MODEL_BY_SPOT)) {
            parameters.put("spot_id", params[3]);
            parameters.put("model_id", params[4]);
            return "/wxengine/rest/model/getModelDataBySpot";
        }
        parameters.put("lat", params[3]);
        parameters.put("lon", params[4]);
        parameters.put("model_id", params[5]);
        return "/wxengine/rest/model/getModelDataByLatLon";
    }

    /** A List like GetAvailableModelsRequest's: [0] this class's name, [1] the ModelData, null on failure. */
    @Override
    protected Object getResult(JSONObject reply) {
        // Gson runs only on a zero status, so an error reply yields a null second element while
        // the tag still comes first.
        ModelData data = statusCode == 0 ? new Gson().fromJson(reply.toString(), ModelData.class) : null;
        return Arrays.asList("GetModelDataRequest", data);
    }
}

/*
 * Fetches the weather models available for an area, a point or a spot and hands them to the
 * caller's Handler. The background step builds a request URL from the positional params, reads the
 * JSON reply into Models objects with their ModelRuns, and returns the reply's status code as a
 * string. The UI-thread step turns that string into Message.what and sends the model list along
 * with it. The static getAvailableModelsSync does the same work synchronously, filling a list the
 * caller supplies.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.braravio.library.data.ModelRuns;
import com.braravio.library.data.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableModelsRequest extends AsyncTask<String, Void, String> {

    protected Context context;

    /**
     * Filled on the background thread by doInBackground and read on the UI thread by
     * onPostExecute; AsyncTask runs the second only after the first has finished, so no locking is
     * used.
     */
    private List<Models> availableModels = new ArrayList<Models>();

    private Handler handler;

    /**
     * JSON keys of the server reply: status.status_code, and the model_summary array whose entries
     * hold model_id, model_name and model_runs.
     */
    private static final String TAG_STATUS = "status";

    private static final String TAG_STATUS_CODE = "status_code";

    private static final String TAG_MODEL_SUMMARY = "model_summary";

    private static final String TAG_MODEL_ID = "model_id";

    private static final String TAG_MODEL_NAME = "model_name";

    private static final String TAG_MODEL_RUN = "model_runs";

    /**
     * Each request's own reply list; onPostExecute clears it before adding its two entries.
     */
    private List resultObject = new ArrayList();

    /**
     * The context is kept for URL building in doInBackground and the handler receives the single
     * result message; neither is checked for null.
     */
    public GetAvailableModelsRequest(Context mContext, Handler h) {
        super();
        context = mContext;
        handler = h;
    }

    @Override
    protected void onPostExecute(String result) {
        Message msg = new Message();
        // result always comes from String.valueOf of an int, so parseInt cannot fail; a reply that
        // failed before its status was read arrives as what = 0.
        msg.what = Integer.parseInt(result);
        // return the result message and the available models back to
        // the main thread
        resultObject.clear();
        resultObject.add("GetAvailableModelsRequest");

        resultObject.add(availableModels);
        // obj is a two-item list: index 0 names this request and index 1 is the model list, which
        // may be empty or partly filled.
        msg.obj = resultObject;
        handler.sendMessage(msg);
    }

    @Override
    protected String doInBackground(String... params) {
        return getAvailableModelsSync(context, availableModels, params);
    }


    /**
     * params layout: [0] environment, [1] token, [2] lookup code, then values that depend on the
     * code. Models are appended to availableModels, which is not cleared first. Returns the
     * server's status_code as a string, or "0" when the fetch or the status read fails.
     */
    public static String getAvailableModelsSync(Context context, List<Models> availableModels, String... params) {
        int status_code = 0;
        String environment = params[0];
        String token = params[1];

        HashMap<String, String> parameters = new HashMap<String, String>();

        String url = "";

        // For an area, [3] to [6] are sent as max_lat, max_lon, min_lat and min_lon. If params[2]
        // matches none of the three codes, url stays empty and is still fetched.
        if (params[2].equalsIgnoreCase(RequestManager.MODEL_GET_AVAILABLE_AREA)) {
            parameters.put("max_lat", params[3]);

            parameters.put("max_lon", params[4]);

            parameters.put("min_lat", params[5]);

            parameters.put("min_lon", params[6]);

            url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/model/getAvailableModelsByArea", environment, token, parameters);

        } else if (params[2].equalsIgnoreCase(RequestManager.MODEL_GET_AVAILABLE_LATLON)) {
            String lat = params[3];
            String lon = params[4];

            parameters.put("lat", lat);

            parameters.put("lon", lon);

            url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/model/getAvailableModelsByLatLon", environment, token, parameters);

        } else if (params[2].equalsIgnoreCase(RequestManager.MODEL_GET_AVAILABLE_SPOT)) {
            String id = params[3];

            parameters.put("spot_id", id);

            url = UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/model/getAvailableModelsBySpot", environment, token, parameters);

        }

        Log.d("GetAvailableModelsRequest", url);

        try {

            // get the JSON response from the server
            JSONObject jsonResponse = RequestUtilities.getJSONfromURL(url);

            // The status is read before the model array, so a reply that has a status but no
            // model_summary still returns its code; the missing array throws JSONException, caught
            // below.
            JSONObject statusObject = jsonResponse.getJSONObject(TAG_STATUS);

            status_code = statusObject.getInt(TAG_STATUS_CODE);

            // parse the model summary array from the JSON response
            JSONArray data = jsonResponse.getJSONArray(TAG_MODEL_SUMMARY);

            // loop through the models
            for (int i = 0; i < data.length(); i++) {
                Models model = new Models();

                // pull the individual model JSON object out of the array
                JSONObject c = data.getJSONObject(i);

                // A missing model_id becomes the string "-1" and a missing name becomes "".
                model.setModelID(String.valueOf(c.optInt(TAG_MODEL_ID, -1)));
                model.setModelName(c.optString(TAG_MODEL_NAME, ""));
                model.setOverlapPercent(c.optDouble("overlap_percent"));
                // The timezone fields come from the top level of the reply and are copied onto
                // every model; getString throws if either is absent, which ends parsing with only
                // the models added so far.
                model.setLocalTimeZone(jsonResponse.getString("local_timezone"));
                model.setLocalTimeZoneShort(jsonResponse.getString("local_timezone_short"));

                ArrayList<ModelRuns> runList = new ArrayList<ModelRuns>();

                // pull the model runs from the individual model
                for (int j = 0; j < c.getJSONArray(TAG_MODEL_RUN).length(); j++) {
                    ModelRuns run = new ModelRuns();


                    run.setEndTimeLocal(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("end_time_local"));
                    run.setEndTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("end_time_utc"));
                    run.setModelRunId(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optInt("model_run_id"));
                    run.setModelRunName(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("model_run_name"));
                    run.setModelRunTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("model_run_time_utc"));
                    run.setStartTimeUtc(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("start_time_utc"));
                    run.setStartTimeLocal(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optString("start_time_local"));
                    run.setTimeStep(c.getJSONArray(TAG_MODEL_RUN).getJSONObject(j).optInt("time_step"));

                    runList.add(run);
                }

                model.setModelRuns(runList);

                // add the model to the model list
                availableModels.add(model);
            }

        } catch (JSONException e) {
            Log.e("GetAvailableModelsRequest", "Error parsing data " + e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(status_code);
    }
}

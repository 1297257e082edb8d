/*
 * Base AsyncTask for API calls: doInBackground GETs the first UrlBuilder's URI through getJson and
 * records the status code, then onPostExecute, on the UI thread, sends the handler the Message
 * built by the overridable getMessage. Subclasses either override getMessage to shape that
 * message, override doInBackground to add parameters before calling super, or replace
 * onPostExecute to call a listener. statusCode is written on the background thread and read
 * afterwards in onPostExecute and getMessage.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

/**
 * Base of the app's API requests: a GET of the first UrlBuilder in the background, its JSON answer
 * and the answer's status code (0 success, 2 invalid token). A request made with a Handler sends
 * it one Message when done: what 1 on success, 2 on failure, unless the request says otherwise.
 */
public class Request extends AsyncTask<UrlBuilder, Void, JSONObject> {
    protected Context context;
    protected Handler handler;
    /**
     * Stays -1 until an answer with a status object arrives, so it is still -1 after a failed call
     * or an answer without a status.
     */
    private int statusCode = -1;

    public Request(Context context) {
        this.context = context;
    }

    protected Request(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public Context getContext() {
        return context;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * These unit settings are read fresh from the default shared preferences on every call, each
     * with its own default.
     */
    public String getSpeedUnit() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("wind_speed_unit", "kph");
    }

    public String getTemperatureUnit() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("temperature_unit", "C");
    }

    public String getDistanceUnit() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("distance_unit", "km");
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        // Only builders[0] is used.
        JSONObject obj = getJson(builders[0].getURI());
        if (obj != null && obj.optJSONObject("status") != null)
            statusCode = obj.optJSONObject("status").optInt("status_code", -1);
        return obj;
    }

    /** The JSON answer of a GET, or null when the call or the parsing fails. */
    static JSONObject getJson(URI uri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects the whole body before decoding, so multi-byte UTF-8 characters that are
                // split across buffer reads stay intact.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                // Runs after try-with-resources has closed the stream, on success and on failure
                // alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure becomes null: no connection, an HTTP error status (for which
            // getInputStream throws), or a body that is not a JSON object.
            Log.e("CalvaRix", "Request failed: " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A request built without a handler sends nothing.
        if (handler != null)
            handler.sendMessage(getMessage(result));
    }

    /** The Message for the handler; result is null when the call failed. */
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        msg.what = result != null && statusCode == 0 ? 1 : 2;
        return msg;
    }
}

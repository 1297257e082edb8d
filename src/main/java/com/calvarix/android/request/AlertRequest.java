/*
 * Parses the alerts answer on the background thread into a private list, then, on the UI thread,
 * copies that list into the shared AllAlertsFragment.alertsList only when the call succeeded.
 * Doing the swap in getMessage keeps the shared list touched only on the main thread, and a failed
 * call leaves the alerts on show untouched.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.data.Alert;
import com.calvarix.android.fragment.AllAlertsFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the user's alerts into AllAlertsFragment.alertsList, replacing its contents; the handler
 * then gets what 1, or what 0 on failure with the list left as it was. Each entry of "alerts"
 * carries the names addAlert sends (thresholds, trigger, frequency, comma lists of directions and
 * days), alert_id, alert_device_id, name, active, enabled and from/to _hour and _minute.
 */
public class AlertRequest extends Request {
    /**
     * Filled by doInBackground and read once by getMessage; each call needs a fresh instance,
     * because an AsyncTask runs only once.
     */
    private final List<Alert> alerts = new ArrayList<Alert>();

    public AlertRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject result = super.doInBackground(builders);
        JSONArray list = result == null ? null : result.optJSONArray("alerts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            Alert alert = new Alert();
            alert.setAlertId(a.optInt("alert_id"));
            alert.setSpotId(a.optInt("spot_id"));
            alert.setAlertDeviceId(a.optInt("alert_device_id"));
            // Gives null rather than an empty string when the name is missing.
            alert.setAlertName(a.optString("name", null));
            alert.setActive(a.optBoolean("active"));
            alert.setEnabled(a.optBoolean("enabled"));
            alert.setDirections(intList(a.optString("directions")));
            alert.setDays(intList(a.optString("days")));
            alert.setWindMin(a.optInt("min_threshold"));
            // A missing max threshold defaults to 9999 rather than 0.
            alert.setWindMax(a.optInt("max_threshold", 9999));
            // Maps the trigger text to 1 for Average in any letter case, and to 0 for anything
            // else, including a missing field.
            alert.setTrigger("Average".equalsIgnoreCase(a.optString("trigger")) ? 1 : 0);
            alert.setFrequency(a.optInt("frequency"));
            alert.setFromHour(a.optInt("from_hour"));
            alert.setFromMinute(a.optInt("from_minute"));
            alert.setToHour(a.optInt("to_hour"));
            alert.setToMinute(a.optInt("to_minute"));
            alerts.add(alert);
        }
        return result;
    }

    /** "1,3,5" (or a JSON array's text "[1,3,5]") gives [1, 3, 5]. */
    private static ArrayList<Integer> intList(String text) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Strips brackets and whitespace before splitting, so " 1, 3 " and "[1,3]" both give [1,
        // 3]; empty pieces from "" or ",," are skipped, and a piece that is not a number throws
        // NumberFormatException.
        for (String s : text.replaceAll("[\\[\\]\\s]", "").split(","))
            if (!s.isEmpty())
                list.add(Integer.valueOf(s));
        return list;
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        // Success needs both an answer and status 0; a null result covers both a failed call and
        // unparsable JSON.
        msg.what = result != null && getStatusCode() == 0 ? 1 : 0;
        if (msg.what == 1) {
            // Clearing and then adding keeps the same list object, so anything that holds a
            // reference to it sees the new contents.
            AllAlertsFragment.alertsList.clear();
            AllAlertsFragment.alertsList.addAll(alerts);
        }
        return msg;
    }
}

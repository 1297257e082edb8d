/*
 * Reads the onsite reports in the background, decodes the report marker bitmap once and gives the
 * same Bitmap to every report, then hands the filled list to the listener after the task ends.
 * Because there is no handler, onPostExecute is overridden to call the listener instead of sending
 * a Message.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvarix.android.R;
import com.calvarix.android.data.OnsiteReportGet;
import com.derektrauger.library.imaging.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the onsite reports of an area. Each entry of "reports" has the onsite_reports column names
 * (latitude, longitude, narrative, note, timezone), timestamp_local and current_time_local. The listener
 * gets them on the UI thread, each with the report marker.
 */
public class GetOnsiteReportsRequest extends Request {
    private final IOnGetOnsiteReportsListener listener;
    /**
     * Filled in doInBackground and handed over whole in onPostExecute; the listener receives this
     * list itself.
     */
    private final List<OnsiteReportGet> reports = new ArrayList<OnsiteReportGet>();

    public GetOnsiteReportsRequest(Context context, ImageManager imageManager, IOnGetOnsiteReportsListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject result = super.doInBackground(builders);
        JSONArray list = result == null ? null : result.optJSONArray("reports");
        // Decoded once per call, even when there are no reports, so every report shares one Bitmap
        // instance.
        Bitmap marker = BitmapFactory.decodeResource(context.getResources(), R.drawable.onsite_report_marker);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            // A missing latitude or longitude gives NaN from optDouble; a missing timestamp_local
            // gives null, while the other missing strings give empty ones.
            reports.add(new OnsiteReportGet(r.optDouble("latitude"), r.optDouble("longitude"), r.optString("narrative"),
                    r.optString("note"), r.optString("timestamp_local", null), r.optString("timezone"),
                    r.optString("current_time_local"), marker));
        }
        return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A failed call or an unparsable answer skips the listener entirely; a valid answer with
        // no reports still calls it, with an empty list.
        if (listener != null && result != null)
            listener.onGetOnsiteReports(reports);
    }

    /**
     * Called on the UI thread, because onPostExecute runs there.
     */
    public interface IOnGetOnsiteReportsListener {
        void onGetOnsiteReports(List<OnsiteReportGet> reports);

        void onOnsiteReportLoaded(OnsiteReportGet report);
    }
}

/*
 * Fetches a graph image rather than JSON: doInBackground replaces the base JSON fetch with a
 * stream decode, keeps the Bitmap in a field and returns null, so getMessage decides by the Bitmap
 * alone. The constants are fixed graph parameters that callers put on the builder.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * Asks for a wind graph, which the API answers as an image; the handler gets what 1 with the
 * Bitmap as obj, or what 2 with no graph.
 */
public class GraphRequest extends Request {
    public static final String COLOR_AXES = "0x000000";
    public static final String COLOR_BG = "0xffffff";
    public static final String HIDE_ARROWS = "false";
    public static final String HIDE_WATERMARK = "true";
    public static final int GRAPH_HEIGHT = 200;
    public static final int LONG_GRAPH_HEIGHT = 260;
    public static final int TIME_OFFSET_LONG = 24;

    public GraphRequest(Context context, Handler handler) {
        super(context, handler);
    }

    /** The graph scale for a screen density: the density as a factor, "2.000000" at 320 dpi. */
    public static String getScale(int densityDpi) {
        // DENSITY_DEFAULT is 160, so 480 dpi gives "3.000000" and 240 dpi gives "1.500000";
        // Locale.US keeps the decimal separator a dot.
        return String.format(java.util.Locale.US, "%f", densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Set on the background thread and read on the UI thread in getMessage after the task ends.
     */
    private Bitmap graph;

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        try (java.io.InputStream in = builders[0].getURI().toURL().openStream()) {
            // decodeStream returns null for data that is not an image, such as a JSON error body,
            // and that also leads to what 2.
            graph = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always null, so the status code stays -1 for this request.
        return null;
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        msg.what = graph != null ? 1 : 2;
        msg.obj = graph;
        return msg;
    }
}

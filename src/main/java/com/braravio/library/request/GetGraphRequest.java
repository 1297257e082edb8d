/*
 * Fetches a spot's graph as an image rather than JSON, so it replaces LibraryRequest's background
 * step with one that decodes the stream into a Bitmap. The params are [0] environment and [1]
 * token, then 14 graph settings in params 2 to 15. The inherited onPostExecute still posts what
 * and obj.
 */
package com.braravio.library.request;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * A spot's wind graph as an image: obj is the Bitmap (null on failure), what 0, or -1 on failure.
 */
public class GetGraphRequest extends LibraryRequest {

    public GetGraphRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("spot_id", params[2]);
        parameters.put("units", params[3]);
        parameters.put("type", params[4]);
        parameters.put("time_start_offset_hours", params[5]);
        parameters.put("time_end_offset_hours", params[6]);
        parameters.put("time_format", params[7]);
        parameters.put("units_temp", params[8]);
        parameters.put("add_swell", params[9]);
        parameters.put("device_id", params[10]);
        parameters.put("subscription_id", params[11]);
        parameters.put("graph_width", params[12]);
        parameters.put("graph_height", params[13]);
        parameters.put("format", params[14]);
        parameters.put("hide_watermark", params[15]);
        return "/wxengine/rest/graph/getGraph";
    }

    @Override
    protected Object doInBackground(String... params) {
        // Passes params 0 and 1 straight to the builder, so the environment and token fields stay
        // unset here.
        String url = UrlBuilderLib.getInstance().getUrl(context, getPath(params), params[0], params[1], parameters);
        try (InputStream in = new URL(url).openStream()) {
            Object bitmap = BitmapFactory.decodeStream(in);
            // A stream that BitmapFactory cannot decode gives null, so that case also reports -1;
            // an exception leaves statusCode at its initial -1.
            statusCode = bitmap != null ? 0 : -1;
            return bitmap;
        } catch (Exception e) {
            Log.e("GetGraphRequest", "No graph from " + url + ": " + e);
            return null;
        }
    }
}

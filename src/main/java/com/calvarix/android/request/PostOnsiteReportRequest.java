/*
 * Sends an onsite report by copying every field of the post into the first builder's parameters on
 * the background thread, then reports the outcome to the listener as a boolean instead of a
 * Message.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.OnsiteReportPost;

import java.util.Map;

import org.json.JSONObject;

/**
 * Sends an onsite report, its fields as parameters; the listener hears whether it was taken.
 */
public class PostOnsiteReportRequest extends Request {
    private final OnsiteReportPost post;
    private final IOnRequestPostedListener listener;

    public PostOnsiteReportRequest(Context context, OnsiteReportPost post, IOnRequestPostedListener listener) {
        super(context);
        this.post = post;
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        for (Map.Entry<String, Object> field : post.getValues().valueSet())
            builders[0].addParameter(field.getKey(), field.getValue() == null ? "" : field.getValue().toString());
        return super.doInBackground(builders);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Success needs an answer and status code 0; the listener is also called on failure, with
        // false.
        if (listener != null)
            listener.onRequestPosted(result != null && getStatusCode() == 0);
    }

    public interface IOnRequestPostedListener {
        void onRequestPosted(boolean success);
    }
}

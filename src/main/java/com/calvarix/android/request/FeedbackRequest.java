/*
 * Feedback post without a handler: the text is added as a parameter on the background thread just
 * before the base GET runs.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.Feedback;

import org.json.JSONObject;

/**
 * Sends a forecast feedback text as "feedback".
 */
public class FeedbackRequest extends Request {
    private final Feedback feedback;

    public FeedbackRequest(Context context, Feedback feedback) {
        super(context);
        this.feedback = feedback;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        // The base class reads only the first builder, so the text is added there; addParameter
        // replaces any earlier feedback value.
        builders[0].addParameter("feedback", feedback.getText());
        return super.doInBackground(builders);
    }
}

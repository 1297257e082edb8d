/*
 * Banner ad request that passes the raw status code and the answer through to the handler, instead
 * of the base class's 1 or 2.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Asks for a banner ad; the handler gets the status code as what and the answer as obj.
 */
public class AdRequest extends Request {

    public AdRequest(Context context, Handler handler) {
        super(context, handler);
    }

    /** The ad keyword of a primary activity: the activity in lower case, "" when none is set. */
    public static String getKeywordByActivity(String activity) {
        // Locale.US keeps the lowercasing the same whatever the device language.
        return activity == null ? "" : activity.toLowerCase(Locale.US);
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        // Stays -1 when the call failed or the answer had no status.
        msg.what = getStatusCode();
        msg.obj = result;
        return msg;
    }
}

/*
 * Sign-in request whose success message carries the session as a Bundle; toBundle is shared with
 * CheckTokenRequest, so both produce the same keys.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the user in. On success the handler gets what 0 with the session in the data Bundle (see
 * toBundle); otherwise what 1.
 */
public class AuthUserRequest extends Request {

    public AuthUserRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        // Here 0 means success, the opposite of the base class's 1.
        msg.what = result != null && getStatusCode() == 0 ? 0 : 1;
        if (msg.what == 0)
            msg.setData(toBundle(getContext(), result));
        return msg;
    }

    /**
     * The session answer as RequestManager reads it: the user's fields, the token and an optional
     * message with up to three actions, all at the top level of the answer. Its features and their
     * member levels are cached as the preference "featuresArrayList", which the map's upsell reads.
     */
    static Bundle toBundle(Context context, JSONObject result) {
        // commit writes before it returns, and SharedPreferences treats a null value as a removal,
        // so an answer without features clears the cached list.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("featuresArrayList", result.optString("features", null)).commit();
        Bundle b = new Bundle();
        for (String key : new String[]{"username", "email", "member_level_name", "member_level", "token", "show_ads",
                "can_toggle_ads", "show_ads_toggle", "default_ads_toggle_state", "trial_msg", "msg_title", "msg_msg"})
            b.putString(key, result.optString(key));
        for (String key : new String[]{"access_level", "zip", "profile_id"})
            b.putInt(key, result.optInt(key));
        for (String key : new String[]{"msg_action_labels", "msg_action_types", "msg_action_urls"}) {
            JSONArray list = result.optJSONArray(key);
            // A missing field, or one that is not an array, gives an empty String[] rather than no
            // entry.
            String[] values = new String[list == null ? 0 : list.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = list.optString(i);
            b.putStringArray(key, values);
        }
        return b;
    }
}

package com.calvarix.android.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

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
        msg.what = result != null && getStatusCode() == 0 ? 0 : 1;
        if (msg.what == 0)
            msg.setData(toBundle(result));
        return msg;
    }

    /**
     * The session answer as RequestManager reads it: "wf_token", the "wf_user" fields, "trial_msg"
     * and an optional message "msg" {title, msg, actions [{label, type, url}]}.
     */
    static Bundle toBundle(JSONObject result) {
        JSONObject user = result.optJSONObject("wf_user");
        if (user == null)
            user = new JSONObject();
        Bundle b = new Bundle();
        b.putString("token", result.optString("wf_token"));
        b.putString("username", user.optString("wf_username"));
        b.putString("email", user.optString("email"));
        b.putString("member_level_name", user.optString("member_level_name"));
        b.putString("member_level", user.optString("member_level"));
        b.putInt("access_level", user.optInt("access_level"));
        b.putInt("zip", user.optInt("zip"));
        b.putInt("profile_id", user.optInt("active_profile_id"));
        for (String key : new String[]{"show_ads", "can_toggle_ads", "show_ads_toggle", "default_ads_toggle_state"})
            b.putString(key, user.optString(key));
        b.putString("trial_msg", result.optString("trial_msg"));
        JSONObject message = result.optJSONObject("msg");
        JSONArray actions = message == null ? null : message.optJSONArray("actions");
        int n = actions == null ? 0 : actions.length();
        String[] labels = new String[n], types = new String[n], urls = new String[n];
        for (int i = 0; i < n; i++) {
            JSONObject action = actions.optJSONObject(i);
            labels[i] = action.optString("label");
            types[i] = action.optString("type", "-1");
            urls[i] = action.optString("url");
        }
        b.putString("msg_title", message == null ? "" : message.optString("title"));
        b.putString("msg_msg", message == null ? "" : message.optString("msg"));
        b.putStringArray("msg_action_labels", labels);
        b.putStringArray("msg_action_types", types);
        b.putStringArray("msg_action_urls", urls);
        return b;
    }
}

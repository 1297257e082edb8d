package com.braravio.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.braravio.library.data.User;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The library's own session store: the token and user of the last session reply, kept in the
 * preferences file "wfLibPrefs" (the app keeps its own in "wfPrefs").
 */
public class WFHelper {

    private static final String PREFS = "wfLibPrefs";

    private static WFHelper instance = new WFHelper();

    public static WFHelper getInstance() {
        return instance;
    }

    /** The stored session token, "" when there is none. */
    public String getToken(Context context) {
        return context.getSharedPreferences(PREFS, 0).getString("token", "");
    }

    /** The stored user, null before any session reply named one. */
    public User getUser(Context context) {
        String json = context.getSharedPreferences(PREFS, 0).getString("user", null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    /** Keeps "wf_token" and "wf_user" of a getToken, checkToken or authUser reply, where present. */
    public void saveSession(Context context, JSONObject reply) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
        if (reply.has("wf_token")) {
            editor.putString("token", reply.optString("wf_token"));
        }
        if (reply.optJSONObject("wf_user") != null) {
            editor.putString("user", reply.optJSONObject("wf_user").toString());
        }
        editor.commit();
    }
}

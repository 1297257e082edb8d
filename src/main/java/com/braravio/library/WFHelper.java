/*
 * Reads and writes the session the library shares with the app in a private preferences file.
 * GetTokenRequest saves a new token through saveToken and reads it straight back with getToken.
 * getUser turns the saved Gson JSON back into a User.
 */
package com.braravio.library;

import android.content.Context;

import com.braravio.library.data.User;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The session the library shares with the app: the token and user the app keeps in its
 * preferences file "wfPrefs" (keys "token" and "currentUser"), so the library's requests (the
 * forecast models and map among them) go out with the app's token.
 */
public class WFHelper {

    private static final String PREFS = "wfPrefs";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one object, which holds no state of its own.
     */
    private static WFHelper instance = new WFHelper();

    public static WFHelper getInstance() {
        return instance;
    }

    /** The stored session token, "" when there is none. */
    public String getToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
    }

    /** The app's saved user, null while none is saved. */
    public User getUser(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("currentUser", "");
        // A missing key reads as an empty string, which means no user; otherwise Gson fills only
        // the fields User declares and skips every other key.
        return json.isEmpty() ? null : new Gson().fromJson(json, User.class);
    }

    /** Keeps the "wf_token" of a token reply. */
    public void saveToken(Context context, JSONObject reply) {
        // optString gives an empty value when the reply lacks "wf_token"; commit writes
        // synchronously, so a getToken call right after sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", reply.optString("wf_token")).commit();
    }
}

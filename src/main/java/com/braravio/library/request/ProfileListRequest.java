/*
 * Fetches the member's profiles, or only one profile when its id is given, and builds Profile
 * objects with their containers. Gson reads the profile fields first. A second pass over the same
 * JSON array then adds a Container for each entry, because containers and their options are built
 * by hand.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import com.braravio.library.data.Container;
import com.braravio.library.data.Profiles;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class ProfileListRequest extends LibraryRequest {

    public ProfileListRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        // [0] environment, [1] token, then an optional profile id.
        if (params.length > 2) {
            parameters.put("profile_id", params[2]);
        }
        return "/wxengine/rest/profile/getProfiles";
    }

    /** The profiles, an empty Profiles when the reply held none. */
    @Override
    protected Object getResult(JSONObject reply) {
        if (reply == null)
            return new Profiles();
        // Gson and the JSONArray loop both read the same "profiles" array, so index i names the
        // same profile in both.
        Profiles profiles = new Gson().fromJson(reply.toString(), Profiles.class);
        JSONArray list = reply.optJSONArray("profiles");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray containers = list.optJSONObject(i).optJSONArray("containers");
            for (int c = 0; containers != null && c < containers.length(); c++) {
                JSONObject container = containers.optJSONObject(c);
                HashMap<String, Object> options = new HashMap<String, Object>();
                JSONObject json = container.optJSONObject("options");
                // A container without an "options" object gets an empty map; values are kept
                // exactly as org.json returns them.
                for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    options.put(key, json.opt(key));
                }
                // A missing container_id becomes 0 and a missing name becomes empty, the defaults
                // of optInt and optString.
                profiles.getProfiles().get(i).getContainers().add(new Container(container.optInt("container_id"), container.optString("name"), options));
            }
        }
        return profiles;
    }
}

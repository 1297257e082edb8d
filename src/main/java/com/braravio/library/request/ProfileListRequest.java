package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import com.braravio.library.data.Profiles;
import com.google.gson.Gson;

import org.json.JSONObject;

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
        return reply == null ? new Profiles() : new Gson().fromJson(reply.toString(), Profiles.class);
    }
}

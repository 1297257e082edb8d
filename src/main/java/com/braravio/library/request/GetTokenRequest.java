/*
 * Requests a new session token with the environment and token in params 0 and 1. It stores the
 * token through WFHelper and returns the stored value.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import com.braravio.library.WFHelper;

import org.json.JSONObject;

public class GetTokenRequest extends LibraryRequest {

    public GetTokenRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/session/getToken";
    }

    /** Stores the new token and hands it back, null on failure. */
    @Override
    protected Object getResult(JSONObject reply) {
        if (reply == null || statusCode != 0) {
            return null;
        }
        WFHelper.getInstance().saveToken(context, reply);
        // Reading back from preferences returns exactly what saveToken wrote, so the caller and
        // later reads agree.
        return WFHelper.getInstance().getToken(context);
    }
}

/*
 * Synchronous token fetch built on Request.getJson, so it returns null on any failure and sends
 * the API key and any stored token through UrlBuilder like the other requests.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches a new session token on the calling thread: "wf_token" and the "wf_user" it belongs to.
 */
public class TokenRequest {

    public JSONObject execute(Context context) {
        return Request.getJson(new UrlBuilder(context, "/wxengine/rest/session/getToken").getURI());
    }
}

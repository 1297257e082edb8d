/*
 * Fetches tide data without a token. It replaces the environment and token that doInBackground
 * read from params before the URL is built.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class GetTideDataRequest extends LibraryRequest {

    public GetTideDataRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        // Sent as (operation code, environment), with no token.
        environment = params[1];
        token = null;
        return "/wxengine/rest/tide/getTideData";
    }
}

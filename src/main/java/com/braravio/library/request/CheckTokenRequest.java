/*
 * Asks the server about the token passed in params[1] and adds no parameters of its own.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class CheckTokenRequest extends LibraryRequest {

    public CheckTokenRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/session/checkToken";
    }
}

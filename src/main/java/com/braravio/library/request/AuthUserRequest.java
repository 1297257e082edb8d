/*
 * Signs a user in with the name in params[2] and the password in params[3]; unlike most requests,
 * it takes no operation code.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class AuthUserRequest extends LibraryRequest {

    public AuthUserRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("wf_user", params[2]);
        parameters.put("wf_pass", params[3]);
        return "/wxengine/rest/session/authUser";
    }
}

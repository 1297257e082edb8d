/*
 * Registers a new member from the email in params[3] and the password in params[4], both sent as
 * query parameters of the request URL.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class AddMemberRequest extends LibraryRequest {

    public AddMemberRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("email", params[3]);
        parameters.put("password", params[4]);
        return "/wxengine/rest/member/addMember";
    }
}

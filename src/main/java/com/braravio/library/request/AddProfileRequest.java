/*
 * Creates a profile named by params[3]; the reply goes back to the handler as the raw JSON that
 * LibraryRequest returns.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class AddProfileRequest extends LibraryRequest {

    public AddProfileRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("name", params[3]);
        return "/wxengine/rest/profile/addProfile";
    }
}

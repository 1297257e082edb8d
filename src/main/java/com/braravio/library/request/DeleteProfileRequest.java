/*
 * Deletes the profile whose id is params[3] and passes the raw JSON reply back to the caller's
 * handler.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class DeleteProfileRequest extends LibraryRequest {

    public DeleteProfileRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("profile_id", params[3]);
        return "/wxengine/rest/profile/deleteProfile";
    }
}

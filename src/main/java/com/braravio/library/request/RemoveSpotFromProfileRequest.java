/*
 * Removes the spot in params[4] from the profile in params[3], using the same params order as
 * AddSpotToProfileRequest.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class RemoveSpotFromProfileRequest extends LibraryRequest {

    public RemoveSpotFromProfileRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        parameters.put("profile_id", params[3]);
        parameters.put("spot_id", params[4]);
        return "/wxengine/rest/profile/removeSpotFromProfile";
    }
}

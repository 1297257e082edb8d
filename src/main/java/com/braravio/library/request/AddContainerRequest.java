/*
 * Adds a container to a profile by its id, name and type. The values come from params 2 to 5, with
 * no operation code in between.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

public class AddContainerRequest extends LibraryRequest {

    public AddContainerRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        // [0] environment, [1] token, [2] profile id, [3] container id, [4] name, [5] type.
        parameters.put("profile_id", params[2]);
        parameters.put("container_id", params[3]);
        parameters.put("name", params[4]);
        parameters.put("container_type_id", params[5]);
        return "/wxengine/rest/profile/addContainerToProfile";
    }
}

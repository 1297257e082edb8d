/*
 * Removes the container whose id is params[2] from its profile. Instead of the JSON, the handler
 * gets a Boolean that is true only when the status code is 0.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class RemoveContainerRequest extends LibraryRequest {

    public RemoveContainerRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        // [0] environment, [1] token, [2] container id.
        parameters.put("container_id", params[2]);
        return "/wxengine/rest/profile/removeContainerFromProfile";
    }

    /** Whether the container was removed. */
    @Override
    protected Object getResult(JSONObject reply) {
        return statusCode == 0;
    }
}

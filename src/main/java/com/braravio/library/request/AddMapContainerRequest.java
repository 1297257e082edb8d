/*
 * Saves a map container whose fields arrive as a map in the constructor, and reports success as a
 * Boolean.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Saves the active map as a container of a profile. The container's fields (profile_id,
 * container_type_id, name, options) come with the constructor; params are [0] environment, [1] token.
 */
public class AddMapContainerRequest extends LibraryRequest {

    public AddMapContainerRequest(Context mContext, Handler h, HashMap<String, String> mapContainer) {
        super(mContext, h);
        // LibraryRequest's field initializer has already created parameters when super returns.
        // The entries are therefore copied in here before the task runs, and getPath adds nothing.
        parameters.putAll(mapContainer);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/profile/addContainerToProfile";
    }

    /** Whether the map was saved. */
    @Override
    protected Object getResult(JSONObject reply) {
        return statusCode == 0;
    }
}

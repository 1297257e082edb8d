/*
 * Adds no behaviour of its own: the path and parameters on the caller's UrlBuilder decide whether
 * a spot is added or removed.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;

/**
 * Adds a spot to, or removes it from, a favourites profile; the handler gets what 1 on success, 2 on failure.
 */
public class AddRemoveFavoriteRequest extends Request {

    public AddRemoveFavoriteRequest(Context context, Handler handler) {
        super(context, handler);
    }
}

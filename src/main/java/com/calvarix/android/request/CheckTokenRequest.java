/*
 * Token check that tells an invalid token (status 2) apart from other failures, and reuses
 * AuthUserRequest.toBundle for the session.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Checks the stored token. The handler gets what 0 with the session Bundle of
 * AuthUserRequest.toBundle, what 2 for an invalid token, what 1 for any other failure.
 */
public class CheckTokenRequest extends Request {

    public CheckTokenRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        // A null answer gives 1 while the status code stays -1; only statuses 0 and 2 map to
        // themselves, so -1 or 5 both give 1.
        msg.what = result == null ? 1 : getStatusCode() == 0 ? 0 : getStatusCode() == 2 ? 2 : 1;
        if (msg.what == 0)
            msg.setData(AuthUserRequest.toBundle(getContext(), result));
        return msg;
    }
}

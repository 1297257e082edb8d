/*
 * Push token registration that passes the raw status code to the handler, with no obj or data.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * Registers or unregisters the device's push token; the handler gets the status code as what (0
 * success, -1 no answer).
 */
public class RegisterDeviceRequest extends Request {

    public RegisterDeviceRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        // Any other non-zero code passes through as it is, for example 2 for an invalid token.
        msg.what = getStatusCode();
        return msg;
    }
}

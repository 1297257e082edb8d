/*
 * Turns the alert device answer into an AlertDevice for the handler and never leaves obj null, so
 * the receiver needs no null check.
 */
package com.calvarix.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvarix.android.data.AlertDevice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the user's alert device. The handler gets the status code as what and always an
 * AlertDevice as obj: the first of "alert_devices", or one with id 0 when there is none.
 */
public class AlertDevicesRequest extends Request {

    public AlertDevicesRequest(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected Message getMessage(JSONObject result) {
        Message msg = Message.obtain();
        msg.what = getStatusCode();
        // A failed call, a missing array and an empty array all lead to the id-0 device; what
        // still tells success from failure.
        JSONArray devices = result == null ? null : result.optJSONArray("alert_devices");
        JSONObject device = devices == null ? null : devices.optJSONObject(0);
        // optInt gives 0 for any field that is missing, so a device entry without max_messages
        // reports 0.
        msg.obj = device == null ? new AlertDevice(0, 0, 0)
                : new AlertDevice(device.optInt("alert_device_id"), device.optInt("messages_sent"), device.optInt("max_messages"));
        return msg;
    }
}

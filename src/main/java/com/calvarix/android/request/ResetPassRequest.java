/*
 * Password reset call that reports to a listener instead of a Handler by replacing the base
 * onPostExecute.
 */
package com.calvarix.android.request;

import android.content.Context;

import org.json.JSONObject;

/**
 * Asks the server to mail a password reset; the listener hears whether it was sent.
 */
public class ResetPassRequest extends Request {
    private final IOnResetPassRequestListener listener;

    public ResetPassRequest(Context context, IOnResetPassRequestListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Passes true only when an answer came back with status 0.
        if (listener != null)
            listener.onResetPass(result != null && getStatusCode() == 0);
    }

    public interface IOnResetPassRequestListener {
        void onResetPass(boolean sent);
    }
}

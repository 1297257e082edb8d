/*
 * Runs one server call off the main thread and reports it on the caller's Handler. doInBackground
 * lets a subclass's getPath fill parameters and name the endpoint, fetches the JSON, reads the
 * status and calls getResult; onPostExecute then posts the message. Subclasses override only
 * getPath and getResult, except GetGraphRequest.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Base of the library's request tasks, in the way of GetAvailableModelsRequest: positional String
 * params ([0] environment, [1] token, [2] operation code, then values), the URL from UrlBuilderLib,
 * the JSON from RequestUtilities, and the result back to the caller's Handler with what = the
 * reply's status code (-1 when none was read) and obj = getResult(reply).
 */
public abstract class LibraryRequest extends AsyncTask<String, Void, Object> {

    protected Context context;

    private Handler handler;

    protected String environment;

    protected String token;

    /**
     * Filled by getPath or a constructor and never cleared, so each request needs its own
     * instance; an AsyncTask can only execute once in any case.
     */
    protected HashMap<String, String> parameters = new HashMap<String, String>();

    /**
     * Stays -1 when no reply came or the reply had no "status" object, and the handler sees that
     * as what.
     */
    protected int statusCode = -1;

    public LibraryRequest(Context mContext, Handler h) {
        super();
        context = mContext;
        handler = h;
    }

    /** Puts the values of params into parameters (it may also change environment and token) and returns the path. */
    protected abstract String getPath(String... params);

    /** What the caller gets as obj: the reply itself (null without one) unless a task says otherwise. */
    protected Object getResult(JSONObject reply) {
        return reply;
    }

    @Override
    protected Object doInBackground(String... params) {
        environment = params[0];
        token = params.length > 1 ? params[1] : null;
        // Java evaluates arguments left to right, so getPath runs before environment and token are
        // read; this lets GetTideDataRequest replace them.
        String url = UrlBuilderLib.getInstance().getUrl(context, getPath(params), environment, token, parameters);
        Log.d(getClass().getSimpleName(), url);

        JSONObject reply = RequestUtilities.getJSONfromURL(url);
        if (reply != null && reply.optJSONObject("status") != null) {
            statusCode = reply.optJSONObject("status").optInt("status_code", -1);
        }
        try {
            // A RuntimeException thrown while a subclass parses the reply becomes a null obj,
            // while what keeps the status already read.
            return getResult(reply);
        } catch (RuntimeException e) {
            Log.e(getClass().getSimpleName(), "Error parsing data " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        Message msg = new Message();
        msg.what = statusCode;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}

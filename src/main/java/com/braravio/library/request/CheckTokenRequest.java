package com.braravio.library.request;

import android.content.Context;
import android.os.Handler;

import com.braravio.library.WFHelper;

import org.json.JSONObject;

public class CheckTokenRequest extends LibraryRequest {

    public CheckTokenRequest(Context mContext, Handler h) {
        super(mContext, h);
    }

    @Override
    protected String getPath(String... params) {
        return "/wxengine/rest/session/checkToken";
    }

    @Override
    protected Object getResult(JSONObject reply) {
        if (reply != null) {
            WFHelper.getInstance().saveSession(context, reply);
        }
        return reply;
    }
}

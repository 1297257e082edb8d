/*
 * Shows one daily briefing. The name from the intent becomes the title, then the forecast with id
 * "forecastID" is fetched and its HTML text is loaded into the web view. The progress dialog
 * covers the wait and is hidden whatever the reply is.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One daily briefing (operational forecast) by its id; the title is its name.
 */
public class DailyBriefingsDetailViewActivity extends CalvaRixActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
        setMarginToTitle();
        mTitle.setText(getIntent().getStringExtra("forecastName"));
        webView = (WebView) findViewById(R.id.detailWebView);

        showProgressDialog("");
        // A missing id is sent as 0. The Handler is built here on the UI thread, so handleMessage
        // runs there and may touch the web view.
        RequestManager.getInstance().getOperationalForecastById(this, WFConfig.apiKey, getIntent().getIntExtra("forecastID", 0), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                // A reply that is not a JSON object, or that has no non-empty "forecasts" array,
                // leaves the page blank. Only the first forecast's text is shown.
                JSONArray list = msg.obj instanceof JSONObject ? ((JSONObject) msg.obj).optJSONArray("forecasts") : null;
                if (list != null && list.length() > 0)
                    webView.loadDataWithBaseURL(null, list.optJSONObject(0).optString("text"), "text/html", "UTF-8", null);
            }
        });
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}

package com.calvarix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.braravio.library.data.OperationalForecast;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;

import java.util.List;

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
        RequestManager.getInstance().getOperationalForecastById(this, WFConfig.apiKey, getIntent().getIntExtra("forecastID", 0), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                hideProgressDialog();
                if (msg.obj instanceof List && ((List) msg.obj).size() > 1 && ((List) msg.obj).get(1) instanceof OperationalForecast) {
                    OperationalForecast forecast = (OperationalForecast) ((List) msg.obj).get(1);
                    webView.loadDataWithBaseURL(null, forecast.getForecastText(), "text/html", "UTF-8", null);
                }
            }
        });
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}

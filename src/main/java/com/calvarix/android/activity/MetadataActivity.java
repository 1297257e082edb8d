/*
 * Shows where a spot's data comes from: the spot name from the intent is the title, and the HTML
 * in "spotSourceMessage" fills the web view.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;

/**
 * Where a spot's data comes from: its source message under the spot's name.
 */
public class MetadataActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
        setMarginToTitle();
        mTitle.setText(getIntent().getStringExtra(RightSideMenuAdapter.SPOT_NAME_KEY));
        // A missing message loads an empty page instead of passing null to the web view.
        String message = getIntent().getStringExtra("spotSourceMessage");
        ((WebView) findViewById(R.id.detailWebView)).loadDataWithBaseURL(null, message != null ? message : "", "text/html", "UTF-8", null);
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}

/*
 * Reuses the scrolling graph screen, but asks for the forecast table image for hours 0 to 72 and
 * delivers it to the same graphHandler.
 */
package com.calvarix.android.activity;

import com.calvarix.android.request.RequestManager;

/**
 * A spot's forecast table for the next three days, scrolled sideways.
 */
public class ScrollingForecastTableViewActivity extends ScrollingGraphViewActivity {

    @Override
    protected void requestGraph(int spotId, int type, boolean isFavorite) {
        RequestManager.getInstance(this).getForecastTableImage(spotId, isFavorite, 0, 72, 0, graphHandler);
    }
}

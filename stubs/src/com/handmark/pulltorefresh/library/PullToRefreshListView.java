// Stand-in for handmark pull-to-refresh's PullToRefreshListView (com.handmark.pulltorefresh.library),
// which is not served.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that calls its refresh listener when it is pulled down by more than 64 dp while
 * scrolled to the top, unless a refresh is still running.
 */
public class PullToRefreshListView extends ListView implements PullToRefreshBase<ListView> {
    private static final float PULL_DP = 64;
    private OnRefreshListener<ListView> listener;
    private boolean refreshing;
    private float downY = Float.NaN;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener<ListView> listener) {
        this.listener = listener;
    }

    @Override
    public void onRefreshComplete() {
        refreshing = false;
    }

    private boolean atTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? event.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_UP:
                float pulled = event.getY() - downY;
                downY = Float.NaN;
                // A refresh starts only on release, and nothing is drawn while pulling or
                // refreshing; the library shows a loading header that follows the pull and stays
                // visible until onRefreshComplete.
                if (pulled > PULL_DP * getResources().getDisplayMetrics().density && !refreshing && listener != null) {
                    refreshing = true;
                    listener.onRefresh(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downY = Float.NaN;
                break;
        }
        return super.onTouchEvent(event);
    }
}

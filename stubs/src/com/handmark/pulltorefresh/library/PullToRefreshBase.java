// Stand-in for handmark pull-to-refresh's PullToRefreshBase (com.handmark.pulltorefresh.library),
// which is not served.
package com.handmark.pulltorefresh.library;

import android.view.View;

/** A view that refreshes when pulled down at its top. */
public interface PullToRefreshBase<T extends View> {
    interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    void setOnRefreshListener(OnRefreshListener<T> listener);

    /** Ends the refresh that a pull started; the next pull may start another. */
    void onRefreshComplete();
}

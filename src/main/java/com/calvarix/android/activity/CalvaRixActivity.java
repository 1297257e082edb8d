/*
 * Gives subclasses a title TextView that is looked up once their layout is set, and one progress
 * dialog per activity that is made on first use and then reused. Both dialog methods hand their
 * work to the UI thread, so code running on another thread, such as a network callback, can call
 * them.
 */
package com.calvarix.android.activity;

import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvarix.android.R;

/**
 * Base of the app's own full-screen activities: a title bar (id activity_title in the layout) and
 * a progress dialog that may be shown and hidden from any thread.
 */
public abstract class CalvaRixActivity extends FragmentActivity {

    /**
     * Null until setContentView(int) runs. Every layout used with this class must contain
     * activity_title, or setMarginToTitle and any subclass call to setText fails.
     */
    protected TextView mTitle;

    private ProgressDialog progressDialog;

    /**
     * Identifies the screen to the app; 0 for screens that keep no state.
     */
    abstract int getAppStateKey();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mTitle = (TextView) findViewById(R.id.activity_title);
    }

    /**
     * Leaves room on the title's left for the back button of the title bar.
     */
    public void setMarginToTitle() {
        // The cast requires the title's parent to hand out MarginLayoutParams. The params are set
        // back on the view so that it lays itself out again with the new margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTitle.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_title_margin);
        mTitle.setLayoutParams(params);
    }

    public void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is made or shown once the activity is finishing, so no window is
                // attached to an activity that is going away.
                if (isFinishing())
                    return;
                if (progressDialog == null)
                    progressDialog = new ProgressDialog(CalvaRixActivity.this);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding before any show, or hiding twice, does nothing.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
    }
}

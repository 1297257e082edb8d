/*
 * Sets the spot name as the title, reads the spot and its id from the intent, and shows the
 * progress dialog before calling requestGraph. Any reply that reaches graphHandler hides the
 * dialog, but only a Bitmap is displayed. Subclasses change what is fetched by overriding
 * requestGraph, and they must deliver to graphHandler or the dialog is never hidden.
 */
package com.calvarix.android.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

/**
 * A spot's wind graph, wider than the screen, scrolled sideways: the last day and the next two.
 */
public class ScrollingGraphViewActivity extends CalvaRixActivity {

    protected ImageView graph;

    /**
     * Created with the activity on the UI thread, so its messages run there and may set the image.
     */
    protected final Handler graphHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideProgressDialog();
            if (msg.obj instanceof Bitmap)
                graph.setImageBitmap((Bitmap) msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrolling_graph);
        setMarginToTitle();
        mTitle.setText(getIntent().getStringExtra(RightSideMenuAdapter.SPOT_NAME_KEY));
        graph = (ImageView) findViewById(R.id.scrollingGraph);

        Spot spot = getIntent().getParcelableExtra(RightSideMenuAdapter.SPOT_KEY);
        // The id comes from "_id", not from the Spot. A missing spot gives type 0.
        int spotId = getIntent().getIntExtra("_id", 0);
        int type = spot != null ? spot.getType() : 0;
        showProgressDialog("");
        // Type 101 spots are asked for by their favourite id, as in the favourites list.
        requestGraph(spotId, type, type == 101);
    }

    protected void requestGraph(int spotId, int type, boolean isFavorite) {
        RequestManager.getInstance(this).getScrollingDetailedGraph(spotId, type, isFavorite, -24, 48, 0, graphHandler);
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}

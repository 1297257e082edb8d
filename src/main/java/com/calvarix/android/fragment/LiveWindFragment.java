/*
 * Reuses the wind list with its own title; loadSpots shows the progress bar and asks for
 * observations by the last known fix, and WindListFragment's onSpotsLoaded or onSpotLoadFailed
 * hides it again.
 */
package com.calvarix.android.fragment;

import android.view.View;

import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

/**
 * The live observations around the device's location (0, 0 without a fix).
 */
public class LiveWindFragment extends WindListFragment {

    @Override
    protected int getTitle() {
        return R.string.live_wind;
    }

    @Override
    protected void loadSpots(View view) {
        showProgressBar();
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(getLastLocation(), SpotSetRequest.OBSERVATION, this);
    }
}

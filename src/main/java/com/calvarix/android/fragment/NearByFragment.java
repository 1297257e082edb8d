/*
 * Opens the wind list at a fixed position. newUseLatLonInstance stores mode 2 and the coordinates
 * as arguments, and loadSpots passes them as strings to the location request without the page and
 * count that WindListFragment sends.
 */
package com.calvarix.android.fragment;

import android.view.View;

import com.calvarix.android.R;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

/**
 * The stations near a position, in the search sort order of the settings.
 */
public class NearByFragment extends WindListFragment {

    public static NearByFragment newUseLatLonInstance(float lat, float lon) {
        return withArguments(new NearByFragment(), latLonArguments(lat, lon));
    }

    @Override
    protected int getTitle() {
        return R.string.nearby;
    }

    @Override
    protected void loadSpots(View view) {
        showProgressBar();
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(String.valueOf(getArguments().getFloat(KEY_LAT)),
                String.valueOf(getArguments().getFloat(KEY_LON)), SpotSetRequest.OBSERVATION, this);
    }
}

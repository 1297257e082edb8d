/*
 * Saves the order of a favourites profile's spots by joining the spot ids on the background thread
 * just before the base GET.
 */
package com.calvarix.android.request;

import android.content.Context;

import com.calvarix.android.data.Spot;

import java.util.List;

import org.json.JSONObject;

/**
 * Saves the order of the spots in a favourites profile: "profile_id" and "spot_list", the spot ids
 * in list order joined by commas.
 */
public class SortSpotsRequest extends Request {
    private final int profileId;
    private final List<Spot> spots;

    public SortSpotsRequest(Context context, int profileId, List<Spot> spots) {
        super(context);
        this.profileId = profileId;
        this.spots = spots;
    }

    @Override
    protected JSONObject doInBackground(UrlBuilder... builders) {
        StringBuilder list = new StringBuilder();
        for (Spot spot : spots)
            list.append(list.length() == 0 ? "" : ",").append(spot.getSpotId());
        // Both calls replace any earlier values of the same names on the builder.
        builders[0].addParameter("profile_id", profileId).addParameter("spot_list", list.toString());
        return super.doInBackground(builders);
    }
}

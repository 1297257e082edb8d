/*
 * Immutable report fetched for display that implements ClusterItem, so the maps clustering library
 * can group it by position. It carries the server's text fields and an already drawn marker
 * bitmap.
 */
package com.calvarix.android.data;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * An onsite report read back from the server, placed on the map by the cluster manager.
 */
public class OnsiteReportGet implements ClusterItem {
    private final double lat, lon;
    private final String narrative, notes, timestampLocal, timezone, currentLocalTime;
    private final Bitmap markerBitmap;

    public OnsiteReportGet(double lat, double lon, String narrative, String notes, String timestampLocal,
                           String timezone, String currentLocalTime, Bitmap markerBitmap) {
        this.lat = lat;
        this.lon = lon;
        this.narrative = narrative;
        this.notes = notes;
        this.timestampLocal = timestampLocal;
        this.timezone = timezone;
        this.currentLocalTime = currentLocalTime;
        this.markerBitmap = markerBitmap;
    }

    @Override
    public LatLng getPosition() { return new LatLng(lat, lon); }
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public String getNarrative() { return narrative; }
    public String getNotes() { return notes; }
    public String getTimestampLocal() { return timestampLocal; }
    public String getTimezone() { return timezone; }
    public String getCurrentLocalTime() { return currentLocalTime; }
    public Bitmap getMarkerBitmap() { return markerBitmap; }
}

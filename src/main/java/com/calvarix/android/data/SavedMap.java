/*
 * Immutable record of a saved camera position (latitude, longitude and zoom) plus the map settings
 * to reapply.
 */
package com.calvarix.android.data;

/**
 * A saved map: the camera and the settings to open it with.
 */
public class SavedMap {
    private final double lat, lon;
    private final float zoom;
    /**
     * Held by reference, and MapSettingsControl is mutable, so changing that object later also
     * changes what this saved map holds.
     */
    private final MapSettingsControl mapSettingsControl;

    public SavedMap(double lat, double lon, float zoom, MapSettingsControl mapSettingsControl) {
        this.lat = lat;
        this.lon = lon;
        this.zoom = zoom;
        this.mapSettingsControl = mapSettingsControl;
    }

    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public float getZoom() { return zoom; }
    public MapSettingsControl getMapSettingsControl() { return mapSettingsControl; }
}

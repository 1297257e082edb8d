// Stand-in for the Google Maps SDK's Marker (com.google.android.gms.maps.model), which is not served.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker on the stand-in map. Showing its info window asks the map's info window adapter for
 * the view, as the SDK does before drawing it; nothing is drawn.
 */
public final class Marker {
    /** What the marker reports to its map; implemented by the map. */
    public interface Host {
        void onShowInfoWindow(Marker marker);

        void onRemove(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The bitmap the marker is drawn with, or null (none given, or a resource). */
    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    public boolean isVisible() {
        return !removed;
    }

    public void showInfoWindow() {
        if (removed) return;
        infoWindowShown = true;
        host.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        hideInfoWindow();
        host.onRemove(this);
    }
}

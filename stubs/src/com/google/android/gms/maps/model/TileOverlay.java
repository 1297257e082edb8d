// Stand-in for the Google Maps SDK's TileOverlay (com.google.android.gms.maps.model), which is not served.
package com.google.android.gms.maps.model;

import java.util.List;

/** A tile layer on the stand-in map; the map asks its provider for the tiles in view. */
public final class TileOverlay {
    private final List<TileOverlay> overlays;
    private final TileProvider tileProvider;
    private float transparency;
    private boolean visible = true;

    /** Added to the map's list of overlays, from which remove() takes it. */
    public TileOverlay(List<TileOverlay> overlays, TileOverlayOptions options) {
        this.overlays = overlays;
        // The options' zIndex and fadeIn are not kept, though the SDK overlay has them.
        this.tileProvider = options.tileProvider;
        this.transparency = options.transparency;
        overlays.add(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        overlays.remove(this);
    }
}

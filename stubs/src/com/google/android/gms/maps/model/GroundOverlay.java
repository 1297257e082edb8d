// Stand-in for the Google Maps SDK's GroundOverlay (com.google.android.gms.maps.model), which is not served.
package com.google.android.gms.maps.model;

import java.util.List;

/** An image laid over a box of the stand-in map. */
public final class GroundOverlay {
    private final List<GroundOverlay> overlays;

    /** Added to the map's list of ground overlays, from which remove() takes it. */
    public GroundOverlay(List<GroundOverlay> overlays, GroundOverlayOptions options) {
        // The options are ignored; the SDK overlay keeps them.
        this.overlays = overlays;
        overlays.add(this);
    }

    public void remove() {
        overlays.remove(this);
    }
}

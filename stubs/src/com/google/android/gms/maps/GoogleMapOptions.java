// Stand-in for the Google Maps SDK's GoogleMapOptions (com.google.android.gms.maps), which is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** The camera and map type a SupportMapFragment's map starts with. */
public final class GoogleMapOptions {
    CameraPosition camera;
    int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }
}

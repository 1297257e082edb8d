// Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model), which is not served.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker or ground overlay: a bitmap, or a drawable resource id. */
public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}

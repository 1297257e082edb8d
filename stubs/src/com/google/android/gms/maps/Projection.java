// Stand-in for the Google Maps SDK's Projection (com.google.android.gms.maps), which is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of a camera onto a view of the given size in dp: the whole world is
 * 256 dp wide at zoom 0 and twice as wide at each further level. Tilt and bearing are not drawn,
 * so they are left out.
 */
public final class Projection {
    private final VisibleRegion visibleRegion;
    /** Edges of the view in world units (0..1 from west to east and from north to south). */
    final double left, right, top, bottom;

    Projection(CameraPosition camera, double widthDp, double heightDp) {
        double world = 256 * Math.pow(2, camera.zoom);
        double x = (camera.target.longitude + 180) / 360;
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, camera.target.latitude))));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        left = x - widthDp / 2 / world;
        right = x + widthDp / 2 / world;
        top = Math.max(0, y - heightDp / 2 / world);
        bottom = Math.min(1, y + heightDp / 2 / world);
        boolean wholeWorld = right - left >= 1;
        double west = wholeWorld ? -180 : left * 360 - 180;
        double east = wholeWorld ? 179.999999 : right * 360 - 180;
        LatLng nearLeft = new LatLng(latitude(bottom), west);
        LatLng nearRight = new LatLng(latitude(bottom), east);
        LatLng farLeft = new LatLng(latitude(top), west);
        LatLng farRight = new LatLng(latitude(top), east);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}

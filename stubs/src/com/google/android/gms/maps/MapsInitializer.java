// Stand-in for the Google Maps SDK's MapsInitializer (com.google.android.gms.maps), which is not served.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in map needs no setup; it reports success. */
    public static int initialize(Context context) {
        // Always SUCCESS; the SDK checks Play services.
        return ConnectionResult.SUCCESS;
    }
}

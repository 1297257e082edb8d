// Stand-in for the Google Maps SDK's TileProvider (com.google.android.gms.maps.model), which is not served.
package com.google.android.gms.maps.model;

/** Hands the map the tile at x, y for a zoom level; called off the main thread. */
public interface TileProvider {
    /** Returned when there is no tile at a place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}

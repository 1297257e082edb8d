// Stand-in for android-maps-utils' Cluster (com.google.maps.android.clustering), which is not served.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** Items close to each other at one zoom level, placed at one position. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}

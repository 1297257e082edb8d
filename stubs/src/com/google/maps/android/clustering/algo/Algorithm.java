// Stand-in for android-maps-utils' Algorithm (com.google.maps.android.clustering.algo), which is not served.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/** Holds items and groups them into clusters for a zoom level. */
public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    Collection<T> getItems();

    Set<? extends Cluster<T>> getClusters(float zoom);
}

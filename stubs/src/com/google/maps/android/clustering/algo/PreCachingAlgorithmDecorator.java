// Stand-in for android-maps-utils' PreCachingAlgorithmDecorator
// (com.google.maps.android.clustering.algo), which is not served.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Keeps the clusters of each whole zoom level until the items change. */
public class PreCachingAlgorithmDecorator<T extends ClusterItem> implements Algorithm<T> {
    private final Algorithm<T> algorithm;
    private final Map<Integer, Set<? extends Cluster<T>>> cache = new HashMap<>();

    public PreCachingAlgorithmDecorator(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public synchronized void addItem(T item) {
        algorithm.addItem(item);
        cache.clear();
    }

    @Override
    public synchronized void addItems(Collection<T> items) {
        algorithm.addItems(items);
        cache.clear();
    }

    @Override
    public synchronized void clearItems() {
        algorithm.clearItems();
        cache.clear();
    }

    @Override
    public Collection<T> getItems() {
        return algorithm.getItems();
    }

    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(float zoom) {
        Set<? extends Cluster<T>> clusters = cache.get((int) zoom);
        if (clusters == null) {
            // Only the zoom level asked for is computed and kept, with no limit on entries; the
            // library keeps at most five levels and also computes the levels either side in the
            // background.
            clusters = algorithm.getClusters(zoom);
            cache.put((int) zoom, clusters);
        }
        return clusters;
    }
}

// Stand-in for android-maps-utils' NonHierarchicalDistanceBasedAlgorithm
// (com.google.maps.android.clustering.algo), which is not served.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Takes each item not yet grouped, in the order added, and groups with it every other such item
 * within a square 100 dp wide around it on the Web Mercator world (256 dp wide at zoom 0) at the
 * whole zoom level. The cluster sits at its first item.
 */
public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final double MAX_DISTANCE_DP = 100;
    private final List<T> items = new ArrayList<>();

    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    @Override
    public synchronized void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    @Override
    public synchronized void clearItems() {
        items.clear();
    }

    @Override
    public synchronized Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double half = MAX_DISTANCE_DP / 2 / 256 / Math.pow(2, (int) zoom);
        List<T> left = new ArrayList<>(getItems());
        Set<StaticCluster<T>> clusters = new LinkedHashSet<>();
        while (!left.isEmpty()) {
            T first = left.remove(0);
            StaticCluster<T> cluster = new StaticCluster<>(first.getPosition());
            cluster.items.add(first);
            for (Iterator<T> i = left.iterator(); i.hasNext(); ) {
                T item = i.next();
                // Once an item joins a cluster it never moves, even when a later cluster's first
                // item lies nearer to it; the library tracks each item's distance and moves it to
                // the nearer cluster.
                if (Math.abs(x(item.getPosition()) - x(first.getPosition())) <= half
                        && Math.abs(y(item.getPosition()) - y(first.getPosition())) <= half) {
                    cluster.items.add(item);
                    i.remove();
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    private static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}

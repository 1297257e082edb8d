// Stand-in for android-maps-utils' DefaultClusterRenderer (com.google.maps.android.clustering.view),
// which is not served.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

/**
 * Replaces the manager's markers with one marker per cluster that should show as a cluster and
 * one per item of every other cluster, through the hooks a subclass overrides.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.getMarkerCollection().clear();
        clusterManager.getClusterMarkerCollection().clear();
        float zoom = map.getCameraPosition().zoom;
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster, zoom)) {
                // Cluster markers get only a position here, and onBeforeClusterRendered is never
                // called; the library gives each cluster marker an icon showing its item count and
                // calls that hook first.
                clusterManager.getClusterMarkerCollection().addMarker(new MarkerOptions().position(cluster.getPosition()));
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                clusterManager.getMarkerCollection().addMarker(options);
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster, float zoom) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }
}

// Stand-in for android-maps-utils' ClusterManager (com.google.maps.android.clustering), which is not served.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;

/**
 * Holds the items, groups them with its algorithm at the map's zoom and has the renderer turn the
 * groups into markers. Items may be added from any thread; cluster() runs on the caller's thread,
 * which must be the main one.
 */
public class ClusterManager<T extends ClusterItem> {
    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private Algorithm<T> algorithm = new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<T>());
    private DefaultClusterRenderer<T> renderer;
    private float clusteredZoom = -1;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        // Only swaps the renderer; the library's setRenderer also clears both marker collections,
        // detaches the old renderer and clusters again.
        this.renderer = renderer;
    }

    /** Keeps the items of the algorithm it replaces. */
    public synchronized void setAlgorithm(Algorithm<T> algorithm) {
        algorithm.addItems(this.algorithm.getItems());
        this.algorithm = algorithm;
    }

    public synchronized void addItem(T item) {
        algorithm.addItem(item);
    }

    public synchronized void addItems(Collection<T> items) {
        algorithm.addItems(items);
    }

    public synchronized void clearItems() {
        algorithm.clearItems();
    }

    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        Algorithm<T> current;
        synchronized (this) {
            current = algorithm;
        }
        clusteredZoom = zoom;
        // The library runs getClusters on a background task and cancels any earlier one; here it
        // runs inline before rendering.
        renderer.onClustersChanged(current.getClusters(zoom));
    }

    /** Groups again when the zoom differs from the last grouping's. */
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) cluster();
    }

    /**
     * No cluster or item click listener can be set on this stand-in, so a click on one of its
     * markers is never consumed and the map's own handling (the info window) follows.
     */
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }
}

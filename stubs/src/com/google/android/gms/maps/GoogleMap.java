// Stand-in for the Google Maps SDK's GoogleMap (com.google.android.gms.maps), which is not served
// and draws only through the Google Play services app.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A map that draws nothing. It keeps its markers, overlays, camera and listeners, moves the
 * camera and then tells the camera listener (posted to the main thread, as after an animation),
 * answers the projection for its camera and view size, asks each visible tile overlay's provider
 * for the tiles in view (on a background thread), hands the device's fix to the my-location
 * listener while the location layer is on, and hands taps that a caller performs to the app's listeners.
 */
public class GoogleMap implements Marker.Host {
    /**
     * Only three map types are defined here; the real class also has MAP_TYPE_NONE (0) and
     * MAP_TYPE_HYBRID (4).
     */
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    private static final ExecutorService TILE_LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();
    private CameraPosition camera;
    private int mapType;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        this.mapType = options.mapType;
        camera = inRange(options.camera != null ? options.camera : new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0));
    }

    private static CameraPosition inRange(CameraPosition position) {
        return new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Drops the listener, so no info-window tap ever reaches it; the real map keeps it and calls
     * it when a shown info window is tapped.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
        postMyLocation();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        postMyLocation();
    }

    /** As the location layer does: once it is on with a fix, the fix goes to the listener on the main thread. */
    private void postMyLocation() {
        mainHandler.post(() -> {
            Location location = getMyLocation();
            if (myLocationChangeListener != null && location != null) myLocationChangeListener.onMyLocationChange(location);
        });
    }

    /** With the location layer on, the device's last known fix (GPS, else network), or null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) return null;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        return new Projection(camera, width / density, height / density);
    }

    /**
     * Jumps straight to the new position; the real map moves there over a short animation and
     * reports the camera afterwards.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(new CameraPosition(update.target, update.zoom, camera.tilt, camera.bearing));
    }

    private void moveCamera(CameraPosition position) {
        final CameraPosition moved = inRange(position);
        camera = moved;
        for (TileOverlay overlay : tileOverlays) requestTiles(overlay);
        mainHandler.post(() -> {
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(moved);
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        requestTiles(overlay);
        return overlay;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(groundOverlays, options);
    }

    /** Asks the overlay's provider for every tile in view at the camera's whole zoom level. */
    private void requestTiles(final TileOverlay overlay) {
        if (!overlay.isVisible() || overlay.getTileProvider() == null) return;
        Projection projection = getProjection();
        final int zoom = (int) camera.zoom;
        final int n = 1 << zoom;
        int x0 = (int) Math.floor(projection.left * n);
        int x1 = (int) Math.floor(projection.right * n);
        if (x1 - x0 >= n) {
            x0 = 0;
            x1 = n - 1;
        }
        int y1 = Math.min(n - 1, (int) Math.floor(projection.bottom * n));
        for (int x = x0; x <= x1; x++) {
            for (int y = (int) Math.floor(projection.top * n); y <= y1; y++) {
                final int tileX = (x % n + n) % n;
                final int tileY = y;
                TILE_LOADER.execute(() -> {
                    if (overlay.isVisible() && tileOverlays.contains(overlay)) {
                        overlay.getTileProvider().getTile(tileX, tileY, zoom);
                    }
                });
            }
        }
    }

    @Override
    public void onShowInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) infoWindowMarker.hideInfoWindow();
        infoWindowMarker = marker;
        // The adapter's view is asked for but never shown here; the real map draws the view it
        // returns, or its own default window when both methods give null.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) infoWindowAdapter.getInfoContents(marker);
    }

    @Override
    public void onRemove(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    /**
     * Performs a tap on a marker, as a user's tap would: the marker click listener first; unless
     * it consumes the tap, the marker's info window opens and the camera moves to it.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        moveCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing));
    }

    /** Performs a tap on the map away from markers: the open info window closes. */
    public void performMapClick(LatLng point) {
        if (infoWindowMarker != null) infoWindowMarker.hideInfoWindow();
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(tileOverlays);
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(groundOverlays);
    }
}

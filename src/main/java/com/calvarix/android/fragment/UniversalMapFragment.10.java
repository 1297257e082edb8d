package com.calvarix.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private String selectedModelName;
    private String selectedModelId;

    private ClusterManager<OnsiteReportGet> clusterManager;

    /**
     * Tile overlays currently added to the map
     */
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private Location mLocation;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    /**
     * Search dialogs
     */
    private AlertDialog mSearchDialog;
    private AlertDialog mInfoLoadedDialog;
    private AlertDialog mSaveMapDialog;

    private List<String> modelNames;
    private List<String> modelIds;

    private Handler handler = new Handler();
    private int delay = 30 * 1000; // 30 seconds
    private boolean shouldCenter;

    private ProfileDialog mChangeProfile;
    private ProfileDialog mCreateProfile;

    private LocationManager mlocManager;
    private boolean skipMap = false;
    private AsyncTask modelDataByLatLonReuest;

    private CustomAnimationView customAnimationView;

    // Animated Radar Additions
    private static TextView mDateTextView;
    /**
     * Read by the tile providers through getSSTDate().
     */
    public static String sstDate = "";
    private static SeekBar mSeekBar;
    private static int mode;
    private static int sPreviousMode = -1;
    private DownloadFiles downloadFiles;
    private View radarTopLayout;
    private View radarBottomLayout;
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * Frame overlays for the radar loop, indexed like dateValues.
     */
    TileOverlay[] radarOverlayArray;
    private Handler radarHandler = new Handler();
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    public static ArrayList<Date> dateValues;
    /**
     * Read by the tile providers through getDate() and moved to each frame by the radar loop.
     */
    public static Date currentDateValue;

    private boolean isLoading;

    private MapSettingsControl mSettings;
    //end of animated radar additions

    public static boolean sLoadNewSettings;
    public static boolean sLoadSavedMap;
    public static SavedMap sSavedMap;
    public static boolean sSettingsChanged;
    private class MapInfoHolder{
        double top;
        double bottom;
        double left;
        double right;
        double zoom;
    }

    private void updateMapType() {

        // Does nothing before the map is ready. The type changes only when it differs, and an
        // unmatched preference leaves it as it is.
        if (mMap == null) {
            return;
        }

        final String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");

        if (
                mapType.equalsIgnoreCase(getString(R.string.settings_map_type_satellite))
                && mMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE)
        {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        else if (
                mapType.equalsIgnoreCase(getString(R.string.settings_map_type_map))
                && mMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL)
        {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else if (
                mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))
                && mMap.getMapType() != GoogleMap.MAP_TYPE_TERRAIN)
        {
            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

    }

    private void initSettings(int mode) {
        // Settings are rebuilt only when none exist, the mode changed or a reload was requested.
        // sPreviousMode is static and starts at -1, so it carries over between fragment instances.
        if (mSettings != null && sPreviousMode == mode && !sLoadNewSettings) {
            return;
        }

        sPreviousMode = mode;
        sLoadNewSettings = false;

        // A saved map wins over defaults and is used once: the flag is cleared before loading. If
        // the fragment is detached, mSettings stays unchanged.
        if (sLoadSavedMap) {
            sLoadSavedMap = false;
            if (isAdded() && getActivity() != null) {
                mSettings = getSavedMapSettings();
            }
        }
        // normal opening, grab default settings
        else {
            if (isAdded() && getActivity() != null) {
                mSettings = getNewSettings();
            }
        }
    }

    private MapSettingsControl getNewSettings() {
        int loopCount = 0;
        int forecastOpacity = 0;
        if (isAdded() && getActivity() != null) {
            // getInt throws ClassCastException when the stored value is not an int. In that case
            // the opacity stays 0.
            try {
                forecastOpacity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("forecast_map_overlay_opacity", 0);
            } catch (Exception e) {
                // keep the default opacity
            }
        }
        // Every fresh settings object resets the forecast parameter to 0.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_parameter", 0).commit();

        MapSettingsControl settings = new MapSettingsControl(
                PreferenceManager.getDefaultSharedPreferences(
                        getActivity()
                ).getString("map_type", "satellite"),
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("onsite_reports_duration", 0),
                loopCount,
                forecastOpacity,
                modelNames
        );

        settings.setMode(mode);
        // Modes 0, 1, 4, 5 and 7 each turn on one layer. Any other mode, 2 included, turns on none
        // here.
        switch (mode) {
            case 0:
                settings.setWeatherStation(true);
                break;
            case 1:
                settings.setOnsiteReports(true);
                break;
            case 4:
                settings.setNowcastSpots(true);
                break;
            case 5:
                settings.setRadar(true);
                break;
            case 7:
                settings.setSst(true);
                break;
        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
            settings.setNautical(true);
        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true)) {
            // The legend needs both the preference and a layer that has one. Mode 2 qualifies
            // without a layer flag.
            if (settings.isNowcastSpots() || settings.isWeatherStation() || settings.isSst() || settings.isRadar() || mode == 2) {
                settings.setLegend(true);
            }
        }

        return settings;
    }

    private MapSettingsControl getSavedMapSettings() {
        return sSavedMap.getMapSettingsControl();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result 1 from request 1337 carries a spot id for searchNearby. Other codes only move the
        // camera or reload.
        if (requestCode == 1337 && resultCode == 1) {
            // load the spots around the spot found nearby
            searchNearby(data);
        } else if (requestCode == 333 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Missing extras default to 0.0, which sends the camera to latitude 0, longitude
                // 0.
                final double lat = data.getDoubleExtra("onsite_report_lat_key", 0.0);
                final double lon = data.getDoubleExtra("onsite_report_lon_key", 0.0);

                // Animate the camera to the returned location after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8f));
                    }
                }, 1000);

                // The returned location is an onsite report, so any other mode reloads as mode 1.
                if (mode != 1) {
                    fragmentLoader.replaceFragment(UniversalMapFragment.instance(1));
                }
            }
        } else if (requestCode == 444) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("onsite_report", false)) {
                    skipMap = true;
                }
                // The user applied changed map settings.
                else if (data.getBooleanExtra("apply_changes", false)) {
                    boolean previousSettings = false;
                    MapSettingsControl previousMapSettingsControl = mSettings;
                    mSettings = (MapSettingsControl) data.getSerializableExtra("settings_class");
                    // Only a settings object that differs from the current one marks the static
                    // change flag and leads to a reload. Equal settings do nothing more.
                    if (!mSettings.equals(previousMapSettingsControl)) {
                        sSettingsChanged = true;
                    } else {
                        previousSettings = true;
                    }

                    if (!previousSettings) {
                        // possible settings have changed

                        /*
                        * If this is save map settings object contains a
                        * reference to load settings fragment then we want to
                        * load settings fragment.
                        */
                        if (mSettings.isLoadSettingsFragment()) {
                            // The flag is cleared on the kept object before switching to the
                            // settings screen.
                            mSettings.setLoadSettingsFragment(false);
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            fragmentLoader.replaceFragment(new SettingsFragment());
                                        }
                                    });
                                }
                            });
                            t.start();
                        } else {
                            // The model is re-picked in mode 2 when there was no previous forecast
                            // id, or when the new id is non-null and differs from the old one.
                            if (2 == mode
                                    && (previousMapSettingsControl.getLastForecastId() == null ||
                                    (mSettings.getLastForecastId() != null && !previousMapSettingsControl.getLastForecastId().equals(mSettings.getLastForecastId())))
                            ) {
                                try {
                                    // This assumes getForecastIds(), modelIds and modelNames share
                                    // indexes. An unknown id falls back to the first model, and
                                    // any failure (null list, bad index) falls back to id "-1".
                                    // Both fallbacks use the name "Quicklook".
                                    if (mSettings.getLastForecastId() != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                        int index = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
                                        selectedModelId = modelIds.get(index);
                                        selectedModelName = modelNames.get(index);
                                    } else {
                                        selectedModelId = modelIds.get(0);
                                        selectedModelName = "Quicklook";
                                    }
                                } catch (Exception e) {
                                    selectedModelId = "-1";
                                    selectedModelName = "Quicklook";

                                }

                                forceFMRefresh();
                            }
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", mSettings.isLegend()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("forecast_map_overlay_opacity", mSettings.getOpacity()).commit();

                            // Settings are saved to preferences before the fragment is rebuilt in
                            // the same mode, so the new instance reads them.
                            fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
                        }

                    }
                }
            }
        } else if (requestCode == 555) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final double lat = data.getDoubleExtra("spot_detail_lat_key", 0.0);
                    final double lon = data.getDoubleExtra("spot_detail_lon_key", 0.0);

                    // Animate the camera to the returned location after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8f));
                        }
                    }, 1000);
                }
            }
        }
        Log.d("onActivityResult", "true");
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void showOnsiteReportDialog() {
        if (mMap == null) {
            return;
        }
        // The map's own location is tried first, then the location manager after a permission
        // request. Without either, -1000/-1000 is passed; that pair lies outside every valid
        // latitude and longitude.
        mLocation = null;
        if (mMap.isMyLocationEnabled()) {
            mLocation = mMap.getMyLocation();
        }

        if (mLocation != null) {
            double lat = mLocation.getLatitude();
            double lon = mLocation.getLongitude();
            skipMap = false;
            startOnsiteReportActivity(lat, lon);
        } else if (mlocManager != null) {
            requestPermission(new PermissionResultListener() {

                public void onPermissionDenied() {
                    skipMap = false;
                    startOnsiteReportActivity(-1000, -1000);
                }

                public void onPermissionAllowed() {
                    Location location = getProvidersLocation();
                    skipMap = false;
                    if (location == null) {
                        startOnsiteReportActivity(-1000, -1000);
                    } else {
                        startOnsiteReportActivity(location.getLatitude(), location.getLongitude());
                    }

                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            skipMap = false;
            startOnsiteReportActivity(-1000, -1000);
        }
    }


    /**
     * Loads the spots around the spot whose id the intent carries.
     */
    public boolean searchNearby(Intent intent) {
        // Returns false, loading nothing, when there is no intent or its id is 0.
        if (intent == null) {
            return false;
        }
        int spotId = intent.getIntExtra("_id", 0);
        if (spotId == 0) {
            return false;
        } else {
            // The id is reset to 0 on the activity's intent so the same search is not run again
            // when the intent is read later.
            intent.putExtra("_id", 0);
            getActivity().setIntent(intent);
        }
        Spot spot;
        spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);
        Location location2 = new Location("gps");
        location2.setLatitude(spot.getLatitude());
        location2.setLongitude(spot.getLongitude());
        shouldCenter = true;
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(
                location2,
                mode == 4 ? 1 : 0,
                spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // The search is stored as a GPS search at the spot's coordinates.
        editor.putString("search_type_state", "GPS");
        editor.putString("search_parameter_lat", String.valueOf(location2.getLatitude()));
        editor.putString("search_parameter_lon", String.valueOf(location2.getLongitude()));
        editor.commit();
        showProgressBar();

        return true;
    }

    private void searchByLocation(Location location) {
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(
                location,
                mode == 4 ? 1 : 0,
                spotLoadingListener
        );
        showProgressBar();
    }


    @Override
    public void onDestroyView() {
        // Requests, dialogs, the download, the model request and pending callbacks on handler are
        // stopped before the view goes away.
        cancelRequests();
        if (mInfoLoadedDialog != null) mInfoLoadedDialog.dismiss();
        if (mSearchDialog != null) mSearchDialog.dismiss();
        if (downloadFiles != null) downloadFiles.cancel();
        if (mChangeProfile != null) mChangeProfile.dismissDialogs();
        if (mCreateProfile != null) mCreateProfile.dismissDialogs();
        if (mSaveMapDialog != null) mSaveMapDialog.dismiss();
        if (modelDataByLatLonReuest != null) modelDataByLatLonReuest.cancel(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private MapInfoHolder getInfoHolder(Projection projection, CameraPosition position){
        MapInfoHolder holder = new MapInfoHolder();

        double swLongitude = projection.getVisibleRegion().latLngBounds.southwest.longitude;
        double neLatitude = projection.getVisibleRegion().latLngBounds.northeast.latitude;
        double neLongitude = projection.getVisibleRegion().latLngBounds.northeast.longitude;
        double swLatitude = projection.getVisibleRegion().latLngBounds.southwest.latitude;
        // Only in landscape below zoom 2.12 are the longitude edges swapped and the zoom kept as
        // is. max/min keep top >= bottom either way.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && position.zoom < 2.12) {
            holder.top = Math.max(neLatitude, swLatitude);
            holder.bottom = Math.min(neLatitude, swLatitude);
            holder.left = neLongitude;
            holder.right = swLongitude;
            holder.zoom = position.zoom;
        } else {
            holder.top = neLatitude;
            holder.bottom = swLatitude;
            holder.right = neLongitude;
            holder.left = swLongitude;
            // Otherwise the bounds map straight across and the zoom is raised by one, e.g. 5.0
            // becomes 6.0.
            holder.zoom = (double) position.zoom + 1;
        }

        return holder;
    }

    /**
     * The provider is built once and reused. Its overlay is replaced on every call, and the old
     * one is taken out of tileOverlays so the list matches what is on the map.
     */
    private void refreshStaticRadarTile() {

        if (customTileProvider == null) {

            // getDate() returns the static currentDateValue, not the constructor date, so tiles
            // follow whatever date is set when they are fetched.
            customTileProvider = new CustomTileProvider(5, currentDateValue) {
                @Override
                public  Date getDate() {
                    return UniversalMapFragment.currentDateValue;
                }

                @Override
                public String  getSSTDate() {
                    return UniversalMapFragment.sstDate;
                }

                @Override
                public String getRadarApiKey(){
                    return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
                }
            };
        }
        else {
            customTileProvider.setMode(5);
            tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null) {
            customTileOverlay.remove();   //Removes Tile from Google Maps.
        }

        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
    }

    private void onMapMoved(CameraPosition cameraPosition) {
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double lon = cameraPosition.target.longitude;
        double lat = cameraPosition.target.latitude;
        double zoom = cameraPosition.zoom;

        Log.d("AnimatedRadar", "Requested Zoom: " + zoom);
        String[] urlArray = new String[0];
        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length - 1; i++) {
                radarOverlayArray[i].remove();
            }
        }

        // One overlay per radar date, at the same index as in dateValues.
        radarOverlayArray = new TileOverlay[dateValues.size()];

        if (customTileOverlay != null) {
            // In the Maps API transparency 0 means fully opaque, so the static tile shows until
            // the first looped frame hides it with 1.
            customTileOverlay.setTransparency(0);
        }

        if (!mSettings.isRadar()) {
            setRadarSstTile();
        }

        setRadarControlsVisible(true);
        mSeekBar.setSecondaryProgress(24);
        mSeekBar.setProgress(24);

        final View mapView = mapFragment.getView();
        float densityMult = getResources().getDisplayMetrics().density;

        if (mapView != null) {
            if (mSettings.isRadar()) {

                // one hidden overlay per radar frame
                for (int date = 0; date < dateValues.size(); date++) {
                    // The static date is stepped along with the loop while the hidden frame
                    // overlays are added.
                    currentDateValue = dateValues.get(date);

                    final CustomTileProvider customTileProvider2 = new CustomTileProvider(5, dateValues.get(date)) {
                        @Override
                        public Date getDate() {
                            return UniversalMapFragment.currentDateValue;
                        }

                        @Override
                        public String getSSTDate() {
                            return UniversalMapFragment.sstDate;
                        }

                        @Override
                        public String getRadarApiKey(){
                            return UniversalMapFragment.this.getResources().getString(R.string.radar_api_key);
                        }
                    };

                    // Each frame starts fully transparent (1) and is tracked in tileOverlays as
                    // well as in radarOverlayArray.
                    TileOverlay timeStampedOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider2).transparency(1));
                    tileOverlays.add(timeStampedOverlay);
                    radarOverlayArray[date] = timeStampedOverlay;
                }
                isLoading = true;
                showProgressBar();
                mDateTextView.setText(R.string.loading);

                // Each value lives in a one-element array because the anonymous Runnable below can
                // only capture effectively final locals, and it must change the delay, frame index
                // and visibility flag between runs.
                final int[] delay = new int[]{150};
                final int[] counter = new int[]{0};
                final int[] shouldBeVisible = {0};

                // The first pass runs hidden; afterwards the frames are shown one by one in a loop
                radarHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldBeVisible[0] == 1) {
                            // show the current frame, hide the static tile and the previous frame
                            radarOverlayArray[counter[0]].setTransparency(0);
                            customTileOverlay.setTransparency(1);
                            if (counter[0] > 0) {
                                radarOverlayArray[counter[0] - 1].setTransparency(1);
                            } else {
                                // At index 0 the frame before is the last one, so showing frame 0
                                // hides the final frame of the previous cycle.
                                radarOverlayArray[dateValues.size() - 1].setTransparency(1);
                            }
                            // The tile providers read this static field in getDate(), so it
                            // follows the frame that is on screen.
                            currentDateValue = dateValues.get(counter[0]);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(counter[0])));
                        }
                        counter[0]++;
                        if (shouldBeVisible[0] == 1) {
                            // The counter has already moved on, so the slider shows 1..size. With
                            // 24 dates, frame 0 sets it to 1 and frame 23 sets it to 24.
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }
                        // Only the first wrap changes anything: later wraps set the flag and delay
                        // to the values they already hold.
                        if (counter[0] == dateValues.size()) {
                            counter[0] = 0;
                            shouldBeVisible[0] = 1;
                            delay[0] = 250;
                        }
                        radarHandler.postDelayed(this, delay[0]);
                    }
                }, 250);

            } else {
                // If the map view is null, urlArray stays empty and the download below starts with
                // no URLs.
                urlArray = Utils.getSatelliteUrlArray(lat, lon, zoom, mapView.getHeight(), mapView.getWidth());
            }
        }

        if (!mSettings.isRadar()) {

            isLoading = true;
            showProgressBar();
            mDateTextView.setText(R.string.loading);

            // A running download is waited on through its monitor, and the new one starts only
            // after wait() returns. That needs a notify on the same object.
            if (downloadFiles != null && downloadFiles.running) {
                synchronized (downloadFiles) {
                    try {
                        downloadFiles.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    downloadFiles = new DownloadFiles(urlArray);
                    downloadFiles.start();
                }
            } else {
                downloadFiles = new DownloadFiles(urlArray);
                downloadFiles.start();
            }

        }
    }

    private void setRadarControlsVisible(boolean visible) {
        if (visible) {
            radarBottomLayout.setVisibility(View.VISIBLE);
            radarTopLayout.setVisibility(View.VISIBLE);
        } else {
            radarBottomLayout.setVisibility(View.GONE);
            radarTopLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Re-clusters the onsite reports and switches the cluster manager to a
     * pre-caching, distance-based clustering algorithm.
     *
     * @see NonHierarchicalDistanceBasedAlgorithm
     */
    private void insteadOfZoom() {
        // This clustering pass runs with the current algorithm; the pre-caching one is set after
        // it.
        clusterManager.cluster();
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));

    }

}

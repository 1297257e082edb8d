package com.calvarix.android.fragment;

import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ILoadTile;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    /**
     * Static, so the date state is shared by all instances and read by tile providers outside any
     * one fragment.
     */
    public static Date currentDateValue;
    public static ArrayList<Date> dateValues;
    private static TextView mDateTextView;
    private static SeekBar mSeekBar;

    public static String sstDate = "";

    private GoogleMap mMap;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private RelativeLayout rlLegend;

    private List<Spot> spotList = new ArrayList<>();
    private Spot lastSelectedSpot;
    private static int mode;

    private MapSettingsControl mSettings;

    private DownloadFiles downloadFiles;
    private AsyncTask fileDownloadTask;
    private TileOverlay customTileOverlay;
    private ImageButton playPauseButton;
    private TextView date;
    private Handler handler = new Handler();
    private int delay = 30000;
    private Handler radarHandler = new Handler();
    private boolean isNotMoved;

    private boolean mSpotOnsiteAnimationLoaded = true;
    private boolean mTileOvelayLoaded = true;
    private CustomTileProvider customTileProviderSst;

    @Override
    public void onResume() {
        super.onResume();

        // Drops any refresh loop left from an earlier resume, so each resume runs only one
        // 30-second loop.
        handler.removeCallbacksAndMessages(null);

        prepareActionBar();
        prepareMapView();

        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Map", getContext());
        }

        Log.d("CalvaRix", "onResume");

        try {
            if (mSettings.isLegend()) {
                if (mSettings.isNowcastSpots() || mSettings.isWeatherStation()
                        || mSettings.isSst() || mSettings.isRadar() || mode == 2) {
                    rlLegend.setVisibility(View.VISIBLE);
                    refreshLegend();
                }

            } else {
                rlLegend.setVisibility(View.GONE);
            }
        } catch (Exception cause){}

        // Periodically refresh the selected spot
        handler.postDelayed(new Runnable() {
            public void run() {
                if (lastSelectedSpot != null) {
                    autoRefresh();
                }

                // Reschedules itself every delay (30000 ms) even with no spot selected. The loop
                // stops only when this handler's callbacks are removed.
                handler.postDelayed(this, delay);
            }

        }, delay);

        if (isAdded() && getActivity() != null && getContext() != null) {
            PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getString("map_type", "satellite");

            AnalyticsHelper.getInstance().logMapEvent("Map", getModeString(), requireContext());
        }
    }

    @Override
    public void onPause() {
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();

            // commit() writes synchronously, so the camera is saved before the pause completes.
            // Latitude and longitude are narrowed from double to float.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putFloat("last_lat", (float) cameraPosition.target.latitude)
                    .putFloat("last_lon", (float) cameraPosition.target.longitude)
                    .putFloat("last_zoom", cameraPosition.zoom)
                    .putFloat("last_tilt", cameraPosition.tilt)
                    .putFloat("last_bearing", cameraPosition.bearing)
                    .commit();
        }


        super.onPause();
    }

    /**
     * Polls every delay ms until onMapReady has stored the map, then applies settings once. There
     * is no retry limit.
     */
    private void setupMapDelayed(long delay) {
        Handler h = new Handler();

        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mMap != null) {
                    initSettings(mode);
                    setupMap();
                } else {    // If mMap is null, repeat the process after the same delay
                    setupMapDelayed(delay);
                }

            }
        }, delay);
    }

    private void clearOverlays() {
        // Removing through the iterator avoids a ConcurrentModificationException. Each overlay
        // leaves both the map and the list, so the list holds only overlays still shown.
        for (Iterator<TileOverlay> i = tileOverlays.iterator(); i.hasNext(); ) {
            TileOverlay item = i.next();
            item.remove();
            i.remove();
        }
    }

    private void updateMapTiles() {
        // Cleared before the early returns, so when there is no map, the user is signed out or
        // offline, the old overlays are still removed.
        clearOverlays();

        if (mMap == null) {
            return;
        }

        if (!RequestManager.getInstance(getActivity()).isSignedIn()) {
            return;
        }


        if (!Util.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        } else {
            String overlayMode =
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString("map_overlay", "none");

            if (overlayMode.equalsIgnoreCase("nautical")) {
                tileOverlays.add(mMap.addTileOverlay(getTileOverlay("nautical", 256)));
            }

            // && binds tighter than ||, so SST is added when the preference is "sst", or when
            // settings exist and enable SST.
            if (overlayMode.equalsIgnoreCase("sst") || mSettings != null && mSettings.isSst()) {

                // Built once and reused; later calls only reset mode 7. The overrides read the
                // static currentDateValue and sstDate on every call, so tiles fetched after those
                // fields change use the new values without a new provider.
                if (customTileProviderSst == null) {
                    customTileProviderSst = new CustomTileProvider(7, currentDateValue) {
                        @Override
                        public Date getDate() {
                            return currentDateValue;
                        }

                        @Override
                        public String getSSTDate() {
                            return sstDate;
                        }

                        @Override
                        public String getRadarApiKey() {
                            return getResources().getString(R.string.radar_api_key);
                        }
                    };
                    customTileProviderSst.setListener(new ILoadTile() {
                        @Override
                        public void onStarted() {
                            showProgressBar();
                            mTileOvelayLoaded = false;
                        }

                        @Override
                        public void onFinished() {
                            // The progress bar hides only once the spot animation has also
                            // finished. mTileOvelayLoaded lets that other path make the same
                            // check.
                            if (mSpotOnsiteAnimationLoaded) {
                                hideProgressBar();
                            }
                            mTileOvelayLoaded = true;
                        }
                    });
                } else {
                    customTileProviderSst.setMode(7);
                }

                tileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(customTileProviderSst)));
            }

        }
    }

    private void stopRadarSst() {
        isNotMoved = false;

        if (fileDownloadTask != null) {
            fileDownloadTask.cancel(true);
            fileDownloadTask = null;
        }

        if (downloadFiles != null)
            downloadFiles.cancel();

        radarHandler.removeMessages(0);

        // On an empty list the current date and its label stay unchanged. Otherwise playback stops
        // on the last entry.
        if (dateValues.size() > 0) {
            currentDateValue = dateValues.get(dateValues.size() - 1);
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        playPauseButton.setImageResource(R.drawable.play);
        mSeekBar.setSecondaryProgress(0);
        mSeekBar.setProgress(24);

        if (customTileOverlay != null) {
            customTileOverlay.remove();
        }

        // Redraws the radar layer after playback ends, except in mode 6.
        if (mSettings != null && mSettings.isRadar() && mode != 6)
            refreshRadar();
    }

    /**
     * Linear scan that returns the first match, or null when no spot has that id.
     */
    public Spot getSpotFromListById(int id) {
        for (Spot s : spotList) {
            if (s.getSpotId() == id) {
                return s;
            }
        }
        return null;
    }

    private TileOverlayOptions getTileOverlay(final String map_overlay, int _size) {
        TileOverlayOptions tileOverlay = new TileOverlayOptions();
        tileOverlay.tileProvider(new UrlTileProvider(_size, _size) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String url = null;
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    url = String.format("https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d",
                            (zoom - 2), y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    url = String.format("https://mrms.tiles.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s",
                            x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                } else if (map_overlay.equalsIgnoreCase("sst")) {
                    url = String.format("https://radar1.tiles.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256",
                            x, y, zoom, sstDate);
                } else if (map_overlay.equalsIgnoreCase("satellite")) {
                    url = String.format("https://radar1.tiles.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s",
                            x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                }

                Log.d("MapTilesUrl", "" + url);

                // A null URL tells UrlTileProvider there is no tile, which covers unknown overlay
                // names and malformed URLs.
                if (url == null)
                    return null;

                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }).fadeIn(false);

        return tileOverlay;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is set only here. setupMapDelayed waits for it.
        this.mMap = googleMap;
    }
}

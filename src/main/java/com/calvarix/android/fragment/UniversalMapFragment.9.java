package com.calvarix.android.fragment;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.derektrauger.library.XYZUrlTileProvider;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.braravio.library.data.ModelRuns;
import com.calvarix.android.R;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixChromeClient;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    public static boolean refreshAds = true;

    private CustomAnimationView customAnimationView;
    private MapWrapperLayout mapWrapperLayout;

    private WebView mAdsView;
    private AdManagerAdView mBannerView;
    private LinearLayout layout;

    private MapSettingsControl mSettings;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private ImageButton playPauseButton;


    private EditText mSearchView;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private View modelLayout;
    private View emptyFavoritesView;
    private DownloadLegend downloadLegend;


    public boolean fromSearch = false;
    public String searchText = "";
    public float searchLat;
    public float searchLong;
    public boolean locationPermissionChecked = false;


    private boolean skipMap = false;
    private static int mode;
    private boolean isCleared;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private GroundOverlay groundOverlay;
    private ImageManager imageManager;
    private boolean imageManagerInitializated = false;
    private boolean shouldLoadData = false;
    private boolean shouldCenter = false;
    private Request lastRequest;
    private String selectedModelName;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private List<String> validModelTimeSteps;
    private GetForecastMapTask getFMTask;
    private UpdateOnsiteTask updateOnsiteTask;
    private UpdateMarkersTask updateMarkersTask;
    private boolean mSpotOnsiteAnimationLoaded = true;
    private boolean updateOnScroll = true;
    private boolean isAutorefreshing = false;
    private Bitmap mGroundOverlayBitmap;
    private RelativeLayout rlLegend;

    private class MapInfoHolder {
        double top;
        double left;
        double right;
        double bottom;
        double zoom;
    }

    private void loadAdManager(Boolean bannerLayout) {
        // getActivity() may be null once the fragment is detached.
        if (!isAdded()) {
            return;
        }
        int adSizeWidth = 320;
        int adSizeHeight = 45;
        mBannerView = new AdManagerAdView(getActivity());
        mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(getActivity(), false));
        // The vertical layout uses an 85x320 dp slot, with explicit pixel layout params. The
        // default is a 320x45 banner.
        if (bannerLayout) {
            adSizeWidth = 85;
            adSizeHeight = 320;
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSizeWidth,
                    getResources().getDisplayMetrics());
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSizeHeight,
                    getResources().getDisplayMetrics());
            mBannerView.setLayoutParams(new ViewGroup.LayoutParams(widthInPixels, heightInPixels));
            mBannerView.setAdSizes(new AdSize(adSizeWidth, adSizeHeight));
        } else {
            mBannerView.setAdSizes(new AdSize(adSizeWidth, adSizeHeight));
        }
        // The container holds a single ad view at a time.
        layout.removeAllViews();
        layout.addView(mBannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerView.loadAd(adRequest);
    }

    private void loadPartnerAds(Boolean bannerLayout) {
        mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        mAdsView.getSettings().setJavaScriptEnabled(true);

        Integer adWidth = 320;
        Integer adHeight = 45;

        if (bannerLayout) {
            adWidth = 85;
            adHeight = 320;
        }

        // The mask drops the alpha byte so "%06x" gives exactly six hex digits. For example,
        // 0xFF202020 becomes "#202020".
        int colorInt = ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0xffffff;

        String dynamicColor = String.format("#%06x", colorInt);

        String adManagerString = Util.adManagerString(Util.bannerAdPa(requireContext(), !bannerLayout), adWidth, adHeight, dynamicColor);
        layout.removeAllViews();
        layout.addView(mAdsView);
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), adManagerString, "text/html", "UTF-8", null);
    }

    /**
     * Each handle is set to null after cancel so a repeat call does nothing for it. lastRequest
     * holds only the most recent request, so only that one is cancelled.
     */
    private void cancelRequests() {
        if (lastRequest != null) {
            lastRequest.cancel(true);
            lastRequest = null;
        }
        if (getFMTask != null) {
            getFMTask.cancel(true);
            getFMTask = null;
        }
        if (updateMarkersTask != null) {
            updateMarkersTask.cancel(true);
            updateMarkersTask = null;
        }
        if (updateOnsiteTask != null) {
            updateOnsiteTask.cancel(true);
            updateOnsiteTask = null;
        }
        if (downloadLegend != null) {
            downloadLegend.cancel();
            downloadLegend = null;
        }
    }

    public void refreshLastSearch() {
        // This returns before the progress bar is shown when the map is not ready. These early
        // returns also leave isAutorefreshing set.
        if (mMap == null) {
            return;
        }
        showProgressBar();
        cancelRequests();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        updateMapTiles();
        // If the legend is enabled but no layer with a legend is active, rlLegend keeps its
        // current visibility.
        if (mSettings != null && mSettings.isLegend()) {
            if (mSettings.isNowcastSpots() ||
                    mSettings.isWeatherStation() ||
                    mSettings.isSst() ||
                    mSettings.isRadar() ||
                    mode == 2) {
                rlLegend.setVisibility(View.VISIBLE);
                refreshLegend();
            }
        } else {
            rlLegend.setVisibility(View.GONE);
        }

        // The mode is read back from preferences, so setMode must write it before calling this.
        final int tmpMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("observation_map_mode", 0);
        if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())) {
            obtainSpots();
        }
        // Mode 6 without the radar setting gets the SST tile. In both cases the animation is reset
        // to a paused, empty state first.
        if (mSettings != null && (mSettings.isRadar() || tmpMode == 6)) {
            customAnimationView.pauseAnimation();
            playPauseButton.setImageResource(R.drawable.play);
            customAnimationView.setVisibility(View.GONE);
            setRadarControlsVisible(true);
            stopRadarSst();
            customAnimationView.clearAnimationFrameMemory();
            if (!mSettings.isRadar()) {
                setRadarSstTile();
            }
            hideProgressBar();
        } else {
            if (tmpMode == 3) {
                shouldCenter = true;
                lastRequest = RequestManager.getInstance(getActivity()).getFavorites(allSpotsListener);
                mSpotOnsiteAnimationLoaded = false;
            } else if (tmpMode == 2 && !isAutorefreshing) {
                forceFMRefresh();
            } else if (tmpMode == 7) {
                hideProgressBar();
            }
        }
        // This flag suppresses the forecast refresh for one call only.
        isAutorefreshing = false;
    }

    private void makeSpotRequest(int type) {
        // fromSearch is cleared only on the text path. A location search leaves it set.
        if (fromSearch) {
            if (!searchText.equals("")) {
                mSearchView.setText(searchText);
                fromSearch = false;
                performSearch();
            } else {
                Location l = new Location("");
                l.setLatitude(searchLat);
                l.setLongitude(searchLong);
                searchByLocation(l);
            }
        } else {
            MapInfoHolder mapInfo = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
            isCleared = false;
            // The bounds are sent as bottom, left, top, right, then zoom. Type 2 requests both
            // kinds, 1 nowcast only and 0 stations only.
            lastRequest = RequestManager.getInstance(getActivity())
                    .getSpotSetByZoomLevel(type, String.valueOf(mapInfo.bottom),
                            String.valueOf(mapInfo.left), String.valueOf(mapInfo.top),
                            String.valueOf(mapInfo.right), String.valueOf(mapInfo.zoom), allSpotsListener);
            mSpotOnsiteAnimationLoaded = false;
        }
    }

    private void obtainSpots() {
        if (mSettings.isWeatherStation() && mSettings.isNowcastSpots()) {
            makeSpotRequest(2);
        } else if (mSettings.isNowcastSpots()) {
            makeSpotRequest(1);
        } else if (mSettings.isWeatherStation()) {
            makeSpotRequest(0);
        }
        if (mSettings.isOnsiteReports()) {
            // This flag is set even before the image manager is ready. The onsite request itself
            // is made only once the manager is initialized, and it replaces any spot request in
            // lastRequest.
            shouldLoadData = true;
            if (imageManagerInitializated) {
                isCleared = false;
                MapInfoHolder mapInfo = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());
                lastRequest = RequestManager.getInstance(getActivity()).getOnsiteReports(String.valueOf(mapInfo.bottom),
                        String.valueOf(mapInfo.left), String.valueOf(mapInfo.top),
                        String.valueOf(mapInfo.right), String.valueOf(mapInfo.zoom), imageManager, allSpotsListener);
                mSpotOnsiteAnimationLoaded = false;
            }
        }
    }

    public static int getMode() {
        return mode;
    }

    /**
     * mode is static, so every instance of this fragment shares it.
     */
    public void setMode(int mode) {
        UniversalMapFragment.mode = mode;
        initSettings(mode);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                putInt("observation_map_mode", mode).commit();
        cancelRequests();
        clearMap(true);
        prepareActionBar();
        prepareMapView();
        // The selection is cleared before the refresh so no stale marker or preview survives the
        // switch.
        lastSelectedMarker = null;
        lastSelectedSpot = null;
        setSpotPreviewVisible(false);
        refreshLastSearch();
    }

    public void setShouldUpdateOnScroll(boolean should) {
        updateOnScroll = should;
    }


    public void setShouldCenter(boolean should) {
        shouldCenter = should;
    }

    private void calcTimeStepsFromModelsRuns(ArrayList<ModelRuns> a_mr, String a_timeZone, String a_isInternationModel) {

        String strFirstTimeUtc;
        String strLastTimeUtc;
        int timeStepHours = 0;

        int nModelRuns = 0;

        // a_mr must hold at least one run; an empty list throws here. The span runs from the first
        // run's start to the last run's end, so runs are assumed to be in time order.
        ModelRuns currentModelRun = a_mr.get(0);

        String strRunId = currentModelRun.getModelRunId();
        Log.d("calcTimeSteps", strRunId+"|"+a_timeZone+"|"+a_isInternationModel);

        nModelRuns = a_mr.size();
        Log.d("run count", "" + nModelRuns);

        strFirstTimeUtc = a_mr.get(0).getStartTimeUtc();
        strLastTimeUtc = a_mr.get(nModelRuns - 1).getEndTimeUtc();

        Log.d("forecast map activity", strFirstTimeUtc + "|" + strLastTimeUtc);

        int nMapMode = 0;
        // A value of "-1" marks an international model, which uses a fixed 3-hour step. Otherwise
        // the first run's step is used for every run. In both branches nMapMode equals
        // timeStepHours, so the "+N hrs" label matches the real offset. A step of 0 would make the
        // divisions below throw.
        if (a_isInternationModel.equalsIgnoreCase("-1")) {
            // International model
            // ToDo Remove hardcoded values
            nMapMode = 3;
            timeStepHours = 3;
        } else {
            nMapMode = a_mr.get(0).getTimeStep();
            timeStepHours = nMapMode;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        // No zone is set here because the "Z" pattern reads the offset written in each timestamp,
        // so parsed Dates are absolute instants.
        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE d MMM h a z");
        dateFormat2.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        SimpleDateFormat dateFormat3 = new SimpleDateFormat("ddMMyyyy");
        dateFormat3.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        Date dateStart = null;
        Date dateEnd = null;
        // If either timestamp fails to parse, both dates stay null. The three lists are then
        // cleared and left empty.
        try {
            dateStart = dateFormatUtc.parse(strFirstTimeUtc);
            dateEnd = dateFormatUtc.parse(strLastTimeUtc);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int nHours = 0;
        int nTimeSteps = 0;

        if (dateStart != null && dateEnd != null) {
            nHours = hoursBetween(dateStart, dateEnd);
            // The "- 1" with the inclusive loop below yields nHours / timeStepHours entries. For
            // example, 48 h at 3 h steps gives 16 - 1 = 15, and i runs 0..15, giving 16 labels
            // from +0 to +45 hrs.
            nTimeSteps = nHours / timeStepHours - 1;

            Log.d("calcTimeSteps-hours", dateStart.toString() + "|" + dateEnd.toString() + "=" + nHours);
            Log.d("calcTimeSteps-timeSteps", "" + nTimeSteps);
        }

        validModelTimeSteps.clear();
        validModelTimeStepLabels.clear();
        validModelMetaLabels.clear();

        Calendar d;

        dateFormat.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        int nTimeStepsPerRun = 0;
        int nTotalTimeStepsPerRun = 0;
        int nTimeStepPerRunInt = 0;

        if (dateStart != null && dateEnd != null) {
            for (int i = 0; i <= nTimeSteps; i++) {
                d = Calendar.getInstance();
                d.setTime(dateStart);
                d.add(Calendar.HOUR, i * timeStepHours);
                // validModelTimeStepLabels and validModelTimeSteps always gain one entry per step,
                // at the same index.
                validModelTimeStepLabels.add(dateFormat2.format(d.getTime()) + " (+" + (i * nMapMode) + " hrs)");
                validModelTimeSteps.add(dateFormat.format(d.getTime()));

                // Each step gets the meta label of the first run whose count reaches i, then
                // stops. If no run matches, no meta label is added, so this list can be shorter
                // than the other two. nTimeStepsPerRun holds the count of the run matched last,
                // not a running total over all runs.
                for (ModelRuns rm : a_mr) {
                    try {
                        nTimeStepPerRunInt = hoursBetween(dateFormatUtc.parse(rm.getStartTimeUtc()),
                                dateFormatUtc.parse(rm.getEndTimeUtc()))
                                / timeStepHours;
                        nTotalTimeStepsPerRun = nTimeStepPerRunInt + nTimeStepsPerRun;

                        Log.d("nTotalTimeSteps", nTotalTimeStepsPerRun + "");
                        if (i <= nTotalTimeStepsPerRun) {
                            validModelMetaLabels.add(selectedModelName + " " + rm.getModelRunName().toUpperCase() + dateFormat3.format(d.getTime()));
                            nTimeStepsPerRun = nTimeStepPerRunInt;
                            break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }

            Log.d("model label val count", "" + validModelMetaLabels.size());
        }
    }

    /**
     * This shares the fragment's monitor with the block in setForecastImage. A recycled or null
     * bitmap is never handed to the map.
     */
    synchronized private boolean hasValidBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            return true;
        }
        return false;
    }

    private void setForecastImage() {
        // GoogleMap calls must run on the main thread. By the time this runs, the fragment may
        // already be detached, hence the isAdded check.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }
                synchronized (UniversalMapFragment.this) {
                    // Only one forecast overlay exists at a time, so the previous one is removed
                    // before adding another.
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }

                    float transparency = 0.0f;
                    try {
                        // The preference holds a percentage from 0 to 100, for example 40 becomes
                        // 0.4. The Maps API treats 0 as opaque and 1 as invisible. If the value
                        // cannot be read as an int, the overlay falls back to opaque.
                        transparency = (PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getInt("forecast_map_overlay_opacity", 0) / 100f);
                    } catch (Exception e) {
                        transparency = 0.0f;
                    }

                    setExtMapLayers();
                    if (hasValidBitmap(mGroundOverlayBitmap)) {

                        MapInfoHolder mapInfoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());

                        Log.d("mapMinLon", String.valueOf(mapInfoHolder.left));
                        Log.d("mapMaxLon", String.valueOf(mapInfoHolder.right));
                        Log.d("mapMinLat", String.valueOf(mapInfoHolder.bottom));
                        Log.d("mapMaxLat", String.valueOf(mapInfoHolder.top));

                        // The image is stretched over the viewport as it is now. If the camera
                        // moved after the request, the image lands on the new bounds.
                        LatLng sw = new LatLng(mapInfoHolder.bottom, mapInfoHolder.left);
                        LatLng ne = new LatLng(mapInfoHolder.top, mapInfoHolder.right);
                        LatLngBounds mapbBounds = new LatLngBounds(sw, ne);

                        // zIndex 1 keeps the forecast image above the chart tiles, which use
                        // zIndex 0.
                        groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(mGroundOverlayBitmap))
                                .positionFromBounds(mapbBounds)
                                .transparency(transparency)
                                .zIndex(1.0f));

                    }

                    hideProgressBar();
                    refreshAds();
                }
            }
        });
    }

    private void forceFMRefresh() {
        // This returns silently when offline, and nothing is hidden or reset here.
        if (mapFragment == null || mMap == null || !isAdded()) {
            return;
        }
        if (!Util.isNetworkConnected(getActivity())) {
            return;
        }

        emptyFavoritesView.setVisibility(View.GONE);
        MapInfoHolder mapInfoHolder = getInfoHolder(mMap.getProjection(), mMap.getCameraPosition());

        Log.d("mapMinLon", String.valueOf(mapInfoHolder.left));
        Log.d("mapMaxLon", String.valueOf(mapInfoHolder.right));
        Log.d("mapMinLat", String.valueOf(mapInfoHolder.bottom));
        Log.d("mapMaxLat", String.valueOf(mapInfoHolder.top));

        double mapMaxLat = mapInfoHolder.top;
        double mapMinLon = mapInfoHolder.left;
        double mapMinLat = mapInfoHolder.bottom;
        double mapMaxLon = mapInfoHolder.right;

        Log.d("in background", mapMaxLat + "|" + mapMinLat + "|" + mapMaxLon + "|" + mapMinLon);

        String centerLat = String.valueOf(mMap.getCameraPosition().target.latitude);
        String centerLon = String.valueOf(mMap.getCameraPosition().target.longitude);
        String zoomLevel = String.valueOf(mMap.getCameraPosition().zoom);
        Log.d("in background", zoomLevel);

        final float density = getResources().getDisplayMetrics().density;
        Log.d("screen density", "" + density);
        View v = mapFragment.getView();
        // Pixels are converted to dp and rounded to the nearest integer. For example, 1080 px at
        // density 3.0 gives 360.
        String mapWidth = String.valueOf((int) (v.getWidth() / density + 0.5f));
        String mapHeight = String.valueOf((int) (v.getHeight() / density + 0.5f));

        // GetForecastMapTask reads its arguments by position: center lat, center lon, zoom, width,
        // height, max lat, min lon, min lat, max lon.
        getFMTask = new GetForecastMapTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread pool lets this run alongside other AsyncTasks instead of queueing behind
            // them on the default serial executor.
            getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerLat, centerLon, zoomLevel, mapWidth,
                    mapHeight, String.valueOf(mapMaxLat), String.valueOf(mapMinLon), String.valueOf(mapMinLat),
                    String.valueOf(mapMaxLon));
        } else {
            getFMTask.execute(centerLat, centerLon, zoomLevel, mapWidth, mapHeight, String.valueOf(mapMaxLat),
                    String.valueOf(mapMinLon), String.valueOf(mapMinLat), String.valueOf(mapMaxLon));
        }

    }


    public void setExtMapLayers() {
        // Layers are added once. A second call while overlays exist does nothing, so tiles never
        // stack. The list must be emptied for them to be rebuilt.
        if (!tileOverlays.isEmpty()) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //Nautical mode
        Integer mUseNautical = Integer.valueOf(sharedPref.getString("forecast_map_nautical_charts", "0"));
        if (mUseNautical == 1) {
            String url = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d/{z}/{x}/{y}.png";

            XYZUrlTileProvider loc = new XYZUrlTileProvider(256, 256, url);
            // With no map yet, nothing is added, so a later call will try again.
            if (mMap != null) {
                tileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(loc).zIndex(0f)));
            }

        }
    }


    private void prepareMapView() {
        updateMapType();
        if (mSettings != null && !mSettings.isRadar() && mode != 6) {
            setRadarControlsVisible(false);
        }
        if ((mSettings != null && mSettings.isRadar()) || (mSettings != null && mSettings.isSst())
                || (mode == 6)) {
            refreshAds();
        } else {
            customAnimationView.setVisibility(View.GONE);
        }

        if (mode == 2) {
            modelLayout.setVisibility(View.VISIBLE);
            if (mapWrapperLayout != null) {
                // The 30 dp offset leaves room for the model bar that only mode 2 shows.
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(30,
                        getActivity()));
            }
        } else {
            modelLayout.setVisibility(View.GONE);
            // The forecast image belongs to mode 2 only.
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(0,
                        getActivity()));
            }
        }
        if (mode == 3) {
            updateTitle();
        }

        if (mode == 2) {
            setExtMapLayers();
        }

        if (mMap != null) {
            if (!locationPermissionChecked) {
                setMapLocation();
            } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                setMapLocation();
                return;
            } else {
                String locationMode =
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_location", "1");
                // The setting defaults to "1", which turns the location layer on.
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(locationMode));
            }

            if (skipMap) {
                showOnsiteReportDialog();
            }
        }
    }

}

package com.calvarix.android.fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.maps.android.clustering.ClusterManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.StationDetailActivity;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Map screen that shows spots, onsite-report clusters and, in mode 2, model forecast values for
 * any tapped point. The mode field is static, so every instance shares the same mode.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private static int mode;
    private Intent autoRefreshIntent;
    public static boolean refreshAds = true;
    private String activeModelTimeStep;
    private GoogleMap mMap;
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private Spot forecastSpot;
    private GroundOverlay groundOverlay;
    private boolean isSearchDialog;
    private ClusterManager<OnsiteReportGet> clusterManager;
    private long refreshAdTimeStamp;
    private View markerView;
    private EditText mSearchView;
    private MapWrapperLayout mapWrapperLayout;
    private AsyncTask modelDataByLatLonReuest;
    private String selectedModelId;
    private boolean updateForecastInfo;
    public boolean fromSearch = false;
    public boolean locationPermissionChecked = false;
    private final List<Marker> markerList = new ArrayList<>();
    private List<Spot> spotList = new ArrayList<>();
    private Handler handler = new Handler();
    private LinearLayout layout;
    private boolean mSpotOnsiteAnimationLoaded = true;

    /**
     * Returns early when the fragment is detached or the map fragment is not in the layout.
     * Everything after getMapAsync uses mMap directly, so mMap must already be non-null when this
     * runs. getMapAsync is only requested when the fragment was not opened from a search.
     */
    private void setupMap() {
        if(!isAdded()) return;


        Log.d("", "SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);");
        SupportMapFragment mapFragment;
        mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.MultiFlipperMap);
        if (mapFragment == null) return;
        if (!this.fromSearch)
            mapFragment.getMapAsync(this);

        setMapLocation();
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setZoomGesturesEnabled(true);

        mMap.setOnCameraChangeListener(cameraChangeListener);
        // Initialize the manager with the context and the map.
        clusterManager = new ClusterManager<>(getActivity(), mMap);
        clusterManager.setRenderer(new OnsiteReportsRenderer(getActivity(), mMap, clusterManager));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Only mode 2 turns a map tap into a model data request for the tapped
                // coordinates. A model id that is not numeric is sent as -1.
                if (UniversalMapFragment.mode == 2) {
                    int selectedModelIdInt;
                    try {
                        selectedModelIdInt = Integer.parseInt(selectedModelId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        selectedModelIdInt = -1;
                    }

                    modelDataByLatLonReuest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon
                            (getActivity(), WFConfig.apiKey, latLng.latitude, latLng.longitude, selectedModelIdInt, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    List<ModelData> response = (List<ModelData>) msg.obj;
                                    // The response list must hold at least two entries; the model
                                    // data for the point is read from index 1.
                                    ModelData modelData = response.get(1);
                                    if (modelData != null && modelData.getModelData() != null && !modelData.getModelData().isEmpty()) {
                                        ArrayList<ModelDataObject> modelDataList = modelData.getModelData();

                                        // The active time step is parsed in the device time zone
                                        // and written again in UTC, so it can be compared as a
                                        // string with getModel_run_time_utc(). For example, a step
                                        // of 07:00-0500 becomes 12:00+0000.
                                        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                                        SimpleDateFormat sdfTimestamp2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                                        sdfTimestamp2.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        try {
                                            String model_time_utc = sdfTimestamp2.format(sdfTimestamp.parse(activeModelTimeStep));
                                            //find modelDataObject by model run time
                                            int i = 0;
                                            // When the loop ends, i is the index of the first run
                                            // whose UTC time matches, or modelDataList.size() if
                                            // none matches.
                                            for (ModelDataObject modelDataObject : modelDataList) {
                                                if (modelDataObject.getModel_run_time_utc().equals(model_time_utc)) {
                                                    break;
                                                } else {
                                                    i++;
                                                }
                                            }

                                            ModelDataObject modelDataObject;
                                            if (i < modelDataList.size()) {                 //if model run is found
                                                modelDataObject = modelDataList.get(i);      //set model data from currently selected hour
                                            } else {                                        //if model run is not found
                                                modelDataObject = modelDataList.get(0);     //set model data from the first hour
                                            }

                                            modelDataObject.getWind_speed();
                                            String windDirStr = modelDataObject.getWind_dir_text();
                                            SimpleDateFormat sdfModelName = new SimpleDateFormat("E dd MMM yyyy");
                                            String modelRunTime = sdfModelName.format(sdfTimestamp2.parse(modelDataObject.getModel_run_time_utc()));
                                            String hotmaps_info_panel = String.format("%s %s %s", modelData.getModelName(), modelDataObject.getModel_run_name(), modelRunTime);

                                            SimpleDateFormat sdfModelTime = new SimpleDateFormat("E dd MMM h a");
                                            String modelTime = sdfModelTime.format(sdfTimestamp2.parse(modelDataObject.getModel_time_utc()));
                                            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                                            String speedUnit = preferenceManager.getString("wind_speed_unit", "mph");

                                            // Builds a temporary spot for the tapped point. Type
                                            // -1 marks it as not a real spot. Locale.US keeps a
                                            // dot as the decimal mark, so 37.77493, -122.41942 is
                                            // named "(37.775,-122.419)" on any device locale.
                                            lastSelectedSpot = new Spot();
                                            lastSelectedSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", latLng.latitude, latLng.longitude));
                                            lastSelectedSpot.setType(-1);
                                            lastSelectedSpot.setLatitude(latLng.latitude);
                                            lastSelectedSpot.setLongitude(latLng.longitude);
                                            lastSelectedSpot.setTimestampByString(modelDataObject.getModel_time_utc());
                                            lastSelectedSpot.setWindSpeedAvg(modelDataObject.getWind_speed());
                                            lastSelectedSpot.setWindDirectionDeg(modelDataObject.getWind_dir());
                                            lastSelectedSpot.setWindDirectionTxt(modelDataObject.getWind_dir_text());
                                            lastSelectedSpot.setAirTemp(modelDataObject.getTemperature());
                                            lastSelectedSpot.setWindDesc("");

                                            // The response can arrive after the fragment is
                                            // detached, so the preview is filled only while it is
                                            // still added.
                                            if (isAdded()) {
                                                SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot);
                                                spotAdapter.fillView(markerView);
                                                setSpotPreviewVisible(true);
                                            }


                                            if (isAdded() && getActivity() != null && getContext() != null) {
                                                SharedPreferences informationPanelPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                                String mapType = informationPanelPreferences.getString("map_type", "satellite");

                                                AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
                                            }

                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
                // This runs right after the request is sent, before the response arrives. The
                // preview is hidden on every tap, and in mode 2 the response handler shows it
                // again.
                setSpotPreviewVisible(false);
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean clusterMode = false;

                if (mMap != null && clusterManager != null) {
                    // A non-null snippet marks an onsite report marker. Those markers need the
                    // cluster manager's info window adapter, so it is installed before the click
                    // is handed on.
                    if (marker.getSnippet() != null && !clusterMode) {                                      //if marker of onsite report - force usage of custom renderer
                        clusterMode = true;
                        setCustomInfoWindowAdapter(clusterMode);
                    }
                }

                // There are three paths: onsite reports go to the cluster manager, mode 2 markers
                // only open their info window, and spot markers fill the preview panel.
                if (marker.getSnippet() != null) {
                    return clusterManager.onMarkerClick(marker);    //call renderer click
                } else if (mode == 2) {
                    marker.showInfoWindow();
                    return true;
                } else {
                    if (lastSelectedMarker != null)
                        lastSelectedMarker.hideInfoWindow();
                    Spot selSpot;
                    try {
                        // Spot markers carry the spot id as their title. A non-numeric title, or
                        // an id missing from spotList, returns false so the map applies its
                        // default click behaviour.
                        selSpot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // avoid NPE
                    if (selSpot == null) return false;
                    lastSelectedSpot = selSpot;
                    lastSelectedMarker = marker;
                    // Wind direction text that is empty or the literal "null" means the spot has
                    // no current reading, so the spot is fetched by id instead of being drawn now.
                    if (!TextUtils.isEmpty(selSpot.getWindDirectionTxt()) && !selSpot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                        SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, selSpot);
                        spotAdapter.fillView(markerView);
                        if (lastSelectedSpot != null && lastSelectedMarker != null && lastSelectedMarker.isVisible()) {
                            try {
                                lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        MarkerDrawable markerDrawable = new MarkerDrawable();
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerDrawable.getDrawable(getActivity(), selSpot, true).getBitmap()));
                    } else {
                        RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), nowcastLoadingListener);
                    }
                    if (lastSelectedSpot.isUpgradeAvailable()) {
                        AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", "Upgrade Cell", getContext());
                    } else {
                        AnalyticsHelper.getInstance().logSpotEvent("Map_Spot_Clicked", lastSelectedSpot.getName(), getContext());
                    }
                    setSpotPreviewVisible(true);
                }
                if (marker.getSnippet() != null && !clusterManager.onMarkerClick(marker))
                    return false;
                // Returning true consumes the click, so the map neither moves the camera nor opens
                // its default info window.
                return true;
            }
        });
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                int selectedId;
                try {
                    // Only markers with a numeric title and a snippet, which are onsite reports,
                    // open the detail screen. The current mode is passed along with the id.
                    selectedId = Integer.parseInt(marker.getTitle());
                } catch (NumberFormatException e) {
                    return;
                }
                if (marker.getSnippet() != null) {
                    Intent intent = new Intent(getActivity(), StationDetailActivity.class);
                    intent.putExtra("_id", selectedId);
                    intent.putExtra("station_mode", mode);
                    // REORDER_TO_FRONT brings an existing StationDetailActivity forward instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivity(intent);
                }
            }
        });

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // This is a one-shot listener. The first location fix unregisters it. The camera
                // moves there only if "search_type_state" was never set, and storing "ZOOM" keeps
                // later fixes from moving the camera.
                mMap.setOnCameraChangeListener(cameraChangeListener);
                mMap.setOnMyLocationChangeListener(null);
                if (isAdded()) {
                    if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("search_type_state", null))) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("search_type_state", "ZOOM").commit();
                        moveToMyLocation(location);
                    }
                }
            }
        });
        // Mode 2 reserves 30dp of offset in the wrapper layout; other modes use none.
        if (mode == 2) {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(30, getActivity()));
        } else {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(0, getActivity()));
        }

        showDialogs();
        updateMapType();
        refreshLastSearch();
    }

    private void setMapLocation() {
        // When a rationale should be shown, nothing is requested and locationPermissionChecked
        // stays false.
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
            return;
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The my-location layer is on unless the "map_location" preference is something
                // other than "1". It defaults to "1".
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(preferenceManager.getString("map_location", "1")));
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
            }
        }, android.Manifest.permission.ACCESS_FINE_LOCATION);
        locationPermissionChecked = true;
    }


    /**
     * The info window shows the forecast spot in mode 2 and the last tapped spot otherwise.
     */
    private com.calvarix.android.data.Spot currentSpotForInfoWindow() {
        if (mode == 2) {
            return forecastSpot;
        } else {
            return lastSelectedSpot;
        }
    }

    /**
     * Does nothing when the panel is already in the requested state. Hiding it also restores the
     * last selected marker's normal icon.
     */
    private void setSpotPreviewVisible(boolean visible) {
        Animation anim;
        if (!visible) {
            if (markerView.getVisibility() == View.GONE) {
                return;
            }
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_out);
            markerView.setVisibility(View.GONE);
            if (lastSelectedSpot != null && lastSelectedMarker != null && lastSelectedMarker.isVisible())
                try {
                    lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
        } else {
            if (markerView.getVisibility() == View.VISIBLE) return;
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_in);
            markerView.setVisibility(View.VISIBLE);
        }
        anim.setDuration(400);
    }

    /**
     * Clears markers and spots but keeps overlays, then adds the single forecast marker.
     */
    private void addForecastMarker(LatLng latLng) {
        clearMap(false);
        markerList.add(mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late)).position(latLng).title("ddd")));
        updateForecastInfo = true;
        // The list was just cleared, so its last element is the marker added above.
        markerList.get(markerList.size() - 1).showInfoWindow();
    }

    private void setCustomInfoWindowAdapter(boolean clusterMode) {
        if (clusterMode) {
            clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    if (getActivity() != null) {
                        return new CustomClusterItem(getActivity(), marker);
                    } else {
                        return null;
                    }
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
            // The map's adapter is the marker manager, which hands each marker to its collection's
            // adapter, the one set above for cluster markers.
            mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        } else {
            mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
        }
    }



    @Override
    public void onStop() {
        Log.d("UniversalMapFragment", "onStop mode = " + mode);

        Log.d("CalvaRix", "Search activity is stopped");
        // A null token removes every pending callback and message on the handler, so nothing
        // posted earlier runs after the fragment stops.
        getActivity().stopService(autoRefreshIntent);
        handler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    /**
     * Removes cluster markers, plain markers and the selected marker, and empties both lists.
     * Overlays and the ground overlay are removed only when clearOverlayLayers is true.
     */
    synchronized private void clearMap(boolean clearOverlayLayers) {
        if(this.clusterManager != null) {
            for (Marker marker : this.clusterManager.getClusterMarkerCollection().getMarkers()) {
                marker.remove();
            }
            for (Marker marker : this.clusterManager.getMarkerCollection().getMarkers()) {
                marker.remove();
            }
            for (Marker marker : markerList) {
                marker.remove();
            }
            this.clusterManager.clearItems();
        }
        spotList.clear();
        markerList.clear();
        if (lastSelectedMarker != null)
            lastSelectedMarker.remove();

        if (clearOverlayLayers) {
            clearOverlays();
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
        }
    }

    public void showProgressBar() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    public void hideProgressBar() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
            }
        });

    }

    @Override
    public void onSearchRequested() {
        performSearch();
    }

    private void performSearch() {
        // An empty search box sends no request.
        if (mSearchView.getText().length() > 0) {       //if non-empty search box
            showProgressBar();
            RequestManager.getInstance(getActivity()).getSpotSetBySearch(mSearchView.getText().toString(), 1, 1, 0, spotLoadingListener);
            isSearchDialog = false;
            mSpotOnsiteAnimationLoaded = false;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * Refreshes the ads and the last search.
     */
    public void refreshAll() {
        refreshAds();
        refreshLastSearch();
    }

    /**
     * Shows the Ads controlled by feature show_ads
     */
    public void refreshAds() {
        if (getActivity() != null) {
            try {
                // Throttles ad refreshes to one every 20 seconds. The stamp starts at 0, so the
                // first call always runs. If the last refresh was at 1000 s, a call at 1015 s is
                // skipped and one at 1021 s runs. The absolute value also lets a refresh through
                // when the clock moves back more than 20 seconds.
                if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L)) > 20) {
                    Log.d("CalvaRix", "refreshAds");
                    refreshAdTimeStamp = System.currentTimeMillis() / 1000L;
                    boolean canToggleAds = true;
                    try {
                        // Stays true, which means ads are shown, unless the user's flag is "true".
                        // If reading the user fails, ads are shown as well.
                        canToggleAds = !"true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (canToggleAds) {
                        layout.setVisibility(View.VISIBLE);
                        requestBanner();
                    } else if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString("show_ads", "1").equalsIgnoreCase("1")) {
                        layout.setVisibility(View.GONE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        requestBanner();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (layout != null) {
                    Log.d("Show Ads", "error getting show_ads parameter");
                    layout.setVisibility(View.VISIBLE);
                    requestBanner();
                    Log.d("Show Ads", "true - 2");
                }
            }
        }
    }
    private void requestBanner() {
        try {
            if (isAdded()) {
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(getContext());
                // A banner is requested only when consent was obtained or is not required. In any
                // other consent state nothing loads.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                        || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                    // loadPartnerAds gets true when the device is not in landscape and false in
                    // landscape.
                    if (!Util.isLandscape(getActivity())) {
                        Log.d("CalvaRix", "Landscape");
                        loadPartnerAds(true);
                    } else {
                        Log.d("LoadingCalvaRix", "Portrait");
                        loadPartnerAds(false);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

}

package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class UniversalMapFragment extends PermissionRequestFragment
        implements  ISearchable, OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private AdManagerAdView mBannerView;
    private WebView mAdsView;
    private Handler radarHandler = new Handler();

    public static ArrayList<Date> dateValues;

    public static ArrayList<String> dateStrings;

    public static Date currentDateValue;

    private TileOverlay customTileOverlay;

    TileOverlay[] radarOverlayArray;

    private LayoutInflater mInflater;

    private GoogleMap mMap;

    private View emptyFavoritesView;

    public static boolean sLoadSavedMap = false;

    public static boolean sLoadNewSettings;

    private boolean isNotMoved = false;

    private boolean isLoading;

    public static SavedMap sSavedMap;

    private boolean isInfoLoadedDialog;

    private boolean isSearchDialog;

    private String mActionbarText;

    private EditText mSearchView;

    private RelativeLayout mSaveMapLayout;

    private boolean isSaveMapDialog;

    private String mSaveMapText;

    private EditText mSaveMapViewTxt;

    private boolean isOutside;

    private static int mode;

    private String map_overlay;

    private ImageButton btnBack;
    private ImageButton btnForward;

    private ImageButton playPauseButton;

    private ImageButton refreshButton;

    private MapSettingsControl mSettings;

    public Marker lastSelectedMarker;

    private Spot lastSelectedSpot;

    private String activeModelTimeStep;

    private static TextView mDateTextView;

    private View markerView;

    private Button btnTime;

    private TextView modelTimestamp;

    private View radarBottomLayout;

    private View radarTopLayout;

    private LinearLayout layout;

    private CustomAnimationView customAnimationView;

    private static SeekBar mSeekBar;

    private RelativeLayout rlLegend;

    private RelativeLayout upgradeLayout;

    private Button upgradeButton;

    private TextView upgradeButtonText;

    private Intent autoRefreshIntent;

    /**
     * Messages posted here from the auto update service rerun the last search and mark it as an
     * automatic refresh.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };

    private ImageManager imageManager;

    private TabLayout tabLayout;
    private LegendAdapter legendAdapter;
    private List<LegendPage> legendPages = new ArrayList<>();

    private LocationManager mlocManager;

    private MapWrapperLayout mapWrapperLayout;
    private List<String> modelNames;
    private List<String> modelIds;
    private String selectedModelName;
    private String selectedModelId;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;

    private View modelLayout;

    // Overriding this method allows us to inject our own view hierarchy
    // into the outer layout supplied by the container activity.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());

        mlocManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A stored mode of 7 is never restored; the map opens in mode 0 instead.
        mode = prefs.getInt("observation_map_mode", 0);
        if(mode == 7){
            mode = 0;
        }

        // Inflate our UI from its XML layout description.
        final View rootView = inflater.inflate(R.layout.observation_fragment,
                container, false);

        actionBarHolder.headerLogo.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

        // Do work to populate the UI components.
        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog,null);

        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog,null);
        mSaveMapViewTxt = (EditText) mSaveMapLayout.findViewById(R.id.save_map_txt);

        // Dialog text is restored only when the matching dialog flag was saved as open.
        if (savedInstanceState != null){
            isInfoLoadedDialog = savedInstanceState.getBoolean("isInfoLoadedDialog");
            isSearchDialog = savedInstanceState.getBoolean("isSearchDialog");
            if(isSearchDialog){
                mActionbarText = savedInstanceState.getString("mActionbarText");
            }
            isSaveMapDialog = savedInstanceState.getBoolean("isSaveMapDialog");
            if(isSaveMapDialog){
                mSaveMapText = savedInstanceState.getString("mSaveMapViewTxt");
            }
            isOutside = savedInstanceState.getBoolean("isOutside",false);
            mSettings = (MapSettingsControl) savedInstanceState.getSerializable("mSettings");
        }

        // The window goes fullscreen only in portrait.
        if(!Util.isLandscape(getActivity())){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Each time the view is created, the RADAR tile directory under external files is deleted.
        File tileFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR");

        Util.deleteRecursive(tileFile);

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay","none");

        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        // The service reports back through this Messenger. Every message runs refreshLastSearch on
        // autoRefreshHandler with isAutorefreshing set.
        autoRefreshIntent.putExtra("com.calvarix.android.autoupdateservice.EXTRA_MESSENGER", new Messenger(autoRefreshHandler));

        emptyFavoritesView = rootView.findViewById(R.id.emptyListView);

        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = (CustomAnimationView) rootView.findViewById(R.id.anim_view);
        customAnimationView.setImageManager(imageManager);
        customAnimationView.setVisibility(View.GONE);

        // The saved map's position overwrites last_lat, last_lon and last_zoom before they are
        // read below, so the camera opens on the saved map. Bearing and tilt still come from the
        // last session.
        if(sLoadSavedMap){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPref.edit().putFloat("last_lat", (float) sSavedMap.getLat())
                    .putFloat("last_lon", (float) sSavedMap.getLon()).putFloat("last_zoom", sSavedMap.getZoom()).commit();
        }

        /**
         * Restore preferences that were stored
         */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // These fall back to 0, so with nothing stored the camera starts at 0,0 with zoom 0.
        // Values are stored as floats, so coordinates keep only float precision after widening to
        // double.
        double lat = settings.getFloat("last_lat", 0);
        double lng = settings.getFloat("last_lon", 0);
        float bear = settings.getFloat("last_bearing", 0);
        float tilt = settings.getFloat("last_tilt", 0);
        float zoom = settings.getFloat("last_zoom", 0);

        LatLng latlng = new LatLng(lat, lng);
        final GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.camera(new CameraPosition(latlng, zoom, tilt, bear));

        String preferenceKey = "map_type";
        String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString(preferenceKey, "satellite");

        Log.d("map_type", ""+mapType);
        // A stored map type that matches none of the three setting strings leaves the map type
        // unset in the options.
        if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_satellite))){
            mapOptions.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        }else if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_map))) {
            mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        }else if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))){
            mapOptions.mapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
        mapFragment = SupportMapFragment.newInstance(mapOptions);

        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");

        rootView.findViewById(R.id.MultiFlipperMap);

        // Any map fragment already in the container is removed before the new one is added, so a
        // recreated view holds only one map fragment.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.MultiFlipperMap);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if(fragment != null)
        {
            ft.remove(fragment);
        }

        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");

        ft.add(R.id.MultiFlipperMap, mapFragment).commit();

        // mMap is only assigned in the onMapReady callback, so the null check below still sees the
        // field's current value at this point.
        mapFragment.getMapAsync(this);


        updateMapType();

        if (mMap == null) {
            // Check if we were successful in obtaining the map.
            int status = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(getActivity());

            if (status != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                        getActivity(), 100);
                // Cancelling the Play Services error dialog ends the activity, because the map
                // cannot work without it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Toast.makeText(getActivity(),
                                "You should install or update Google Play Services to use this app.",
                                Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                });
                dialog.show();
            }
        }

        // Settings are rebuilt when new settings were requested, or when none were restored from
        // the saved state.
        if (sLoadNewSettings || mSettings == null) {
            initSettings(getMode());
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        mBannerView = (AdManagerAdView) rootView.findViewById(R.id.Advertisement);
        mAdsView = (WebView) rootView.findViewById(R.id.PartnerAds);

        // Ads are shown only when show_ads is "1", which is also the default; any other stored
        // value hides the whole ad layout.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                .getString("show_ads","1").equalsIgnoreCase("1")) {
            layout.setVisibility(View.GONE);
        }else{
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.VISIBLE);

            requestBanner();
        }

        mapWrapperLayout = rootView.findViewById(R.id.map_relative_layout);

        // Each list is wrapped so that every call on it is synchronized on the list itself.
        modelNames = Collections.synchronizedList(new LinkedList());
        modelIds = Collections.synchronizedList(new LinkedList());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList());

        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";


        // In mode 2, the model id and name lists stored in the settings replace the empty lists
        // created above, but only when settings and both lists exist.
        if(mode == 2){
            if(mSettings != null && mSettings.getForecastIds() != null && mSettings.getForecastModel() != null) {
                modelIds = mSettings.getForecastIds();
                modelNames = mSettings.getForecastModel();
            }


        }

        markerView = rootView.findViewById(R.id.view_spot);

        RelativeLayout cellWrapper = (RelativeLayout) rootView.findViewById(R.id.cell_wrapper);
        cellWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSelectedSpot != null) {
                    Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                    intent.putExtra("key_spot_bundle", lastSelectedSpot);
                    intent.putExtra("KEY_PAGE", 0);
                    getActivity().startActivityForResult(intent, 555);
                }
            }
        });

        // The spot card is shown again only when restoring from saved state while a selected spot
        // is still held.
        if (savedInstanceState != null && lastSelectedSpot != null) {
            markerView.setVisibility(View.VISIBLE);
            new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot).fillView(markerView);
        }

        btnBack = (ImageButton) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the button still shows a label missing from validModelTimeStepLabels, such
                // as "Loading...", indexOf gives -1, so this passes -2. At the first step it
                // passes -1, so setTimeModel receives indexes below zero.
                setTimeModel(validModelTimeStepLabels.indexOf(btnTime.getText()) - 1);
            }
        });

        btnForward = (ImageButton) rootView.findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexOf gives -1 for an unknown label, so this passes 0. At the last step it
                // passes the list size, one past the end.
                setTimeModel(validModelTimeStepLabels.indexOf(btnTime.getText()) + 1);
            }
        });

        btnTime = (Button) rootView.findViewById(R.id.btnTimeStep);
        modelTimestamp = (TextView) rootView.findViewById(R.id.model_timestamp);

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("forecastMap", "time");
                // The labels are copied into an array, and the chosen item is mapped back with
                // indexOf. If two labels are equal, the first one's index is used.
                final CharSequence[] items = validModelTimeStepLabels.toArray(new CharSequence[validModelTimeStepLabels.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.AvailableTimeSteps);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do something with the selection
                        setTimeModel(validModelTimeStepLabels.indexOf(items[which]));
                    }
                });
                builder.create().show();
            }
        });

        if(selectedModelName.equalsIgnoreCase("")){
            selectedModelName = "Quicklook";
        }

        // The time button shows "Loading..." until activeModelTimeStep appears in
        // validModelTimeSteps.
        if(validModelTimeSteps.contains(activeModelTimeStep)){
            btnTime.setText(
                    validModelTimeStepLabels.get(validModelTimeSteps.indexOf(activeModelTimeStep))
            );
            btnTime.setSelected(true);
        }else{
            btnTime.setText("Loading...");
        }

        modelLayout = rootView.findViewById(R.id.modelLayout);
        radarBottomLayout = rootView.findViewById(R.id.radarBottomLayout);
        radarTopLayout = rootView.findViewById(R.id.radarTopLayout);

        // Initialization runs only while the fragment is attached; a failure is printed and does
        // not stop view creation.
        if (isAdded() && getActivity() != null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // currentDateValue is static and outlives this instance, so it is only filled when no
        // earlier instance set it.
        if(currentDateValue == null){
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        refreshButton = (ImageButton) rootView.findViewById(R.id.refresh_button);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(Util.isNetworkConnected(getActivity()) == false){
                    Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                    return;
                }

                refreshButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));

                customAnimationView.pauseAnimation();
                customAnimationView.setVisibility(View.GONE);
                customAnimationView.clearAnimationFrameMemory();
                playPauseButton.setImageResource(R.drawable.play);

                if (mSettings.isRadar()){
                    // dateValues must hold at least one entry in radar mode, or get(size - 1)
                    // throws. The view jumps to the newest date, and the seek bar is set to 24
                    // below to match.
                    currentDateValue = dateValues.get(dateValues.size() - 1);
                    mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
                }

                // A radar load in progress is abandoned here so that the overlay teardown below
                // always runs on refresh in radar mode.
                if (isLoading && mSettings.isRadar()) {
                    isLoading = false;
                }

                if (isLoading == false) {
                    customAnimationView.pauseAnimation();

                    radarHandler.removeMessages(0);
                    if (radarOverlayArray != null) {
                        for (int i = 0; i < radarOverlayArray.length; i++) {
                            radarOverlayArray[i].remove();
                        }
                    }

                    isNotMoved = false;
                    // customTileOverlay must already exist when refresh is pressed; the removed
                    // radar overlays stay in the array until it is replaced.
                    customTileOverlay.setTransparency(0);
                }

                stopRadarSst();

                if(!mSettings.isRadar()){
                    setRadarSstTile();
                }

                setRadarControlsVisible(true);

                mSeekBar.setSecondaryProgress(24);
                mSeekBar.setProgress(24);

            }
        });


        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Play starts only when nothing is playing or loading; in every other case the
                // click acts as pause.
                if(customAnimationView.isPlaying() == false && isLoading == false){
                    if(Util.isNetworkConnected(getActivity()) == false){
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    customAnimationView.setVisibility(View.VISIBLE);

                    playPauseButton.setImageResource(R.drawable.pause);

                    isNotMoved = true;

                    // Loaded frames resume where they stopped. Otherwise frame memory is cleared
                    // and loading restarts from the current camera position, which needs mMap to
                    // be set.
                    if (customAnimationView.isAnimationLoaded()) {
                        customAnimationView.resumeAnimation();
                    } else {
                        customAnimationView.clearAnimationFrameMemory();
                        mSeekBar.setProgress(24);
                        mSeekBar.setSecondaryProgress(24);
                        onMapMoved(mMap.getCameraPosition());
                    }
                }else{
                    if(isNotMoved){
                        hideProgressBar();
                    }
                    // Like refresh, pausing in radar mode drops an unfinished load so that the
                    // pause branch below runs.
                    if (isLoading && mSettings.isRadar()) {
                        isLoading = false;
                    }

                    if (isLoading == false) {
                        customAnimationView.pauseAnimation();

                        radarHandler.removeMessages(0);

                        isNotMoved = false;
                        playPauseButton.setImageResource(R.drawable.play);
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                    }
                }
            }
        });


        // Both listeners above read mDateTextView, but it is only assigned here. This is a static
        // field, so it always points at the view of the most recently created instance.
        mDateTextView = (TextView) rootView.findViewById(R.id.dateLabel);



        if (customAnimationView.isPlaying() == false) {
            if(currentDateValue != null) {
                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
            } else {
                mDateTextView.setText("Loading...");
            }
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        // These static lists are created once and shared by every instance of this fragment.
        if (dateStrings == null)
            dateStrings = new ArrayList<String>();
        if (dateValues == null)
            dateValues = new ArrayList<Date>();





        mSeekBar = (SeekBar) rootView.findViewById(R.id.seek);



        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.slider);

        mSeekBar.setThumb(drawable);
        mSeekBar.setProgress(24);
        mSeekBar.setThumbOffset(0);
        mSeekBar.setEnabled(true);
        mSeekBar.setClickable(true);
        mSeekBar.setFocusable(true);



        mSeekBar.invalidate();




        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int originalProgress;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                if (!isLoading) {
                    playPauseButton.setImageResource(R.drawable.play);
                }

                originalProgress = seekBar.getProgress();

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags by the user are handled. The setProgress calls elsewhere, including
                // the ones inside this listener, report fromUser as false and return here.
                if(!fromUser)
                    return;

                if (mSettings.isRadar()){
                    // Each radar frame has its own overlay. The frame at progress is made fully
                    // visible (transparency 0) and every other frame hidden (transparency 1). A
                    // position with no overlay snaps back to 24.
                    if(radarOverlayArray != null && radarOverlayArray.length > progress) {
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(progress)));
                        for (int i = 0; i < radarOverlayArray.length; i++) {

                            if (i == progress) {
                                radarOverlayArray[i].setTransparency(0);
                            } else {
                                radarOverlayArray[i].setTransparency(1);
                            }
                        }

                        radarHandler.removeMessages(0);
                        isNotMoved = false;
                        playPauseButton.setImageResource(R.drawable.play);
                        mSeekBar.setSecondaryProgress(progress);
                        isLoading = true;
                    }else{
                        seekBar.setProgress(24);
                    }
                } else {
                    // For the animation, a drag before the frames are loaded is undone by
                    // returning to the position saved in onStartTrackingTouch. dateStrings and
                    // dateValues must have an entry at every index the bar can reach.
                    if(customAnimationView != null && customAnimationView.isAnimationLoaded()) {
                        customAnimationView.skipToFrame(progress);
                        mDateTextView.setText(dateStrings.get(progress).toString());
                        currentDateValue = dateValues.get(progress);
                    }else{
                        seekBar.setProgress(originalProgress);
                    }
                }
            }
        });




        //Legend

        rlLegend = (RelativeLayout) rootView.findViewById(R.id.rl_legend);
        ImageView closeLegend = (ImageView) rlLegend.findViewById(R.id.close_leg);
        closeLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlLegend.setVisibility(View.GONE);
                mSettings.setLegend(false);
                // Closing the legend is saved, so it stays hidden on later visits.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", false).apply();
            }
        });

        legendPages = getLegendPages();

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        viewPager.setAdapter(legendAdapter);


        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, true);

        lastSelectedMarker = null;

        upgradeLayout = (RelativeLayout) rootView.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);
        upgradeButton = (Button) rootView.findViewById(R.id.stationUpsellButton);
        upgradeButtonText = (TextView) rootView.findViewById(R.id.upsellButtonText);

        // Underline is ORed into the existing paint flags so other flags are kept.
        upgradeButton.setPaintFlags(upgradeButton.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );

        checkFeatures();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The thread pool executor runs this task alongside other AsyncTasks instead of queueing
        // behind them.
        new GetSSTDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        setupMapDelayed(1000);

        return rootView;
    }

}

package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.material.tabs.TabLayout;
import com.google.maps.android.clustering.ClusterManager;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.ProfileDialog;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.UpdateMarkersTask;
import com.calvarix.android.UpdateOnsiteTask;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.data.SavedMap;
import com.calvarix.android.data.Spot;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.OnInfoWindowElemTouchListener;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Map screen that switches between the MODE_ layers. As an OnMapReadyCallback it receives the
 * GoogleMap asynchronously, so mMap is null until onMapReady runs.
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    private static final int REQUEST_CODE_PERMISSION = 10;
    /**
     * Placeholders x, y and zoom take integers, and date takes a string.
     */
    public static final String SATELLITE_URL = "https://radar1.wxdata.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";
    /**
     * The format arguments are one string, then three integers, then the key string, in that
     * order.
     */
    public static final String RADAR_URL = "https://mrms.wxdata.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s";
    /**
     * Three integer placeholders fill the tile path in order.
     */
    private static final String NAUTICAL_URL = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d";
    public static final String SST_URL = "https://radar1.wxdata.example/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256";
    private static final float GRAPH_WIDTH_LANDSC = 1200;
    private static final float GRAPH_HEIGHT = 700;
    private static final float GRAPH_WIDTH = 800;
    private static final String COLOR_AXES = "0x00c1c1c1";
    private static final String COLOR_AXES_BLACK = "0x000000";
    private static final String COLOR_BG = "0xfffff";
    private static final String HIDE_ARROWS = "true";
    private static final String SCALE_THUMBNAIL = "0.100000";
    public static final int VIEW_SPOT_REQUEST = 555;
    private static final int ADD_REPORT_REQUEST = 333;
    private static final int ADD_SETTINGS_REQUEST = 444;
    public static final String LAST_LONGITUDE = "last_lon";
    public static final String LAST_LATITUDE = "last_lat";
    public static final String LAST_ZOOM = "last_zoom";
    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    private static final String LAST_BEARING = "last_bearing";
    private static final String LAST_TILT = "last_tilt";
    private static final String DEFAULT_MODEL = "Quicklook";

    /**
     * Mode values run from 0 to 7, and mode is compared against them directly.
     */
    public static final int MODE_OBSERVATION = 0;
    public static final int MODE_ONSITE_REPORTS = 1;
    public static final int MODE_FORECAST = 2;
    public static final int MODE_FAVORITES = 3;
    public static final int MODE_NOWCAST = 4;
    public static final int MODE_RADAR = 5;
    public static final int MODE_SATELLITE = 6;
    public static final int MODE_SEA_SURFACE = 7;


    public static final String MODE_KEY = "mode_key";
    private static final String BUNDLE_LAST_SELECTED_SPOT = "selectedSpot";


    public boolean fromSearch = false;
    /* ISearchable */
    public String searchText = "";
    private LinearLayout layout;
    private RelativeLayout contentLayout;
    private TextView date;
    private RelativeLayout mSaveMapLayout;
    private TextView info;
    private Button saveSpotBtn;
    private ProgressBar infoProgress;
    private Button moreBtn;
    private TextView title;
    private ProfileDialog mCreateProfile;
    private ProfileDialog mChangeProfile;
    private TabLayout tabLayout;

    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    private View markerView;

    public static Date currentDateValue;
    public static ArrayList<String> dateStrings;
    public static ArrayList<Date> dateValues;
    private TextView mainTitle;
    public static String activeProfileName;
    public float searchLat;
    public float searchLong;

    private RelativeLayout rlLegend;
    private Location mLocation;
    private LocationManager mlocManager;
    public boolean locationPermissionChecked = false;
    private boolean skipMap = false;
    private ImageManager imageManager;
    private Bitmap mGroundOverlayBitmap;

    private final List<Marker> markerList = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private GroundOverlay groundOverlay;
    private boolean imageManagerInitializated = false;
    private boolean shouldLoadData = false;
    private DownloadFiles downloadFiles;
    private DownloadLegend downloadLegend;
    private AsyncTask fileDownloadTask;
    private AsyncTask modelDataByLatLonReuest;

    private static TextView mDateTextView;
    private static SeekBar mSeekBar;

    /**
     * These are static, so their values outlive a single fragment instance and are shared by all
     * instances.
     */
    public static boolean sLoadNewSettings;
    public static boolean sSettingsChanged;
    public static boolean sLoadSavedMap;
    public static SavedMap sSavedMap;

    private String activeModelTimeStep;
    /**
     * Current mode - one of MODE_ DESCRIBED ABOVE
     */
    private static int mode;
    /**
     * -1 lies outside the 0 to 7 mode range and marks that no previous mode has been recorded.
     */
    private static int sPreviousMode = -1;



    private TextView windSpeed;
    private List<Spot> spotList = new ArrayList<>();

    private Handler handler = new Handler();
    private int delay = 30000;

    private Handler radarHandler = new Handler();


    TileOverlay[] radarOverlayArray;
    private Request lastRequest;

    private Intent autoRefreshIntent;

    private SharedPreferences mPreferences;
    private MapSettingsControl mSettings;
    private LayoutInflater mInflater;

    private AlertDialog mSearchDialog;
    private EditText mSearchView;
    private boolean isSearchDialog;
    private AlertDialog mSaveMapDialog;
    private EditText mSaveMapViewTxt;
    private String mSaveMapText;
    private ISaveMapDialogListener mSaveMapListener;
    private boolean isSaveMapDialog;
    private AlertDialog mInfoLoadedDialog;
    private boolean isInfoLoadedDialog;
    private View emptyFavoritesView;

    private OnInfoWindowElemTouchListener saveSpotBtnListener;
    private OnInfoWindowElemTouchListener moreBtnListener;
    private ImageButton playPauseButton;
    private View radarBottomLayout;
    private View radarTopLayout;

    private CustomAnimationView customAnimationView;

    private boolean shouldCenter;
    private CameraPosition oldPosition;
    private String mActionbarText;
    private CustomTileProvider customTileProvider;
    private LegendAdapter legendAdapter;
    private ViewGroup infoWindow;
    private boolean isLoading;


    private MapWrapperLayout mapWrapperLayout;

    private ClusterManager<OnsiteReportGet> clusterManager;
    private UpdateMarkersTask updateMarkersTask;
    private UpdateOnsiteTask updateOnsiteTask;
    private boolean isNotMoved;
    private double oldPositionZoom;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private String map_overlay;
    private List<String> validModelMetaLabels;
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> modelIds;
    private List<String> modelNames;
    private String selectedModelId;
    private String selectedModelName;
    private TextView modelTimestamp;
    private View modelLayout;
    private GetForecastMapTask getFMTask;
    private Date cacheDate;
    private ImageButton btnForward;
    private ImageButton btnBack;
    private Spot forecastSpot;
    private CustomTileProvider customTileProviderSst;
    private Button btnTime;
    private boolean updateForecastInfo;
    private Button upgradeButton;
    private TextView upgradeButtonText;
    private RelativeLayout upgradeLayout;
    private boolean isCleared;
    private WebView mAdsView;
    private AdManagerAdView mBannerView;
    private ImageButton refreshButton;
    private boolean isOutside;
    private boolean isAutorefreshing;
    private TileOverlay customTileOverlay;
    private long refreshAdTimeStamp;
    private boolean updateOnScroll = true;
    public static boolean refreshAds = true;
    public static String sstDate = "";


    private Handler autoRefreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The flag is set before the call, so it is already true while refreshLastSearch runs.
            // The message content is ignored.
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };


    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            // The preview is hidden on every camera change, including the ignored default one.
            setSpotPreviewVisible(false);

            // ignore the default (unpositioned) camera
            if (!(Double.compare(cameraPosition.target.latitude, 0) == 0 && Double.compare(cameraPosition.target.longitude, 0) == 0 &&
                    Float.compare(cameraPosition.tilt, 0) == 0 && Float.compare(cameraPosition.bearing, 0) == 0 && Float.compare(cameraPosition.zoom, 2) == 0)) {

                // A false value makes this listener skip exactly one camera change: the else
                // branch turns it back on, so the next move is handled normally. Set it to false
                // just before a programmatic camera move whose reload should be suppressed.
                if (updateOnScroll) {

                    if (mode == MODE_ONSITE_REPORTS) {
                        // clusterManager is used only in onsite mode, so it must exist before the
                        // camera moves in that mode.
                        clusterManager.onCameraChange(cameraPosition);
                    }
                    // Every accepted move empties these tile directories, so radar and SST tiles
                    // are fetched again instead of being read from them.
                    Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));
                    Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/SST"));

                    // Favorites mode still starts a MapScrolledTask below, but it keeps in-flight
                    // requests and the radar state.
                    if (mode != MODE_FAVORITES) {
                        // The pending request and the previous scroll task are cancelled first, so
                        // results for an earlier viewport cannot arrive after the new ones.
                        if (lastRequest != null) {
                            lastRequest.cancel(true);
                            lastRequest = null;
                        }
                        if (task != null) {
                            task.cancel(true);
                            task = null;
                        }


                        // The progress bar is shown only for the marker layers. Tile layers report
                        // loading through their own flags.
                        if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
                            showProgressBar();
                        }

                        if (mSettings.isRadar() || mode == MODE_SATELLITE) {
                            Log.d("onMapMoved", "mapMoved");
                            // If no animation is loaded and nothing is loading, only the static
                            // tile is fetched. Otherwise the running animation is torn down first,
                            // because its frames belong to the previous viewport.
                            if (!customAnimationView.isAnimationLoaded() && !isLoading) {
                                // When getActivity() is null the network check is skipped and the
                                // tile is still requested.
                                if(getActivity() != null && !Util.isNetworkConnected(getActivity())) {
                                    Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                                } else {
                                    setRadarSstTile();
                                }

                            } else {
                                customAnimationView.pauseAnimation();
                                customAnimationView.clearAnimationFrameMemory();
                                customAnimationView.setVisibility(View.GONE);
                                playPauseButton.setImageResource(R.drawable.play);
                                customAnimationView.pauseAnimation();
                                radarHandler.removeMessages(0);
                                // The array is null when no animation frames were added, so there
                                // is nothing to remove.
                                if (radarOverlayArray != null) {
                                    for (int i = 0; i < radarOverlayArray.length; i++) {
                                        radarOverlayArray[i].remove();
                                    }
                                }
                                isNotMoved = false;
                                isLoading = false;
                                stopRadarSst();
                                setRadarControlsVisible(true);
                                mSeekBar.setSecondaryProgress(24);
                                mSeekBar.setProgress(24);
                                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                                // With radar on, the static tile is not reloaded in this branch.
                                // In satellite mode it is reloaded right after the animation is
                                // cleared.
                                if (!mSettings.isRadar()) {
                                    setRadarSstTile();
                                }
                            }
                        }
                    }

                    // The task is stored before it runs, so the next camera change can cancel it.
                    task = new MapScrolledTask();
                    // The thread-pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting behind them on the default serial executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");
                    } else {
                        task.execute("mapScrolled");
                    }

                    if (mode == MODE_FORECAST) {
                        forceFMRefresh();
                    }
                } else {
                    updateOnScroll = true;
                }
            }
        }
    };

    private List<LegendPage> legendPages = new ArrayList<>();

    private MapScrolledTask task;
    /**
     * holds if nowcasting onsite animation is already loaded
     */
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * holds if satellite, radar or sst animation is already loaded
     */
    private boolean mTileOvelayLoaded = true;

    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotsLoaded(final List<Spot> spotList) {
            // Loads finish asynchronously and can complete after the fragment is detached, so the
            // result is dropped then.
            if (isAdded() && getActivity() != null) {
                // The progress bar is shared with the tile overlays. It is hidden here only if
                // they have also finished, and both flags start true.
                if (mTileOvelayLoaded) {
                    hideProgressBar();
                }
                mSpotOnsiteAnimationLoaded = true;
                // The preview view is updated on the UI thread, since this callback may arrive on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the preview that is currently open is refreshed. The first spot
                        // with a matching id refills markerView, and the loop stops there.
                        if (lastSelectedMarker != null && lastSelectedSpot != null) {
                            if (spotList != null) {
                                for (Spot spot : spotList) {
                                    // The fragment can detach between posting this runnable and
                                    // running it, so the check is repeated inside the loop.
                                    if (getActivity() != null) {
                                        if (spot.getSpotId() == lastSelectedSpot.getSpotId()) {
                                            SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, spot);
                                            spotAdapter.fillView(markerView);
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] stationInfo) {

        }
    };


}

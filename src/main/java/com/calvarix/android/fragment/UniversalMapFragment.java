/*
 * Shows a Google map whose content depends on a static mode shared by every instance of this
 * fragment: spot markers, clustered onsite reports, radar, satellite or SST tiles, or a forecast
 * image laid over the visible area. onCreateView adds a SupportMapFragment and asks for the map.
 * onMapReady stores it, and setupMapDelayed polls until it is set before initSettings and setupMap
 * attach the listeners and start refreshLastSearch, the central reload. Each camera move cancels
 * pending work and starts a MapScrolledTask, which reloads the visible area after 750 ms; request
 * listeners, AsyncTasks, the download thread and the radar frame loop post their results back to
 * the main thread. The static currentDateValue, dateValues and sstDate are read by the tile
 * providers, so changing them changes which frame newly requested tiles draw.
 */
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
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.DownloadLegend;
import com.calvarix.android.widgets.MapWrapperLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.calvarix.android.interfaces.IAllSpotsListener;
import com.calvarix.android.request.RequestManager;
import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.LocationRequest;
import com.calvarix.android.WFConfig;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import android.content.pm.PackageInfo;
import com.derektrauger.library.imaging.DiskLruImageCache;
import com.derektrauger.library.imaging.InitDiskCacheTask;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Messenger;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.AutoUpdateService;
import java.util.Collections;
import java.util.LinkedList;
import android.text.TextUtils;
import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.activity.MapSettingsActivity;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.RadarDates;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.calvarix.android.interfaces.ILoadTile;
import java.net.MalformedURLException;
import java.net.URL;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.calvarix.android.CustomClusterItem;
import com.calvarix.android.MarkerDrawable;
import com.calvarix.android.activity.StationDetailActivity;
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import com.derektrauger.library.XYZUrlTileProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.braravio.library.data.ModelRuns;
import com.calvarix.android.CalvaRixChromeClient;
import java.util.Calendar;
import android.content.res.Configuration;
import com.google.android.gms.maps.Projection;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.SingleItemLegendPage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Models;
import com.braravio.library.request.GetAvailableModelsRequest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Map screen that switches between the MODE_ layers. As an OnMapReadyCallback it receives the
 * GoogleMap asynchronously, so mMap is null until onMapReady runs.
 * It shows spots, onsite-report clusters and, in mode 2, model forecast values for
 * any tapped point. The mode field is static, so every instance shares the same mode.
 * It combines the Google map, a pager of legend pages, the radar and satellite frame
 * animation and saving the current view as a favorite map; 2 is the forecast mode that saveMap
 * writes as "fx".
 */
public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {
    /**
     * Code passed to requestPermissions in onLocationClicked. onRequestPermissionsResult acts only
     * on this code, so a permission result with any other code never starts a search by device
     * location.
     */
    private static final int REQUEST_CODE_PERMISSION = 10;
    /**
     * Tile address templates with printf placeholders. getTileOverlay fills the nautical one with
     * zoom minus 2, then y, then x. Its radar, SST and satellite branches build their own
     * addresses from apiBase() rather than from these constants.
     */
    public static final String SATELLITE_URL = "https://radar1.wxdata.example/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s";
    public static final String RADAR_URL = "https://mrms.wxdata.example/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s";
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
    /**
     * Request codes for activities started from this screen; onActivityResult dispatches on them.
     * The spot detail activity is started through getActivity(), so the host activity receives the
     * VIEW_SPOT_REQUEST result.
     */
    public static final int VIEW_SPOT_REQUEST = 555;
    private static final int ADD_REPORT_REQUEST = 333;
    private static final int ADD_SETTINGS_REQUEST = 444;
    /**
     * Preference keys for the last camera. onPause and MapScrolledTask write them, and
     * onCreateView reads them back into the GoogleMapOptions camera, so the map reopens where it
     * was left.
     */
    public static final String LAST_LONGITUDE = "last_lon";
    public static final String LAST_LATITUDE = "last_lat";
    public static final String LAST_ZOOM = "last_zoom";
    /**
     * Preference key for the forecast parameter index. getNewSettings resets it to 0, and
     * getLegendPages writes 4 for radar and 3 for SST. getForecastLegendBitmap picks the legend
     * name from it, and GetForecastMapTask maps 0, 1 and 2 to request types 1, 5 and 4.
     */
    public static final String PARAMETERS_STRING = "forecast_map_parameter";
    /**
     * Preference key for overlay opacity as a whole percentage. setForecastImage divides it by
     * 100, so a stored 40 becomes a ground overlay transparency of 0.4, and getNewSettings copies
     * it into new settings.
     */
    public static final String OVERLAY_STRING = "forecast_map_overlay_opacity";
    private static final String LAST_BEARING = "last_bearing";
    private static final String LAST_TILT = "last_tilt";
    /**
     * Model name used until a model is chosen. onCreateView sets it when the name is blank, and
     * onActivityResult falls back to it when the stored forecast id cannot be matched.
     */
    private static final String DEFAULT_MODEL = "Quicklook";

    /**
     * Mode values. Each is kept both in the static mode field and in the "observation_map_mode"
     * preference. instance(), setMode and MapScrolledTask write both, while onCreateView and
     * refreshLastSearch read the preference, so the two must stay in step.
     */
    public static final int MODE_OBSERVATION = 0;
    public static final int MODE_ONSITE_REPORTS = 1;
    public static final int MODE_FORECAST = 2;
    public static final int MODE_FAVORITES = 3;
    public static final int MODE_NOWCAST = 4;
    public static final int MODE_RADAR = 5;
    public static final int MODE_SATELLITE = 6;
    public static final int MODE_SEA_SURFACE = 7;


    /**
     * Argument key under which instance() stores the requested mode. onCreateView takes the mode
     * from the preference that instance() writes at the same time.
     */
    public static final String MODE_KEY = "mode_key";
    private static final String BUNDLE_LAST_SELECTED_SPOT = "selectedSpot";


    /**
     * When true, makeSpotRequest searches by searchText, or by searchLat and searchLong when the
     * text is empty, instead of by the visible area, and setupMap skips its own getMapAsync call.
     * Only the text path clears the flag again.
     */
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

    /**
     * Marker of the spot shown in the preview panel. Marker clicks and setSpotPreviewVisible give
     * it back its normal icon before another marker is selected, and clearMap removes it from the
     * map.
     */
    public Marker lastSelectedMarker;
    private Spot lastSelectedSpot;
    /**
     * Preview panel, filled by SpotAdapter.fillView and slid in and out by setSpotPreviewVisible.
     */
    private View markerView;

    /**
     * Static, so the date state is shared by all instances and read by tile providers outside any
     * one fragment.
     * Read by the tile providers through getDate() and moved to each frame by the radar loop.
     */
    public static Date currentDateValue;
    /**
     * Visible labels of the animation frames. The satellite branch of onMapMoved fills it
     * alongside dateValues, and the seek bar shows dateStrings.get(progress) while scrubbing
     * downloaded frames. refreshRadar replaces it with the raw timestamp list from the server.
     */
    public static ArrayList<String> dateStrings;

    /**
     * Frame times for radar and satellite. It is static, so the seek bar, the frame loop and the
     * static update methods all index the same list. refreshRadar keeps only the newest 24 when
     * more than 25 arrive.
     */
    public static ArrayList<Date> dateValues;
    private TextView mainTitle;
    public static String activeProfileName;
    public float searchLat;
    public float searchLong;

    private RelativeLayout rlLegend;
    private Location mLocation;
    private LocationManager mlocManager;
    public boolean locationPermissionChecked = false;
    /**
     * Set when the settings screen returns with "onsite_report". prepareMapView then runs
     * showOnsiteReportDialog, which clears the flag in every path, so the report screen opens only
     * once.
     */
    private boolean skipMap = false;
    private ImageManager imageManager;
    private Bitmap mGroundOverlayBitmap;

    /**
     * Markers drawn for spots. The same list object is handed to UpdateMarkersTask, which fills
     * it; saveMap, clearMap and addForecastMarker read or empty it afterwards.
     */
    private final List<Marker> markerList = new ArrayList<>();

    /**
     * Tile overlays this fragment added. clearOverlays removes each one from the map and from the
     * list, and setExtMapLayers adds the nautical layer only while the list is empty.
     */
    final private List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private GroundOverlay groundOverlay;
    /**
     * True once the second disk cache task in onActivityCreated has built imageManager. Marker
     * drawing, onsite requests and legend caching wait for it.
     */
    private boolean imageManagerInitialized = false;
    /**
     * Raised when spot results arrive or onsite reports are wanted. If imageManager did not exist
     * yet, onActivityCreated calls refreshLastSearch once it does, so results missed during
     * startup are requested again.
     */
    private boolean shouldLoadData = false;
    private DownloadFiles downloadFiles;
    private DownloadLegend downloadLegend;
    private AsyncTask fileDownloadTask;
    private AsyncTask modelDataByLatLonRequest;

    // Animated Radar Additions
    private static TextView mDateTextView;
    private static SeekBar mSeekBar;

    /**
     * sLoadNewSettings forces initSettings to rebuild the settings. sSettingsChanged is raised
     * when applied settings differ and lowered by the save map dialog. sLoadSavedMap with
     * sSavedMap makes the next initSettings use the saved map's settings, and onCreateView first
     * writes its camera to the last_* preferences.
     */
    public static boolean sLoadNewSettings;
    public static boolean sSettingsChanged;
    public static boolean sLoadSavedMap;
    public static SavedMap sSavedMap;

    private String activeModelTimeStep;
    /**
     * Current mode - one of MODE_ DESCRIBED ABOVE
     * Static, so the map mode is shared by every instance of this fragment.
     */
    private static int mode;
    /**
     * Mode of the last initSettings. With settings present and sLoadNewSettings false, the same
     * mode skips the rebuild; -1 matches no mode.
     */
    private static int sPreviousMode = -1;



    private TextView windSpeed;
    private List<Spot> spotList = new ArrayList<>();

    /**
     * Runs the 30 second refresh loop that onResume starts. onResume, onStop and onDestroyView
     * remove all of its callbacks, so each resume leaves one loop at most.
     */
    private Handler handler = new Handler();
    private int delay = 30 * 1000; // 30 seconds

    /**
     * Runs the radar frame loop that onMapMoved posts. Posted runnables carry what 0, so
     * removeMessages(0) in the controls drops the pending loop step, and onDestroyView removes
     * everything.
     */
    private Handler radarHandler = new Handler();
    /**
     * One tile overlay per radar frame, index-aligned with dateValues. It is null for satellite,
     * where frames are downloaded image files instead.
     */
    TileOverlay[] radarOverlayArray;
    /**
     * Pending spot, favorites or onsite request. Camera moves and cancelRequests cancel it so a
     * late answer does not redraw a view that has changed.
     */
    private Request lastRequest;

    /**
     * Starts AutoUpdateService with a Messenger for autoRefreshHandler. onStart and
     * MapScrolledTask start the service; onStop and MapScrolledTask stop it.
     */
    private Intent autoRefreshIntent;

    private SharedPreferences mPreferences;
    private MapSettingsControl mSettings;
    private LayoutInflater mInflater;

    /**
     * Search dialogs
     */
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

    /**
     * One-shot request that the next spot result recentres the map. The result handler passes it
     * to UpdateMarkersTask, blocks the reload the recentring move would cause, and then clears it.
     */
    private boolean shouldCenter;
    /**
     * Camera of the last debounced reload. MapScrolledTask compares the current camera and zoom
     * with this and oldPositionZoom, and skips the reload when both match.
     */
    private CameraPosition oldPosition;
    private String mActionbarText;
    private CustomTileProvider customTileProvider;
    private LegendAdapter legendAdapter;
    private ViewGroup infoWindow;
    /**
     * True while radar or satellite frames load or after the slider has picked a radar frame.
     * Refresh, pause and camera moves check it before tearing the animation down, and they clear
     * it for radar.
     */
    private boolean isLoading;

	// info window
	private MapWrapperLayout mapWrapperLayout;

    /**
     * Holds the onsite report items. setupMap builds a new one with OnsiteReportsRenderer each
     * time it runs.
     */
    private ClusterManager<OnsiteReportGet> clusterManager;
    private UpdateMarkersTask updateMarkersTask;
    private UpdateOnsiteTask updateOnsiteTask;
    /**
     * Set when play is pressed and cleared by moves, pauses and stops. DownloadFiles starts the
     * downloaded animation only while it is still true, so frames fetched for a view that has
     * since moved are not played.
     */
    private boolean isNotMoved;
    private double oldPositionZoom;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private String map_overlay;
    /**
     * For each time step, the label of the model run that covers it. calcTimeStepsFromModelsRuns
     * fills it, and it can be shorter than the two step lists when no run matches a step.
     */
    private List<String> validModelMetaLabels;

    // TimeMachine
    private List<String> validModelTimeSteps;
    /**
     * Labels of the forecast time steps, index-aligned with validModelTimeSteps.
     * calcTimeStepsFromModelsRuns fills both in one loop, and btnTime shows the label whose index
     * matches activeModelTimeStep.
     */
    private List<String> validModelTimeStepLabels;
    /**
     * Model ids and names from the last available-models answer, index-aligned. onActivityResult
     * picks a model by using the same index it found in the settings' forecast ids.
     */
    private List<String> modelIds;
    private List<String> modelNames;
    private String selectedModelId;
    private String selectedModelName;
    private TextView modelTimestamp;
    private View modelLayout;
    /**
     * Forecast image task. Spot results, time step changes and cancelRequests cancel it, so only
     * the newest request's image is applied.
     */
    private GetForecastMapTask getFMTask;
    private Date cacheDate;
    private ImageButton btnForward;
    private ImageButton btnBack;
    private Spot forecastSpot;
    private CustomTileProvider customTileProviderSst;
    private Button btnTime;
    /**
     * Set by addForecastMarker. While it is true, the info window adapter requests data for its
     * marker; the answer clears it before re-showing the window, so the redraw does not request
     * again.
     */
    private boolean updateForecastInfo;
    private Button upgradeButton;
    private TextView upgradeButtonText;
    private RelativeLayout upgradeLayout;
    /**
     * Cleared before each area request. The first result handler clears the map once and sets it,
     * so later callbacks for the same request add to the map instead of wiping each other.
     */
    private boolean isCleared;
    private WebView mAdsView;
    private AdManagerAdView mBannerView;
    private ImageButton refreshButton;
    private boolean isOutside;
    private boolean isAutorefreshing;
    private TileOverlay customTileOverlay;
    /**
     * Seconds of the last ad refresh; refreshAds skips calls made within 20 seconds of it.
     */
    private long refreshAdTimeStamp;
    /**
     * One-shot suppression of the reload for the next camera change, used when results recentre
     * the map. The camera listener sets it back to true when it skips a change.
     */
    private boolean updateOnScroll = true;
    /**
     * When true, each batch of spot or onsite results also refreshes the ads, within refreshAds'
     * 20 second throttle.
     */
    public static boolean refreshAds = true;
    /**
     * First SST date from the server, with spaces written as %20. Every tile provider's getSSTDate
     * returns it; it stays empty until GetSSTDate finishes, and GetSSTDate stores "" when the
     * request fails.
     */
    public static String sstDate = "";

    /**
     * Receives the messages AutoUpdateService sends through the Messenger in autoRefreshIntent.
     * isAutorefreshing tells refreshLastSearch that the reload came from here, so forecast mode
     * does not request a new image.
     */
    private Handler autoRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isAutorefreshing = true;
            refreshLastSearch();
        }
    };


    /**
     * Reacts to every camera change: hides the preview, then, unless suppressed, cancels pending
     * requests, resets the radar or satellite state and schedules the debounced reload.
     */
    private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            setSpotPreviewVisible(false);

            // ignore the default (unpositioned) camera
            if (!(Double.compare(cameraPosition.target.latitude, 0) == 0 && Double.compare(cameraPosition.target.longitude, 0) == 0 &&
                    Float.compare(cameraPosition.tilt, 0) == 0 && Float.compare(cameraPosition.bearing, 0) == 0 && Float.compare(cameraPosition.zoom, 2) == 0)) {

                // When results recentre the camera, updateOnScroll is false, so that one move is
                // skipped and the else branch below restores the flag for the next move.
                if (updateOnScroll) {

                    // Lets the cluster manager recluster the onsite reports for the new zoom.
                    if (mode == MODE_ONSITE_REPORTS) {
                        clusterManager.onCameraChange(cameraPosition);
                    }
                    // Deletes the radar and SST tile folders under the app's external files
                    // directory on every move.
                    Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR"));
                    Util.deleteRecursive(new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/SST"));

                    // Favorites mode cancels nothing, because its list does not depend on the
                    // view. Other modes cancel the pending request and the previous
                    // MapScrolledTask, so a run of quick moves ends in a single reload.
                    if (mode != MODE_FAVORITES) {
                        if (lastRequest != null) {
                            lastRequest.cancel(true);
                            lastRequest = null;
                        }
                        if (task != null) {
                            task.cancel(true);
                            task = null;
                        }


                        if (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports()) {
                            showProgressBar();
                        }

                        // Radar setting or satellite mode. With no animation loaded and nothing
                        // loading, only the static tile is refreshed. Otherwise the animation, its
                        // frame memory and the per-frame overlays are torn down, the slider
                        // returns to 24, and satellite gets its static tile back.
                        if (mSettings.isRadar() || mode == MODE_SATELLITE) {
                            Log.d("onMapMoved", "mapMoved");
                            if (!customAnimationView.isAnimationLoaded() && !isLoading) {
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
                                if (radarOverlayArray != null) {
                                    for (int i = 0; i < radarOverlayArray.length; i++) {
                                        radarOverlayArray[i].remove();
                                    }
                                }
                                isNotMoved = false;
                                isLoading = false;
                                stopRadarSst();
                                setRadarControlsVisible(true);
                                // 24 is the slider position of the newest frame. The radar scrub
                                // shows frame progress - 1, so 24 selects index 23.
                                mSeekBar.setSecondaryProgress(24);
                                mSeekBar.setProgress(24);
                                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
                                if (!mSettings.isRadar()) {
                                    setRadarSstTile();
                                }
                            }
                        }
                    }

                    // Debounced reload: the task sleeps 750 ms and then reloads the visible area
                    // if the camera really changed.
                    task = new MapScrolledTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "mapScrolled");
                    } else {
                        task.execute("mapScrolled");
                    }

                    // Forecast mode requests a new forecast image at once, besides the debounced
                    // task.
                    if (mode == MODE_FORECAST) {
                        forceFMRefresh();
                    }
                } else {
                    updateOnScroll = true;
                }
            }
        }
    };

    /**
     * Backing list of legendAdapter. refreshLegend and cacheBitmapAndRefreshLegend change it in
     * place and notify the adapter, so the pager keeps the same list object.
     */
    private List<LegendPage> legendPages = new ArrayList<>();

    private MapScrolledTask task;
    /**
     * holds if nowcasting onsite animation is already loaded
     */
    private boolean mSpotOnsiteAnimationLoaded = true;
    /**
     * holds if satellite, radar or sst animation is already loaded
     */
    private boolean mTileOverlayLoaded = true;

    /**
     * Passed by the marker click when a spot has no wind direction text. Once the full spot set
     * arrives, it refills the preview for the selected spot.
     */
    private SpotSetRequest.IOnSpotSetRequestListener nowcastLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {
        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotsLoaded(final List<Spot> spotList) {
            if (isAdded() && getActivity() != null) {
                // The progress bar hides only once the tile overlays have finished too; the SST
                // tile listener makes the same check with mSpotOnsiteAnimationLoaded.
                if (mTileOverlayLoaded) {
                    hideProgressBar();
                }
                mSpotOnsiteAnimationLoaded = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Refills the preview only if the selected spot appears in the new list,
                        // matched by spot id.
                        if (lastSelectedMarker != null && lastSelectedSpot != null) {
                            if (spotList != null) {
                                for (Spot spot : spotList) {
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
	
	/**
	 * Handles typed searches, location searches, nearby searches and the auto refresh of the
	 * selected spot. Spot results replace the markers; info results either show the no-results
	 * dialog or move the camera.
	 */
	private SpotSetRequest.IOnSpotSetRequestListener spotLoadingListener = new SpotSetRequest.IOnSpotSetRequestListener() {

		@Override
		public void onSpotsLoaded(final List<Spot> spotList) {
			if (!isAdded() || getActivity() == null) {
				return;
			}

			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (refreshAds) {
						refreshAds();
					}
					// Spot results replace any forecast image still being prepared.
					if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
						getFMTask.cancel(true);
					}

					if (updateMarkersTask != null) {
						updateMarkersTask.cancel(true);
					}

					// Clears the map only for the first result since the request started; see
					// isCleared.
					if (!isCleared) {
						clearMap(false);
						isCleared = true;
					}
					shouldLoadData = true;
					// An empty favorites answer shows the empty view; any other answer hides it.
					if (mode == MODE_FAVORITES
							&& (spotList == null || spotList.isEmpty())) {
						emptyFavoritesView.setVisibility(View.VISIBLE);
					} else {
						if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
							emptyFavoritesView.setVisibility(View.GONE);
						}
					}
					// Forecast mode draws no spot markers. Without imageManager nothing is drawn
					// here, and shouldLoadData makes onActivityCreated reload once imageManager
					// exists.
					if (mode != MODE_FORECAST) {
						if (imageManagerInitialized) {
							boolean inList = false;
							// A recentring result will move the camera, so the reload that move
							// would trigger is suppressed.
							if (shouldCenter)
								updateOnScroll = false;
							// Looks for the selected spot in the list shown so far. If it is
							// there, the preview is refilled; otherwise the selected spot is
							// appended to the incoming list so its marker is drawn again.
							if (lastSelectedMarker != null && lastSelectedSpot != null && spotList != null){
								for (Spot spot : UniversalMapFragment.this.spotList){
									if (getActivity() != null && spot.getSpotId()==lastSelectedSpot.getSpotId()){
										inList = true;
										new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot).fillView(markerView);
										break;
									}else{
										inList = false;
									}
								}
								if (!inList){
									spotList.add(lastSelectedSpot);
								}
							}
							// Builds the markers off the main thread into markerList. mode and
							// lastSelectedSpot decide the icons, and shouldCenter asks the task to
							// recentre on the results.
							updateMarkersTask = new UpdateMarkersTask(
									getActivity(), mMap, spotList, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								updateMarkersTask.execute((Void[]) null);
							}
							// The new list becomes the one getSpotFromListById and saveMap search.
							if (spotList != null) {
								UniversalMapFragment.this.spotList = spotList;
							}
							if (shouldCenter){
								shouldCenter = false;
							}
						}
					}
				}
			});
		}


		@Override
		public void onSpotLoadFailed() {
			// A failed load clears the loading flag so the progress bar can be hidden.
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
		}

		// infoArray holds the centre latitude, centre longitude, a zoom index and a flag. Flag 0
		// means nothing was found and opens the no-results dialog; any other flag moves the camera
		// to that centre.
		@Override
		public void onInfoLoaded(final double[] infoArray) {
			if (!isAdded()) {
				return;
			}
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			if ((int)infoArray[3] == 0) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Avoids stacking a second no-results dialog over one that is still
						// showing.
						if (mInfoLoadedDialog == null) {
							showInfoLoadedDialog();
						} else if (!mInfoLoadedDialog.isShowing()) {
							showInfoLoadedDialog();
						}
					}
				});
			}
			else {
				// Map the reported zoom index to a camera zoom level
				int zoom = 2;
				// Zoom index 0, 1, 2 and 3 become camera zoom 2, 7, 10 and 14; any other index
				// gives 12. An index of 2 therefore animates the camera to zoom 10.
				switch ((int) infoArray[2]) {
					case 0:
						zoom = 2;
						break;
					case 1:
						zoom = 7;
						break;
					case 2:
						zoom = 10;
						break;
					case 3:
						zoom = 14;
						break;
					default:
						zoom = 12;
				}
				final double centerLat = infoArray[0];
				final double centerLon = infoArray[1];
				// Flag 1 also requests the spot set around the centre, with type 1 in nowcast mode
				// and 0 otherwise, and routes it back into this listener.
				if ((int)infoArray[3] == 1) {
					Location location = new Location(LocationManager.GPS_PROVIDER);
					location.setLatitude(centerLat);
					location.setLongitude(centerLon);
					RequestManager.getInstance(getActivity()).getSpotSetByLocation(location, mode == MODE_NOWCAST ? 
							1 : 0, spotLoadingListener);
				}
				Log.d("CalvaRix", centerLat + " | " + centerLon + " | " + (int) infoArray[2] + " | " + zoom);
				final int zoomLevel = zoom;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// When the map is not ready yet, the camera stays where it is.
						if (mMap != null) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
						}
					}
				});
			}
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}
	};
	
	/**
	 * Handles visible-area requests and favorites. Onsite results go to the cluster manager
	 * through UpdateOnsiteTask; spot results go through the same marker flow as
	 * spotLoadingListener.
	 */
	private IAllSpotsListener allSpotsListener = new IAllSpotsListener() {
		
		@Override
		public void onGetOnsiteReports(List<OnsiteReportGet> onsiteReports) {
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			if (!isAdded() || getActivity() == null) {
				return;
			}
			if (refreshAds) {
				refreshAds();
			}
			if (!isCleared) {
				clearMap(false);
				isCleared = true;
			}
			// Builds the onsite items off the main thread into the cluster manager and reports
			// back through onsiteReportsListener.
			updateOnsiteTask = new UpdateOnsiteTask(getActivity(), imageManager, onsiteReports, clusterManager,
					onsiteReportsListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				updateOnsiteTask.execute((Void[]) null);
			}
		}
		
		@Override
		public void onOnsiteReportLoaded(OnsiteReportGet onsiteReport) {
			
			// Reclusters once a report has been added to the cluster manager.
			insteadOfZoom();	
			
			mSpotOnsiteAnimationLoaded = true;
		}
		
		@Override
		public void onSpotsLoaded(final List<Spot> spotList) {
			if (!isAdded() || getActivity() == null) {
				return;
			}

			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (refreshAds) {
						refreshAds();
					}
					if (getFMTask != null && getFMTask.getStatus() == AsyncTask.Status.RUNNING) {
						getFMTask.cancel(true);
					}

					if (updateMarkersTask != null) {
						updateMarkersTask.cancel(true);
					}

					if (!isCleared) {
						clearMap(false);
						isCleared = true;
					}
					shouldLoadData = true;
					if (mode == MODE_FAVORITES
							&& (spotList == null || spotList.isEmpty())) {
						emptyFavoritesView.setVisibility(View.VISIBLE);
					} else {
						if (emptyFavoritesView.getVisibility() == View.VISIBLE) {
							emptyFavoritesView.setVisibility(View.GONE);
						}
					}
					if (mode != MODE_FORECAST) {
						if (imageManagerInitialized) {
							if (shouldCenter)
								updateOnScroll = false;
							// Membership here uses contains on the list shown so far, so it
							// depends on Spot equality, and only the selected spot is appended to
							// the incoming list.
							if (lastSelectedMarker != null && lastSelectedSpot != null && spotList != null && !UniversalMapFragment.this.spotList.contains(lastSelectedSpot)){
								spotList.add(lastSelectedSpot);
							}
							
							updateMarkersTask = new UpdateMarkersTask(
									getActivity(), mMap, spotList, markerList, imageManager, mode, shouldCenter, lastSelectedSpot);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								Log.d("START UPDATE ", "MARKERS");
								updateMarkersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
							} else {
								updateMarkersTask.execute((Void[]) null);
							}
							if (spotList != null) {
								UniversalMapFragment.this.spotList = spotList;
							}
							if (shouldCenter){
								shouldCenter = false;
							}
						}
					}
				}
			});
		}

		@Override
		public void onSpotLoadFailed() {
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
		}

		@Override
		public void onInfoLoaded(final double[] infoArray) {
			// Same as spotLoadingListener.onInfoLoaded, except that flag 1 does not request a spot
			// set around the centre.
			if (!isAdded()) {
				return;
			}
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;
			if ((int)infoArray[3] == 0) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (mInfoLoadedDialog == null) {
							showInfoLoadedDialog();
						} else if (!mInfoLoadedDialog.isShowing()) {
							showInfoLoadedDialog();
						}
					}
				});
			}
			else {
				// Map the reported zoom index to a camera zoom level
				int zoom = 2;
				switch ((int) infoArray[2]) {
					case 0:
						zoom = 2;
						break;
					case 1:
						zoom = 7;
						break;
					case 2:
						zoom = 10;
						break;
					case 3:
						zoom = 14;
						break;
					default:
						zoom = 12;
				}
				final double centerLat = infoArray[0];
				final double centerLon = infoArray[1];
				Log.d("CalvaRix", centerLat + " | " + centerLon + " | " + (int) infoArray[2] + " | " + zoom);
				final int zoomLevel = zoom;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMap != null) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLon), zoomLevel));
						}
					}
				});
			}
		}

		@Override
		public void onSpotMarkerLoaded(Spot spot) {

		}
	};

	/**
	 * Info window for forecast markers. The first call for a marker starts a model data request;
	 * the answer fills the shared infoWindow views and re-shows the window, so the map asks for it
	 * again and draws the filled view.
	 */
	private GoogleMap.InfoWindowAdapter forecastInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

		@Override
        public View getInfoWindow(Marker marker) {
			moreBtnListener.setMarker(marker);
            saveSpotBtnListener.setMarker(marker);

			// Forecast values use the title, speed, date and info rows; the spot main title is
			// hidden.
			mainTitle.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
            windSpeed.setVisibility(View.VISIBLE);
            date.setVisibility(View.VISIBLE);
            info.setVisibility(View.VISIBLE);

			// Registers the window with the wrapper layout so touches on its buttons reach their
			// listeners.
			mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);
            
            // A blank or non-numeric model id is sent as -1.
            int modelId;
            try {
                modelId = Integer.parseInt(selectedModelId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                modelId = -1;
            }
            
            // Only a marker flagged by addForecastMarker requests data; the re-show below calls
            // this method again with the flag cleared.
            if (updateForecastInfo) {
            	// cancel any request still pending
            	if(modelDataByLatLonRequest != null) {
                	modelDataByLatLonRequest.cancel(true);
            	}
            	
                // The rows are blanked and the spinner shown until the answer arrives.
                title.setText("");
                windSpeed.setText("");
                date.setText("");
                info.setText("");                
                infoProgress.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.INVISIBLE);
                
                modelDataByLatLonRequest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon(getActivity(), WFConfig.apiKey, 
                		marker.getPosition().latitude, marker.getPosition().longitude, modelId, new Handler() {

    				@Override
    				public void handleMessage(Message msg) {
    					super.handleMessage(msg);
						//request manager always returns a list
    					List<ModelData> receivedModelDataCollection = (List<ModelData>) msg.obj;
    					if (infoProgress != null) {
    						infoProgress.setVisibility(View.GONE);
    					}
    					if (contentLayout != null) {
    						contentLayout.setVisibility(View.VISIBLE);
    					}
    					// Index 1 of the answer holds the active model; without it the window
    					// keeps its blank rows.
    					if (receivedModelDataCollection.get(1) == null) {
    						return;
    					}

    					ModelData activeModel = receivedModelDataCollection.get(1);
    					ArrayList<ModelDataObject> activeModelObservations = activeModel.getModelData();

    					//update title
    					title.setText(R.string.forecasted_wind);

                        // Both formats share one pattern. activeModelTimeStep is parsed in the
                        // device's zone and written in UTC, so it can be compared as text with
                        // each model_run_time_utc.
                        SimpleDateFormat utcOutputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
						SimpleDateFormat localSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
    					utcOutputSdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    					try {
    						String currentTime = utcOutputSdf.format(localSdf.parse(activeModelTimeStep));

    						//step through model values until matching timestamp and save index
							int index = 0;
    						// index ends at the list size when no run time matches, and then the
    						// first entry is used.
    						for (ModelDataObject raw : activeModelObservations) {
								if (raw.getModel_run_time_utc().equals(currentTime)){
									break;
								}
								index++;
							}
    						
    						ModelDataObject chosen = index < activeModelObservations.size() ? activeModelObservations.get(index) : activeModelObservations.get(0);
    						
    						//update data
							double windSpeedAvg = chosen.getWind_speed();
							String windDir = chosen.getWind_dir_text();

    						// Dates shown in the window are formatted in the device's default zone
    						// from the UTC values.
    						SimpleDateFormat shortDateSdf = new SimpleDateFormat("E dd MMM yyyy");
    						String runDate = shortDateSdf.format(utcOutputSdf.parse(chosen.getModel_run_time_utc()));


							// Info line: model name, run name and run date separated by spaces.
							String spotName = String.format("%s %s %s", activeModel.getModelName(), chosen.getModel_run_name(), runDate);

							SimpleDateFormat shortDateTimeSdf = new SimpleDateFormat("E dd MMM h a");
							String timeInfo = shortDateTimeSdf.format(utcOutputSdf.parse(chosen.getModel_time_utc()));

    						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
    						// The unit is only a label; the speed is shown as received with one
    						// decimal, so 12.34 with "mph" and "N" reads "12.3 mph N".
    						String windSpeedUnit = preferences.getString("wind_speed_unit", "mph");

    						windSpeed.setText(String.format("%.1f %s %s", windSpeedAvg, windSpeedUnit, windDir));
							date.setText(timeInfo);
							info.setText(spotName);

                            //save/favorite spot
							forecastSpot = new Spot();
							forecastSpot.setName(String.format(Locale.US, "(%.3f,%.3f)", marker.getPosition().latitude, marker.getPosition().longitude));
                            forecastSpot.setType(-1);
                            forecastSpot.setLatitude(marker.getPosition().latitude);
                            forecastSpot.setLongitude(marker.getPosition().longitude);
							forecastSpot.setTimestampByString(chosen.getModel_time_utc());
							forecastSpot.setWindSpeedAvg(chosen.getWind_speed());
							forecastSpot.setWindDirectionDeg(chosen.getWind_dir());
							forecastSpot.setWindDirectionTxt(chosen.getWind_dir_text());
							forecastSpot.setAirTemp(chosen.getTemperature());
                            forecastSpot.setWindDesc("");

						} catch (ParseException e) {
    						e.printStackTrace();
    					}

    					// Hiding and re-showing forces the map to request the window view again,
    					// now with data.
    					if (marker.isInfoWindowShown()) {
    						updateForecastInfo = false;
    						//re-show so the info window picks up the new content
    						marker.hideInfoWindow();
    						marker.showInfoWindow();
    					}
    				}
    			});
            }

			return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
        	return null;
        }
	};

	/**
	 * Save map dialog, built once and reused. isOutside marks that the user is leaving the screen:
	 * the negative button then reads discard, and both buttons tell the host activity through
	 * onChoiceMade.
	 */
	public void showSaveMapDialog(boolean isOutside) {

		this.isOutside = isOutside;
		if (mSaveMapText != null) {
			mSaveMapViewTxt.setText(mSaveMapText);
		} else {
			mSaveMapViewTxt.setText("");
			//default name from the user's map count
			int uid = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
			// The default name is the Map string, a space and the profile's count that saveMap
			// raises after each saved map; a count of 3 gives the suffix " 3".
			mSaveMapViewTxt.setText(getString(R.string.Map)+" "+PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count"+uid, 0));
		}
		// Move the cursor to the end
		mSaveMapViewTxt.setSelection(mSaveMapViewTxt.length());

		String btnText;
		if (isOutside) {
			btnText = getString(R.string.discard);
		} else {
			btnText = getString(R.string.cancel);
		}
		// The first call builds the dialog; later calls only swap in the view and the negative
		// button text for the current isOutside.
		if (mSaveMapDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mSaveMapLayout).setTitle(R.string.map_name)
					.setCancelable(false)
					.setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving needs a network, a ready map and settings. Without a network
							// only a toast shows, and the dialog still closes.
							if (Util.isNetworkConnected(getActivity())) {
								if (mMap!=null) {
									if (mSettings != null) {
										saveMap(mSaveMapViewTxt.getText()
												.toString());
									}
								}
							} else {
								Toast.makeText(getActivity(),
										R.string.NoInternet, Toast.LENGTH_SHORT)
										.show();
							}
							sSettingsChanged = false;
							// Read from the field because this listener was created on the first
							// call, and isOutside may differ on later ones.
							if (UniversalMapFragment.this.isOutside) {

								//leave current context
								mSaveMapListener.onChoiceMade();

							}
							dialog.dismiss();

						}
					});
			builder.setNegativeButton(btnText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sSettingsChanged = false;
					//leave context
					if (UniversalMapFragment.this.isOutside) {
						mSaveMapListener.onChoiceMade();
					}
					dialog.dismiss();
				}
			});
			mSaveMapDialog = builder.create();
			// Opens the keyboard with the dialog so the name can be typed at once.
			mSaveMapDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSaveMapDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
			mSaveMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSaveMapDialog = false;
				}
			});
		} else {
			mSaveMapDialog.setView(mSaveMapLayout);
			mSaveMapDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(btnText);
		}
		mSaveMapDialog.show();
		// onSaveInstanceState stores this flag, and showDialogs reopens the dialog after
		// recreation.
		isSaveMapDialog = true;
	}

	/**
	 * Search dialog, built once. The neutral button searches, the negative button uses the device
	 * location and the positive button cancels. mActionbarText restores text typed before
	 * recreation.
	 */
	private void showSearchDialog() {
		if (mActionbarText != null) {
			mSearchView.setText(mActionbarText);
			mSearchView.setSelection(mSearchView.length());
		} else {
			mSearchView.setText("");
		}

		if (mSearchDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mSearchView).setTitle(R.string.Search)
					.setCancelable(false)
					.setNeutralButton(R.string.Search, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								performSearch();
								dialog.dismiss();
							}
					}
					).setNegativeButton(
							R.string.my_location, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									onLocationClicked();
									dialog.dismiss();
								}

							});
			// Only Cancel clears isSearchDialog here; performSearch clears it after a typed
			// search, and onRequestPermissionsResult clears it once a location is found.
			builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					isSearchDialog = false;
				}
			});
			mSearchDialog = builder.create();
			mSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			mSearchDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {}
					});
			mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {}
			});

		} else {
			mSearchDialog.setView(mSearchView);
		}

		mSearchDialog.show();
		isSearchDialog = true;
	}


	/**
	 * Handles the permission asked by onLocationClicked. Only while the search dialog is flagged
	 * and the grant succeeded, the last known location is written as "lat,lon" with six decimals,
	 * such as "12.345600,-7.000000", and searched like typed text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode) {
			case REQUEST_CODE_PERMISSION:
				if (isSearchDialog && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Location location = LocationRequest.getProvidersLocation(getActivity());
					if (location != null) {
						mSearchView.setText(String.format(Locale.US, "%f,%f",location.getLatitude(), location.getLongitude()));
						performSearch();
						isSearchDialog = false;
					}
				}
		}
	}

	/**
	 * Asks for fine location; the search continues in onRequestPermissionsResult. The logged
	 * coordinates are searchLat and searchLong, not the device position.
	 */
	public void onLocationClicked() {
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_PERMISSION);
		if (isAdded() && getActivity()!=null && getContext()!=null) {
			AnalyticsHelper.getInstance().logSearchEvent(String.format("%.3f,%.3f", searchLat, searchLong), "Search_Dialog", getContext());
		}
	}

	/**
	 * Reopens dialogs whose flags came back from the saved state. setupMap calls it once the map
	 * exists.
	 */
	private void showDialogs() {
		if (isInfoLoadedDialog) {
			showInfoLoadedDialog();
		}
		if (isSearchDialog) {
			showSearchDialog();
		}
		if (isSaveMapDialog) {
			showSaveMapDialog(isOutside);
		}
	}

	/**
	 * Registers for the "WF_LOGIN_SUCCESS" local broadcast so the upsell features are checked
	 * again after a login; onDetach unregisters the same receiver.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ISaveMapDialogListener) {
			mSaveMapListener = (ISaveMapDialogListener) activity;
		}

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateAvailableFeaturesListener,
				new IntentFilter("WF_LOGIN_SUCCESS"));
	}

	@Override
	public void onDetach() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateAvailableFeaturesListener);
		super.onDetach();
	}

	private BroadcastReceiver updateAvailableFeaturesListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkFeatures();
		}
	};

	/**
	 * Writes the mode to the preference and to the static field before the fragment is shown, so
	 * its onCreateView, which reads the preference, opens in that mode. For radar and satellite
	 * the shared seek bar is reset to the newest frame.
	 */
	public static UniversalMapFragment instance(int type) {
		UniversalMapFragment fragment = new UniversalMapFragment();
		Bundle args = new Bundle();
		args.putInt(MODE_KEY, type);
		fragment.setArguments(args);
		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit()
				.putInt("observation_map_mode", type).commit();
		mode = type;
		if (mode == MODE_RADAR || mode == MODE_SATELLITE) {
			//reset the time slider
			if (mSeekBar!=null) {
				mSeekBar.setProgress(24);
				mSeekBar.setSecondaryProgress(0);
			}
		}
		return fragment;
	}

	/**
	 * Receives onsite results from the onsite request and from UpdateOnsiteTask. It clears the map
	 * once per request, as allSpotsListener does.
	 */
	private GetOnsiteReportsRequest.IOnGetOnsiteReportsListener onsiteReportsListener = new GetOnsiteReportsRequest.IOnGetOnsiteReportsListener() {
		@Override
		public void onGetOnsiteReports(List<OnsiteReportGet> activeObservations) {
			if (mTileOverlayLoaded) {
				hideProgressBar();
			}
			mSpotOnsiteAnimationLoaded = true;

			if (!isAdded() || getActivity()==null) {
				return;
			}
			if (UniversalMapFragment.refreshAds) {
				refreshAds();
			}

			if (!isCleared) {
				clearMap(false);
				isCleared = true;
			}

			updateOnsiteTask = new UpdateOnsiteTask(getActivity(), UniversalMapFragment.this.imageManager,
					activeObservations, clusterManager, onsiteReportsListener);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				updateOnsiteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				updateOnsiteTask.execute((Void[]) null);
			}

		}

		@Override
		public void onOnsiteReportLoaded(OnsiteReportGet spi) {
			// Reclusters after a report has been added.
			insteadOfZoom();
			mSpotOnsiteAnimationLoaded = true;
		}
	};

	/**
	 * Whole hours from d1 to d2, truncated toward zero: 7 h 59 min gives 7, and the result is
	 * negative when d2 is earlier.
	 */
	private static int hoursBetween(Date d1, Date d2)
	{
		return (int) ((d2.getTime() - d1.getTime()) / 3600000);
	}

	/**
	 * Static, so code without a fragment reference can move the date label. A key at or past the
	 * size of dateValues is ignored.
	 */
	public static void updateDateTextViewExternal(int newKey) {

		if (dateValues.size() <= newKey) {
			return;
		}

		currentDateValue = dateValues.get(newKey);
		mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
	}

	public static void updateSeekBarExternal(final int position) {
		mSeekBar.setProgress(position);
	}

	/**
	 * Builds a fresh no-results dialog each time. Its flag is saved and restored across recreation
	 * through isInfoLoadedDialog.
	 */
	private void showInfoLoadedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("We couldn't find any wind information near where you searched.  Try entering a City, Zip, Postal Code, Lat/Lon, or Beach name.")
				.setTitle("No Results")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		mInfoLoadedDialog = builder.create();
		mInfoLoadedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isInfoLoadedDialog = false;
			}
		});
		mInfoLoadedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isInfoLoadedDialog = false;
			}
		});
		mInfoLoadedDialog.show();
		isInfoLoadedDialog = true;
	}

    /**
     * Two disk cache tasks run independently on the thread pool. The first clears the cache once
     * the installed versionCode is higher than the stored one; the second builds imageManager and
     * reloads if results arrived before it existed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the disk image cache once after an app update
        InitDiskCacheTask initDiskCacheTask = new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache diskCache) {
                if (getActivity() != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    int storedVersion = sp.getInt("storedVersion", 1);
                    // A failed version lookup keeps 1, which never exceeds the stored default, so
                    // nothing is cleared.
                    int appVersion = 1;
                    try {
                        PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0);
                        appVersion = pInfo.versionCode;
                    } catch (Exception e) {
                    }
                    if (storedVersion < appVersion) {
                        diskCache.clearCache();
                        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        sp.edit().putInt("storedVersion", appVersion).commit();
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initDiskCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        } else {
            initDiskCacheTask.execute(getActivity());
        }

        initDiskCacheTask = new InitDiskCacheTask(getActivity()) {
            @Override
            protected void onPostExecute(DiskLruImageCache diskLruImageCache) {
                imageManager = new ImageManager(diskLruImageCache, getActivity());
                imageManagerInitialized = true;
                if (shouldLoadData) refreshLastSearch();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            initDiskCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
        } else {
            initDiskCacheTask.execute(getActivity());
        }
    }

    /**
     * Restores the selected spot before onCreateView refills the preview with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            lastSelectedSpot = savedInstanceState.getParcelable(BUNDLE_LAST_SELECTED_SPOT);
    }

    /**
     * Dialog flags, the text typed into open dialogs, the settings object and the selected spot
     * survive recreation; onCreate and onCreateView read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isInfoLoadedDialog", isInfoLoadedDialog);
        savedInstanceState.putBoolean("isSearchDialog", isSearchDialog);
        savedInstanceState.putBoolean("isSaveMapDialog", isSaveMapDialog);
        savedInstanceState.putBoolean("isOutside", isOutside);

        if (isSearchDialog && mSearchView != null) {
            savedInstanceState.putString("mActionbarText", mSearchView.getText().toString());
        }
        savedInstanceState.putSerializable("mSettings", mSettings);
        if (isSaveMapDialog && mSaveMapViewTxt != null) {
            savedInstanceState.putString("mSaveMapViewTxt", mSaveMapViewTxt.getText().toString());
        }
        savedInstanceState.putParcelable(BUNDLE_LAST_SELECTED_SPOT, lastSelectedSpot);
        super.onSaveInstanceState(savedInstanceState);

    }

    // Overriding this method allows us to inject our own view hierarchy
    // into the outer layout supplied by the container activity.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the screen. It adds the map fragment, restores saved state, wires the forecast
        // time buttons, the radar controls and the legend, then starts the SST date request and
        // polls for the map.
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());

        // Used by getProvidersLocation and the report flows to read last known locations.
        mlocManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference that instance() and setMode write decides the mode here, and it overrides
        // the static field.
        mode = prefs.getInt("observation_map_mode", MODE_OBSERVATION);

        // Inflate our UI from its XML layout description.
        final View rootView = inflater.inflate(R.layout.observation_fragment,
                container, false);

        actionBarHolder.headerLogo.setVisibility(View.GONE);
        actionBarHolder.headerIcon.setVisibility(View.GONE);

        // Do work to populate the UI components.
        mSearchView = (EditText) inflater.inflate(R.layout.search_dialog,null);

        // Standalone views for the search and save map dialogs, which take them as their content.
        mSaveMapLayout = (RelativeLayout) inflater.inflate(R.layout.save_map_dialog,null);
        mSaveMapViewTxt = (EditText) mSaveMapLayout.findViewById(R.id.save_map_txt);

        // Restores the dialog state and settings saved in onSaveInstanceState.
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

        // Fullscreen only when not in landscape.
        if(!Util.isLandscape(getActivity())){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The radar tile folder is emptied each time the view is created.
        File tileFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "osmdroid/tiles/RADAR");

        Util.deleteRecursive(tileFile);

        map_overlay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay","none");

        // The Messenger lets AutoUpdateService send messages to autoRefreshHandler, which reloads
        // the map.
        autoRefreshIntent = new Intent(getActivity(), AutoUpdateService.class);
        autoRefreshIntent.putExtra(AutoUpdateService.EXTRA_MESSENGER, new Messenger(autoRefreshHandler));

        emptyFavoritesView = rootView.findViewById(R.id.emptyListView);

        fixBackgroundRepeat(emptyFavoritesView);

        customAnimationView = (CustomAnimationView) rootView.findViewById(R.id.anim_view);
        // imageManager can still be null here; DownloadFiles sets it again before loading frames.
        customAnimationView.setImageManager(imageManager);
        customAnimationView.setVisibility(View.GONE);

        // A saved map's camera is written to the last_* preferences, so the restore below opens
        // it.
        if(sLoadSavedMap){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPref.edit().putFloat(LAST_LATITUDE, (float) sSavedMap.getLat())
                    .putFloat(LAST_LONGITUDE, (float) sSavedMap.getLon()).putFloat(LAST_ZOOM, sSavedMap.getZoom()).commit();
        }

        /**
         * Restore preferences that were stored
         */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With nothing stored, the defaults give latitude 0, longitude 0 and zoom 0.
        double lat = settings.getFloat(LAST_LATITUDE, 0);
        double lng = settings.getFloat(LAST_LONGITUDE, 0);
        float bear = settings.getFloat(LAST_BEARING, 0);
        float tilt = settings.getFloat(LAST_TILT, 0);
        float zoom = settings.getFloat(LAST_ZOOM, 0);

        LatLng latlng = new LatLng(lat, lng);
        final GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.camera(new CameraPosition(latlng, zoom, tilt, bear));

        String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("map_type", "satellite");

        Log.d("map_type", ""+mapType);
        // A map_type matching none of the three strings leaves the map's default type.
        if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_satellite))){
            mapOptions.mapType(GoogleMap.MAP_TYPE_SATELLITE);
        }else if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_map))) {
            mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL);
        }else if(mapType.equalsIgnoreCase(getString(R.string.settings_map_type_terrain))){
            mapOptions.mapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
        // The new map fragment replaces any map fragment already in the container, and getMapAsync
        // later delivers the map to onMapReady.
        mapFragment = SupportMapFragment.newInstance(mapOptions);

        Log.d("", "MultiFlipperMap in Universal  mapView = v.findViewById(R.id.MultiFlipperMap);");

        rootView.findViewById(R.id.MultiFlipperMap);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.MultiFlipperMap);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        if(fragment != null)
        {
            ft.remove(fragment);
        }

        Log.d("", "MultiFlipperMap in Universal  ft.add(R.id.MultiFlipperMap, mapFragment)");

        ft.add(R.id.MultiFlipperMap, mapFragment).commit();

        mapFragment.getMapAsync(this);


        // Returns at once while mMap is still null.
        updateMapType();

        // When Play services are missing or outdated, their error dialog shows; cancelling it
        // finishes the activity.
        if (mMap == null) {
            // Check if we were successful in obtaining the map.
            int status = GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(getActivity());

            if (status != ConnectionResult.SUCCESS) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
                        getActivity(), 100);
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

        // Settings are built when none were restored, or rebuilt when sLoadNewSettings asks.
        if (sLoadNewSettings || mSettings == null) {
            initSettings(getMode());
        }

        layout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        mBannerView = (AdManagerAdView) rootView.findViewById(R.id.Advertisement);
        mAdsView = (WebView) rootView.findViewById(R.id.PartnerAds);

        // A "show_ads" value other than "1" hides the ad area.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                .getString("show_ads","1").equalsIgnoreCase("1")) {
            layout.setVisibility(View.GONE);
        }else{
            layout.setVisibility(View.VISIBLE);
            mAdsView.setVisibility(View.VISIBLE);

            requestBanner();
        }

        mapWrapperLayout = rootView.findViewById(R.id.map_relative_layout);

        // Synchronized because GetForecastMapTask fills these lists on a worker thread while the
        // UI reads them.
        modelNames = Collections.synchronizedList(new LinkedList());
        modelIds = Collections.synchronizedList(new LinkedList());
        validModelTimeSteps = Collections.synchronizedList(new LinkedList());
        validModelTimeStepLabels = Collections.synchronizedList(new LinkedList());
        validModelMetaLabels = Collections.synchronizedList(new LinkedList());

        selectedModelName = "";
        selectedModelId = "";
        activeModelTimeStep = "";


        // Forecast mode starts with the model lists kept in the settings.
        if(mode == MODE_FORECAST){
            if(mSettings != null && mSettings.getForecastIds() != null && mSettings.getForecastModel() != null) {
                modelIds = mSettings.getForecastIds();
                modelNames = mSettings.getForecastModel();
            }


        }

        markerView = rootView.findViewById(R.id.view_spot);

        RelativeLayout cellWrapper = (RelativeLayout) rootView.findViewById(R.id.cell_wrapper);
        // Tapping the preview opens the detail screen for the selected spot; its result goes to
        // the host activity.
        cellWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastSelectedSpot != null) {
                    Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
                    intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, lastSelectedSpot);
                    intent.putExtra(SpotDetailActivity.KEY_PAGE, 0);
                    getActivity().startActivityForResult(intent, VIEW_SPOT_REQUEST);
                }
            }
        });

        // After recreation with a selected spot, the preview is shown and filled.
        if (savedInstanceState != null && lastSelectedSpot != null) {
            markerView.setVisibility(View.VISIBLE);
            new SpotAdapter(getActivity(), R.layout.spot_list_item, lastSelectedSpot).fillView(markerView);
        }

        btnBack = (ImageButton) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and forward step one index from the current label. setTimeModel ignores
                // indices outside the lists, so back at the first step changes nothing.
                setTimeModel(validModelTimeStepLabels.indexOf(btnTime.getText()) - 1);
            }
        });

        btnForward = (ImageButton) rootView.findViewById(R.id.btnForward);
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTimeModel(validModelTimeStepLabels.indexOf(btnTime.getText()) + 1);
            }
        });

        btnTime = (Button) rootView.findViewById(R.id.btnTimeStep);
        modelTimestamp = (TextView) rootView.findViewById(R.id.model_timestamp);

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("forecastMap", "time");
                // Lists every time step label; the chosen one is mapped back to its index by
                // label.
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
            selectedModelName = DEFAULT_MODEL;
        }

        // The step lists were just created empty, so the button shows Loading... until
        // GetForecastMapTask fills them.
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

        if (isAdded() && getActivity() != null) {
            try {
                // Lets BitmapDescriptorFactory and other map classes be used before the map is
                // ready.
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Static value kept across instances; it is set only while still missing.
        if(currentDateValue == null){
            currentDateValue = Utils.getCurrentRadarTimeValue();
        }

        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause_button);
        refreshButton = (ImageButton) rootView.findViewById(R.id.refresh_button);

        // Refresh stops any animation and returns to the newest frame: radar jumps to its last
        // date, the per-frame overlays go, the static overlay is made fully visible again,
        // stopRadarSst reloads the radar dates, and satellite gets its tile back.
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

                if (mSettings.isRadar() && !dateValues.isEmpty()){
                    // With radar dates, the view jumps to the newest date, and the seek bar is set
                    // to 24 below to match.
                    currentDateValue = dateValues.get(dateValues.size() - 1);
                    mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
                }

                // A pending radar slider pick does not block the teardown below.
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
                // Play starts only when nothing plays or loads. Loaded frames resume; otherwise
                // onMapMoved builds frames for the current camera. isNotMoved is set first so the
                // download handler knows the view has not moved.
                if(customAnimationView.isPlaying() == false && isLoading == false){
                    if(Util.isNetworkConnected(getActivity()) == false){
                        Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    customAnimationView.setVisibility(View.VISIBLE);

                    playPauseButton.setImageResource(R.drawable.pause);

                    isNotMoved = true;

                    if (customAnimationView.isAnimationLoaded()) {
                        customAnimationView.resumeAnimation();
                    } else {
                        customAnimationView.clearAnimationFrameMemory();
                        mSeekBar.setProgress(24);
                        mSeekBar.setSecondaryProgress(24);
                        onMapMoved(mMap.getCameraPosition());
                    }
                }else{
                    // Pause clears the radar loading flag, stops the frame loop and shows the
                    // current frame's time.
                    if(isNotMoved){
                        hideProgressBar();
                    }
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


        mDateTextView = (TextView) rootView.findViewById(R.id.dateLabel);



        // The label shows the current frame's time, or Loading... until a time exists.
        if (customAnimationView.isPlaying() == false) {
            if(currentDateValue != null) {
                mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
            } else {
                mDateTextView.setText("Loading...");
            }
        } else {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(currentDateValue));
        }
        // Created once per process and shared by every instance.
        if (dateStrings == null)
            dateStrings = new ArrayList<String>();
        if (dateValues == null)
            dateValues = new ArrayList<Date>();





        mSeekBar = (SeekBar) rootView.findViewById(R.id.seek);



        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.slider);

        mSeekBar.setThumb(drawable);
        // 24 is the position of the newest frame.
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

                // A satellite scrub that is out of range snaps back to the position where the drag
                // began.
                originalProgress = seekBar.getProgress();

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags act; setProgress calls from the loop and the controls return
                // here.
                if(!fromUser)
                    return;

                if (mSettings.isRadar()){
                    // Each radar frame has its own overlay. The frame the loop shows at this
                    // position (frame progress - 1, the newest at 24) is made fully visible
                    // (transparency 0) and every other frame hidden (transparency 1). The start
                    // snaps to 24 and shows the newest frame; any other position with no overlay
                    // snaps back to 24.
                    if (progress == 0)
                        seekBar.setProgress(progress = 24);
                    // With 24 overlays and progress 10, index 9 becomes visible and its time
                    // becomes currentDateValue, the other 23 are hidden, and the loop stops.
                    if(radarOverlayArray != null && radarOverlayArray.length >= progress) {
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(progress - 1)));
                        currentDateValue = dateValues.get(progress - 1); // as the satellite scrub keeps it
                        for (int i = 0; i < radarOverlayArray.length; i++) {

                            if (i == progress - 1) {
                                radarOverlayArray[i].setTransparency(0);
                            } else {
                                radarOverlayArray[i].setTransparency(1);
                            }
                        }

                        radarHandler.removeMessages(0);
                        isNotMoved = false;
                        playPauseButton.setImageResource(R.drawable.play);
                        mSeekBar.setSecondaryProgress(progress);
                        // Marks the pick as loading; refresh, pause and camera moves clear it for
                        // radar.
                        isLoading = true;
                    }else{
                        seekBar.setProgress(24);
                    }
                } else {
                    // Satellite uses downloaded frames: a scrub within dateStrings jumps the
                    // animation view to that frame and its time.
                    if(customAnimationView != null && customAnimationView.isAnimationLoaded() && progress < dateStrings.size()) {
                        customAnimationView.skipToFrame(progress);
                        mDateTextView.setText(dateStrings.get(progress));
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
        // Closing the legend is kept in the settings and in "show_top_legend", which
        // getNewSettings reads.
        closeLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlLegend.setVisibility(View.GONE);
                mSettings.setLegend(false);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", false).apply();
            }
        });

        // Outside forecast mode this reads mSettings, built above.
        legendPages = getLegendPages();

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager_legend);
        legendAdapter = new LegendAdapter(legendPages);
        viewPager.setAdapter(legendAdapter);


        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // The tabs act as page dots for the legend pager.
        tabLayout.setupWithViewPager(viewPager, true);

        lastSelectedMarker = null;

        upgradeLayout = (RelativeLayout) rootView.findViewById(R.id.upsellStationLayout);
        upgradeLayout.setVisibility(View.GONE);
        upgradeButton = (Button) rootView.findViewById(R.id.stationUpsellButton);
        upgradeButtonText = (TextView) rootView.findViewById(R.id.upsellButtonText);

        // Underlines the upsell button and its text.
        upgradeButton.setPaintFlags(upgradeButton.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );
        upgradeButtonText.setPaintFlags(upgradeButtonText.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG );

        // Shows the upsell row when the stored feature list restricts the user.
        checkFeatures();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Loads the SST date the tile providers use.
        new GetSSTDate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        // Polls every second until onMapReady has delivered the map, then sets it up.
        setupMapDelayed(1000);

        return rootView;
    }

    /**
     * Loads the radar timestamps, then replaces the frame state. It clears the lists and the old
     * per-frame overlays, parses each timestamp as UTC (unparseable ones are skipped), and adds a
     * static radar overlay whose provider reads currentDateValue.
     */
    private void refreshRadar() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(apiBase() + getString(R.string.radar_url))
                // Answers are read on the main thread, as Retrofit itself does on a device.
                .callbackExecutor(new Handler(android.os.Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        
        RadarDatesService service = retrofit.create(RadarDatesService.class);
        Call<RadarDates> call = service.getLatestRadarDate(getResources().getString(R.string.radar_api_key),
                                                           "SeamlessHSR");
        call.enqueue(new Callback<RadarDates>() {
            @Override
            public void onResponse(Call<RadarDates> call, Response<RadarDates> response) {
                RadarDates radarDates = response.body();
                
                if(radarDates != null) {
                    tileOverlays.clear();
                    dateStrings.clear();
                    dateValues.clear();
                    
                    if (radarOverlayArray != null && radarOverlayArray.length > 0) {
                        for (int i = 0; i < radarOverlayArray.length; i++) {
                            radarOverlayArray[i].remove();
                        }
                    }
                    radarOverlayArray = null;
                    
                    // dateStrings takes the server's list as it is, so it can hold more entries
                    // than the trimmed dateValues.
                    dateStrings = radarDates.getTimestamps();
                    
                    TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    fDate.setTimeZone(timeZone);
                    
                    for (int i = 0; i < dateStrings.size(); i++){
                        String date = dateStrings.get(i);
                        try {
                            Date parsed = fDate.parse(date);
                            dateValues.add(parsed);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // The last parsed timestamp becomes the frame the tile provider draws. It is
                    // taken before any trimming, so it is always the newest entry. With none, the
                    // current date stays.
                    if (!dateValues.isEmpty())
                        currentDateValue = dateValues.get(dateValues.size() - 1);
                    
                    // More than 25 dates keep only the last 24: 30 dates keep indices 6 to 29,
                    // while exactly 25 are all kept.
                    if (dateValues.size() > 25) {
                        dateValues = new ArrayList<Date>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
                    }
                    
                    // mode 5 = radar
                    if (customTileProvider == null) {
                        // The provider's date is the static field, so later changes to
                        // currentDateValue apply to tiles requested afterwards.
                        customTileProvider = new CustomTileProvider(MODE_RADAR, currentDateValue) {
    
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
                    } else {
                        // A reused provider switches to radar; its old overlay leaves the list
                        // here and the map below.
                        customTileProvider.setMode(MODE_RADAR);
                        tileOverlays.remove(customTileOverlay);
                    }
                    
                    if (customTileOverlay != null) {
                        customTileOverlay.remove();
                    }
                    
                    customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                    // Fully visible.
                    customTileOverlay.setTransparency(0.0f);
                    tileOverlays.add(customTileOverlay);
                    
                    // The slider and label move to the newest frame.
                    mSeekBar.setSecondaryProgress(24);
                    mSeekBar.setProgress(24);
                    
                    if (mDateTextView != null && !dateValues.isEmpty()) {
                        mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
                    }
                }
               
            }
            
            @Override
            public void onFailure(Call<RadarDates> call, Throwable t) {
                
            }
        });
    }
    
    /**
     * Fetches the selected spot again; the answer goes through spotLoadingListener, which redraws
     * the markers and the preview.
     */
    private void autoRefresh() {
        RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), spotLoadingListener);
    }
    
    /**
     * Adds the static overlay for the current layer. Radar outside satellite mode reloads its
     * dates through refreshRadar; everything else gets a satellite provider that replaces the
     * previous overlay.
     */
    private void setRadarSstTile() {
        
        if (mMap == null) {
            return;
        }
        
        // The label first shows the newest known frame.
        if (mDateTextView != null && !dateValues.isEmpty()) {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
        }
        if (Util.isNetworkConnected(getActivity())) {
            // mode 6 = satellite
            if (mSettings.isRadar() && mode != MODE_SATELLITE) {
                refreshRadar();
            } else {
                if (customTileProvider == null) {
                    customTileProvider = new CustomTileProvider(MODE_SATELLITE, currentDateValue) {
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
                } else {
                    customTileProvider.setMode(MODE_SATELLITE);
                    tileOverlays.remove(customTileOverlay);
                }
                
                if (customTileOverlay != null) {
                    customTileOverlay.remove();
                }
                
                customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                tileOverlays.add(customTileOverlay);
            }
        } else {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Selects time step index time. The meta label, step label and step value change only for
     * indices inside their lists; the chosen step goes into the settings, and a new forecast image
     * is requested.
     */
    private void setTimeModel(int time) {
        String activeModelTime = "";

        if (time >= 0 && time < validModelMetaLabels.size()) {
            activeModelTime = validModelMetaLabels.get(time);
            modelTimestamp.setText(activeModelTime);
        }

        if (time >= 0 && time < validModelTimeStepLabels.size()) {
            activeModelTime = validModelTimeStepLabels.get(time);
            btnTime.setText(activeModelTime);
            btnTime.setSelected(true);
            
            Log.d("index", "" + time);
            Log.d("index", "validModelTimeSteps="+validModelTimeSteps.size() );
            if (validModelTimeSteps != null && validModelTimeSteps.size() > 0) {

                // If the label list is longer than the step list, the last step is used.
                if (time < validModelTimeSteps.size()) {
                    activeModelTimeStep = validModelTimeSteps.get(time);
                } else if (validModelTimeSteps.size() > 0) {
                    activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
                }
            }

            mSettings.setActiveModelTimeStep(activeModelTimeStep);
            if (getFMTask != null) {
                getFMTask.cancel(true);
            }
            
            forceFMRefresh();
        }
        
        checkTimeModeIndex(time);
    }
    
    /**
     * Dims forward at the last label and back at the first. With five labels, index 4 dims forward
     * and index 0 dims back; indices outside the list change nothing.
     */
    private void checkTimeModeIndex(int time) {
        int timeBack = time - 1; 
        int timeForward = time + 1;
        if (time >= 0 && time < validModelTimeStepLabels.size()) {
            if (timeForward < validModelTimeStepLabels.size()) {
                btnForward.setBackgroundResource(R.drawable.indicator);
            } else {
                btnForward.setBackgroundResource(R.drawable.indicator_black);
            }
                
            if (timeBack < 0) {
                btnBack.setBackgroundResource(R.drawable.indicatorr_black);
            } else if (timeBack < validModelTimeStepLabels.size()) { 
                btnBack.setBackgroundResource(R.drawable.indicatorr);
            }
        }
    }
    
    /**
     * Sets up the shared action bar: search and settings shown; report, location and star hidden.
     * The click handlers are set again on every call, so they refer to this fragment.
     */
    private void prepareActionBar() {
        if (actionBarHolder==null) {
            return;
        }
        actionBarHolder.title.setVisibility(View.GONE);
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
        actionBarHolder.progressBar.setVisibility(View.INVISIBLE);

        SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mapPreferences.getInt("observation_map_mode", MODE_OBSERVATION);

        if (mSettings != null && !mSettings.isWeatherStation() && !mSettings.isNowcastSpots() && !mSettings.isOnsiteReports()) {
            actionBarHolder.refresh.setVisibility(View.GONE);
        } else {
            actionBarHolder.refresh.setVisibility(View.GONE);
        }

        actionBarHolder.btnSearch.setVisibility(View.VISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.btnStar.setVisibility(View.GONE);
        actionBarHolder.btnReport.setVisibility(View.GONE);
        actionBarHolder.btnSettings.setVisibility(View.VISIBLE);
        actionBarHolder.btnSearch.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if (mSearchDialog == null) {
                    showSearchDialog();
                } else if (!mSearchDialog.isShowing()) {
                    showSearchDialog();
                }
            }
        });
        
        // Report uses the my-location fix if that layer is on, otherwise the last known location
        // after a permission check. -1000 for both coordinates means unknown and shows a toast
        // instead.
        actionBarHolder.btnReport.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }
                mLocation = null;
                if (mMap.isMyLocationEnabled()) {
                    mLocation = mMap.getMyLocation();
                }
                if (mLocation != null) {
                    double latitude = mLocation.getLatitude();
                    double longitude = mLocation.getLongitude();
                    startOnsiteReportActivity(latitude, longitude);
                } else {
                    if (mlocManager != null) {
                        requestPermission(new PermissionResultListener() {
                            @Override
                            public void onPermissionAllowed() {
                                Location location = getProvidersLocation();
                                if (location == null) {
                                    startOnsiteReportActivity(-1000.00, -1000.00);
                                } else {
                                    startOnsiteReportActivity(location.getLatitude(), location.getLongitude());
                                }
                            }

                            @Override
                            public void onPermissionDenied() {
                                startOnsiteReportActivity(-1000.00, -1000.00);
                            }
                        }, Manifest.permission.ACCESS_FINE_LOCATION);
                    } else {
                        startOnsiteReportActivity(-1000.00, -1000.00);
                    }
                }
            
            }
        });
        
        actionBarHolder.btnStar.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                showSaveMapDialog(false);
            }
        });

        // The settings result returns to the host activity under ADD_SETTINGS_REQUEST.
        actionBarHolder.btnSettings.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                MapSettingsActivity.startForResult(getActivity(), mSettings, ADD_SETTINGS_REQUEST);
            }
        });
        
        // Keeps the progress bar while a spot or onsite request is pending.
        if ( ! mSpotOnsiteAnimationLoaded) {
            showProgressBar();
        }
    }

    // -1000.00 for both coordinates marks an unknown location
    private void startOnsiteReportActivity(double latitude, double longitude) {
        // The sentinel must match in both coordinates; any other pair opens the report screen.
        if (latitude == -1000.00 && longitude == -1000.00) {
            Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
        } else {
            OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, ADD_REPORT_REQUEST);
        }
    }
    
    /**
     * Moves to the location at zoom 8 only when the my-location layer is on and has a fix;
     * otherwise asks for permission and uses the last known location.
     */
    private void moveToMyLocation(Location location) {
        if (mMap == null) {
            return;
        }
        if (!mMap.isMyLocationEnabled()) {
            requestPermissionAndMoveCamera();
            return;
        }
        if (mMap.getMyLocation() == null) {
            requestPermissionAndMoveCamera();
            return;
        }
        if (location == null) return;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
    }
    
    private void requestPermissionAndMoveCamera() {
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                Location location = getProvidersLocation();
                if (location != null) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 8));
                }
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(getContext(), R.string.location_denied, Toast.LENGTH_SHORT).show();
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);
    }
    
    /**
     * Last known location from GPS, then network, then passive. Returns null without fine location
     * permission or a location manager.
     */
    private Location getProvidersLocation() {
        Log.e("log_tag", "mlocManager=" + (mlocManager==null ? "null" : "not null"));
        if (mlocManager != null) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Location location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Log.e("log_tag", "in getProvidersLocation LocationManager.GPS_PROVIDER=" + (location == null ? "null" : "not null"));
            if (location == null) {
                location = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                Log.e("log_tag", "in getProvidersLocation LocationManager.NETWORK_PROVIDER=" + (location == null ? "null" : "not null"));
                if (location == null) {
                    location = mlocManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    Log.e("log_tag", "in getProvidersLocation LocationManager.PASSIVE_PROVIDER=" + (location == null ? "null" : "not null"));
                }
            }
            return location;
        } else {
            return null;
        }
    }
    
    /**
     * Action bar title for favorites: the active profile's name, shown as "<username>'s Favorites"
     * when it equals the favorites string and the user is signed in. No profiles give the plain
     * favorites title and an ad refresh.
     */
    private void updateTitle() {
        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        if (getActivity() != null && Util.isNetworkConnected(getActivity())) {
            com.braravio.library.request.RequestManager.getInstance().getProfiles(getActivity(),
                    WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(),
                    new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (!isAdded()) {
                        return;
                    }
                    Profiles profiles = (Profiles) msg.obj;

                    List<Profile> list = profiles.getProfiles();

                    if (list == null || list.isEmpty()) {
                        actionBarHolder.title.setText(R.string.favorites);
                        if (refreshAds) {
                            refreshAds();
                        }
                        return;
                    }

                    for (Profile profile : list) {
                        if (profileId == profile.getProfileID()) {
                            if (TextUtils.equals(profile.getName(), getString(R.string.favorites)) && RequestManager.getInstance(getActivity()).isSignedIn()) {
                                User user = RequestManager.getInstance(getActivity()).getUser();
                                actionBarHolder.title.setText(user.getUsername() + "'s Favorites");
                            } else {
                                actionBarHolder.title.setText(profile.getName());
                            }
                            break;
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the onsite report window. Indices 0, 1 and 2 stand for 72, 48 and 24 hours, matching
     * the offsets saveMap writes; a choice is stored and reloads the map.
     */
    private void selectOnsiteReportsDuration() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int selectItem = pref.getInt("onsite_reports_duration", 0);
        new AlertDialog.Builder(
                getActivity())
                .setTitle(R.string.duration)
                .setSingleChoiceItems(
                        new CharSequence[] {
                                getString(R.string.last_72_hours),
                                getString(R.string.last_48_hours),
                                getString(R.string.last_24_hours)
                        },
                        selectItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pref.edit().putInt("onsite_reports_duration", which).commit();
                                dialog.dismiss();
                                refreshLastSearch();
                            }
                        }).show();
    }
    
    /**
     * Mode label for analytics; favorites and unknown modes give "".
     */
    private String getModeString() {
        if (mode == MODE_OBSERVATION) {
            return "Wind_Observation";
        } else if (mode == MODE_ONSITE_REPORTS) {
            return "Onsite_Reports";
        } else if (mode == MODE_FORECAST) {
            return "Forecast";
        } else if (mode == MODE_NOWCAST) {
            return "Nowcast";
        } else if (mode == MODE_RADAR) {
            return "Radar";
        } else if (mode == MODE_SATELLITE) {
            return "Satellite";
        } else if (mode == MODE_SEA_SURFACE) {
            return "Sea_Surface";
        } else {
            return "";
        }
    }

    /**
     * Outside forecast mode the auto update service starts; a start the platform refuses is only
     * logged.
     */
    @Override
    public void onStart() {
        super.onStart();

        // mode 2 = forecast
        if (mode != MODE_FORECAST && isAdded()) {
            try {
                getActivity().startService(autoRefreshIntent);
            } catch (SecurityException e) {
                Log.d("WAService", "Service start not allowed right now");
                Log.w("WAService", e.getMessage());
            } catch(IllegalStateException ise) {
                Log.d("WAService", "Service start not allowed right now");
                Log.w("WAService", ise.getMessage());
            }
        }

        if (getActivity() != null) {
            if ("true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds())) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                String showAds = sharedPreferences.getString("show_ads", "1");
                if (showAds.equalsIgnoreCase("1")) {

                }
            }
        }
    }

    /**
     * Callbacks are cleared first, so each resume runs one refresh loop; then the action bar, map
     * view and legend are set up.
     */
    @Override
    public void onResume() {
        super.onResume();

        handler.removeCallbacksAndMessages(null);

        prepareActionBar();
        prepareMapView();

        if (isAdded() && getContext() != null) {
            AnalyticsHelper.getInstance().logScreenView("Map", getContext());
        }

        Log.d("CalvaRix", "onResume");

        // Errors during legend setup, such as missing settings, are ignored.
        try {
            if (mSettings.isLegend()) {
                if (mSettings.isNowcastSpots() || mSettings.isWeatherStation()
                        || mSettings.isSst() || mSettings.isRadar() || mode == MODE_FORECAST) {
                    rlLegend.setVisibility(View.VISIBLE);
                    refreshLegend();
                }

            } else {
                rlLegend.setVisibility(View.GONE);
            }
        } catch (Exception cause){}

        // Periodically refresh the selected spot
        handler.postDelayed(new Runnable() {
            // Reposts itself every delay ms and refreshes only while a spot is selected.
            public void run() {
                if (lastSelectedSpot != null) {
                    autoRefresh();
                }

                handler.postDelayed(this, delay);
            }

        }, delay);

        if (isAdded() && getActivity() != null && getContext() != null) {
            PreferenceManager.getDefaultSharedPreferences(
                    getActivity()).getString("map_type", "satellite");

            AnalyticsHelper.getInstance().logMapEvent("Map", getModeString(), requireContext());
        }
    }

    /**
     * Saves the camera so the next onCreateView starts there.
     */
    @Override
    public void onPause() {
        if (mMap != null) {
            CameraPosition cameraPosition = mMap.getCameraPosition();

            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putFloat(LAST_LATITUDE, (float) cameraPosition.target.latitude)
                    .putFloat(LAST_LONGITUDE, (float) cameraPosition.target.longitude)
                    .putFloat(LAST_ZOOM, cameraPosition.zoom)
                    .putFloat(LAST_TILT, cameraPosition.tilt)
                    .putFloat(LAST_BEARING, cameraPosition.bearing)
                    .commit();
        }


        super.onPause();
    }

    /**
     * Retries after the same delay until the map exists, with no limit; then settings are ensured
     * and the map is set up.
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

    /**
     * Removing through the iterator keeps the walk valid while the list empties.
     */
    private void clearOverlays() {
        for (Iterator<TileOverlay> i = tileOverlays.iterator(); i.hasNext(); ) {
            TileOverlay item = i.next();
            item.remove();
            i.remove();
        }
    }

    /**
     * Clears the managed overlays, then, for signed-in users with a network, adds nautical tiles
     * when "map_overlay" is nautical and an SST layer when the overlay preference or the settings
     * ask for it.
     */
    private void updateMapTiles() {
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

            if (overlayMode.equalsIgnoreCase("sst") || mSettings != null && mSettings.isSst()) {

                if (customTileProviderSst == null) {
                    customTileProviderSst = new CustomTileProvider(MODE_SEA_SURFACE, currentDateValue) {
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
                    // SST tile loading drives the progress bar.
                    customTileProviderSst.setListener(new ILoadTile() {
                        @Override
                        public void onStarted() {
                            showProgressBar();
                            mTileOverlayLoaded = false;
                        }

                        @Override
                        public void onFinished() {
                            // The progress bar hides only once the spot animation has also
                            // finished. mTileOverlayLoaded lets that other path make the same
                            // check.
                            if (mSpotOnsiteAnimationLoaded) {
                                hideProgressBar();
                            }
                            mTileOverlayLoaded = true;
                        }
                    });
                } else {
                    customTileProviderSst.setMode(MODE_SEA_SURFACE);
                }

                tileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(customTileProviderSst)));
            }

        }
    }

    /**
     * Stops downloads and the loop, puts the label and slider back on the newest frame and removes
     * the static overlay. For radar outside satellite mode it reloads the dates, which adds the
     * overlay again.
     */
    private void stopRadarSst() {
        isNotMoved = false;

        if (fileDownloadTask != null) {
            fileDownloadTask.cancel(true);
            fileDownloadTask = null;
        }

        if (downloadFiles != null)
            downloadFiles.cancel();

        radarHandler.removeMessages(0);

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

        if (mSettings != null && mSettings.isRadar() && mode != MODE_SATELLITE)
            refreshRadar();
    }

    /**
     * Linear search of the shown spots by id; null if none matches.
     */
    public Spot getSpotFromListById(int id) {
        for (Spot s : spotList) {
            if (s.getSpotId() == id) {
                return s;
            }
        }
        return null;
    }

    /** Scheme and host of the API address setting. */
    public static String apiBase() {
        return UrlBuilder.getBaseAddress(CalvaRixApplication.getInstance());
    }

    /**
     * UrlTileProvider whose address depends on map_overlay. For nautical, zoom 5, x 3 and y 7 give
     * the segments 3/7/3. An unknown name gives null, so no tile is drawn there. Fade-in is off.
     */
    private TileOverlayOptions getTileOverlay(final String map_overlay, int _size) {
        TileOverlayOptions tileOverlay = new TileOverlayOptions();
        tileOverlay.tileProvider(new UrlTileProvider(_size, _size) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String url = null;
                if (map_overlay.equalsIgnoreCase("nautical")) {
                    url = String.format(NAUTICAL_URL,
                            (zoom - 2), y, x);
                } else if (map_overlay.equalsIgnoreCase("radar")) {
                    url = String.format(apiBase() + "/tiles/SeamlessHSR/%s/%d/%d/%d.png?api_key=%s",
                            Utils.getFormattedRadarTimeString(currentDateValue), zoom, x, y, getResources().getString(R.string.radar_api_key));
                } else if (map_overlay.equalsIgnoreCase("sst")) {
                    url = String.format(apiBase() + "/wxengine/rest/sst/getMap?x=%d&y=%d&zoom=%d&date=%s&width=256&height=256",
                            x, y, zoom, sstDate);
                } else if (map_overlay.equalsIgnoreCase("satellite")) {
                    url = String.format(apiBase() + "/wxengine/rest/satellite/getMap?x=%d&y=%d&zoom=%d&wf_apikey=YOUR_API_KEY&product=&width=256&height=256&date=%s",
                            x, y, zoom, Utils.getFormattedRadarTimeString(currentDateValue));
                }

                Log.d("MapTilesUrl", "" + url);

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

    /**
     * Stores the map; setupMapDelayed waits for this.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.mMap = googleMap;
    }

    /**
     * Runs once the map exists: disables rotation and built-in controls and sets the camera,
     * click, marker and info window listeners. Then it reopens dialogs and starts the first load.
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
        // A new cluster manager per setupMap; its renderer draws the onsite reports.
        clusterManager.setRenderer(new OnsiteReportsRenderer(getActivity(), mMap, clusterManager));

        // Taps in forecast mode request model values for the point and fill lastSelectedSpot and
        // the preview; other modes only close the preview.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (UniversalMapFragment.mode == MODE_FORECAST) {
                    int selectedModelIdInt;
                    try {
                        selectedModelIdInt = Integer.parseInt(selectedModelId);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        selectedModelIdInt = -1;
                    }

                    modelDataByLatLonRequest = com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon
                            (getActivity(), WFConfig.apiKey, latLng.latitude, latLng.longitude, selectedModelIdInt, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    List<ModelData> response = (List<ModelData>) msg.obj;
                                    // Index 1 holds the active model.
                                    ModelData modelData = response.get(1);
                                    if (modelData != null && modelData.getModelData() != null && !modelData.getModelData().isEmpty()) {
                                        ArrayList<ModelDataObject> modelDataList = modelData.getModelData();

                                        SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                                        SimpleDateFormat sdfTimestampUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZ");
                                        sdfTimestampUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        try {
                                            // Same time step matching as the info window: parsed
                                            // in the device's zone, written in UTC, and the first
                                            // entry used when none matches.
                                            String model_time_utc = sdfTimestampUtc.format(sdfTimestamp.parse(activeModelTimeStep));
                                            //find modelDataObject by model run time
                                            int i = 0;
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
                                            String modelRunTime = sdfModelName.format(sdfTimestampUtc.parse(modelDataObject.getModel_run_time_utc()));
                                            String hotmaps_info_panel = String.format("%s %s %s", modelData.getModelName(), modelDataObject.getModel_run_name(), modelRunTime);

                                            SimpleDateFormat sdfModelTime = new SimpleDateFormat("E dd MMM h a");
                                            String modelTime = sdfModelTime.format(sdfTimestampUtc.parse(modelDataObject.getModel_time_utc()));
                                            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                                            String speedUnit = preferenceManager.getString("wind_speed_unit", "mph");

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
                // Runs right after the request is sent, so the old preview closes and the answer
                // opens it again.
                setSpotPreviewVisible(false);
            }
        });

        // Markers with a snippet belong to onsite reports and go to the cluster manager's adapter.
        // Forecast markers show their window. Spot markers carry the spot id as their title; they
        // swap icons and fill the preview.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean clusterMode = false;

                if (mMap != null && clusterManager != null) {
                    if (marker.getSnippet() != null && !clusterMode) {                                      //if marker of onsite report - force usage of custom renderer
                        clusterMode = true;
                        setCustomInfoWindowAdapter(clusterMode);
                    }
                }

                if (marker.getSnippet() != null) {
                    return clusterManager.onMarkerClick(marker);    //call renderer click
                } else if (mode == MODE_FORECAST) {
                    marker.showInfoWindow();
                    return true;
                } else {
                    if (lastSelectedMarker != null)
                        lastSelectedMarker.hideInfoWindow();
                    Spot selSpot;
                    try {
                        // Non-numeric titles or unknown ids return false, leaving the map's own
                        // marker handling.
                        selSpot = getSpotFromListById(Integer.parseInt(marker.getTitle()));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // avoid NPE
                    if (selSpot == null) return false;
                    // The previous selection gets its normal icon back before the new marker is
                    // marked.
                    if (lastSelectedSpot != null && lastSelectedMarker != null && lastSelectedMarker.isVisible()) {
                        try {
                            lastSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(lastSelectedSpot.getMarkerImage()));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    lastSelectedSpot = selSpot;
                    lastSelectedMarker = marker;
                    // A spot with direction text is shown at once with a selected icon. Otherwise
                    // it is fetched, and a stored copy fills the preview immediately.
                    if (!TextUtils.isEmpty(selSpot.getWindDirectionTxt()) && !selSpot.getWindDirectionTxt().equalsIgnoreCase("null")) {
                        SpotAdapter spotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, selSpot);
                        spotAdapter.fillView(markerView);
                        MarkerDrawable markerDrawable = new MarkerDrawable();
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerDrawable.getDrawable(getActivity(), selSpot, true).getBitmap()));
                    } else {
                        // A stored spot comes back at once, and the listener is then never called.
                        Spot storedSpot = RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), nowcastLoadingListener);
                        if (storedSpot != null)
                            new SpotAdapter(getActivity(), R.layout.spot_list_item, storedSpot).fillView(markerView);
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
                return true;
            }
        });
        // Opens the station detail for snippet markers whose title is a number; other titles
        // return.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                int selectedId;
                try {
                    selectedId = Integer.parseInt(marker.getTitle());
                } catch (NumberFormatException e) {
                    return;
                }
                if (marker.getSnippet() != null) {
                    Intent intent = new Intent(getActivity(), StationDetailActivity.class);
                    intent.putExtra("_id", selectedId);
                    intent.putExtra("station_mode", mode);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    getActivity().startActivity(intent);
                }
            }
        });

        // Acts on the first location fix only, since the listener removes itself. The camera moves
        // there once, only if no search state was ever stored.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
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
        // Forecast mode gives the wrapper a 30 dp offset, the same value prepareMapView sets.
        if (mode == MODE_FORECAST) {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(30, getActivity()));
        } else {
            mapWrapperLayout.init(mMap, Util.convertDpToPixel(0, getActivity()));
        }

        // Dialogs, map type and the first load need the map, so they come last.
        showDialogs();
        updateMapType();
        refreshLastSearch();
    }

    /**
     * Does nothing when the platform says a rationale should be shown. Otherwise asks, and on
     * grant turns on the my-location layer per "map_location". Marks the check done so
     * prepareMapView does not ask again.
     */
    private void setMapLocation() {
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))
            return;
        requestPermission(new PermissionResultListener() {
            @Override
            public void onPermissionAllowed() {
                SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(getActivity());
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
     * Spot the info window refers to: the forecast point in forecast mode, otherwise the selected
     * spot.
     */
    private Spot currentSpotForInfoWindow() {
        if (mode == MODE_FORECAST) {
            return forecastSpot;
        } else {
            return lastSelectedSpot;
        }
    }

    /**
     * Does nothing when the panel is already in the wanted state. Hiding also restores the
     * selected marker's normal icon, and both slides last 400 ms.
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
        markerView.startAnimation(anim);
    }

    /**
     * Replaces all markers with one forecast dot. updateForecastInfo is set before the window
     * opens, so the adapter requests values for it.
     */
    private void addForecastMarker(LatLng latLng) {
        clearMap(false);
        markerList.add(mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_dot_pdd_late)).position(latLng).title("ddd")));
        updateForecastInfo = true;
        markerList.get(markerList.size() - 1).showInfoWindow();
    }

    /**
     * Cluster mode routes windows through the marker manager to the cluster item collection's
     * adapter; otherwise the forecast adapter is used.
     */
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
            mMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        } else {
            mMap.setInfoWindowAdapter(forecastInfoWindowAdapter);
        }
    }



    /**
     * Stops the service and the refresh loop started in onStart and onResume.
     */
    @Override
    public void onStop() {
        Log.d("UniversalMapFragment", "onStop mode = " + mode);

        Log.d("CalvaRix", "Search activity is stopped");
        getActivity().stopService(autoRefreshIntent);
        handler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    /**
     * Synchronized on the fragment. Removes cluster, item and spot markers and clears the cluster
     * items and lists. Overlay layers and the forecast image go only when asked, as setMode does.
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

    /**
     * Empty text does nothing. The search answers through spotLoadingListener, the loading flag
     * keeps the progress bar until then, and the keyboard closes.
     */
    private void performSearch() {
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
        // Throttled to once per 20 seconds: after a refresh at second 100, calls until second 120
        // do nothing and 121 refreshes. canToggleAds is true when the user's flag is not "true";
        // ads then always show, otherwise "show_ads" decides. Any error shows ads.
        if (getActivity() != null) {
            try {
                if (Math.abs(refreshAdTimeStamp - (System.currentTimeMillis() / 1000L)) > 20) {
                    Log.d("CalvaRix", "refreshAds");
                    refreshAdTimeStamp = System.currentTimeMillis() / 1000L;
                    boolean canToggleAds = true;
                    try {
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
    /**
     * Ads load only with consent obtained or not required. Outside landscape the tall layout is
     * requested. Errors are ignored.
     */
    private void requestBanner() {
        try {
            if (isAdded()) {
                ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(getContext());
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                        || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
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

    /**
     * Visible bounds and request zoom, filled by getInfoHolder.
     */
    private class MapInfoHolder {
        double top;
        double left;
        double right;
        double bottom;
        double zoom;
    }

    /**
     * Ad manager banner of 320 by 45 dp, or 85 by 320 dp in the tall layout, converted to pixels
     * for its layout.
     */
    private void loadAdManager(Boolean bannerLayout) {
        if (!isAdded()) {
            return;
        }
        int adSizeWidth = 320;
        int adSizeHeight = 45;
        mBannerView = new AdManagerAdView(getActivity());
        mBannerView.setAdUnitId("/0000000/ca-pub-0000000000000000/" + Util.bannerAdPa(getActivity(), false));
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
        layout.removeAllViews();
        layout.addView(mBannerView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mBannerView.loadAd(adRequest);
    }

    /**
     * Loads ad HTML into the WebView. The cell background colour is masked to RGB and written as
     * hex, so 0xFF1A2B3C becomes "#1a2b3c".
     */
    private void loadPartnerAds(Boolean bannerLayout) {
        mAdsView.setWebChromeClient(new CalvaRixChromeClient(getActivity()));
        mAdsView.getSettings().setJavaScriptEnabled(true);

        Integer adWidth = 320;
        Integer adHeight = 45;

        if (bannerLayout) {
            adWidth = 85;
            adHeight = 320;
        }

        int colorInt = ContextCompat.getColor(requireContext(), R.color.ListViewCellBackgroundColor) & 0xffffff;

        String dynamicColor = String.format("#%06x", colorInt);

        String adManagerString = Util.adManagerString(Util.bannerAdPa(requireContext(), !bannerLayout), adWidth, adHeight, dynamicColor);
        layout.removeAllViews();
        layout.addView(mAdsView);
        mAdsView.loadDataWithBaseURL(getString(R.string.ads_base_url), adManagerString, "text/html", "UTF-8", null);
    }

    /**
     * Cancels every request or task whose answer would redraw the map.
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

    /**
     * Central reload; radar, favorites and forecast choices read the stored mode. Requests are
     * cancelled, tiles and legend refreshed, spots requested, then radar or satellite reset, or
     * favorites, forecast or SST handled. A reload from the auto update service skips the forecast
     * image.
     */
    public void refreshLastSearch() {
        if (mMap == null) {
            return;
        }
        showProgressBar();
        cancelRequests();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        updateMapTiles();
        if (mSettings != null && mSettings.isLegend()) {
            if (mSettings.isNowcastSpots() ||
                    mSettings.isWeatherStation() ||
                    mSettings.isSst() ||
                    mSettings.isRadar() ||
                    mode == MODE_FORECAST) {
                rlLegend.setVisibility(View.VISIBLE);
                refreshLegend();
            }
        } else {
            rlLegend.setVisibility(View.GONE);
        }

        final int storedMode = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("observation_map_mode", MODE_OBSERVATION);
        if (mSettings != null && (mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())) {
            obtainSpots();
        }
        if (mSettings != null && (mSettings.isRadar() || storedMode == MODE_SATELLITE)) {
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
            if (storedMode == MODE_FAVORITES) {
                shouldCenter = true;
                lastRequest = RequestManager.getInstance(getActivity()).getFavorites(allSpotsListener);
                mSpotOnsiteAnimationLoaded = false;
            } else if (storedMode == MODE_FORECAST && !isAutorefreshing) {
                forceFMRefresh();
            } else if (storedMode == MODE_SEA_SURFACE) {
                hideProgressBar();
            }
        }
        isAutorefreshing = false;
    }

    /**
     * A search state takes priority over the visible area. The area request clears isCleared so
     * its first result redraws the map.
     */
    private void makeSpotRequest(int type) {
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
            lastRequest = RequestManager.getInstance(getActivity())
                    .getSpotSetByZoomLevel(type, String.valueOf(mapInfo.bottom),
                            String.valueOf(mapInfo.left), String.valueOf(mapInfo.top),
                            String.valueOf(mapInfo.right), String.valueOf(mapInfo.zoom), allSpotsListener);
            mSpotOnsiteAnimationLoaded = false;
        }
    }

    /**
     * Request type 2 asks for stations and nowcast spots, 1 for nowcast only and 0 for stations
     * only. Onsite reports also need imageManager; otherwise shouldLoadData defers them until it
     * exists.
     */
    private void obtainSpots() {
        if (mSettings.isWeatherStation() && mSettings.isNowcastSpots()) {
            makeSpotRequest(2);
        } else if (mSettings.isNowcastSpots()) {
            makeSpotRequest(1);
        } else if (mSettings.isWeatherStation()) {
            makeSpotRequest(0);
        }
        if (mSettings.isOnsiteReports()) {
            shouldLoadData = true;
            if (imageManagerInitialized) {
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
     * Mode and settings change first, then requests are cancelled, the map fully cleared with
     * overlays, the UI adjusted, the selection reset and the map reloaded.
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

    /**
     * Builds the forecast time steps. The hours from the first run's start to the last run's end,
     * divided by the step and minus 1, give the last index: 48 hours with a 3-hour step give 48 /
     * 3 - 1 = 15, so indices 0 to 15 span +0 to +45 hrs.
     */
    private void calcTimeStepsFromModelsRuns(ArrayList<ModelRuns> a_mr, String a_timeZone, String a_isInternationModel) {

        String strFirstTimeUtc;
        String strLastTimeUtc;
        int timeStepHours = 0;

        int nModelRuns = 0;

        ModelRuns currentModelRun = a_mr.get(0);

        String strRunId = currentModelRun.getModelRunId();
        Log.d("calcTimeSteps", strRunId+"|"+a_timeZone+"|"+a_isInternationModel);

        nModelRuns = a_mr.size();
        Log.d("run count", "" + nModelRuns);

        strFirstTimeUtc = a_mr.get(0).getStartTimeUtc();
        strLastTimeUtc = a_mr.get(nModelRuns - 1).getEndTimeUtc();

        Log.d("forecast map activity", strFirstTimeUtc + "|" + strLastTimeUtc);

        int labelStepHours = 0;
        // A value of "-1" marks an international model, which uses a fixed 3-hour step. Otherwise
        // the first run's step is used for every run. In both branches labelStepHours equals
        // timeStepHours, so the "+N hrs" label matches the real offset. A step of 0 would make the
        // divisions below throw.
        if (a_isInternationModel.equalsIgnoreCase("-1")) {
            // International model
            // ToDo Remove hardcoded values
            labelStepHours = 3;
            timeStepHours = 3;
        } else {
            labelStepHours = a_mr.get(0).getTimeStep();
            timeStepHours = labelStepHours;
        }

        // Step values and labels use the model's local zone; the run times are parsed with the
        // numeric-offset format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

        SimpleDateFormat labelDateFormat = new SimpleDateFormat("EEE d MMM h a z");
        labelDateFormat.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        SimpleDateFormat metaDateFormat = new SimpleDateFormat("ddMMyyyy");
        metaDateFormat.setTimeZone(TimeZone.getTimeZone(a_timeZone));

        Date dateStart = null;
        Date dateEnd = null;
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
                // Index 3 with a 3-hour step ends its label with " (+9 hrs)".
                validModelTimeStepLabels.add(labelDateFormat.format(d.getTime()) + " (+" + (i * labelStepHours) + " hrs)");
                validModelTimeSteps.add(dateFormat.format(d.getTime()));

                // Each step gets the meta label of the first run whose running total of steps
                // reaches i, then stops. If no run matches, no meta label is added, so this list
                // can be shorter than the other two.
                nTimeStepsPerRun = 0;
                // Two 24-hour runs with a 3-hour step count 8 steps each, so steps 0 to 8 get the
                // first run's label and steps 9 to 15 the second's, whose running total is 16.
                for (ModelRuns rm : a_mr) {
                    try {
                        nTimeStepPerRunInt = hoursBetween(dateFormatUtc.parse(rm.getStartTimeUtc()),
                                dateFormatUtc.parse(rm.getEndTimeUtc()))
                                / timeStepHours;
                        nTotalTimeStepsPerRun = nTimeStepPerRunInt + nTimeStepsPerRun;

                        Log.d("nTotalTimeSteps", nTotalTimeStepsPerRun + "");
                        if (i <= nTotalTimeStepsPerRun) {
                            // Meta label: model name, a space, the uppercased run name, then the
                            // date as ddMMyyyy with no space before it.
                            validModelMetaLabels.add(selectedModelName + " " + rm.getModelRunName().toUpperCase() + metaDateFormat.format(d.getTime()));
                            nTimeStepsPerRun = nTimeStepPerRunInt;
                            break;
                        }
                        nTimeStepsPerRun = nTotalTimeStepsPerRun;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }

            Log.d("model label val count", "" + validModelMetaLabels.size());
        }
    }

    /**
     * Synchronized on the fragment, like the recycle in onImageDownloaded, so the check cannot run
     * in the middle of a bitmap swap.
     */
    synchronized private boolean hasValidBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the forecast ground overlay on the main thread. An opacity of 40 gives transparency
     * 0.4; the image fills the visible bounds at z-index 1, above the nautical layer at 0.
     */
    private void setForecastImage() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }
                synchronized (UniversalMapFragment.this) {
                    if (groundOverlay != null) {
                        groundOverlay.remove();
                        groundOverlay = null;
                    }

                    float transparency = 0.0f;
                    try {
                        transparency = (PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getInt(OVERLAY_STRING, 0) / 100f);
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

                        LatLng sw = new LatLng(mapInfoHolder.bottom, mapInfoHolder.left);
                        LatLng ne = new LatLng(mapInfoHolder.top, mapInfoHolder.right);
                        LatLngBounds mapBounds = new LatLngBounds(sw, ne);

                        groundOverlay = mMap.addGroundOverlay(new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(mGroundOverlayBitmap))
                                .positionFromBounds(mapBounds)
                                .transparency(transparency)
                                .zIndex(1.0f));

                    }

                    hideProgressBar();
                    refreshAds();
                }
            }
        });
    }

    /**
     * Requests a forecast image for the current view. The size is sent in dp, rounded: 1080 px at
     * density 2.75 is 392.7 + 0.5, so 393.
     */
    private void forceFMRefresh() {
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
        String mapWidth = String.valueOf((int) (v.getWidth() / density + 0.5f));
        String mapHeight = String.valueOf((int) (v.getHeight() / density + 0.5f));

        // GetForecastMapTask reads its arguments by position: center lat, center lon, zoom, width,
        // height, max lat, max lon, min lat, min lon.
        getFMTask = new GetForecastMapTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getFMTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, centerLat, centerLon, zoomLevel, mapWidth,
                    mapHeight, String.valueOf(mapMaxLat), String.valueOf(mapMaxLon), String.valueOf(mapMinLat),
                    String.valueOf(mapMinLon));
        } else {
            getFMTask.execute(centerLat, centerLon, zoomLevel, mapWidth, mapHeight, String.valueOf(mapMaxLat),
                    String.valueOf(mapMaxLon), String.valueOf(mapMinLat), String.valueOf(mapMinLon));
        }

    }


    /**
     * Adds the nautical layer for forecast mode when "forecast_map_nautical_charts" is "1", and
     * only while no managed overlay exists.
     */
    public void setExtMapLayers() {
        if (!tileOverlays.isEmpty()) {
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //Nautical mode
        Integer useNautical = Integer.valueOf(sharedPref.getString("forecast_map_nautical_charts", "0"));
        if (useNautical == 1) {
            String url = "https://gis.charttools.noaa.gov/arcgis/rest/services/MarineChart_Services/NOAACharts/MapServer/tile/%d/%d/%d/{z}/{x}/{y}.png";

            XYZUrlTileProvider loc = new XYZUrlTileProvider(256, 256, url);
            if (mMap != null) {
                tileOverlays.add(mMap.addTileOverlay(new TileOverlayOptions().tileProvider(loc).zIndex(0f)));
            }

        }
    }


    /**
     * Adjusts the controls to the mode: radar controls, animation view, model controls and bottom
     * offset, the favorites title, the forecast nautical layer and the my-location layer.
     */
    private void prepareMapView() {
        updateMapType();
        if (mSettings != null && !mSettings.isRadar() && mode != MODE_SATELLITE) {
            setRadarControlsVisible(false);
        }
        if ((mSettings != null && mSettings.isRadar()) || (mSettings != null && mSettings.isSst())
                || (mode == MODE_SATELLITE)) {
            refreshAds();
        } else {
            customAnimationView.setVisibility(View.GONE);
        }

        if (mode == MODE_FORECAST) {
            modelLayout.setVisibility(View.VISIBLE);
            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(30,
                        getActivity()));
            }
        } else {
            modelLayout.setVisibility(View.GONE);
            if (groundOverlay != null) {
                groundOverlay.remove();
                groundOverlay = null;
            }
            if (mapWrapperLayout != null) {
                mapWrapperLayout.setBottomOffsetPixels(Util.convertDpToPixel(0,
                        getActivity()));
            }
        }
        if (mode == MODE_FAVORITES) {
            updateTitle();
        }

        if (mode == MODE_FORECAST) {
            setExtMapLayers();
        }

        // Without location permission the permission flow runs and the rest stops, so the report
        // dialog opens only after this check passes.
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
                mMap.setMyLocationEnabled("1".equalsIgnoreCase(locationMode));
            }

            if (skipMap) {
                showOnsiteReportDialog();
            }
        }
    }

    /**
     * Applies map_type only when it differs from the current type.
     */
    private void updateMapType() {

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

    /**
     * The same mode with existing settings and no sLoadNewSettings keeps them. A saved map's
     * settings are used once, then its flag drops.
     */
    private void initSettings(int mode) {
        if (mSettings != null && sPreviousMode == mode && !sLoadNewSettings) {
            return;
        }

        sPreviousMode = mode;
        sLoadNewSettings = false;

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

    /**
     * Fresh settings from preferences: the parameter index resets to 0, each mode sets its layer
     * flag (forecast and favorites set none), nautical comes from "map_overlay", and the legend
     * turns on when wanted and a layer with a legend is on.
     */
    private MapSettingsControl getNewSettings() {
        int loopCount = 0;
        int forecastOpacity = 0;
        if (isAdded() && getActivity() != null) {
            try {
                forecastOpacity = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(OVERLAY_STRING, 0);
            } catch (Exception e) {
                // keep the default opacity
            }
        }
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(PARAMETERS_STRING, 0).commit();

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
        switch (mode) {
            case MODE_OBSERVATION:
                settings.setWeatherStation(true);
                break;
            case MODE_ONSITE_REPORTS:
                settings.setOnsiteReports(true);
                break;
            case MODE_NOWCAST:
                settings.setNowcastSpots(true);
                break;
            case MODE_RADAR:
                settings.setRadar(true);
                break;
            case MODE_SEA_SURFACE:
                settings.setSst(true);
                break;
        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_overlay", "").equalsIgnoreCase("Nautical")) {
            settings.setNautical(true);
        }

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_top_legend", true)) {
            if (settings.isNowcastSpots() || settings.isWeatherStation() || settings.isSst() || settings.isRadar() || mode == MODE_FORECAST) {
                settings.setLegend(true);
            }
        }

        return settings;
    }

    private MapSettingsControl getSavedMapSettings() {
        return sSavedMap.getMapSettingsControl();
    }

    /**
     * Routes activity results. Code 1337 with result 1 loads spots near the returned spot. A new
     * onsite report moves the onsite map to it after a second. Applied settings that differ either
     * open the settings screen or rebuild this mode with them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1337 && resultCode == 1) {
            // load the spots around the spot found nearby
            searchNearby(data);
        } else if (requestCode == ADD_REPORT_REQUEST && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                final double lat = data.getDoubleExtra("onsite_report_lat_key", 0.0);
                final double lon = data.getDoubleExtra("onsite_report_lon_key", 0.0);

                // The returned location is an onsite report, so any other mode reloads as mode 1,
                // and that map moves there.
                final UniversalMapFragment target = mode != MODE_ONSITE_REPORTS ? UniversalMapFragment.instance(MODE_ONSITE_REPORTS) : this;

                // Animate the camera to the returned location after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        target.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 8f));
                    }
                }, 1000);

                if (target != this) {
                    fragmentLoader.replaceFragment(target);
                }
            }
        } else if (requestCode == ADD_SETTINGS_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getBooleanExtra("onsite_report", false)) {
                    skipMap = true;
                }
                // The user applied changed map settings.
                else if (data.getBooleanExtra("apply_changes", false)) {
                    boolean settingsUnchanged = false;
                    MapSettingsControl previousMapSettingsControl = mSettings;
                    // Compared with MapSettingsControl.equals; settings equal by it count as
                    // unchanged and nothing is rebuilt.
                    mSettings = (MapSettingsControl) data.getSerializableExtra("settings_class");
                    if (!mSettings.equals(previousMapSettingsControl)) {
                        sSettingsChanged = true;
                    } else {
                        settingsUnchanged = true;
                    }

                    if (!settingsUnchanged) {
                        // possible settings have changed

                        /*
                        * If this is save map settings object contains a
                        * reference to load settings fragment then we want to
                        * load settings fragment.
                        */
                        if (mSettings.isLoadSettingsFragment()) {
                            mSettings.setLoadSettingsFragment(false);
                            // The replacement is posted to the main thread from a new thread.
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
                            // Runs in forecast mode when no model was stored before, or a
                            // different one is stored now. The model is picked by its index in the
                            // settings' ids, else the first; any error gives -1 with the default
                            // name.
                            if (MODE_FORECAST == mode
                                    && (previousMapSettingsControl.getLastForecastId() == null ||
                                    (mSettings.getLastForecastId() != null && !previousMapSettingsControl.getLastForecastId().equals(mSettings.getLastForecastId())))
                            ) {
                                try {
                                    if (mSettings.getLastForecastId() != null && mSettings.getForecastIds().contains(mSettings.getLastForecastId())) {
                                        int index = mSettings.getForecastIds().indexOf(mSettings.getLastForecastId());
                                        selectedModelId = modelIds.get(index);
                                        selectedModelName = modelNames.get(index);
                                    } else {
                                        selectedModelId = modelIds.get(0);
                                        selectedModelName = DEFAULT_MODEL;
                                    }
                                } catch (Exception e) {
                                    selectedModelId = "-1";
                                    selectedModelName = DEFAULT_MODEL;

                                }

                                forceFMRefresh();
                            }
                            // Stored before the rebuilt fragment reads them.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("show_top_legend", mSettings.isLegend()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(OVERLAY_STRING, mSettings.getOpacity()).commit();

                            // Settings are saved to preferences before the fragment is rebuilt in
                            // the same mode, and the rebuilt one keeps the applied settings.
                            UniversalMapFragment rebuilt = UniversalMapFragment.instance(mode);
                            rebuilt.mSettings = mSettings;
                            fragmentLoader.replaceFragment(rebuilt);
                        }

                    }
                }
            }
        } else if (requestCode == VIEW_SPOT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final double lat = data.getDoubleExtra(SpotDetailActivity.LAT_KEY, 0.0);
                    final double lon = data.getDoubleExtra(SpotDetailActivity.LON_KEY, 0.0);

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

    /**
     * Opens the report screen at the best known position; each path clears skipMap so it runs
     * once.
     */
    private void showOnsiteReportDialog() {
        if (mMap == null) {
            return;
        }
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
        // Returns false without an intent or spot id. The id is zeroed in the activity's intent so
        // it is not used twice. Then the spots around the spot load and recentre, and the search
        // state is stored as GPS with its coordinates.
        if (intent == null) {
            return false;
        }
        int spotId = intent.getIntExtra("_id", 0);
        if (spotId == 0) {
            return false;
        } else {
            intent.putExtra("_id", 0);
            getActivity().setIntent(intent);
        }
        Spot spot;
        spot = RequestManager.getInstance(getActivity()).getSpotById(spotId);
        Location spotLocation = new Location(LocationManager.GPS_PROVIDER);
        spotLocation.setLatitude(spot.getLatitude());
        spotLocation.setLongitude(spot.getLongitude());
        shouldCenter = true;
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(
                spotLocation,
                mode == MODE_NOWCAST ? 1 : 0,
                spotLoadingListener);
        mSpotOnsiteAnimationLoaded = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString("search_type_state", "GPS");
        editor.putString("search_parameter_lat", String.valueOf(spotLocation.getLatitude()));
        editor.putString("search_parameter_lon", String.valueOf(spotLocation.getLongitude()));
        editor.commit();
        showProgressBar();

        return true;
    }

    /**
     * Spots near a point, type 1 in nowcast mode and 0 otherwise.
     */
    private void searchByLocation(Location location) {
        RequestManager.getInstance(getActivity()).getSpotSetByLocation(
                location,
                mode == MODE_NOWCAST ? 1 : 0,
                spotLoadingListener
        );
        showProgressBar();
    }


    @Override
    public void onDestroyView() {
        // Requests, dialogs, the download, the model request and pending callbacks on handler and
        // radarHandler (the radar loop) are stopped before the view goes away.
        cancelRequests();
        if (mInfoLoadedDialog != null) mInfoLoadedDialog.dismiss();
        if (mSearchDialog != null) mSearchDialog.dismiss();
        if (downloadFiles != null) downloadFiles.cancel();
        if (mChangeProfile != null) mChangeProfile.dismissDialogs();
        if (mCreateProfile != null) mCreateProfile.dismissDialogs();
        if (mSaveMapDialog != null) mSaveMapDialog.dismiss();
        if (modelDataByLatLonRequest != null) modelDataByLatLonRequest.cancel(true);
        handler.removeCallbacksAndMessages(null);
        radarHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Visible bounds for requests. In landscape below zoom 2.12 the longitudes are swapped, the
     * latitudes ordered and the zoom kept. Otherwise the request zoom is one above the camera, so
     * 5 becomes 6.
     */
    private MapInfoHolder getInfoHolder(Projection projection, CameraPosition position){
        MapInfoHolder holder = new MapInfoHolder();

        double swLongitude = projection.getVisibleRegion().latLngBounds.southwest.longitude;
        double neLatitude = projection.getVisibleRegion().latLngBounds.northeast.latitude;
        double neLongitude = projection.getVisibleRegion().latLngBounds.northeast.longitude;
        double swLatitude = projection.getVisibleRegion().latLngBounds.southwest.latitude;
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
            holder.zoom = (double) position.zoom + 1;
        }

        return holder;
    }

    /**
     * Adds the static radar overlay like setRadarSstTile, but without reloading the dates.
     */
    private void refreshStaticRadarTile() {

        if (customTileProvider == null) {

            customTileProvider = new CustomTileProvider(MODE_RADAR, currentDateValue) {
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
            customTileProvider.setMode(MODE_RADAR);
            tileOverlays.remove(customTileOverlay);
        }

        if (customTileOverlay != null) {
            customTileOverlay.remove();   //Removes Tile from Google Maps.
        }

        customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
        tileOverlays.add(customTileOverlay);
    }

    /**
     * Builds the animation for the current view. Radar adds one hidden overlay per date and runs a
     * loop on radarHandler. Satellite swaps in the satellite dates and downloads frame images on
     * DownloadFiles.
     */
    private void onMapMoved(CameraPosition cameraPosition) {
        customAnimationView.setVisibility(View.GONE);
        Log.d("AnimatedRadar", "touchEventTriggeredMapMovement");
        double lon = cameraPosition.target.longitude;
        double lat = cameraPosition.target.latitude;
        double zoom = cameraPosition.zoom;

        Log.d("AnimatedRadar", "Requested Zoom: " + zoom);
        String[] urlArray = new String[0];
        if (radarOverlayArray != null && radarOverlayArray.length > 0) {
            for (int i = 0; i < radarOverlayArray.length; i++) {
                radarOverlayArray[i].remove();
                tileOverlays.remove(radarOverlayArray[i]);
            }
        }

        // Sized to the current dates and index-aligned with them.
        radarOverlayArray = new TileOverlay[dateValues.size()];

        if (customTileOverlay != null) {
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
                    // Each step sets the shared date, so after the loop it is the newest.
                    currentDateValue = dateValues.get(date);

                    final CustomTileProvider frameTileProvider = new CustomTileProvider(MODE_RADAR, dateValues.get(date)) {
                        @Override
                        public Date getDate() {
                            return super.getDate(); // each frame's own time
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

                    // Hidden at first; the loop shows them one at a time.
                    TileOverlay timeStampedOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(frameTileProvider).transparency(1));
                    tileOverlays.add(timeStampedOverlay);
                    radarOverlayArray[date] = timeStampedOverlay;
                }
                isLoading = true;
                showProgressBar();
                mDateTextView.setText(R.string.loading);

                // With 24 frames the first step runs after 250 ms and the hidden steps follow
                // every 150 ms, so the hidden pass ends at 3700 ms. Then frames change every 250
                // ms, and a full cycle takes 6000 ms.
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
                                radarOverlayArray[dateValues.size() - 1].setTransparency(1);
                            }
                            currentDateValue = dateValues.get(counter[0]);
                            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(counter[0])));
                        }
                        counter[0]++;
                        // Progress is set after the increment, so frame index i shows as i + 1,
                        // matching the scrub's progress - 1.
                        if (shouldBeVisible[0] == 1) {
                            mSeekBar.setSecondaryProgress(counter[0]);
                            mSeekBar.setProgress(counter[0]);
                        }
                        if (counter[0] == dateValues.size()) {
                            counter[0] = 0;
                            shouldBeVisible[0] = 1;
                            delay[0] = 250;
                        }
                        radarHandler.postDelayed(this, delay[0]);
                    }
                }, 250);

            } else {
                // Addresses of the frames to download, sized to the map view.
                urlArray = Utils.getSatelliteUrlArray(lat, lon, zoom, mapView.getHeight(), mapView.getWidth());
                // the frames' times, for the loop's label and the scrub; no frame overlays here
                radarOverlayArray = null;
                dateValues.clear();
                dateStrings.clear();
                for (Date frameDate : Utils.getSatelliteDates()) {
                    dateValues.add(frameDate);
                    dateStrings.add(Utils.getVisibleFormattedRadarTimeString(frameDate));
                }
            }
        }

        if (!mSettings.isRadar()) {

            isLoading = true;
            showProgressBar();
            mDateTextView.setText(R.string.loading);

            // A running download is stopped, not waited on, so the main thread never blocks; it
            // ends after its current frame and the new one starts at once.
            if (downloadFiles != null && downloadFiles.running) {
                downloadFiles.running = false;
            }
            downloadFiles = new DownloadFiles(urlArray);
            downloadFiles.start();

        }
    }

    /**
     * Shows or hides both radar control rows together.
     */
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
        clusterManager.cluster();
        clusterManager.setAlgorithm(new PreCachingAlgorithmDecorator<>(new NonHierarchicalDistanceBasedAlgorithm<OnsiteReportGet>()));

    }

    /**
     * Bounds built from all four corners, so tilted views are covered.
     */
    public boolean isVisibleArea(Marker marker) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();

        builder.include(vr.farLeft);
        builder.include(vr.farRight);
        builder.include(vr.nearLeft);
        builder.include(vr.nearRight);

        LatLngBounds bounds = builder.build();

        return bounds.contains(marker.getPosition());
    }

    /**
     * Writes the view as a favorite: camera, background, mode ("fx" in forecast, else "obs") and
     * overlays. Markers go in only if one is visible; with stations and nowcast both on, the
     * station types replace the nowcast ones under the same keys. It saves only when signed in.
     */
    private void saveMap(String title) {
        JSONObject mapJSON = new JSONObject();
        boolean isVisible = false;
        try {
            mapJSON.put("lat", mMap.getCameraPosition().target.latitude);
            mapJSON.put("lon", mMap.getCameraPosition().target.longitude);
            mapJSON.put("zoom", mMap.getCameraPosition().zoom);

            String mapType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("map_type", "satellite");
            mapJSON.put("mapBackground", mapType);

            //ObsTypeForMap
            if (mode == MODE_FORECAST) mapJSON.put("mapMode", "fx");
            else mapJSON.put("mapMode", "obs");

            JSONObject overlays = new JSONObject();
            JSONObject markers = new JSONObject();
            //Nowcast spot - markers
            if (mSettings.isNowcastSpots()) {
                JSONArray nowcast = new JSONArray();
                for (Marker marker : markerList) {
                    if (isVisibleArea(marker)) {
                        isVisible = true;
                        Spot spot = null;
                        if (spotList != null) {
                            for (Spot item : spotList) {
                                if (item.getSpotId() == Integer.parseInt(marker.getTitle())) {
                                    spot = item;
                                    break;
                                }
                            }
                        }
                        if (spot != null) nowcast.put(spot.getType());
                    }
                }
                markers.put("loc", nowcast);
                markers.put("data", nowcast);
            }
            //WEATHER STATIONS - markers
            if (mSettings.isWeatherStation()) {
                JSONArray stations = new JSONArray();
                for (Marker marker : markerList) {
                    if (isVisibleArea(marker)) {
                        isVisible = true;
                        Spot spot = null;
                        if (spotList != null) {
                            for (Spot item : spotList) {
                                if (item.getSpotId() == Integer.parseInt(marker.getTitle())) {
                                    spot = item;
                                    break;
                                }
                            }
                        }
                        if (spot != null) stations.put(spot.getType());
                    }
                }
                markers.put("loc", stations);
                markers.put("data", stations);
            }

            if (isVisible) overlays.put("markers", markers);

            //ONSITE REPORTS
            if (mSettings.isOnsiteReports()) {
                JSONObject reports = new JSONObject();
                // Duration 0, 1 and 2 become 4320, 2880 and 1440 minutes; any other value leaves
                // the object empty.
                switch (mSettings.getDuration()) {
                    case 0:
                        reports.put("time_start_offset_minutes", 3 * 24 * 60);
                        break;
                    case 1:
                        reports.put("time_start_offset_minutes", 2 * 24 * 60);
                        break;
                    case 2:
                        reports.put("time_start_offset_minutes", 1 * 24 * 60);
                        break;
                }
                overlays.put("onsite-reports", reports);
            }
            //RADAR
            if (mSettings.isRadar()) {
                overlays.put("radar", 1);
            }
            //SST
            if (mSettings.isSst()) {
                overlays.put("sst", 1);
            }
            //FORECAST-MODE
            if (mode == MODE_FORECAST) {
                JSONObject fx = new JSONObject();
                fx.put("param", mSettings.getParameter());
                if (mSettings.getLastForecastId() != null) {
                    fx.put("modelId", mSettings.getLastForecastId());
                } else {
                    fx.put("modelId", "-1");
                }
                overlays.put("fx", fx);
            }
            mapJSON.put("overlays", overlays);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profile_id", activeProfileId + "");
        params.put("container_type_id", "Map");
        params.put("options", mapJSON.toString());
        params.put("name", title);

        // The answer may come after the menu has replaced this screen, so it uses the activity.
        final Activity activity = getActivity();
        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
            com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Boolean isSaved = (Boolean) msg.obj;
                            // Success raises the per-profile count used to name the next map.
                            if (isSaved) {
                                Toast.makeText(activity, R.string.added_to_favorite, Toast.LENGTH_SHORT).show();
                                int count = PreferenceManager.getDefaultSharedPreferences(activity).getInt("map_count" + activeProfileId, 0);
                                count++;
                                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("map_count" + activeProfileId, count).commit();
                            } else if (!Util.isNetworkConnected(activity)) {
                                Toast.makeText(activity, R.string.NoInternet, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, params);
        }
    }

    /**
     * Replaces every legend page with the downloaded bitmap and caches it under its path once
     * imageManager exists.
     */
    private void cacheBitmapAndRefreshLegend(String path) {
        BitmapDrawable legend_img = new BitmapDrawable(getResources(), path);
        if (imageManagerInitialized) {
            if (path != null && legend_img.getBitmap() != null) imageManager.addBitmapToCache(path, legend_img.getBitmap());
        }

        legendPages.clear();
        legendPages.add(new BitmapLegendPage(legend_img.getBitmap()));
        tabLayout.setVisibility(View.GONE);
        legendAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pages in place; the tabs show only with more than one page.
     */
    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        if (legendPages.size() == 1) tabLayout.setVisibility(View.GONE);
        else tabLayout.setVisibility(View.VISIBLE);
        legendAdapter.notifyDataSetChanged();
    }

    /**
     * Pages for the current layers. Radar and SST store their parameter index before
     * getForecastLegendBitmap reads it. Stations give three item pages.
     */
    private List<LegendPage> getLegendPages() {
        List<LegendPage> pages = new ArrayList<>();
        if (mode == MODE_FORECAST) {
            pages.add(new BitmapLegendPage(getForecastLegendBitmap()));
        } else {
            if (mSettings.isWeatherStation()) {
                List<LegendItem> legendItemList1 = new ArrayList<>();
                List<LegendItem> legendItemList2 = new ArrayList<>();
                List<LegendItem> legendItemList3 = new ArrayList<>();
                legendItemList1.add(new LegendItem(R.string.free, R.drawable.white_arrow, true, true));
                legendItemList1.add(new LegendItem(R.string.plus, R.drawable.green_arrow, true, true));
                legendItemList1.add(new LegendItem(R.string.pro, R.drawable.yellow_arrow, true, true));
                legendItemList1.add(new LegendItem(R.string.pro, R.drawable.arrow_aib, true, true));

                legendItemList2.add(new LegendItem(R.string.late_station, R.drawable.gray_arrow, true, true));
                legendItemList2.add(new LegendItem(R.string.down_station, R.drawable.down, true, false));

                legendItemList3.add(new LegendItem(R.string.wind_direction_unavailable, R.drawable.white_null, true, false));
                if (mSettings.isNowcastSpots()) {
                    legendItemList3.add(new LegendItem(R.string.nowcast_spot, R.drawable.blue_arrow_nowcast, true, true));
                } else {
                    legendItemList3.add(new LegendItem(R.string.point_of_interest, R.drawable.poi, true, false));
                }

                pages.add(new AibLegendPage(legendItemList1));
                pages.add(new NoTitleLegendPage(legendItemList2));
                pages.add(new NoTitleLegendPage(legendItemList3));
            } else if (mSettings.isNowcastSpots()) {
                pages.add(new SingleItemLegendPage(new LegendItem(R.string.nowcast_spot, R.drawable.blue_arrow_nowcast, true, true)));
            }

            if (mSettings.isRadar()) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt(PARAMETERS_STRING, 4).commit();

                pages.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
            if (mSettings.isSst()) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt(PARAMETERS_STRING, 3).commit();

                pages.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
        }
        return pages;
    }

    /**
     * Legend bitmap for the parameter index: from the memory cache, then the file, else it starts
     * a download and returns null. The download's handler fills the legend later. Path segments
     * are legend name, orientation and the lowercased units.
     */
    private Bitmap getForecastLegendBitmap() {
        String temperature_unit;
        String wind_speed_unit;

        int type = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt(PARAMETERS_STRING, 0);
        wind_speed_unit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
        temperature_unit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "C");
        String legendName = "";

        switch (type) {
            case 0:
                legendName = getString(R.string.wind_low);
                break;
            case 1:
                legendName = getString(R.string.air_temp);
                break;
            case 2:
                legendName = getString(R.string.pressure);
                break;
            case 3:
                legendName = getString(R.string.sst_low);
                break;
            case 4:
                legendName = getString(R.string.radar_reflect);
                break;
        }

        String orientation;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }
        String legendPath = CalvaRixApplication.getInstance().getExternalFilesDir(null)  + "/Wind Alert" + "/legend/" + legendName + "/" + orientation + "/" + wind_speed_unit.toLowerCase() + "/" + temperature_unit.toLowerCase() + ".png";

        Bitmap legend_img;
        if (imageManagerInitialized)
            legend_img = imageManager.getBitmapFromCache(legendPath);
        else legend_img = null;
        if (legend_img != null) return legend_img;
        BitmapDrawable leg = new BitmapDrawable(getResources(), legendPath);
        legend_img = leg.getBitmap();
        if (legend_img != null) return legend_img;

        double density = getResources().getDisplayMetrics().density;

        int fontsize;

        // Font size 20 above density 1.5, otherwise 16.
        if (density > 1.5) {
            fontsize = 20;
        } else {
            fontsize = 16;
        }

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Width is the screen width minus 20 px, height 50 px.
            int width = displayMetrics.widthPixels - 20;
            int height = 50;
            String legendUrl = String.format(Locale.US, apiBase() + "/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", legendName, width, height, wind_speed_unit, fontsize, RequestManager.getInstance(getActivity()).getUser().getToken());

            // Radar uses a fixed image instead of a generated legend.
            if (legendName.equals(getString(R.string.radar_reflect)))
                legendUrl = apiBase() + "/assets/radar/radar-legend-320-transparent%402x.png";
            //DOWNLOAD LEGEND
            DownloadLegend loadLegend = new DownloadLegend(getActivity(), legendName, orientation, legendUrl, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Boolean isDownloaded = msg.getData().getBoolean("message");
                    if (isAdded() && isDownloaded) {
                        cacheBitmapAndRefreshLegend(legendPath);
                    }
                }
            });
            loadLegend.start();

        } catch (Exception e) {
            Log.e("UniversalMapFragment", "Something went null when loading the legend");
        }
        return null;
    }

    /**
     * Reads the stored features. A feature counts as restricted when it has member levels and the
     * user's level is not among them. A restricted "41" shows the first upsell text and stops. A
     * restricted "11" shows the second text only if no restricted "41" is found, so "11" followed
     * by "41" shows only the first.
     */
    private void checkFeatures() {
        Gson gson = new Gson();
        if (getActivity() != null) {

            String json = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("featuresArrayList", null);
            if (json != null) {

                ArrayList<Features> features = gson.fromJson(json, new TypeToken<ArrayList<Features>>() {
                }.getType());

                ArrayList<Integer> symbolsToHidden = new ArrayList<>();

                User user = RequestManager.getInstance(requireContext()).getUser();

                Boolean shouldShowUpsell = false;

                for (int i = 0; i < features.size(); i++) {

                    Features feature = features.get(i);

                    if (feature.getId().equals("41")
                            && feature.getMemberLevels() != null
                            && !feature.getMemberLevels().isEmpty()
                            && user.getMemberLevel() != null
                            && !feature.getMemberLevels().contains(user.getMemberLevel())) {

                        showUpsellButton("Get Pro & Plus Stations!");

                        shouldShowUpsell = false;

                        break;

                    }
                    else if ( feature.getId().equals("11") && feature.getMemberLevels() != null
                            && user.getMemberLevel() != null && !feature.getMemberLevels().isEmpty()
                            && !feature.getMemberLevels().contains(user.getMemberLevel()))

                    {

                        shouldShowUpsell = true;

                    }

                }

                if (shouldShowUpsell) {
                    showUpsellButton("Get Pro Stations!");
                }

            }
        }
    }

    /**
     * Shows the upsell row; its button opens the sign-up screen.
     */
    private void showUpsellButton(String buttonText) {
        upgradeLayout.setVisibility(View.VISIBLE);
        upgradeButtonText.setText(buttonText);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().startActivity(new Intent(requireActivity(), SignUpActivity.class));
            }
        });
    }

    /**
     * Downloads frame images on its own thread into numbered files, then tells the main thread
     * through handler whether all of them succeeded.
     */
    public class DownloadFiles extends Thread {
        private String[] aurl;

        public DownloadFiles(String[] aurl) {
            this.aurl = aurl;
        }

        /**
         * volatile so a stop set on the main thread is seen by the download thread.
         */
        private volatile boolean running = true;

        /**
         * Also clears the fragment's loading flag.
         */
        public void cancel() {
            isLoading = false;
            running = false;
        }

        private void threadMsg(boolean msg) {

            Message msgObj = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("message", msg);
            msgObj.setData(b);
            handler.sendMessage(msgObj);
        }

        /**
         * Created on the thread that builds the downloader, the main thread in onMapMoved, so
         * handleMessage runs there.
         */
        private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Boolean isDownloaded = msg.getData().getBoolean("message");

                isLoading = false;

                if (isAdded()) {
                    hideProgressBar();
                    if (isDownloaded) {

                        // start the animation only if the map has not been moved meanwhile
                        if (((mSettings.isRadar() || mode == MODE_SATELLITE) && isNotMoved)) {
                            if (customTileOverlay != null)
                                customTileOverlay.setVisible(false);
                            setRadarControlsVisible(true);
                            customAnimationView.setVisibility(View.VISIBLE);
                            customAnimationView.setImageManager(imageManager);
                            // Loads 12 frames from the layer's folder.
                            customAnimationView.loadAnimation(mSettings.isRadar() ? "radar" : "satellite", 12);
                            customAnimationView.playAnimation();
                            playPauseButton.setImageResource(R.drawable.pause);
                        }
                    }
                }


            }
        };

        @Override
        public void run() {
            synchronized (this) {
                // The loop body runs once, since running is set to false at its end.
                while (running) {
                    String dir = "satellite";

                    if ((mSettings.isRadar())) {
                        dir = "radar";
                    }

                    File imageFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + dir);
                    // The folder is emptied and recreated before each run so old frames do not mix
                    // with new ones.
                    Utils.deleteRecursive(imageFile);
                    Utils.createWorkingDirectory(dir);

                    boolean error = false;
                    for (int i = 0; i < aurl.length; i++) {
                        if (running) {
                            Log.d("URLs in Array:", aurl[i]);
                            HttpURLConnection c;
                            try {


                                URL url = new URL(aurl[i]);
                                c = (HttpURLConnection) url.openConnection();
                                c.setRequestMethod("GET");
                                c.connect();
                                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    InputStream inputStream = c.getInputStream();

                                    if (!imageFile.exists()) {
                                        imageFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), "Wind Alert/" + ((mSettings.isRadar()) ? "radar" : "satellite"));
                                    }

                                    // Frame i goes to i.png, matching the frame order.
                                    FileOutputStream outStream = new FileOutputStream(new File(imageFile, i + ".png"));
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = inputStream.read(buffer)) > -1) {
                                        outStream.write(buffer, 0, len);
                                    }
                                    inputStream.close();
                                    outStream.flush();
                                    outStream.close();

                                    // The slider shows download progress.
                                    mSeekBar.setSecondaryProgress(i);
                                } else {
                                    Log.e(DownloadFiles.class.getSimpleName(),
                                            "status code: " + c.getResponseCode() + ", " + c.getResponseMessage());
                                    error = true;
                                    threadMsg(false);
                                    break;
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                error = true;
                                threadMsg(false);
                                break;
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                                error = true;
                                threadMsg(false);
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Recognizes a full disk only by this exact message text, compared
                                // without case. The dialog is shown on the main thread, through
                                // handler.
                                if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                            alert.setTitle("Error");
                                            alert.setMessage("Error downloading radar data.  There is no space left on your device.");
                                            alert.setPositiveButton("Yes", null);
                                            alert.show();
                                        }
                                    });
                                }
                                error = true;
                                threadMsg(false);
                                break;

                            }
                        } else {
                            // A cancelled run posts a failure for each remaining address.
                            error = true;
                            threadMsg(false);
                            mSeekBar.setSecondaryProgress(0);
                        }


                    }

                    running = false;
                    // A cancelled run sets error, so it posts no success message after its
                    // failures.
                    if (!error) {
                        threadMsg(true);
                    }


                }
                // Wakes any thread waiting on this downloader.
                this.notify();
            }
        }
    }


    /**
     * Draws onsite report markers: the title comes from the narrative and notes, the snippet from
     * the local time. The snippet is never null (empty without a timestamp), which marks these as
     * onsite markers for the click handler.
     */
    private class OnsiteReportsRenderer extends DefaultClusterRenderer<OnsiteReportGet>
    {

        public OnsiteReportsRenderer(Context context, GoogleMap map, ClusterManager<OnsiteReportGet> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(OnsiteReportGet item, MarkerOptions markerOptions) {
            markerOptions
                    .title(TextUtils.isEmpty(item.getNotes()) ? String.format("%s.", item.getNarrative()) : String.format("%s. %s", item.getNarrative(), item.getNotes()))
                    .snippet(item.getTimestampLocal() == null ? "" : item.getTimestampLocal() + " GMT" + Util.timeZone(item.getTimezone(), item.getCurrentLocalTime()))
                    .position(new LatLng(item.getLat(), item.getLon()));

            // The icon is the report's own bitmap.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(item.getMarkerBitmap()));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<OnsiteReportGet> cluster, float zoom)
        {
            // Don't render clusters if there is only one report inside it, render them if they are zoomed out too far.
            return (cluster.getSize() > 1 && zoom < 15);
        }
    }

    /**
     * Builds the forecast image address in the background, then loads it through imageManager and
     * shows it as a ground overlay.
     */
    private class GetForecastMapTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
           showProgressBar();
        }

        /**
         * Expects nine arguments in order: center lat, center lon, zoom, width, height, then the
         * view's max lat, max lon, min lat and min lon. Returns null when detached, cancelled or
         * without a time step.
         */
        protected String doInBackground(String... urls) {
            String imageUrl = null;
            //if our fragment is detached from activity then we have trouble
            if(!isAdded()) {
                return null;
            }
            if (!isCancelled())
            {
                final String centerLat=urls[0];
                final String centerLon=urls[1];
                final String zoom=urls[2];
                final String width=urls[3];
                final String height=urls[4];
                final String maxLat = urls[5];
                final String maxLon = urls[6];
                final String minLat = urls[7];
                final String minLon = urls[8];

                // A blank id becomes -1, and a last forecast id in the settings takes precedence.
                if (selectedModelId.equalsIgnoreCase("")){
                    selectedModelId = "-1";
                }

                if(mSettings != null && mSettings.getLastForecastId()  != null){
                    selectedModelId = mSettings.getLastForecastId();
                }


                List<Models> availableModels = new ArrayList<>();
                // Synchronous request for the models covering the bounds, filled into
                // availableModels.
                GetAvailableModelsRequest.getAvailableModelsSync(
                        CalvaRixApplication.getInstance(),
                        availableModels,
                        WFConfig.apiKey,
                        WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()),
                        com.braravio.library.request.RequestManager.MODEL_GET_AVAILABLE_AREA,
                        maxLat,
                        maxLon,
                        minLat,
                        minLon
                );
                if (!isCancelled())
                {
                    if (!availableModels.isEmpty())
                    {
                        modelNames.clear();
                        modelIds.clear();
                        int modelIndex = 0;
                        for (Models model : availableModels)
                        {
                            if (isCancelled())
                            {
                                return null;
                            }
                            else {
                                // Time steps come from the selected model, or from the first model
                                // when the id is -1.
                                if ((selectedModelId.equalsIgnoreCase(model.getModelID())) || (selectedModelId.equalsIgnoreCase("-1") && modelIndex == 0)) {
                                    calcTimeStepsFromModelsRuns(model.getModelRuns(), model.getLocalTimeZone(), model.getModelID());
                                }
                                modelIds.add(model.getModelID());
                                modelNames.add(model.getModelName());
                                modelIndex += 1;
                            }
                        }
                        mSettings.setForecastModel(modelNames);
                        mSettings.setForecastIds(modelIds);
                    }
                    // Keep the active time step if it is valid, otherwise fall back to the first one
                    if ((validModelTimeSteps!=null && !validModelTimeSteps.isEmpty()) && validModelTimeSteps.contains(activeModelTimeStep))
                    {
                        mSettings.setActiveModelTimeStep(activeModelTimeStep);
                    }
                    else if (validModelTimeSteps!=null && !validModelTimeSteps.isEmpty())
                    {
                        activeModelTimeStep = validModelTimeSteps.get(0);
                        mSettings.setActiveModelTimeStep(activeModelTimeStep);
                    }
                    String modelId = selectedModelId;
                    String date = mSettings.getActiveModelTimeStep();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
                    String speedUnit = sp.getString("wind_speed_unit", "kph"); // kph
                    String tempUnit = sp.getString("temperature_unit", "C");
                    int selectedWeatherMapParam = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt(PARAMETERS_STRING, 0);

                    // Parameter 0, 1 and 2 map to type 1, 5 and 4; other values keep 1.
                    String dropdown = "1";
                    switch (selectedWeatherMapParam)
                    {
                        case 0:
                            dropdown = "1";
                            break;

                        case 1:
                            dropdown = "5";
                            break;

                        case 2:
                            dropdown = "4";
                            break;
                    }
                    if (date != null)
                    {
                        String wfToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                        // Spaces in the date are sent as %20.
                        imageUrl = apiBase() + "/wxengine/rest/map/getForecastMap?centerLat=" + centerLat + "&centerLon="+ centerLon + "&zoom=" + zoom + "&width=" + width + "&height=" + height + "&model_id=" + modelId + "&date=" + date.replace(" ", "%20") + "&image_format=png&wind_arrows=4&wind_arrow_radius=16&wf_token="+wfToken+"&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff&units_temp="+tempUnit+"&units_wind="+speedUnit+"&type=" + dropdown;
                        imageUrl+= "&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff";
                        // Wider than tall puts the legend top left with length height minus 30, so
                        // 600 gives 570. Otherwise the legend_x expression reduces to 100 / 2,
                        // which is 50.
                        if(Integer.valueOf(width) > Integer.valueOf(height))//legend location and size
                        {
                            imageUrl+="&legend_ref_pt=topleft&legend_x=10&legend_label_side=left&legend_y=10&legend_length="+(Integer.valueOf(height)-30);
                        }
                        else
                        {
                            imageUrl+="&legend_ref_pt=topleft&legend_y=10&legend_x="+(Integer.valueOf(width)-(Integer.valueOf(width)-100))/2;
                        }
                        // the token stays out of the log
                        Log.d("forecastMapActivity", ""+imageUrl.replaceAll("wf_token=[^&]*", "wf_token=***"));
                        return imageUrl;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onCancelled()
        {
            Log.d("ForecastMap", "canceled");
        }

        @Override
        protected void onPostExecute(final String result) {
            //if our fragment is detached from activity then we have trouble
            if (!isAdded()) return;
            // The time controls show the active step when it is valid, otherwise the first step.
            if (!isCancelled())
            {
                // Display last selected time step, really only default to 0 if it hasnt been set yet
                if ((validModelTimeSteps != null && !validModelTimeSteps.isEmpty()) && (activeModelTimeStep.length() > 0) && validModelTimeSteps.contains(activeModelTimeStep) && (validModelTimeStepLabels!=null && !validModelTimeStepLabels.isEmpty())  && (validModelMetaLabels!=null && !validModelMetaLabels.isEmpty()) )
                {
                    int itemIndex = validModelTimeSteps.indexOf(activeModelTimeStep);
                    if (itemIndex >= 0 && itemIndex < validModelTimeSteps.size())
                    {
                        activeModelTimeStep = validModelTimeSteps.get(itemIndex);
                    }
                    if (itemIndex >= 0 && itemIndex < validModelTimeStepLabels.size())
                    {
                        btnTime.setText(validModelTimeStepLabels.get(itemIndex));
                    }
                    if (itemIndex >= 0 && itemIndex < validModelMetaLabels.size())
                    {
                        modelTimestamp.setText(validModelMetaLabels.get(itemIndex));
                    }

                    btnTime.setSelected(true);
                    checkTimeModeIndex(itemIndex);
                }
                else
                {
                    if (!validModelTimeStepLabels.isEmpty()){
                        btnTime.setText(validModelTimeStepLabels.get(0));
                    }

                    if (!validModelTimeSteps.isEmpty()){
                        activeModelTimeStep = validModelTimeSteps.get(0);
                    }

                    btnTime.setSelected(true);
                    checkTimeModeIndex(0);
                }

                try {
                    // The callback swaps the previous bitmap for the new one from the disk cache
                    // under result as its key, then draws it. A null image retries while online.
                    imageManager.setCallback(new ImageManager.ImageManagerCallback() {
                        @Override
                        public void onImageLoaded(ImageView iv) {
                            hideProgressBar();
                        }

                        @Override
                        public void onImageDownloaded(String compoundKey) {
                            //if our fragment is detached from activity then we have trouble
                            if (!isAdded()) return;
                            Log.d("onImageDownloaded", compoundKey.replaceAll("wf_token=[^&]*", "wf_token=***"));
                            synchronized(UniversalMapFragment.this) {
                                // Recycled under the fragment lock shared with hasValidBitmap.
                                if (mGroundOverlayBitmap != null)
                                    mGroundOverlayBitmap.recycle();
                            }
                            if(isCancelled()) return;

                            synchronized(UniversalMapFragment.this) {
                                mGroundOverlayBitmap = imageManager.getBitmapFromDiskCache(result);
                            }
                            setForecastImage();
                        }

                        @Override
                        public void onNullBitmap() {
                            //if our fragment is detached from activity then we have trouble
                            if (!isAdded()) return;
                            if(isCancelled()) return;
                            // no image came back: retry the forecast map if we are online
                            hideProgressBar();
                            if(RequestManager.getInstance(getActivity()).isOnline()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        forceFMRefresh();
                                    }
                                });
                            }
                        }
                    });
                    // A null result throws on this line, and the catch hides the progress bar.
                    Log.d("onPostExecute", result.replaceAll("wf_token=[^&]*", "wf_token=***"));
                    imageManager.loadImage(result);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
        }
    }

    /**
     * Debounced reload after camera moves. It waits 750 ms with the auto update service stopped,
     * reloads when the camera or zoom changed, saves the camera, and restarts the service outside
     * forecast, radar and SST.
     */
    private class MapScrolledTask extends AsyncTask<String, Integer, Long>{
        @Override
        protected Long doInBackground(String... params) {
            try {
                Thread.sleep(750);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel(true);
            }
            if(getActivity() != null && mode != MODE_FORECAST){
                getActivity().stopService(autoRefreshIntent);
            }
            return 0L;
        }

        protected void onCancelled(Long result)
        {

        }

        protected void onPostExecute(Long result)
        {
            //if our fragment is detached from activity then we have trouble
            if (!isAdded() || getActivity() == null) return;
            if (isCancelled()) return;
            // Same +1 as getInfoHolder's request zoom.
            double	newZoom = (double) mMap.getCameraPosition().zoom + 1;
            if ((oldPosition == null) || !mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom !=newZoom)
            {
                oldPosition = mMap.getCameraPosition();
                oldPositionZoom = newZoom;
                Log.d("zoomLevel", String.valueOf(newZoom) );
                if (mode == MODE_SATELLITE || mSettings.isRadar()){
                    hideProgressBar();
                    if(!mSettings.isRadar()){
                        setRadarSstTile();
                    }
                }

                if(mSettings.isWeatherStation() || mSettings.isNowcastSpots() || mSettings.isOnsiteReports())
                {
                    obtainSpots();
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                String search_type_state = preferences.getString("search_type_state", null);
                // A stored search state other than ZOOM becomes ZOOM once the user moves the map.
                if(!TextUtils.equals(search_type_state, "ZOOM") && !TextUtils.isEmpty(search_type_state)){
                    editor.putString("search_type_state", "ZOOM");
                }
                editor.putInt("observation_map_mode", mode);
                editor.putFloat(LAST_LATITUDE, (float) oldPosition.target.latitude);
                editor.putFloat(LAST_LONGITUDE, (float) oldPosition.target.longitude);
                editor.putFloat(LAST_BEARING, oldPosition.bearing);
                editor.putFloat(LAST_TILT, oldPosition.tilt);
                editor.putFloat(LAST_ZOOM, oldPosition.zoom);
                editor.commit();
            }

            if (mode != MODE_FORECAST && mode != MODE_RADAR && mode != MODE_SEA_SURFACE && !mSettings.isRadar() && isAdded()) {
                try{
                    getActivity().startService(autoRefreshIntent);
                } catch (SecurityException | IllegalStateException ex){
                    Log.d("WAService", "Service start not allowed right now");
                    Log.w("WAService", ex.getMessage());
                }

            }
        }
    }

    /**
     * Fetches the SST dates and keeps the first one, with spaces as %20, for sstDate.
     */
    class GetSSTDate extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... params) {
            // The local variable hides the static field; the field is set in onPostExecute on the
            // main thread, and it gets "" after any failure.
            String sstDate = "";
            Log.d("CalvaRixSST", "test");
            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpGet httpget = new HttpGet(apiBase() + "/wxengine/rest/sst/getDates");

                HttpResponse response = httpclient.execute(httpget);

                InputStream is = response.getEntity().getContent();

                String textSstJSon = inputStreamToString(is).toString();
                httpclient.getConnectionManager().shutdown();
                Log.d("CalvaRixSST", textSstJSon);
                JSONObject parentObject = new JSONObject(textSstJSon);
                String textSstDate = parentObject.getJSONArray("dates").getString(0);
                sstDate = textSstDate.replace(" ", "%20");
                Log.d("CalvaRixSST", UniversalMapFragment.sstDate);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sstDate;
        }

        @Override
        protected void onPostExecute(String result)
        {
            sstDate = result;
            // Forecast mode reloads so the new date is used.
            if (mode == MODE_FORECAST && mMap != null)
            {
                refreshLastSearch();
            }
        }

        /**
         * Joins the lines with no separator, which keeps JSON text intact.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            try {
                while ((rLine = br.readLine()) != null)
                {
                    answer.append(rLine);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return answer;
        }
    }
}

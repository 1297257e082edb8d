package com.calvarix.android.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.R;
import com.calvarix.android.RadarDatesService;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.MapSettingsActivity;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.PermissionResultListener;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.RadarDates;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {

    private AlertDialog mSearchDialog;
    private Location mLocation;

    // TimeMachine
    private List<String> validModelTimeSteps;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelMetaLabels;
    private String activeModelTimeStep;

    /**
     * Tracks the tile overlays this fragment has added to the map.
     */
    final private List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    TileOverlay[] radarOverlayArray;

    /**
     * These static fields are shared by every instance and outlive the fragment. The tile provider
     * reads currentDateValue and sstDate from here.
     */
    public static ArrayList<Date> dateValues;
    public static ArrayList<String> dateStrings;
    private static int mode;
    private GoogleMap mMap;
    private static SeekBar mSeekBar;
    private static TextView mDateTextView;
    public static Date currentDateValue;
    private MapSettingsControl mSettings;
    private boolean mSpotOnsiteAnimationLoaded = true;
    private Spot lastSelectedSpot;
    public static String sstDate = "";
    private CustomTileProvider customTileProvider;
    private TileOverlay customTileOverlay;
    private LocationManager mlocManager;
    private Intent autoRefreshIntent;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private Button btnTime;
    private TextView date;
    private GetForecastMapTask getFMTask;
    private TextView modelTimestamp;
    private TextView title;

    public static boolean refreshAds = true;

    private void refreshRadar() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getString(R.string.radar_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        
        RadarDatesService service = retrofit.create(RadarDatesService.class);
        Call<RadarDates> call = service.getLatestRadarDate(getResources().getString(R.string.radar_api_key),
                                                           "SeamlessHSR");
        call.enqueue(new Callback<RadarDates>() {
            @Override
            public void onResponse(Call<RadarDates> call, Response<RadarDates> response) {
                // A response with no body changes nothing. The same holds for a failed call, which
                // is ignored, so the previous overlays and dates stay on screen.
                RadarDates radarDates = response.body();
                
                if(radarDates != null) {
                    tileOverlays.clear();
                    dateStrings.clear();
                    dateValues.clear();
                    
                    if (radarOverlayArray != null && radarOverlayArray.length > 0) {
                        for (int i = 0; i < radarOverlayArray.length -1; i++) {
                            radarOverlayArray[i].remove();
                        }
                    }
                    radarOverlayArray = null;
                    
                    // The returned list replaces the cleared one, so dateStrings now refers to the
                    // response's own list.
                    dateStrings = radarDates.getTimestamps();
                    
                    // The pattern treats the trailing Z as literal text, so the parser cannot see
                    // the offset. Setting the formatter to UTC makes the parsed Date match the
                    // server's UTC time.
                    TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    fDate.setTimeZone(timeZone);
                    
                    // Timestamps that fail to parse are logged and skipped. That means dateValues
                    // can end up shorter than dateStrings, and the same index may not point to the
                    // same frame in both lists.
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
                    // taken before any trimming, so it is always the newest entry.
                    currentDateValue = dateValues.get(dateValues.size() - 1);
                    
                    // Feeds with more than 25 timestamps keep only the newest 24. For example, 30
                    // entries keep indices 6 to 29. Exactly 25 entries are kept as they are. The
                    // sublist is copied into a new ArrayList, so it no longer depends on the list
                    // it was cut from.
                    if (dateValues.size() > 25) {
                        dateValues = new ArrayList<Date>(dateValues.subList(dateValues.size() - 24, dateValues.size()));
                    }
                    
                    // mode 5 = radar
                    if (customTileProvider == null) {
                        // The provider reads currentDateValue and sstDate each time it is asked
                        // for tiles. Changing those static fields changes later tiles without
                        // building a new provider. Mode 5 requests radar tiles.
                        customTileProvider = new CustomTileProvider(5, currentDateValue) {
    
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
                        // The existing provider is reused and only its mode changes. Its old
                        // overlay is dropped from the tracking list before it is removed from the
                        // map.
                        customTileProvider.setMode(5);
                        tileOverlays.remove(customTileOverlay);
                    }
                    
                    if (customTileOverlay != null) {
                        customTileOverlay.remove();
                    }
                    
                    // A new overlay is added each time so the map requests tiles again for the
                    // current mode and date.
                    customTileOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
                    // Transparency 0 draws the overlay fully opaque.
                    customTileOverlay.setTransparency(0.0f);
                    tileOverlays.add(customTileOverlay);
                    
                    // Both progress markers are set to 24, the number of frames kept when the list
                    // is trimmed.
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
     * Requires a selected spot; lastSelectedSpot must not be null.
     */
    private void autoRefresh() {
        RequestManager.getInstance(getActivity()).getSpotById(lastSelectedSpot.getSpotId(), spotLoadingListener);
    }
    
    /**
     * The date label shows the newest frame already loaded, before any refresh. With radar enabled
     * and mode not 6, new dates are fetched asynchronously. Otherwise the provider is switched to
     * satellite mode (6) at once.
     */
    private void setRadarSstTile() {
        
        if (mMap == null) {
            return;
        }
        
        if (mDateTextView != null && !dateValues.isEmpty()) {
            mDateTextView.setText(Utils.getVisibleFormattedRadarTimeString(dateValues.get(dateValues.size() - 1)));
        }
        if (Util.isNetworkConnected(getActivity())) {
            // mode 6 = satellite
            if (mSettings.isRadar() && mode != 6) {
                refreshRadar();
            } else {
                if (customTileProvider == null) {
                    customTileProvider = new CustomTileProvider(6, currentDateValue) {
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
                    customTileProvider.setMode(6);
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
     * The time index selects entries from three parallel lists, each checked against its own size.
     * If validModelTimeSteps is shorter than the label list, the last step is used.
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

                if (time < validModelTimeSteps.size()) {
                    activeModelTimeStep = validModelTimeSteps.get(time);
                } else if (validModelTimeSteps.size() > 0) {
                    activeModelTimeStep = validModelTimeSteps.get(validModelTimeSteps.size() - 1);
                }
            }

            mSettings.setActiveModelTimeStep(activeModelTimeStep);
            // A pending forecast map load is cancelled before a new one is forced, since its
            // result belongs to the previous time step.
            if (getFMTask != null) {
                getFMTask.cancel(true);
            }
            
            forceFMRefresh();
        }
        
        checkTimeModeIndex(time);
    }
    
    /**
     * The forward arrow is dimmed on the last index and the back arrow on index 0. With 3 labels,
     * index 0 dims back and index 2 dims forward. Indices outside the labels leave both arrows as
     * they are.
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
    
    private void prepareActionBar() {
        if (actionBarHolder==null) {
            return;
        }
        actionBarHolder.title.setVisibility(View.GONE);
        actionBarHolder.headerLogo.setVisibility(View.VISIBLE);
        actionBarHolder.progressBar.setVisibility(View.INVISIBLE);

        SharedPreferences mapPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mapPreferences.getInt("observation_map_mode", 0);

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
                // The search dialog opens only when none is showing, so repeated taps do not stack
                // dialogs.
                if (mSearchDialog == null) {
                    showSearchDialog();
                } else if (!mSearchDialog.isShowing()) {
                    showSearchDialog();
                }
            }
        });
        
        actionBarHolder.btnReport.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }
                // The location is cleared first so a fix from an earlier tap is never reused. The
                // map's own fix is read only while its my-location layer is enabled.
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
                                    // No provider fix is available, so the unknown-location marker
                                    // is passed and only a toast is shown.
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

        actionBarHolder.btnSettings.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // Request code 444 identifies the map settings result.
                MapSettingsActivity.startForResult(getActivity(), mSettings, 444);
            }
        });
        
        if ( ! mSpotOnsiteAnimationLoaded) {
            showProgressBar();
        }
    }

    // -1000.00 for both coordinates marks an unknown location
    private void startOnsiteReportActivity(double latitude, double longitude) {
        // Both coordinates must equal the -1000 marker. A real latitude lies between -90 and 90,
        // so a real fix never matches.
        if (latitude == -1000.00 && longitude == -1000.00) {
            Toast.makeText(getActivity(), R.string.unnable_determine_location, Toast.LENGTH_SHORT).show();
        } else {
            // Request code 333 identifies the onsite report result.
            OnsiteReportActivity.startForResult(getActivity(), latitude, longitude, 333);
        }
    }
    
    /**
     * If the my-location layer is off or has no fix yet, the camera moves to the last provider fix
     * instead, after asking for permission. The location passed in is used only when the map
     * already has a fix. Zoom level 8 is used in both paths.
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
     * Tries GPS, then network, then passive, and returns the first last-known fix found. The fix
     * may be old. Returns null when there is no location manager or fine location permission has
     * not been granted.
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
    
    private void updateTitle() {
        // The active profile id is read before the network check, so the user must already be
        // available even when offline.
        final int profileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();
        if (getActivity() != null && Util.isNetworkConnected(getActivity())) {
            com.braravio.library.request.RequestManager.getInstance().getProfiles(getActivity(),
                    WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(),
                    new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // The response can arrive after the fragment has been detached, and the title
                    // and resource lookups below need it attached.
                    if (!isAdded()) {
                        return;
                    }
                    Profiles profiles = (Profiles) msg.obj;

                    List<Profile> list = profiles.getProfiles();

                    // With no profiles, the title falls back to Favorites and ads are refreshed
                    // only while the static flag allows it.
                    if (list == null || list.isEmpty()) {
                        actionBarHolder.title.setText(R.string.favorites);
                        if (refreshAds) {
                            refreshAds();
                        }
                        return;
                    }

                    // Only the active profile sets the title. The default Favorites profile is
                    // shown with the username when signed in. If no profile matches, the title is
                    // left unchanged.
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
                                // The stored index follows the item order: 0 is 72 hours, 1 is 48
                                // and 2 is 24. commit writes synchronously, so refreshLastSearch
                                // sees the new value.
                                pref.edit().putInt("onsite_reports_duration", which).commit();
                                dialog.dismiss();
                                refreshLastSearch();
                            }
                        }).show();
    }
    
    /**
     * Maps the shared mode to a label. Mode 3 and any unlisted value give an empty string.
     */
    private String getModeString() {
        if (mode == 0) {
            return "Wind_Observation";
        } else if (mode == 1) {
            return "Onsite_Reports";
        } else if (mode == 2) {
            return "Forecast";
        } else if (mode == 4) {
            return "Nowcast";
        } else if (mode == 5) {
            return "Radar";
        } else if (mode == 6) {
            return "Satellite";
        } else if (mode == 7) {
            return "Sea_Surface";
        } else {
            return "";
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // mode 2 = forecast
        if (mode != 2 && isAdded()) {
            // The auto-refresh service is not started in forecast mode. startService can throw
            // when the app is not allowed to start a service at that moment. Both exceptions are
            // logged so onStart still completes.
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
            // The ads flag is stored as text and compared case-insensitively with "true". show_ads
            // defaults to "1".
            if ("true".equalsIgnoreCase(RequestManager.getInstance(getActivity()).getUser().getCanToggleAds())) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                String showAds = sharedPreferences.getString("show_ads", "1");
                if (showAds.equalsIgnoreCase("1")) {

                }
            }
        }
    }
}

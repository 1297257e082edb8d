package com.calvarix.android.fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvarix.android.LegendAdapter;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.SingleItemLegendPage;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.User;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.Utils;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.DownloadLegend;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that combines the Google map, a pager of legend pages, the radar and satellite frame
 * animation and saving the current view as a favorite map. mode is static, so it is shared by
 * every instance; 2 is the forecast mode that saveMap writes as "fx".
 */
public class UniversalMapFragment extends PermissionRequestFragment
        implements ISearchable, OnMapReadyCallback {

    private RelativeLayout upgradeLayout;
    private TextView upgradeButtonText;
    private Button upgradeButton;

    private GoogleMap mMap;
    private TileOverlay customTileOverlay;

    private final List<Marker> markerList = new ArrayList<>();

    private ImageManager imageManager;
    private boolean imageManagerInitializated = false;

    private List<Spot> spotList = new ArrayList<>();
    private LegendAdapter legendAdapter;
    private List<LegendPage> legendPages = new ArrayList<>();
    private TabLayout tabLayout;
    private static SeekBar mSeekBar;
    private ImageButton playPauseButton;

    private MapSettingsControl mSettings;

    private static int mode;

    private CustomAnimationView customAnimationView;

    private boolean isNotMoved;
    private boolean isLoading;

    /**
     * With tilt or rotation the visible region is a quadrilateral. The bounds are the smallest box
     * holding its four corners, so points just outside the view can still count as visible.
     * Requires mMap to be set.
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
     * Stores camera, background, mode and overlays as the "options" JSON of a Map container for
     * the active profile. If a JSONException occurs, the keys written before the failure are still
     * sent. The request is sent only when signed in.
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
            if (mode == 2) mapJSON.put("mapMode", "fx");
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
                                // Marker titles must be numeric spot ids. A non-numeric title
                                // throws NumberFormatException, which the JSONException catch
                                // below does not handle.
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

            // The markers object is added only when some marker is on screen, even if no spot
            // matched it.
            if (isVisible) overlays.put("markers", markers);

            //ONSITE REPORTS
            if (mSettings.isOnsiteReports()) {
                JSONObject reports = new JSONObject();
                // 0 → 3 days (4320 min), 1 → 2 days (2880), 2 → 1 day (1440). Any other duration
                // leaves the reports object empty.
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
            if (mode == 2) {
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

        // getUser() must be non-null even when signed out, because it is read before the sign-in
        // check.
        int activeProfileId = RequestManager.getInstance(getActivity()).getUser().getActiveProfileId();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("profile_id", activeProfileId + "");
        params.put("container_type_id", "Map");
        params.put("options", mapJSON.toString());
        params.put("name", title);

        if (RequestManager.getInstance(getActivity()).isSignedIn()) {
            com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(getActivity(), WFConfig.apiKey, RequestManager.getInstance(getActivity()).getUser().getToken(),
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            Boolean isSaved = (Boolean) msg.obj;
                            // msg.obj must be a Boolean. Unboxing null throws.
                            if (isSaved) {
                                Toast.makeText(getActivity(), R.string.added_to_favorite, Toast.LENGTH_SHORT).show();
                                // The count is kept per profile, e.g. profile 12 uses the key
                                // "map_count12".
                                int count = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("map_count" + activeProfileId, 0);
                                count++;
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("map_count" + activeProfileId, count).commit();
                            } else if (!Util.isNetworkConnected(getActivity())) {
                                Toast.makeText(getActivity(), R.string.NoInternet, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, params);
        }
    }

    /**
     * Replaces every legend page with one bitmap page, so the tabs are hidden. The bitmap is
     * cached only when the image manager exists and decoding succeeded.
     */
    private void cacheBitmapAndRefreshLegend(String url) {
        BitmapDrawable legend_img = new BitmapDrawable(getResources(), url);
        if (imageManagerInitializated) {
            if (url != null && legend_img.getBitmap() != null) imageManager.addBitmapToCache(url, legend_img.getBitmap());
        }

        legendPages.clear();
        legendPages.add(new BitmapLegendPage(legend_img.getBitmap()));
        tabLayout.setVisibility(View.GONE);
        legendAdapter.notifyDataSetChanged();
    }

    private void refreshLegend() {
        legendPages.clear();
        legendPages.addAll(getLegendPages());
        // Tabs only make sense with more than one page to switch between.
        if (legendPages.size() == 1) tabLayout.setVisibility(View.GONE);
        else tabLayout.setVisibility(View.VISIBLE);
        legendAdapter.notifyDataSetChanged();
    }

    private List<LegendPage> getLegendPages() {
        List<LegendPage> pages = new ArrayList<>();
        // Forecast mode always has exactly one legend page.
        if (mode == 2) {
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
                // The parameter is written before getForecastLegendBitmap because that method
                // reads it from preferences to choose the legend. The value is persisted, so with
                // both radar and SST on, the stored value ends as 3.
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 4).commit();

                pages.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
            if (mSettings.isSst()) {
                PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putInt("forecast_map_parameter", 3).commit();

                pages.add(new BitmapLegendPage(getForecastLegendBitmap()));
            }
        }
        return pages;
    }

    /**
     * Lookup order: memory cache, then the file on disk, then a background download. The download
     * path returns null at once. When the download finishes, cacheBitmapAndRefreshLegend replaces
     * all legend pages with the downloaded one.
     */
    private Bitmap getForecastLegendBitmap() {
        String temperature_unit;
        String wind_speed_unit;

        int type = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt("forecast_map_parameter", 0);
        wind_speed_unit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("wind_speed_unit", "kph");
        temperature_unit = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("temperature_unit", "C");
        String smallProgressImg = "";

        switch (type) {
            case 0:
                smallProgressImg = getString(R.string.wind_low);
                break;
            case 1:
                smallProgressImg = getString(R.string.air_temp);
                break;
            case 2:
                smallProgressImg = getString(R.string.pressure);
                break;
            case 3:
                smallProgressImg = getString(R.string.sst_low);
                break;
            case 4:
                smallProgressImg = getString(R.string.radar_reflect);
                break;
        }

        String orientation;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }
        // For example, wind in portrait with "kph" and "C" resolves to <external files>/Wind
        // Alert/legend/<wind_low text>/portrait/kph/c.png. The download callback must decode this
        // same path.
        String urlGenLegend = CalvaRixApplication.getInstance().getExternalFilesDir(null)  + "/Wind Alert" + "/legend/" + smallProgressImg + "/" + orientation + "/" + wind_speed_unit.toLowerCase() + "/" + temperature_unit.toLowerCase() + ".png";

        Bitmap legend_img;
        if (imageManagerInitializated)
            legend_img = imageManager.getBitmapFromCache(urlGenLegend);
        else legend_img = null;
        if (legend_img != null) return legend_img;
        // Decodes the file at this path. getBitmap() is null when no file is there yet.
        BitmapDrawable leg = new BitmapDrawable(getResources(), urlGenLegend);
        legend_img = leg.getBitmap();
        if (legend_img != null) return legend_img;

        double ldpi = getResources().getDisplayMetrics().density;

        int fontsize;

        // Displays denser than 1.5 (above hdpi) ask the server for the larger font.
        if (ldpi > 1.5) {
            fontsize = 20;
        } else {
            fontsize = 16;
        }

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The legend is requested 20 px narrower than the screen and a fixed 50 px high.
            int width = displayMetrics.widthPixels - 20;
            int height = 50;
            String legendUrl = String.format(Locale.US, "https://api.mapservice.example/wxengine/rest/map/getLegend?legend=%s&width=%d&height=%d&units_wind=%s&color_bg=transparent&color_font=ffffff&font_size=%d&image_format=png&wf_token=%s", smallProgressImg, width, height, wind_speed_unit, fontsize, RequestManager.getInstance(getActivity()).getUser().getToken());

            // Radar uses a fixed image, so width, units and font size have no effect for it.
            if (smallProgressImg.equals(getString(R.string.radar_reflect)))
                legendUrl = "https://cdn.mapservice.example/assets/radar/radar-legend-320-transparent%402x.png";
            //DOWNLOAD LEGEND
            DownloadLegend loadLegend = new DownloadLegend(getActivity(), smallProgressImg, orientation, legendUrl, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Boolean isDownloaded = msg.getData().getBoolean("message");
                    // The callback can arrive after the fragment is detached, when getResources()
                    // would throw.
                    if (isAdded() && isDownloaded) {
                        cacheBitmapAndRefreshLegend(urlGenLegend);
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
     * Reads the feature list cached as JSON in preferences and picks the upsell text. A "41" match
     * shows its text and ends the search. A "11" match only shows its text after the loop, and
     * only if no later "41" match came first. Nothing happens without an activity or a cached
     * list.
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

                        // Clearing the flag before the break keeps an earlier "11" match from
                        // replacing this text with the shorter one after the loop.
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
     * Shows the upgrade bar with the given text. Tapping it opens sign-up.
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

    private class MapInfoHolder {
        double left;
        double top;
        double right;
        double bottom;
        double zoom;
    }

    /**
     * Worker thread that saves each URL of aurl as <index>.png in the radar or satellite folder
     * and reports the result to the UI thread through handler.
     */
    public class DownloadFiles extends Thread {
        private String[] aurl;

        public DownloadFiles(String[] aurl) {
            this.aurl = aurl;
        }

        /**
         * volatile so that cancel() from another thread is seen by the download loop between
         * frames.
         */
        private volatile boolean running = true;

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
         * new Handler() binds to the looper of the thread that constructs DownloadFiles. It must
         * be built on the main thread, because handleMessage touches views.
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
                        if (((mSettings.isRadar() || mode == 6) && isNotMoved)) {
                            if (customTileOverlay != null)
                                customTileOverlay.setVisible(false);
                            setRadarControlsVisible(true);
                            customAnimationView.setVisibility(View.VISIBLE);
                            customAnimationView.setImageManager(imageManager);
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
                // Runs a single pass, because running is cleared at the end of the first
                // iteration.
                while (running) {
                    String dir = "satellite";

                    if ((mSettings.isRadar())) {
                        dir = "radar";
                    }

                    File imageFile = new File(CalvaRixApplication.getInstance().getExternalFilesDir(null) + "/Wind Alert/" + dir);
                    // Old frames are removed first so frames from an earlier run never mix with
                    // the new ones.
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

                                    // Frames are named by index: 0.png, 1.png, …, matching the
                                    // order of aurl.
                                    FileOutputStream outStream = new FileOutputStream(new File(imageFile, i + ".png"));
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = inputStream.read(buffer)) > -1) {
                                        outStream.write(buffer, 0, len);
                                    }
                                    inputStream.close();
                                    outStream.flush();
                                    outStream.close();

                                    // Secondary progress shows the index of the last saved frame,
                                    // e.g. 3 after the fourth frame.
                                    mSeekBar.setSecondaryProgress(i);
                                } else {
                                    Log.e(DownloadFiles.class.getSimpleName(),
                                            "status code: " + c.getResponseCode() + ", " + c.getResponseMessage());
                                    error = true;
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
                                // without case.
                                if ("No space left on device".equalsIgnoreCase(e.getMessage())) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    alert.setTitle("Error");
                                    alert.setMessage("Error downloading radar data.  There is no space left on your device.");
                                    alert.setPositiveButton("Yes", null);
                                    alert.show();
                                }
                                error = true;
                                threadMsg(false);
                                break;

                            }
                        } else {
                            // After a cancel, each remaining index posts a failure and resets the
                            // secondary progress.
                            threadMsg(false);
                            mSeekBar.setSecondaryProgress(0);
                        }


                    }

                    running = false;
                    // A cancelled run leaves error false, so it also posts a success message after
                    // its failures.
                    if (!error) {
                        threadMsg(true);
                    }


                }
                // notify() needs the monitor of this thread object, which is why the loop runs
                // inside synchronized (this). It wakes any thread waiting on that object.
                this.notify();
            }
        }
    }
}

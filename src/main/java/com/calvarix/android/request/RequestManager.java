/*
 * Builds URLs for a remote REST service under the /wxengine/rest path, starts one request task per
 * call, and keeps the signed-in user and signed-out favorites in SharedPreferences. Callers get
 * the shared instance through getInstance, which also replaces the static Context that every other
 * method uses. Each request method fills a UrlBuilder with a path and parameters, some of them
 * read from the default SharedPreferences, and runs a request subclass on
 * AsyncTask.THREAD_POOL_EXECUTOR from Honeycomb on, or with plain execute below that. Replies come
 * back through listener interfaces or Handlers. User state is stored in the "wfPrefs" file as a
 * Gson-written "currentUser" JSON string and a separate "token" string; saveUser writes them and
 * getUser reads them. authUser and checkToken both save the user, set the "show_ads" preference
 * and may show a dialog whose buttons are supplied by the server.
 */
package com.calvarix.android.request;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.commonsware.cwac.cache.CacheBase;
import com.derektrauger.library.imaging.ImageManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.braravio.library.data.Profile;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.Feedback;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.data.OnsiteReportPost;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.SpotListItem;
import com.calvarix.android.data.User;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IAuthentificationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    /** preferences with current user for shared preferences! */
    public static final String WFPREFS = "wfPrefs";
    /**
     * Shared by all callers and overwritten by every getInstance call, so each method uses
     * whichever Context was passed in last, including Handlers and dialogs created later.
     */
    private static Context context;
    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static RequestManager instance = new RequestManager();
    /**
     * Reassigned by many methods before use (getUser, saveUser, hasToken, the favorites methods,
     * authUser), so it only holds whichever preferences file was opened last.
     */
    private SharedPreferences mPreferences;
    /**
     * authUser reads the push registration key from this preferences file, stored under
     * REGISTRATION_KEY, and sends it to registerDevice after a successful login.
     */
    private static String C2DM_PREFS = "c2dmPref";
    private static String REGISTRATION_KEY = "registrationKey";
    private ArrayList<Profile> mProfiles;
    /**
     * Starts as an empty array, so updateCache(null) still has an array to merge with the local
     * favorites before any search has stored IDs.
     */
    private int[] lastSearchIDs = new int[0];
    /**
     * Written only by the Handler inside getAlertDevice(); stays 0 until the first reply arrives.
     */
    private int alertDeviceId = 0;

    private RequestManager() {

    }

    /**
     * Stores cont in the static context field on every call before returning the single instance,
     * so a call with a short-lived Context changes what all later requests use.
     */
    public static RequestManager getInstance(Context cont) {
        context = cont;
        return instance;
    }

    /**
     * Throws so that no copy of the single instance can be made through clone.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Maps the "sort_order_search" string preference to a server sort key, with a default of "5"
     * that gives "wind_speed"; for example "3" gives "provider". Any other number gives null and
     * callers then send no sort parameter, while a non-numeric value makes Integer.parseInt throw.
     */
    private String getSearchSortOrder() {
        String sort_order = PreferenceManager.getDefaultSharedPreferences(context).getString("sort_order_search", "5");
        switch (Integer.parseInt(sort_order)) {
            case 2:
                return "name";
            case 3:
                return "provider";
            case 4:
                return "rank";
            case 5:
                return "wind_speed";
        }
        return null;
    }

    /**
     * Same mapping for favorites, read from "profile_view_state" with a default of "6" that gives
     * "user_defined". Case 5 sends "windspeed" here but "wind_speed" in the search sort; the
     * server receives whichever string is returned.
     */
    private String getFavoriteSortOrder(){
        String sort_order = PreferenceManager.getDefaultSharedPreferences(context).getString("profile_view_state", "6");
        switch (Integer.parseInt(sort_order)) {

            case 2:
                return "name";
            case 3:
                return "provider";
            case 4:
                return "rank";
            case 5:
                return "windspeed";
            case 6:
                return "user_defined";

        }
        return null;
    }
    /**
     * Text search with a fixed page size of 15. mapSearchRequest=true is added when the int
     * preference "mViewMode" is 1, and a missing preference also counts as 1 because that is the
     * default.
     */
    public Request getSpotSetBySearch(String search, int requestType, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");
        SpotSetRequest req = new SpotSetRequest(context, requestType, callback);
        url.addParameter("search", search);
        String sort = getSearchSortOrder();
        if (sort != null) url.addParameter("sort", sort);
        url.addParameter("num_per_page", "15");
        if(PreferenceManager.getDefaultSharedPreferences(context).getInt("mViewMode", 1)==1){
            url.addParameter("mapSearchRequest", "true");
        }

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run in parallel with other
        // AsyncTasks, since plain execute runs tasks one after another from Honeycomb on. Below
        // Honeycomb, execute is used because executeOnExecutor does not exist there. Every request
        // method in this class uses the same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }
    /**
     * Search overload that always sorts by "star" and sets search_dist to 65 through
     * addParameterIgnoreReplace. It uses the SpotSetRequest constructor that takes a boolean and a
     * spotType, and marks the request with setWindList(true) before starting it.
     */
    public Request getSpotSetBySearch(String search, int requestType, int maxSpots,int spotType, SpotSetRequest.IOnSpotSetRequestListener callback){

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetBySearch");
        url.addParameter("num_per_page", maxSpots).
                addParameter("search", search).
                addParameter("sort", "star").
                addParameterIgnoreReplace("search_dist", "65");

        SpotSetRequest req = new SpotSetRequest(context,true, requestType,spotType, callback);
        req.setWindList(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;

    }

    /**
     * Lat/lon version of the "star"-sorted request; the coordinates are passed as the caller's
     * strings, and the page size comes from maxSpots.
     */
    public Request getSpotSetByLocation(String lat,String lon, int requestType,int maxSpots, int spotType, SpotSetRequest.IOnSpotSetRequestListener callback) {


        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
        url.addParameter("num_per_page", maxSpots).
                addParameter("sort", "star").
                addParameterIgnoreReplace("search_dist", "65").
                addParameter("lat", lat).
                addParameter("lon", lon);

        SpotSetRequest req = new SpotSetRequest(context,true, requestType,spotType, callback);
        req.setWindList(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;

    }
    /**
     * Sends a new order of spots for the active profile. Only list items whose getListItemType()
     * is 0 are kept and cast to Spot, and items of any other type are dropped. For example, [spot
     * A (type 0), item of type 1, spot B (type 0)] sends [A, B].
     */
    public Request sortSpotsInProfileRequest(List<SpotListItem> sortedSpots){

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/sortSpotsInProfile");
        List<Spot> actualSpots = new ArrayList<Spot>();
        for(int i=0;i<sortedSpots.size();i++){
            if(sortedSpots.get(i).getListItemType()==0){
                actualSpots.add((Spot)sortedSpots.get(i));
            }
        }
        // The profile id comes from getUser(), which reads the stored user JSON, so it is the
        // active profile saved by the last login or token check.
        SortSpotsRequest req = new SortSpotsRequest(context,getInstance(context).getUser().getActiveProfileId(),actualSpots);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;


    }
    /**
     * Location overload with 10 results per page and the user's search sort order. Any exception
     * while reading loc, such as a null Location, sends lat and lon as 0.0 instead.
     */
    public Request getSpotSetByLocation(Location loc, int requestType, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
        SpotSetRequest req = new SpotSetRequest(context, requestType, callback);
        try {
            url.addParameter("lat", String.valueOf(loc.getLatitude()));
            url.addParameter("lon", String.valueOf(loc.getLongitude()));
        } catch (Exception e) {
            url.addParameter("lat", String.valueOf(0.0));
            url.addParameter("lon", String.valueOf(0.0));
        }
        url.addParameter("num_per_page", "10");
        String sort = getSearchSortOrder();
        if (sort != null) url.addParameter("sort", sort);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }

    /**
     * Sends latitude and longitude as the caller's strings, with no parsing or range check.
     */
    public Request getSpotSetByLocation(String latitude, String longitude, int requestType, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByLatLon");
        SpotSetRequest req = new SpotSetRequest(context, requestType, callback);
        url.addParameter("lat", latitude);
        url.addParameter("lon", longitude);
        url.addParameter("num_per_page", "10");
        String sort = getSearchSortOrder();
        if (sort != null) url.addParameter("sort", sort);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }

    /**
     * Requests spots inside a bounding box at a zoom level. The marker size parameters use the
     * same SDK check as the executor choice: 70 on Honeycomb and later, 90 below it.
     */
    public Request getSpotSetByZoomLevel(int requestType, String latMin, String lonMin, String latMax, String lonMax, String zoom,  SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByZoomLevel");
        SpotSetRequest req = new SpotSetRequest(context, requestType, callback);
        url.addParameter("lat_min", latMin);
        url.addParameter("lat_max", latMax);
        url.addParameter("lon_min", lonMin);
        url.addParameter("lon_max", lonMax);
        url.addParameter("zoom", zoom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            url.addParameter("marker_h", 70);
            url.addParameter("marker_w", 70);
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            url.addParameter("marker_h", 90);
            url.addParameter("marker_w", 90);
            req.execute(url);
        }
        return req;
    }

    /**
     * Returns null without making a request when no Context has been set yet; in every other case
     * it returns the started task.
     */
    public Request getOnsiteReports(String latMin, String lonMin, String latMax, String lonMax, String zoom, ImageManager im, GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener) {
        if (context == null)
            return null;
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/report/getOnsiteReportSet");
        // The int preference "onsite_reports_duration" selects the look-back window in minutes: 0
        // gives 4320, 1 gives 2880, 2 gives 1440 (24*60). Any other value keeps the initial 4320.
        int timeSetting = PreferenceManager.getDefaultSharedPreferences(context).getInt("onsite_reports_duration", 0);
        int time = 4320;
        switch (timeSetting) {
            case 0:
                time = 4320;
                break;
            case 1:
                time = 2880;
                break;
            case 2:
                time = 24 * 60;
                break;
        }
        GetOnsiteReportsRequest req = new GetOnsiteReportsRequest(context, im, listener);
        url.addParameter("time_start_offset_minutes", time);
        url.addParameter("report_type", "human");
        url.addParameter("lat_min", latMin);
        url.addParameter("lat_max", latMax);
        url.addParameter("lon_min", lonMin);
        url.addParameter("lon_max", lonMax);
        url.addParameter("zoom", zoom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }

    /**
     * Single-point lookup through getSpotSetByList, with the coordinates sent as the "lat:lon"
     * pair. Locale.US keeps '.' as the decimal separator on every device locale, so 52.5 and 13.4
     * become "52.500000:13.400000".
     */
    public void getSpotSetByLocation(double lat, double lon, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        url.addParameter("spot_list", String.format(Locale.US, "%f:%f", lat, lon));
        SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Asks the server to send a password reset token to the given address; is_dup_lockout is
     * always sent as 0.
     */
    public void resetPassword(String email, ResetPassRequest.IOnResetPassRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/sendPasswordResetToken");
        url.addParameter("wf_username", email);
        url.addParameter("is_dup_lockout", 0);
        ResetPassRequest req = new ResetPassRequest(context, callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Fetches the spots of the server-side profile with the favorites sort order. authUser calls
     * this with a null callback, and the request still runs.
     */
    public Request getFavorites(SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByProfile");
        SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        String sort = getFavoriteSortOrder();
        if (sort != null) url.addParameter("sort", sort);
        Log.d("getFavoritesURL", String.valueOf(url.getURI()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }

    /**
     * Refreshes the spots given in spots, or the last search IDs when spots is null, together with
     * the local favorites, through one getSpotSetByList request. Any exception is caught and
     * printed.
     */
    public void updateCache(int[] spots) {
        try {
            if (spots == null)
                spots = getLastSearchIDs();
            try {
                // Favorites come first and the spot IDs after them. For example, favorites with
                // IDs [7, 9] and spots [3] give [7, 9, 3]. If reading the favorites throws, spots
                // is left as it was and the refresh continues.
                ArrayList<Spot> favorites = getLocalFavorites();
                int[] temp = new int[spots.length + favorites.size()];
                for (int i = 0; i < favorites.size(); i++)
                    temp[i] = favorites.get(i).getSpotId();
                System.arraycopy(spots, 0, temp, favorites.size(), spots.length);
                spots = temp;
            } catch (Exception e) {

            }
            // With no IDs at all, no request is made.
            if (spots.length > 0) {
                CacheBase.DiskCachePolicy policy = new CacheBase.DiskCachePolicy() {
                    @Override
                    public boolean eject(File file) {
                        // A cached file counts as expired once it is older than the "auto_refresh"
                        // minutes; the default of 15 gives 15*1000*60 = 900000 ms.
                        return ((System.currentTimeMillis() - file.lastModified()) > (getAutoUpdateTime() * 1000 * 60));
                    }
                };
                // Each ID is followed by a comma, so [7, 9, 3] gives "7,9,3," with a trailing
                // comma.
                String spotlist = "";
                for (int i = 0; i < spots.length; i++)
                    spotlist += spots[i] + ",";
                UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
                url.addParameter("spot_list", spotlist);
                // Runs with no listener, so nothing in this class is told when the refresh
                // finishes.
                SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } else {
                    req.execute(url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full-screen graph request. In mode 1 the width loses 20 dp (converted to pixels), the height
     * is the screen height in dips minus 30, and the long time-end offset is added. In any other
     * mode the height is one of two constants chosen by the screen's aspect ratio.
     */
    public void getDetailedGraph(int spotId, int graphIndex, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float height_pixel = context.getResources().getDisplayMetrics().heightPixels;
        float width_pixel = context.getResources().getDisplayMetrics().widthPixels;
        float height_dp;

        if (graphIndex == 1) {
            width_pixel -= dipsToPixel(20);
            height_dp = pixelToDips(height_pixel) - 30;
            url.addParameter("time_end_offset_hours", GraphRequest.TIME_OFFSET_LONG);
        } else {
            // A portrait screen of 1080x1920 px has a ratio of 1.78, which is above 1.5, so it
            // gets LONG_GRAPH_HEIGHT. A 1200x1600 screen has a ratio of 1.33 and gets
            // GRAPH_HEIGHT.
            height_dp = (height_pixel / width_pixel > 1.5f) ? GraphRequest.LONG_GRAPH_HEIGHT : GraphRequest.GRAPH_HEIGHT;
        }

        Log.d("CalvaRix", "Getting Graph: " + width_pixel + "x" + height_dp);
        String color_axes = GraphRequest.COLOR_AXES;
        url.addParameter("spot_id", String.valueOf(spotId));
        // The width is converted to dips by dividing by the scale from GraphRequest.getScale, then
        // truncated to an int.
        url.addParameter("graph_width", String.valueOf((int) (pixelToDips(width_pixel))));
        url.addParameter("graph_height", String.valueOf((int) (height_dp)))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("color_axes", color_axes);
        // The scale sent to the server is the one pixelToDips divides by, so the server's output
        // matches the requested width and height in dips.
        url.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
        Log.d("graphRequest", url.toString());
        Log.d("graphRequestWidth", String.valueOf(width_pixel));
        Log.d("graphRequestHeight", String.valueOf(height_dp));
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }


    }

    /**
     * Forecast graph of type "line1" for a time window in hours. It sends the width in raw pixels
     * and always sends "160" as the height, so the computed height_dp is only logged. The scale is
     * fixed at "1".
     */
    public void getForecastGraphImage(int spotId, boolean isFavorite, int hoursStart, int hoursEnd, int graphIndex, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float height_pixel = context.getResources().getDisplayMetrics().heightPixels;
        float width_pixel = context.getResources().getDisplayMetrics().widthPixels;
        float height_dp;

        if (graphIndex == 1) {
            width_pixel -= dipsToPixel(20);
            height_dp = pixelToDips(height_pixel) - 30;
        } else {
            height_dp = (height_pixel / width_pixel > 1.5f) ? GraphRequest.LONG_GRAPH_HEIGHT : GraphRequest.GRAPH_HEIGHT;
        }

        Log.d("CalvaRix", "Getting Graph: " + width_pixel + "x" + height_dp);
        // Favorites are identified by fav_spot_id and other spots by spot_id, so the same number
        // refers to a different record depending on isFavorite.
        if (isFavorite)
            url.addParameter("fav_spot_id", String.valueOf(spotId));
        else
            url.addParameter("spot_id", String.valueOf(spotId));
        String color_axes = GraphRequest.COLOR_AXES;
        url.addParameter("graph_width", String.valueOf((int) (width_pixel)));
        url.addParameter("graph_height", "160")
                .addParameter("hide_arrows", "true")
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line1")
                .addParameter("time_start_offset_hours", String.valueOf(hoursStart))
                .addParameter("time_end_offset_hours", String.valueOf(hoursEnd))
                .addParameter("color_axes", color_axes)
                .addParameter("event", "spotdetail");
        url.addParameter("scale", "1");
        Log.d("graphRequest", url.toString());
        Log.d("graphRequestWidth", String.valueOf(width_pixel));
        Log.d("graphRequestHeight", String.valueOf(height_dp));
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }


    }

    /**
     * Works like getForecastGraphImage, but asks for type "bar", takes hide_arrows from
     * GraphRequest, and sends an empty event.
     */
    public void getForecastTableImage(int spotId, boolean isFavorite, int hoursStart, int hoursEnd, int graphIndex, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float height_pixel = context.getResources().getDisplayMetrics().heightPixels;
        float width_pixel = context.getResources().getDisplayMetrics().widthPixels;
        float height_dp;

        if (graphIndex == 1) {
            width_pixel -= dipsToPixel(20);
            height_dp = pixelToDips(height_pixel) - 30;
        } else {
            height_dp = (height_pixel / width_pixel > 1.5f) ? GraphRequest.LONG_GRAPH_HEIGHT : GraphRequest.GRAPH_HEIGHT;
        }

        Log.d("CalvaRix", "Getting Graph: " + width_pixel + "x" + height_dp);
        if (isFavorite)
            url.addParameter("fav_spot_id", String.valueOf(spotId));
        else
            url.addParameter("spot_id", String.valueOf(spotId));
        String color_axes = GraphRequest.COLOR_AXES;
        url.addParameter("graph_width", String.valueOf((int) (width_pixel)));
        url.addParameter("graph_height", "160")
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "bar")
                .addParameter("time_start_offset_hours", String.valueOf(hoursStart))
                .addParameter("time_end_offset_hours", String.valueOf(hoursEnd))
                .addParameter("color_axes", color_axes)
                .addParameter("event", "");
        url.addParameter("scale", "1");
        Log.d("graphRequest", url.toString());
        Log.d("graphRequestWidth", String.valueOf(width_pixel));
        Log.d("graphRequestHeight", String.valueOf(height_dp));
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }


    }


    /**
     * Scrolling detail graph of type "line2" for a time window. It is drawn wider than the screen
     * so it can be scrolled, and uses the same height rules as getDetailedGraph.
     */
    public void getScrollingDetailedGraph(int spotId, int type, boolean isFavorite, int hoursStart, int hoursEnd, int graphIndex, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float height_pixel = context.getResources().getDisplayMetrics().heightPixels;
        float width_pixel = context.getResources().getDisplayMetrics().widthPixels;

        float height_dp;

        if (graphIndex == 1) {
            width_pixel -= dipsToPixel(20);
            height_dp = pixelToDips(height_pixel) - 30;
        } else {
            height_dp = (height_pixel / width_pixel > 1.5f) ? GraphRequest.LONG_GRAPH_HEIGHT : GraphRequest.GRAPH_HEIGHT;
        }

        Log.d("CalvaRix", "Getting Graph: " + width_pixel + "x" + height_dp);
        if (isFavorite)
            url.addParameter("fav_spot_id", String.valueOf(spotId));
        else
            url.addParameter("spot_id", String.valueOf(spotId));
        String color_axes = GraphRequest.COLOR_AXES;

        /* Add additional width for scrolling */
        url.addParameter("graph_width", String.valueOf((int) (pixelToDips(1.25f * width_pixel))));
        url.addParameter("graph_height", String.valueOf((int) (height_dp)))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("time_start_offset_hours", String.valueOf(hoursStart))
                .addParameter("time_end_offset_hours", String.valueOf(hoursEnd))
                .addParameter("color_axes", color_axes)
                .addParameter("event", "spotdetail");

        // show_virtual_obs is added only for spot types 100 and 101, and is left out for every
        // other type.
        if (type == 100 || type == 101)
            url.addParameter("show_virtual_obs", "true");

        url.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
        Log.d("graphRequest", url.toString());
        Log.d("graphRequestWidth", String.valueOf(width_pixel));
        Log.d("graphRequestHeight", String.valueOf(height_dp));
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * Same request as getScrollingDetailedGraph, but located by coordinates instead of a spot id,
     * and never sending show_virtual_obs.
     */
    public void getScrollingDetailedGraphByLatLon(double lat, double lon, int hoursStart, int hoursEnd, int graphIndex, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float height_pixel = context.getResources().getDisplayMetrics().heightPixels;
        float width_pixel = context.getResources().getDisplayMetrics().widthPixels;

        float height_dp;

        if (graphIndex == 1) {
            width_pixel -= dipsToPixel(20);
            height_dp = pixelToDips(height_pixel) - 30;
        } else {
            height_dp = (height_pixel / width_pixel > 1.5f) ? GraphRequest.LONG_GRAPH_HEIGHT : GraphRequest.GRAPH_HEIGHT;
        }

        Log.d("CalvaRix", "Getting Graph: " + width_pixel + "x" + height_dp);

        url.addParameter("lat", String.valueOf(lat));
        url.addParameter("lon", String.valueOf(lon));
        String color_axes = GraphRequest.COLOR_AXES;

        /* Add additional width for scrolling */
        url.addParameter("graph_width", String.valueOf((int) (pixelToDips(1.25f * width_pixel))));
        url.addParameter("graph_height", String.valueOf((int) (height_dp)))
                .addParameter("hide_arrows", GraphRequest.HIDE_ARROWS)
                .addParameter("hide_watermark", GraphRequest.HIDE_WATERMARK)
                .addParameter("color_plot_bg", GraphRequest.COLOR_BG)
                .addParameter("type", "line2")
                .addParameter("time_start_offset_hours", String.valueOf(hoursStart))
                .addParameter("time_end_offset_hours", String.valueOf(hoursEnd))
                .addParameter("color_axes", color_axes)
                .addParameter("event", "spotdetail");

        url.addParameter("scale", GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
        Log.d("graphRequest", url.toString());
        Log.d("graphRequestWidth", String.valueOf(width_pixel));
        Log.d("graphRequestHeight", String.valueOf(height_dp));
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }


    }

    /**
     * Small thumbnail graph in "raw" format with a fixed scale of 0.1. The size is 800 x 1706 dp
     * converted to pixels with +0.5 rounding, so a density of 2.0 gives 1600 x 3412 px. This
     * request uses color_bg, while the other graph requests use color_plot_bg.
     */
    public void getThumbnailGraph(int spotId,boolean useLocalID, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/graph/getGraph");
        float density = context.getResources().getDisplayMetrics().density;
        int height_pixel = (int) (800 * density + 0.5f);
        int width_pixel = (int) (density * 1706 + 0.5f);

        url.setFormat("raw");
        if(useLocalID)
            url.addParameter("fav_spot_id",String.valueOf(spotId));
        else
            url.addParameter("spot_id", String.valueOf(spotId));
        String color_axes = GraphRequest.COLOR_AXES;
        url.addParameter("scale", "0.100000")
                .addParameter("spot_types", "1")
                .addParameter("graph_height", String.valueOf(height_pixel))
                .addParameter("graph_width", String.valueOf(width_pixel))
                .addParameter("hide_arrows", "true")
                .addParameter("color_bg", GraphRequest.COLOR_BG)
                .addParameter("color_axes", color_axes);

        Log.d("thumbnailGraph", url.getURI().toString());
        GraphRequest request = new GraphRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * Banner request whose "what" value joins a size token and a keyword for the user's primary
     * activity. getUser() may start a background token fetch when no user is stored yet.
     */
    public void getNewAd(Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
        url.addParameter("what", "_320x45," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
        Log.d("CalvaRix", "BANNER URL " + url.getURI().toString());
        AdRequest request = new AdRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }

    }

    /**
     * Same as getNewAd, with a different size token in "what".
     */
    public void getNewTowerAd(Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/ad/getBannerAd");
        url.addParameter("what", "_85x320," + AdRequest.getKeywordByActivity(getUser().getPrimaryActivity()));
        Log.d("CalvaRix", "BANNER URL " + url.getURI().toString());
        AdRequest request = new AdRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }

    }

    /**
     * Asks the server to drop the current session token; logout relies on this call and acts on
     * the Handler's reply.
     */
    public void purgeToken(Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/purgeToken");
        PurgeTokenRequest request = new PurgeTokenRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * Logs in and, on success, saves the user, updates the ad preferences, uploads local
     * favorites, refreshes caches, shows a toast and any server message, then registers for push.
     * Only the password goes through Uri.encode. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public void authUser(String user, String pass, final IAuthentificationListener listener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/authUser");
        url.addParameter("wf_user", user).addParameter("wf_pass", Uri.encode(pass));
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // what 0 means the login succeeded and msg's Bundle carries the user fields;
                    // what 1 means it failed.
                    case 0: {
                        Bundle b = msg.getData();
                        Log.d("MESSAGE ", "GET DATA " + b.keySet());
                        User user = new User();
                        user.setUsername(b.getString("username"));
                        user.setAccessLevel(b.getInt("access_level"));
                        user.setEmail(b.getString("email"));
                        user.setMemberLevelName(b.getString("member_level_name"));
                        user.setMemberLevel(b.getString("member_level"));
                        user.setZip(b.getInt("zip"));
                        user.setToken(b.getString("token"));
                        user.setActiveProfileId(b.getInt("profile_id"));
                        user.setShowAds(b.getString("show_ads"));
                        // The user is saved first, so the getUser calls that follow, including the
                        // one inside addSpotToProfile, already see the new account.
                        saveUser(user);

                        // The order of these writes decides the final "show_ads" value. It starts
                        // from the default toggle state, then show_ads "false" forces "0", then
                        // can_toggle_ads "false" forces "1", so the last write wins. For example,
                        // with both flags "false" the result is "1". An exception from any step,
                        // such as a null string, silently skips the steps after it.
                        try {
                            if (getInstance(context).getUser().getDefaultAdsToggleState().equalsIgnoreCase("1")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "1");
                                edit.commit();
                            } else {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "0");
                                edit.commit();
                            }
                            if (b.getString("show_ads").equalsIgnoreCase("false")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "0");
                                edit.commit();
                            }
                            if (b.getString("can_toggle_ads").equalsIgnoreCase("false")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "1");
                                edit.commit();
                            }
                        } catch (Exception e) {

                        }

                        // Local rows marked is_favorite = 1 are copied into a Spot array indexed
                        // by cursor position and uploaded to the server profile one by one. Only
                        // the id and name are set on each Spot.
                        Cursor localfavoritesCurs = context.getContentResolver().query(Spot.Spots.CONTENT_URI,
                                new String[]{"_id", "name"}, "is_favorite = 1", null, null);
                        if (localfavoritesCurs != null) {
                            if (localfavoritesCurs.moveToFirst()) {
                                Spot[] spotSet = new Spot[localfavoritesCurs.getCount()];


                                int idCol = localfavoritesCurs.getColumnIndex("_id");
                                int nameCol = localfavoritesCurs.getColumnIndex("name");
                                if (localfavoritesCurs.moveToFirst()) {
                                    do {
                                        Spot currSpot = new Spot();
                                        currSpot.setSpotId(localfavoritesCurs.getInt(idCol));
                                        currSpot.setName(localfavoritesCurs.getString(nameCol));
                                        spotSet[localfavoritesCurs.getPosition()] = currSpot;

                                    } while (localfavoritesCurs.moveToNext());

                                }
                                addSpotsToProfile(spotSet);
                            }

                            // The cursor is closed whether or not it had rows; a null cursor skips
                            // the upload.
                            localfavoritesCurs.close();
                        }
                        // updateCache(null) refreshes the last search results plus the local
                        // favorites, and getFavorites(null) fetches the server profile.
                        updateCache(null);
                        getFavorites(null);
                        if (listener != null) listener.loginSuccess();
                        Toast.makeText(context, R.string.SuccessfullySignedIn, Toast.LENGTH_LONG).show();
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor edit = prefs.edit();
                            // trial_msg is always written: the server value if present, or an
                            // empty string, so an old message does not survive a new login.
                            if (b.getString("trial_msg") != null)
                                edit.putString("trial_msg", b.getString("trial_msg"));
                            else
                                edit.putString("trial_msg", "");

                            edit.commit();
                            // Shows a server message with up to three buttons built from the
                            // parallel arrays msg_action_labels, msg_action_types and
                            // msg_action_urls. In this dialog index 0 is the positive button, 1
                            // the neutral one and 2 the negative one. A missing array or a shorter
                            // types or urls array throws, and the exception is caught and printed
                            // below.
                            if (b.getString("msg_msg") != null && b.getString("msg_msg").length() > 0) {
                                Log.d("CalvaRix", "before alert dialog call");
                                final String[] actionLabels = b.getStringArray("msg_action_labels");
                                final String[] actionTypes = b.getStringArray("msg_action_types");
                                final String[] actionUrls = b.getStringArray("msg_action_urls");
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(b.getString("msg_title"));
                                builder.setMessage(b.getString("msg_msg"));
                                if (actionLabels.length > 0) {
                                    builder.setPositiveButton(actionLabels[0], new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Action types: "-1" does nothing; "0" opens the URL
                                            // with ACTION_VIEW; "1" opens SignUpActivity; "2"
                                            // stores the URL entry as "pref_promo_code", sets
                                            // "pref_promo_action" to "true" and opens
                                            // SignUpActivity. Any other type does nothing. The
                                            // same rules repeat for the other two buttons.
                                            if (!actionTypes[0].equalsIgnoreCase("-1")) {
                                                if (actionTypes[0].equalsIgnoreCase("0")) {
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[0]));
                                                    context.startActivity(intent);
                                                } else if (actionTypes[0].equalsIgnoreCase("1")) {
                                                    context.startActivity(new Intent(context, SignUpActivity.class));
                                                } else if (actionTypes[0].equalsIgnoreCase("2")) {
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                    SharedPreferences.Editor edit = prefs.edit();
                                                    edit.putString("pref_promo_code", actionUrls[0]);
                                                    edit.putString("pref_promo_action", "true");
                                                    edit.commit();
                                                    context.startActivity(new Intent(context, SignUpActivity.class));

                                                }
                                            }
                                        }
                                    });
                                }
                                if (actionLabels.length > 1) {
                                    builder.setNeutralButton(actionLabels[1], new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (!actionTypes[1].equalsIgnoreCase("-1")) {
                                                if (actionTypes[1].equalsIgnoreCase("0")) {
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[1]));
                                                    context.startActivity(intent);
                                                } else if (actionTypes[1].equalsIgnoreCase("1")) {
                                                    context.startActivity(new Intent(context, SignUpActivity.class));
                                                } else if (actionTypes[1].equalsIgnoreCase("2")) {
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                    SharedPreferences.Editor edit = prefs.edit();
                                                    edit.putString("pref_promo_code", actionUrls[1]);
                                                    edit.putString("pref_promo_action", "true");
                                                    edit.commit();
                                                    context.startActivity(new Intent(context, SignUpActivity.class));

                                                }
                                            }
                                        }
                                    });
                                }
                                if (actionLabels.length > 2) {
                                    builder.setNegativeButton(actionLabels[2], new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            if (!actionTypes[2].equalsIgnoreCase("-1")) {
                                                if (actionTypes[2].equalsIgnoreCase("0")) {
                                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[2]));
                                                    context.startActivity(intent);
                                                } else if (actionTypes[2].equalsIgnoreCase("1")) {
                                                    context.startActivity(new Intent(context, SignUpActivity.class));
                                                } else if (actionTypes[2].equalsIgnoreCase("2")) {
                                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                    SharedPreferences.Editor edit = prefs.edit();
                                                    edit.putString("pref_promo_code", actionUrls[2]);
                                                    edit.putString("pref_promo_action", "true");
                                                    edit.commit();
                                                    context.startActivity(new Intent(context, SignUpActivity.class));

                                                }
                                            }
                                        }
                                    });
                                }

                                builder.create().show();
                                Log.d("CalvaRix", "after alert dialog call");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Sends the stored push registration key, or an empty string when none
                            // was stored, to registerDevice, which prefixes it with "GCM_".
                            mPreferences = context.getSharedPreferences(C2DM_PREFS, Context.MODE_PRIVATE);
                            String registrationKey = mPreferences.getString(REGISTRATION_KEY, "");
                            Log.d("Alerts", "C2DM-RegKey: " + registrationKey);
                            getInstance(context).registerDevice(registrationKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1:
                        // On failure the listener is told and a toast is shown; nothing is saved.
                        if (listener != null) listener.loginFailed();
                        Toast.makeText(context, R.string.UnsuccessfullySignedIn, Toast.LENGTH_LONG).show();
                        break;
                }

            }
        };
        AuthUserRequest request = new AuthUserRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * True when date falls on the same day, month and year as now, using the default Calendar time
     * zone. checkToken passes Date(0) when no date was saved, which only counts as today on that
     * calendar day.
     */
    public static boolean isToday(Date date) {
        Calendar currentCal = Calendar.getInstance();
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        if (currentCal.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH) &&
                currentCal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) &&
                currentCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
                ) {
            return true;
        }
        return false;
    }

    /**
     * True once the current time is at least startTime + 10520064000 ms; false before that.
     */
    public static boolean isFourMonths(long startTime) {
        long nowTime = System.currentTimeMillis();
        if (nowTime >= startTime + 10520064000L) {
            return true;
        }
        return false;
    }

    /**
     * Checks the stored session. what 0 saves the returned user to both preferences and the Users
     * content provider; what 2 fetches a fresh token. Any other code is ignored. As in authUser,
     * the Handler binds to the calling thread's Looper.
     */
    public void checkToken(final IAuthentificationListener listener) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/session/checkToken");
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0: {

                        // The ContentValues mirror the fields given to User, plus three ad fields
                        // that are only stored in the provider row.
                        ContentValues cv = new ContentValues();
                        Bundle b = msg.getData();
                        cv.put("username", b.getString("username"));
                        cv.put("access_level", b.getInt("access_level"));
                        cv.put("email", b.getString("email"));
                        cv.put("member_level_name", b.getString("member_level_name"));
                        cv.put("member_level", b.getString("member_level"));
                        cv.put("zip", b.getInt("zip"));
                        cv.put("token", b.getString("token"));
                        cv.put("profile_id", b.getInt("profile_id"));
                        cv.put("show_ads", b.getString("show_ads"));

                        User user = new User();
                        user.setUsername(b.getString("username"));
                        user.setAccessLevel(b.getInt("access_level"));
                        user.setEmail(b.getString("email"));
                        user.setMemberLevelName(b.getString("member_level_name"));
                        user.setMemberLevel(b.getString("member_level"));
                        user.setZip(b.getInt("zip"));
                        user.setToken(b.getString("token"));
                        user.setActiveProfileId(b.getInt("profile_id"));
                        user.setShowAds(b.getString("show_ads"));
                        saveUser(user);
                        // Same show_ads rules as in authUser, without the default-toggle step.
                        // can_toggle_ads "false" is applied last, so it overrides show_ads
                        // "false".
                        try {
                            if (b.getString("show_ads").equalsIgnoreCase("false")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "0");
                                edit.commit();
                            }
                            if (b.getString("can_toggle_ads").equalsIgnoreCase("false")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("show_ads", "1");
                                edit.commit();
                            }
                        } catch (Exception e) {

                        }
                        cv.put("show_ads_toggle", b.getString("show_ads_toggle"));
                        cv.put("default_ads_toggle_state", b.getString("default_ads_toggle_state"));
                        cv.put("can_toggle_ads", b.getString("can_toggle_ads"));
                        // All rows are deleted before the insert, so the Users provider keeps a
                        // single row for the current user.
                        context.getContentResolver().delete(User.Users.CONTENT_URI, null, null);
                        context.getContentResolver().insert(User.Users.CONTENT_URI, cv);
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor edit = prefs.edit();
                            if (b.getString("trial_msg") != null)
                                edit.putString("trial_msg", b.getString("trial_msg"));
                            else
                                edit.putString("trial_msg", "");

                            edit.commit();
                            // Same button actions as authUser, but shown at most twice per
                            // calendar day. The day is taken from "promoMessageShownDate", and
                            // "promoMessageShownTotal" counts "", "1", "2".
                            if (b.getString("msg_msg") != null && b.getString("msg_msg").length() > 0) {
                                Log.d("CalvaRix", "before alert dialog call");
                                final String[] actionLabels = b.getStringArray("msg_action_labels");
                                final String[] actionTypes = b.getStringArray("msg_action_types");
                                final String[] actionUrls = b.getStringArray("msg_action_urls");

                                SharedPreferences promoPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                                boolean dateIsToday = isToday(new Date(promoPrefs.getLong("promoMessageShownDate", 0)));

                                // A new day resets the count to "". apply writes the in-memory
                                // value at once, so the getString below already reads "".
                                if (!dateIsToday) {
                                    promoPrefs.edit().putString("promoMessageShownTotal", "").apply();
                                }
                                String promoMessageShownTotal = promoPrefs.getString("promoMessageShownTotal", "");

                                // at most two promo dialogs per day
                                if ((dateIsToday && (promoMessageShownTotal.equals("1") || promoMessageShownTotal.equals(""))) || !dateIsToday) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(b.getString("msg_title"));
                                    builder.setMessage(b.getString("msg_msg"));
                                    if (actionLabels.length > 0) {
                                        // Here index 1 is the negative button and 2 the neutral
                                        // one. Only the URL intents, and the promo sign-up intent
                                        // of button 0, carry FLAG_ACTIVITY_NEW_TASK, which lets
                                        // startActivity run from a Context that is not an
                                        // Activity.
                                        builder.setPositiveButton(actionLabels[0], new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (!actionTypes[0].equalsIgnoreCase("-1")) {
                                                    if (actionTypes[0].equalsIgnoreCase("0")) {
                                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[0]));
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } else if (actionTypes[0].equalsIgnoreCase("1")) {
                                                        context.startActivity(new Intent(context, SignUpActivity.class));
                                                    } else if (actionTypes[0].equalsIgnoreCase("2")) {
                                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                        SharedPreferences.Editor edit = prefs.edit();
                                                        edit.putString("pref_promo_code", actionUrls[0]);
                                                        edit.putString("pref_promo_action", "true");
                                                        edit.commit();
                                                        context.startActivity(new Intent(context, SignUpActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                                                    }
                                                }
                                            }
                                        });
                                    }
                                    if (actionLabels.length > 1) {
                                        builder.setNegativeButton(actionLabels[1], new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (!actionTypes[1].equalsIgnoreCase("-1")) {
                                                    if (actionTypes[1].equalsIgnoreCase("0")) {
                                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[1]));
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } else if (actionTypes[1].equalsIgnoreCase("1")) {
                                                        context.startActivity(new Intent(context, SignUpActivity.class));
                                                    } else if (actionTypes[1].equalsIgnoreCase("2")) {
                                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                        SharedPreferences.Editor edit = prefs.edit();
                                                        edit.putString("pref_promo_code", actionUrls[1]);
                                                        edit.putString("pref_promo_action", "true");
                                                        edit.commit();
                                                        context.startActivity(new Intent(context, SignUpActivity.class));

                                                    }
                                                }
                                            }
                                        });
                                    }
                                    if (actionLabels.length > 2) {
                                        builder.setNeutralButton(actionLabels[2], new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (!actionTypes[2].equalsIgnoreCase("-1")) {
                                                    if (actionTypes[2].equalsIgnoreCase("0")) {
                                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(actionUrls[2]));
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                    } else if (actionTypes[2].equalsIgnoreCase("1")) {
                                                        context.startActivity(new Intent(context, SignUpActivity.class));
                                                    } else if (actionTypes[2].equalsIgnoreCase("2")) {
                                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                                        SharedPreferences.Editor edit = prefs.edit();
                                                        edit.putString("pref_promo_code", actionUrls[2]);
                                                        edit.putString("pref_promo_action", "true");
                                                        edit.commit();
                                                        context.startActivity(new Intent(context, SignUpActivity.class));

                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // The date and count are stored before show(), so if show()
                                    // throws, the attempt still counts toward the daily limit.
                                    Date date = new Date();
                                    SharedPreferences.Editor promoEdit = promoPrefs.edit();
                                    promoEdit.putLong("promoMessageShownDate", date.getTime()).apply();
                                    if (promoMessageShownTotal.equals("")) {
                                        promoEdit.putString("promoMessageShownTotal", "1").apply();
                                    } else {
                                        promoEdit.putString("promoMessageShownTotal", "2").apply();
                                    }
                                    builder.create().show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    case 2:
                        Log.d("TOKEN ", "CASE 2 ");
                        // getWfToken runs on a separate thread, as it does in getUser.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getWfToken();
                            }
                        }).start();
                        break;
                }

            }
        };
        CheckTokenRequest request = new CheckTokenRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * Purges the token; only a what 1 reply sets the "signed_in" preference to "false" and tells
     * the listener to reload its preference data. Other replies change nothing.
     */
    private void logout(final IAuthentificationListener listener) {
        getInstance(context).purgeToken(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("signed_in", "false");
                        edit.commit();
                        if (listener != null) listener.loadPreferencesData();
                        break;
                }
            }
        });
    }

    /**
     * Starts one addSpotToProfile request per spot, each with its own Handler that logs success
     * (what 1) or failure (what 2) by spot name. A null array throws inside the try and is
     * printed, with no requests made.
     */
    protected void addSpotsToProfile(Spot[] spots) {
        try {
            for (final Spot spot : spots) {
                addSpotToProfile(spot, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        try {
                            switch (msg.what) {
                                case 1:
                                    Log.d("CalvaRix", "Added " + spot.getName() + " to favorites");
                                    break;
                                case 2:
                                    Log.e("CalvaRix", "Failed to add " + spot.getName() + " to favorites");
                                    break;
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a new token and user through TokenRequest and returns true only when both were
     * stored. The callers in this class run it on a new Thread instead of the caller's thread.
     */
    public boolean getWfToken() {
        Log.d("CalvaRix", "No token found! Trying to get one and store it.");
        JSONObject result = new TokenRequest().execute(context);
        if (result != null && result.has("wf_token")) {
            Log.d("CalvaRix", "Received a new Token! trying to store it.");
            try {
                String token = result.get("wf_token").toString();
                SharedPreferences settings = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
                // The token is committed before the user fields are parsed. A missing access_level
                // or wf_username then throws a JSONException, which leaves the new token stored
                // with the old user and returns false.
                settings.edit().putString("token", token).commit();
                JSONObject user = result.getJSONObject("wf_user");
                User currentUser = new User();
                Log.d("CalvaRix", "creating new user");
                currentUser.setToken(token);
                currentUser.setAccessLevel(user.getInt("access_level"));
                currentUser.setUsername(user.getString("wf_username"));
                // Optional fields use opt*, so missing keys become "" or 0 instead of failing the
                // whole parse.
                currentUser.setEmail(user.optString("email"));
                currentUser.setMemberLevelName(user.optString("member_level_name"));
                currentUser.setMemberLevel(user.optString("member_level"));
                currentUser.setActiveProfileId(user.optInt("active_profile_id"));
                currentUser.setZip(user.optInt("zip"));
                saveUser(currentUser);
                return true;

            } catch (JSONException e) {
                Log.e("CalvaRix", "RequestManager->getWfToken(): result has no key 'wf_token'!", e);
            }
        } else {
            Log.d("CalvaRix", "Something was wrong with the request answer...");
        }
        return false;
    }

    /**
     * Always returns a User object. When the context is null or no user JSON is stored, it starts
     * getWfToken on a background thread and returns a User with only default fields. The token
     * comes from the separate "token" key, not from the JSON.
     */
    public User getUser() {
        User u = new User();
        if (context != null)
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        else
            mPreferences = null;
        if (mPreferences != null) {
            String userJsonString = mPreferences.getString("currentUser", "");
            if (userJsonString.equals("")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getWfToken();
                    }
                }).start();

            } else {
                SharedPreferences settings = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
                String tok = settings.getString("token", "");
                try {
                    JSONObject obj = null;
                    obj = new JSONObject(userJsonString);
                    // Any parse error, including a missing accessLevel, username or
                    // activeProfileId key, is caught below and leaves the fields set before it in
                    // place.
                    u.setToken(tok);
                    u.setAccessLevel(obj.getInt("accessLevel"));
                    u.setUsername(obj.getString("username"));
                    u.setEmail(obj.optString("email"));
                    u.setMemberLevelName(obj.optString("memberLevelName"));
                    u.setMemberLevel(obj.optString("memberLevel"));
                    // activeProfileId may be stored as a string: "null" gives 0, "42" gives 42,
                    // and an unparsable string gives 0. A number, or a JSON null (which is not a
                    // String), goes through optInt.
                    Object activeProfileId = obj.get("activeProfileId");
                    if(activeProfileId instanceof String){
                        if(((String)activeProfileId).equals("null")){
                            u.setActiveProfileId(0);
                        }
                        else{
                            try{
                                u.setActiveProfileId(Integer.parseInt((String) activeProfileId));

                            }catch (NumberFormatException e){
                                u.setActiveProfileId(0);
                            }
                        }
                    }
                    else{
                        u.setActiveProfileId(obj.optInt("activeProfileId"));
                    }
                    // Both flags default to true when missing. A false canAdsToggle forces
                    // "show_ads" to "1", and then a false showAds forces it to "0". When both are
                    // false the final value is "0", the opposite of the order used in authUser and
                    // checkToken.
                    Boolean cAdsToggle = obj.optBoolean("canAdsToggle", true);
                    if (cAdsToggle) {
                        u.setCanToggleAds("true");
                    } else {
                        u.setCanToggleAds("false");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("show_ads", "1");
                        edit.commit();
                    }
                    Boolean sAds = obj.optBoolean("showAds", true);
                    if (sAds) {
                        u.setShowAds("true");
                    } else {
                        u.setShowAds("false");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("show_ads", "0");
                        edit.commit();
                    }
                } catch (Throwable e) {
                    // malformed JSON
                    Log.e("saved Request Manager ", "Could not parse malformed JSON: " + e);
                }
            }
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getWfToken();
                }
            }).start();

        }

        return u;

    }

    /**
     * serializeNulls keeps null fields in the JSON as null instead of leaving the keys out. commit
     * writes synchronously, so a getUser call right after sees the new value.
     */
    public void saveUser(User user) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        mPreferences.edit().putString("currentUser", gson.toJson(user)).commit();
    }

    /**
     * True only for a non-empty value under "token" in wfPrefs; it does not check whether the
     * server still accepts it.
     */
    public boolean hasToken() {
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        String token = mPreferences.getString("token", "");
        return token != null && !token.equals("");
    }

    /**
     * Signed out: the spot is appended to the JSON list in "localFavoritesProfile" and the handler
     * is never called. Signed in: an addSpotToProfile request is sent for the active profile, with
     * a default toast Handler when handler is null. The local list is appended to without checking
     * whether the id is already there.
     */
    public void addSpotToProfile(final Spot spot, Handler handler) {
        Log.d("AddRemove", String.valueOf(spot.getSpotId()));
        if (!isSignedIn()) {
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);

            if (mPreferences.getString("localFavoritesProfile", "").equals("")) {
                List<Spot> temp = new ArrayList<Spot>();
                temp.add(spot);
                // serializeSpecialFloatingPointValues lets NaN or infinite float fields be
                // written; plain Gson throws on them.
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                String back = gson.toJson(temp);
                mPreferences.edit().putString("localFavoritesProfile", back).commit();

            } else {
                List<Spot> temp = new ArrayList<Spot>();
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                temp = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
                }.getType());
                temp.add(spot);
                String back = gson.toJson(temp);
                mPreferences.edit().putString("localFavoritesProfile", back).commit();

            }

        } else {
            UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
            url.addParameter("spot_id", String.valueOf(spot.getSpotId()));
            // The profile id comes from the stored user, so the spot goes to the profile saved by
            // the last login or token check.
            url.addParameter("profile_id",getInstance(context).getUser().getActiveProfileId());
            if(handler == null)
                handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        final String name = UniversalMapFragment.activeProfileName;
                        String n;

                        // The toast names UniversalMapFragment.activeProfileName, or "Favorites"
                        // when that is null or empty. what 1 means the spot was added and 2 that
                        // it failed.
                        if(TextUtils.isEmpty(name))
                            n = "Favorites";
                        else
                            n = name;
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case 1:
                                Toast.makeText(context, "Added " + spot.getName() + " to "+n, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(context, "Failed to add " + spot.getName() + " to "+n, Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };
            AddRemoveFavoriteRequest req = new AddRemoveFavoriteRequest(context, handler);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                req.execute(url);
            }

        }


    }

    /**
     * Adds an arbitrary point to the active profile, named by its coordinates to four decimals, so
     * 52.5, 13.4 gives "(52.5000,13.4000)". There is no signed-in check, so it always goes to the
     * server.
     */
    public void addSpotToProfileByLatLon(double lat, double lon, Handler handler) {
        String spotName = String.format(Locale.US, "(%.4f,%.4f)", lat, lon);

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addSpotToProfile");
        url.addParameter("name", spotName);
        url.addParameter("lat", lat);
        url.addParameter("lon", lon);
        url.addParameter("profile_id",getInstance(context).getUser().getActiveProfileId());
        AddRemoveFavoriteRequest req = new AddRemoveFavoriteRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Signed out: rewrites "localFavoritesProfile" without any entry whose id equals spot's,
     * removing every copy, and the handler is not called. Signed in: sends a removal request, with
     * a default Handler that shows a toast only when what is 1.
     */
    public void removeSpotFromProfile(final Spot spot, Handler handler) {
        if (!isSignedIn()) {
            mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);

            if (!mPreferences.getString("localFavoritesProfile", "").equals("")) {
                List<Spot> temp = new ArrayList<Spot>();
                Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
                temp = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
                }.getType());
                List<Spot> newTemp = new ArrayList<Spot>();
                for (Spot s : temp) {
                    if (s.getSpotId() != spot.getSpotId()) {
                        newTemp.add(s);
                    }
                }
                String back = gson.toJson(newTemp);
                mPreferences.edit().putString("localFavoritesProfile", back).commit();

            }

        } else {
            UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/removeSpotFromProfile");
            url.addParameter("profile_id",getInstance(context).getUser().getActiveProfileId());
            url.addParameter("spot_id", String.valueOf(spot.getSpotId()));
            if (handler == null)
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        final String name = UniversalMapFragment.activeProfileName;
                        String n;

                        if(!TextUtils.isEmpty(name))
                            n = name;
                        else
                            n = "Favorites";
                        super.handleMessage(msg);

                        if (msg.what == 1) {
                            Toast.makeText(context, "Removed " + spot.getName() + " from "+n, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
            AddRemoveFavoriteRequest req = new AddRemoveFavoriteRequest(context, handler);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                req.execute(url);
            }
        }
    }

    /**
     * Counts connecting networks as online as well as connected ones. A NullPointerException, for
     * example from a null context, returns false.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }

            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Convenience overload with no listener, so a cache miss starts a request whose result no
     * caller is told about.
     */
    public Spot getSpotById(int spotId) {
        return getSpotById(spotId, null);
    }

    /**
     * Always goes to the network, skipping the local content provider.
     */
    public void requestSpotById(int spotId, SpotSetRequest.IOnSpotSetRequestListener callback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        url.addParameter("spot_list", String.valueOf(spotId));
        SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * A hit in the local content provider returns a filled Spot at once. A miss starts a network
     * request and returns null, so the result only reaches callback. A null cursor returns null
     * without any request.
     */
    public Spot getSpotById(int spotId, SpotSetRequest.IOnSpotSetRequestListener callback) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Spot.CONTENT_URI, spotId), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                Spot s = new Spot();
                s.populateFromCursor(c);
                c.close();
                return s;
            }
            c.close();
            UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
            url.addParameter("spot_list", String.valueOf(spotId));
            SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } else {
                req.execute(url);
            }
            return null;
        }
        return null;
    }

    /**
     * The cursor is only opened and closed; the request is always started and returned, so callers
     * can cancel it.
     */
    public SpotSetRequest getSpotByIdAsync(int spotId, SpotSetRequest.IOnSpotSetRequestListener callback) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Spot.CONTENT_URI, spotId), null, null, null, null);
        if (c != null)
            c.close();
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/spot/getSpotSetByList");
        url.addParameter("spot_list", String.valueOf(spotId));
        SpotSetRequest req = new SpotSetRequest(context, SpotSetRequest.BOTH, callback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
        return req;
    }

    /**
     * Returns the stored signed-out favorites, or a new empty list when none are stored. Gson
     * turns the List type into an ArrayList, which makes the cast hold. This parse uses plain
     * Gson, while the writers use serializeSpecialFloatingPointValues.
     */
    public ArrayList<Spot> getLocalFavorites() {
        mPreferences = context.getSharedPreferences(WFPREFS, Context.MODE_PRIVATE);
        if (mPreferences.getString("localFavoritesProfile", "").equals("")) {
            return new ArrayList<Spot>();
        } else {
            List<Spot> temp = new ArrayList<Spot>();
            Gson gson = new Gson();
            temp = gson.fromJson(mPreferences.getString("localFavoritesProfile", ""), new TypeToken<List<Spot>>() {
            }.getType());
            return (ArrayList<Spot>) temp;
        }
    }

    /**
     * Stores the caller's array reference without copying; updateCache(null) reads it back.
     */
    public void setLastSearchIDs(int[] ids) {
        lastSearchIDs = ids;
    }

    public int[] getLastSearchIDs() {
        return lastSearchIDs;
    }

    /**
     * Rounds half up: 20 dp at density 2.625 is 52.5 + 0.5 = 53 px.
     */
    int dipsToPixel(float dips) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Divides by the scale string from GraphRequest.getScale parsed as a float; a non-numeric
     * scale would make Float.valueOf throw.
     */
    float pixelToDips(float pixels) {
        return pixels / Float.valueOf(GraphRequest.getScale(context.getResources().getDisplayMetrics().densityDpi));
    }

    /**
     * Signed in means the stored user has a non-zero access level and a username other than
     * "Guest" in any case. An empty User from getUser has access level 0 and counts as signed out.
     */
    public boolean isSignedIn() {
        User user = getUser();
        if (user != null && user.getAccessLevel() != 0 && !"Guest".equalsIgnoreCase(user.getUsername()))
            return true;
        return false;
    }

    /**
     * "auto_refresh" is a string preference of minutes with a default of "15"; a non-numeric value
     * makes parseInt throw.
     */
    private int getAutoUpdateTime() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("auto_refresh", "15"));
    }

    /**
     * Creates a server profile with the given name. The default Handler only reacts to failure
     * (what 2), with a toast and a log line.
     */
    public void addProfile(final String name, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/profile/addProfile");
        url.addParameter("name", name);
        if (handler == null)
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == 2) {
                        Toast.makeText(context, R.string.FailedToAddNewProfile, Toast.LENGTH_LONG).show();
                        Log.d("CalvaRix", "Failed to add " + name + " to profiles");
                    }
                }
            };
        AddRemoveProfileRequest req = new AddRemoveProfileRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Signs up with email and password; newsletter is sent as "true" or "false", and a null
     * Boolean throws. activity is added only when the "primary_activity" preference is set.
     */
    public void createFreeAccount(String email, String password, Boolean newsletter, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/member/addMember");
        url.addParameter("email", email);
        url.addParameter("password", password);
        url.addParameter("newsletter", newsletter.toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String activity = prefs.getString("primary_activity", null);
        if (activity != null) {
            url.addParameter("activity", activity);
        }

        SignUpFreeRequest request = new SignUpFreeRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            request.execute(url);
        }
    }

    /**
     * Creates an alert for a spot. A wind maximum of exactly 9999 is sent as the literal string
     * "null". Trigger 1 sends "Average" and any other value sends "Gust", so trigger 2 gives
     * "Gust".
     */
    public void addAlert(Alert alert, Handler handler) {

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/addAlert");
        url.addParameter("alert_devices", alert.getAlertDeviceId());
        url.addParameter("end_time", alert.getToTime());
        url.addParameter("start_time", alert.getFromTime());
        url.addParameter("directions", Util.createStringList(alert.getDirections()));
        url.addParameter("days", Util.createStringList(alert.getDays()));
        url.addParameter("frequency", String.valueOf(alert.getFrequency()));

        if (alert.getWindMax() == 9999) {
            url.addParameter("max_threshold", "null");

        } else {
            url.addParameter("max_threshold", alert.getWindMax());
        }
        url.addParameter("min_threshold", alert.getWindMin());
        url.addParameter("trigger", (alert.getTrigger() == 1 ? "Average" : "Gust"));

        url.addParameter("spot_id", String.valueOf(alert.getSpotId()));
        Log.d("Alerts", url.getURI().toString());
        AddAlertRequest req = new AddAlertRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }

    }

    /**
     * Same parameters as addAlert, but it identifies the alert by alert_id instead of spot_id and
     * posts to updateAlert through the same AddAlertRequest class.
     */
    public void updateAlert(Alert alert, Handler handler) {

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/updateAlert");
        url.addParameter("alert_devices", alert.getAlertDeviceId());
        url.addParameter("end_time", alert.getToTime());
        url.addParameter("start_time", alert.getFromTime());
        url.addParameter("directions", Util.createStringList(alert.getDirections()));
        url.addParameter("days", Util.createStringList(alert.getDays()));
        url.addParameter("frequency", String.valueOf(alert.getFrequency()));
        if (alert.getWindMax() == 9999) {
            url.addParameter("max_threshold", "null");

        } else {
            url.addParameter("max_threshold", alert.getWindMax());
        }
        url.addParameter("min_threshold", alert.getWindMin());
        url.addParameter("trigger", (alert.getTrigger() == 1 ? "Average" : "Gust"));

        url.addParameter("alert_id", String.valueOf(alert.getAlertId()));
        Log.d("Alerts", url.getURI().toString());
        AddAlertRequest req = new AddAlertRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }

    }

    /**
     * Deletes one alert by id; the outcome goes only to handler.
     */
    public void removeAlert(int id, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/deleteAlert");

        url.addParameter("alert_id", String.valueOf(id));
        Log.d("Alerts", url.getURI().toString());
        RemoveAlertRequest req = new RemoveAlertRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Turns an alert on or off, sending "enabled" as "true" or "false".
     */
    public void changeAlertStatus(int id, boolean status, Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/changeAlertStatus");

        url.addParameter("alert_id", String.valueOf(id));
        url.addParameter("enabled", String.valueOf(status));
        Log.d("Alerts", url.getURI().toString());
        ChangeAlertStatusRequest req = new ChangeAlertStatusRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }

    }

    /**
     * Starts the device lookup and returns alertDeviceId as it is at call time. The Handler sets
     * the field later, when the reply reaches this thread's Looper, so the first call returns 0
     * and later calls return the last reply. msg.obj must be an Integer, and a null one throws
     * when unboxed.
     */
    public int getAlertDevice() {
        getAlertDevice(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Integer id = (Integer) msg.obj;
                Log.d("CalvaRix", "DeviceID: " + id);
                alertDeviceId = id;
            }

        });
        return alertDeviceId;
    }

    /**
     * Lets the caller handle the device list reply in its own Handler.
     */
    public void getAlertDevice(Handler handler) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/getAlertDevices");
        AlertDevicesRequest req = new AlertDevicesRequest(context, handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Fetches alerts for the given device type ids; the built-in Handler only logs, treating what
     * 1 as success.
     */
    public void getAlerts(String deviceTypeIndex) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/getAlerts");
        url.addParameter("device_type_ids", deviceTypeIndex);
        AlertRequest req = new AlertRequest(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    Log.d("Alerts", "getAlertsSuccess");

                } else {
                    Log.d("Alerts", "getAlertsFailed");

                }
            }

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Registers the push token with a "GCM_" prefix; this request treats what 0 as success, unlike
     * getAlerts, which uses 1.
     */
    public void registerDevice(String token) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/registerAndroidToken");
        url.addParameter("android_token", "GCM_" + token);

        RegisterDeviceRequest req = new RegisterDeviceRequest(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    Log.d("Alerts", "registerDeviceSuccess");

                } else {
                    Log.d("Alerts", "registerDeviceFailed");

                }
            }

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Reuses RegisterDeviceRequest with the unregister path and the same "GCM_" prefix, and logs
     * the result the same way.
     */
    public void unregisterDevice(String token) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/alert/unregisterAndroidToken");
        url.addParameter("android_token", "GCM_" + token);

        RegisterDeviceRequest req = new RegisterDeviceRequest(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    Log.d("Alerts", "unregisterDeviceSuccess");

                } else {
                    Log.d("Alerts", "unregisterDeviceFailed");

                }
            }

        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Wraps the report in an OnsiteReportPost and posts it; the result goes to the given listener.
     */
    public void postOnsiteReport(OnsiteReportData report, PostOnsiteReportRequest.IOnRequestPostedListener onRequestPostedListener) {

        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/collection/onsiteReport");

        PostOnsiteReportRequest req = new PostOnsiteReportRequest(context, new OnsiteReportPost(report), onRequestPostedListener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }
    }

    /**
     * Posts feedback with no listener or Handler, so callers are not told whether it succeeded.
     */
    public void postFeedback(Feedback feedback) {
        UrlBuilder url = new UrlBuilder(context, "/wxengine/rest/forecast/addFeedback");
        FeedbackRequest req = new FeedbackRequest(context, feedback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            req.execute(url);
        }

    }
}

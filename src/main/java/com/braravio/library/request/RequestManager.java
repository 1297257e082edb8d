/*
 * Starts every server call of the library from a single object. Each public method creates the
 * matching AsyncTask request, packs its arguments as strings into the positional params array and
 * starts it; the result later reaches the Handler the caller passed in. Most calls send the
 * environment first, the session token read from WFHelper second, then an operation code constant
 * from this class and the call's own values. The profile and container calls take the token from
 * the caller, and the tide detail call sends no token. Calls that read the stored token read it
 * when they are invoked, not when their task runs.
 */
package com.braravio.library.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.braravio.library.WFHelper;

import java.util.HashMap;

/**
 * The constants below are operation codes, sent as params[2] (or as params[0] for the tide detail
 * call), that tell a request class which server call to make.
 */
public class RequestManager {
    public static final String PROFILES_GET_PROFILES = "23";

    public static final String PROFILES_ADD_PROFILE = "24";

    public static final String PROFILES_UPDATE_PROFILE = "25";

    public static final String PROFILES_DELETE_PROFILE = "26";

    public static final String PROFILES_ADD_SPOT = "27";

    public static final String PROFILES_REMOVE_SPOT = "28";

    /**
     * Search-type codes for SpotSetRequest. SPOT_SET_SEARCH_TYPE_TIDES shares the value "6" with
     * MODEL_GET_AVAILABLE_AREA; here the two go to different request classes, SpotSetRequest and
     * GetAvailableModelsRequest.
     */
    public static final String SPOT_SET_SEARCH_TYPE_SEARCH = "1";

    public static final String SPOT_SET_SEARCH_TYPE_ZOOMLEVEL = "2";

    public static final String SPOT_SET_SEARCH_TYPE_LATLON = "3";

    public static final String SPOT_SET_SEARCH_TYPE_LIST = "4";

    public static final String SPOT_SET_SEARCH_TYPE_PROFILE = "5";

    public static final String SPOT_SET_SEARCH_TYPE_TIDES = "6";

    /**
     * Lookup codes that GetAvailableModelsRequest matches with equalsIgnoreCase to choose the
     * endpoint and the meaning of params[3] onward.
     */
    public static final String MODEL_GET_AVAILABLE_AREA = "6";

    public static final String MODEL_GET_AVAILABLE_LATLON = "7";

    public static final String MODEL_GET_AVAILABLE_SPOT = "8";

    public static final String MODEL_GET_MODEL_BY_SPOT = "9";

    public static final String MODEL_GET_MODEL_BY_LATLON = "10";

    public static final String MEMBER_ADD_MEMBER = "11";

    public static final String AVAILABLE_OPERATIONAL_FORECASTS_BY_AREA = "12";

    public static final String AVAILABLE_OPERATIONAL_FORECASTS_BY_LATLON = "13";

    public static final String OPERATIONAL_FORECAST_BY_ID = "14";

    public static final String ALERT_GET_ALERT_HISTORY = "15";

    public static final String ALERT_REGISTER_ANDROID_DEVICE = "16";

    public static final String ALERT_UNREGISTER_ANDROID_DEVICE = "17";

    public static final String ALERT_GET_ALERT_DEVICES = "18";

    public static final String ALERT_ADD_ALERT = "19";

    public static final String ALERT_UPDATE_ALERT = "20";

    public static final String ALERT_DELETE_ALERT = "21";

    public static final String ALERT_GET_ALERTS = "22";

    public static final String TIDES_GET_TIDES = "29";

    public static final String TIDES_GET_TIDE_DETAIL = "30";

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to obtain it.
     */
    private static RequestManager instance = new RequestManager();

    private RequestManager() {
        super();
    }

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * When WFHelper holds no token, a GetTokenRequest fetches one and its own reply goes to
     * handler. Otherwise a message with what = 0 and obj = the stored token is queued on handler
     * at once, with no network call.
     */
    public void getToken(Context context, String environment, Handler handler) {
        // check if there is an existing session token.
        if (TextUtils.isEmpty(WFHelper.getInstance().getToken(context))) {
            Log.d("CalvaRix library ", "empty token");
            GetTokenRequest tokenRequest = new GetTokenRequest(context, handler);

            // From Honeycomb on, execute() runs tasks one at a time on a single thread; the thread
            // pool lets this fetch run alongside other queued requests.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tokenRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment);
            } else {
                tokenRequest.execute(environment);
            }

        } else {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = WFHelper.getInstance().getToken(context);
            // return the result message and token back to the main thread
            handler.sendMessage(msg);
        }
    }

    /**
     * Unlike getToken, an existing token is not returned as it is: it goes to CheckTokenRequest
     * together with the environment. With no token a new one is fetched, so the handler gets the
     * reply of whichever request ran.
     */
    public void checkToken(Context context, String environment, Handler handler) {
        // Logs only whether a token exists, never its value.
        Log.d("checkToken", "token(before)=" + (TextUtils.isEmpty(WFHelper.getInstance().getToken(context)) ? "empty" : "present"));
        // check if there is an existing session token.
        if (TextUtils.isEmpty(WFHelper.getInstance().getToken(context))) {
            GetTokenRequest tokenRequest = new GetTokenRequest(context, handler);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tokenRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment);
            } else {
                tokenRequest.execute(environment);
            }

        } else {
            // check the token
            CheckTokenRequest tokenRequest = new CheckTokenRequest(context, handler);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                tokenRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, WFHelper.getInstance().getToken(context));
            } else {
                tokenRequest.execute(environment, WFHelper.getInstance().getToken(context));
            }
        }
    }

    public void authUser(Context context, String environment, String email, String password, Handler handler) {


        // authenticate the user with the current session token
        AuthUserRequest authUserRequest = new AuthUserRequest(context, handler);
        // Sends the token stored at call time. Because it uses execute(), it waits behind any
        // other serially executed task.
        authUserRequest.execute(environment, WFHelper.getInstance().getToken(context), email, password);
    }

    public void getSpotSetBySearch(Context context, String environment, String query, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);
        // Spot-set params are environment, token, search type, then values that depend on the
        // type; here that is the raw query string.
        spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_SEARCH, query);
    }

    public void getSpotSetByZoomLevel(Context context, String environment, Double latMin, Double lonMin, Double latMax, Double lonMax, int zoomLevel, int iconWidth, int iconHeight, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);
        // Bounds are sent as latMin, lonMin, latMax, lonMax, followed by the zoom level and the
        // icon width and height. String.valueOf on a null Double sends the text "null".
        spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_ZOOMLEVEL, String.valueOf(latMin), String.valueOf(lonMin), String.valueOf(latMax), String.valueOf(lonMax), String.valueOf(zoomLevel), String.valueOf(iconWidth), String.valueOf(iconHeight));
    }

    public void getSpotSetByList(Context context, String environment, String spotIDs, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);
        // spotIDs is passed through as one string, unchanged.
        spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_LIST, spotIDs);
    }

    public void getSpotSetByProfile(Context context, String environment, int profileID, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);
        // The profile id travels as its decimal text, e.g. 12 becomes "12".
        spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_PROFILE, String.valueOf(profileID));
    }

    public void getSpotSetByLatLon(Context context, String environment, Double lat, Double lon, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);
        spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_LATLON, String.valueOf(lat), String.valueOf(lon));
    }

    /**
     * Sends the same params as getSpotSetByLatLon but with the tides search type, and runs on the
     * thread pool where available.
     */
    public void getTideSpotSetByLatLon(Context context, String environment, Double lat, Double lon, Handler handler) {

        SpotSetRequest spotSetRequest = new SpotSetRequest(context, handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            spotSetRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_TIDES, String.valueOf(lat), String.valueOf(lon));
        } else {
            spotSetRequest.execute(environment, WFHelper.getInstance().getToken(context), SPOT_SET_SEARCH_TYPE_TIDES, String.valueOf(lat), String.valueOf(lon));
        }
    }

    public void getWindGraphBySpotId(Context context, String environment, int spotId, Double units, String graphType, Double xRangeFrom, Double xRangeTo, String timeFormat, String tempFormat, boolean addSwellGraph,
                                     String deviceID, String subscriptionID, int width, int height, Handler handler) {
        GetGraphRequest graphRequest = new GetGraphRequest(context, handler);

        // Sends sixteen params: after the caller's values come the fixed strings "raw" and "true".
        // addSwellGraph travels as "true" or "false", and the Double values as their text, e.g.
        // 1.0 becomes "1.0".
        graphRequest.execute(environment, WFHelper.getInstance().getToken(context), String.valueOf(spotId), String.valueOf(units), graphType, String.valueOf(xRangeFrom), String.valueOf(xRangeTo), timeFormat, tempFormat, String.valueOf(addSwellGraph), deviceID, subscriptionID, String.valueOf(width), String.valueOf(height), "raw", "true");
    }

    public void getAvailableModelsBySpot(Context context, String environment, int spot, Handler handler) {
        GetAvailableModelsRequest modelsRequest = new GetAvailableModelsRequest(context, handler);

        // params[3] is the spot id, which GetAvailableModelsRequest sends as spot_id.
        modelsRequest.execute(environment, WFHelper.getInstance().getToken(context), MODEL_GET_AVAILABLE_SPOT, String.valueOf(spot));
    }

    public void getAvailableModelsByLatLon(Context context, String environment, Double lat, Double lon, Handler handler) {
        GetAvailableModelsRequest modelsRequest = new GetAvailableModelsRequest(context, handler);

        // params[3] and params[4] are sent as lat and lon.
        modelsRequest.execute(environment, WFHelper.getInstance().getToken(context), MODEL_GET_AVAILABLE_LATLON, String.valueOf(lat), String.valueOf(lon));
    }

    public void getAvailableModelsByArea(Context context, String environment, Double lat1, Double lon1, Double lat2, Double lon2, Handler handler) {
        GetAvailableModelsRequest modelsRequest = new GetAvailableModelsRequest(context, handler);

        // lat1 and lon1 land in params[3] and [4], which GetAvailableModelsRequest sends as
        // max_lat and max_lon; lat2 and lon2 are sent as min_lat and min_lon.
        modelsRequest.execute(environment, WFHelper.getInstance().getToken(context), MODEL_GET_AVAILABLE_AREA, String.valueOf(lat1), String.valueOf(lon1), String.valueOf(lat2), String.valueOf(lon2));
    }

    public void getModelDataBySpot(Context context, String environment, int spot, int modelId, Handler handler) {
        GetModelDataRequest modelDataRequest = new GetModelDataRequest(context, handler);

        // Sends the spot and then the model id, after the by-spot code.
        modelDataRequest.execute(environment, WFHelper.getInstance().getToken(context), MODEL_GET_MODEL_BY_SPOT, String.valueOf(spot), String.valueOf(modelId));
    }

    /**
     * The only method here that returns its task, which gives the caller a handle on the running
     * request, for example to cancel it.
     */
    public AsyncTask getModelDataByLatLon(Context context, String environment, Double lat, Double lon, int modelId, Handler handler) {
        GetModelDataRequest modelDataRequest = new GetModelDataRequest(context, handler);

        modelDataRequest.execute(environment, WFHelper.getInstance().getToken(context), MODEL_GET_MODEL_BY_LATLON, String.valueOf(lat), String.valueOf(lon), String.valueOf(modelId));

        return modelDataRequest;
    }

    public void addMember(Context context, String environment, String email, String password, Handler handler) {
        AddMemberRequest memberRequest = new AddMemberRequest(context, handler);

        // String.valueOf returns a String argument unchanged, or "null" when it is null.
        memberRequest.execute(environment, WFHelper.getInstance().getToken(context), MEMBER_ADD_MEMBER, String.valueOf(email), String.valueOf(password));
    }

    public void getAvailableOperationalForecastsByLatLon(Context context, String environment, Double lat, Double lon, Handler handler) {
        GetAvailableOperationalForecastsRequest forecastsRequest = new GetAvailableOperationalForecastsRequest(context, handler);

        forecastsRequest.execute(environment, WFHelper.getInstance().getToken(context), AVAILABLE_OPERATIONAL_FORECASTS_BY_LATLON, String.valueOf(lat), String.valueOf(lon));
    }

    public void getAvailableOperationalForecastsByArea(Context context, String environment, Double lat1, Double lon1, Double lat2, Double lon2, Handler handler) {
        GetAvailableOperationalForecastsRequest forecastsRequest = new GetAvailableOperationalForecastsRequest(context, handler);

        // The corners keep the caller's order lat1, lon1, lat2, lon2; the request class decides
        // what each means.
        forecastsRequest.execute(environment, WFHelper.getInstance().getToken(context), AVAILABLE_OPERATIONAL_FORECASTS_BY_AREA, String.valueOf(lat1), String.valueOf(lon1), String.valueOf(lat2), String.valueOf(lon2));
    }

    public void getOperationalForecastById(Context context, String environment, int id, Handler handler) {
        GetOperationalForecastRequest forecastRequest = new GetOperationalForecastRequest(context, handler);

        forecastRequest.execute(environment, WFHelper.getInstance().getToken(context), OPERATIONAL_FORECAST_BY_ID, String.valueOf(id));
    }

    public void getAlertHistory(Context context, String environment, Handler handler) {
        GetAlertHistoryRequest historyRequest = new GetAlertHistoryRequest(context, handler);

        // Sends only the environment, the token and the operation code.
        historyRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_GET_ALERT_HISTORY);
    }

    public void registerAndroidToken(Context context, String environment, String token, Handler handler) {
        RegisterAndroidTokenRequest tokenRequest = new RegisterAndroidTokenRequest(context, handler);

        // Two tokens travel here: params[1] is the session token from WFHelper and params[3] is
        // the token passed in by the caller.
        tokenRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_REGISTER_ANDROID_DEVICE, token);
    }

    public void unregisterAndroidToken(Context context, String environment, String token, Handler handler) {
        UnregisterAndroidTokenRequest tokenRequest = new UnregisterAndroidTokenRequest(context, handler);

        // Uses the same layout as registerAndroidToken, with the unregister code.
        tokenRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_UNREGISTER_ANDROID_DEVICE, token);
    }

    public void getAlertDevices(Context context, String environment, Handler handler) {
        GetAlertDevices deviceRequest = new GetAlertDevices(context, handler);

        deviceRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_GET_ALERT_DEVICES);
    }

    /**
     * Sends a new alert for spotID. The days and directions arrays are flattened into comma lists
     * before the task starts.
     */
    public void addAlert(Context context, String environment, int spotID, int alertType, int lowWindSpeed, int highWindSpeed,
                         int startHour, int startMin, int endHour, int endMin, int alertFlag, String description,
                         int days[], int directions[], String units, Handler handler) {
        AddAlertRequest alertRequest = new AddAlertRequest(context, handler);

        String directionStr = "";
        String dayStr = "";

        // Joins the days into a comma list, so {1, 3, 5} gives "1,3,5" and an empty array gives
        // ""; the directions loop below works the same way.
        for (int i = 0; i < days.length; i++) {
            if (i != 0) {
                dayStr += ",";
            }

            dayStr += days[i];
        }

        for (int i = 0; i < directions.length; i++) {
            if (i != 0) {
                directionStr += ",";
            }

            directionStr += directions[i];
        }

        // Both speeds go through RequestUtilities.convertSpeed with the caller's units and "mph".
        // Times become HH:MM:00, so 7 and 5 give "07:05:00". alertType, second in the signature,
        // is sent last, after the direction list.
        alertRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_ADD_ALERT, String.valueOf(spotID),
                String.valueOf(RequestUtilities.convertSpeed(units, "mph", lowWindSpeed)),
                String.valueOf(RequestUtilities.convertSpeed(units, "mph", highWindSpeed)),
                String.format("%02d:%02d:00", startHour, startMin),
                String.format("%02d:%02d:00", endHour, endMin),
                String.valueOf(alertFlag), description, dayStr, directionStr, String.valueOf(alertType));
    }

    /**
     * Builds the same params as addAlert, with alertID in place of spotID and the update operation
     * code.
     */
    public void updateAlert(Context context, String environment, int alertID, int alertType, int lowWindSpeed, int highWindSpeed,
                            int startHour, int startMin, int endHour, int endMin, int alertFlag, String description,
                            int days[], int directions[], String units, Handler handler) {
        UpdateAlertRequest alertRequest = new UpdateAlertRequest(context, handler);

        String directionStr = "";
        String dayStr = "";

        for (int i = 0; i < days.length; i++) {
            if (i != 0) {
                dayStr += ",";
            }

            dayStr += days[i];
        }

        for (int i = 0; i < directions.length; i++) {
            if (i != 0) {
                directionStr += ",";
            }

            directionStr += directions[i];
        }

        alertRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_UPDATE_ALERT, String.valueOf(alertID),
                String.valueOf(RequestUtilities.convertSpeed(units, "mph", lowWindSpeed)),
                String.valueOf(RequestUtilities.convertSpeed(units, "mph", highWindSpeed)),
                String.format("%02d:%02d:00", startHour, startMin),
                String.format("%02d:%02d:00", endHour, endMin),
                String.valueOf(alertFlag), description, dayStr, directionStr, String.valueOf(alertType));
    }

    public void deleteAlert(Context context, String environment, int alertID, Handler handler) {
        DeleteAlertRequest deleteRequest = new DeleteAlertRequest(context, handler);

        // Only the alert id follows the operation code.
        deleteRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_DELETE_ALERT, String.valueOf(alertID));
    }

    public void getAlerts(Context context, String environment, Handler handler) {
        GetAlertsRequest alertsRequest = new GetAlertsRequest(context, handler);

        alertsRequest.execute(environment, WFHelper.getInstance().getToken(context), ALERT_GET_ALERTS);
    }

    public void addProfile(Context context, String environment, String name, Handler handler) {
        AddProfileRequest addProfileRequest = new AddProfileRequest(context, handler);

        // The profile name is sent as given, with no check for empty or null.
        addProfileRequest.execute(environment, WFHelper.getInstance().getToken(context), PROFILES_ADD_PROFILE, name);
    }

    public void updateProfile(Context context, String environment, int profileID, String name, Handler handler) {
        UpdateProfileRequest updateProfileRequest = new UpdateProfileRequest(context, handler);

        // Sends the profile id and then the new name.
        updateProfileRequest.execute(environment, WFHelper.getInstance().getToken(context), PROFILES_UPDATE_PROFILE, String.valueOf(profileID), name);
    }

    public void deleteProfile(Context context, String environment, int profileID, Handler handler) {
        DeleteProfileRequest deleteProfileRequest = new DeleteProfileRequest(context, handler);

        deleteProfileRequest.execute(environment, WFHelper.getInstance().getToken(context), PROFILES_DELETE_PROFILE, String.valueOf(profileID));
    }

    public void addSpotToProfile(Context context, String environment, int profileID, int spotID, Handler handler) {
        AddSpotToProfileRequest addSpotRequest = new AddSpotToProfileRequest(context, handler);

        // Sends the profile id first and the spot id second; removeSpotFromProfile below uses the
        // same order.
        addSpotRequest.execute(environment, WFHelper.getInstance().getToken(context), PROFILES_ADD_SPOT, String.valueOf(profileID), String.valueOf(spotID));
    }

    public void removeSpotFromProfile(Context context, String environment, int profileID, int spotID, Handler handler) {
        RemoveSpotFromProfileRequest removeSpotRequest = new RemoveSpotFromProfileRequest(context, handler);

        removeSpotRequest.execute(environment, WFHelper.getInstance().getToken(context), PROFILES_REMOVE_SPOT, String.valueOf(profileID), String.valueOf(spotID));
    }

    public void getTideEventsByStationName(Context context, String environment, Handler handler) {
        GetTideDataRequest tideDataRequest = new GetTideDataRequest(context, handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The params order differs from the other calls: the operation code comes first, then
            // the environment, and no token is sent.
            tideDataRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TIDES_GET_TIDE_DETAIL, environment);
        } else {
            tideDataRequest.execute(TIDES_GET_TIDE_DETAIL, environment);
        }

    }

    //ProfileListRequest

    public void getProfiles(Context context, String environment, String token, Handler handler) {
        // The profile and container calls take the token as a parameter instead of reading it from WFHelper.
        ProfileListRequest pListRequest = new ProfileListRequest(context, handler);

        // Runs on the thread pool where available, so it does not wait behind serially executed
        // tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pListRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, token);
        } else {
            pListRequest.execute(environment, token);
        }

    }

    /**
     * Uses the same task as getProfiles, with the profile id as an extra third param; in this
     * signature the handler comes before the id.
     */
    public void getProfileById(Context context, String environment, String token, Handler handler, int profileId) {
        ProfileListRequest pListRequest = new ProfileListRequest(context, handler);
        // get only one profile Id

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pListRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, token, String.valueOf(profileId));
        } else {
            pListRequest.execute(environment, token, String.valueOf(profileId));
        }

    }

    public void addContainerToProfile(Context context, String environment, String token, Handler handler, int profileId, String containerId, String containerName, String containerType) {
        AddContainerRequest cRequest = new AddContainerRequest(context, handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Container params are environment, token and profile id, then the container id, name
            // and type as given.
            cRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, token, String.valueOf(profileId), containerId, containerName, containerType);
        } else {
            cRequest.execute(environment, token, String.valueOf(profileId), containerId, containerName, containerType);
        }

    }

    public void removeContainerFromProfile(Context context, String environment, String token, Handler handler, int containerId) {
        RemoveContainerRequest cRequest = new RemoveContainerRequest(context, handler);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Apart from the environment and the token, only the container id is sent.
            cRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, token, String.valueOf(containerId));
        } else {
            cRequest.execute(environment, token, String.valueOf(containerId));
        }

    }

    public void saveActiveMapContainer(Context context, String environment, String token, Handler handler, HashMap<String, String> mapContainer) {
        // The map container goes to the request's constructor rather than into the params, which
        // carry only the environment and the token.
        AddMapContainerRequest cRequest = new AddMapContainerRequest(context, handler, mapContainer);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            cRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, environment, token);
        } else {
            cRequest.execute(environment, token);
        }

    }
}

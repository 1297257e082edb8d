/*
 * Fetches a set of spots from the weather engine's REST spot endpoints, turns each row of the
 * response into a Spot and a ContentValues row, and writes the rows into the Spot content
 * provider. The constructors fix the page and a nowcast mode, which setupNowcastValues turns into
 * three flags. Those flags decide the spot_types and include_nowcast_obs query parameters and, for
 * signed-out users, which device favorites are merged into the result. doInBackground branches on
 * the request path: a signed-out profile request is answered from local favorites, a map search
 * may report only header info, and other successful responses are stored and passed to the
 * listener. onPostExecute notifies observers of the spot table, and onCancelled drops the
 * listener.
 */
package com.calvarix.android.request;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calvarix.android.SpotTransformer;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpotSetRequest request class will grab the spot data from a URI and parse
 * it in its doInBackground method to update the local ContentProvider.
 *
 */
public class SpotSetRequest extends Request {

    /**
     * Nowcast modes taken by the constructors. setupNowcastValues maps each one to the isNowcast,
     * isObs and getNowcastValues flags, and any other int falls to the observation-only default.
     */
    public final static int OBSERVATION = 0;
    public final static int NOWCAST = 1;

    public final static int BOTH = 2;

    public final static int SUCCESS = 1;
    public final static int FAILED = 0;

    /**
     * Receives results and failures during doInBackground. onCancelled clears it, so the later
     * listener != null checks skip the callbacks.
     */
    private IOnSpotSetRequestListener listener;

    /**
     * When true, the stored page goes through addParameterIgnoreReplace; when false, the builder
     * gets page "1". Only the second constructor sets this field.
     */
    private boolean overwritePage;
    private String page;

    /**
     * Set only by setupNowcastValues. isNowcast and isObs together choose spot_types and which
     * local favorites are merged for signed-out users.
     */
    private boolean isNowcast;
    private boolean isObs;
    /**
     * Chooses include_nowcast_obs 1 or 0.
     */
    private boolean getNowcastValues;
    
    /**
     * When true, header info is read even without mapSearchRequest=true, spots are still parsed
     * after it, and no local favorites are merged.
     */
    private boolean isWindList;
    
    
    /**
     * This version of the spot set request uses the given nowcast mode
     * to determine what spot types to return
     * @param context
     * @param nowcastMode
     * @param listener
     */
    public SpotSetRequest(Context context, int nowcastMode,
            IOnSpotSetRequestListener listener) {
        // overwritePage stays false here, so doInBackground adds page "1" through the ordinary
        // addParameter call.
        super(context);
        this.listener = listener;
        setupNowcastValues(nowcastMode);
        this.page = "1";
    }

    /**
     * This version of the spotset request allows you to manually specify the
     * page and what to put as the nowcastmode
     * @param context
     * @param overwrite
     * @param page
     * @param newNowcastMode
     * @param listener
     */
    public SpotSetRequest(Context context, boolean overwrite, int page,
                          int newNowcastMode, IOnSpotSetRequestListener listener){
        super(context);
        this.listener = listener;
        this.setupNowcastValues(newNowcastMode);
        this.overwritePage = overwrite;
        this.page = String.valueOf(page);
    }

    /**
     * Worked cases: NOWCAST gives spot_types "100,101" with include_nowcast_obs 1. OBSERVATION
     * gives "1,100,101" with 0. BOTH gives "1,100,101" with 1. Any other value, such as 5, gives
     * "1" with 0. OBSERVATION and BOTH therefore differ only in the nowcast flag.
     */
    private void setupNowcastValues(int nowcastMode){
        switch (nowcastMode) {
            case NOWCAST:
                isNowcast = true;
                getNowcastValues = true;
                isObs = false;
                break;
            case OBSERVATION:
                isNowcast = true;
                getNowcastValues = false;
                isObs = true;
                break;
            case BOTH:
                isNowcast = true;
                isObs = true;
                getNowcastValues = true;
                break;
            default:
                isNowcast = false;
                getNowcastValues = false;
                isObs = true;
                break;
        }
    }
    
    /**
     * setting isWindList makes the request read the search header data
     * and return all loaded spots.
     */
    public void setWindList(boolean flag) {
    	this.isWindList = flag;
    }

    /* (non-Javadoc)
     * @see com.calvarix.android.request.Request#doInBackground(com.calvarix.android.request.UrlBuilder[])
     */
    @Override
    public JSONObject doInBackground(UrlBuilder... builders) {
        JSONObject obj;
        // Each Build string adds the last digit of its length. A BOARD of length 12 adds "2" and a
        // MODEL of length 7 adds "7". The same build fields always yield the same id.
        String deviceID =

                "35" + (Build.BOARD.length() % 10) +

                Build.BRAND.length() % 10 +

                Build.CPU_ABI.length() % 10 +

                Build.DEVICE.length() % 10 +

                Build.DISPLAY.length() % 10 +

                Build.HOST.length() % 10 +

                Build.ID.length() % 10 +

                Build.MANUFACTURER.length() % 10 +

                Build.MODEL.length() % 10 +

                Build.PRODUCT.length() % 10 +

                Build.TAGS.length() % 10 +

                Build.TYPE.length() % 10 +

                Build.USER.length() % 10; //"35" followed by 13 digits
        String version;
        try{
            // The versionName is sent as wa_ver. If the package lookup fails, the request still
            // goes out with "UNKNOWN".
            version = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException nnfe){
            nnfe.printStackTrace();
            version = "UNKNOWN";
        }

        //only override the page number when requested
        if(overwritePage){
            // Only the first builder is read or changed anywhere in this method.
            builders[0].addParameterIgnoreReplace("page", this.page);
        }else{
            builders[0].addParameter("page", "1");
        }

        builders[0].addParameter("units_wind", getSpeedUnit())
                .addParameter("units_temp", getTemperatureUnit())
                .addParameter("units_distance", getDistanceUnit())
                .addParameter("device_id", deviceID)
                .addParameter("device_type", "Android")
                .addParameter("include_spot_products", "true")
                .addParameter("device_os", Build.VERSION.RELEASE)
                .addParameter("wa_ver", version);


        // The activity parameter is left off entirely when no primary_activity preference is
        // stored.
        String primaryActivityId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("primary_activity", null);
        if(primaryActivityId != null){
            builders[0].addParameter("activity",primaryActivityId);
        }
        // isNowcast false sends only type 1. A nowcast mode without observations sends 100 and
        // 101. Otherwise all three are sent.
        if(!isNowcast){
            builders[0].addParameter("spot_types", "1");
        }else if(!isObs){
            builders[0].addParameter("spot_types", "100,101");
        }else{
            builders[0].addParameter("spot_types", "1,100,101");
        }

        //add the nowcast values if necessary
        if(this.getNowcastValues){
            builders[0].addParameter("include_nowcast_obs",1);
        }else{
            builders[0].addParameter("include_nowcast_obs", 0);
        }

        // refreshAds is static state shared with UniversalMapFragment. It is set before the
        // network call: false for the search and lat/lon paths, true for every other path.
        if(!builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") &&
                !builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon")){
            UniversalMapFragment.refreshAds = true;
        }else{
            UniversalMapFragment.refreshAds = false;
        }

        // Sign-in state is read once and reused for the early return, the favorite flagging and
        // the favorite merge, so all three agree within one request.
        boolean signedIn = RequestManager.getInstance(getContext()).isSignedIn();

        //if we're not signed in and trying to grab the profile (a synced favs list)
        //set up our device favs and return early
        if (!signedIn
                && builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")) {

            // A signed-out profile request never calls super.doInBackground. The device favorites
            // go to the listener unchanged, without a cancellation check, and null is returned.
            ArrayList<Spot> favList = RequestManager.getInstance(getContext()).getLocalFavorites();

            if(listener != null)
                listener.onSpotsLoaded(favList);

            return null;
        }

        // When the inherited call yields null, all parsing is skipped and null is returned without
        // any listener callback.
        obj = super.doInBackground(builders);

       Log.d("CalvaRixURL", builders[0].getURI().toString());

        if (obj!= null) {

            try {
                // obj.get throws JSONException when status is absent, which ends in the catch
                // below and onSpotLoadFailed.
                JSONObject status = (JSONObject) obj.get("status");

                //account for invalid token (2)
                if (status.getInt("status_code") == 2) {
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE "
                           + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: "+  status.getString("status_message"));

                    // Code 2 starts a token refresh through getWfToken, but this request is not
                    // retried. The listener only gets onSpotLoadFailed, and the raw response is
                    // returned.
                    Log.d("CalvaRix","spot request get token");
                    //get new token
                    RequestManager.getInstance(getContext()).getWfToken();

                    if (listener != null && !isCancelled())
                        listener.onSpotLoadFailed();
                    return obj;

                }else if(status.getInt("status_code") != 0){
                    // Any other non-zero code also fails here, so only status_code 0 goes on to
                    // parsing.
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS CODE "
                           + status.getInt("status_code"));
                    Log.e("CalvaRix", "RequestManager->SpotSetRequest: STATUS MSG: "+  status.getString("status_message"));

                    if (listener != null && !isCancelled())
                        listener.onSpotLoadFailed();
                    return obj;
                }
                // Profile responses must carry a profile object with a name. That name is
                // published through the static activeProfileName before any spot is parsed. A
                // missing profile or name throws JSONException.
                if(builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile")){
                    JSONObject jsonProfileObject = (JSONObject) obj.get("profile");

                    Log.d("CalvaRix", "Active Profile Name: "+jsonProfileObject.getString("name"));

                    UniversalMapFragment.activeProfileName = jsonProfileObject.getString("name");
                }

                //if this is a search request
                //grab the search "header" data and then cycle through the
                //spot array
                if (builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") || isWindList)	{

                    Log.d("url", builders[0].getURI().toString());
                    //make sure that this request was actually for the map and not
                    //for the purpose of retrieving the active alert list, etc
                    if(builders[0].getURI().toString().contains("mapSearchRequest=true") || isWindList){
                        Log.d("search string", "true");
                        // This uses the inherited getStatusCode(), not the status_code just read
                        // from the JSON body.
                        if(getStatusCode() == 0){


                            double search_lat = obj.getDouble("search_lat");
                            double search_lon = obj.getDouble("search_lon");

                            int search_results = obj.getInt("spot_count");
                            int accuracy = obj.getInt("accuracy");

                            // The order is lat, lon, accuracy, count. The two ints widen to
                            // double, so accuracy 3 with 25 spots ends as 3.0 and 25.0.
                            double[] info = {search_lat, search_lon, accuracy, search_results};

                            if(listener != null && !isCancelled())
                                listener.onInfoLoaded(info);

                            // A map search that is not a wind list reports only header info. No
                            // spot is parsed, stored or sent through onSpotsLoaded, and null is
                            // returned.
                            if(!isWindList)
                            	return null;
                            
                        }else{

                            // A non-zero inherited status reports an all-zero info array and
                            // stops, even for a wind list.
                            if(listener != null && !isCancelled())
                                listener.onInfoLoaded(new double[]{0, 0, 0, 0});

                            return null;
                        }
                    }
                }


            	
                // data_names holds the column keys, and each entry of data_values is one row in
                // the same order. toJSONObject below pairs them into one object per spot. Either
                // array missing throws JSONException.
                JSONArray names = obj.getJSONArray("data_names");
                JSONArray values = obj.getJSONArray("data_values");
                double latOverride = 0.0;
                double lonOverride = 0.0;

                Log.d("CalvaRix","Number of search results: " + values.length());

                // A location is saved only when both keys exist and both values are non-zero. For
                // example, search_lat 0.0 with search_lon 10.5 leaves the preferences unchanged.
                if(obj.has("search_lat")){
                	if(obj.has("search_lon")){
                		latOverride = obj.getDouble("search_lat");
                		lonOverride = obj.getDouble("search_lon");
                        if(latOverride != 0.0 && lonOverride != 0.0 && getContext() != null) {

                        	//set the wind list mode to 2,
                        	//this is set even if we're in the "wind list"
                        	PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("wind_list_mode", 2).apply();
                            //now put the lat and lon in the sharedpreferences
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("last_lat", (float)latOverride).apply();
                            // Each preference is written with its own edit and apply, so the
                            // values are committed one by one rather than as one batch.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("last_lon", (float)lonOverride).apply();

                            //clear the old search term
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("searchTerm", "").apply();
                        }
                	}	
                }

                //map each value with its appropriate key
                ContentValues cv;

                // Loaded once before the loop and used for both the signed-out is_favorite
                // flagging and the final merge.
                ArrayList<Spot> favSpots = RequestManager.getInstance(getContext()).getLocalFavorites();

                int numSpots = values.length();
               // Slot c receives row c. The whole array is passed to bulkInsert after the loop.
               ContentValues[] spotsToStore = new ContentValues[numSpots];
                ArrayList<Spot> spotsList = new ArrayList<Spot>(numSpots);

                // The trailing Z expects a time zone right after the seconds. A timestamp that
                // fails to parse takes the string fallback below. The formatter is local to this
                // call.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

                for (int c = 0; c < values.length(); c++) {
                    JSONArray data = values.getJSONArray(c);
                    JSONObject spot = data.toJSONObject(names);

                    Spot s = new Spot();
                    // An exception while filling the Spot leaves it out of spotsList only, with
                    // earlier setters already applied. Its row is still built and stored below.
                    // For example, a row without wind_desc throws at getString, so it never
                    // reaches the listener but is stored with wind_desc "".
                    try {

                        s.setWindDirectionTxt(spot.optString("dir_text"));
                        s.setName(spot.optString("name"));
                        s.setSourceMessage(spot.optString("source_message"));
                        s.setSpotMessage(spot.optString("spot_message"));
                        s.setStatusMessage(spot.optString("status_message"));

                        JSONArray spotProductIds = spot.optJSONArray("spot_product_ids");
                        List<String> productIds = new ArrayList<String>();

                        if (spotProductIds != null) {
                            for (int d = 0; d < spotProductIds.length(); d++) {
                                productIds.add(spotProductIds.getString(d));
                            }
                        }
                        s.setProductIds(productIds);

                        //fall back to the raw timestamp string if it can't be parsed
                        try{
                            // optString returns "" for a missing timestamp, which throws
                            // ParseException and so also takes the string fallback.
                            s.setTimestamp(simpleDateFormat.parse(spot.optString("timestamp")));

                        }catch(ParseException e){
                            s.setTimestampByString(spot.optString("timestamp"));
                       }
                       
                            s.setFavSpotId(spot.optInt("fav_spot_id", 0));
                            s.setSpotId(spot.optInt("spot_id"));
                            s.setWindDirectionDeg(spot.optInt("dir"));
                            s.setFavoriteSortOrder(spot.optInt("fav_sort_order"));
                            s.setProvider(spot.optInt("provider"));
                            s.setRank(spot.optInt("spot_rank"));
                            s.setRegionId(spot.optInt("region_id"));
                            s.setStatusID(spot.optInt("spot_status"));
                            s.setType(spot.optInt("type"));
                            // avg defaults to 999.99 when absent. The other optDouble fields
                            // default to NaN.
                            s.setWindSpeedAvg(spot.optDouble("avg", 999.99));
                            s.setWindSpeedGust(spot.optDouble("gust"));
                            s.setLatitude(spot.optDouble("lat"));
                            s.setLongitude(spot.optDouble("lon"));
                            s.setWindSpeedLull(spot.optDouble("lull"));
                            s.setWaveHeight(spot.optDouble("wave_height"));
                            s.setWavePeriod(spot.optDouble("wave_period"));
                            s.setAirTemp(spot.optDouble("atemp"));
                            s.setWaterTemp(spot.optDouble("wtemp"));
                            s.setPressure(spot.optDouble("pres"));
                            s.setDistance(spot.optDouble("distance"));
                            s.setCalvaRixActive(spot.optBoolean("wind_alert_active"));
                            s.setCalvaRixExists(spot.optBoolean("wind_alert_exists"));
                            s.setFavorite(spot.optBoolean("is_favorite"));
                            s.setUpgradeAvailable(spot.optBoolean("upgrade_available"));
                            s.setWindDesc(spot.getString("wind_desc"));
                            // A null or absent last_wind_ob_utc leaves the Spot's own default in
                            // place.
                            if(!spot.isNull("last_wind_ob_utc")){
                                s.setLastWindObTimestamp(spot.getLong("last_wind_ob_utc"));
                            }
                            s.setCurrentLocalTime(spot.getString("current_time_local"));


                        spotsList.add(s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                       // Unlike the Spot above, this row reads name, spot_id, spot_status, type,
                       // lat and lon with get*. A row missing any of them throws JSONException,
                       // which ends the loop in the outer catch. Rows already written stay in the
                       // provider, and the bulk insert is never reached.
                       cv = new ContentValues();
                        cv.put("wind_direction_text", spot.optString("dir_text"));
                        cv.put("name", spot.getString("name"));
                        cv.put("source_message", spot.optString("source_message"));
                        cv.put("spot_message", spot.optString("spot_message"));
                        cv.put("status_message", spot.optString("status_message"));
                        cv.put("timestamp", spot.optString("timestamp"));
                        cv.put("wind_desc", spot.optString("wind_desc"));
                        cv.put("fav_spot_id", spot.optInt("fav_spot_id", 0));

                        // spot_id becomes the _id column, which is also the id appended to the
                        // update URI below.
                        cv.put("_id", spot.getInt("spot_id"));
                        cv.put("wind_direction_deg", spot.optInt("dir"));
                        cv.put("favorite_sort_order",spot.optInt("fav_sort_order"));
                        cv.put("provider", spot.optInt("provider",0));
                        // isNull is true for both an absent key and a JSON null, so either case
                        // stores rank 0.
                        cv.put("rank", (spot.isNull("spot_rank")) ? 0 : spot.getInt("spot_rank"));
                        cv.put("region_id", spot.optInt("region_id"));
                        cv.put("status_id", spot.getInt("spot_status"));
                        cv.put("spot_type", spot.getInt("type"));
                        cv.put("wind_speed_average", spot.optDouble("avg", 999.99));
                        cv.put("wind_speed_gust", spot.optDouble("gust"));
                        cv.put("latitude", spot.getDouble("lat"));
                        cv.put("longitude", spot.getDouble("lon"));
                        cv.put("wind_speed_lull", spot.optDouble("lull"));
                        cv.put("wave_height", spot.optDouble("wave_height"));
                        cv.put("wave_period", spot.optDouble("wave_period"));
                        cv.put("air_temperature", spot.optDouble("atemp"));
                        cv.put("water_temperature", spot.optDouble("wtemp"));
                        cv.put("pressure", spot.optDouble("pres"));
                        // distance defaults to 0 here, while the Spot above gets NaN.
                        // last_wind_ob_utc likewise stores 0 when absent.
                        cv.put("distance", spot.optDouble("distance", 0));                      
                        cv.put("alert_active", spot.optBoolean("wind_alert_active"));
                        cv.put("alert_exists", spot.optBoolean("wind_alert_exists"));
                        cv.put("is_favorite", spot.optBoolean("is_favorite"));
                        cv.put("upgrade_available", spot.optBoolean("upgrade_available"));
                        cv.put("last_wind_ob_utc", spot.optLong("last_wind_ob_utc", 0));

                        // For signed-out users, is_favorite is forced true whenever the spot id
                        // matches a device favorite, whatever the server sent.
                        if (!signedIn)
                            for (Spot favSpot : favSpots) {
                                if (favSpot.getSpotId() == spot.getInt("spot_id")) {
                                    cv.put("is_favorite", true);
                                    break;
                                }
                            }

                        //we're requesting the spot profile so add the "isFavorite" flag
                        if(builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByProfile"))
                            cv.put("is_favorite", true);

                       spotsToStore[c] = cv;
                        
                        Uri updateUri = ContentUris.withAppendedId(Spot.CONTENT_URI,
                                spot.getInt("spot_id"));
                        // Each row is first updated by id. If no row matched, it is inserted,
                        // except on getSpotSetByList, which only refreshes rows already stored.
                        int rows = getContext().getContentResolver().update(updateUri, cv,
                                null, null);

                        if (rows < 1
                                && (!builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByList")))
                            getContext().getContentResolver().insert(Spot.Spots.CONTENT_URI, cv);
                }

                Log.d("counter3", "breakpoint");
                // Every row in spotsToStore is then passed to bulkInsert on the Spots URI,
                // including rows the loop just updated or inserted.
                getContext().getContentResolver().bulkInsert(Spot.Spots.CONTENT_URI, spotsToStore);

                Log.d("Alerts", builders[0].getURI().toString());


                List<Spot> finalSpotList = new ArrayList<Spot>();

                //map overlay requests (either type of search) and all other requests both start from the loaded spots
                if(builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetBySearch") || builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByLatLon")
                        || builders[0].getPath().equals("/wxengine/rest/spot/getSpotSetByZoomLevel")){
                    // Both branches copy every parsed Spot in response order, so finalSpotList
                    // starts equal to spotsList.
                    for(Spot s : spotsList){
                        finalSpotList.add(s);
                    }
                }else{
                    for(Spot s : spotsList){
                        finalSpotList.add(s);
                    }
                }

                //when not signed in, add the matching device favorites that the response does not hold
                if (!signedIn && !isWindList) {
                    // In the default mode (isNowcast false), favorites of type 1 are added. In
                    // NOWCAST mode, types 100 and 101 are added. In OBSERVATION and BOTH modes,
                    // every favorite is added. Duplicates are skipped through List.contains, which
                    // relies on Spot.equals.
                    if (!isNowcast) {
                        for (Spot s : favSpots) {
                            if (s.getType() == 1 && !finalSpotList.contains(s))
                                finalSpotList.add(s);
                        }
                    } else {
                        if (!isObs) {
                            for (Spot s : favSpots) {
                                if ((s.getType() == 100 || s.getType() == 101) && !finalSpotList.contains(s))
                                    finalSpotList.add(s);
                            }
                        } else {
                            for (Spot s : favSpots) {
                                if (!finalSpotList.contains(s))
                                    finalSpotList.add(s);
                            }
                        }
                    }
                }
                // Alert requests publish spotsList, without merged favorites, to the static
                // activeAlerts after SpotTransformer.transformList.
                if(builders[0].getURI().toString().contains("alertRequest=true")){
                    Log.d("Alerts","activeAlertsAssigned");
                    AllAlertsFragment.activeAlerts = SpotTransformer.transformList(spotsList);
                }
                // The listener gets the merged list directly from doInBackground, before
                // onPostExecute sends its notifyChange.
                if (listener != null && !isCancelled())
                    listener.onSpotsLoaded(finalSpotList); 


            } catch (JSONException e) {

                // JSON failures are reported even after cancellation, since only the null check
                // guards this call.
                if (listener != null)
                    listener.onSpotLoadFailed();
                
                Log.e("CalvaRix", "SpotSetRequest: JSON Exception", e);
            }
        }
        
        return obj;
    }

    /* (non-Javadoc)
     * @see com.calvarix.android.request.Request#onPreExecute()
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    /* (non-Javadoc)
     * @see com.calvarix.android.request.Request#onPostExecute(org.json.JSONObject)
     */
    @Override
    public void onPostExecute(JSONObject result) {
        // notifyChange runs before the base handler for every result, including the null returned
        // by the early exits.
        context.getContentResolver().notifyChange(Spot.Spots.CONTENT_URI, null);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(JSONObject jsonObject) {
        super.onCancelled(jsonObject);
        // Clearing the reference makes the listener != null checks in doInBackground skip any
        // further callbacks.
        listener = null;
    }

    /**
     * The load callbacks are called straight from doInBackground, not from onPostExecute.
     */
    public interface IOnSpotSetRequestListener {
        void onSpotsLoaded(List<Spot> results);

        void onSpotLoadFailed();

        void onInfoLoaded(double[] info);
        
        void onSpotMarkerLoaded(Spot s);
    }

}

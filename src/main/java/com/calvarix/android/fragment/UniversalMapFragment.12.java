package com.calvarix.android.fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.braravio.library.WFHelper;
import com.braravio.library.data.Models;
import com.braravio.library.request.GetAvailableModelsRequest;
import com.calvarix.android.Util;
import com.calvarix.android.WFConfig;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.request.RequestManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UniversalMapFragment extends PermissionRequestFragment implements ISearchable, OnMapReadyCallback {


    private GoogleMap mMap;
    /**
     * Static, so the map mode is shared by every instance of this fragment.
     */
    private static int mode;
    private Button btnTime;
    private MapSettingsControl mSettings;

    public static String sstDate = "";
    private String activeModelTimeStep;
    private List<String> validModelTimeStepLabels;
    private List<String> validModelTimeSteps;
    private List<String> modelNames, modelIds, validModelMetaLabels;
    private Bitmap mGroundOverlayBitmap;
    private ImageManager imageManager;
    private TextView modelTimestamp;
    private Intent autoRefreshIntent;
    private String selectedModelId;
    /**
     * Holds the camera zoom plus one, as computed in MapScrolledTask.
     */
    private double oldPositionZoom;
    private CameraPosition	oldPosition;


    /**
     * Draws onsite report markers with the report text as title and its local time with GMT offset
     * as snippet.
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
     * Builds the forecast map image URL off the UI thread, then loads the image and updates the
     * time step button.
     */
    private class GetForecastMapTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
           showProgressBar();
        }

        /**
         * Expects nine arguments in order: center lat, center lon, zoom, width, height, then left,
         * right, top and bottom padding. Returns null when detached, cancelled or without a time
         * step.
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
                final String paddingLeft = urls[5];
                final String paddingRight =urls[6];
                final String paddingTop =	urls[7];
                final String paddingBottom =	urls[8];

                // An empty id becomes "-1", which selects the first returned model below; a saved
                // forecast id then overrides either value.
                if (selectedModelId.equalsIgnoreCase("")){
                    selectedModelId = "-1";
                }

                if(mSettings != null && mSettings.getLastForecastId()  != null){
                    selectedModelId = mSettings.getLastForecastId();
                }


                List<Models> availableModels = new ArrayList<>();
                // Runs synchronously and fills availableModels in place, so this background thread
                // blocks until the request finishes.
                GetAvailableModelsRequest.getAvailableModelsSync(
                        CalvaRixApplication.getInstance(),
                        availableModels,
                        WFConfig.apiKey,
                        WFHelper.getInstance().getToken(CalvaRixApplication.getInstance()),
                        "6",
                        paddingLeft,
                        paddingRight,
                        paddingTop,
                        paddingBottom
                );
                if (!isCancelled())
                {
                    if (!availableModels.isEmpty())
                    {
                        // The lists are cleared only when models came back, so an empty response
                        // keeps the previous names and ids.
                        modelNames.clear();
                        modelIds.clear();
                        int modelModel = 0;
                        for (Models model : availableModels)
                        {
                            if (isCancelled())
                            {
                                return null;
                            }
                            else {
                                // Time steps are computed only for the selected model, or for the
                                // first model when the id is "-1".
                                if ((selectedModelId.equalsIgnoreCase(model.getModelID())) || (selectedModelId.equalsIgnoreCase("-1") && modelModel == 0)) {
                                    calcTimeStepsFromModelsRuns(model.getModelRuns(), model.getLocalTimeZone(), model.getModelID());
                                }
                                modelIds.add(model.getModelID());
                                modelNames.add(model.getModelName());
                                modelModel += 1;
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
                    int selectedWeatherMapParam = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getInt("forecast_map_parameter", 0);

                    String dropdown = "1";
                    // Parameter index 0 maps to type 1, 1 to 5, 2 to 4; any other index keeps type
                    // 1.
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
                    // Without an active time step no URL is built and null reaches onPostExecute.
                    if (date != null)
                    {
                        String wfToken = WFHelper.getInstance().getToken(CalvaRixApplication.getInstance());
                        // Spaces in the time step are sent as %20.
                        imageUrl = "https://api.mapservice.example/wxengine/rest/map/getForecastMap?centerLat=" + centerLat + "&centerLon="+ centerLon + "&zoom=" + zoom + "&width=" + width + "&height=" + height + "&model_id=" + modelId + "&date=" + date.replace(" ", "%20") + "&image_format=png&wind_arrows=4&wind_arrow_radius=16&wf_token="+wfToken+"&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff&units_temp="+tempUnit+"&units_wind="+speedUnit+"&type=" + dropdown;
                        imageUrl+= "&display_legend=false&legend_border_color=000000&legend_round=16&legend_bg_color=ffffff";
                        // Integer.valueOf throws NumberFormatException if width or height is not a
                        // whole number.
                        if(Integer.valueOf(width) > Integer.valueOf(height))//legend location and size
                        {
                            // In landscape the legend runs down the left side, 30 px shorter than
                            // the image; an 800x480 request gives legend_length=450.
                            imageUrl+="&legend_ref_pt=topleft&legend_x=10&legend_label_side=left&legend_y=10&legend_length="+(Integer.valueOf(height)-30);
                        }
                        else
                        {
                            // The expression reduces to 100/2, so in portrait legend_x is always
                            // 50 whatever the width; only legend_y and legend_x are sent, with no
                            // length.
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
                    // Here the lists must be non-null; an empty list leaves the button text and
                    // step unchanged.
                    if (!validModelTimeStepLabels.isEmpty()){
                        btnTime.setText(validModelTimeStepLabels.get(0));
                    }

                    if (!validModelTimeSteps.isEmpty()){
                        activeModelTimeStep = validModelTimeSteps.get(0);
                    }

                    btnTime.setSelected(true);
                    checkTimeModeIndex(0);
                }

                // A null result throws inside this block; the catch below hides the progress bar
                // so the spinner does not stay up.
                try {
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
                            // The old overlay bitmap is recycled under the fragment lock before
                            // being replaced.
                            synchronized(UniversalMapFragment.this) {
                                if (mGroundOverlayBitmap != null)
                                    mGroundOverlayBitmap.recycle();
                            }
                            if(isCancelled()) return;

                            synchronized(UniversalMapFragment.this) {
                                // The downloaded image is read back from the disk cache using the
                                // URL as its key.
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
                            // Retry only when online, and on the UI thread since forceFMRefresh
                            // touches views.
                            if(RequestManager.getInstance(getActivity()).isOnline()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        forceFMRefresh();
                                    }
                                });
                            }
                        }
                    });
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
     * Runs after the map camera moves and applies the new position once movement settles.
     */
    private class MapScrolledTask extends AsyncTask<String, Integer, Long>{
        @Override
        protected Long doInBackground(String... params) {
            try {
                // Debounce: the task waits 750 ms after a camera move before acting, and stops the
                // auto refresh service meanwhile unless mode is 2.
                Thread.sleep(750);
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel(true);
            }
            if(getActivity() != null && mode != 2){
                getActivity().stopService(autoRefreshIntent);
            }
            return (long) 0;
        }

        protected void onCancelled(Long result)
        {

        }

        protected void onPostExecute(Long result)
        {
            //if our fragment is detached from activity then we have trouble
            if (!isAdded() || getActivity() == null) return;
            if (isCancelled()) return;
            // The stored zoom is the camera zoom plus one, so oldPositionZoom must always be
            // compared in the same offset form.
            double	newZoom = (double) mMap.getCameraPosition().zoom + 1;
            // Settings are saved and layers reloaded only when the camera actually moved or zoomed
            // since the last settled position.
            if ((oldPosition == null) || !mMap.getCameraPosition().equals(oldPosition) || oldPositionZoom !=newZoom)
            {
                oldPosition = mMap.getCameraPosition();
                oldPositionZoom = newZoom;
                Log.d("zoomLevel", String.valueOf(newZoom) );
                if (mode == 6 || mSettings.isRadar()){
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
                // A null or empty state is left alone; any other non-ZOOM value is switched to
                // ZOOM.
                if(!TextUtils.equals(search_type_state, "ZOOM") && !TextUtils.isEmpty(search_type_state)){
                    editor.putString("search_type_state", "ZOOM");
                }
                editor.putInt("observation_map_mode", mode);
                editor.putFloat("last_lat", (float) oldPosition.target.latitude);
                editor.putFloat("last_lon", (float) oldPosition.target.longitude);
                editor.putFloat("last_bearing", oldPosition.bearing);
                editor.putFloat("last_tilt", oldPosition.tilt);
                editor.putFloat("last_zoom", oldPosition.zoom);
                // commit() writes synchronously on the UI thread, so the last camera is on disk
                // before the service restarts.
                editor.commit();
            }

            // Auto refresh stays off in modes 2, 5 and 7 and while radar is shown; the system may
            // refuse the start from the background, which is only logged.
            if (mode != 2 && mode != 5 && mode != 7 && !mSettings.isRadar() && isAdded()) {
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
     * Fetches the available SST dates and keeps the first one, URL-encoded; returns "" on any
     * failure.
     */
    class GetSSTDate extends AsyncTask<String, Void, String>
    {

        @Override
        protected String doInBackground(String... arg0) {
            // This local shadows the static field, so the fetched value reaches the field only
            // through onPostExecute.
            String sstDate = "";
            Log.d("CalvaRixSST", "test");
            try {
                HttpClient httpclient = new DefaultHttpClient();

                HttpGet httpget = new HttpGet("https://radar.mapservice.example/wxengine/rest/sst/getDates");

                HttpResponse response = httpclient.execute(httpget);

                InputStream is = response.getEntity().getContent();

                String textSstJSon = inputStreamToString(is).toString();
                Log.d("CalvaRixSST", textSstJSon);
                JSONObject parentObject = new JSONObject(textSstJSon);
                // Only the first date is used; an empty "dates" array throws JSONException, which
                // is caught, and the task returns "".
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
            // No local sstDate exists here, so this assigns the static field shared by every
            // instance, already URL-encoded.
            sstDate = result;
            if (mode == 2 && mMap != null)
            {
                // Only mode 2 needs the SST date, so only then is the last search rerun with it.
                refreshLastSearch();
            }
        }

        /**
         * Lines are joined with no separator; a read error returns what was read so far.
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

/*
 * Shows the user's weather alerts for one alert device in three lists (active, inactive and
 * disabled) and opens the alert setup screen for a tapped row. Loading runs as a chain of three
 * background requests. onCreateView or refreshAlerts asks for the alert devices.
 * alertDevicesRefreshed records the device id and message counts and asks for alerts.
 * allAlertsRefreshed sorts that device's alerts into spot id lists and a name-keyed map and asks
 * for the matching spots, and alertsRefreshed then builds the adapters. The steps share these
 * fields, so each one relies on the one before it having run. Each list has two adapter sets,
 * grouped alert rows for the configure tab and spot rows for the observe tab, and isObservation
 * records which set is shown.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.calvarix.android.AllAlertsAdapter;
import com.calvarix.android.GroupedAlertsListAdapter;
import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.Util;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActiveAlertsFragment extends BaseFragment implements OnItemClickListener {
    /**
     * Configure-tab adapters, one per list, rebuilt in alertsRefreshed with one section per spot
     * that has alerts; the instances made in onCreateView stay empty until then.
     */
    private GroupedAlertsListAdapter mConfigAdapter;
    private GroupedAlertsListAdapter mConfigInactiveAdapter;
    private GroupedAlertsListAdapter mConfigDisabledAdapter;
    private ListView mAlertsListView, mInactiveAlertsListView, mDisabledAlertsListView;
    /**
     * Sent and allowed message counts of the alert device, taken in alertDevicesRefreshed and
     * written into sentAlerts by both show methods.
     */
    private int mMessageCount, mMaxMessageCount;
    private TextView sentAlerts;
    private View emptyListView;
    /**
     * Alerts of the current device that pass the one-per-spot filter in allAlertsRefreshed; its
     * size decides whether the empty text shows. alertsDict groups the same alerts by alert name
     * and is looked up by spot name, both when building sections and when opening a spot.
     */
    private ArrayList<Alert> allAlerts;
    private HashMap<String, ArrayList<Alert>> alertsDict;
    /**
     * Spot ids as decimal strings, filled in allAlertsRefreshed and matched against Spot.getSpotId
     * in alertsRefreshed; null until the first successful alert load.
     */
    private ArrayList<String> activeIds, inactiveIds, disabledIds;
    /**
     * Root of the inflated layout, kept so the handlers and show methods can reach the
     * DetailSpinningWheel view.
     */
    private View view;

    private TabLayout tabLayout;

    /**
     * Device whose alerts are listed; 0 until alertDevicesRefreshed stores the id from the server,
     * and alerts of any other device are dropped.
     */
    public int alertDeviceId = 0;
    /**
     * Set once the setup screen has been opened, so that onResume reloads the lists on return.
     */
    public boolean isDirty = false;
    public boolean firstRun = true;

    /**
     * Intent extra keys read by AlertSetupActivity; the other extras in goToAlertDetails use
     * literal keys.
     */
    public final static String
        ALERT_STATION_NAME = "alertStationName",
        ALERT_DIRECTIONS = "alertDirections",
        ALERT_FREQUENCY = "alertFrequency",
        ALERT_ENABLED = "alertEnabled",
        ALERT_DAYS = "alertDays";

    private SpotAdapter mSpotAdapter;
    private SpotAdapter mInactiveSpotAdapter;
    private SpotAdapter mDisabledSpotAdapter;

    /**
     * True while the observe tab's spot adapters are shown. It lets a refresh redraw the same tab
     * and tells goToAlertDetails whether a row is an Alert or a Spot.
     */
    private boolean isObservation = false;

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Alerts", "onResume");
        // The first load is started by onCreateView, so a reload is only needed on return from the
        // setup screen.
        if(isDirty) {
            refreshAlerts();
        }
    }

    /**
     * Last step of the load: splits the returned spots by which id list holds their id, then
     * builds both adapter sets.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener(){
        @Override
        public void onSpotsLoaded(List<Spot> spots) {
            Log.d("Alerts", "alertsRefreshed");
            // The response can arrive after the fragment is detached, when getActivity would be
            // null.
            if(!isAdded()) return;

            ArrayList<Spot> spotsTemp = new ArrayList<Spot>();
            ArrayList<Spot> spotsInactiveTemp = new ArrayList<Spot>();
            ArrayList<Spot> spotsDisabledTemp = new ArrayList<Spot>();

            // New adapters on each load, so sections from an earlier load don't remain.
            mConfigAdapter = new GroupedAlertsListAdapter(getActivity());
            mConfigInactiveAdapter = new GroupedAlertsListAdapter(getActivity());
            mConfigDisabledAdapter = new GroupedAlertsListAdapter(getActivity());

            for (int i = 0; i < spots.size(); i++) {
                Spot spot = spots.get(i);
                Log.d("SPOT ", "ID: " + String.valueOf(spot.getSpotId()));
                // Checked in the order active, inactive, disabled, so a spot id found in several
                // lists lands only in the first. A spot whose id is in none is dropped, and a null
                // list (no successful alert load yet) matches nothing.
                if((activeIds != null) && (activeIds.contains(String.valueOf(spot.getSpotId())))) {
                    spotsTemp.add(spot);
                }
                else if((inactiveIds != null) && (inactiveIds.contains(String.valueOf(spot.getSpotId())))){
                    spotsInactiveTemp.add(spot);
                }
                else if((disabledIds != null) && (disabledIds.contains(String.valueOf(spot.getSpotId())))){
                    spotsDisabledTemp.add(spot);
                }
            }

            for (int i = 0; i < spotsTemp.size(); i++) {
                Spot spot = spotsTemp.get(i);
                // alertsDict is keyed by alert name, so a spot gets a configure section only when
                // an alert's name equals the spot's name; otherwise it appears only in the observe
                // tab.
                if (alertsDict.containsKey(spot.getName())) {
                    mConfigAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
                }
            }

            for (int i = 0; i < spotsInactiveTemp.size(); i++) {
                Spot spot = spotsInactiveTemp.get(i);
                if (alertsDict.containsKey(spot.getName())) {
                    mConfigInactiveAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
                }
            }

            for (int i = 0; i < spotsDisabledTemp.size(); i++) {
                Spot spot = spotsDisabledTemp.get(i);
                if (alertsDict.containsKey(spot.getName())) {
                    mConfigDisabledAdapter.addSection(spot.getName(), new AllAlertsAdapter(getActivity(), R.layout.allalerts_list_item, alertsDict.get(spot.getName())));
                }
            }

            // The observe-tab adapters take every spot of each group, whether or not an alert name
            // matches it.
            mSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(spotsTemp));
            mInactiveSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(spotsInactiveTemp));
            mDisabledSpotAdapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(spotsDisabledTemp));

            // Adapters are swapped on the UI thread, and the redraw keeps whichever tab was
            // showing.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isObservation) showObserveView();
                    else showConfigView();
                }
            });
        }

        // Nothing changes on failure, so the lists keep their earlier adapters.
        @Override
        public void onSpotLoadFailed() {

        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {

        }

        @Override
        public void onInfoLoaded(double[] info) {

        }
    };
    /**
     * Second step: msg.obj must be an AlertDevice, and its id filters the alerts loaded next.
     */
    private Handler alertDevicesRefreshed = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(!isAdded()) return;
            Log.d("Alerts", "alertDevicesRefreshed");
            Integer alertDeviceIdTemp = ((AlertDevice)msg.obj).getId();
            mMessageCount = ((AlertDevice)msg.obj).getMessageCount();
            mMaxMessageCount = ((AlertDevice)msg.obj).getMaxMessageCount();
            Log.d("Alerts", "AlertDeviceID: " + alertDeviceIdTemp);
            alertDeviceId = alertDeviceIdTemp;

            UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlerts");
            builder.addParameter("device_type_ids", 5);
            AlertRequest request = new AlertRequest(getActivity(), allAlertsRefreshed);
            // From Honeycomb on, execute runs AsyncTasks one after another; the thread pool lets
            // this request run alongside others. Older releases use plain execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
            }
            else {
                request.execute(builder);
            }
        }
    };

    /**
     * Third step: what == 1 means the alert load succeeded; any other value ends the chain and
     * hides both spinners.
     */
    private Handler allAlertsRefreshed = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.d("Alerts", "allAlertsRefreshed");
            if (msg.what == 1) {
                Log.d("Alerts", "getAlertsSuccess");
                // Each collection is emptied if it exists or created if not, so the later steps
                // see only this load's results.
                if(activeIds != null) activeIds.clear();
                else activeIds = new ArrayList<String>();

                if(inactiveIds != null) inactiveIds.clear();
                else inactiveIds = new ArrayList<String>();

                if(disabledIds != null) disabledIds.clear();
                else disabledIds = new ArrayList<String>();

                if(allAlerts != null) allAlerts.clear();
                else allAlerts = new ArrayList<Alert>();

                if(alertsDict != null) alertsDict.clear();
                else alertsDict = new HashMap<String, ArrayList<Alert>>();

                // Comma-joined spot ids with a trailing comma, such as "12,40,". It is used both
                // to skip repeat spots and as the spot_list request parameter.
                String spotIdList ="";

                // Reads the static list on AllAlertsFragment rather than the message, so that list
                // must already hold the loaded alerts when this message arrives.
                Iterator<Alert> it = AllAlertsFragment.alertsList.iterator();
                while (it.hasNext()) {
                    Log.d("Alerts", "getAlertsSuccess-1");
                    Alert nextAlert = it.next();
                    // Only the first alert taken for a spot is classified and stored. Later alerts
                    // whose spot id is already a whole entry of spotIdList are skipped and never
                    // reach allAlerts or alertsDict; 200 is not taken for an entry of 2001.
                    if ((nextAlert.getAlertDeviceId()== alertDeviceId) && !("," + spotIdList).contains("," + String.valueOf(nextAlert.getSpotId()) + ",")) {
                        Log.d("Alerts", String.valueOf(nextAlert.getSpotId()));
                        // Example: alerts on spots 200, 2001 and 200 give "200," and then
                        // "200,2001,". The third is skipped because ",200,2001," contains ",200,".
                        spotIdList = spotIdList + String.valueOf(nextAlert.getSpotId());
                        spotIdList = spotIdList + ",";
                        // Disabled is tested first, so a disabled alert goes to disabledIds even
                        // when it is active.
                        if(!nextAlert.isEnabled()){
                            Log.d("Alerts", "isDisabled");
                            Log.d("Alerts", String.valueOf(nextAlert.getSpotId()));
                            disabledIds.add(String.valueOf(nextAlert.getSpotId()));
                        }
                        else if(nextAlert.isActive()){
                            Log.d("Alerts", "isActive");
                            Log.d("Alerts", String.valueOf(alertDeviceId));
                            Log.d("Alerts", String.valueOf(nextAlert.getAlertDeviceId()));
                            Log.d("Alerts", String.valueOf(nextAlert.getSpotId()));
                            activeIds.add(String.valueOf(nextAlert.getSpotId()));
                        }else if(!nextAlert.isActive()){
                            Log.d("Alerts", "isInactive");
                            Log.d("Alerts", String.valueOf(nextAlert.getSpotId()));
                            inactiveIds.add(String.valueOf(nextAlert.getSpotId()));
                        }

                        allAlerts.add(nextAlert);

                        // The contains check keeps the same alert from being listed twice under
                        // one name, using whatever equality Alert defines.
                        if (alertsDict.containsKey(nextAlert.getAlertName())) {
                            ArrayList<Alert> alertsInList = alertsDict.get(nextAlert.getAlertName());
                            if (!alertsInList.contains(nextAlert))
                                alertsInList.add(nextAlert);
                        } else {
                            ArrayList<Alert> alertList = new ArrayList<Alert>();
                            alertsDict.put(nextAlert.getAlertName(), alertList);
                            alertList.add(nextAlert);
                        }
                    }
                }
                // The empty text depends only on allAlerts and is set before the spots arrive.
                if(allAlerts.size() == 0){
                    emptyListView.setVisibility(View.VISIBLE);
                } else {
                    emptyListView.setVisibility(View.GONE);
                }

                UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/spot/getSpotSetByList");
                builder.addParameter("spot_list", spotIdList);
                builder.addParameter("alertRequest", "true");
                // Without an activity no spot request is sent, and the chain stops here.
                if (getActivity() != null){
                    SpotSetRequest request = new SpotSetRequest(getActivity(), SpotSetRequest.BOTH, alertsRefreshed);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
                    }
                    else {
                        request.execute(builder);
                    }
                }else {
                    return;
                }
            } else {
                Log.d("Alerts", "getAlertsFailed");
                hideProgressBar();
                view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Builds the three lists and the action bar, then starts the load chain. The configure
     * adapters begin empty until alertsRefreshed replaces them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View alertsRoot = inflater.inflate(R.layout.activealerts, container, false);

        mAlertsListView = (ListView)alertsRoot.findViewById(R.id.alertList);
        // Each list passes its own index to goToAlertDetails, with position being the row index
        // within that list's current adapter.
        mAlertsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToAlertDetails(0, position);
            }
        });

        mInactiveAlertsListView = (ListView)alertsRoot.findViewById(R.id.inactive_alertList);
        mInactiveAlertsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToAlertDetails(1, position);
            }
        });

        mDisabledAlertsListView = (ListView)alertsRoot.findViewById(R.id.disabled_alertList);
        mDisabledAlertsListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goToAlertDetails(2, position);
            }
        });

        sentAlerts = (TextView) alertsRoot.findViewById(R.id.sentAlerts);

        tabLayout = (TabLayout) alertsRoot.findViewById(R.id.toggle_layout);

        actionBarHolder.btnLeftText.setVisibility(View.GONE);
        actionBarHolder.btnMenu.setVisibility(View.VISIBLE);

        actionBarHolder.fillerView.setVisibility(View.INVISIBLE);
        actionBarHolder.btnRightText.setVisibility(View.GONE);
        actionBarHolder.searchBar.setVisibility(View.INVISIBLE);
        actionBarHolder.btnLocation.setVisibility(View.GONE);
        actionBarHolder.refresh.setVisibility(View.GONE);

        actionBarHolder.title.setText(R.string.alerts);
        actionBarHolder.title.setVisibility(View.VISIBLE);

        mConfigAdapter = new GroupedAlertsListAdapter(requireActivity());
        mConfigInactiveAdapter = new GroupedAlertsListAdapter(requireActivity());
        mConfigDisabledAdapter = new GroupedAlertsListAdapter(requireActivity());

        emptyListView = alertsRoot.findViewById(R.id.noActiveAlertsText);
        // Only the active list has an empty view. It starts hidden, and allAlertsRefreshed shows
        // it when no alert passes the filter.
        mAlertsListView.setEmptyView(emptyListView);
        emptyListView.setVisibility(View.GONE);

        showProgressBar();

        // First step of the load chain; the result goes to alertDevicesRefreshed.
        UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
        AlertDevicesRequest request = new AlertDevicesRequest(getActivity(), alertDevicesRefreshed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
        } else {
            request.execute(builder);
        }

        try{
            RequestManager manager = RequestManager.getInstance(getActivity());
            String canToggle = (manager.getUser().getCanToggleAds().equalsIgnoreCase("true"))?"False":"True";
            if(!canToggle.equalsIgnoreCase("True")){
                String showAds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("show_ads", "null");
                showAds.equalsIgnoreCase("0");
            }
        }catch (Exception ex){}

        // The handlers and both show methods reach DetailSpinningWheel through this reference.
        view = alertsRoot;

        // Tab 0 shows the configure view; any other tab shows the observe view.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition() == 0) showConfigView();
                else showObserveView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return alertsRoot;
    }

    /**
     * Shows grouped alert rows. List heights are recomputed after each adapter change, and the
     * sentAlerts text is the same in both views.
     */
    private void showConfigView() {
        mAlertsListView.setAdapter(mConfigAdapter);
        mInactiveAlertsListView.setAdapter(mConfigInactiveAdapter);
        mDisabledAlertsListView.setAdapter(mConfigDisabledAdapter);
        Util.setListViewHeightBasedOnChildren(mAlertsListView);
        Util.setListViewHeightBasedOnChildren(mInactiveAlertsListView);
        Util.setListViewHeightBasedOnChildren(mDisabledAlertsListView);
        hideProgressBar();
        view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);
        sentAlerts.setText(String.format(getResources().getString(R.string.sent_alerts), mMessageCount, mMaxMessageCount));
        isObservation = false;
    }

    /**
     * Shows spot rows; these adapters stay null until the first onSpotsLoaded.
     */
    private void showObserveView() {
        mAlertsListView.setAdapter(mSpotAdapter);
        mInactiveAlertsListView.setAdapter(mInactiveSpotAdapter);
        mDisabledAlertsListView.setAdapter(mDisabledSpotAdapter);

        Util.setListViewHeightBasedOnChildren(mAlertsListView);
        Util.setListViewHeightBasedOnChildren(mInactiveAlertsListView);
        Util.setListViewHeightBasedOnChildren(mDisabledAlertsListView);
        hideProgressBar();
        view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);
        sentAlerts.setText(String.format(getResources().getString(R.string.sent_alerts), mMessageCount, mMaxMessageCount));
        isObservation = true;
    }

    /**
     * listId 0 is the active list, 1 the inactive list, any other value the disabled list. In
     * observe mode the row is a Spot, and the first alert stored under its name is opened; a spot
     * with no alert under its name opens nothing.
     */
    private void goToAlertDetails(int listId, int position) {
        // Placeholder kept when no alert is found for the tapped row.
        Alert alert = new Alert();
        Intent configIntent = new Intent(getActivity(), AlertSetupActivity.class);
        if(listId == 0) {
            if(!isObservation) {
                // The row is read as an Alert in configure mode and as a Spot in observe mode,
                // matching the adapters the show methods set.
                alert = ((Alert) mAlertsListView.getItemAtPosition(position));
            } else {
                Spot spot = (Spot) mAlertsListView.getItemAtPosition(position);
                ArrayList<Alert> alerts = alertsDict.get(spot.getName());
                if(alerts != null && alerts.size() > 0) {
                    alert = alerts.get(0);
                }
            }
        } else if(listId == 1) {
            if(!isObservation) {
                alert = ((Alert) mInactiveAlertsListView.getItemAtPosition(position));
            } else {
                Spot spot = (Spot) mInactiveAlertsListView.getItemAtPosition(position);
                ArrayList<Alert> alerts = alertsDict.get(spot.getName());
                if(alerts != null && alerts.size() > 0) {
                    alert = alerts.get(0);
                }
            }
        } else {
            if(!isObservation) {
                alert = ((Alert) mDisabledAlertsListView.getItemAtPosition(position));
            } else {
                Spot spot = (Spot) mDisabledAlertsListView.getItemAtPosition(position);
                ArrayList<Alert> alerts = alertsDict.get(spot.getName());
                if(alerts != null && alerts.size() > 0) {
                    alert = alerts.get(0);
                }
            }
        }
        // Only an alert with a name opens the setup screen.
        if (alert.getAlertName() != null) {

            configIntent.putExtra("_id", alert.getSpotId());
            configIntent.putIntegerArrayListExtra(ALERT_DIRECTIONS, alert.getDirections());

            configIntent.putExtra("alertMinThreshold", alert.getWindMin());
            configIntent.putExtra("alertMaxThreshold", alert.getWindMax());
            configIntent.putExtra("alertTrigger", alert.getTrigger());
            configIntent.putExtra(ALERT_FREQUENCY, alert.getFrequency());
            configIntent.putExtra("fromHour", alert.getFromHour());
            configIntent.putExtra("fromMinute", alert.getFromMinute());
            configIntent.putExtra("toHour", alert.getToHour());
            configIntent.putExtra("toMinute", alert.getToMinute());
            configIntent.putExtra(ALERT_STATION_NAME, String.valueOf(alert.getAlertName()));
            configIntent.putExtra("alertId", alert.getAlertId());
            configIntent.putIntegerArrayListExtra(ALERT_DAYS, alert.getDays());
            configIntent.putExtra(ALERT_ENABLED, alert.isEnabled());
            startActivity(configIntent);
            // Makes onResume reload the lists when the user returns from the setup screen.
            isDirty = true;
        }
    }

    /**
     * Same start as onCreateView, but it also shows the DetailSpinningWheel. It is called from
     * onResume when isDirty is set and needs the view built in onCreateView.
     */
    public void refreshAlerts() {
        showProgressBar();
        view.findViewById(R.id.DetailSpinningWheel).setVisibility(View.VISIBLE);
        UrlBuilder builder = new UrlBuilder(getActivity(), "/wxengine/rest/alert/getAlertDevices");
        AlertDevicesRequest request = new AlertDevicesRequest(getActivity(), alertDevicesRefreshed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
        } else {
            request.execute(builder);
        }
    }

    /**
     * Only logs. The three lists get their own listeners in onCreateView, so their taps don't
     * reach this method.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d("ADAPTER CLICK ", "ARG0 " + adapterView + " ARG1 " + view + " ARG2 " + position + " ARG3 " + id);
    }
}

/*
 * Shows one spot's complete report inside a CompleteReportFragment, under a header with favourite,
 * alert and refresh buttons and two tab strips. The spot comes from the launching intent as a
 * parcel, or is looked up by id through RequestManager; in that case onSpotSetRequestListener
 * builds the fragment once the spot arrives. setTabLayout, selectNewTab, showSpinner and
 * hideSpinner are public for other callers, while the tab listeners call the fragment's refreshTab
 * with a section key taken from options. The alert button chains three requests: alert devices,
 * then alerts, then the spot set for those alerts, ending in AlertSetupActivity. The shared
 * isScrolling flag makes a tab selection from selectNewTab skip the refreshTab call that a user's
 * tap would trigger.
 */
package com.calvarix.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.Util;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.InAppReviewHelper;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.AlertRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;
import com.calvarix.android.request.UrlBuilder;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the current spot, both tab strips and the alert-request state. These fields are shared
 * between the click listeners, the tab listeners and the Handler callbacks, all of which read and
 * write them.
 */
public class SpotDetailActivity extends CalvaRixActivity {
    public static final String LAT_KEY = "spot_detail_lat_key";
    public static final String LON_KEY = "spot_detail_lon_key";

    public static final int PAGE_REPORT = 0;
    public static final int PAGE_GRAPH = 1;

    public static final String KEY_PAGE = "KEY_PAGE";

    private TypefacedTextView emptyView;
    private ImageView favourite;
    private ImageView alert;
    private ImageView refresh;
    /**
     * Starts as KEY_SPOT_BUNDLE_ID, or 0 if that extra is missing. It is then replaced by the
     * parcel's own id, or by NOTIFICATION_SPOT_ID when no parcel was passed, and is sent as "_id"
     * to AlertSetupActivity when the spot has no existing alert.
     */
    private int mSpotId;
    /**
     * tabs holds the section tabs that setTabLayout rebuilds; tabsFixed holds the single Report
     * tab. The listeners keep just one selection indicator visible at a time by setting the other
     * strip's indicator to transparent.
     */
    public TabLayout tabs;
    public TabLayout tabsFixed;
    /**
     * Filled from the alert-devices reply. allAlertsRefreshed compares each alert's device id
     * against it, so alerts of other devices are ignored. It stays 0 until that reply arrives.
     */
    public int alertDeviceId = 0;
    /**
     * Runs parallel to tabs: entry i is the section key handed to refreshTab when tab i is picked.
     * For example, with only pro forecast and tides enabled it reads ["", "forecast-table",
     * "pro-forecast", "tides", "station-info"].
     */
    public ArrayList<String> options = new ArrayList<>();

    public static final String KEY_SPOT_BUNDLE = "key_spot_bundle";
    public static final String KEY_SPOT_BUNDLE_ID = "key_spot_bundle_id";
    public static final String SPOT_KEY = "key_spot";
    public static final String SPOT_NAME_KEY = "key_spot_name";

    /**
     * Kept so setTabLayout can remove the previous listener before attaching a new one. Without
     * this, every rebuild would add another listener, and one tap would refresh the report several
     * times.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener;
    public Boolean fromForecastMap = false;

    /**
     * Set true by selectNewTab just before it selects a tab. The listeners then skip refreshTab
     * and reset the flag, so only a user's tap moves the report to a section.
     */
    private Boolean isScrolling = false;


    ProgressBar spinner;

    /**
     * True between onResume and onPause. The alert chain checks it so a late reply neither sends
     * the next request nor opens AlertSetupActivity on a paused screen.
     */
    private boolean isResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_detail);

        // Fullscreen is applied in portrait only; landscape keeps the status bar.
        if (!Util.isLandscape(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setMarginToTitle();

        emptyView = (TypefacedTextView) findViewById(R.id.emptyView);
        favourite = (ImageView) findViewById(R.id.favourite);
        alert = (ImageView) findViewById(R.id.alert);
        refresh = (ImageView) findViewById(R.id.refresh);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabsFixed = (TabLayout) findViewById(R.id.tabs_fixed);

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refresh acts only once the report fragment reports that its web view has loaded;
                // taps made earlier do nothing.
                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

                if (fragment instanceof CompleteReportFragment && ((CompleteReportFragment) fragment).webviewIsLoaded) {
                    isScrolling = false;
                    // The section tabs are cleared and isScrolling reset before the local
                    // broadcast. The action SPOT_DETAIL_REFRESH_PAGE goes to whichever receiver
                    // registered for it in this app.
                    tabs.removeAllTabs();
                    Intent i = new Intent("SPOT_DETAIL_REFRESH_PAGE");
                    LocalBroadcastManager.getInstance(SpotDetailActivity.this).sendBroadcast(i);

                }

            }
        });

        // A parcelled spot takes precedence, and its id overrides KEY_SPOT_BUNDLE_ID. Without one,
        // the spot must be fetched by id in the else branch.
        mSpot = getIntent().getParcelableExtra(KEY_SPOT_BUNDLE);
        mSpotId = getIntent().getIntExtra(KEY_SPOT_BUNDLE_ID, 0);

        if (mSpot != null) {

            mSpotId = mSpot.getSpotId();

            // Stores the id as a string under "search_parameter_spotid" in the default
            // preferences. commit writes synchronously, before the report loads.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance());
            SharedPreferences.Editor e = preferences.edit();
            e.putString("search_parameter_spotid", String.valueOf(mSpotId));
            e.commit();

            obtainSpotData();
        } else {

            // A notification launch carries its own id key. getIntExtra yields -1 if that key
            // holds no int.
            if (getIntent().getExtras().containsKey("NOTIFICATION_SPOT_ID")) {
                mSpotId = getIntent().getIntExtra("NOTIFICATION_SPOT_ID", -1);
            }

            // When this returns a spot, the header is filled at once. When it returns null, the
            // spot is expected through onSpotSetRequestListener, and a progress dialog covers the
            // wait.
            mSpot = RequestManager.getInstance(this).getSpotById(mSpotId, onSpotSetRequestListener);
            if (mSpot != null) {
                obtainSpotData();
            } else {
                showProgressDialog("Loading spot info...");
            }
        }

        // Styles the fixed strip and gives it its only tab, Report, which starts selected and
        // keeps its indicator.
        tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
        tabsFixed.setBackgroundColor(getResources().getColor(R.color.MenuBackgroundColor));
        tabsFixed.setSelectedTabIndicator(R.drawable.station_report_tab_selector);
        tabsFixed.addTab(tabsFixed.newTab().setText(R.string.report));

        tabsFixed.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));

                // Only a tap scrolls the report to its top through refreshTab(""); a selection
                // made by selectNewTab just updates indicators.
                if (!isScrolling) {
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

                    if (fragment instanceof CompleteReportFragment) {
                        ((CompleteReportFragment) fragment).refreshTab("");
                    }
                }

                isScrolling = false;

                // Hides the section strip's indicator and scrolls that strip back to its left
                // edge, so the Report tab alone looks active.
                tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
                tabs.scrollTo(0, tabs.getScrollY());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));

                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

                // Report stays selected, so a tap on it and selectNewTab both land here; only the
                // tap scrolls the report.
                if (fragment instanceof CompleteReportFragment && !isScrolling) {

                    ((CompleteReportFragment) fragment).refreshTab("");
                }
                isScrolling = false;

                tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
                tabs.scrollTo(0, tabs.getScrollY());
            }
        });



        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
        tabs.setBackgroundColor(getResources().getColor(R.color.MenuBackgroundColor));
        tabs.setSelectedTabIndicator(R.drawable.station_report_tab_selector);

        // mSpot is still null here while a lookup is pending, so the empty view stays up until
        // onSpotSetRequestListener fills the screen.
        if (mSpot == null) {
            emptyView.setVisibility(View.VISIBLE);
            favourite.setVisibility(View.GONE);
            mTitle.setText(R.string.options);
        } else {
            // Types 101 and -1 are loaded by coordinates instead of spot id
            if (mSpot.getType()==101 || mSpot.getType()==-1) {
                CompleteReportFragment detailFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude());
                getSupportFragmentManager().beginTransaction().replace(R.id.completeReportFragmentHolder, detailFragment, null).commit();
            }
            else {
                CompleteReportFragment detailFragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
                getSupportFragmentManager().beginTransaction().replace(R.id.completeReportFragmentHolder, detailFragment, null).commit();
            }
        }

        favourite.setVisibility(View.VISIBLE);
        favourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchFavoriteStatus();
            }
        });

        alert.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Signed in with a spot: start the alert chain. Not signed in: offer sign-in.
                // Signed in but no spot yet: the tap does nothing.
                if (mSpot != null && RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                    addNewAlert();
                } else {
                    if (!RequestManager.getInstance(SpotDetailActivity.this).isSignedIn()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SpotDetailActivity.this);
                        builder.setTitle(R.string.MembershipRequired);
                        builder.setMessage(R.string.NeedToBeSignedIn);
                        builder.setPositiveButton(R.string.SignIn, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Sign-in is reached through the settings screen that
                                // StartActivity.openSettings opens.
                                StartActivity.openSettings(SpotDetailActivity.this);
                            }
                        });
                        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        // The spinner starts visible; hideSpinner is the only code here that hides it.
        spinner = (ProgressBar) findViewById(R.id.CompleteReportSpinningWheel);
        spinner.setVisibility(View.VISIBLE);

    }

    /**
     * This screen always reports 0 as its app state key.
     */
    @Override
    int getAppStateKey() {
        return 0;
    }

    public void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }

    public void hideSpinner() {
        spinner.setVisibility(View.GONE);
    }

    /**
     * The spot being shown. It is null until the intent or the lookup supplies one, and each click
     * and request callback checks it.
     */
    private Spot mSpot = null;

    /**
     * Receives the spot set fetched by id in onCreate. Only onSpotsLoaded and onSpotLoadFailed
     * act; the other two callbacks are left empty.
     */
    SpotSetRequest.IOnSpotSetRequestListener onSpotSetRequestListener = new SpotSetRequest.IOnSpotSetRequestListener() {

        @Override
        public void onSpotsLoaded(final List<Spot> spots) {
            // The first spot of the reply is used. An empty reply closes the screen, the same as a
            // failed load.
            if (!spots.isEmpty()) {
                mSpot = spots.get(0);
                hideProgressDialog();

                // The fragment transaction and view changes are posted to the UI thread, because
                // views and fragments may only be changed there; obtainSpotData then fills the
                // header.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mSpot == null) {
                            emptyView.setVisibility(View.VISIBLE);
                            favourite.setVisibility(View.GONE);
                            mTitle.setText(R.string.options);
                        } else {

                            if (mSpot.getType()==101 || mSpot.getType()==-1) {
                                CompleteReportFragment detailFragment = CompleteReportFragment.newInstance(mSpot.getLatitude(), mSpot.getLongitude());
                                getSupportFragmentManager().beginTransaction().replace(R.id.completeReportFragmentHolder, detailFragment, null).commit();
                            }
                            else {
                                CompleteReportFragment detailFragment = CompleteReportFragment.newInstance(mSpot.getSpotId());
                                getSupportFragmentManager().beginTransaction().replace(R.id.completeReportFragmentHolder, detailFragment, null).commit();
                            }

                        }
                        obtainSpotData();
                    }
                });

            } else {
                finish();
            }
        }

        @Override
        public void onSpotLoadFailed() {
            finish();
        }

        @Override
        public void onSpotMarkerLoaded(Spot spot) {


        }

        @Override
        public void onInfoLoaded(double[] data) {

        }
    };

    /**
     * Rebuilds the section strip in a fixed order: Graph, Forecast, then Pro forecast, NWS, Tides,
     * Archives and Stats when their flags are set, and Station info last. options is filled in
     * step so that indices match. Tabs are added with false so none becomes selected, and no
     * listener is attached until every tab exists.
     */
    public void setTabLayout(Boolean isTides, Boolean showProForecast, Boolean showNWS, Boolean showArchivesTab, Boolean showStatsTab) {
        options.clear();
        tabs.removeAllTabs();
        tabs.removeOnTabSelectedListener(tabSelectedListener);
        tabs.addTab(tabs.newTab().setText(R.string.graph), false);
        options.add("");
        tabs.addTab(tabs.newTab().setText(R.string.forecast), false);
        options.add("forecast-table");
        if (showProForecast) {
            tabs.addTab(tabs.newTab().setText(R.string.pro_forecast), false);
            options.add("pro-forecast");
        }
        if (showNWS) {
            tabs.addTab(tabs.newTab().setText(R.string.NWS), false);
            options.add("marine-forecast");
        }
        if (isTides) {
            tabs.addTab(tabs.newTab().setText(R.string.tides), false);
            options.add("tides");
        }
        if (showArchivesTab) {
            tabs.addTab(tabs.newTab().setText(R.string.archives), false);
            options.add("wind-archives");
        }
        if (showStatsTab) {
            tabs.addTab(tabs.newTab().setText(R.string.stats), false);
            options.add("wind-stats");
        }
        tabs.addTab(tabs.newTab().setText(R.string.station_info), false);
        options.add("station-info");

        // The fragment is asked for its tab positions only after the strip holds every tab.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

        if (fragment instanceof CompleteReportFragment) {
            ((CompleteReportFragment) fragment).getTabYPositions();
        }




        tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));


                if (!isScrolling) {
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

                    if (fragment instanceof CompleteReportFragment) {


                        // Guards against a tab index past options, which would throw.
                        if (tab.getPosition() < options.size()) {
                            String myOption = options.get(tab.getPosition());

                            ((CompleteReportFragment) fragment).refreshTab(myOption);

                        }
                    }
                }

                isScrolling = false;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Re-tapping a section tab refreshes it again without checking isScrolling.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
                tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));


                final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);

                if (fragment instanceof CompleteReportFragment) {
                    String myOption = options.get(tab.getPosition());
                    ((CompleteReportFragment) fragment).refreshTab(myOption);
                }

            }
        };

        tabs.addOnTabSelectedListener(tabSelectedListener);

        // After a rebuild, the Report tab's indicator is the visible one and the section strip
        // shows none.
        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
        tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));

    }

    /**
     * Selects tab position from code without a report refresh. A negative position means the
     * Report tab. Position 0 is handled even when already selected. Example: with tab 1 selected,
     * selectNewTab(3) sets isScrolling and selects tab 3, and onTabSelected skips refreshTab.
     */
    public void selectNewTab(int position) {

        if (position != tabs.getSelectedTabPosition() || position == 0) {

            if (position > -1) {

                TabLayout.Tab theTab =  tabs.getTabAt(position);

                if (theTab != null) {
                    // Tab 0 already selected: select() would fire onTabReselected, which refreshes
                    // regardless of isScrolling, so only the indicators are swapped.
                    if (theTab.isSelected() && position == 0) {
                        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.ListViewHeaderBackgroundColor));
                        tabsFixed.setSelectedTabIndicatorColor(getResources().getColor(R.color.transparent));
                    } else {
                        isScrolling = true;
                        theTab.select();
                    }
                }
            }
            else
            {
                // Report is always selected in tabsFixed, so this select() reaches
                // onTabReselected, where isScrolling stops the scroll.
                TabLayout.Tab theTab =  tabsFixed.getTabAt(0);

                if (theTab != null) {
                    isScrolling = true;
                    theTab.select();

                }
            }

        }
    }


    /**
     * Logs analytics and lets the review helper count the visit each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        String spotName = "";
        Integer spotId = null;

        if (mSpot != null) {
            spotName = mSpot.getName();
            spotId = mSpot.getSpotId();
        }

        // The label joins name and id, e.g. "Bay-42". Before the spot loads it is "-null", because
        // spotId is still null.
        AnalyticsHelper.getInstance().logSpotEvent("Complete_Report",
                spotName + "-" + spotId, this);

        AnalyticsHelper.getInstance().logScreenView("Complete_Report", this);

        // Opening a spot's report counts as a day of use for the review prompt.
        InAppReviewHelper.getInstance().checkForReview(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so alert replies that arrive while paused are dropped.
        isResumed = false;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Shows the header for mSpot: title, visible favourite button and its icon. It falls back to
     * the empty view when no spot is set.
     */
    private void obtainSpotData() {
        if (mSpot != null) {
            emptyView.setVisibility(View.GONE);
            favourite.setVisibility(View.VISIBLE);

            if (mSpot.getName() != null) {
                mTitle.setText(mSpot.getName());
            }

            // The icon is remove_favorite when the spot is marked favourite, otherwise
            // add_favorite. Any exception during the check leaves add_favorite.
            int drawable = R.drawable.add_favorite;

            try {
                if (RequestManager.getInstance(this).isSignedIn()) {
                    if (mSpot.isFavorite()) {
                        drawable = R.drawable.remove_favorite;
                    }
                } else {
                    if (mSpot.isFavorite()) {
                        drawable = R.drawable.remove_favorite;
                    }
                }
            }
            catch (Exception e)
            {

            }

            favourite.setImageDrawable(getResources().getDrawable(drawable));
        } else {
            emptyView.setVisibility(View.VISIBLE);
            favourite.setVisibility(View.GONE);
        }
    }


    /**
     * Only ever adds the spot to the profile: an existing favourite just keeps the remove_favorite
     * icon. Offline, a toast is shown and nothing changes.
     */
    private void switchFavoriteStatus() {
        if (Util.isNetworkConnected(this)) {
            if (mSpot == null || !mSpot.isFavorite()) {
                RequestManager.getInstance(this).addSpotToProfile(mSpot, null);
                mSpot.setFavorite(true);
            }

            favourite.setImageDrawable(getResources().getDrawable(R.drawable.remove_favorite));
        } else {
            Toast.makeText(this, R.string.NoInternet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Last step of the alert chain. It receives the spot set for the device's alerted spots and
     * opens AlertSetupActivity, either to edit this spot's alert or to create a new one. The three
     * non-list callbacks just close the progress dialog.
     */
    private SpotSetRequest.IOnSpotSetRequestListener alertsRefreshed = new SpotSetRequest.IOnSpotSetRequestListener() {


        @Override
        public void onSpotMarkerLoaded(Spot spot) {
            hideProgressDialog();
        }

        @Override
        public void onSpotLoadFailed() {
            hideProgressDialog();
        }

        @Override
        public void onInfoLoaded(double[] data) {
            hideProgressDialog();

        }

        @Override
        public void onSpotsLoaded(final List<Spot> spots) {

            // The screen was paused or the user signed out meanwhile, so no editor is opened.
            if (!isResumed ) {
                return;
            }

            RequestManager manager = RequestManager.getInstance(CalvaRixApplication.getInstance());
             if (!manager.isSignedIn()) {
                return;
            }

            boolean found = false;

            // Scans AllAlertsFragment.alertsList for the first alert on this spot and passes all
            // of its settings as extras. break stops after the first match, so any second alert on
            // the spot is never opened.
            for (Iterator<Alert> iter = AllAlertsFragment.alertsList.iterator(); iter.hasNext(); ) {

                Alert alert = iter.next();

                if (mSpot!=null){
                    if (alert.getSpotId() == mSpot.getSpotId()){
                        hideProgressDialog();
                        found = true;

                        Intent i = new Intent(SpotDetailActivity.this, AlertSetupActivity.class);
                        i.putExtra("_id", alert.getSpotId());

                        i.putIntegerArrayListExtra("alertDirections", alert.getDirections());
                        i.putExtra("alertMinThreshold", alert.getWindMin());
                        i.putExtra("alertMaxThreshold", alert.getWindMax());

                        i.putExtra("alertTrigger", alert.getTrigger());
                        i.putExtra("alertFrequency", alert.getFrequency());

                        i.putExtra("fromHour", alert.getFromHour());
                        i.putExtra("fromMinute", alert.getFromMinute());
                        i.putExtra("toHour", alert.getToHour());
                        i.putExtra("toMinute", alert.getToMinute());

                        i.putExtra("alertStationName", String.valueOf(alert.getAlertName()));
                        i.putExtra("alertId", alert.getAlertId());

                        i.putIntegerArrayListExtra("alertDays", alert.getDays());
                        i.putExtra("alertEnabled", alert.isEnabled());
                        startActivity(i);

                        break;
                    }
                }
            }

            // Also hides the dialog when no alert matched, since the match branch is the only
            // other place that does.
            hideProgressDialog();

            // No alert for this spot, so the editor opens empty with only the spot id and, when
            // known, the spot's name.
            if (!found) {
                Intent i = new Intent(SpotDetailActivity.this, AlertSetupActivity.class);
                i.putExtra("_id", mSpotId);

                if (mSpot!=null){

                    i.putExtra("alertStationName", mSpot.getName());
                }
                startActivity(i);
            }



        }
    };

    /**
     * Second step of the alert chain. On success it collects the distinct spot ids of active
     * alerts on this device into a comma list and requests those spots. For alerts on spots 12, 7
     * and 12 the list becomes "12,7,".
     */
    private Handler allAlertsRefreshed = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("SpotDetailActivity", "allAlertsRefreshed");

            // what == 1 marks a successful alerts request; anything else is logged and ends the
            // chain with the progress dialog hidden.
            if (msg.what == 1) {
                Log.d("SpotDetailActivity", "getAlertsSuccess");


                String spotsListString = "";

                for (Iterator<Alert> iter = AllAlertsFragment.alertsList.iterator(); iter.hasNext(); ) {

                    Log.d("SpotDetailActivity", "getAlertsSuccess-1");

                    Alert alert = iter.next();

                    if (alert.isActive()) {

                        Log.d("SpotDetailActivity", "isActive");

                        Log.d("SpotDetailActivity", String.valueOf(alertDeviceId));
                        Log.d("SpotDetailActivity", String.valueOf(alert.getAlertDeviceId()));

                        if (alert.getAlertDeviceId() == alertDeviceId) {

                            // Prefixing a comma turns "12,7," into ",12,7," so each id is matched
                            // whole. Without it, id 2 would not match at the start, and id 1 could
                            // be tested against a bare "1" inside "12".
                            if (!("," + spotsListString).contains("," + String.valueOf(alert.getSpotId()) + ",")) {
                                Log.d("SpotDetailActivity", String.valueOf(alert.getSpotId()));


                                spotsListString = spotsListString + String.valueOf(alert.getSpotId());
                                spotsListString = spotsListString + ",";
                            }

                        }
                    }
                }

                // A paused screen ends the chain here. The progress dialog is not hidden on this
                // path.
                if (!isResumed)
                    return;


                // alertRequest=true is sent with the id list; the reply goes to alertsRefreshed.
                UrlBuilder builder = new UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/spot/getSpotSetByList");
                builder.addParameter("spot_list", spotsListString);
                builder.addParameter("alertRequest", "true");
                new SpotSetRequest(CalvaRixApplication.getInstance(), SpotSetRequest.BOTH, alertsRefreshed)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);

            } else {
                Log.d("SpotDetailActivity", "getAlertsFailed");
                hideProgressDialog();
            }
        }
    };

    /**
     * First reply of the chain. msg.obj carries the AlertDevice whose id is kept in alertDeviceId,
     * and then every alert for device type 5 is requested.
     */
    private Handler alertDevicesRefreshed = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            AlertDevice device = (AlertDevice) msg.obj;

            alertDeviceId = device.getId();

            UrlBuilder builder = new UrlBuilder(CalvaRixApplication.getInstance(), "/wxengine/rest/alert/getAlerts");
            builder.addParameter("device_type_ids", 5);
            new AlertRequest(CalvaRixApplication.getInstance(), allAlertsRefreshed)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);

        }
    };


    /**
     * Starts the alert chain: devices, then alerts, then spots. The progress dialog shown here is
     * hidden by whichever later step ends the chain.
     */
    private void addNewAlert() {

        showProgressDialog("");

        final UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/alert/getAlertDevices");
        new AlertDevicesRequest(this, alertDevicesRefreshed)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);

    }



}

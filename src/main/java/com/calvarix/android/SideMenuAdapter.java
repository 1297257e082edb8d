/*
 * Builds the side navigation menu and turns a tap on a row into a screen change. initItems fills
 * the row list, and getView renders the rows and keeps one button selected. doClick maps the row's
 * id to a fragment, an activity or a browser intent, then closes the menu through the
 * start-activity listener. The selected id lives in currentItemId and is persisted under
 * "currentSelectedMenuItem", so the highlight survives restarts. When the map screen has unsaved
 * settings, a tap is parked in the static sSideMenuItem and the save-map listener is asked to show
 * its dialog instead of navigating.
 */
package com.calvarix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.braravio.library.WFHelper;
import com.braravio.library.data.User;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.fragment.DailyBriefingsListViewFragment;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.LiveWindFragment;
import com.calvarix.android.fragment.NearByFragment;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.fragment.WebViewFragment;
import com.calvarix.android.fragment.WindListFragment;
import com.calvarix.android.fragment.WindListSearchFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class SideMenuAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private ArrayList<SideMenuItem> items;

    /**
     * The selected button of the row whose id equals currentItemId; getView and
     * setCurrentHighlightedView deselect it before moving it, so only one button shows as
     * selected.
     */
    private View currentHighlighted;

    private FragmentActivity context;

    /**
     * fragmentLoader swaps the main content, startActivityListener hides the menu after each
     * doClick, and saveMapListener shows the unsaved-map dialog.
     */
    private IFragmentLoader fragmentLoader;
    private IStartActivityListener startActivityListener;
    private ISaveMapDialogListener saveMapListener;
    /**
     * A SideMenuItem id, not a list position; the constructor restores it, and doClick and
     * setCurrentHighlightedView persist it.
     */
    private int currentItemId;

    /**
     * Static, so a tap parked here is shared by every adapter instance until doClick is called
     * with useStoredItem true.
     */
    private static SideMenuItem sSideMenuItem;

    public SideMenuAdapter(FragmentActivity context, IFragmentLoader fragmentLoader,
                           IStartActivityListener startActivityListener,
                           ISaveMapDialogListener saveMapListener) {
        this.context = context;
        this.fragmentLoader = fragmentLoader;
        this.startActivityListener = startActivityListener;
        this.saveMapListener = saveMapListener;

        items = new ArrayList<>();

        initItems();

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default 0 is FAVORITE_LIST_ID, so on first launch the Favorites row is highlighted.
        currentItemId = PreferenceManager.getDefaultSharedPreferences(context).getInt("currentSelectedMenuItem", 0);
    }

    /**
     * Clears first, so calling it again rebuilds the rows instead of appending duplicates; the
     * order of the adds is the order on screen.
     */
    public void initItems() {
        items.clear();

        SideMenuItem searchItem;

        // The first row carries the favorites section header: the upgrade row when an upgrade
        // should be offered, otherwise the search row.
        if(SdkUtils.shouldShowUpgrade(context)) {
            searchItem = new SideMenuItem();
            searchItem.setTitle(getUpgradeMessage()).setId(SideMenuItem.UPGRADE_ID).setIcon(R.drawable.menu_heart).setNeedHeader(true).setHeader(context.getString(R.string.favorites_title));
            items.add(searchItem);

            searchItem = new SideMenuItem();
            searchItem.setTitle(context.getString(R.string.search)).setId(SideMenuItem.SEARCH_ID).setIcon(R.drawable.menu_search).setNeedHeader(false);
            items.add(searchItem);

        } else {
            searchItem = new SideMenuItem();
            searchItem.setTitle(context.getString(R.string.search)).setId(SideMenuItem.SEARCH_ID).setIcon(R.drawable.menu_search).setNeedHeader(true).setHeader(context.getString(R.string.favorites_title));
            items.add(searchItem);
        }

        SideMenuItem windListMenuItem = new SideMenuItem();
        windListMenuItem.setTitle(context.getString(R.string.wind_list)).setId(SideMenuItem.WIND_LIST_ID).setIcon(R.drawable.menu_wind_list).setNeedHeader(false);
        items.add(windListMenuItem);

        SideMenuItem menuItem;

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.live_wind).toUpperCase()).setId(SideMenuItem.LIVE_WIND_ID).setIcon(R.drawable.menu_live_wind).setNeedHeader(false);
        items.add(menuItem);


        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.wind_observations)).setId(SideMenuItem.OBSERVATION_ID).setIcon(R.drawable.menu_arrow).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.favorites)).setId(SideMenuItem.FAVORITE_LIST_ID).setIcon(R.drawable.menu_fav).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.buy_weather_station)).setId(SideMenuItem.BUY_WEATHER_STATION_ID).setIcon(R.drawable.menu_fav).setNeedHeader(false);
        items.add(menuItem);

        PreferenceManager.getDefaultSharedPreferences( context ).getString( "primary_activity", "Fish" );

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.briefings)).setId(SideMenuItem.BRIEFING_ID).setIcon(R.drawable.menu_op_forecast).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.alerts)).setId(SideMenuItem.ACTIVE_ALERT_ID).setIcon(R.drawable.menu_alert).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.setup_and_help)).setId(SideMenuItem.SETUP_ID).setIcon(R.drawable.menu_settings).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        // Nowcast opens the second section, so it carries the wind-and-weather header.
        menuItem.setTitle(context.getString(R.string.nowcast)).setId(SideMenuItem.NOWCAST_ID).setIcon(R.drawable.menu_nowcast).setNeedHeader(true).setHeader(context.getString(R.string.wind_and_weather_title));
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.radar_precipitation)).setId(SideMenuItem.RADAR_PRECIPITATION_ID).setIcon(R.drawable.menu_radar).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.satellite_clouds)).setId(SideMenuItem.SATELLITE_CLOUDS_ID).setIcon(R.drawable.menu_satellite).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.sea_surface_temperatures)).setId(SideMenuItem.SEA_SURFACE_ID).setIcon(R.drawable.menu_sst).setNeedHeader(false);
        items.add(menuItem);

        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.wind_forecast)).setId(SideMenuItem.FORECAST_ID).setIcon(R.drawable.menu_wind).setNeedHeader(false);
        items.add(menuItem);



        menuItem = new SideMenuItem();
        menuItem.setTitle(context.getString(R.string.onsite_reports)).setId(SideMenuItem.ONSITE_REPORT_ID).setIcon(R.drawable.menu_onsite).setNeedHeader(false);
        items.add(menuItem);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the menu id rather than the position, so a row keeps the same id whether or not
        // the upgrade row is present above it.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.item_side_menu, parent, false);
            holder = new ViewHolder();
            holder.button = (Button) view.findViewById(R.id.button);
            // The header text view sits above the button in the same row, so a row with needHeader
            // shows a section title without needing a separate view type.
            holder.textView = (TypefacedTextView) view.findViewById(R.id.header);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final SideMenuItem item = (SideMenuItem) getItem(position);

        holder.button.setText(item.getTitle());
        if (item.isNeedHeader()) {
            holder.textView.setText(item.getHeaderTitle());
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        // A recycled button may still be selected from a row it showed before, so its state is
        // reset before the id check.
        holder.button.setSelected(false);

        // Only one button stays selected. The previous one is cleared and currentHighlighted moves
        // to this row.
        if (item.getId() == currentItemId) {
            if (currentHighlighted != null) {
                currentHighlighted.setSelected(false);
            }
            holder.button.setSelected(true);
            currentHighlighted = holder.button;
        }

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Navigation is deferred only when map settings have changed and the map is the
                // fragment in R.id.root; the item is stored so that doClick's useStoredItem path
                // can replay it later.
                if (UniversalMapFragment.sSettingsChanged
                        && context.getSupportFragmentManager()
                        .findFragmentById(R.id.root) instanceof UniversalMapFragment) {
                    sSideMenuItem = item;
                    saveMapListener.onShowDialog();
                } else {
                    doClick(item, false);
                }

            }
        });

        return view;
    }

    public View getCurrentHighlightedView() {
        return currentHighlighted;
    }

    /**
     * The view must be a row built by getView, because its tag is cast to ViewHolder. Passing null
     * clears the highlight but still stores and persists the id.
     */
    public void setCurrentHighlightedView(View view, int currentItemId) {
        if (currentHighlighted != null) {
            currentHighlighted.setSelected(false);
        }

        if (view != null) {
            // Stores the button rather than the row, because the selected state is drawn on the
            // button.
            currentHighlighted = ((ViewHolder) view.getTag()).button;
        } else {
            currentHighlighted = null;
        }

        if (currentHighlighted != null) {
            currentHighlighted.setSelected(true);
        }
        this.currentItemId = currentItemId;
        saveCurrentSelectedPosition();
    }

    private void saveCurrentSelectedPosition() {
        Log.d("last save current", currentItemId + "");
        // commit writes synchronously, so the value is saved before the caller continues.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("currentSelectedMenuItem", currentItemId).commit();
    }

    /**
     * When useStoredItem is true, the item argument is ignored and the tap parked by getView is
     * replayed. The id is saved before the switch, so it is stored even when the sign-in dialog
     * appears instead of a new screen.
     */
    public void doClick(SideMenuItem item, boolean useStoredItem) {

        if (useStoredItem) {
            item = sSideMenuItem;
        }

        currentItemId = item.getId();
        saveCurrentSelectedPosition();
        // map mode passed to UniversalMapFragment for the map-based entries
        int mode = UniversalMapFragment.MODE_OBSERVATION;
        // Ids not listed keep MODE_OBSERVATION. For example, RADAR_PRECIPITATION_ID (7) yields
        // MODE_RADAR, while OBSERVATION_ID (2) falls through to the default. Cases that are not
        // map screens ignore mode.
        if (item.getId() == SideMenuItem.ONSITE_REPORT_ID) {
            mode = UniversalMapFragment.MODE_ONSITE_REPORTS;
        } else if (item.getId() == SideMenuItem.FORECAST_ID) {
            mode = UniversalMapFragment.MODE_FORECAST;
        } else if (item.getId() == SideMenuItem.NOWCAST_ID) {
            mode = UniversalMapFragment.MODE_NOWCAST;
        } else if (item.getId() == SideMenuItem.RADAR_PRECIPITATION_ID) {
            mode = UniversalMapFragment.MODE_RADAR;
        } else if (item.getId() == SideMenuItem.SATELLITE_CLOUDS_ID) {
            mode = UniversalMapFragment.MODE_SATELLITE;
        } else if (item.getId() == SideMenuItem.SEA_SURFACE_ID) {
            mode = UniversalMapFragment.MODE_SEA_SURFACE;
        }

        switch (item.getId()) {

            case SideMenuItem.COMMUNITY_ID: {
                fragmentLoader.replaceFragment(WebViewFragment.instance("https://community.example/en-us/mc-comm-links/index-v-1.aspx", 1));
                break;
            }

            case SideMenuItem.OBSERVATION_ID:
            case SideMenuItem.FORECAST_ID:
            case SideMenuItem.NOWCAST_ID:
            case SideMenuItem.RADAR_PRECIPITATION_ID:
            case SideMenuItem.SATELLITE_CLOUDS_ID:

            case SideMenuItem.ONSITE_REPORT_ID: {
                // All map-based ids share one fragment class and differ only in the mode chosen
                // above.
                fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
                break;
            }

            case SideMenuItem.LIVE_WIND_ID: {
                fragmentLoader.replaceFragment(new LiveWindFragment());
                break;
            }

            case SideMenuItem.BRIEFING_ID: {
                fragmentLoader.replaceFragment(new DailyBriefingsListViewFragment());
                break;
            }

            // Sea surface shares the sign-in gate with the alert ids. A signed-out user gets a
            // dialog whose sign-in button opens SettingsFragment. A signed-in user gets the alerts
            // screen or, for sea surface, the map in MODE_SEA_SURFACE.
            case SideMenuItem.SEA_SURFACE_ID:
            case SideMenuItem.ACTIVE_ALERT_ID:
            case SideMenuItem.CONFIG_ALERT_ID: {

                if (!RequestManager.getInstance(context).isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.MembershipRequired);
                    builder.setMessage(R.string.NeedToBeSignedInAlerts);
                    builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            fragmentLoader.replaceFragment(new SettingsFragment());
                        }
                    });
                    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    // Both alert ids open the same ActiveAlertsFragment.
                    if (item.getId() == SideMenuItem.ACTIVE_ALERT_ID) {
                        fragmentLoader.replaceFragment(new ActiveAlertsFragment());
                    } else if (item.getId() == SideMenuItem.CONFIG_ALERT_ID) {
                        fragmentLoader.replaceFragment(new ActiveAlertsFragment());
                    } else {
                        fragmentLoader.replaceFragment(UniversalMapFragment.instance(mode));
                    }

                }

                break;
            }

            case SideMenuItem.SETUP_ID: {
                fragmentLoader.replaceFragment(new SettingsFragment());
                break;
            }

            case SideMenuItem.SEARCH_ID: {
                fragmentLoader.replaceFragment(new WindListSearchFragment());
                break;
            }

            case SideMenuItem.WIND_LIST_ID: {

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                WindListFragment fragment;

                // Mode 1 uses a stored search term, mode 2 uses stored coordinates, and any other
                // value uses the device location. An empty term falls back to location. In mode 2
                // both coordinates must be non-zero: lat 0.0 with lon 5.0 gives the location
                // instance.
                int windListMode = prefs.getInt("wind_list_mode", 0);
                if (windListMode == 1) {
                    String searchTerm = prefs.getString("searchTerm", "");
                    if (!searchTerm.equals(""))
                        fragment = WindListFragment.newSearchTermInstance(searchTerm);

                    else {
                        fragment = WindListFragment.newUseLocationInstance();
                    }
                } else if (windListMode == 2) {
                    float lastLat = prefs.getFloat("last_lat", 0);
                    float lastLon = prefs.getFloat("last_lon", 0);
                    if (lastLat != 0 && lastLon != 0) {
                        fragment = WindListFragment.newUseLatLonInstance(lastLat, lastLon);
                    } else {
                        fragment = WindListFragment.newUseLocationInstance();
                    }
                } else {
                    fragment = WindListFragment.newUseLocationInstance();
                }

                fragmentLoader.replaceFragment(fragment);
                break;
            }
            case SideMenuItem.NEARBY_ID: {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Sets wind list mode 2 with apply, which writes asynchronously, so a later Wind
                // List tap reuses the stored coordinates; here they are passed on even when still
                // 0.
                prefs.edit().putInt("wind_list_mode", 2).apply();

                float lastLat = prefs.getFloat("last_lat", 0);
                float lastLon = prefs.getFloat("last_lon", 0);
                NearByFragment fragment = NearByFragment.newUseLatLonInstance(lastLat, lastLon);
                fragmentLoader.replaceFragment(fragment);
                break;
            }


            case SideMenuItem.UPGRADE_ID: {
                // Starts the sign-up activity directly instead of replacing a fragment.
                Intent intent = new Intent(context, SignUpActivity.class);
                context.startActivity(intent);
                break;
            }

            case SideMenuItem.FAVORITE_LIST_ID: {

                fragmentLoader.replaceFragment(new FavoriteListFragment());
                break;
            }

            case SideMenuItem.BUY_WEATHER_STATION_ID: {

                // Analytics events are sent only with a non-null context; the browser intent
                // follows either way.
                if (context != null) {
                    AnalyticsHelper.getInstance().logScreenView("Buy_Weather_Station", context);
                    AnalyticsHelper.getInstance().logScreenEvent("Buy_Weather_Station", "Buy_Weather_Station", null, null, context);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/buy-station"));
                context.startActivity(browserIntent);
                break;

            }


        }

        // Runs after every case, including the sign-in dialog and ids with no case, so the menu
        // closes after any call to doClick.
        startActivityListener.hideMenu();
    }

    /**
     * A user whose non-trial level name is "plus", in any letter case, gets the Pro upgrade text.
     * Everyone else, including a null user, gets the Plus/Pro text. Without a context the method
     * returns an empty string.
     */
    private String getUpgradeMessage() {
        if (context != null) {
            User user = WFHelper.getInstance().getUser(context);
            if (user != null &&
                    user.getNonTrialMemberLevelName().equalsIgnoreCase("plus")) {
                return context.getString(R.string.UpgradePro);
            } else {
                return context.getString(R.string.UpgradePlusPro);
            }
        }
        return "";
    }

    public class ViewHolder {
        public Button button;
        public TypefacedTextView textView;
    }
}

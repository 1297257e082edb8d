/*
 * Lists up to 15 observation stations, chosen by the arguments: mode 1 searches a term, mode 2
 * uses a given latitude and longitude, and no mode uses the device's newest fix or the stored last
 * coordinates. onCreateView calls loadSpots, which shows the progress bar and starts the request
 * with this fragment as listener. onSpotsLoaded or onSpotLoadFailed then hides the bar on the UI
 * thread and fills the list or shows the empty view. Subclasses override getTitle and loadSpots.
 */
package com.calvarix.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.SpotAdapter;
import com.calvarix.android.SpotTransformer;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.List;

/**
 * The wind list: the stations found for a search term, around a position, or around the device's
 * location. A row opens the spot detail.
 */
public class WindListFragment extends BaseFragment implements SpotSetRequest.IOnSpotSetRequestListener, AdapterView.OnItemClickListener {

    /**
     * Argument keys, also read by subclasses; KEY_LAT and KEY_LON hold floats.
     */
    static final String KEY_MODE = "wind_list_mode";
    static final String KEY_TERM = "search_term";
    static final String KEY_LAT = "lat";
    static final String KEY_LON = "lon";

    /**
     * Values stored under KEY_MODE. A missing mode reads as 0 and falls through to the location
     * branch.
     */
    static final int MODE_SEARCH_TERM = 1;
    static final int MODE_LAT_LON = 2;

    /**
     * Page size of every paged request here; the page asked for is always 1.
     */
    static final int MAX_SPOTS = 15;

    protected ListView listView;
    protected View emptyView;

    public static WindListFragment newSearchTermInstance(String searchTerm) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, MODE_SEARCH_TERM);
        args.putString(KEY_TERM, searchTerm);
        return withArguments(new WindListFragment(), args);
    }

    public static WindListFragment newUseLatLonInstance(float lat, float lon) {
        return withArguments(new WindListFragment(), latLonArguments(lat, lon));
    }

    public static WindListFragment newUseLocationInstance() {
        return new WindListFragment();
    }

    /**
     * Shared with NearByFragment, so both store mode 2 and the coordinates under the same keys.
     */
    static Bundle latLonArguments(float lat, float lon) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, MODE_LAT_LON);
        args.putFloat(KEY_LAT, lat);
        args.putFloat(KEY_LON, lon);
        return args;
    }

    static <T extends WindListFragment> T withArguments(T fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wind_list, container, false);
        listView = (ListView) view.findViewById(R.id.windList);
        emptyView = view.findViewById(R.id.windListEmpty);
        listView.setOnItemClickListener(this);
        actionBarHolder.title.setText(getTitle());
        actionBarHolder.title.setVisibility(View.VISIBLE);
        // loadSpots runs last, once listView and emptyView are set, because its callbacks write to
        // both.
        loadSpots(view);
        return view;
    }

    protected int getTitle() {
        return R.string.wind_list;
    }

    protected void loadSpots(View view) {
        // newUseLocationInstance sets no arguments, so an empty Bundle is used; getInt then
        // returns 0 and the last branch is taken.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        RequestManager manager = RequestManager.getInstance(getActivity());
        showProgressBar();
        if (args.getInt(KEY_MODE) == MODE_SEARCH_TERM) {
            manager.getSpotSetBySearch(args.getString(KEY_TERM), 1, MAX_SPOTS, SpotSetRequest.OBSERVATION, this);
        } else if (args.getInt(KEY_MODE) == MODE_LAT_LON) {
            manager.getSpotSetByLocation(String.valueOf(args.getFloat(KEY_LAT)), String.valueOf(args.getFloat(KEY_LON)), 1, MAX_SPOTS, SpotSetRequest.OBSERVATION, this);
        } else {
            Location location = getLastLocation();
            if (location != null) {
                manager.getSpotSetByLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), 1, MAX_SPOTS, SpotSetRequest.OBSERVATION, this);
            } else {
                // Without a fix, last_lat and last_lon are read. Each is 0 when never stored, so
                // the request then goes to 0, 0.
                android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                manager.getSpotSetByLocation(String.valueOf(prefs.getFloat("last_lat", 0)), String.valueOf(prefs.getFloat("last_lon", 0)), 1, MAX_SPOTS, SpotSetRequest.OBSERVATION, this);
            }
        }
    }

    /**
     * The newest fix of any provider, or null without one or without the location permission.
     */
    protected Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers, and the fix with the largest
            // getTime wins: a network fix at time 2000 beats a GPS fix at 1000.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                    best = location;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return best;
    }

    @Override
    public void onSpotsLoaded(final List<Spot> results) {
        // The answer can arrive after the fragment is detached, when getActivity would be null.
        if (!isAdded())
            return;
        // The adapter is built on the calling thread; only the view changes are posted to the UI
        // thread.
        final SpotAdapter adapter = new SpotAdapter(getActivity(), R.layout.spot_list_item, SpotTransformer.transformList(results));
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                listView.setAdapter(adapter);
                // An empty result leaves the list with no rows and shows the empty view.
                emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onSpotLoadFailed() {
        if (!isAdded())
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
                // On failure the list's adapter is left as it was; only the empty view is shown.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), SpotDetailActivity.class);
        // The row's item is cast to Spot and passed whole in the intent for SpotDetailActivity.
        intent.putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, (Spot) listView.getItemAtPosition(position));
        startActivity(intent);
    }

    /**
     * The list does not use the listener's info and marker callbacks.
     */
    @Override
    public void onInfoLoaded(double[] info) {
    }

    @Override
    public void onSpotMarkerLoaded(Spot s) {
    }
}

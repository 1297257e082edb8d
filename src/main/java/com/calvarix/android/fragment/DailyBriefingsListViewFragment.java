/*
 * Requests the operational forecasts available at the last stored map position and lists their
 * names. forecasts holds the JSON objects in the same order as the adapter's rows. A tapped row's
 * position therefore picks the object whose forecast_id and name go to
 * DailyBriefingsDetailViewActivity. The progress bar shows from the request until its reply.
 */
package com.calvarix.android.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily briefings (operational forecasts) available at the last map position; a row opens
 * the briefing.
 */
public class DailyBriefingsListViewFragment extends BaseFragment {

    /**
     * Refilled in place on each reply; it is indexed by list position, so it must match the
     * adapter's names row for row.
     */
    private final List<JSONObject> forecasts = new ArrayList<>();
    private ListView listView;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called first so actionBarHolder exists before the title is set below.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_wind_list, container, false);
        listView = (ListView) view.findViewById(R.id.windList);
        emptyView = view.findViewById(R.id.windListEmpty);
        ((TextView) emptyView).setText(R.string.no_briefings);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), DailyBriefingsDetailViewActivity.class);
                // optInt gives 0 and optString gives "" when a field is missing.
                intent.putExtra("forecastID", forecasts.get(position).optInt("forecast_id"));
                intent.putExtra("forecastName", forecasts.get(position).optString("name"));
                startActivity(intent);
            }
        });
        actionBarHolder.title.setText(R.string.briefings);
        actionBarHolder.title.setVisibility(View.VISIBLE);

        // Coordinates are stored as floats under last_lat and last_lon; with none saved, the
        // request is made for 0, 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showProgressBar();
        RequestManager.getInstance().getAvailableOperationalForecastsByLatLon(getActivity(), WFConfig.apiKey,
                (double) prefs.getFloat("last_lat", 0), (double) prefs.getFloat("last_lon", 0), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Replies that arrive after the fragment detached are dropped, before any
                        // view is touched.
                        if (!isAdded())
                            return;
                        hideProgressBar();
                        forecasts.clear();
                        List<String> names = new ArrayList<>();
                        // A reply that is not a JSONObject, or has no "forecasts" array, leaves
                        // the list empty and shows the empty view.
                        JSONArray list = msg.obj instanceof JSONObject ? ((JSONObject) msg.obj).optJSONArray("forecasts") : null;
                        for (int i = 0; list != null && i < list.length(); i++) {
                            forecasts.add(list.optJSONObject(i));
                            names.add(list.optJSONObject(i).optString("name"));
                        }
                        // A new adapter is built per reply, over the names collected here.
                        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                        emptyView.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
        return view;
    }
}

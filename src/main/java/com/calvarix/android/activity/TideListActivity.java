/*
 * Asks for tide stations around the spot's "spotLat" and "spotLon" and lists their names, showing
 * the empty view when none come back. The reply is a table: "data_names" holds the column names,
 * and each row of "data_values" holds one value per column.
 */
package com.calvarix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.WFConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The tide stations near a spot.
 */
public class TideListActivity extends CalvaRixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_detail);
        setMarginToTitle();
        mTitle.setText(getIntent().getStringExtra(RightSideMenuAdapter.SPOT_NAME_KEY));
        final ListView list = (ListView) findViewById(R.id.detailList);
        final View empty = findViewById(R.id.detailListEmpty);

        showProgressDialog("");
        // Missing coordinates are sent as 0, 0.
        RequestManager.getInstance().getTideSpotSetByLatLon(this, WFConfig.apiKey, getIntent().getDoubleExtra("spotLat", 0),
                getIntent().getDoubleExtra("spotLon", 0), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        hideProgressDialog();
                        List<String> names = new ArrayList<>();
                        // A reply that is not a JSON object is treated as an empty one, which
                        // lists nothing and shows the empty view.
                        JSONObject reply = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : new JSONObject();
                        JSONArray columns = reply.optJSONArray("data_names"), rows = reply.optJSONArray("data_values");
                        // The outer loop looks for the column called "name"; the inner loop runs
                        // only for that column and takes its cell from each row. With columns
                        // ["id","name"] and rows [[5,"Pier"],[6,"Bay"]], the list is Pier, Bay.
                        for (int c = 0; columns != null && rows != null && c < columns.length(); c++)
                            for (int i = 0; "name".equals(columns.optString(c)) && i < rows.length(); i++)
                                names.add(rows.optJSONArray(i).optString(c));
                        list.setAdapter(new ArrayAdapter<>(TideListActivity.this, android.R.layout.simple_list_item_1, names));
                        empty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    int getAppStateKey() {
        return 0;
    }
}

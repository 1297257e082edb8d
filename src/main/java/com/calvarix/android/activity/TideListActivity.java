package com.calvarix.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braravio.library.data.Spot;
import com.braravio.library.request.RequestManager;
import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.WFConfig;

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
        RequestManager.getInstance().getTideSpotSetByLatLon(this, WFConfig.apiKey, getIntent().getDoubleExtra("spotLat", 0),
                getIntent().getDoubleExtra("spotLon", 0), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        hideProgressDialog();
                        List<String> names = new ArrayList<>();
                        if (msg.obj instanceof List && ((List) msg.obj).size() > 1) {
                            for (Object station : (List) ((List) msg.obj).get(1))
                                names.add(((Spot) station).getName());
                        }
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

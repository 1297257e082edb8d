/*
 * Shows a station's name and wind. The id in "_id" is looked up through
 * RequestManager.getSpotById, which may return a stored spot at once. The listener passed with the
 * lookup fills the same views from the first spot of a later result.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import java.util.List;
import java.util.Locale;

/**
 * Name and wind of the station whose id the map hands in "_id"; "station_mode" is the map's mode
 * (4 for nowcast spots).
 */
public class StationDetailActivity extends Activity {
    private TextView name;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_detail);
        name = (TextView) findViewById(R.id.stationName);
        info = (TextView) findViewById(R.id.stationInfo);
        // Any mode other than nowcast, including a missing extra (0), gets the plain station
        // title.
        setTitle(getIntent().getIntExtra("station_mode", 0) == UniversalMapFragment.MODE_NOWCAST ? R.string.station_nowcast_title : R.string.station_title);

        // A station stored on the phone shows at once; any other is asked for and shows when it
        // arrives.
        Spot spot = RequestManager.getInstance(this).getSpotById(getIntent().getIntExtra("_id", 0), new SpotSetRequest.IOnSpotSetRequestListener() {
            @Override
            public void onSpotsLoaded(final List<Spot> results) {
                // An empty result leaves the views as they are. The update is posted to the UI
                // thread before it touches the views.
                if (!results.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(results.get(0));
                        }
                    });
                }
            }

            @Override
            public void onSpotLoadFailed() {
            }

            @Override
            public void onInfoLoaded(double[] info) {
            }

            @Override
            public void onSpotMarkerLoaded(Spot s) {
            }
        });
        if (spot != null) {
            show(spot);
        }
    }

    private void show(Spot spot) {
        // The speed is printed as getWindSpeedAvg returns it, to one decimal, with the preferred
        // unit's name as a label. A speed of 12.34 with unit "kph" and direction "NW" shows "12.3
        // kph NW".
        String unit = PreferenceManager.getDefaultSharedPreferences(this).getString("wind_speed_unit", "kph");
        name.setText(spot.getName());
        info.setText(String.format(Locale.US, "%.1f %s %s", spot.getWindSpeedAvg(), unit, spot.getWindDirectionTxt() == null ? "" : spot.getWindDirectionTxt()));
    }
}

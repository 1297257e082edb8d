/*
 * Receives a MapSettingsControl through the intent and mirrors its layer and legend flags in
 * checkboxes. In forecast mode it also fills a model spinner from the settings' parallel name and
 * id lists. Every button ends through finishWith, which returns the settings under the key they
 * came in with, plus one true flag telling the caller what to do next. Only Apply copies the
 * checkboxes and the spinner back into the settings.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.calvarix.android.R;
import com.calvarix.android.data.MapSettingsControl;
import com.calvarix.android.fragment.UniversalMapFragment;

/**
 * Edits the map's layers and legend, and in forecast mode (2) picks the model (its id comes back
 * as lastForecastId). Returns the settings with "apply_changes", or only "onsite_report" when the
 * user wants to report onsite instead.
 */
public class MapSettingsActivity extends Activity {
    /**
     * Used in both directions: in the start intent and in the result.
     */
    private static final String SETTINGS_KEY = "settings_class";

    private MapSettingsControl settings;
    private CheckBox weatherStation;
    private CheckBox onsiteReports;
    private CheckBox nowcastSpots;
    private CheckBox radar;
    private CheckBox sst;
    private CheckBox legend;
    private Spinner forecastModel;

    public static void startForResult(Activity activity, MapSettingsControl settings, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MapSettingsActivity.class).putExtra(SETTINGS_KEY, settings), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_settings);
        settings = (MapSettingsControl) getIntent().getSerializableExtra(SETTINGS_KEY);

        weatherStation = (CheckBox) findViewById(R.id.cbWeatherStations);
        onsiteReports = (CheckBox) findViewById(R.id.cbOnsiteReports);
        nowcastSpots = (CheckBox) findViewById(R.id.cbNowcastSpots);
        radar = (CheckBox) findViewById(R.id.cbRadar);
        sst = (CheckBox) findViewById(R.id.cbSst);
        legend = (CheckBox) findViewById(R.id.cbLegend);
        weatherStation.setChecked(settings.isWeatherStation());
        onsiteReports.setChecked(settings.isOnsiteReports());
        nowcastSpots.setChecked(settings.isNowcastSpots());
        radar.setChecked(settings.isRadar());
        sst.setChecked(settings.isSst());
        legend.setChecked(settings.isLegend());
        forecastModel = (Spinner) findViewById(R.id.spForecastModel);
        // The spinner stays hidden and gets no adapter unless the map is in forecast mode and has
        // ids. The Apply handler relies on this through its adapter check.
        if (settings.getMode() == UniversalMapFragment.MODE_FORECAST && settings.getForecastIds() != null) {
            forecastModel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, settings.getForecastModel()));
            // indexOf gives -1 when the last id is not in the list, so the first model is chosen.
            // With ids [12, 40, 7], a last id of 40 selects row 1, and a last id of 99 selects row
            // 0.
            forecastModel.setSelection(Math.max(0, settings.getForecastIds().indexOf(settings.getLastForecastId())));
            forecastModel.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setWeatherStation(weatherStation.isChecked());
                settings.setOnsiteReports(onsiteReports.isChecked());
                settings.setNowcastSpots(nowcastSpots.isChecked());
                settings.setRadar(radar.isChecked());
                settings.setSst(sst.isChecked());
                settings.setLegend(legend.isChecked());
                if (forecastModel.getAdapter() != null) {
                    // Model names and ids are read as parallel lists: the selected row's position
                    // indexes the id list.
                    settings.setLastForecastId(settings.getForecastIds().get(forecastModel.getSelectedItemPosition()));
                }
                finishWith("apply_changes");
            }
        });
        findViewById(R.id.btnMoreSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the caller to open the settings screen. The checkbox and spinner edits are
                // not copied, so apart from this flag the settings go back as they came in.
                settings.setLoadSettingsFragment(true);
                finishWith("apply_changes");
            }
        });
        findViewById(R.id.btnReportOnsite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings go back unchanged, and the caller reacts to the onsite_report flag
                // instead of apply_changes.
                finishWith("onsite_report");
            }
        });
    }

    private void finishWith(String flag) {
        // The flag is a boolean extra set to true, so the caller tests for it by its key.
        setResult(RESULT_OK, new Intent().putExtra(flag, true).putExtra(SETTINGS_KEY, settings));
        finish();
    }
}

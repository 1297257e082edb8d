package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class TemperatureFragment extends SettingsListFragment {
	public TemperatureFragment() {
		// Picks the temperature unit, stored under temperature_unit and defaulting to c.
		super(R.string.settings_temperature_title, "temperature_unit", "c", R.array.PrefTemperatureUnits, R.array.PrefTemperatureUnitsValues);
	}
}

package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class SpeedFragment extends SettingsListFragment {
	public SpeedFragment() {
		// Picks the wind speed unit, stored under wind_speed_unit and defaulting to kph.
		super(R.string.settings_speed_title, "wind_speed_unit", "kph", R.array.PrefWindSpeedUnits, R.array.PrefWindSpeedUnitsValues);
	}
}

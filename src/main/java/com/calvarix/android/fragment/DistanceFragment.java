/*
 * Hands the inherited settings list its distance title, the "distance_unit" key, "km", and the
 * arrays of unit labels and values.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class DistanceFragment extends SettingsListFragment {
	public DistanceFragment() {
		super(R.string.settings_distance_title, "distance_unit", "km", R.array.PrefDistanceUnits, R.array.PrefDistanceUnitsValues);
	}
}

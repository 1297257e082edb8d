/*
 * Binds the map_location preference to its label and value arrays, with "1" when nothing is
 * stored.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class MapLocationFragment extends SettingsListFragment {
	public MapLocationFragment() {
		super(R.string.settings_map_location_title, "map_location", "1", R.array.PrefYesNo, R.array.PrefShowAdsValues);
	}
}

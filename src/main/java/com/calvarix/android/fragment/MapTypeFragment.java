/*
 * Lets the user pick the map type, stored under map_type and defaulting to satellite.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class MapTypeFragment extends SettingsListFragment {
	public MapTypeFragment() {
		super(R.string.settings_map_type_title, "map_type", "satellite", R.array.PrefMapType, R.array.PrefMapTypeValues);
	}
}

/*
 * Lets the user pick the map overlay, stored under map_overlay with "none" as the default.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class MapOverlayFragment extends SettingsListFragment {
	public MapOverlayFragment() {
		super(R.string.settings_map_overlay_title, "map_overlay", "none", R.array.PrefMapOverlay, R.array.PrefMapOverlayValues);
	}
}

package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class SearchOptionsUpdateFragment extends SettingsListFragment {
	public SearchOptionsUpdateFragment() {
		// Picks the search options preference, stored under search_options and defaulting to
		// wind_list.
		super(R.string.settings_search_options_title, "search_options", "wind_list", R.array.PrefSearchOptions, R.array.PrefSearchOptionsValues);
	}
}

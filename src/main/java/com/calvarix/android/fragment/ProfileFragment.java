package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class ProfileFragment extends SettingsListFragment {
	public ProfileFragment() {
		// Picks the favourites order of the profile, stored under profile_view_state with default
		// "6".
		super(R.string.settings_profile_title, "profile_view_state", "6", R.array.PrefFavoritesOrder, R.array.PrefFavoritesOrderValues);
	}
}

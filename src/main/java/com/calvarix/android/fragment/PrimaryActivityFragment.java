package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class PrimaryActivityFragment extends SettingsListFragment {
	public PrimaryActivityFragment() {
		// Picks the primary activity, default "Fish"; one array serves as both labels and stored
		// codes.
		super(R.string.settings_primary_activity_title, "primary_activity", "Fish", R.array.PrimaryActivityItems, R.array.PrimaryActivityItems);
	}
}

package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class WidgetUpdateFragment extends SettingsListFragment {
	public WidgetUpdateFragment() {
		// Picks the widget update interval, stored under widget_update_interval with default "60".
		super(R.string.settings_widget_update_title, "widget_update_interval", "60", R.array.PrefWidgetInterval, R.array.PrefWidgetIntervalValues);
	}
}

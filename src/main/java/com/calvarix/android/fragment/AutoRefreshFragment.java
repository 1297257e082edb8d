/*
 * Settings list for the "auto_refresh" key with "15" and the PrefAutoRefresh and
 * PrefAutoRefreshValues arrays.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class AutoRefreshFragment extends SettingsListFragment {
	public AutoRefreshFragment() {
		super(R.string.settings_auto_refresh_title, "auto_refresh", "15", R.array.PrefAutoRefresh, R.array.PrefAutoRefreshValues);
	}
}

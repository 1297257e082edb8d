/*
 * Settings list for the "show_ads" key with "1" and the PrefAds and PrefShowAdsValues arrays.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class AdsFragment extends SettingsListFragment {
	public AdsFragment() {
		super(R.string.settings_show_ads_title, "show_ads", "1", R.array.PrefAds, R.array.PrefShowAdsValues);
	}
}

/*
 * Settings list for the "push_sound_on" key with "1", pairing PrefYesNo with the ads setting's
 * value array.
 */
package com.calvarix.android.fragment;

import com.calvarix.android.R;

public class AlertSoundFragment extends SettingsListFragment {
	public AlertSoundFragment() {
		super(R.string.settings_alert_sound_on_title, "push_sound_on", "1", R.array.PrefYesNo, R.array.PrefShowAdsValues);
	}
}

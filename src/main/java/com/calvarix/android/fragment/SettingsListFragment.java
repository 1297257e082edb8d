/*
 * Builds a one-choice list from two parallel string arrays. onCreateView pairs each label with the
 * code at the same index in a SettingsAdapter bound to prefKey and defaultValue, then sets the
 * title in the action bar. Subclasses only pass resource ids and the key.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;

/**
 * A settings sub-screen: lists the labels of one preference and stores the code of the chosen one
 * under its key, where SettingsFragment reads it.
 */
public abstract class SettingsListFragment extends BaseFragment {
	/**
	 * Resource ids: one string for the title, and two string arrays holding the labels and the
	 * codes.
	 */
	private final int title, labels, values;
	private final String prefKey, defaultValue;

	protected SettingsListFragment(int title, String prefKey, String defaultValue, int labels, int values) {
		this.title = title;
		this.prefKey = prefKey;
		this.defaultValue = defaultValue;
		this.labels = labels;
		this.values = values;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_setting_list, container, false);
		SettingsAdapter adapter = new SettingsAdapter(requireActivity(), prefKey, defaultValue, null);
		String[] names = getResources().getStringArray(labels);
		String[] codes = getResources().getStringArray(values);
		// The loop runs over the labels, so the codes array needs at least as many entries or the
		// lookup throws.
		for (int i = 0; i < names.length; i++)
			adapter.add(new SettingsAdapter.SettingItem(names[i], codes[i]));
		((ListView) view.findViewById(R.id.settingsList)).setAdapter(adapter);
		actionBarHolder.title.setText(title);
		return view;
	}
}

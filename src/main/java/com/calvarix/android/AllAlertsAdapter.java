/*
 * Shows one row per alert of a spot, filling a single TextView from the alert_row string with the
 * wind range and the from and to times.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvarix.android.data.Alert;

import java.util.ArrayList;

/**
 * The alerts of one spot: wind range and time window of each.
 */
public class AllAlertsAdapter extends ArrayAdapter<Alert> {
	private final int layout;

	public AllAlertsAdapter(Context context, int layout, ArrayList<Alert> alerts) {
		super(context, layout, alerts);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reuses a recycled row as it is; only a first-time row is inflated from the given layout.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Alert alert = getItem(position);
		// Shows a wind maximum of 9999 as a blank and any other value as its number, so 25 appears
		// as "25".
		String max = alert.getWindMax() == 9999 ? "" : String.valueOf(alert.getWindMax());
		((TextView) view.findViewById(R.id.alertDescription)).setText(getContext().getString(R.string.alert_row,
				alert.getWindMin(), max, alert.getFromHour(), alert.getFromMinute(), alert.getToHour(), alert.getToMinute()));
		return view;
	}
}

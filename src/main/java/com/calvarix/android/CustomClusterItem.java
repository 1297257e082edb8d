/*
 * Builds a white, padded vertical view with two lines of text, taken from a map marker's title and
 * snippet, for use as that marker's info window.
 */
package com.calvarix.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Info window of an onsite report marker: the report text (the marker's title) over its local
 * time (the snippet).
 */
public class CustomClusterItem extends LinearLayout {

	public CustomClusterItem(Context context, Marker marker) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		// The padding is in pixels, not dp, so it looks smaller on denser screens.
		setPadding(16, 16, 16, 16);
		TextView title = new TextView(context);
		title.setTextColor(Color.BLACK);
		title.setText(marker.getTitle());
		addView(title);
		TextView snippet = new TextView(context);
		snippet.setTextColor(Color.DKGRAY);
		snippet.setText(marker.getSnippet());
		addView(snippet);
	}
}

/*
 * A RelativeLayout that stores a map, a bottom offset in pixels, and a marker paired with its info
 * window view. The methods shown only store these values, and nothing in the class reads them
 * back.
 */
package com.calvarix.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map, with the marker whose custom info window is shown and the offset of that window
 * above the marker.
 */
public class MapWrapperLayout extends RelativeLayout {
	private GoogleMap map;
	private int bottomOffsetPixels;
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * init and setBottomOffsetPixels write the same offset field, so whichever call comes later
	 * wins.
	 */
	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setBottomOffsetPixels(int bottomOffsetPixels) {
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}
}

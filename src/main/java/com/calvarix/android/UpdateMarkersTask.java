/*
 * Updates the map in two phases. doInBackground builds one icon per spot, index-aligned with a
 * private copy of the spot list. onPostExecute, on the UI thread, swaps the old markers for new
 * ones and may recentre the camera. The marker list is shared with the caller, and after a
 * completed run it holds exactly this run's markers.
 */
package com.calvarix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.calvarix.android.data.Spot;
import com.derektrauger.library.imaging.ImageManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the spot icons off the UI thread, then replaces the map's spot markers with one marker per
 * spot. A marker's title is the spot id and its snippet is null (onsite report markers carry a
 * snippet). The selected spot gets the selected icon; with shouldCenter the camera moves to show
 * all the spots.
 */
public class UpdateMarkersTask extends AsyncTask<Void, Void, List<Bitmap>> {
	private final Activity activity;
	private final GoogleMap map;
	private final List<Spot> spots;
	private final List<Marker> markerList;
	private final boolean shouldCenter;
	private final Spot selected;

	public UpdateMarkersTask(Activity activity, GoogleMap map, List<Spot> spots, List<Marker> markerList,
							 ImageManager imageManager, int mode, boolean shouldCenter, Spot selected) {
		this.activity = activity;
		this.map = map;
		// Copied so the icons built in the background stay aligned with the spots even if the
		// caller changes its list; null becomes an empty list.
		this.spots = spots == null ? new ArrayList<Spot>() : new ArrayList<>(spots);
		this.markerList = markerList;
		this.shouldCenter = shouldCenter;
		this.selected = selected;
	}

	@Override
	protected List<Bitmap> doInBackground(Void... params) {
		List<Bitmap> icons = new ArrayList<>();
		for (Spot spot : spots) {
			if (isCancelled() || activity == null) return null;
			// Spots are matched by id, not by object. Only the selected spot's icon is drawn here;
			// the others use their stored marker image. A null icon falls back to the map's
			// default marker.
			if (selected != null && spot.getSpotId() == selected.getSpotId()) {
				BitmapDrawable drawable = new MarkerDrawable().getDrawable(activity, spot, true);
				icons.add(drawable == null ? null : drawable.getBitmap());
			} else {
				icons.add(spot.getMarkerImage());
			}
		}
		return icons;
	}

	@Override
	protected void onPostExecute(List<Bitmap> icons) {
		// A cancelled or failed run leaves the old markers in place.
		if (icons == null || map == null || isCancelled()) return;
		for (Marker marker : markerList) {
			marker.remove();
		}
		markerList.clear();
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (int i = 0; i < spots.size(); i++) {
			Spot spot = spots.get(i);
			LatLng position = new LatLng(spot.getLatitude(), spot.getLongitude());
			MarkerOptions options = new MarkerOptions().position(position).title(String.valueOf(spot.getSpotId()));
			if (icons.get(i) != null) options.icon(BitmapDescriptorFactory.fromBitmap(icons.get(i)));
			markerList.add(map.addMarker(options));
			bounds.include(position);
		}
		if (shouldCenter && !spots.isEmpty()) {
			LatLngBounds box = bounds.build();
			// The centre is found in Mercator space, not by averaging degrees. For a box from 0 to
			// 60 degrees north, y is 0 and 1.317; the middle, 0.658, maps back to about 35.3
			// degrees.
			double middle = (y(box.southwest.latitude) + y(box.northeast.latitude)) / 2;
			LatLng center = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(middle)) - Math.PI / 2),
					(box.southwest.longitude + box.northeast.longitude) / 2);
			// The zoom at which all the spots fit the view (at most 10, for one spot or close ones).
			LatLngBounds view = map.getProjection().getVisibleRegion().latLngBounds;
			// Each zoom level doubles the scale, so log2 of the smaller fit ratio gives the number
			// of zoom steps. A view 8 degrees wide over a box 1 wide gives 8, which is 3 levels
			// in. A box 5 wide in a view 2 wide gives 0.4, which floors to 2 levels out. A single
			// spot divides by zero, so the ratio is infinite and the cap of 10 applies.
			double scale = Math.min((view.northeast.longitude - view.southwest.longitude) / (box.northeast.longitude - box.southwest.longitude),
					(y(view.northeast.latitude) - y(view.southwest.latitude)) / (y(box.northeast.latitude) - y(box.southwest.latitude)));
			float zoom = (float) Math.min(10, map.getCameraPosition().zoom + Math.floor(Math.log(scale) / Math.log(2)));
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
		}
	}

	/** The Mercator height of a latitude. */
	private static double y(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}
}

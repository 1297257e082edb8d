/*
 * Array adapter of spots that inflates the given layout and fills five child views by id. The same
 * binding also fills an existing view for a single spot.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.data.Spot;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds spots into station rows (the layout given, usually spot_list_item): name, age of the
 * reading, wind direction, wind speed and the spot's marker icon. The single-spot form fills the
 * map's spot card through fillView.
 */
public class SpotAdapter extends ArrayAdapter<Spot> {
	private final int resource;
	/**
	 * Set only by the single-spot constructor; fillView does nothing while it is null.
	 */
	private Spot spot;

	public SpotAdapter(Context context, int resource, List<Spot> spots) {
		super(context, resource, spots);
		this.resource = resource;
	}

	public SpotAdapter(Context context, int resource, Spot spot) {
		// The one spot is also added to the list, so this form also works as a list adapter with
		// one row.
		this(context, resource, new ArrayList<Spot>());
		this.spot = spot;
		add(spot);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is filled again rather than inflated again. It must come from the same
		// layout, because every child view is looked up by its id.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		bind(view, getItem(position));
		return view;
	}

	/**
	 * Fills a view holding the rows of spot_list_item with this adapter's spot.
	 */
	public void fillView(View view) {
		bind(view, spot);
	}

	private void bind(View view, Spot spot) {
		// A null spot leaves the view unchanged. Speeds are rounded to whole numbers, so 12.6
		// shows as "13".
		if (spot == null) return;
		((TextView) view.findViewById(R.id.SearchResultName)).setText(spot.getName());
		((TextView) view.findViewById(R.id.SearchResultTimeText)).setText(spot.getAge());
		((TextView) view.findViewById(R.id.SearchResultInfotext)).setText(spot.getWindDirectionTxt());
		// 999.99 marks a spot without a wind reading.
		((TextView) view.findViewById(R.id.SearchResultArrowText)).setText(
				spot.getWindSpeedAvg() == 999.99 ? "" : String.valueOf(Math.round(spot.getWindSpeedAvg())));
		((ImageView) view.findViewById(R.id.SearchResultArrow)).setImageBitmap(spot.getMarkerImage());
	}

	public interface IUpdateListener {
		void onChanged();
	}
}

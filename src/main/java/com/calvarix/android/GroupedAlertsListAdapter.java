/*
 * Flattens several adapters into one list and puts a header row from an internal string adapter
 * before each one. Every position lookup walks the sections in order. At each section it subtracts
 * that section's row count plus one, until the position falls inside a section.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header row (the section's title) followed by the rows of its own
 * adapter. A data row's item is the item of its section's adapter.
 */
public class GroupedAlertsListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private final ArrayAdapter<String> headers;
	/**
	 * Kept index-aligned with headers: section i's title is item i of headers.
	 */
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public GroupedAlertsListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.alerts_list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections)
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public Object getItem(int position) {
		// Example with sections of 2 and 3 rows: position 0 is header A, 1 and 2 are A's rows, 3
		// is header B, and 4 to 6 are B's rows. Position 7 or beyond returns null.
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0)
				return headers.getItem(i);
			if (position < size)
				return sections.get(i).getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is the header, and each section gets its own block of types after it, so a
		// recycled row is only handed back to the section that made it. Two sections of one type
		// each give 3 types: rows of A are type 1 and rows of B are type 2.
		int total = 1;
		for (Adapter adapter : sections)
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0)
				return headers.getView(i, convertView, parent);
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}

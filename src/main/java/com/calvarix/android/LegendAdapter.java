/*
 * Pager adapter that builds each legend page's view on demand from the shared page list. Bitmap
 * pages become an image, or a spinner while the bitmap is missing. Every other page becomes one
 * centred row of icon and label pairs. Page views are never reused across data changes, so each
 * refresh of the list redraws every page.
 */
package com.calvarix.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.calvarix.android.data.AibLegendPage;
import com.calvarix.android.data.BitmapLegendPage;
import com.calvarix.android.data.LegendItem;
import com.calvarix.android.data.LegendPage;
import com.calvarix.android.data.NoTitleLegendPage;
import com.calvarix.android.data.SingleItemLegendPage;

import java.util.Collections;
import java.util.List;

/**
 * Pages of the map legend. The list is kept, not copied: the map refills it in place and calls
 * notifyDataSetChanged. A bitmap page whose image is still downloading shows a spinner.
 */
public class LegendAdapter extends PagerAdapter {
	private final List<LegendPage> pages;

	public LegendAdapter(List<LegendPage> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public int getItemPosition(@NonNull Object object) {
		// The pages change in place, so every page view is rebuilt on notifyDataSetChanged.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
		// The object returned by instantiateItem is the page view itself, so identity is the
		// match.
		return view == object;
	}

	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup container, int position) {
		Context context = container.getContext();
		LegendPage page = pages.get(position);
		View view;
		if (page instanceof BitmapLegendPage) {
			BitmapLegendPage bitmapPage = (BitmapLegendPage) page;
			// With no bitmap yet the page is a spinner. Once the bitmap is set and the adapter is
			// notified, the page is rebuilt as an image.
			if (bitmapPage.getBitmap() == null) {
				view = new ProgressBar(context);
			} else {
				ImageView image = new ImageView(context);
				image.setImageBitmap(bitmapPage.getBitmap());
				view = image;
			}
		} else {
			List<LegendItem> items;
			// A page that is not a BitmapLegendPage, AibLegendPage or NoTitleLegendPage must be a
			// SingleItemLegendPage, or the cast throws ClassCastException.
			if (page instanceof AibLegendPage) items = ((AibLegendPage) page).getItems();
			else if (page instanceof NoTitleLegendPage) items = ((NoTitleLegendPage) page).getItems();
			else items = Collections.singletonList(((SingleItemLegendPage) page).getItem());
			// The default horizontal orientation puts each icon beside its label, with all items
			// on one line. The label's right padding of 24 px spaces it from the next icon.
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER);
			for (LegendItem item : items) {
				ImageView icon = new ImageView(context);
				icon.setImageResource(item.getDrawableRes());
				TextView label = new TextView(context);
				label.setText(item.getStringRes());
				label.setPadding(8, 0, 24, 0);
				row.addView(icon);
				row.addView(label);
			}
			view = row;
		}
		// The pager needs the view added to the container here, and destroyItem later removes this
		// same object.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
		container.removeView((View) object);
	}
}

/*
 * Gives subclasses the host activity's action bar views, its fragment loader and its left-menu
 * listener. onAttach picks up whichever interfaces the activity implements. onCreateView looks up
 * the bar, so a subclass must call super.onCreateView before touching actionBarHolder. The
 * progress methods do nothing when the bar or its progress bar is absent. addFragment needs a host
 * that implements IFragmentLoader.
 */
package com.calvarix.android.fragment;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.R;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;

/**
 * Base of the content and menu screens: the host's shared action bar, its screen loader and its
 * left menu.
 */
public class BaseFragment extends Fragment {

	/**
	 * The views of the host's action bar (layout action_bar). A host without it leaves them null.
	 */
	public static class ActionBarHolder {
		public TextView title;
		public ProgressBar progressBar;
		public View btnMenu, btnLeftText, btnRightText, headerLogo, headerIcon, fillerView, searchBar,
				refresh, btnSearch, btnLocation, btnStar, btnReport, btnSettings;

		/**
		 * Each view is looked up inside the bar only, so an id that exists elsewhere in the
		 * activity leaves its field null.
		 */
		public ActionBarHolder(Activity activity) {
			View bar = activity.findViewById(R.id.action_bar);
			if (bar == null)
				return;
			title = (TextView) bar.findViewById(R.id.title);
			progressBar = (ProgressBar) bar.findViewById(R.id.progressBar);
			btnMenu = bar.findViewById(R.id.btnMenu);
			btnLeftText = bar.findViewById(R.id.btnLeftText);
			btnRightText = bar.findViewById(R.id.btnRightText);
			headerLogo = bar.findViewById(R.id.headerLogo);
			headerIcon = bar.findViewById(R.id.headerIcon);
			fillerView = bar.findViewById(R.id.fillerView);
			searchBar = bar.findViewById(R.id.searchBar);
			refresh = bar.findViewById(R.id.refresh);
			btnSearch = bar.findViewById(R.id.btnSearch);
			btnLocation = bar.findViewById(R.id.btnLocation);
			btnStar = bar.findViewById(R.id.btnStar);
			btnReport = bar.findViewById(R.id.btnReport);
			btnSettings = bar.findViewById(R.id.btnSettings);
		}
	}

	/**
	 * Null until onCreateView runs; it is rebuilt each time the view is recreated.
	 */
	protected ActionBarHolder actionBarHolder;
	/**
	 * Stays null when the host does not implement IFragmentLoader.
	 */
	protected IFragmentLoader fragmentLoader;
	protected ILeftMenuCallListener leftMenuCallListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The instanceof checks let the fragment sit in any activity; a missing interface simply
		// leaves its field null.
		if (activity instanceof IFragmentLoader)
			fragmentLoader = (IFragmentLoader) activity;
		if (activity instanceof ILeftMenuCallListener)
			leftMenuCallListener = (ILeftMenuCallListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host's views exist by now, also when the fragment was restored before setContentView.
		actionBarHolder = new ActionBarHolder(requireActivity());
		// Subclasses call this for the holder and return their own inflated view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * This is a no-op before onCreateView and on bars without a progressBar.
	 */
	public void showProgressBar() {
		if (actionBarHolder != null && actionBarHolder.progressBar != null)
			actionBarHolder.progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		if (actionBarHolder != null && actionBarHolder.progressBar != null)
			actionBarHolder.progressBar.setVisibility(View.GONE);
	}

	/**
	 * Puts a screen over this one, with back navigation.
	 */
	public void addFragment(Fragment fragment) {
		fragmentLoader.addFragment(fragment);
	}

	/**
	 * A tiled bitmap background loses its repeat mode on some versions; set it again.
	 */
	protected void fixBackgroundRepeat(View view) {
		Drawable bg = view.getBackground();
		if (bg instanceof BitmapDrawable) {
			// mutate() gives this view its own drawable state, so other views that share the same
			// bitmap background keep their tile mode.
			BitmapDrawable bitmap = (BitmapDrawable) bg.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}
}

/*
 * Hosts every main screen in R.id.root with two menu panes beside it, and relays calls between
 * screens and menus through the interfaces it implements. On a fresh start it adds both menu
 * fragments and opens either settings or the item saved under "currentSelectedMenuItem"; after
 * re-creation it only looks up the restored menus. Screens are swapped with replaceFragment or
 * stacked with addFragment, and every back-stack change resumes the screen then in R.id.root. The
 * panes are shown and hidden by visibility alone.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calvarix.android.R;
import com.calvarix.android.SideMenuAdapter;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.data.Spot;
import com.calvarix.android.data.preferences.PrimaryActivityFixer;
import com.calvarix.android.fragment.SettingsFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.SlidingRightMenuFragment;
import com.calvarix.android.fragment.UniversalMapFragment;
import com.calvarix.android.interfaces.IFragmentLoader;
import com.calvarix.android.interfaces.ILeftMenuCallListener;
import com.calvarix.android.interfaces.IResumable;
import com.calvarix.android.interfaces.IRightMenuCallListener;
import com.calvarix.android.interfaces.ISaveMapDialogListener;
import com.calvarix.android.interfaces.ISearchable;
import com.calvarix.android.interfaces.IStartActivityListener;
import com.calvarix.android.request.RequestManager;

/**
 * The start: the shared action bar, the content screen in R.id.root, the left menu and the spot
 * menu on the right.
 */
public class StartActivity extends FragmentActivity implements IFragmentLoader, IStartActivityListener,
		IRightMenuCallListener, ISaveMapDialogListener, ILeftMenuCallListener {

	/**
	 * Read both in onCreate and in onNewIntent, so settings open on a fresh start and in an
	 * instance that is already running.
	 */
	private static final String EXTRA_OPEN_SETTINGS = "open_settings";

	private SlidingMenuFragment slidingMenu;
	private SlidingRightMenuFragment rightMenu;
	private View leftMenuView;
	private View rightMenuView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrimaryActivityFixer fixer = new PrimaryActivityFixer(this);
		if (fixer.isPaFixNeeded())
			fixer.fixPas();
		setContentView(R.layout.activity_start);
		leftMenuView = findViewById(R.id.left_menu);
		rightMenuView = findViewById(R.id.right_menu);

		final FragmentManager fm = getSupportFragmentManager();
		// A re-created activity already has both menus restored by the fragment manager. Adding
		// them again would stack duplicates in the panes.
		if (savedInstanceState == null) {
			slidingMenu = new SlidingMenuFragment();
			rightMenu = new SlidingRightMenuFragment();
			fm.beginTransaction().add(R.id.left_menu, slidingMenu).add(R.id.right_menu, rightMenu).commit();
			if (getIntent().getBooleanExtra(EXTRA_OPEN_SETTINGS, false)) {
				openSettingsScreen();
			} else {
				// The screen last chosen in the menu, opened as a tap on its row opens it; the
				// favourites for a row that opens none in R.id.root (Upgrade, buying a station,
				// and signed out, Alerts and Sea surface temperature with their sign-in prompt).
				int id = PreferenceManager.getDefaultSharedPreferences(this).getInt("currentSelectedMenuItem", 0);
				// && binds tighter than ||, so the signed-in test applies only to the three rows
				// that need sign-in. Upgrade always falls back to favourites, while Alerts falls
				// back only when the user is signed out.
				if (id == SideMenuItem.UPGRADE_ID || id == SideMenuItem.BUY_WEATHER_STATION_ID || !RequestManager.getInstance(this).isSignedIn()
						&& (id == SideMenuItem.ACTIVE_ALERT_ID || id == SideMenuItem.CONFIG_ALERT_ID || id == SideMenuItem.SEA_SURFACE_ID))
					id = SideMenuItem.FAVORITE_LIST_ID;
				new SideMenuAdapter(this, this, this, this).doClick(new SideMenuItem().setId(id), false);
			}
		} else {
			slidingMenu = (SlidingMenuFragment) fm.findFragmentById(R.id.left_menu);
			rightMenu = (SlidingRightMenuFragment) fm.findFragmentById(R.id.right_menu);
		}

		findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read before hideMenu. A tap on an open left menu therefore closes
				// it, and a tap on a closed one opens it with the right menu hidden.
				boolean open = leftMenuView.getVisibility() == View.VISIBLE;
				hideMenu();
				if (!open)
					leftMenuView.setVisibility(View.VISIBLE);
			}
		});

		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// After any push or pop, the screen now in R.id.root is told to refresh if it
				// implements IResumable.
				Fragment fragment = fm.findFragmentById(R.id.root);
				if (fragment instanceof IResumable)
					((IResumable) fragment).resume();
			}
		});
	}

	/**
	 * Shows the settings screen, from any screen of the app.
	 */
	public static void openSettings(Context context) {
		Intent intent = new Intent(context, StartActivity.class);
		intent.putExtra(EXTRA_OPEN_SETTINGS, true);
		// CLEAR_TOP with SINGLE_TOP reuses a running StartActivity: the activities above it are
		// closed and onNewIntent is called instead of creating another instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Starting an activity from a context that is not an Activity needs NEW_TASK.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(EXTRA_OPEN_SETTINGS, false))
			openSettingsScreen();
	}

	private void openSettingsScreen() {
		// Saved first, so that a later launch reopens settings as the last chosen item.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("currentSelectedMenuItem", SideMenuItem.SETUP_ID).commit();
		replaceFragment(new SettingsFragment());
		if (slidingMenu != null)
			slidingMenu.setSelectedRow(SideMenuItem.SETUP_ID);
	}

	@Override
	public void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment);
		// The first screen goes in without a back-stack entry, so back from it leaves the activity
		// instead of showing an empty root.
		if (getSupportFragmentManager().findFragmentById(R.id.root) != null)
			transaction.addToBackStack(null);
		// Allows the commit after the state is saved, for example from a result callback, at the
		// cost of that change not being restored.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void replaceFragmentNoBackstack(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commitAllowingStateLoss();
	}

	@Override
	public void addFragment(Fragment fragment) {
		// Adds over the current screen, which stays underneath; back removes only the added one.
		getSupportFragmentManager().beginTransaction().add(R.id.root, fragment).addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	public void hideMenu() {
		leftMenuView.setVisibility(View.GONE);
		rightMenuView.setVisibility(View.GONE);
	}

	@Override
	public void onShowRightMenu() {
		leftMenuView.setVisibility(View.GONE);
		rightMenuView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSetData(int spotId, int mode) {
		// rightMenu is set in onCreate on both paths, so these delegating calls assume onCreate
		// has run.
		rightMenu.setData(spotId, mode);
	}

	@Override
	public void onSetData(Spot spot) {
		rightMenu.setData(spot);
	}

	@Override
	public void onClearSpot() {
		rightMenu.clearSpot();
	}

	/**
	 * Mode 0: a screen without the spot menu.
	 */
	@Override
	public void onSetMode(int mode) {
		// Other modes leave the pane's visibility as it is; only onShowRightMenu opens it.
		if (mode == 0)
			rightMenuView.setVisibility(View.GONE);
	}

	@Override
	public void onUpdateTop() {
		if (slidingMenu != null)
			slidingMenu.updateTop();
	}

	@Override
	public void onShowDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
		if (fragment instanceof UniversalMapFragment)
			((UniversalMapFragment) fragment).showSaveMapDialog(true);
	}

	@Override
	public void onChoiceMade() {
		slidingMenu.getAdapter().doClick(null, true);
	}

	@Override
	public boolean onSearchRequested() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
		if (fragment instanceof ISearchable) {
			((ISearchable) fragment).onSearchRequested();
			// Returns true so that the system search does not start as well.
			return true;
		}
		return super.onSearchRequested();
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever menu pane is open. Only with both panes closed does it pop a
		// screen or leave the activity.
		if (leftMenuView.getVisibility() == View.VISIBLE || rightMenuView.getVisibility() == View.VISIBLE)
			hideMenu();
		else
			super.onBackPressed();
	}

	/**
	 * The screens start some activities through this activity (ringtone 1000, map 333, 444, 555,
	 * 1337); their results go on to the screen in R.id.root.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A request made by a fragment comes back with that fragment's index in the upper 16 bits,
		// and FragmentActivity has already routed it. Only plain codes such as 333 or 1000 are
		// passed on to the root screen.
		if ((requestCode & 0xffff0000) != 0)
			return; // a fragment's own request, already handed on
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}
}

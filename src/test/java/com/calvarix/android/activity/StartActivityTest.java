/*
 * Starts StartActivity under Robolectric and checks what it restores from preferences: the
 * content-area screen stored under currentSelectedMenuItem, and the primary_activity value. The
 * first test waits for the favourites list to fill, checks both side menus and the title, and then
 * writes a screenshot. It then restarts the activity with stored menu ids that open no screen, and
 * expects favourites again with no activity started and no dialog shown. The second test shows
 * that an unrecognised primary activity is replaced at start while a recognised one is kept.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.fragment.FavoriteListFragment;
import com.calvarix.android.fragment.SlidingMenuFragment;
import com.calvarix.android.fragment.SlidingRightMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends AppTestSupport {

	/** The start as the README's start command runs it: both menus, the stored screen (favourites by default); it writes target/start.png. */
	@Test
	public void startShowsMenusAndStoredScreen() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		// The fragment and its adapter fill asynchronously, so both conditions are polled
		// together.
		assertTrue(AppTestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof FavoriteListFragment
				&& ((RecyclerView) activity.findViewById(R.id.favoriteList)).getAdapter().getItemCount() > 0));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.left_menu) instanceof SlidingMenuFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_menu) instanceof SlidingRightMenuFragment);
		// The left menu list must hold more than ten rows.
		assertTrue(((ListView) activity.findViewById(R.id.menuList)).getAdapter().getCount() > 10);
		assertEquals(activity.getString(R.string.favorites), ((TextView) activity.findViewById(R.id.title)).getText().toString());

		// Taken after the waits, so the image shows the loaded list.
		AppTestSupport.screenshot(activity.getWindow().getDecorView(), "start");

		// Remembered rows that open no screen in the content area (signed out, Alerts asks to sign in): the favourites, nothing else.
		for (int id : new int[] { SideMenuItem.UPGRADE_ID, SideMenuItem.ACTIVE_ALERT_ID }) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("currentSelectedMenuItem", id).commit();
			// A fresh activity for each stored id, so every start reads the preference that was
			// just committed.
			StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
			assertTrue(AppTestSupport.idleUntil(() -> again.getSupportFragmentManager().findFragmentById(R.id.root) instanceof FavoriteListFragment));
			// No started activity and, below, no alert dialog: the stored id is ignored rather
			// than acted on.
			assertNull(shadowOf(again).getNextStartedActivity());
			assertNull(ShadowAlertDialog.getLatestDialog());
		}
	}

	@Test
	public void startReplacesUnknownPrimaryActivityAndKeepsKnownOne() {
		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("primary_activity", "Fish").commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		// The unrecognised "Fish" has been overwritten with "Sail" during setup.
		assertEquals("Sail", PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", null));

		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("primary_activity", "kite").commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		// "kite" is left unchanged, so a recognised value is kept exactly as stored.
		assertEquals("kite", PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", null));
	}
}

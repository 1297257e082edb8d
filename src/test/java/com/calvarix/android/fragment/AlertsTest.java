/*
 * Drives the alerts screen of StartActivity and AlertSetupActivity with a signed-in user. save
 * runs one setup screen until it finishes, and openRow taps the first alert row and returns the
 * setup intent it started. The test chains these through create, list, edit, disable and delete,
 * and reloads the lists with a pause and resume after each change on the server. The three lists
 * hold active, inactive and disabled alerts, and each list shows a spot-name row above that spot's
 * alerts.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.UrlBuilder;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The alerts screen and alert setup, signed in, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTestSupport {

	/** Fills the setup screen's minimum and taps the button; the screen ends when the server has answered. */
	private static void save(Intent intent, String min, int button) {
		AlertSetupActivity setup = Robolectric.buildActivity(AlertSetupActivity.class, intent).setup().get();
		// The form is filled only after the save button becomes enabled, which marks the setup
		// screen as loaded.
		assertTrue(AppTestSupport.idleUntil(() -> setup.findViewById(R.id.alertSave).isEnabled()));
		((EditText) setup.findViewById(R.id.alertMin)).setText(min);
		// R.id.alertEnabled toggles the switch and then presses save, alertDelete presses delete,
		// and any other value presses save.
		if (button == R.id.alertEnabled)
			setup.findViewById(R.id.alertEnabled).performClick();
		setup.findViewById(button == R.id.alertDelete ? button : R.id.alertSave).performClick();
		assertTrue(AppTestSupport.idleUntil(setup::isFinishing));
	}

	/** Taps the first alert row of a list and returns the setup screen it starts. */
	private static Intent openRow(StartActivity activity, ListView list) {
		// Position 1 is used because position 0 is the spot-name row; the row view is built from
		// the adapter so the click works whether or not the row has been laid out.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertSetupActivity.class.getName(), edit.getComponent().getClassName());
		return edit;
	}

	@Test
	public void alertsLoadSwitchTabsAndARowOpensSetupWhichSaves() throws Exception {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity activity = controller.get();
		// Uses SideMenusTest.signIn, which takes the activity as its argument.
		SideMenusTest.signIn(activity);

		// A new alert for a spot, as the spot menu's star opens the setup.
		Intent add = new Intent(activity, AlertSetupActivity.class).putExtra("_id", 1001).putExtra("alertStationName", "Crissy Field");
		save(add, "0", R.id.alertSave);

		((SlidingMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_menu)).getAdapter()
				.doClick(new SideMenuItem().setId(SideMenuItem.ACTIVE_ALERT_ID), false);
		// The lists are looked up inside the poll because their views exist only once the alerts
		// screen has been inflated.
		ListView[] lists = new ListView[3];
		assertTrue(AppTestSupport.idleUntil(() -> {
			lists[0] = (ListView) activity.findViewById(R.id.alertList);
			lists[1] = (ListView) activity.findViewById(R.id.inactive_alertList);
			lists[2] = (ListView) activity.findViewById(R.id.disabled_alertList);
			return lists[0] != null && lists[0].getAdapter() != null
					&& lists[0].getCount() + lists[1].getCount() + lists[2].getCount() > 0;
		}));
		// Any wind reaches a minimum of 0: the alert is active.
		ListView list = lists[0];
		// Row 0 holds the spot name and row 1 the alert itself.
		assertEquals("Crissy Field", list.getItemAtPosition(0));
		assertEquals(0, ((Alert) list.getItemAtPosition(1)).getWindMin());
		// Inside the scrolling page each list is as tall as its rows, from the first load on.
		assertEquals(list.getCount(), list.getChildCount());
		assertEquals(list.getChildAt(list.getChildCount() - 1).getBottom(), list.getHeight());
		// The sent-alerts line must match the string resource formatted with 1 and 10.
		assertEquals(activity.getString(R.string.sent_alerts, 1, 10), ((TextView) activity.findViewById(R.id.sentAlerts)).getText().toString());

		TabLayout tabs = (TabLayout) activity.findViewById(R.id.toggle_layout);
		// Tab 1 fills the same list with Spot rows instead.
		tabs.getTabAt(1).select();
		assertEquals("Crissy Field", ((Spot) list.getItemAtPosition(0)).getName());
		tabs.getTabAt(0).select();

		Intent edit = openRow(activity, list);
		assertEquals(1001, edit.getIntExtra("_id", 0));
		save(edit, "99", R.id.alertSave);

		// Back on the alerts screen, the lists are loaded again: no wind reaches 99, the alert is inactive.
		controller.pause().resume();
		// The alert has moved: the inactive list now holds a spot row and the alert (count 2), and
		// the active list is empty.
		assertTrue(AppTestSupport.idleUntil(() -> lists[1].getCount() == 2 && lists[0].getCount() == 0
				&& ((Alert) lists[1].getItemAtPosition(1)).getWindMin() == 99));

		// Switched off, it is listed with the disabled alerts; deleted, none is left.
		save(openRow(activity, lists[1]), "99", R.id.alertEnabled);
		controller.pause().resume();
		assertTrue(AppTestSupport.idleUntil(() -> lists[2].getCount() == 2 && lists[0].getCount() + lists[1].getCount() == 0));
		save(openRow(activity, lists[2]), "99", R.id.alertDelete);
		controller.pause().resume();
		assertTrue(AppTestSupport.idleUntil(() -> lists[2].getCount() == 0 && activity.findViewById(R.id.noActiveAlertsText).getVisibility() == android.view.View.VISIBLE));

		// Alerts on spots 2001 and 200: both listed, the ids compared whole.
		save(new Intent(activity, AlertSetupActivity.class).putExtra("_id", 2001).putExtra("alertStationName", "Hood River Event Site"), "0", R.id.alertSave);
		// Spot 200 shares its leading digits with 2001, so matching ids by prefix would mix the
		// two up.
		save(new Intent(activity, AlertSetupActivity.class).putExtra("_id", 200).putExtra("alertStationName", "Bolonia"), "0", R.id.alertSave);
		controller.pause().resume();
		// Two spots, each with a name row and one alert, make four rows.
		assertTrue(AppTestSupport.idleUntil(() -> lists[0].getCount() == 4));

		// One renamed on the server is no longer listed under its spot's name: that spot's row in
		// the observe tab opens nothing, the other's opens its setup.
		new java.net.URL(new UrlBuilder(activity, "/wxengine/rest/alert/updateAlert").addParameter("name", "Home")
				.addParameter("alert_id", ((Alert) lists[0].getItemAtPosition(1)).getAlertId()).toString()).openStream().close();
		controller.pause().resume();
		// Only the other spot's name row and alert remain listed under spot names.
		assertTrue(AppTestSupport.idleUntil(() -> lists[0].getCount() == 2));
		tabs.getTabAt(1).select();
		// Clicks both rows in the observe tab; only one of them should start setup.
		for (int i = 0; i < 2; i++)
			lists[0].performItemClick(lists[0].getAdapter().getView(i, null, lists[0]), i, i);
		assertEquals(AlertSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The second click started nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}

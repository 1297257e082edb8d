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
import com.calvarix.stubs.server.ApiServer;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The alerts screen and alert setup, signed in, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = AppTestSupport.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Fills the setup screen's minimum and saves; the screen ends when the server has answered. */
	private static void save(Intent intent, String min) {
		AlertSetupActivity setup = Robolectric.buildActivity(AlertSetupActivity.class, intent).setup().get();
		assertTrue(AppTestSupport.idleUntil(() -> setup.findViewById(R.id.alertSave).isEnabled()));
		((EditText) setup.findViewById(R.id.alertMin)).setText(min);
		setup.findViewById(R.id.alertSave).performClick();
		assertTrue(AppTestSupport.idleUntil(setup::isFinishing));
	}

	@Test
	public void alertsLoadSwitchTabsAndARowOpensSetupWhichSaves() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity activity = controller.get();
		SideMenusTest.signIn(activity);

		// A new alert for a spot, as the spot menu's star opens the setup.
		Intent add = new Intent(activity, AlertSetupActivity.class).putExtra("_id", 1001).putExtra("alertStationName", "Crissy Field");
		save(add, "12");

		((SlidingMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_menu)).getAdapter()
				.doClick(new SideMenuItem().setId(SideMenuItem.ACTIVE_ALERT_ID), false);
		ListView[] lists = new ListView[3];
		assertTrue(AppTestSupport.idleUntil(() -> {
			lists[0] = (ListView) activity.findViewById(R.id.alertList);
			lists[1] = (ListView) activity.findViewById(R.id.inactive_alertList);
			lists[2] = (ListView) activity.findViewById(R.id.disabled_alertList);
			return lists[0] != null && lists[0].getAdapter() != null
					&& lists[0].getCount() + lists[1].getCount() + lists[2].getCount() > 0;
		}));
		ListView list = lists[0].getCount() > 0 ? lists[0] : lists[1];
		assertEquals("Crissy Field", list.getItemAtPosition(0));
		assertEquals(12, ((Alert) list.getItemAtPosition(1)).getWindMin());
		// Inside the scrolling page each list is as tall as its rows, from the first load on.
		assertEquals(list.getCount(), list.getChildCount());
		assertEquals(activity.getString(R.string.sent_alerts, list == lists[0] ? 1 : 0, 10), ((TextView) activity.findViewById(R.id.sentAlerts)).getText().toString());

		TabLayout tabs = (TabLayout) activity.findViewById(R.id.toggle_layout);
		tabs.getTabAt(1).select();
		assertEquals("Crissy Field", ((Spot) list.getItemAtPosition(0)).getName());
		tabs.getTabAt(0).select();

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertSetupActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1001, edit.getIntExtra("_id", 0));
		save(edit, "14");

		// Back on the alerts screen, the lists are loaded again (a higher minimum may move the alert to another list).
		controller.pause().resume();
		assertTrue(AppTestSupport.idleUntil(() -> {
			for (ListView l : lists)
				if (l.getCount() > 1 && l.getItemAtPosition(1) instanceof Alert && ((Alert) l.getItemAtPosition(1)).getWindMin() == 14)
					return true;
			return false;
		}));
	}
}

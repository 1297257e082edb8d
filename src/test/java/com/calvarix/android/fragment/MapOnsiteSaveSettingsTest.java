/*
 * Drives the map's settings, onsite reporting, saved maps and auto refresh, with other activities
 * run for a result around the map. openMap starts StartActivity lazily, so a test can store a
 * camera with startAt or sign in before the app starts. runForResult takes the intent the map
 * started, builds that activity from a parcelled copy, lets a test step act on it, and returns its
 * result while the host is paused and stopped, then restarted and resumed as on a device.
 * showsReport finds an onsite report marker by its narrative title.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.MapSettingsActivity;
import com.calvarix.android.activity.OnsiteReportActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.AutoUpdateService;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.request.RequestManager;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapOnsiteSaveSettingsTest extends AppTestSupport {

	/**
	 * Kept so runForResult can move the host through its lifecycle around the activity started for
	 * a result.
	 */
	private ActivityController<StartActivity> controller;
	private StartActivity activity;

	/** Starts the app and taps the left menu's row with the given id; waits for the map to be set up. */
	private void openMap(int menuId) {
		// Starting lazily lets tests store preferences or sign in before the activity reads them.
		if (controller == null)
			start();
		tapMenuRow(activity, menuId);
		assertTrue(idleUntil(() -> map(activity) != null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // setupMapDelayed(1000)
	}

	private void start() {
		controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
	}

	/** Runs the activity the map started for a result, lets the step act on it, and hands its result back as the host would. */
	private void runForResult(Class<? extends Activity> type, java.util.function.Consumer<Activity> step) {
		// getNextStartedActivityForResult consumes the intent, so each call handles the next
		// activity the map started, and it must be of the given type.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// The host is paused and stopped as when another screen covers it, so the fragment sees
		// the same lifecycle order as on a device.
		controller.pause().stop();
		Activity screen = Robolectric.buildActivity(type, parcelled(started.intent)).setup().get();
		step.accept(screen);
		// The step must make the screen finish, otherwise the poll times out and the test fails.
		assertTrue(idleUntil(screen::isFinishing));
		// The result intent is also parcelled, so the map gets copies of its extras, not the
		// child's objects.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
		controller.restart().resume();
	}

	/** The intent as another activity gets it on a device: written to a parcel and read back, so its extras are copies. */
	private static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel is rewound to its start before the copy is read from it.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/**
	 * An onsite report marker is one with a snippet, and its title is the report's narrative.
	 */
	private boolean showsReport(String narrative) {
		for (Marker marker : map(activity).getMarkers())
			if (marker.getSnippet() != null && narrative.equals(marker.getTitle()))
				return true;
		return false;
	}

	/** Report onsite from the map settings: the report screen opens at my location, the report is stored and posted, and the map shows it in the onsite mode. */
	@Test
	public void onsiteReportIsAddedAndShown() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The granted permission and this fix let the report screen open at the device location.
		setGpsFix(44.0, -30.0);
		openMap(SideMenuItem.OBSERVATION_ID);

		activity.findViewById(R.id.btnSettings).performClick();
		runForResult(MapSettingsActivity.class, screen -> screen.findViewById(R.id.btnReportOnsite).performClick());
		runForResult(OnsiteReportActivity.class, screen -> {
			((EditText) screen.findViewById(R.id.reportNarrative)).setText("Gusty at the pier");
			screen.findViewById(R.id.btnSendReport).performClick();
		});

		// After the report is sent, the map switches to mode 1, the onsite mode.
		assertTrue(idleUntil(() -> UniversalMapFragment.getMode() == 1 && map(activity) != null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The stored narrative gains a trailing period, so the typed "Gusty at the pier" is
		// matched as "Gusty at the pier.".
		assertTrue(idleUntil(() -> showsReport("Gusty at the pier.")));
	}

	/** Without a location fix the report screen does not open; the map says why. */
	@Test
	public void onsiteReportWithoutLocationOnlyTellsSo() {
		// Permission is granted but no fix is set, so the location cannot be determined.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openMap(SideMenuItem.OBSERVATION_ID);
		activity.findViewById(R.id.btnSettings).performClick();
		runForResult(MapSettingsActivity.class, screen -> screen.findViewById(R.id.btnReportOnsite).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.unnable_determine_location), ShadowToast.getTextOfLatestToast());
		// No activity was started for a result, so the report screen never opened.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	/** Settings applied unchanged leave the map as it is: leaving it asks nothing. */
	@Test
	public void unchangedSettingsAskNothingOnLeaving() {
		openMap(SideMenuItem.OBSERVATION_ID);
		activity.findViewById(R.id.btnSettings).performClick();
		runForResult(MapSettingsActivity.class, screen -> screen.findViewById(R.id.btnApply).performClick());
		tapMenuRow(activity, SideMenuItem.FORECAST_ID);
		// A null latest dialog means no save prompt appeared on leaving.
		assertEquals(null, ShadowAlertDialog.getLatestDialog());
		assertTrue(idleUntil(() -> UniversalMapFragment.getMode() == 2));
	}

	/** In forecast mode the settings list the area's models; the one chosen gives the map its steps and image. */
	@Test
	public void forecastModelIsChosenInTheSettings() {
		openMap(SideMenuItem.FORECAST_ID);
		assertTrue(idleUntil(() -> !map(activity).getGroundOverlays().isEmpty()));
		activity.findViewById(R.id.btnSettings).performClick();
		runForResult(MapSettingsActivity.class, screen -> {
			android.widget.Spinner models = screen.findViewById(R.id.spForecastModel);
			// The spinner's item 1 must be the regional model, which is then chosen.
			assertEquals("North America 12 km", models.getItemAtPosition(1));
			models.setSelection(1);
			screen.findViewById(R.id.btnApply).performClick();
		});
		// The chosen model's name appears in upper case in the model timestamp label.
		assertTrue(idleUntil(() -> ((android.widget.TextView) activity.findViewById(R.id.model_timestamp)).getText().toString().contains("NORTH AMERICA 12 KM")));
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID); // leaving the changed map: not saved
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	private void startAt(double lat, double lon, float zoom) {
		// commit stores the camera before start builds the activity that reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("last_lat", (float) lat).putFloat("last_lon", (float) lon).putFloat("last_zoom", zoom).commit();
	}

	/**
	 * Signs in before the app starts: a guest token fetched meanwhile (getUser fetches one while no
	 * user is stored) would replace the member's. The manager is asked for with this test's
	 * application each time, since work left over from an earlier test may hand it that test's.
	 */
	/** The legend shows; settings applied in MapSettingsActivity reach the rebuilt map; leaving the changed map offers to save it, and Save stores it for the profile. */
	@Test
	public void settingsApplyAndTheChangedMapIsSaved() {
		// Signing in comes before openMap, so the app starts with the member already stored.
		signIn();
		startAt(37.8, -122.4, 9);
		openMap(SideMenuItem.OBSERVATION_ID);
		View legend = activity.findViewById(R.id.rl_legend);
		assertEquals(View.VISIBLE, legend.getVisibility());
		// The legend pager must have at least one page while the legend is shown.
		assertTrue(((ViewPager) activity.findViewById(R.id.pager_legend)).getAdapter().getCount() > 0);

		activity.findViewById(R.id.btnSettings).performClick();
		runForResult(MapSettingsActivity.class, screen -> {
			((CheckBox) screen.findViewById(R.id.cbOnsiteReports)).setChecked(true);
			((CheckBox) screen.findViewById(R.id.cbLegend)).setChecked(false);
			screen.findViewById(R.id.btnApply).performClick();
		});
		// One second of clock lets the rebuilt map finish its delayed setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(idleUntil(() -> showsReport("Steady westerly at the beach. Fog clearing")));
		// The unchecked legend box hides the legend after Apply.
		assertEquals(View.GONE, activity.findViewById(R.id.rl_legend).getVisibility());

		tapMenuRow(activity, SideMenuItem.FORECAST_ID);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The saved-map counter is kept per profile, under "map_count" followed by the active
		// profile id.
		String key = "map_count" + RequestManager.getInstance(RuntimeEnvironment.getApplication()).getUser().getActiveProfileId();
		// The suggested name is the Map string and the count, which is still 0 before this save.
		assertEquals(activity.getString(R.string.Map) + " 0", ((EditText) dialog.findViewById(R.id.save_map_txt)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Save raises the profile's counter from 0 to 1.
		assertTrue(idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, 0) == 1));
		assertEquals(activity.getString(R.string.added_to_favorite), ShadowToast.getTextOfLatestToast());
		// After saving, the menu tap goes on to open the forecast map, mode 2.
		assertTrue(idleUntil(() -> UniversalMapFragment.getMode() == 2 && activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof UniversalMapFragment));
	}

	/** A map saved for the profile shows in the saved maps of the favourites (the first screen); a tap opens it at its camera with its layers. */
	@Test
	public void savedMapOpensAtItsPlaceWithItsLayers() {
		signIn();
		// read from this test's application: RequestManager keeps the last context it was handed
		com.calvarix.android.data.User user = RequestManager.getInstance(RuntimeEnvironment.getApplication()).getUser();
		java.util.HashMap<String, String> params = new java.util.HashMap<>();
		params.put("profile_id", user.getActiveProfileId() + "");
		params.put("container_type_id", "Map");
		params.put("name", "Maui");
		// The options give the camera, a satellite background, the observation mode, and an onsite
		// overlay reaching back 4320 minutes, which is three days.
		params.put("options", "{\"lat\":20.9,\"lon\":-156.43,\"zoom\":10,\"mapBackground\":\"satellite\",\"mapMode\":\"obs\","
				+ "\"overlays\":{\"onsite-reports\":{\"time_start_offset_minutes\":4320}}}");
		// A one-element array lets the handler pass the save result to the poll below.
		boolean[] saved = new boolean[1];
		com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(RuntimeEnvironment.getApplication(), com.calvarix.android.WFConfig.apiKey, user.getToken(),
				new android.os.Handler(Looper.getMainLooper()) {
					public void handleMessage(Message msg) {
						saved[0] = (Boolean) msg.obj;
					}
				}, params);
		assertTrue(idleUntil(() -> saved[0]));

		// The activity starts only after the save, so its first screen lists the saved map.
		start();
		assertTrue(idleUntil(() -> activity.findViewById(R.id.savedMaps) != null && ((ListView) activity.findViewById(R.id.savedMaps)).getCount() == 1));
		ListView maps = activity.findViewById(R.id.savedMaps);
		// The row is built from the adapter so it can be clicked directly.
		View row = maps.getAdapter().getView(0, null, maps);
		assertEquals("Maui", ((android.widget.TextView) row.findViewById(R.id.title)).getText().toString());
		row.performClick();
		assertTrue(idleUntil(() -> map(activity) != null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The camera opens at the saved latitude, to within 0.001.
		assertEquals(20.9, map(activity).getCameraPosition().target.latitude, 0.001);
		assertTrue(idleUntil(() -> showsReport("Trades filled in after noon. Chop outside the reef")));
	}

	/** AutoUpdateService's message reloads the map: a report posted meanwhile shows without a move. */
	@Test
	public void autoRefreshReloads() {
		startAt(20.9, -156.43, 10);
		openMap(SideMenuItem.ONSITE_REPORT_ID);
		// The onsite map shows the report already on the server before any new report is posted.
		assertTrue(idleUntil(() -> showsReport("Trades filled in after noon. Chop outside the reef")));
		Intent service;
		// Started services are taken in order until AutoUpdateService's intent, whose messenger
		// extra reaches the map.
		do
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!AutoUpdateService.class.getName().equals(service.getComponent().getClassName()));

		boolean[] posted = new boolean[1];
		// The report is posted through the app's RequestManager at a point near the camera, with
		// the current local time and the default zone id.
		RequestManager.getInstance(activity).postOnsiteReport(new OnsiteReportData().setNarrative("Late gust").setLatitude(20.9).setLongitude(-156.28)
				.setTimestamp(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()))
				.setTimezone(java.util.TimeZone.getDefault().getID()), success -> posted[0] = success);
		assertTrue(idleUntil(() -> posted[0]));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A second after the post the new report is still absent, because nothing has reloaded the
		// map yet.
		assertFalse(showsReport("Late gust."));

		// The message goes through the messenger the map handed to AutoUpdateService, as the
		// service itself would send it.
		Message tick = Message.obtain();
		tick.arg1 = -1;
		try {
			((Messenger) service.getParcelableExtra(AutoUpdateService.EXTRA_MESSENGER)).send(tick);
		} catch (android.os.RemoteException e) {
			// A RemoteException is rethrown as an AssertionError so the test fails at once.
			throw new AssertionError(e);
		}
		// The reload brings in the new report without the camera moving.
		assertTrue(idleUntil(() -> showsReport("Late gust.")));
	}
}

/*
 * Drives SpotDetailActivity under Robolectric, opening it from a parcelled Spot, a spot id, a
 * notification id or a bare map position, and checks the report tabs, refresh, favourite and alert
 * buttons. Every test builds the activity through open, which sets the intent's class, and then
 * polls AppTestSupport.idleUntil until the asynchronous requests have landed. startGuestSession
 * runs before each test so that every request carries a token. Some tests later call signIn to
 * switch to a member session, and the favourite and alert buttons behave differently depending on
 * which session is active.
 */
package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.CompleteReportFragment;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The spot detail screen against the replacement server: its starts, report tabs, refresh, favourite and alert buttons. */
@RunWith(RobolectricTestRunner.class)
public class SpotDetailTest extends AppTestSupport {

	/**
	 * Application context used by the helpers; it is set again before every test.
	 */
	private Application app;

	@Before
	public void startGuestSession() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The guest token fetch must succeed, or later requests would fail for lack of credentials
		// instead of for the behaviour under test.
		assertTrue(RequestManager.getInstance(app).getWfToken());
	}

	/**
	 * Builds a minimal Spot of type 1; callers can override the type, as the position case does
	 * with -1.
	 */
	private static Spot spot(int id, String name, boolean favorite) {
		Spot spot = new Spot();
		spot.setSpotId(id);
		spot.setName(name);
		spot.setType(1);
		spot.setFavorite(favorite);
		return spot;
	}

	private SpotDetailActivity open(Intent intent) {
		// setup() runs create, start and resume, so the views exist and the first load has begun
		// when this returns.
		return Robolectric.buildActivity(SpotDetailActivity.class, intent.setClass(app, SpotDetailActivity.class)).setup().get();
	}

	private static String title(SpotDetailActivity activity) {
		return ((TextView) activity.findViewById(R.id.activity_title)).getText().toString();
	}

	/**
	 * Returns the resource id the favourite drawable was created from, so tests can compare it
	 * with R.drawable constants.
	 */
	private static int icon(SpotDetailActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.favourite)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensByParcelShowsReportTabsAndRefreshes() {
		SpotDetailActivity activity = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1001, "Crissy Field", false)));
		assertEquals("Crissy Field", title(activity));
		// Tabs appear only after the report has loaded, so the test polls for them.
		assertTrue(AppTestSupport.idleUntil(() -> activity.tabs.getTabCount() > 0));
		// The options list starts with an empty entry before the section ids, making seven
		// entries, which matches the seven tabs waited for after refresh.
		assertEquals("[, forecast-table, marine-forecast, tides, wind-archives, wind-stats, station-info]", activity.options.toString());
		// Tab 2 corresponds to marine-forecast and carries the NWS string as its label.
		assertEquals(activity.getString(R.string.NWS), activity.tabs.getTabAt(2).getText().toString());

		CompleteReportFragment fragment = (CompleteReportFragment) activity.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder);
		WebView web = (WebView) fragment.getView();
		// The report HTML goes in through loadDataWithBaseURL, and its body must contain the
		// station-info section.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id=\"station-info\""));
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// Robolectric does not call onPageFinished by itself, so the test calls it with the loaded
		// base URL; only after that does the spinner disappear.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(View.GONE, activity.findViewById(R.id.CompleteReportSpinningWheel).getVisibility());

		activity.tabs.getTabAt(3).select();
		// Selecting tab 3 (tides) scrolls the already loaded page to the element with that id
		// instead of loading it again.
		assertEquals("document.getElementById('tides').scrollIntoView();", shadowOf(web).getLastEvaluatedJavascript());

		activity.findViewById(R.id.refresh).performClick();
		// Refresh removes the tabs at once; all seven come back only after the fragment reports
		// that its page has loaded.
		assertEquals(0, activity.tabs.getTabCount());
		assertTrue(AppTestSupport.idleUntil(() -> fragment.webviewIsLoaded && activity.tabs.getTabCount() == 7));
	}

	@Test
	public void opensByIdNotificationIdOrPositionAndClosesOnUnknownId() {
		SpotDetailActivity byId = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1002));
		// Opening by id has to fetch the spot first, so both the title and the report fragment
		// arrive asynchronously.
		assertTrue(AppTestSupport.idleUntil(() -> "Coyote Point".equals(title(byId))
				&& byId.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder) instanceof CompleteReportFragment));

		// When both extras are present the notification's spot id takes precedence: the title is
		// that of spot 2001, not 1002.
		SpotDetailActivity byNotification = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 1002).putExtra("NOTIFICATION_SPOT_ID", 2001));
		assertTrue(AppTestSupport.idleUntil(() -> "Hood River Event Site".equals(title(byNotification))));

		// A spot with id -1 and type -1 stands for a map position, and its name is the formatted
		// coordinates.
		Spot point = spot(-1, "(20.9000,-156.4300)", false);
		point.setType(-1);
		point.setLatitude(20.9);
		point.setLongitude(-156.43);
		SpotDetailActivity byPosition = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, point));
		assertTrue(AppTestSupport.idleUntil(() -> byPosition.options.contains("tides")));
		WebView web = (WebView) byPosition.getSupportFragmentManager().findFragmentById(R.id.completeReportFragmentHolder).getView();
		// The position's latitude and longitude reach the report's base URL as lat and lon query
		// parameters.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl.contains("lat=20.9&lon=-156.43"));

		SpotDetailActivity unknown = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE_ID, 9999));
		// An id the server does not recognise makes the activity finish.
		assertTrue(AppTestSupport.idleUntil(unknown::isFinishing));
	}

	@Test
	public void favouriteAddsOnceAndShowsState() {
		SpotDetailActivity activity = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1003, "Berkeley Marina", false)));
		// After two taps the spot is still a favourite: the second tap neither removes it nor adds
		// a duplicate, so exactly one local favourite is stored.
		activity.findViewById(R.id.favourite).performClick();
		activity.findViewById(R.id.favourite).performClick();
		assertEquals(R.drawable.remove_favorite, icon(activity));
		assertEquals(1, RequestManager.getInstance(app).getLocalFavorites().size());

		// A spot that is already flagged as favourite shows the remove icon as soon as the screen
		// opens.
		assertEquals(R.drawable.remove_favorite, icon(open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1001, "Crissy Field", true)))));

		// Once signed in, a favourite goes to the profile on the server instead of local storage.
		signIn();
		open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1004, "Alameda South Shore", false))).findViewById(R.id.favourite).performClick();
		// the add goes out on its own thread: ask again until the profile holds it
		final List<Integer> ids = new ArrayList<>();
		// Prevents a second getFavorites call while one is still pending; both callbacks clear the
		// flag, so the next poll sends a fresh request.
		final boolean[] pending = {false};
		AppTestSupport.idleUntil(() -> {
			if (!pending[0] && !ids.contains(1004)) {
				pending[0] = true;
				RequestManager.getInstance(app).getFavorites(new SpotSetRequest.IOnSpotSetRequestListener() {
					public void onSpotsLoaded(List<Spot> spots) { ids.clear(); for (Spot s : spots) ids.add(s.getSpotId()); pending[0] = false; }
					public void onSpotLoadFailed() { pending[0] = false; }
					public void onInfoLoaded(double[] info) { }
					public void onSpotMarkerLoaded(Spot s) { }
				});
			}
			return ids.contains(1004);
		});
		// The id list is used as the failure message, so a failed assertion shows what the server
		// held.
		assertTrue(ids.toString(), ids.contains(1004));
	}

	@Test
	public void alertAsksToSignInOrOpensAlertSetup() {
		// While signed out, the alert button shows a membership dialog instead of opening setup.
		SpotDetailActivity signedOut = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1001, "Crissy Field", false)));
		signedOut.findViewById(R.id.alert).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.MembershipRequired), shadowOf(dialog).getTitle().toString());

		signIn();
		SpotDetailActivity activity = open(new Intent().putExtra(SpotDetailActivity.KEY_SPOT_BUNDLE, spot(1001, "Crissy Field", false)));
		activity.findViewById(R.id.alert).performClick();
		final Intent[] started = new Intent[1];
		// The start only happens after an alerts request completes, so the test polls until an
		// intent appears and keeps it in the array for the checks that follow.
		assertTrue(AppTestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
		assertEquals(AlertSetupActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(1001, started[0].getIntExtra("_id", 0));
		assertEquals("Crissy Field", started[0].getStringExtra("alertStationName"));
		// Spot 1001 has no alert yet, so setup opens as a new alert without an alertId.
		assertFalse(started[0].hasExtra("alertId"));

		com.calvarix.android.data.Alert alert = new com.calvarix.android.data.Alert();
		alert.setSpotId(1001);
		alert.setWindMin(14);
		alert.setDays(new ArrayList<>(java.util.Arrays.asList(6, 7)));
		final boolean[] added = new boolean[1];
		// Adds an alert for 1001 directly; any message to the handler counts as completion.
		RequestManager.getInstance(app).addAlert(alert, new android.os.Handler() {
			public void handleMessage(android.os.Message msg) { added[0] = true; }
		});
		assertTrue(AppTestSupport.idleUntil(() -> added[0]));
		activity.findViewById(R.id.alert).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
		// This time the button finds the existing alert and passes its id, minimum wind and days
		// for editing.
		assertTrue(started[0].getIntExtra("alertId", 0) > 0);
		assertEquals(14, started[0].getIntExtra("alertMinThreshold", 0));
		assertEquals(java.util.Arrays.asList(6, 7), started[0].getIntegerArrayListExtra("alertDays"));

		// With the server out of reach the alerts request fails, and the progress dialog goes.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", "http://localhost:1").commit();
		activity.findViewById(R.id.alert).performClick();
		// The progress dialog is already showing right after the tap, before the failing request
		// returns.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppTestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}
}

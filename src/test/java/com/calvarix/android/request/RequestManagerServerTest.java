/*
 * Drives RequestManager against the test server under Robolectric. Each test starts from a guest
 * token, begins an asynchronous call, then waits in await. await keeps draining the main looper so
 * that results posted there reach the listener, handler or static list the assertions read.
 */
package com.calvarix.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.AllAlertsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RequestManager's spot set and alert requests against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerServerTest extends AppTestSupport {
	private Application app;
	private RequestManager rm;

	/**
	 * Runs before every test, so each one starts from a fresh guest token. The assertion fails the
	 * setup if getWfToken returns false.
	 */
	@Before
	public void startGuestSession() throws Exception {
		app = RuntimeEnvironment.getApplication();
		rm = RequestManager.getInstance(app);
		assertTrue(rm.getWfToken());
	}

	/**
	 * Checks the condition first. Each round then fails once 10 seconds have passed, idles the
	 * main looper so queued callbacks run, and sleeps 20 ms before checking again.
	 */
	private static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void spotNotStoredIsFetchedIntoTheProviderAndHandedBack() throws Exception {
		final List<Spot> loaded = new ArrayList<>();
		// The spot is not stored yet, so the call returns null at once and hands the fetched spot
		// to onSpotsLoaded later.
		assertNull(rm.getSpotById(1002, new SpotSetRequest.IOnSpotSetRequestListener() {
			public void onSpotsLoaded(List<Spot> results) { loaded.addAll(results); }
			public void onSpotLoadFailed() { }
			public void onInfoLoaded(double[] info) { }
			public void onSpotMarkerLoaded(Spot s) { }
		}));
		await(() -> !loaded.isEmpty());
		assertEquals("Coyote Point", loaded.get(0).getName());
		assertEquals(1047, loaded.get(0).getProvider());

		// The lookup without a listener must now find the same spot stored, with the fields the
		// listener got.
		Spot stored = rm.getSpotById(1002);
		assertEquals("Coyote Point", stored.getName());
		assertEquals(loaded.get(0).getWindDesc(), stored.getWindDesc());
		assertEquals(37.592, stored.getLatitude(), 1e-9);
		assertEquals(loaded.get(0).getTimestamp(), stored.getTimestamp());
	}

	@Test
	public void expiredTokenIsReplacedByTheTokenCheck() throws Exception {
		app.getSharedPreferences("wfPrefs", 0).edit().putString("token", "expired").commit();
		rm.checkToken(null);
		// getString defaults to "expired", so a removed token does not count as replaced; only a
		// new value ends the wait.
		await(() -> !"expired".equals(app.getSharedPreferences("wfPrefs", 0).getString("token", "expired")));
	}

	@Test
	public void signedInMembersAlertIsAddedAndReadBackIntoTheAlertsList() throws Exception {
		assertFalse(rm.isSignedIn());
		rm.authUser("member@example.com", "secret1", null);
		await(() -> rm.isSignedIn());

		Alert alert = new Alert();
		alert.setSpotId(1001);
		alert.setWindMin(12);
		alert.setTrigger(1);
		alert.setDays(new ArrayList<>(Arrays.asList(1, 3, 5)));
		alert.setFromHour(7);
		alert.setToHour(19);
		alert.setToMinute(30);
		final List<Message> added = new ArrayList<>();
		// Message.obtain copies the message, because Android recycles the one passed to
		// handleMessage once it returns.
		rm.addAlert(alert, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) { added.add(Message.obtain(msg)); }
		});
		await(() -> !added.isEmpty());
		assertEquals(1, added.get(0).what);

		// alertsList is static and outlives earlier tests, so it is emptied first; otherwise the
		// wait below could end on stale alerts.
		AllAlertsFragment.alertsList.clear();
		rm.getAlerts("5");
		await(() -> !AllAlertsFragment.alertsList.isEmpty());
		Alert read = AllAlertsFragment.alertsList.get(0);
		assertEquals(1001, read.getSpotId());
		assertEquals("Crissy Field", read.getAlertName());
		assertEquals(Arrays.asList(1, 3, 5), read.getDays());
		assertEquals(9999, read.getWindMax());
		assertEquals(1, read.getTrigger());
		assertEquals("07:00:00", read.getFromTime());
		assertEquals("19:30:00", read.getToTime());
		assertTrue(read.isEnabled());
	}
}

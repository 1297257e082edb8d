/*
 * Base class for the app's Robolectric tests. Before each test it waits for background threads
 * from earlier tests to leave app code, starts a fresh ApiServer on a free loopback port and
 * stores its base URL under "api_base_url"; after the test it stops the server. Static helpers tap
 * menu rows, set a GPS fix, find the map and save screenshots. Others advance the main looper
 * while waiting on conditions, because results of background requests are delivered there. signIn
 * relies on awaitGuestSession and then idleUntil, in that order.
 */
package com.calvarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.request.RequestManager;
import com.calvarix.stubs.server.ApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the app's tests share: the replacement server on loopback for each test, the left menu and
 * the map, and waiting for the app's background work.
 */
public abstract class AppTestSupport {

	private ApiServer server;

	/** Starts the replacement server on a free loopback port and points the app's API address at it. */
	@Before
	public void startReplacementServer() throws IOException {
		// This runs before the new server starts, so a leftover thread does not touch the new
		// server or statics now being reset.
		awaitEarlierWork();
		// Port 0 gives each test its own server on a free port, so no server state carries over
		// between tests.
		server = ApiServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_base_url", server.getBaseUrl()).commit();
	}

	@After
	public void stopReplacementServer() {
		server.stop();
	}

	/** Taps the left menu's row with this id. */
	public static void tapMenuRow(StartActivity activity, int id) {
		ListView list = activity.findViewById(R.id.menuList);
		SideMenuAdapter adapter = (SideMenuAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// getView builds a fresh row (convertView null) and its button is clicked. Every row with
		// the id is clicked, and no match does nothing.
		for (int i = 0; i < adapter.getCount(); i++)
			if (((SideMenuItem) adapter.getItem(i)).getId() == id)
				adapter.getView(i, null, list).findViewById(R.id.button).performClick();
	}

	/** Gives the device a GPS fix at this place, as its last known location. */
	public static void setGpsFix(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The current time keeps the fix from looking old to code that checks its age.
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** The stand-in map the screen shows, or null before it is ready. */
	public static GoogleMap map(StartActivity activity) {
		GoogleMap[] map = new GoogleMap[1];
		// The result holds only what the callback set before the return, so it is null if
		// getMapAsync has not called back yet.
		SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.MultiFlipperMap);
		if (fragment != null && fragment.getView() != null)
			fragment.getMapAsync(m -> map[0] = m);
		return map[0];
	}

	/**
	 * The app keeps some state in statics (RequestManager's context among them): waits, at most
	 * five seconds, until background work that an earlier test started no longer runs app code.
	 */
	private static void awaitEarlierWork() {
		long end = System.currentTimeMillis() + 5000;
		// After five seconds this stops waiting without failing the test.
		while (System.currentTimeMillis() < end && runsAppCode()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean runsAppCode() {
		// Only other threads count, and a thread counts as soon as any frame belongs to either
		// package.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.calvarix.android.") || frame.getClassName().startsWith("com.braravio."))
						return true;
		return false;
	}

	/**
	 * Waits until the app holds a guest session and the guest token fetches that its start began
	 * have landed, as a person signs in only some time after the start.
	 */
	public static void awaitGuestSession() {
		// The call starts the guest token fetch. The wait is a fixed 500 ms rather than a
		// condition, followed by one idle to deliver what was posted.
		RequestManager.getInstance(RuntimeEnvironment.getApplication()).getWfToken();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in as the replacement server's member through the app's RequestManager. */
	public static RequestManager signIn() {
		awaitGuestSession();
		RequestManager requests = RequestManager.getInstance(RuntimeEnvironment.getApplication());
		// With no handler, success is detected by polling isSignedIn.
		requests.authUser("member@example.com", "secret1", null);
		if (!idleUntil(requests::isSignedIn))
			throw new AssertionError("not signed in");
		return requests;
	}

	/** Runs the main looper (and so the results of background requests) until the condition holds, at most thirty seconds. */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// The looper is idled before the first check, so results already posted count at once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** Writes what the view shows to target/NAME.png (every test runs in NATIVE graphics mode, robolectric.properties). */
	public static void screenshot(View view, String name) throws IOException {
		// At least 1×1, because createBitmap rejects a zero width or height, as for a view not yet
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

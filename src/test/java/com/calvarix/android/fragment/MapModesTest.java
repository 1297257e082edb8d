/*
 * Opens each map mode from the left menu of a StartActivity whose camera is stored over the bay,
 * and checks the markers, tiles, camera and stored state against the test server. Each test gets a
 * fresh activity from start. The tests wait with waitFor, which unlike plain idleUntil also moves
 * the looper's clock so the map's delayed steps run. titles gathers the marker titles for set
 * comparisons. The last test checks that a map closed with Back can be garbage-collected once
 * another map is open.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.StartActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The map's modes, opened from the left menu as a person opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MapModesTest extends AppTestSupport {

	/**
	 * Replaced before every test by start, so no test sees another's activity.
	 */
	private StartActivity activity;

	@Before
	public void start() {
		activity = startOverTheBay();
	}

	/** Starts the app with the map's camera stored over San Francisco Bay. */
	static StartActivity startOverTheBay() {
		// commit stores the camera synchronously, so it is in place before the activity is built
		// and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat("last_lat", 37.75f).putFloat("last_lon", -122.4f).putFloat("last_zoom", 9).commit();
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/** Runs the main looper, its clock moving on as the map's delayed steps need, until the condition holds (at most ten seconds). */
	static boolean waitFor(BooleanSupplier condition) {
		return AppTestSupport.idleUntil(() -> {
			// Each poll moves the clock 100 ms before checking, so messages the map posts with a
			// delay still come due while the test waits.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.getAsBoolean();
		});
	}

	/** The titles (spot ids) of the markers on the map. */
	static Set<String> titles(StartActivity activity) {
		// A TreeSet sorts the titles and collapses duplicates. It stays empty while the map is not
		// there yet, so polls can call this before the map exists.
		Set<String> titles = new TreeSet<>();
		GoogleMap map = map(activity);
		if (map != null)
			for (Marker marker : map.getMarkers())
				titles.add(marker.getTitle());
		return titles;
	}

	/** Observations, nowcast, onsite reports and favourites each put their own markers on the map. */
	@Test
	public void spotLayersShowTheirMarkers() {
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID);
		// containsAll lets extra markers be present. Mode 0 is the mode the observation row sets.
		assertTrue(waitFor(() -> titles(activity).containsAll(Arrays.asList("1001", "1002", "1003", "1004"))));
		assertEquals(0, UniversalMapFragment.getMode());

		tapMenuRow(activity, SideMenuItem.NOWCAST_ID);
		// Set.equals compares elements across set types, so the nowcast row must leave exactly its
		// two spots and no observation markers.
		assertTrue(waitFor(() -> titles(activity).equals(new HashSet<>(Arrays.asList("1005", "1006")))));

		tapMenuRow(activity, SideMenuItem.ONSITE_REPORT_ID);
		// The onsite layer is checked as a single marker that carries a snippet.
		assertTrue(waitFor(() -> map(activity) != null && map(activity).getMarkers().size() == 1
				&& map(activity).getMarkers().get(0).getSnippet() != null));

		// Signed in from the left menu, a free member is offered the paid stations.
		SideMenusTest.signIn(activity);
		assertTrue(waitFor(() -> activity.findViewById(R.id.upsellStationLayout).isShown()
				&& "Get Pro & Plus Stations!".equals(((TextView) activity.findViewById(R.id.upsellButtonText)).getText().toString())));

		// Favourites (mode 3) show the account's spots wherever they are, not the spots in view.
		activity.replaceFragment(UniversalMapFragment.instance(3));
		assertTrue(waitFor(() -> titles(activity).equals(new HashSet<>(Arrays.asList("1001", "2001", "3001")))));
		// The camera moves to show them all.
		assertTrue(waitFor(() -> {
			// The bounds are read again on each poll, since the camera is still moving toward the
			// markers.
			LatLngBounds view = map(activity).getProjection().getVisibleRegion().latLngBounds;
			return map(activity).getMarkers().stream().allMatch(m -> view.contains(m.getPosition()));
		}));
	}

	/** Radar, satellite and sea surface temperature lay tiles of their own over the map, which the server draws. */
	@Test
	public void tileLayersShowTheirTiles() {
		signIn();
		// Each row pairs a menu id with the mode that row must set.
		int[][] rows = {{SideMenuItem.RADAR_PRECIPITATION_ID, 5}, {SideMenuItem.SATELLITE_CLOUDS_ID, 6}, {SideMenuItem.SEA_SURFACE_ID, 7}};
		for (int[] row : rows) {
			tapMenuRow(activity, row[0]);
			assertTrue(waitFor(() -> map(activity) != null && !map(activity).getTileOverlays().isEmpty()));
			assertEquals(row[1], UniversalMapFragment.getMode());
			TileOverlay overlay = map(activity).getTileOverlays().get(0);
			// The tile is asked for directly from the overlay's provider, so the check does not
			// depend on the map drawing it.
			Tile tile = overlay.getTileProvider().getTile(81, 197, 9);
			assertNotNull("mode " + row[1], tile);
			// A non-null tile is not enough: its bytes must decode as a bitmap.
			assertNotNull("mode " + row[1], BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
		}
	}

	/** A new user with a location fix: the map opened from the left menu moves to the fix and stores "ZOOM". */
	@Test
	public void firstFixMovesANewUsersMap() {
		// Fine location is granted so the app may read the fix that setGpsFix provides.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		setGpsFix(45.71, -121.52);
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID);
		assertTrue(waitFor(() -> {
			LatLng target = map(activity).getCameraPosition().target;
			// The target must come within 0.01 degrees of the fix. Adding 121.52 tests the
			// negative longitude.
			return Math.abs(target.latitude - 45.71) < 0.01 && Math.abs(target.longitude + 121.52) < 0.01;
		}));
		assertEquals("ZOOM", PreferenceManager.getDefaultSharedPreferences(activity).getString("search_type_state", null));
	}

	/** Moving the camera loads the spots in the new view in place of the old ones. */
	@Test
	public void panLoadsSpotsInView() {
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID);
		assertTrue(waitFor(() -> titles(activity).contains("1001")));

		// After the camera move, the new view's spot 2001 must appear and the old view's 1001 must
		// be gone.
		map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.7, -121.55), 9));
		assertTrue(waitFor(() -> titles(activity).contains("2001")));
		assertFalse(titles(activity).contains("1001"));
		LatLngBounds view = map(activity).getProjection().getVisibleRegion().latLngBounds;
		// Every marker left is inside the visible bounds, so nothing from outside the view was
		// loaded.
		for (Marker marker : map(activity).getMarkers())
			assertTrue(marker.getTitle(), view.contains(marker.getPosition()));
	}

	/** A map closed with Back is let go once another map has opened. */
	@Test
	public void closedMapIsLetGo() {
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID);
		assertTrue(waitFor(() -> titles(activity).contains("1001")));
		// Only a weak reference is kept, so the test itself does not keep the closed fragment
		// alive.
		WeakReference<Fragment> closed = new WeakReference<>(activity.getSupportFragmentManager().findFragmentById(R.id.root));
		activity.onBackPressed();
		tapMenuRow(activity, SideMenuItem.NOWCAST_ID);
		assertTrue(waitFor(() -> titles(activity).contains("1005")));
		// Robolectric keeps the intents of the services the map started and stopped, and their messenger holds the map.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null);
		// Up to ten collections, each followed by a looper pass, since one System.gc call may not
		// clear the reference.
		for (int i = 0; i < 10 && closed.get() != null; i++) {
			System.gc();
			waitFor(() -> true);
		}
		assertNull(closed.get());
	}
}

/*
 * Robolectric tests that drive the observations map inside StartActivity. Before each test,
 * start() opens the map through the side menu and waits for the marker of spot 1001. Each test
 * then works one part of the map: the search dialog, the runtime permission request, or marker
 * taps. The shared helpers startOverTheBay, titles and waitFor, and the map, tapMenuRow and
 * setGpsFix helpers, supply the activity, the marker titles, polling and a GPS fix. The local
 * helpers answer a permission request, open the search dialog and compare the camera target, and
 * all of them read the activity field that start() sets.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.fragment.MapModesTest.startOverTheBay;
import static com.calvarix.android.fragment.MapModesTest.titles;
import static com.calvarix.android.fragment.MapModesTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Searching the map by name and by my location, and a marker's spot preview, from the observations map. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchAndPreviewTest extends AppTestSupport {

	/**
	 * Replaced before every test by start(); every helper below reads it.
	 */
	private StartActivity activity;

	@Before
	public void start() throws Exception {
		activity = startOverTheBay();
		tapMenuRow(activity, SideMenuItem.OBSERVATION_ID);
		// Spots must be loaded before any test begins, so a timeout here fails setup instead of a
		// later assertion.
		assertTrue(waitFor(() -> titles(activity).contains("1001")));
	}

	/** Answers the permission request the system shows, as a person would. */
	private void answerPermissionRequest(boolean grant) {
		// A condition that holds at once makes waitFor a settle step, so the request has been
		// started before the started intents are read.
		waitFor(() -> true);
		ShadowActivity.IntentForResult request;
		// Discards any other started activities until the permission request is found. If none
		// remains, the shadow returns null and reading request.intent throws, which fails the
		// test.
		do {
			request = shadowOf(activity).getNextStartedActivityForResult();
		} while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
		// The answer echoes the names the app asked for, rather than a fixed list.
		String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Granting in the shadow application makes later permission checks pass. A denial changes
		// nothing there and shows only in the result code.
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		// Builds the result of the system permission dialog: the requested names and a single
		// grant or deny code.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		// Delivers the answer as the result of that same request intent, so the activity matches
		// it to its own request.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}

	/**
	 * Taps the map's search button and returns the newest dialog, taken to be the prompt it
	 * opened. The cast fails if that dialog is not an AlertDialog.
	 */
	private AlertDialog openSearchDialog() {
		activity.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> true);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Both coordinates must lie within 0.1 degree. For example, a target of 37.78, -122.42 counts
	 * as near 37.75, -122.4, because the differences are 0.03 and 0.02.
	 */
	private boolean cameraNear(double lat, double lon) {
		CameraPosition camera = map(activity).getCameraPosition();
		return Math.abs(camera.target.latitude - lat) < 0.1 && Math.abs(camera.target.longitude - lon) < 0.1;
	}

	/** A name nothing bears gives "No Results" and leaves the map where it is; a spot's name moves the map there. */
	@Test
	public void searchByNameMovesToTheSpot() {
		AlertDialog dialog = openSearchDialog();
		((EditText) shadowOf(dialog).getView()).setText("Atlantis");
		// The neutral button runs the search by name.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The result is a second dialog, so the wait is for a dialog other than the search prompt
		// that is also showing.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("No Results", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(cameraNear(37.75, -122.4));

		AlertDialog again = openSearchDialog();
		((EditText) shadowOf(again).getView()).setText("Hookipa");
		again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Both conditions are needed: the camera lands near Hookipa, and the markers reloaded for
		// that area include 3002.
		assertTrue(waitFor(() -> cameraNear(20.935, -156.357) && titles(activity).contains("3002")));
	}

	/** Under a decimal-comma locale too: the map asks the server for the spots around the device's place. */
	@Test
	public void searchByMyLocationMovesThere() {
		// Kept so the finally block restores the JVM-wide default and later tests do not run under
		// German formatting.
		Locale locale = Locale.getDefault();
		// This locale writes decimals with a comma, for example 45,71 instead of 45.71, in number
		// formatting that uses the default locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The map asked for the location when it opened; granted, the my-location layer comes on.
			answerPermissionRequest(true);
			assertTrue(waitFor(() -> map(activity).isMyLocationEnabled()));

			// The fix must exist before the search, because the negative button searches from the
			// device's position.
			setGpsFix(45.71, -121.52);

			// The my-location search asks for the permission again, and the request is answered at
			// once.
			openSearchDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			answerPermissionRequest(true);
			// Spot 2001 among the markers shows that the server answered for the device's place,
			// not only that the camera moved.
			assertTrue(waitFor(() -> cameraNear(45.71, -121.52) && titles(activity).contains("2001")));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void markerTapShowsPreviewThatOpensDetail() {
		// Markers are matched by title. If 1001 or 1003 is absent, the variable stays null and the
		// later calls throw.
		Marker crissy = null, berkeley = null;
		for (Marker marker : map(activity).getMarkers()) {
			if ("1001".equals(marker.getTitle()))
				crissy = marker;
			if ("1003".equals(marker.getTitle()))
				berkeley = marker;
		}
		// Kept to check, after another marker is chosen, that Crissy Field gets back this very
		// bitmap.
		Bitmap icon = crissy.getIconBitmap();
		// Every marker must carry an icon before any tap.
		assertTrue(map(activity).getMarkers().stream().allMatch(m -> m.getIconBitmap() != null));
		map(activity).performMarkerClick(crissy);
		waitFor(() -> true);

		View preview = activity.findViewById(R.id.view_spot);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals("Crissy Field", ((TextView) preview.findViewById(R.id.SearchResultName)).getText().toString());
		// The arrow must hold an actual bitmap, not only some drawable.
		assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.SearchResultArrow)).getDrawable()).getBitmap());

		// The card wrapper opens the spot detail and passes the Spot as a parcelable under
		// key_spot_bundle.
		activity.findViewById(R.id.cell_wrapper).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpotDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1001, ((Spot) detail.getParcelableExtra("key_spot_bundle")).getSpotId());

		// Berkeley Marina (Plus) shows a guest no reading: the card shows its stored spot, and Crissy Field its own icon again.
		map(activity).performMarkerClick(berkeley);
		assertEquals("Berkeley Marina", ((TextView) preview.findViewById(R.id.SearchResultName)).getText().toString());
		// assertSame checks identity: the earlier Bitmap object is restored, not a newly drawn
		// copy.
		assertSame(icon, crissy.getIconBitmap());
	}
}

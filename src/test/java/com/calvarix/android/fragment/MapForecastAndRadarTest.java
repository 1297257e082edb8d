/*
 * Opens the map in its forecast, radar and satellite modes from the left menu, then drives the
 * map's own buttons and seek bar and checks overlays, labels and the point card. Each test starts
 * from openMap, which builds StartActivity, taps a menu row and runs the main looper until the map
 * exists and its delayed setup has run. The forecast test checks the card against values fetched
 * separately through the library's RequestManager in pointAtStep. The radar and satellite tests
 * read the static UniversalMapFragment.dateValues and the map's tile overlays. Two tests point the
 * stored "api_base_url" preference at a loopback server from answering, which returns an empty
 * list or an error, and stop that server in a finally block.
 */
package com.calvarix.android.fragment;

import static com.calvarix.android.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.WFConfig;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.radar.CustomAnimationView;
import com.calvarix.android.radar.CustomTileProvider;
import com.calvarix.android.radar.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MapForecastAndRadarTest extends AppTestSupport {

	/** Starts the app and taps the left menu's row with the given id; waits for the map. */
	static StartActivity openMap(int menuId) {
		// setup() takes the activity through creation and resume, so the left menu exists before
		// tapMenuRow taps it.
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		tapMenuRow(activity, menuId);
		// The map arrives asynchronously, so idleUntil polls for it; asserting its result makes a
		// timeout fail the test here rather than at a later null.
		assertTrue(idleUntil(() -> map(activity) != null));
		// The looper's clock is moved on so the fragment's delayed map setup has run before any
		// caller touches overlays, buttons or the seek bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // setupMapDelayed(1000)
		return activity;
	}

	/** A drag of the bar's thumb to the position. */
	static void drag(SeekBar seek, int position) {
		// The fragment's own listener is taken from the shadow and called directly, so a drag
		// delivers the same start, change and stop sequence as a touch.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seek);
		// The progress is set before onProgressChanged runs, so getProgress already agrees with
		// the position the listener is given.
		seek.setProgress(position);
		listener.onProgressChanged(seek, position, true);
		listener.onStopTrackingTouch(seek);
	}

	@Test
	public void forecastStepsMoveAndTapShowsPointForecast() throws Exception {
		StartActivity activity = openMap(SideMenuItem.FORECAST_ID);
		GoogleMap map = map(activity);
		Button time = activity.findViewById(R.id.btnTimeStep);
		// Both conditions must hold: the label has left its placeholder and a ground overlay is
		// drawn, so the first step has loaded before the test steps away from it.
		assertTrue(idleUntil(() -> !"Loading...".contentEquals(time.getText()) && !map.getGroundOverlays().isEmpty()));
		String first = time.getText().toString();

		activity.findViewById(R.id.btnForward).performClick();
		assertTrue(idleUntil(() -> !first.contentEquals(time.getText())));
		// Back after Forward must bring back exactly the first label, which shows that stepping is
		// reversible.
		activity.findViewById(R.id.btnBack).performClick();
		assertTrue(idleUntil(() -> first.contentEquals(time.getText())));

		map.performMapClick(new LatLng(37.8, -122.4)); // at the step the map opens with, a step of the previous run
		// The expected card is computed from the label shown at the moment of the tap, so it
		// matches whatever step the map opened with.
		String opening = pointAtStep(activity, time.getText().toString());
		assertTrue(idleUntil(() -> activity.findViewById(R.id.view_spot).getVisibility() == View.VISIBLE));
		// The spot card's name is the tapped point, formatted to three decimals.
		assertEquals("(37.800,-122.400)", ((TextView) activity.findViewById(R.id.SearchResultName)).getText().toString());
		assertEquals(opening, card(activity));

		for (int i = 0; i < 3; i++) // a step of the model's latest run
			activity.findViewById(R.id.btnForward).performClick();
		map.performMapClick(new LatLng(37.8, -122.4));
		String later = pointAtStep(activity, time.getText().toString());
		// The card reloads asynchronously for the new step, so the test polls until it matches
		// instead of comparing once.
		assertTrue(idleUntil(() -> later.equals(card(activity))));
	}

	/**
	 * Joins the arrow text and the info text with one space, the same "speed direction" shape that
	 * pointAtStep builds.
	 */
	static String card(StartActivity activity) {
		return ((TextView) activity.findViewById(R.id.SearchResultArrowText)).getText() + " " + ((TextView) activity.findViewById(R.id.SearchResultInfotext)).getText();
	}

	/** The server's point at 37.8, -122.4 for the step shown as the label gives it: its speed and direction. */
	static String pointAtStep(StartActivity activity, String label) throws Exception {
		// A one-element array lets the anonymous handler store the reply where the idleUntil
		// lambda can read it; the handler runs on the main looper that idleUntil drives.
		List<?>[] reply = new List<?>[1];
		com.braravio.library.request.RequestManager.getInstance().getModelDataByLatLon(activity, WFConfig.apiKey, 37.8, -122.4, -1, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				reply[0] = (List<?>) msg.obj;
			}
		});
		// Element 1 of the reply list is cast to ModelData below, so the reply must have arrived
		// first.
		assertTrue(idleUntil(() -> reply[0] != null));
		// Parsing the label with the "z" pattern also sets the formatter's time zone to the zone
		// named in the label.
		SimpleDateFormat step = new SimpleDateFormat("EEE d MMM h a z"), utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		step.parse(label); // takes the step's zone
		// Without "z", the formatted point time is a prefix of the label, which startsWith can
		// match.
		step.applyPattern("EEE d MMM h a");
		String values = null;
		// Every point is parsed from its UTC time and formatted in the label's zone. The last
		// matching point wins, and values stays null if none matches, so the caller's comparison
		// then fails.
		for (ModelDataObject point : ((ModelData) reply[0].get(1)).getModelData())
			if (label.startsWith(step.format(utc.parse(point.getModel_time_utc()))))
				values = Math.round(point.getWind_speed()) + " " + point.getWind_dir_text();
		return values;
	}

	/** Radar: play loads one overlay per frame time and loops them, pause stops, a drag shows one frame, refresh reloads. */
	@Test
	public void radarPlaysPausesSeeksAndRefreshes() {
		StartActivity activity = openMap(SideMenuItem.RADAR_PRECIPITATION_ID);
		GoogleMap map = map(activity);
		TextView label = activity.findViewById(R.id.dateLabel);
		SeekBar seek = activity.findViewById(R.id.seek);
		// dateValues is static on UniversalMapFragment. The radar is ready once it holds 24 frame
		// times and the map shows its one live tile overlay.
		assertTrue(idleUntil(() -> UniversalMapFragment.dateValues.size() == 24 && map.getTileOverlays().size() == 1));
		ViewPager legend = activity.findViewById(R.id.pager_legend); // the radar legend image, once downloaded
		// The legend pager holds a single ImageView only after its image has downloaded.
		assertTrue(idleUntil(() -> legend.getChildCount() == 1 && legend.getChildAt(0) instanceof ImageView));

		activity.findViewById(R.id.play_pause_button).performClick();
		// Play leaves 25 overlays: the live one plus one per frame time.
		assertEquals(25, map.getTileOverlays().size());
		Set<Date> frameDates = new HashSet<>();
		for (TileOverlay overlay : map.getTileOverlays())
			frameDates.add(((CustomTileProvider) overlay.getTileProvider()).getDate());
		// Collecting the providers' dates into a set shows that the 24 frame overlays each carry a
		// different time.
		assertEquals(24, frameDates.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // a hidden pass, then frames shown one by one
		int shown = seek.getProgress();
		// A progress strictly between 0 and 24 shows the loop is partway through. The label then
		// shows dateValues.get(shown - 1), so progress counts frames from 1.
		assertTrue(shown > 0 && shown < 24);
		assertEquals(Utils.getVisibleFormattedRadarTimeString(UniversalMapFragment.dateValues.get(shown - 1)), label.getText().toString());

		activity.findViewById(R.id.play_pause_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After pause, one more second of clock must leave the bar where it stopped.
		assertEquals(shown, seek.getProgress());
		activity.findViewById(R.id.play_pause_button).performClick(); // play again: the old frames all go
		// The count is 25 again rather than 49, so the earlier frames were removed before the new
		// ones were added.
		assertEquals(25, map.getTileOverlays().size());
		// The loop is paused again, so the drags below are not overtaken by playback.
		activity.findViewById(R.id.play_pause_button).performClick();

		drag(seek, 3);
		drag(seek, 0); // snaps to 24: the newest frame, where the loop shows it
		assertEquals(24, seek.getProgress());
		// Progress 24 maps to index 23, the last of the 24 frame times.
		assertEquals(Utils.getVisibleFormattedRadarTimeString(UniversalMapFragment.dateValues.get(23)), label.getText().toString());
		drag(seek, 3);
		// Progress 3 shows index 2, the same one-based mapping the loop uses.
		assertEquals(Utils.getVisibleFormattedRadarTimeString(UniversalMapFragment.dateValues.get(2)), label.getText().toString());
		activity.findViewById(R.id.play_pause_button).performClick(); // the label stays with the frame shown
		assertEquals(Utils.getVisibleFormattedRadarTimeString(UniversalMapFragment.dateValues.get(2)), label.getText().toString());

		activity.findViewById(R.id.refresh_button).performClick();
		// Refresh drops the frames and leaves only the live overlay, and the bar goes back to the
		// newest position.
		assertTrue(idleUntil(() -> map.getTileOverlays().size() == 1));
		assertEquals(24, seek.getProgress());
	}

	/** Satellite: play downloads the frames and runs the animation; pause stops it, a drag after loading shows a frame, refresh goes back to the tiles. */
	@Test
	public void satellitePlaysPausesSeeksAndRefreshes() {
		StartActivity activity = openMap(SideMenuItem.SATELLITE_CLOUDS_ID);
		GoogleMap map = map(activity);
		CustomAnimationView animation = activity.findViewById(R.id.anim_view);
		SeekBar seek = activity.findViewById(R.id.seek);
		// The satellite map starts with one tile overlay, before any frames are downloaded.
		assertTrue(idleUntil(() -> map.getTileOverlays().size() == 1));

		activity.findViewById(R.id.play_pause_button).performClick();
		// Play first downloads the frames, so the animation starts only after some looper passes.
		assertTrue(idleUntil(animation::isPlaying));
		activity.findViewById(R.id.play_pause_button).performClick();
		assertFalse(animation.isPlaying());

		drag(seek, 5);
		// Satellite frames are indexed directly by progress, so position 5 shows
		// getSatelliteDates()[5], unlike the radar's progress minus one.
		assertEquals(Utils.getVisibleFormattedRadarTimeString(Utils.getSatelliteDates()[5]), ((TextView) activity.findViewById(R.id.dateLabel)).getText().toString());
		drag(seek, 20); // no frame there: the bar goes back
		assertEquals(5, seek.getProgress());

		activity.findViewById(R.id.refresh_button).performClick();
		// Refresh hides the animation view at once, then the tile overlay returns and is visible.
		assertEquals(View.GONE, animation.getVisibility());
		assertTrue(idleUntil(() -> map.getTileOverlays().size() == 1 && map.getTileOverlays().get(0).isVisible()));
	}

	/** A server on loopback that answers every request with this status and body. */
	static HttpServer answering(int status, String body) throws IOException {
		// Port 0 lets the system pick a free port, which callers read back through
		// getAddress().getPort(). The backlog 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the exact byte count of the UTF-8 body, and close ends the
			// exchange, so the client reads a complete reply for any status.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		// With no executor set, the server handles requests on its own thread, so the app's
		// requests get answers while the test idles the main looper.
		server.start();
		return server;
	}

	/** A radar service that lists no frame times: refresh, and refresh again, keep the time shown. */
	@Test
	public void radarRefreshWithNoFrameTimes() throws IOException {
		StartActivity activity = openMap(SideMenuItem.RADAR_PRECIPITATION_ID);
		TextView label = activity.findViewById(R.id.dateLabel);
		assertTrue(idleUntil(() -> UniversalMapFragment.dateValues.size() == 24 && map(activity).getTileOverlays().size() == 1));
		// The label is captured while the normal service's frame times are still shown.
		String shown = label.getText().toString();
		HttpServer none = answering(200, "{\"timestamps\":[]}");
		try {
			// commit writes the new base URL synchronously, so it is stored before the refresh is
			// clicked.
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("api_base_url", "http://localhost:" + none.getAddress().getPort()).commit();
			activity.findViewById(R.id.refresh_button).performClick();
			// The empty timestamps list replaces the static dateValues.
			assertTrue(idleUntil(() -> UniversalMapFragment.dateValues.isEmpty()));
			activity.findViewById(R.id.refresh_button).performClick();
			// A second refresh with no frame times must still leave the earlier label in place.
			assertEquals(shown, label.getText().toString());
		} finally {
			// stop(0) stops without waiting for open exchanges, and the finally block keeps the
			// server from outliving the test when an assertion fails.
			none.stop(0);
		}
	}

	/** Leaving the playing radar for the satellite map ends the radar loop: the new map's bar stays where it is. */
	@Test
	public void radarLoopEndsWhenTheMapIsLeft() {
		StartActivity activity = openMap(SideMenuItem.RADAR_PRECIPITATION_ID);
		assertTrue(idleUntil(() -> UniversalMapFragment.dateValues.size() == 24 && map(activity).getTileOverlays().size() == 1));
		activity.findViewById(R.id.play_pause_button).performClick();
		// Seven seconds of clock puts the radar loop into its run of frames before the map is
		// left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

		tapMenuRow(activity, SideMenuItem.SATELLITE_CLOUDS_ID);
		// Mode 6 is the satellite mode, as tileLayersShowTheirTiles pairs it with
		// SATELLITE_CLOUDS_ID.
		assertTrue(idleUntil(() -> UniversalMapFragment.getMode() == 6 && map(activity) != null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seek = activity.findViewById(R.id.seek);
		int at = seek.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// If the radar loop were still running, its ticks would move this bar during the extra
		// second.
		assertEquals(at, seek.getProgress());
	}

	/** Satellite frames the server answers with an error: the load ends, and play loads them once they are there. */
	@Test
	public void satelliteFrameErrorEndsTheLoad() throws IOException {
		StartActivity activity = openMap(SideMenuItem.SATELLITE_CLOUDS_ID);
		CustomAnimationView animation = activity.findViewById(R.id.anim_view);
		assertTrue(idleUntil(() -> map(activity).getTileOverlays().size() == 1));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The real base URL is kept so it can be restored for the second play.
		String api = preferences.getString("api_base_url", null);
		HttpServer missing = answering(404, "{}");
		try {
			preferences.edit().putString("api_base_url", "http://localhost:" + missing.getAddress().getPort()).commit();
			activity.findViewById(R.id.play_pause_button).performClick();
			// The load has ended once no live thread is a UniversalMapFragment.DownloadFiles. The
			// idle that follows runs whatever those threads posted to the main looper.
			assertTrue(idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof UniversalMapFragment.DownloadFiles)));
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			missing.stop(0);
		}
		// The base URL is restored after the server is stopped, so the second play reaches the
		// normal service.
		preferences.edit().putString("api_base_url", api).commit();
		activity.findViewById(R.id.play_pause_button).performClick();
		// The failed load has ended, so play starts a new download that now succeeds and runs the
		// animation.
		assertTrue(idleUntil(animation::isPlaying));
	}
}

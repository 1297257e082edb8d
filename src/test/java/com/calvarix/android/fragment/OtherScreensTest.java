/*
 * Robolectric tests that open StartActivity on a chosen menu screen by storing that screen's id as
 * the last chosen menu item, then poll until a list, web view or image shows what the server sent.
 * Every test first obtains a guest token. firstStation and names wait on the windList adapter and
 * read Spot names out of it. Preferences written between starts steer the next start, so the order
 * of writes and starts inside a test matters. The right-menu activities are built directly from
 * the intent extras the menu would pass.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.RightSideMenuAdapter;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.DailyBriefingsDetailViewActivity;
import com.calvarix.android.activity.MetadataActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.ScrollingGraphViewActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens the side and right menus open, each showing what the replacement server answers. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends AppTestSupport {

	/**
	 * The Robolectric application, used for preference writes, permission grants and the location
	 * service.
	 */
	private Application app;

	@Before
	public void startGuestSession() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The session step must succeed before any screen requests data.
		assertTrue(RequestManager.getInstance(app).getWfToken());
	}

	/** Starts the app on the menu screen stored as the last chosen one. */
	private StartActivity start(int menuId) {
		// commit() has written the id before the activity built on the next line reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("currentSelectedMenuItem", menuId).commit();
		// setup() takes the activity through create, start and resume, so it comes up on the
		// stored screen.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static String firstStation(StartActivity activity) {
		ListView list = activity.findViewById(R.id.windList);
		// The polling result is ignored. A timeout therefore shows up as a null name, not as a
		// failure here.
		AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Returns the first item's name, or null when the adapter is still missing or empty. Items
		// are cast to Spot.
		return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? null : ((Spot) list.getAdapter().getItem(0)).getName();
	}

	private static java.util.List<String> names(StartActivity activity) {
		// Called only for its wait; its return value is dropped.
		firstStation(activity);
		ListView list = activity.findViewById(R.id.windList);
		java.util.List<String> names = new java.util.ArrayList<>();
		// With no adapter, the loop stops at once and the list stays empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			names.add(((Spot) list.getAdapter().getItem(i)).getName());
		return names;
	}

	@Test
	public void windListsShowStations() {
		StartActivity search = start(SideMenuItem.SEARCH_ID);
		EditText field = search.findViewById(R.id.windListSearch);
		field.setText("Hookipa");
		// Sends the keyboard's search action to the field, the same path a tap on the soft
		// keyboard's search key takes.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Hookipa", firstStation(search));

		// A plain start on the wind list, with no wind_list_mode stored yet, must also lead with
		// Hookipa.
		assertEquals("Hookipa", firstStation(start(SideMenuItem.WIND_LIST_ID)));

		// Mode 2 plus a stored place near 45.87, 10.87 must make the list lead with Torbole. The
		// values are committed before the next start reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("wind_list_mode", 2).putFloat("last_lat", 45.87f).putFloat("last_lon", 10.87f).commit();
		assertEquals("Torbole", firstStation(start(SideMenuItem.WIND_LIST_ID)));
		// The nearby screen, under the same stored place, must hold both spots, in any order.
		assertTrue(names(start(SideMenuItem.NEARBY_ID)).containsAll(java.util.Arrays.asList("Torbole", "Malcesine")));

		// Mode 0 with fine location granted: the list must follow the device fix below, which
		// gives a different first spot than the stored place still in the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("wind_list_mode", 0).commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.71);
		fix.setLongitude(-121.52);
		// Stamped with the current time, so the fix's age is close to zero when read.
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertEquals("Hood River Event Site", firstStation(start(SideMenuItem.WIND_LIST_ID)));
		assertTrue(names(start(SideMenuItem.LIVE_WIND_ID)).contains("Rowena"));
	}

	@Test
	public void briefingsListOpensBriefingAndCommunityPageLoads() {
		// A stored place near 20.9, -156.4 is in place before the start, and the briefing list
		// must then lead with Maui.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("last_lat", 20.9f).putFloat("last_lon", -156.4f).commit();
		StartActivity activity = start(SideMenuItem.BRIEFING_ID);
		ListView list = activity.findViewById(R.id.windList);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// The items of this list are plain Strings, so they are compared directly.
		assertEquals("Maui", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
		// The item click starts the briefing detail, and that intent is replayed into an activity
		// built here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		DailyBriefingsDetailViewActivity detail = Robolectric.buildActivity(DailyBriefingsDetailViewActivity.class, intent).setup().get();
		WebView web = detail.findViewById(R.id.detailWebView);
		assertTrue(AppTestSupport.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		// matches() needs the whole text to fit, starting with a weekday heading, for example
		// "Monday: wind 15 knots." followed by anything.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.matches("\\w+day: \\w+ \\d+ \\w+\\..*"));

		StartActivity community = start(SideMenuItem.COMMUNITY_ID);
		// The community screen's fragment view is itself the WebView, and the test reads the URL
		// it last loaded.
		Fragment page = community.getSupportFragmentManager().findFragmentById(R.id.root);
		assertEquals("https://community.example/en-us/mc-comm-links/index-v-1.aspx", shadowOf((WebView) page.getView()).getLastLoadedUrl());
	}

	@Test
	public void rightMenuScreensShowGraphTableTidesAndSource() {
		// A minimal Spot with an id, a name and type 1, passed under SPOT_KEY next to the id and
		// name extras.
		Spot spot = new Spot();
		spot.setSpotId(1001);
		spot.setName("Crissy Field");
		spot.setType(1);
		Intent graphIntent = new Intent(app, ScrollingGraphViewActivity.class).putExtra("_id", 1001)
				.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, "Crissy Field").putExtra(RightSideMenuAdapter.SPOT_KEY, spot);
		ScrollingGraphViewActivity graph = Robolectric.buildActivity(ScrollingGraphViewActivity.class, graphIntent).setup().get();
		ImageView image = graph.findViewById(R.id.scrollingGraph);
		int screen = app.getResources().getDisplayMetrics().widthPixels;
		// The graph bitmap must be wider than the display, so it has to be scrolled sideways.
		assertTrue(AppTestSupport.idleUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > screen));

		ScrollingForecastTableViewActivity table = Robolectric.buildActivity(ScrollingForecastTableViewActivity.class,
				graphIntent.setClass(app, ScrollingForecastTableViewActivity.class)).setup().get();
		ImageView tableImage = table.findViewById(R.id.scrollingGraph);
		// The table image must be exactly 160 pixels high.
		assertTrue(AppTestSupport.idleUntil(() -> ((BitmapDrawable) tableImage.getDrawable()).getBitmap().getHeight() == 160));

		// The tide list takes the spot's coordinates and name, and its first item is the name as a
		// plain String.
		TideListActivity tides = Robolectric.buildActivity(TideListActivity.class, new Intent(app, TideListActivity.class)
				.putExtra("spotLat", 37.806).putExtra("spotLon", -122.465).putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, "Crissy Field")).setup().get();
		ListView list = tides.findViewById(R.id.detailList);
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		assertEquals("Crissy Field", list.getAdapter().getItem(0));

		MetadataActivity metadata = Robolectric.buildActivity(MetadataActivity.class, new Intent(app, MetadataActivity.class)
				.putExtra(RightSideMenuAdapter.SPOT_NAME_KEY, "Crissy Field").putExtra("spotSourceMessage", "Station")).setup().get();
		// Read without waiting, so the page must be loaded during setup. The spotSourceMessage
		// extra appears unchanged as the page data.
		assertEquals("Station", shadowOf((WebView) metadata.findViewById(R.id.detailWebView)).getLastLoadDataWithBaseURL().data);
	}
}

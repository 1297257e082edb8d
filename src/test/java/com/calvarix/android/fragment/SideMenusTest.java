/*
 * Robolectric tests of StartActivity's left menu, its sign-in header and the right-hand spot menu.
 * Each test starts from a fresh activity and waits for the favourites list to become the root
 * fragment. Rows are clicked through views the adapters build. Then the root fragment, the next
 * started activity or the latest dialog is checked, with the main looper idled between steps.
 * signIn fills the sign-in dialog with a fixed account. Its package-visible form also waits until
 * RequestManager reports a session. The stored currentSelectedMenuItem and the local favourites
 * string are read back to confirm what a click saved.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.AlertSetupActivity;
import com.calvarix.android.activity.MetadataActivity;
import com.calvarix.android.activity.ScrollingForecastTableViewActivity;
import com.calvarix.android.activity.ScrollingGraphViewActivity;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.activity.TideListActivity;
import com.calvarix.android.request.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The left menu, its header and sign-in, and the spot menu on the right, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class SideMenusTest extends AppTestSupport {

	private StartActivity activity;

	@Before
	public void start() throws Exception {
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The favourites list is the screen a fresh start lands on. The wait's result is not
		// asserted.
		AppTestSupport.idleUntil(() -> root() instanceof FavoriteListFragment);
	}

	/**
	 * The fragment in the root container, which a menu row replaces.
	 */
	private Fragment root() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	/**
	 * Waits for the guest session, types the fixed account and the given password, and confirms.
	 * It does not wait for the server's answer.
	 */
	private static void signIn(StartActivity activity, String password) {
		AppTestSupport.awaitGuestSession();
		activity.findViewById(R.id.left_menu_sign_in).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.signInUser)).setText("member@example.com");
		((EditText) dialog.findViewById(R.id.signInPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Package-visible. It uses the accepted password, waits until RequestManager reports a
	 * session, then idles once more so the menu and the screens can update.
	 */
	static void signIn(StartActivity activity) {
		signIn(activity, "secret1");
		assertTrue(AppTestSupport.idleUntil(() -> RequestManager.getInstance(activity).isSignedIn()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void leftMenuRowsOpenTheirScreens() {
		// Maps each menu id to the fragment class it must put at the root. All map layers share
		// UniversalMapFragment.
		Map<Integer, Class<?>> screens = new HashMap<>();
		screens.put(SideMenuItem.SEARCH_ID, WindListSearchFragment.class);
		screens.put(SideMenuItem.WIND_LIST_ID, WindListFragment.class);
		screens.put(SideMenuItem.LIVE_WIND_ID, LiveWindFragment.class);
		screens.put(SideMenuItem.FAVORITE_LIST_ID, FavoriteListFragment.class);
		screens.put(SideMenuItem.BRIEFING_ID, DailyBriefingsListViewFragment.class);
		screens.put(SideMenuItem.SETUP_ID, SettingsFragment.class);
		for (int id : new int[] { SideMenuItem.OBSERVATION_ID, SideMenuItem.NOWCAST_ID, SideMenuItem.RADAR_PRECIPITATION_ID,
				SideMenuItem.SATELLITE_CLOUDS_ID, SideMenuItem.FORECAST_ID, SideMenuItem.ONSITE_REPORT_ID })
			screens.put(id, UniversalMapFragment.class);

		ListView list = (ListView) activity.findViewById(R.id.menuList);
		ListAdapter adapter = list.getAdapter();
		// The first item must be the upgrade row, identified by its title.
		assertEquals(activity.getString(R.string.UpgradePlusPro), ((SideMenuItem) adapter.getItem(0)).getTitle());
		int opened = 0;
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			// Only SideMenuItem entries are rows to click; other items are skipped.
			if (!(adapter.getItem(pos) instanceof SideMenuItem))
				continue;
			int id = ((SideMenuItem) adapter.getItem(pos)).getId();
			// The menu is opened before every row, so the test can check that a row click closes
			// it again.
			activity.findViewById(R.id.btnMenu).performClick();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu).getVisibility());
			// The adapter's view for the row is built and its button clicked, as a tap would do.
			adapter.getView(pos, null, list).findViewById(R.id.button).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(View.GONE, activity.findViewById(R.id.left_menu).getVisibility());
			if (screens.containsKey(id)) {
				assertEquals("menu row " + id, screens.get(id), root().getClass());
				opened++;
			} else if (id == SideMenuItem.ACTIVE_ALERT_ID || id == SideMenuItem.SEA_SURFACE_ID) {
				// Signed out: the sign-in prompt, whose sign-in button opens Settings.
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				assertTrue(root() instanceof SettingsFragment);
			} else if (id == SideMenuItem.BUY_WEATHER_STATION_ID) {
				// The station row starts an ACTION_VIEW intent rather than one of the app's
				// screens.
				assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
			} else {
				// Any other row must be the upgrade row, which starts sign-up.
				assertEquals(SideMenuItem.UPGRADE_ID, id);
				assertEquals(SignUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			}
			// Every row, whatever it opened, is stored as the last chosen menu item.
			assertEquals(id, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("currentSelectedMenuItem", -1));
		}
		// Each mapped screen must be reached exactly once. A row that is missing or repeated makes
		// the count differ.
		assertEquals(screens.size(), opened);

		// Map settings changed on the map: a row waits for the save-map dialog, and opens once it is answered.
		adapter.getView(list.getCount() - 2, null, list).findViewById(R.id.button).performClick();
		// The row two from the end of the list must open a map.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(root() instanceof UniversalMapFragment);
		// The flag is static and outlives the activity. The negative answer below must clear it.
		UniversalMapFragment.sSettingsChanged = true;
		int setup = 0;
		// Walks from the top to the settings row, casting every item on the way to SideMenuItem.
		while (((SideMenuItem) adapter.getItem(setup)).getId() != SideMenuItem.SETUP_ID)
			setup++;
		adapter.getView(setup, null, list).findViewById(R.id.button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The click alone leaves the map in place until the save-map dialog is answered.
		assertTrue(root() instanceof UniversalMapFragment);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The negative answer lets the held click go through to settings.
		assertTrue(root() instanceof SettingsFragment);
		assertTrue(!UniversalMapFragment.sSettingsChanged);
	}

	@Test
	public void headerSignInAndSignOut() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu_sign_layout).getVisibility());
		assertEquals(View.GONE, text(R.id.left_menu_name).getVisibility());
		// The header's sign-up link opens settings.
		text(R.id.left_menu_sign_up).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(root() instanceof SettingsFragment);

		// A wrong password: told so, still signed out, the spinner gone.
		signIn(activity, "wrong");
		// The failure toast is matched against the app's own string.
		assertTrue(AppTestSupport.idleUntil(() -> activity.getString(R.string.UnsuccessfullySignedIn).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.left_menu_sign_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.action_bar).findViewById(R.id.progressBar).getVisibility());

		signIn(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.left_menu_sign_layout).getVisibility());
		// The header joins name and plan as "member (Free)", while the settings screen puts them
		// on two lines.
		assertEquals("member (Free)", text(R.id.left_menu_name).getText().toString());
		// Settings, open under the menu, shows the account too.
		assertTrue(AppTestSupport.idleUntil(() -> activity.findViewById(R.id.logoutBlock).getVisibility() == View.VISIBLE));
		assertEquals("member\nFree", text(R.id.valueUserInfo).getText().toString());

		activity.findViewById(R.id.btnSignOut).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> activity.findViewById(R.id.left_menu_sign_layout).getVisibility() == View.VISIBLE));
		assertTrue(!RequestManager.getInstance(activity).isSignedIn());
		assertEquals(View.GONE, text(R.id.left_menu_name).getVisibility());
	}

	@Test
	public void spotMenuRowsAndStar() {
		// No spot yet: no star to tap.
		assertEquals(View.GONE, activity.findViewById(R.id.favourite).getVisibility());
		// The map and lists hand on spots that their requests have stored.
		assertTrue(AppTestSupport.idleUntil(() -> RequestManager.getInstance(activity).getSpotById(1001) != null));
		// Hands in spot 1001 by id, only after the request manager holds it.
		activity.onSetData(1001, 0);
		activity.onShowRightMenu();
		assertTrue(AppTestSupport.idleUntil(() -> "Crissy Field".equals(text(R.id.header).getText().toString())));
		ListView list = (ListView) activity.findViewById(R.id.rightMenuList);
		ListAdapter adapter = list.getAdapter();
		// Indexed by row id. Id 0 is the spot's own row and opens nothing; ids 1 to 4 must open
		// the graph, table, tides and source screens.
		Class<?>[] screens = { null, ScrollingGraphViewActivity.class, ScrollingForecastTableViewActivity.class, TideListActivity.class, MetadataActivity.class };
		int rows = 0, spotRow = -1;
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			if (!(adapter.getItem(pos) instanceof com.calvarix.android.RightSideMenuItem))
				continue;
			int id = ((com.calvarix.android.RightSideMenuItem) adapter.getItem(pos)).getId();
			adapter.getView(pos, null, list).performClick();
			// Taking the intent also removes it, so each row sees only what its own click started.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (id == 0) {
				spotRow = pos;
				assertEquals(null, started);
				continue;
			}
			// Each screen row must start its matching activity and pass the spot name under
			// key_spot_name.
			assertEquals(screens[id].getName(), started.getComponent().getClassName());
			assertEquals("Crissy Field", started.getStringExtra("key_spot_name"));
			rows++;
		}
		// Exactly four screen rows besides the spot row.
		assertEquals(4, rows);
		// The spot's row drawn in a view that a menu row had shows its figures again.
		View reused = adapter.getView(spotRow, adapter.getView(spotRow + 1, null, list), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.description).getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.bottomTxt).getVisibility());

		// Signed out, the star keeps the spot as a local favourite, once.
		activity.findViewById(R.id.favourite).performClick();
		activity.findViewById(R.id.favourite).performClick();
		// Counts "Crissy Field" in the stored string. Split with limit -1 keeps trailing empty
		// parts, so for example "A;Crissy Field" gives two parts, which means one copy.
		assertEquals(1, activity.getSharedPreferences(RequestManager.WFPREFS, 0).getString("localFavoritesProfile", "").split("Crissy Field", -1).length - 1);

		// Signed in, on a favourite, it opens the alert setup for the spot.
		signIn(activity);
		activity.findViewById(R.id.btnMenu).performClick();
		((SlidingMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_menu)).getAdapter().doClick(new SideMenuItem().setId(SideMenuItem.FAVORITE_LIST_ID), false);
		assertTrue(AppTestSupport.idleUntil(() -> RequestManager.getInstance(activity).getSpotById(1001).isFavorite()));
		// Handing the spot in again redraws the star from the refreshed favourite state.
		activity.onSetData(1001, 0);
		assertTrue(AppTestSupport.idleUntil(() -> shadowOf(((android.widget.ImageView) activity.findViewById(R.id.favourite)).getDrawable()).getCreatedFromResId() == R.drawable.add_favorite_registered));
		activity.findViewById(R.id.favourite).performClick();
		// Peeking waits without consuming, and the next line takes the intent.
		assertTrue(AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent setup = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertSetupActivity.class.getName(), setup.getComponent().getClassName());
		assertEquals(1001, setup.getIntExtra("_id", 0));
		// The alert setup needs the station name as well as the id.
		assertNotNull(setup.getStringExtra("alertStationName"));

		// A spot handed in whole after another: its alert, not the one shown before.
		activity.onSetData(RequestManager.getInstance(activity).getSpotById(3001));
		activity.findViewById(R.id.favourite).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
		// The alert setup must open for 3001, not for 1001 shown before.
		assertEquals(3001, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", 0));
	}
}

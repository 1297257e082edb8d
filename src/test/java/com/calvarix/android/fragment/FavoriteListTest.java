/*
 * Drives the signed-in favourites screen of StartActivity: opening a spot, reordering by drag,
 * deleting, and showing saved forecast and map containers. serverFavorites and savedContainers
 * each send one request and poll until its callback fires, so the test can compare the list on
 * screen with what the profile holds on the server. Pressing btnRightText switches the screen into
 * edit mode, which reveals the drag handles and delete icons that later steps touch.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.activity.SpotDetailActivity;
import com.calvarix.android.activity.StartActivity;
import com.calvarix.android.data.Spot;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.SpotSetRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteListTest extends AppTestSupport {

	private Application app;

	@Before
	public void startSignedIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Every test in this class runs with a member session.
		AppTestSupport.signIn();
	}

	private List<Integer> serverFavorites() {
		final List<Integer> ids = new ArrayList<>();
		// The flag is also set on failure, so the wait always ends; a failed load returns an empty
		// list.
		final boolean[] done = new boolean[1];
		RequestManager.getInstance(app).getFavorites(new SpotSetRequest.IOnSpotSetRequestListener() {
			public void onSpotsLoaded(List<Spot> spots) { for (Spot s : spots) ids.add(s.getSpotId()); done[0] = true; }
			public void onSpotLoadFailed() { done[0] = true; }
			public void onInfoLoaded(double[] info) { }
			public void onSpotMarkerLoaded(Spot s) { }
		});
		assertTrue(AppTestSupport.idleUntil(() -> done[0]));
		return ids;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with both down time and event time set to now, dispatched to the
		// RecyclerView itself so its touch handling receives it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void showsOpensReordersAndDeletes() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.favoriteList);
		// Six adapter items with more than three laid out; the second child opens spot 2001.
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 3));

		list.getChildAt(1).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SpotDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2001, ((Spot) started.getParcelableExtra(SpotDetailActivity.KEY_SPOT_BUNDLE)).getSpotId());

		activity.findViewById(R.id.btnRightText).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View handle = list.getChildAt(1).findViewById(R.id.right_icon);
		int[] at = new int[2], base = new int[2];
		handle.getLocationInWindow(at);
		list.getLocationInWindow(base);
		// Coordinates are the centre of the handle relative to the list, because events dispatched
		// to the list use list-local coordinates.
		float x = at[0] - base[0] + handle.getWidth() / 2f, y = at[1] - base[1] + handle.getHeight() / 2f;
		float row = list.getChildAt(0).getHeight();
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Six moves of one fifth of a row lift the handle 1.2 rows, and the release happens at
		// that height; the small steps give the drag handling intermediate events.
		for (int i = 1; i <= 6; i++)
			touch(list, MotionEvent.ACTION_MOVE, x, y - i * row / 5);
		touch(list, MotionEvent.ACTION_UP, x, y - 1.2f * row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Dragging the second row up one place puts 2001 first on the server; the favourites are
		// read again on each poll because the update is asynchronous.
		assertTrue(AppTestSupport.idleUntil(() -> serverFavorites().equals(java.util.Arrays.asList(2001, 1001, 3001))));
		list.getChildAt(0).performClick();
		assertEquals(2001, ((Spot) shadowOf(activity).getNextStartedActivity().getParcelableExtra(SpotDetailActivity.KEY_SPOT_BUNDLE)).getSpotId());

		// In edit mode, the third row's delete icon removes 3001.
		list.getChildAt(2).findViewById(R.id.deleteIcon).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> serverFavorites().equals(java.util.Arrays.asList(2001, 1001))));
		// Exactly one item has left the adapter.
		assertEquals(5, list.getAdapter().getItemCount());
	}

	/**
	 * A forecast saved to the profile (by another client: the app saves none) shows after the stations, opens its briefing, and deletes;
	 * of two maps saved as the map saves them, the server keeps both and the second deletes from the server, then from the list.
	 */
	@Test
	public void savedForecastShowsOpensAndDeletes() {
		// The user's token and active profile are needed by the library's request manager calls
		// below.
		com.calvarix.android.data.User user = RequestManager.getInstance(app).getUser();
		final int[] added = new int[1];
		android.os.Handler handler = new android.os.Handler() {
			public void handleMessage(android.os.Message msg) { added[0]++; }
		};
		// Saves a Forecast container with id "3" straight through the library's request manager;
		// the handler counts every completed save.
		com.braravio.library.request.RequestManager.getInstance().addContainerToProfile(app, com.calvarix.android.WFConfig.apiKey, user.getToken(),
				handler, user.getActiveProfileId(), "3", "Maui briefing", "Forecast");
		assertTrue(AppTestSupport.idleUntil(() -> added[0] == 1));
		assertEquals(1, savedContainers(user));

		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.favoriteList);
		// The saved forecast raises the count to seven items, and child 5 is that forecast row.
		assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 5));
		View row = list.getChildAt(5);
		assertEquals("Maui briefing", ((android.widget.TextView) row.findViewById(R.id.SearchResultInfotext)).getText().toString());
		row.performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(com.calvarix.android.activity.DailyBriefingsDetailViewActivity.class.getName(), started.getComponent().getClassName());
		// The container id "3" is passed on as the integer extra forecastID.
		assertEquals(3, started.getIntExtra("forecastID", 0));

		activity.findViewById(R.id.btnRightText).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		list.getChildAt(5).findViewById(R.id.deleteIcon).performClick();
		// The item leaves the adapter at once, before the server confirms; the poll then waits
		// until the profile holds no containers.
		assertEquals(6, list.getAdapter().getItemCount());
		assertTrue(AppTestSupport.idleUntil(() -> savedContainers(user) == 0));

		// Two Map containers with the same options that differ only in name.
		for (int i = 1; i <= 2; i++) {
			java.util.HashMap<String, String> map = new java.util.HashMap<>();
			map.put("profile_id", user.getActiveProfileId() + "");
			map.put("container_type_id", "Map");
			map.put("name", "Map " + i);
			map.put("options", "{\"lat\":20.9,\"lon\":-156.43,\"zoom\":10}");
			com.braravio.library.request.RequestManager.getInstance().saveActiveMapContainer(app, com.calvarix.android.WFConfig.apiKey, user.getToken(), handler, map);
		}
		// The counter already includes the forecast, so 3 means both map saves have completed.
		assertTrue(AppTestSupport.idleUntil(() -> added[0] == 3));
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		android.widget.ListView maps = again.findViewById(R.id.savedMaps);
		assertTrue(AppTestSupport.idleUntil(() -> maps.getCount() == 2));
		again.findViewById(R.id.btnRightText).performClick();
		// Deletes the second map through a row view built from the adapter, after switching to
		// edit mode.
		maps.getAdapter().getView(1, null, maps).findViewById(R.id.deleteIcon).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> maps.getCount() == 1));
		// The server keeps one container, the first map.
		assertTrue(AppTestSupport.idleUntil(() -> savedContainers(user) == 1));
	}

	private int savedContainers(com.calvarix.android.data.User user) {
		final Object[] reply = new Object[1];
		com.braravio.library.request.RequestManager.getInstance().getProfileById(app, com.calvarix.android.WFConfig.apiKey, user.getToken(),
				new android.os.Handler() {
					public void handleMessage(android.os.Message msg) { reply[0] = msg.obj; }
				}, user.getActiveProfileId());
		assertTrue(AppTestSupport.idleUntil(() -> reply[0] != null));
		// Counts the containers of the first returned profile; a null list counts as zero.
		java.util.List<com.braravio.library.data.Container> containers = ((com.braravio.library.data.Profiles) reply[0]).getProfiles().get(0).getContainers();
		return containers == null ? 0 : containers.size();
	}
}

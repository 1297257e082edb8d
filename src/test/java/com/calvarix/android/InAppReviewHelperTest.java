/*
 * Tests InAppReviewHelper.checkForReview through the preferences it keeps: a counter of days of
 * use, the day last checked, and the accepted and declined answers with the decline date.
 * newDayAsksForReview backdates the last-checked day by one day and runs a check. It then tells
 * whether the review flow was requested from whether that day stayed old during the call. Idling
 * the main looper afterwards lets the failed flow finish.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The review prompt's count of days of use and its stored answers. Play Store is not installed
 * here, so the review flow the helper asks for fails, as on a device without it, and no prompt shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewHelperTest {

	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

	/** A check on a new day; true when it asked Play for the review flow (the day is then recorded only when Play answers). */
	private boolean newDayAsksForReview() {
		prefs.edit().putLong("usage_count_day_last_checked", System.currentTimeMillis() - DAY).commit();
		InAppReviewHelper.getInstance().checkForReview(activity);
		// Read before idling: a day still more than half a day old means the check left the update
		// for Play's answer.
		boolean asked = prefs.getLong("usage_count_day_last_checked", 0) < System.currentTimeMillis() - DAY / 2;
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the stored day is today on either path.
		assertTrue(com.calvarix.android.request.RequestManager.isToday(new java.util.Date(prefs.getLong("usage_count_day_last_checked", 0))));
		return asked;
	}

	@Test
	public void daysOfUseAreCountedOnceADayAndThenAskForTheReview() {
		InAppReviewHelper.getInstance().checkForReview(activity);
		shadowOf(Looper.getMainLooper()).idle();
		InAppReviewHelper.getInstance().checkForReview(activity);
		// Two checks on the same day count once.
		assertEquals(1, prefs.getInt("usage_count_settings_key", 0));
		assertTrue(newDayAsksForReview());
		assertEquals(2, prefs.getInt("usage_count_settings_key", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Raising the threshold to 12 means three days of use no longer reach it.
		prefs.edit().putInt("usage_count_until_review", 12).commit();
		assertFalse(newDayAsksForReview());
		assertEquals(3, prefs.getInt("usage_count_settings_key", 0));
	}

	@Test
	public void storedAnswersHoldBackThePrompt() {
		prefs.edit().putBoolean("accepted_to_review_settings_key", true).commit();
		assertFalse(newDayAsksForReview());

		prefs.edit().putBoolean("accepted_to_review_settings_key", false).putBoolean("declined_to_review_settings_key", true)
				.putLong("usage_count_date_declined", System.currentTimeMillis() - 30 * DAY).commit();
		// A decline 30 days old still holds the prompt back and keeps the declined flag.
		assertFalse(newDayAsksForReview());
		assertTrue(prefs.getBoolean("declined_to_review_settings_key", false));

		prefs.edit().putLong("usage_count_date_declined", System.currentTimeMillis() - 125 * DAY).commit();
		// A decline 125 days old lets the prompt be asked again and clears the declined flag.
		assertTrue(newDayAsksForReview());
		assertFalse(prefs.getBoolean("declined_to_review_settings_key", true));
	}
}

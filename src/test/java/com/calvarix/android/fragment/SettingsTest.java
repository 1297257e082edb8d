/*
 * Robolectric tests of the settings screen inside StartActivity, reached the way other screens
 * reach it. openSettings starts the already running activity again, and the test delivers that
 * intent through newIntent. Setup waits until the settings container is visible. The tests then
 * read each value row's text, open its sub-screen list, pick an entry, go back and check the
 * label, and finally check that the stored choices survive a reload. The promo-code and
 * password-reset dialogs are driven through their positive buttons, with results read from the
 * next started activity or the latest toast.
 */
package com.calvarix.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.R;
import com.calvarix.android.SideMenuItem;
import com.calvarix.android.activity.SignUpActivity;
import com.calvarix.android.activity.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from another screen: readable values, the sub-screens, promo code and password reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

	private StartActivity activity;

	@Before
	public void openSettings() throws Exception {
		// The start screen is created and resumed first, so openSettings has a running activity to
		// start again.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		activity = controller.get();
		// As other screens open Settings: through the start, which is already running.
		StartActivity.openSettings(activity);
		// The started intent is handed back to this same activity as a new intent, instead of
		// building a second activity.
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		// The settings id must now be stored as the last chosen menu item.
		assertEquals(SideMenuItem.SETUP_ID, PreferenceManager.getDefaultSharedPreferences(activity).getInt("currentSelectedMenuItem", -1));
		// Values are filled in after loading, so the test waits until the container exists and is
		// visible.
		assertTrue(AppTestSupport.idleUntil(() -> activity.findViewById(R.id.container) != null
				&& activity.findViewById(R.id.container).getVisibility() == android.view.View.VISIBLE));
	}

	/**
	 * Reads a TextView's text by id. The cast fails for any other view type.
	 */
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void valuesAreReadableAndEachSubScreenChangesItsValue() {
		assertEquals("Satellite", text(R.id.valueMapType));
		assertEquals("km/h", text(R.id.valueSpeed));
		assertEquals("15 minutes", text(R.id.valueAutoRefresh));
		assertEquals("1 hour", text(R.id.valueWidgetUpdateInterval));
		// The favourites' order the list requests on a clean install.
		assertEquals("User defined", text(R.id.valueProfile));

		// row, value view, labels; each sub-screen's last choice is picked, or the one before when that is shown
		int[][] rows = {
				{ R.id.btnMapType, R.id.valueMapType, R.array.PrefMapType },
				{ R.id.btnMapOverlay, R.id.valueMapOverlay, R.array.PrefMapOverlay },
				{ R.id.btnShowLocationOnMap, R.id.valueShowLocationOnMap, R.array.PrefYesNo },
				{ R.id.btnDistance, R.id.valueDistance, R.array.PrefDistanceUnits },
				{ R.id.btnSpeed, R.id.valueSpeed, R.array.PrefWindSpeedUnits },
				{ R.id.btnTemperature, R.id.valueTemperature, R.array.PrefTemperatureUnits },
				{ R.id.btnProfile, R.id.valueProfile, R.array.PrefFavoritesOrder },
				{ R.id.btnSearchOptions, R.id.valueSearchOptionSettings, R.array.PrefSearchOptions },
				{ R.id.btnAutoRefresh, R.id.valueAutoRefresh, R.array.PrefAutoRefresh },
				{ R.id.btnWidgetUpdateInterval, R.id.valueWidgetUpdateInterval, R.array.PrefWidgetInterval },
				{ R.id.btnShowAds, R.id.valueShowAds, R.array.PrefAds } };
		for (int[] row : rows) {
			activity.findViewById(row[0]).performClick();
			// Idling lets the sub-screen list appear before it is looked up.
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) activity.findViewById(R.id.settingsList);
			String[] labels = activity.getResources().getStringArray(row[2]);
			// Chooses the last label unless it is already shown, and then the one before it, so
			// every row really changes. With three labels and the third one shown, pick is 1;
			// otherwise pick is 2.
			int pick = labels[labels.length - 1].equals(text(row[1])) ? labels.length - 2 : labels.length - 1;
			// The row view is built from the adapter and its button clicked directly, without the
			// ListView laying it out.
			list.getAdapter().getView(pick, null, list).findViewById(R.id.btnSetting).performClick();
			// Back returns from the sub-screen to the settings page, whose value row must now show
			// the chosen label.
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(labels[pick], text(row[1]));
		}
		// A new load reads the stored codes back to the same labels.
		((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root)).loadPreferencesData();
		// Reloading may hide the container, so the test waits for it to show again before reading.
		assertTrue(AppTestSupport.idleUntil(() -> activity.findViewById(R.id.container).getVisibility() == android.view.View.VISIBLE));
		// These labels must be the ones the loop left, now read back from the stored values.
		assertEquals("Fahrenheit", text(R.id.valueTemperature));
		assertEquals("Nautical chart", text(R.id.valueMapOverlay));
	}

	@Test
	public void promoCodeAndPasswordReset() {
		activity.findViewById(R.id.btnEnterPromoCode).performClick();
		AlertDialog promo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) promo.findViewById(R.id.promoCode)).setText("SPRING");
		// The positive button does not apply the code here. It starts sign-up, carrying the
		// entered code along.
		promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent signUp = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		// Building SignUpActivity from that intent must put the code into its promo field.
		SignUpActivity membership = Robolectric.buildActivity(SignUpActivity.class, signUp).setup().get();
		assertEquals("SPRING", ((TextView) membership.findViewById(R.id.signUpPromoCode)).getText().toString());

		activity.findViewById(R.id.btnResetPassword).performClick();
		AlertDialog reset = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) reset.findViewById(R.id.resetEmail)).setText("member@example.com");
		// The answer arrives later, so the test polls for the matching toast text.
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.idleUntil(() -> activity.getString(R.string.reset_password_sent).equals(ShadowToast.getTextOfLatestToast())));

		// An address the server does not know is refused.
		activity.findViewById(R.id.btnResetPassword).performClick();
		((EditText) reset.findViewById(R.id.resetEmail)).setText("nobody@example.com");
		// The earlier dialog object reset is typed into again, not a newly fetched latest dialog.
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the failure string counts; the sent toast left from the first attempt must be
		// replaced.
		assertTrue(AppTestSupport.idleUntil(() -> activity.getString(R.string.reset_password_failed).equals(ShadowToast.getTextOfLatestToast())));
	}
}

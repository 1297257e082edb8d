/*
 * Form screen for one spot alert. onCreate fills the fields from intent extras, using defaults for
 * missing ones, then asks for the user's alert device; only that answer enables Save. saveAlert
 * reads the fields back into an Alert and sends an add or an update through RequestManager. The
 * save, update and delete answers reach doneHandler, which closes the screen.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvarix.android.R;
import com.calvarix.android.data.Alert;
import com.calvarix.android.data.AlertDevice;
import com.calvarix.android.fragment.ActiveAlertsFragment;
import com.calvarix.android.request.AlertDevicesRequest;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;

/**
 * Creates or edits one wind alert of a spot. With "alertId" in the extras it edits that alert
 * (save, enable or disable, delete); otherwise it creates one for the spot "_id".
 */
public class AlertSetupActivity extends Activity {

	/**
	 * An id of 0 means absent; alertId 0 selects create mode.
	 */
	private int spotId, alertId, alertDeviceId;
	/**
	 * The enabled state when the screen opened, compared on save so the status request is sent
	 * only when it has changed.
	 */
	private boolean wasEnabled;
	/**
	 * Passed through from the intent unchanged, since this screen has no control for directions.
	 */
	private ArrayList<Integer> directions;
	private EditText min, max, fromHour, fromMinute, toHour, toMinute, frequency;
	private CheckBox gust, enabled;
	private LinearLayout days;
	private Button save;

	/**
	 * Any answer of the save, status or delete request ends the screen.
	 */
	private Handler doneHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A second answer that arrives after finishing is ignored.
			if (!isFinishing())
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_setup);
		Intent intent = getIntent();
		spotId = intent.getIntExtra("_id", 0);
		alertId = intent.getIntExtra("alertId", 0);
		// When absent, directions become an empty list but days stay null, and null days tick
		// every day below.
		directions = intent.getIntegerArrayListExtra(ActiveAlertsFragment.ALERT_DIRECTIONS);
		if (directions == null)
			directions = new ArrayList<Integer>();
		ArrayList<Integer> alertDays = intent.getIntegerArrayListExtra(ActiveAlertsFragment.ALERT_DAYS);
		wasEnabled = intent.getBooleanExtra(ActiveAlertsFragment.ALERT_ENABLED, true);

		((TextView) findViewById(R.id.alertSpotName)).setText(intent.getStringExtra(ActiveAlertsFragment.ALERT_STATION_NAME));
		min = (EditText) findViewById(R.id.alertMin);
		max = (EditText) findViewById(R.id.alertMax);
		fromHour = (EditText) findViewById(R.id.alertFromHour);
		fromMinute = (EditText) findViewById(R.id.alertFromMinute);
		toHour = (EditText) findViewById(R.id.alertToHour);
		toMinute = (EditText) findViewById(R.id.alertToMinute);
		frequency = (EditText) findViewById(R.id.alertFrequency);
		gust = (CheckBox) findViewById(R.id.alertGust);
		enabled = (CheckBox) findViewById(R.id.alertEnabled);
		days = (LinearLayout) findViewById(R.id.alertDays);
		save = (Button) findViewById(R.id.alertSave);
		Button delete = (Button) findViewById(R.id.alertDelete);

		// Defaults for a new alert: minimum 10, no maximum, 06:00 to 20:00, frequency 1.
		min.setText(String.valueOf(intent.getIntExtra("alertMinThreshold", 10)));
		int maxValue = intent.getIntExtra("alertMaxThreshold", 9999);
		// 9999 stands for no maximum and shows as an empty field; saveAlert turns an empty field
		// back into 9999.
		max.setText(maxValue == 9999 ? "" : String.valueOf(maxValue));
		fromHour.setText(String.valueOf(intent.getIntExtra("fromHour", 6)));
		fromMinute.setText(String.valueOf(intent.getIntExtra("fromMinute", 0)));
		toHour.setText(String.valueOf(intent.getIntExtra("toHour", 20)));
		toMinute.setText(String.valueOf(intent.getIntExtra("toMinute", 0)));
		frequency.setText(String.valueOf(intent.getIntExtra(ActiveAlertsFragment.ALERT_FREQUENCY, 1)));
		// Trigger 1 leaves the gust box unticked and any other value ticks it; a ticked box saves
		// as 2.
		gust.setChecked(intent.getIntExtra("alertTrigger", 1) != 1);
		enabled.setChecked(wasEnabled);
		// Day numbers 1 (first label) to 7; a new alert starts with every day.
		String[] dayNames = getResources().getStringArray(R.array.alert_day_names);
		for (int i = 0; i < dayNames.length; i++) {
			CheckBox day = new CheckBox(this);
			day.setText(dayNames[i]);
			// Example: days [1, 7] tick only the first and last labels.
			day.setChecked(alertDays == null || alertDays.contains(i + 1));
			days.addView(day);
		}

		// The enabled box and Delete apply only to an existing alert.
		enabled.setVisibility(alertId != 0 ? View.VISIBLE : View.GONE);
		delete.setVisibility(alertId != 0 ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RequestManager.getInstance(AlertSetupActivity.this).removeAlert(alertId, doneHandler);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlert();
			}
		});

		// An alert goes to the user's alert device, so saving waits for its id.
		save.setEnabled(false);
		// Runs on the shared thread pool, so it does not wait behind other AsyncTasks queued on
		// the serial executor.
		UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/alert/getAlertDevices");
		new AlertDevicesRequest(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Any answer without an AlertDevice leaves Save disabled.
				if (msg.obj instanceof AlertDevice) {
					alertDeviceId = ((AlertDevice) msg.obj).getId();
					save.setEnabled(true);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
	}

	private void saveAlert() {
		Alert alert = new Alert();
		alert.setSpotId(spotId);
		alert.setAlertId(alertId);
		alert.setAlertDeviceId(alertDeviceId);
		// Empty fields save fallbacks that differ from the opening defaults: min 0, max 9999, from
		// 00:00, to 23:59, frequency 1.
		alert.setWindMin(number(min, 0));
		alert.setWindMax(number(max, 9999));
		alert.setTrigger(gust.isChecked() ? 2 : 1);
		alert.setFrequency(number(frequency, 1));
		alert.setFromHour(number(fromHour, 0));
		alert.setFromMinute(number(fromMinute, 0));
		alert.setToHour(number(toHour, 23));
		alert.setToMinute(number(toMinute, 59));
		alert.setDirections(directions);
		ArrayList<Integer> chosenDays = new ArrayList<Integer>();
		// Checkbox i is day i + 1, matching the numbering used when the boxes were ticked.
		for (int i = 0; i < days.getChildCount(); i++) {
			if (((CheckBox) days.getChildAt(i)).isChecked())
				chosenDays.add(i + 1);
		}
		alert.setDays(chosenDays);

		RequestManager manager = RequestManager.getInstance(this);
		if (alertId == 0) {
			manager.addAlert(alert, doneHandler);
		} else {
			// The status change is sent first, with a handler that does nothing, so its answer
			// does not close the screen; only the update's answer does.
			if (enabled.isChecked() != wasEnabled)
				manager.changeAlertStatus(alertId, enabled.isChecked(), new Handler());
			manager.updateAlert(alert, doneHandler);
		}
	}

	private static int number(EditText field, int empty) {
		String text = field.getText().toString().trim();
		// Surrounding spaces are ignored. Text that is not a whole number, such as "12.5", makes
		// parseInt throw NumberFormatException.
		return TextUtils.isEmpty(text) ? empty : Integer.parseInt(text);
	}
}

package com.calvarix.android.data;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AutoUpdateDetailService extends Service {

	public static final String EXTRA_MESSENGER = "com.calvarix.android.autoupdatedetailservice.EXTRA_MESSENGER";

	private Timer updateTimer = null;
	private Intent autoUpdateIntent = null;

	@Override
	public void onCreate() {
		// A cancelled Timer cannot schedule again, so onStart cancels it and builds a fresh one.
		this.updateTimer = new Timer("AutoUpdateDetailServiceTimer");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("CalvaRix", "Auto Update Detail Started!");
		
		// Each start replaces the intent later ticks read their messenger from.
		autoUpdateIntent = intent;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Integer updateInterval = Integer.parseInt(settings.getString("auto_refresh", "15"));

		// get refresh interval (in minutes)
		if (updateInterval != 0)
			updateInterval *= (1000 * 60);

		// cancel any existing auto-update timers
		this.updateTimer.cancel();

		// exit out if we aren't even supposed to run
		if (updateInterval == 0) {
			return;
		}

		// start new timer for new update interval
		this.updateTimer = new Timer("AutoUpdateDetailServiceTimer");
		// First tick waits one full interval; the default 15 minutes gives 900000 ms delay and
		// period.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				refreshData();
			}
		}, updateInterval, updateInterval);
	}

	protected void refreshData() {
		Log.d("CalvaRix", "Auto Update Detail Triggered!");
		
		// Any failure, such as missing extras or messenger, is swallowed so this tick is skipped
		// and the timer keeps running.
		try {
			// find out where the results should be sent
			Messenger targetMessenger = (Messenger) autoUpdateIntent.getExtras().get(EXTRA_MESSENGER);
			// create an update message and deliver it
			Message message = Message.obtain();
	
			// create a -1 code to signify the auto-update message
			message.arg1 = -1;
	
			try {
				targetMessenger.send(message);
			} catch (RemoteException e) {
				Log.w(getClass().getName(), "Exception sending message", e);
			}
		} catch (Exception e) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d("CalvaRix", "Auto Update Detail Stopped!");
		
		// kill any running update timer
		updateTimer.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; binding is not supported.
		return null;
	}
}

/*
 * Runs AutoUpdateService under Robolectric. One test passes a Messenger in the start intent and
 * calls refreshData directly instead of waiting for the timer, then expects exactly one message
 * with arg1 -1 once the main looper is idled. The other test stores an auto_refresh value of "0"
 * and reads the private updateTimer by reflection, expecting it to exist but already be cancelled.
 */
package com.calvarix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateServiceTest {

	@Test
	public void tickSendsAutoUpdateMessageToStartersMessenger() {
		List<Message> received = new ArrayList<>();
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message, because the looper recycles the original once
				// handleMessage returns.
				received.add(Message.obtain(msg));
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoUpdateService.class).putExtra(AutoUpdateService.EXTRA_MESSENGER, messenger);
		AutoUpdateService service = Robolectric.buildService(AutoUpdateService.class, intent).create().startCommand(0, 1).get();

		service.refreshData();
		// The handler runs on the main looper, so nothing is delivered until that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		assertEquals(-1, received.get(0).arg1);
		service.onDestroy();
	}

	@Test
	public void zeroIntervalSchedulesNothing() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("auto_refresh", "0").commit();
		AutoUpdateService service = Robolectric.buildService(AutoUpdateService.class, new Intent()).create().startCommand(0, 1).get();

		Field field = AutoUpdateService.class.getDeclaredField("updateTimer");
		field.setAccessible(true);
		// Read by reflection because updateTimer is private.
		Timer timer = (Timer) field.get(service);
		assertNotNull(timer);
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException, so reaching fail means
			// the timer is still live.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			fail("the timer of a zero interval must be cancelled");
		} catch (IllegalStateException expected) {
		}
	}
}

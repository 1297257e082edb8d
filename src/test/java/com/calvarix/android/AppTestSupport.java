package com.calvarix.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvarix.android.request.RequestManager;
import com.calvarix.stubs.server.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the app's tests share: the replacement server on loopback, and waiting for the app's background work. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts the replacement server on a free loopback port and points the app's API address at it. */
	public static ApiServer startServer() throws IOException {
		awaitEarlierWork();
		ApiServer server = ApiServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_base_url", server.getBaseUrl()).commit();
		return server;
	}

	/**
	 * The app keeps some state in statics (RequestManager's context among them): waits, at most
	 * five seconds, until background work that an earlier test started no longer runs app code.
	 */
	private static void awaitEarlierWork() {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && runsAppCode()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static boolean runsAppCode() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("com.calvarix.android.") || frame.getClassName().startsWith("com.braravio."))
						return true;
		return false;
	}

	/**
	 * Waits until the app holds a guest session and the guest token fetches that its start began
	 * have landed, as a person signs in only some time after the start.
	 */
	public static void awaitGuestSession() {
		RequestManager.getInstance(RuntimeEnvironment.getApplication()).getWfToken();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in as the replacement server's member through the app's RequestManager. */
	public static RequestManager signIn() {
		awaitGuestSession();
		RequestManager requests = RequestManager.getInstance(RuntimeEnvironment.getApplication());
		requests.authUser("member@example.com", "secret1", null);
		if (!idleUntil(requests::isSignedIn))
			throw new AssertionError("not signed in");
		return requests;
	}

	/** Runs the main looper (and so the results of background requests) until the condition holds, at most thirty seconds. */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Writes what the view shows to target/NAME.png (tests that draw it run in NATIVE graphics mode). */
	public static void screenshot(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * Sends the session requests one at a time through run, which waits for each request and then
 * drains the main looper so the handler records the reply. Setup fetches a guest token directly
 * with TokenRequest and stores it where the requests under test read it.
 */
package com.calvarix.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvarix.android.AppTestSupport;
import com.calvarix.android.data.AlertDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session requests against the replacement server, in the order RequestManager sends them. */
@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest extends AppTestSupport {
	private Application app;
	/**
	 * Copies of every message the handler received, in arrival order, across all requests of one
	 * test.
	 */
	private final List<Message> messages = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message, because Android recycles the one passed to
			// handleMessage once it returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void startGuestSession() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// RequestManager.getWfToken: a guest token, stored under "token" in wfPrefs
		JSONObject token = new TokenRequest().execute(app);
		// Access level 0 marks the token as a guest's, before any sign-in.
		assertEquals(0, token.getJSONObject("wf_user").getInt("access_level"));
		app.getSharedPreferences("wfPrefs", 0).edit().putString("token", token.getString("wf_token")).commit();
	}

	/**
	 * get() blocks until the request has finished, and idling then delivers what it posted to the
	 * main looper. The request must post a message, or the last entry is an earlier reply or the
	 * list is empty.
	 */
	private Message run(Request request, UrlBuilder url) throws Exception {
		request.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
		return messages.get(messages.size() - 1);
	}

	@Test
	public void signInThenReadTheAlertDevice() throws Exception {
		Message signIn = run(new AuthUserRequest(app, handler), new UrlBuilder(app, "/wxengine/rest/session/authUser")
				.addParameter("wf_user", "member@example.com").addParameter("wf_pass", "secret1"));
		assertEquals(0, signIn.what);
		assertEquals("member@example.com", signIn.getData().getString("email"));
		assertEquals(1, signIn.getData().getInt("access_level"));
		assertNotEquals(0, signIn.getData().getInt("profile_id"));
		// Each action label pairs with an action type by position, so the two arrays must have the
		// same length.
		assertEquals(signIn.getData().getStringArray("msg_action_labels").length, signIn.getData().getStringArray("msg_action_types").length);

		Message device = run(new AlertDevicesRequest(app, handler), new UrlBuilder(app, "/wxengine/rest/alert/getAlertDevices"));
		assertEquals(0, device.what);
		assertTrue(((AlertDevice) device.obj).getId() > 0);
		assertEquals(10, ((AlertDevice) device.obj).getMaxMessageCount());
	}

	@Test
	public void wrongPasswordFailsAndInvalidTokenIsReported() throws Exception {
		Message signIn = run(new AuthUserRequest(app, handler), new UrlBuilder(app, "/wxengine/rest/session/authUser")
				.addParameter("wf_user", "member@example.com").addParameter("wf_pass", "wrong"));
		assertEquals(1, signIn.what);

		// Overwrites the stored token, so the token check that follows is expected to answer with
		// code 2.
		app.getSharedPreferences("wfPrefs", 0).edit().putString("token", "expired").commit();
		assertEquals(2, run(new CheckTokenRequest(app, handler), new UrlBuilder(app, "/wxengine/rest/session/checkToken")).what);
	}
}

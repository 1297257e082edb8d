/*
 * Drives the client library's RequestManager against the API server that AppTestSupport starts on
 * loopback before each test. Each request posts its result to a Handler. The call() helper hands
 * the request a main-looper Handler, then idles the Robolectric main looper until a message
 * arrives. Most tests first take a guest token with getToken or sign in with signInThroughLibrary,
 * because later calls read the token the library stored. The checks rely on what being 0 on
 * success, with obj carrying the parsed reply.
 */
package com.braravio.library.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.braravio.library.WFHelper;
import com.braravio.library.data.ModelData;
import com.braravio.library.data.ModelDataObject;
import com.braravio.library.data.Models;
import com.braravio.library.data.Profile;
import com.braravio.library.data.Profiles;
import com.calvarix.android.AppTestSupport;
import com.calvarix.android.WFConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

/** The client library's RequestManager against the replacement API server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest extends AppTestSupport {

    private static final String EMAIL = "member@example.com";

    private static final String PASSWORD = "secret1";

    private final RequestManager lib = RequestManager.getInstance();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts a call with a Handler on the main looper and returns the message it receives. */
    private Message call(Consumer<Handler> request) throws InterruptedException {
        // Touched only on the test thread, since idle() dispatches the handler's messages there.
        final List<Message> received = new ArrayList<Message>();
        request.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The copy is needed because Android recycles a Message after handleMessage
                // returns, and the original's fields may be cleared.
                received.add(Message.obtain(msg));
            }
        });
        // Waits at most 1000 rounds of 10 ms, about ten seconds. Each round lets the background
        // thread work, then idles the looper to deliver what it posted.
        for (int i = 0; i < 1000 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no message", received.isEmpty());
        // Only the first message counts; any later one is ignored.
        return received.get(0);
    }

    /** A library session signed in as the test member; returns the sign-in reply. */
    private JSONObject signInThroughLibrary() throws InterruptedException {
        // Sign-in runs on top of a fresh guest token, and what must be 0 at both steps.
        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);
        Message auth = call(h -> lib.authUser(context, WFConfig.apiKey, EMAIL, PASSWORD, h));
        assertEquals(0, auth.what);
        // The reply JSON holds fields the tests read, such as profile_id and member_level_name.
        return (JSONObject) auth.obj;
    }

    private String token() {
        // Read fresh on each use, so a call gets whatever token the latest getToken or authUser
        // stored.
        return WFHelper.getInstance().getToken(context);
    }

    private JSONArray profilesJson() {
        // A synchronous fetch that skips the handler, so the tests see server state directly.
        // optJSONArray yields null when "profiles" is absent.
        return RequestUtilities.getJSONfromURL(UrlBuilderLib.getInstance().getUrl(context, "/wxengine/rest/profile/getProfiles",
                WFConfig.apiKey, token(), new HashMap<String, String>())).optJSONArray("profiles");
    }

    @Test
    public void profilesOfTheSignedInMemberAndNoneWhenSignedOut() throws Exception {
        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);
        Message signedOut = call(h -> lib.getProfiles(context, WFConfig.apiKey, token(), h));
        // With only a guest token the reply fails, and Profiles carries a null list rather than an
        // empty one.
        assertTrue(signedOut.what != 0);
        assertNull(((Profiles) signedOut.obj).getProfiles());

        int active = signInThroughLibrary().getInt("profile_id");
        Message msg = call(h -> lib.getProfiles(context, WFConfig.apiKey, token(), h));
        assertEquals(0, msg.what);
        boolean found = false;
        for (Profile profile : ((Profiles) msg.obj).getProfiles()) {
            // The |= keeps found true once any profile matches the active id with a non-empty
            // name.
            found |= profile.getProfileID() == active && profile.getName().length() > 0;
        }
        assertTrue(found);
    }

    @Test
    public void modelDataByPositionAndNullForAnUnknownModel() throws Exception {
        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);
        // Model 2 at 37.8, -122.46; index 1 of the reply list holds the ModelData.
        Message msg = call(h -> lib.getModelDataByLatLon(context, WFConfig.apiKey, 37.8, -122.46, 2, h));
        assertEquals(0, msg.what);
        ModelData data = (ModelData) ((List) msg.obj).get(1);
        assertEquals("North America 12 km", data.getModelName());
        ModelDataObject point = data.getModelData().get(1);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Parsing and reformatting in UTC returns the same string only if the time uses exactly
        // this pattern with offset +0000.
        assertEquals(point.getModel_time_utc(), utc.format(utc.parse(point.getModel_time_utc())));
        // 3600000 ms is one hour between the first two points.
        assertEquals(3600000, utc.parse(point.getModel_time_utc()).getTime() - utc.parse(data.getModelData().get(0).getModel_time_utc()).getTime());
        assertTrue(point.getWind_dir_text().length() > 0);

        Message unknown = call(h -> lib.getModelDataByLatLon(context, WFConfig.apiKey, 37.8, -122.46, 7, h));
        assertTrue(unknown.what != 0);
        // Even for the unknown model 7, the list keeps two entries with null at index 1, so
        // callers can index it without a size check.
        assertEquals(2, ((List) unknown.obj).size());
        assertNull(((List) unknown.obj).get(1));
    }

    @Test
    public void availableModelsByArea() throws Exception {
        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);
        Message msg = call(h -> lib.getAvailableModelsByArea(context, WFConfig.apiKey, 38.0, -122.0, 37.0, -123.0, h));
        assertEquals(0, msg.what);
        // Index 0 of the reply list names the request type; index 1 holds the models.
        assertEquals("GetAvailableModelsRequest", ((List) msg.obj).get(0));
        List<Models> models = (List<Models>) ((List) msg.obj).get(1);
        assertEquals(2, models.size());
        assertEquals("America/Los_Angeles", models.get(1).getLocalTimeZone());
        assertEquals("2", models.get(1).getModelID());
        assertEquals(1, models.get(1).getModelRuns().get(0).getTimeStep());

        // Two replies that both wait for the handler keep their own models.
        final List<Message> replies = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                replies.add(Message.obtain(m));
            }
        };
        // doInBackground and onPostExecute are called directly, so they run synchronously on the
        // test thread. Both background steps finish before either post, so results shared between
        // instances would show up as the bay reply getting the Alps models.
        GetAvailableModelsRequest bay = new GetAvailableModelsRequest(context, handler), alps = new GetAvailableModelsRequest(context, handler);
        String bayCode = bay.doInBackground(WFConfig.apiKey, token(), RequestManager.MODEL_GET_AVAILABLE_AREA, "38.0", "-122.0", "37.0", "-123.0");
        String alpsCode = alps.doInBackground(WFConfig.apiKey, token(), RequestManager.MODEL_GET_AVAILABLE_AREA, "46.0", "11.0", "45.0", "10.0");
        bay.onPostExecute(bayCode);
        alps.onPostExecute(alpsCode);
        // One idle delivers both posted messages in posting order, so replies.get(0) is the bay
        // reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((List<Models>) ((List) replies.get(0).obj).get(1)).get(1).getModelID());
        assertEquals("3", ((List<Models>) ((List) replies.get(1).obj).get(1)).get(1).getModelID());
    }

    @Test
    public void saveActiveMapContainerOnlyWhenSignedIn() throws Exception {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("container_type_id", "Map");
        map.put("name", "Bay map");
        // options is a JSON string here but comes back from the server as a nested object.
        map.put("options", "{\"lat\":37.8,\"lon\":-122.4,\"zoom\":9}");
        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);
        // Holding only a guest token, the save reports Boolean.FALSE in obj.
        assertEquals(Boolean.FALSE, call(h -> lib.saveActiveMapContainer(context, WFConfig.apiKey, token(), h, map)).obj);

        // profile_id goes in as a string taken from the sign-in reply.
        map.put("profile_id", signInThroughLibrary().getString("profile_id"));
        Message msg = call(h -> lib.saveActiveMapContainer(context, WFConfig.apiKey, token(), h, map));
        assertEquals(Boolean.TRUE, msg.obj);
        // Read back through profilesJson: the first container of the first profile is the one just
        // saved.
        JSONObject saved = profilesJson().getJSONObject(0).getJSONArray("containers").getJSONObject(0);
        assertEquals("Bay map", saved.getString("name"));
        assertEquals(9, saved.getJSONObject("options").getInt("zoom"));
    }

    @Test
    public void sessionTokenKeptSignInAndTokenCheck() throws Exception {
        Message first = call(h -> lib.getToken(context, WFConfig.apiKey, h));
        assertEquals(0, first.what);
        // The token handed back is the one stored under "token" in the "wfPrefs" preferences.
        assertEquals(context.getSharedPreferences("wfPrefs", 0).getString("token", ""), first.obj);
        // A second getToken yields the same token value.
        assertEquals(first.obj, call(h -> lib.getToken(context, WFConfig.apiKey, h)).obj);

        // A wrong password gives what 1.
        assertEquals(1, call(h -> lib.authUser(context, WFConfig.apiKey, EMAIL, "wrong", h)).what);
        assertEquals("Free", signInThroughLibrary().getString("member_level_name"));
        assertEquals(0, call(h -> lib.checkToken(context, WFConfig.apiKey, h)).what);

        // commit writes synchronously, so the next checkToken reads "expired" and answers 2.
        context.getSharedPreferences("wfPrefs", 0).edit().putString("token", "expired").commit();
        assertEquals(2, call(h -> lib.checkToken(context, WFConfig.apiKey, h)).what);
    }

    @Test
    public void spotSetsByEverySearchType() throws Exception {
        int profileId = signInThroughLibrary().getInt("profile_id");
        // Spot 1002 is added to the active profile before the profile search below runs.
        assertEquals(0, call(h -> lib.addSpotToProfile(context, WFConfig.apiKey, profileId, 1002, h)).what);

        // The id list ends with a comma, and one id still yields exactly one entry, so the
        // trailing comma adds nothing.
        JSONObject byList = (JSONObject) call(h -> lib.getSpotSetByList(context, WFConfig.apiKey, "1001,", h)).obj;
        assertEquals(1, byList.getJSONArray("data_values").length());
        JSONObject byProfile = (JSONObject) call(h -> lib.getSpotSetByProfile(context, WFConfig.apiKey, profileId, h)).obj;
        assertTrue(byProfile.getJSONArray("data_values").toString().contains("Coyote Point"));
        JSONObject bySearch = (JSONObject) call(h -> lib.getSpotSetBySearch(context, WFConfig.apiKey, "Hookipa", h)).obj;
        assertTrue(bySearch.getJSONArray("data_values").toString().contains("Hookipa"));
        // The search box runs from 45.6, -122.0 to 45.8, -121.2 at zoom 10.
        JSONObject byZoom = (JSONObject) call(h -> lib.getSpotSetByZoomLevel(context, WFConfig.apiKey, 45.6, -122.0, 45.8, -121.2, 10, 70, 70, h)).obj;
        assertTrue(byZoom.getJSONArray("data_values").toString().contains("Hood River"));
        // For the lat/lon searches only the success code is checked.
        assertEquals(0, call(h -> lib.getSpotSetByLatLon(context, WFConfig.apiKey, 20.9, -156.4, h)).what);
        assertEquals(0, call(h -> lib.getTideSpotSetByLatLon(context, WFConfig.apiKey, 20.9, -156.4, h)).what);
    }

    @Test
    public void alertsAddListUpdateDeleteAndPushTokens() throws Exception {
        signInThroughLibrary();
        assertEquals(0, call(h -> lib.getAlertDevices(context, WFConfig.apiKey, h)).what);
        // Days are passed as {1, 3, 5} with an empty second array and unit "kph"; the reply obj
        // carries alert_id.
        Message added = call(h -> lib.addAlert(context, WFConfig.apiKey, 1001, 1, 16, 32, 7, 5, 19, 0, 1, "Dawn patrol",
                new int[]{1, 3, 5}, new int[]{}, "kph", h));
        assertEquals(0, added.what);
        int alertId = ((JSONObject) added.obj).getInt("alert_id");

        // Index 0 is taken as the new alert; this holds because each test gets a fresh server, so
        // the member starts with none.
        JSONObject alert = ((JSONObject) call(h -> lib.getAlerts(context, WFConfig.apiKey, h)).obj).getJSONArray("alerts").getJSONObject(0);
        assertEquals(10.0, alert.getDouble("min_threshold"), 0);
        assertEquals("07:05:00", alert.getString("start_time"));
        // The days array comes back as a comma-joined string.
        assertEquals("1,3,5", alert.getString("days"));

        // The update switches the unit to "mph" and the days to {6, 7}; the listing then shows
        // 20.0 and "6,7".
        assertEquals(0, call(h -> lib.updateAlert(context, WFConfig.apiKey, alertId, 1, 20, 30, 6, 0, 20, 0, 1, "Dawn patrol",
                new int[]{6, 7}, new int[]{270}, "mph", h)).what);
        alert = ((JSONObject) call(h -> lib.getAlerts(context, WFConfig.apiKey, h)).obj).getJSONArray("alerts").getJSONObject(0);
        assertEquals(20.0, alert.getDouble("min_threshold"), 0);
        assertEquals("6,7", alert.getString("days"));
        assertEquals(0, call(h -> lib.getAlertHistory(context, WFConfig.apiKey, h)).what);

        assertEquals(0, call(h -> lib.deleteAlert(context, WFConfig.apiKey, alertId, h)).what);

        // The same push token is registered and then unregistered, and both succeed.
        assertEquals(0, call(h -> lib.registerAndroidToken(context, WFConfig.apiKey, "push-1", h)).what);
        assertEquals(0, call(h -> lib.unregisterAndroidToken(context, WFConfig.apiKey, "push-1", h)).what);
    }

    @Test
    public void profilesAddRenameSpotsAndDelete() throws Exception {
        signInThroughLibrary();
        // The addProfile reply JSON carries the new profile_id, which the later calls use.
        int id = ((JSONObject) call(h -> lib.addProfile(context, WFConfig.apiKey, "Kite", h)).obj).getInt("profile_id");
        assertEquals(0, call(h -> lib.updateProfile(context, WFConfig.apiKey, id, "Kite spots", h)).what);
        // Looked up by id, the list holds exactly the one profile, already renamed.
        Profiles one = (Profiles) call(h -> lib.getProfileById(context, WFConfig.apiKey, token(), h, id)).obj;
        assertEquals(1, one.getProfiles().size());
        assertEquals("Kite spots", one.getProfiles().get(0).getName());

        assertEquals(0, call(h -> lib.addSpotToProfile(context, WFConfig.apiKey, id, 3001, h)).what);
        assertEquals(0, call(h -> lib.removeSpotFromProfile(context, WFConfig.apiKey, id, 3001, h)).what);

        assertEquals(0, call(h -> lib.deleteProfile(context, WFConfig.apiKey, id, h)).what);
        // Checked on the server directly: after the delete, no profile carries the new name.
        assertFalse(profilesJson().toString().contains("Kite spots"));
    }

    @Test
    public void tidesAndOperationalForecasts() throws Exception {
        // Tide events are asked for before this test calls getToken.
        JSONObject tides = (JSONObject) call(h -> lib.getTideEventsByStationName(context, WFConfig.apiKey, h)).obj;
        assertTrue(tides.getJSONArray("tide_events").length() > 0);

        assertEquals(0, call(h -> lib.getToken(context, WFConfig.apiKey, h)).what);

        JSONObject near = (JSONObject) call(h -> lib.getAvailableOperationalForecastsByLatLon(context, WFConfig.apiKey, 20.9, -156.4, h)).obj;
        // The first forecast near Maui supplies the id that getOperationalForecastById must
        // resolve to "Maui".
        int id = near.getJSONArray("forecasts").getJSONObject(0).getInt("forecast_id");
        JSONObject area = (JSONObject) call(h -> lib.getAvailableOperationalForecastsByArea(context, WFConfig.apiKey, 46.0, -121.0, 35.0, -123.0, h)).obj;
        assertTrue(area.getJSONArray("forecasts").length() > 0);
        JSONObject byId = (JSONObject) call(h -> lib.getOperationalForecastById(context, WFConfig.apiKey, id, h)).obj;
        assertEquals("Maui", byId.getJSONArray("forecasts").getJSONObject(0).getString("name"));
    }

    /** The parse rules of available models, on answers the replacement server never gives. */
    @Test
    public void availableModelsParseRunsTimeZonesAndMissingFields() throws Exception {
        // A one-element array lets the server handler read whichever body the test sets next.
        final String[] answer = new String[1];
        // Port 0 picks a free port.
        HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.createContext("/", ex -> {
            // Every path gets the same body, with status 200 and its exact length.
            byte[] body = answer[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        canned.start();
        // Overrides the base URL that AppTestSupport set, so the library's requests reach this
        // server. commit makes it take effect before the call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_base_url", "http://localhost:" + canned.getAddress().getPort()).commit();
        try {
            // The first run is complete; the second has only a name, to test the defaults.
            String runs = "\"model_runs\": [{\"model_run_id\": 7, \"time_step\": 3, \"start_time_utc\": \"2024-05-01 00:00:00+0000\"}, {\"model_run_name\": \"12z\"}]";
            answer[0] = "{\"status\": {\"status_code\": 0}, \"local_timezone\": \"Europe/Rome\", \"local_timezone_short\": \"CEST\","
                    + " \"model_summary\": [{\"model_name\": \"Lake\", " + runs + "}]}";
            List<Models> models = new ArrayList<Models>();
            // The sync call returns the status code as a string and fills the given list.
            assertEquals("0", GetAvailableModelsRequest.getAvailableModelsSync(context, models, WFConfig.apiKey, "t", "6", "46", "11", "45", "10"));
            // A missing model_id parses as "-1", and each model takes the top-level time zone.
            assertEquals("-1", models.get(0).getModelID());
            assertEquals("Europe/Rome", models.get(0).getLocalTimeZone());
            assertEquals("7", models.get(0).getModelRuns().get(0).getModelRunId());
            assertEquals(3, models.get(0).getModelRuns().get(0).getTimeStep());
            assertEquals("12z", models.get(0).getModelRuns().get(1).getModelRunName());
            // A missing time_step parses as 0.
            assertEquals(0, models.get(0).getModelRuns().get(1).getTimeStep());

            // Status code 2 is returned as is, and no models are added even though model_summary
            // is present.
            answer[0] = "{\"status\": {\"status_code\": 2}, \"local_timezone\": \"Europe/Rome\", \"model_summary\": [{\"model_id\": 3, " + runs + "}]}";
            models.clear();
            assertEquals("2", GetAvailableModelsRequest.getAvailableModelsSync(context, models, WFConfig.apiKey, "t", "7", "45.6", "10.8"));
            assertTrue(models.isEmpty());
        } finally {
            // stop(0) sits in finally, so a failed assertion does not leave this server bound.
            canned.stop(0);
        }
    }
}

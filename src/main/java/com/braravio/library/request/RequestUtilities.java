/*
 * Fetches and parses JSON for the request tasks, and converts wind speeds between units.
 */
package com.braravio.library.request;

import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RequestUtilities {

    /** GETs the URL and parses the answer; null when there is no answer or it is not JSON. */
    public static JSONObject getJSONfromURL(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A status of 400 or above reads the error body instead, so the server's JSON error
            // and its status code still reach the caller.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \\A delimiter makes the whole body one token; an empty or non-JSON body
                // throws and ends in the null below.
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            Log.e("RequestUtilities", "No JSON from " + url + ": " + e);
            return null;
        }
    }

    /** Converts a wind speed between "mph", "kph", "kts" and "mps", rounded to whole units. */
    public static int convertSpeed(String fromUnits, String toUnits, int value) {
        // Both units go through mph: 10 kts is 10 × 1.15078 / 1 = 11.5 mph, which rounds to 12. An
        // unknown unit counts as mph.
        return (int) Math.round(value * mphPerUnit(fromUnits) / mphPerUnit(toUnits));
    }

    private static double mphPerUnit(String units) {
        if ("kph".equalsIgnoreCase(units)) {
            return 0.621371;
        } else if ("kts".equalsIgnoreCase(units)) {
            return 1.15078;
        } else if ("mps".equalsIgnoreCase(units)) {
            return 2.23694;
        }
        return 1;
    }
}

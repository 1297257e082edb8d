/*
 * Holds the client library's API key in a static field that other code may replace.
 */
package com.calvarix.android;

/**
 * The app's settings for the client library: the API key it sends as wf_apikey.
 */
public class WFConfig {

    public static String apiKey = "calvarix-android";
}

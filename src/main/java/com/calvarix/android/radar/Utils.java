/*
 * Turns the clock into radar and satellite frame times, formats them for tile addresses and for
 * the date label, builds the satellite frame addresses on the API host, and manages the folders
 * that hold each animation's frames. getSatelliteUrlArray takes its times from getSatelliteDates
 * and formats each with getFormattedRadarTimeString, then moves each address onto the API host
 * through onApiHost. createWorkingDirectory and getWorkingDirectory resolve the same path under
 * the app's external files folder, so frames are read from the same folder they are saved to.
 */
package com.calvarix.android.radar;


import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.Util;
import com.calvarix.android.fragment.UniversalMapFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times, addresses and folders of the radar and satellite frames.
 */
public class Utils {
    private static final String APP_FOLDER = "Wind Alert";
    private static final long RADAR_STEP = 5 * 60 * 1000;
    private static final long SATELLITE_STEP = 30 * 60 * 1000;
    private static final int SATELLITE_FRAMES = 12;

    /**
     * The frame time as the tile addresses take it: UTC, in the form RadarDates gives.
     */
    public static String getFormattedRadarTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The frame time as the date label shows it, in local time.
     */
    public static String getVisibleFormattedRadarTimeString(Date date) {
        return new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * The newest radar frame time: now, rounded down to the radar's 5-minute step.
     */
    public static Date getCurrentRadarTimeValue() {
        long now = System.currentTimeMillis();
        // Rounds down in epoch milliseconds, which count in UTC, so 12:07:30 UTC gives 12:05:00
        // UTC; a time that falls exactly on a step is kept as it is.
        return new Date(now - now % RADAR_STEP);
    }

    /**
     * The addresses of the satellite frames, oldest first, half an hour apart: each the tile under
     * the camera target at the zoom where one tile covers the view.
     */
    public static String[] getSatelliteUrlArray(double lat, double lon, double zoom, int height, int width) {
        // Counts the 256-pixel tiles across the larger side of the view and never goes below one,
        // so a 1080 by 1920 view gives 7.5.
        double tiles = Math.max(Math.max(width, height), 256) / 256.0;
        // Lowers the zoom by log2 of that tile count so that one tile spans the view: zoom 10 with
        // 7.5 tiles gives floor(10 - 2.91) = 7, and a negative result is held at 0.
        int z = (int) Math.max(0, Math.floor(zoom - Math.log(tiles) / Math.log(2)));
        int n = 1 << z;
        double latRad = Math.toRadians(lat);
        // Computes the Web Mercator column and row of the target and clamps both to 0..n-1, so
        // longitude 180, or a latitude beyond the projection's range, still lands on a real tile.
        int x = Math.min(n - 1, Math.max(0, (int) Math.floor((lon + 180) / 360 * n)));
        int y = Math.min(n - 1, Math.max(0, (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n)));

        Date[] dates = getSatelliteDates();
        String[] urls = new String[SATELLITE_FRAMES];
        for (int i = 0; i < SATELLITE_FRAMES; i++) {
            urls[i] = onApiHost(String.format(Locale.US, UniversalMapFragment.SATELLITE_URL, x, y, z, getFormattedRadarTimeString(dates[i])));
        }
        return urls;
    }

    /**
     * The times of the satellite frames, oldest first, half an hour apart.
     */
    public static Date[] getSatelliteDates() {
        long now = System.currentTimeMillis();
        long newest = now - now % SATELLITE_STEP;
        Date[] dates = new Date[SATELLITE_FRAMES];
        for (int i = 0; i < SATELLITE_FRAMES; i++) {
            // Oldest first: i = 0 lies 11 steps (5.5 hours) before the newest half-hour slot, and
            // i = 11 is the newest slot itself.
            dates[i] = new Date(newest - (SATELLITE_FRAMES - 1 - i) * SATELLITE_STEP);
        }
        return dates;
    }

    public static void deleteRecursive(File file) {
        Util.deleteRecursive(file);
    }

    /**
     * Makes the folder where DownloadFiles saves the frames of dir and CustomAnimationView reads
     * them.
     */
    public static File createWorkingDirectory(String dir) {
        File folder = getWorkingDirectory(dir);
        // The result of mkdirs is ignored, so the File comes back both when the folder already
        // exists and when creating it fails.
        folder.mkdirs();
        return folder;
    }

    static File getWorkingDirectory(String dir) {
        return new File(CalvaRixApplication.getInstance().getExternalFilesDir(null), APP_FOLDER + "/" + dir);
    }

    /** The address with the scheme and host of the API address setting. */
    static String onApiHost(String url) {
        // Strips trailing slashes from the base and drops the url's leading scheme and host
        // (lowercase scheme only), so only the url's path and query follow the base; a url without
        // a scheme is appended whole.
        return UniversalMapFragment.apiBase().replaceAll("/+$", "") + url.replaceFirst("^[a-z]+://[^/]+", "");
    }
}

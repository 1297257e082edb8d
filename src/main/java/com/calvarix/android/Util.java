/*
 * Stateless helpers for connectivity, screen metrics, files, list sizing, ad markup and time zone
 * offsets.
 */
package com.calvarix.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens.
 */
public class Util {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Example: 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursive(File file) {
        // listFiles returns null for a plain file, which is then simply deleted. Folders are
        // emptied first, because only an empty folder can be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        file.delete();
    }

    /** [1, 3, 5] gives "1,3,5". */
    public static String createStringList(ArrayList<Integer> list) {
        // A comma goes before every value except the first; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (Integer i : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        return sb.toString();
    }

    /** The bitmap turned clockwise about its centre by the given degrees. */
    public static BitmapDrawable rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // Rotates about the centre, and createBitmap sizes the result to the rotated bounds. A
        // 40x20 bitmap turned 90 degrees gives 20x40. Filtering smooths the edges at other angles.
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        return new BitmapDrawable(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /** Sizes a ListView inside a scroll view to the height of all its rows; no adapter, no change. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
            return;
        // A list not laid out yet (hidden until now by its empty view) is 0 wide: its rows are
        // then measured against the screen's width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth() > 0 ? listView.getWidth()
                : listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int height = 0;
        // Every row is inflated fresh, with no recycled view, so each row costs a full inflate and
        // measure.
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // An AT_MOST width lets a row wrap its text to the list's width, and an UNSPECIFIED
            // height lets the row take its full natural height.
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three rows of 48 px with a 2 px divider give 148.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /** The ad slot for the primary activity, a 320x45 banner or the tall tower. */
    public static String bannerAdPa(Context context, boolean banner) {
        String activity = PreferenceManager.getDefaultSharedPreferences(context).getString("primary_activity", "Fish");
        // Example: the default "Fish" gives "banner_fish" or "tower_fish". Locale.US keeps the
        // lowercasing free of language-specific rules, such as the Turkish dotless i.
        return (banner ? "banner_" : "tower_") + activity.toLowerCase(Locale.US);
    }

    /** The HTML page that holds one ad slot of the given size on the given background. */
    public static String adManagerString(String slot, Integer width, Integer height, String hexColor) {
        // Locale.US keeps the digits in ASCII.
        return String.format(Locale.US, "<html><body style=\"margin:0;background:%s\"><div id=\"%s\" style=\"width:%dpx;height:%dpx\"></div></body></html>",
                hexColor, slot, width, height);
    }

    /**
     * The zone's offset from GMT at the given local time ("yyyy-MM-dd HH:mm:ss"), such as "-07:00";
     * an unreadable time uses now.
     */
    public static String timeZone(String timeZone, String currentLocalTime) {
        // An unknown zone id gives GMT, so the result is "+00:00".
        TimeZone zone = TimeZone.getTimeZone(timeZone);
        long when = System.currentTimeMillis();
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Parsing in the zone itself makes the instant match that local time, so daylight
            // saving is judged at that moment, not now.
            format.setTimeZone(zone);
            when = format.parse(currentLocalTime).getTime();
        } catch (Exception e) {
            // keep now
        }
        // Example: an offset of -25200000 ms is -420 minutes and gives "-07:00"; an offset of 330
        // minutes gives "+05:30".
        int minutes = zone.getOffset(when) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}

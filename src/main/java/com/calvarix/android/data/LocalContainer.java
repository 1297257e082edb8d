/*
 * Holds only the containers table's content URI, built from DataProvider's authority with the
 * containers path appended.
 */
package com.calvarix.android.data;

import android.net.Uri;

import com.calvarix.android.database.DataProvider;

/**
 * Containers (saved maps) kept on the device while signed out; rows are keyed by local_map_id.
 */
public class LocalContainer {
    public static final class Containers {
        public static final Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/containers");
    }
}

/*
 * Maps content URIs onto the three tables of DbHelper's database and runs queries, inserts,
 * deletes and updates on them. The static matcher gives each table an even code for its collection
 * URI and the next odd code for its single-row URI. So code / 2 indexes TABLES, and code % 2
 * decides whether an _id filter is added. where and whereArgs add that filter and its argument
 * together, which keeps the placeholder and its value aligned. onCreate must run before any
 * operation, because it creates the helper every operation uses.
 */
package com.calvarix.android.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the spots, users and containers tables of DbHelper's database:
 * content://AUTHORITY/TABLE for all rows and content://AUTHORITY/TABLE/ID for one row. An insert
 * replaces the row with the same _id.
 */
public class DataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.calvarix.android.provider";
    public static final String SPOTS = "spots";
    public static final String USERS = "users";
    public static final String CONTAINERS = "containers";

    /**
     * Codes for unregistered URIs come back as NO_MATCH, which match turns into an exception.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {SPOTS, USERS, CONTAINERS};

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
    }

    private DbHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DbHelper(getContext());
        return true;
    }

    /**
     * Throwing here means each operation fails with IllegalArgumentException instead of indexing
     * TABLES with -1 / 2.
     */
    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /**
     * For an item URI, "_id=?" is ANDed onto the caller's selection; for a collection URI the
     * selection passes through unchanged and may be null.
     */
    private static String where(Uri uri, String selection) {
        return match(uri) % 2 == 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    /**
     * The row id from the last path segment goes after the caller's args, matching the "_id=?"
     * placeholder that where puts last. For example, spots/12 with "name=?" and {"x"} becomes
     * "(name=?) AND (_id=?)" with {"x", "12"}.
     */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return match(uri) % 2 == 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()})
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLES[match(uri) / 2], projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // For example, users/3 gives
        // "vnd.android.cursor.item/com.calvarix.android.provider.users", and users gives the
        // ".dir/" form.
        return (match(uri) % 2 == 1 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + AUTHORITY + "." + TABLES[match(uri) / 2];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes any row that conflicts on a unique key such as _id before
        // inserting. insertWithOnConflict returns -1 on failure, so the caller gets null instead
        // of a URI; on success the new row id is appended to the given URI.
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLES[match(uri) / 2], null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a collection URI with a null selection removes every
        // row of the table.
        return helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; the item form changes at most the row with that _id.
        return helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }
}

/*
 * Creates the app's SQLite file with four tables the first time it is opened. getInstance shares
 * one lazily built helper on the application context, while DataProvider builds its own through
 * the package-private constructor. The tables are created only when SQLiteOpenHelper finds a file
 * with no schema version; it opens the file on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
package com.calvarix.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvarix.android.CalvaRixApplication;

/**
 * The app's one SQLite database: the onsite reports of OnsiteReportsDAO and the spots, users and
 * local containers tables that DataProvider serves.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "calvarix.db";
    /**
     * Raising this sends existing files through onUpgrade instead of onCreate, so schema changes
     * written in onCreate reach only fresh installs.
     */
    private static final int DATABASE_VERSION = 1;
    private static DbHelper instance;

    /**
     * Synchronized so that two threads calling it first still build one helper; the application
     * context outlives any activity.
     */
    public static synchronized DbHelper getInstance() {
        if (instance == null)
            instance = new DbHelper(CalvaRixApplication.getInstance());
        return instance;
    }

    DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the ids of deleted reports.
        db.execSQL("CREATE TABLE " + OnsiteReportsDAO.TABLE_ONSITE_REPORTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mobile_obs_id TEXT, timestamp TEXT, timezone TEXT, app_id TEXT, unique_id TEXT, primary_activity TEXT,"
                + " note TEXT, narrative TEXT, latitude REAL, longitude REAL, lull REAL, gust REAL, avg REAL,"
                + " temperature REAL, direction INTEGER, server_id INTEGER)");
        // Here _id is a plain INTEGER PRIMARY KEY, so rows keep whatever id the inserter supplies,
        // and DataProvider's replacing insert overwrites the row with that id.
        db.execSQL("CREATE TABLE " + DataProvider.SPOTS + " (_id INTEGER PRIMARY KEY, name TEXT, wind_direction_text TEXT,"
                + " source_message TEXT, spot_message TEXT, status_message TEXT, timestamp TEXT, wind_desc TEXT,"
                + " fav_spot_id INTEGER, wind_direction_deg INTEGER, favorite_sort_order INTEGER, provider INTEGER,"
                + " rank INTEGER, region_id INTEGER, status_id INTEGER, spot_type INTEGER, wind_speed_average REAL,"
                + " wind_speed_gust REAL, latitude REAL, longitude REAL, wind_speed_lull REAL, wave_height REAL,"
                + " wave_period REAL, air_temperature REAL, water_temperature REAL, pressure REAL, distance REAL,"
                + " alert_active INTEGER, alert_exists INTEGER, is_favorite INTEGER, upgrade_available INTEGER,"
                + " last_wind_ob_utc INTEGER)");
        db.execSQL("CREATE TABLE " + DataProvider.USERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT,"
                + " access_level INTEGER, email TEXT, member_level_name TEXT, member_level TEXT, zip TEXT, token TEXT,"
                + " profile_id INTEGER, show_ads TEXT, show_ads_toggle TEXT, default_ads_toggle_state TEXT, can_toggle_ads TEXT)");
        // The id of a local container is generated; local_map_id is the only other column.
        db.execSQL("CREATE TABLE " + DataProvider.CONTAINERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_map_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

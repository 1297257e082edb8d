/*
 * Inserts, updates, deletes and reads rows of the onsite_reports SQLite table through the shared
 * DbHelper instance. Each synchronous method locks on DbHelper.class, gets the database, does its
 * work and closes the database before the lock is released, so calls from different threads run
 * one at a time. Each Async method runs its synchronous counterpart inside an AsyncTask, off the
 * main thread. For insert and get, the result is then handed to an optional listener in
 * onPostExecute. The column name constants tie the columns written by toCv to the fields that
 * getReport reads back.
 */
package com.calvarix.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.calvarix.android.data.OnsiteReportData;

public class OnsiteReportsDAO {
    public static final String TABLE_ONSITE_REPORTS = "onsite_reports";

    /**
     * Row key column. A successful insert copies the generated value into the report, and
     * updateReport and getReport match rows on it.
     */
    public static final String ID = "_id";
    public static final String MOBILE_OBS_ID = "mobile_obs_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String TIMEZONE = "timezone";
    public static final String APP_ID = "app_id";
    public static final String UNIQUE_ID = "unique_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String LULL = "lull";
    public static final String GUST = "gust";
    public static final String AVG = "avg";
    public static final String DIRECTION = "direction";
    public static final String PRIMARY_ACTIVITY = "primary_activity";
    public static final String NOTE = "note";
    public static final String SERVER_ID = "server_id";
    public static final String NARRATIVE = "narrative";
    public static final String TEMPERATURE = "temperature";

    /**
     * Callbacks for insertReportAsync and getReportAsync. AsyncTask calls onPostExecute on the
     * main thread, so both callbacks run there.
     */
    public interface IOnsiteReportsDAOListener {
        public void onReportInserted(OnsiteReportData report);
        public void onGetReport(OnsiteReportData report);
    }

    public void insertReport(OnsiteReportData onsiteReport) {
        // The shared class lock keeps one call's open, work and close sequence from interleaving
        // with another call that would close the same database.
        synchronized (DbHelper.class) {
            SQLiteDatabase database = DbHelper.getInstance().getWritableDatabase();

            // If no database is available, the call returns silently and the report's id is left
            // unchanged.
            if (database == null) {
                return;
            }

            ContentValues cv = onsiteReport.toCv();

            // insert returns the new row id, or -1 on failure. Only a real id is written back, so
            // after a failure the report keeps whatever id it had.
            long id = database.insert(TABLE_ONSITE_REPORTS, null, cv);

            if (id != -1) {
                onsiteReport.setId(id);
            }

            database.close();
        }
    }

    /**
     * Runs insertReport on a background thread and then passes the same report object to
     * onReportInserted. The report carries its new id if the insert worked. A null listener is
     * accepted.
     */
    public void insertReportAsync(final OnsiteReportData onsiteReport, final IOnsiteReportsDAOListener listener) {
        AsyncTask<Void, Void, OnsiteReportData> task = new AsyncTask<Void, Void, OnsiteReportData>() {
            @Override
            protected OnsiteReportData doInBackground(Void... params) {
                insertReport(onsiteReport);
                return onsiteReport;
            }

            @Override
            protected void onPostExecute(OnsiteReportData report) {
                if (listener != null) {
                    listener.onReportInserted(report);
                }
            }
        };

        // From Honeycomb on, execute runs tasks one after another on a single thread, so the
        // thread pool executor is chosen to let tasks start in parallel. Their database work is
        // still serialized by the DbHelper lock.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }

    public void updateReport(OnsiteReportData report) {
        // An id of -1 is refused with a log entry, and no database work is done.
        if (report.getId() == -1) {
            Log.e("OnsiteReportsDAO", "Invalid report id");
            return;
        }

        synchronized (DbHelper.class) {
            SQLiteDatabase database = DbHelper.getInstance().getWritableDatabase();

            if (database == null) {
                return;
            }

            // The values from toCv overwrite the row whose _id equals the report's id, which is
            // passed as a bound argument. If no row matches, nothing changes.
            ContentValues cv = report.toCv();
            database.update(TABLE_ONSITE_REPORTS, cv, ID + "=?", new String[]{String.valueOf(report.getId())});

            database.close();
        }
    }

    /**
     * No listener is taken, so the caller is never told when or whether the update finished.
     */
    public void updateReportAsync(final OnsiteReportData onsiteReport) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                updateReport(onsiteReport);
                return null;
            }
        };

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }

    public void deleteAllReports() {
        synchronized (DbHelper.class) {
            SQLiteDatabase database = DbHelper.getInstance().getWritableDatabase();

            if (database == null) {
                return;
            }

            // The where clause "1" is true for every row, so the whole table is emptied.
            database.delete(TABLE_ONSITE_REPORTS, "1", null);
            database.close();
        }
    }

    public void deleteAllReportsAsync() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                deleteAllReports();
                return null;
            }
        };

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }

    /**
     * Returns null if the database is unavailable or no row has this id.
     */
    public OnsiteReportData getReport(long id) {
        OnsiteReportData report = null ;

        synchronized (DbHelper.class) {
            SQLiteDatabase database = DbHelper.getInstance().getReadableDatabase();

            if (database == null) {
                return null;
            }

            // The limit "1" stops after the first match. The id is passed as a bound selection
            // argument.
            Cursor cursor = database.query(TABLE_ONSITE_REPORTS, null, ID + "=?", new String[]{String.valueOf(id)}, null, null, null, "1");

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    // Column indexes are looked up by name, so the physical column order in the
                    // table does not matter.
                    int colMobileObsId = cursor.getColumnIndex(MOBILE_OBS_ID);
                    int colTimestamp = cursor.getColumnIndex(TIMESTAMP);
                    int colTimezone = cursor.getColumnIndex(TIMEZONE);
                    int colAppId = cursor.getColumnIndex(APP_ID);
                    int colUniqueId = cursor.getColumnIndex(UNIQUE_ID);
                    int colLatitude = cursor.getColumnIndex(LATITUDE);
                    int colLongitude = cursor.getColumnIndex(LONGITUDE);
                    int colLull = cursor.getColumnIndex(LULL);
                    int colGust = cursor.getColumnIndex(GUST);
                    int colAvg = cursor.getColumnIndex(AVG);
                    int colDirection = cursor.getColumnIndex(DIRECTION);
                    int colPrimaryActivity = cursor.getColumnIndex(PRIMARY_ACTIVITY);
                    int colNote = cursor.getColumnIndex(NOTE);
                    int colServerId = cursor.getColumnIndex(SERVER_ID);
                    int colNarrative = cursor.getColumnIndex(NARRATIVE);
                    int colTemperature = cursor.getColumnIndex(TEMPERATURE);

                    report = new OnsiteReportData();
                    // The setters return the report, which allows one chained call. The id comes
                    // from the parameter rather than the cursor, because it matched the where
                    // clause.
                    report.setId(id)
                            .setMobileObsId(cursor.getString(colMobileObsId))
                            .setTimestamp(cursor.getString(colTimestamp))
                            .setTimezone(cursor.getString(colTimezone))
                            .setAppId(cursor.getString(colAppId))
                            .setUniqueId(cursor.getString(colUniqueId))
                            .setLatitude(cursor.getDouble(colLatitude))
                            .setLongitude(cursor.getDouble(colLongitude))
                            .setLull(cursor.getDouble(colLull))
                            .setGust(cursor.getDouble(colGust))
                            .setAvg(cursor.getDouble(colAvg))
                            .setDirection(cursor.getInt(colDirection))
                            .setPrimaryActivity(cursor.getString(colPrimaryActivity))
                            .setNote(cursor.getString(colNote))
                            .setServerId(cursor.getLong(colServerId))
                            .setNarrative(cursor.getString(colNarrative))
                            .setTemperature(cursor.getDouble(colTemperature));

                }

                // The cursor is closed before the database, and both closes happen inside the
                // lock.
                cursor.close();
            }
            database.close();
        }

        return report;
    }

    /**
     * onGetReport receives null when getReport found no row or had no database.
     */
    public void getReportAsync(final long id, final IOnsiteReportsDAOListener listener) {
        AsyncTask<Void, Void, OnsiteReportData> task = new AsyncTask<Void, Void, OnsiteReportData>() {

            @Override
            protected OnsiteReportData doInBackground(Void... params) {
                return getReport(id);
            }

            @Override
            protected void onPostExecute(OnsiteReportData report) {
                if (listener != null) {
                    listener.onGetReport(report);
                }
            }
        };

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            task.execute((Void[]) null);
        }
    }
}

/*
 * Collects one onsite report's fields through chained setters that each return this. toCv then
 * turns them into a ContentValues row keyed by OnsiteReportsDAO's column names. OnsiteReportPost
 * builds its request body from that same row, so every column written here also reaches the server
 * unless that class removes it. Only the local id can be read back; the other fields are
 * write-only here.
 */
package com.calvarix.android.data;

import android.content.ContentValues;

import com.calvarix.android.database.OnsiteReportsDAO;

/**
 * An onsite report as the user enters it and OnsiteReportsDAO stores it. The id is -1 until the
 * report has a row.
 */
public class OnsiteReportData {
    /**
     * -1 marks a report with no stored row yet, and toCv tests for exactly this value to decide
     * whether to write the id column.
     */
    private long id = -1;
    private long serverId;
    private String mobileObsId, timestamp, timezone, appId, uniqueId, primaryActivity, note, narrative;
    /**
     * The doubles default to 0.0 and the strings to null, and toCv writes them as they are, so an
     * unset measurement is stored as 0.0.
     */
    private double latitude, longitude, lull, gust, avg, temperature;
    private int direction;

    public long getId() { return id; }
    /**
     * Each setter returns this, so a report can be built in one expression such as new
     * OnsiteReportData().setNote(n).setAvg(12.5).
     */
    public OnsiteReportData setId(long id) { this.id = id; return this; }
    public OnsiteReportData setServerId(long serverId) { this.serverId = serverId; return this; }
    public OnsiteReportData setMobileObsId(String mobileObsId) { this.mobileObsId = mobileObsId; return this; }
    public OnsiteReportData setTimestamp(String timestamp) { this.timestamp = timestamp; return this; }
    public OnsiteReportData setTimezone(String timezone) { this.timezone = timezone; return this; }
    public OnsiteReportData setAppId(String appId) { this.appId = appId; return this; }
    public OnsiteReportData setUniqueId(String uniqueId) { this.uniqueId = uniqueId; return this; }
    public OnsiteReportData setPrimaryActivity(String primaryActivity) { this.primaryActivity = primaryActivity; return this; }
    public OnsiteReportData setNote(String note) { this.note = note; return this; }
    public OnsiteReportData setNarrative(String narrative) { this.narrative = narrative; return this; }
    public OnsiteReportData setLatitude(double latitude) { this.latitude = latitude; return this; }
    public OnsiteReportData setLongitude(double longitude) { this.longitude = longitude; return this; }
    public OnsiteReportData setLull(double lull) { this.lull = lull; return this; }
    public OnsiteReportData setGust(double gust) { this.gust = gust; return this; }
    public OnsiteReportData setAvg(double avg) { this.avg = avg; return this; }
    public OnsiteReportData setTemperature(double temperature) { this.temperature = temperature; return this; }
    public OnsiteReportData setDirection(int direction) { this.direction = direction; return this; }

    /** The onsite_reports columns; _id only once the report has one. */
    public ContentValues toCv() {
        // A fresh ContentValues is made on every call, so callers may remove keys without changing
        // the report.
        ContentValues cv = new ContentValues();
        // With id -1 no _id key is put at all, rather than a -1 value; id 42 puts 42.
        if (id != -1) cv.put(OnsiteReportsDAO.ID, id);
        cv.put(OnsiteReportsDAO.MOBILE_OBS_ID, mobileObsId);
        cv.put(OnsiteReportsDAO.TIMESTAMP, timestamp);
        cv.put(OnsiteReportsDAO.TIMEZONE, timezone);
        cv.put(OnsiteReportsDAO.APP_ID, appId);
        cv.put(OnsiteReportsDAO.UNIQUE_ID, uniqueId);
        cv.put(OnsiteReportsDAO.PRIMARY_ACTIVITY, primaryActivity);
        cv.put(OnsiteReportsDAO.NOTE, note);
        cv.put(OnsiteReportsDAO.NARRATIVE, narrative);
        cv.put(OnsiteReportsDAO.LATITUDE, latitude);
        cv.put(OnsiteReportsDAO.LONGITUDE, longitude);
        cv.put(OnsiteReportsDAO.LULL, lull);
        cv.put(OnsiteReportsDAO.GUST, gust);
        cv.put(OnsiteReportsDAO.AVG, avg);
        cv.put(OnsiteReportsDAO.TEMPERATURE, temperature);
        cv.put(OnsiteReportsDAO.DIRECTION, direction);
        // serverId is always written, as 0 when never set, unlike the local id.
        cv.put(OnsiteReportsDAO.SERVER_ID, serverId);
        return cv;
    }
}

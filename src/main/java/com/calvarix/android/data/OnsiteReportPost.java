/*
 * Builds an onsite report request body from a report's column values minus its two id columns.
 */
package com.calvarix.android.data;

import android.content.ContentValues;

import com.calvarix.android.database.OnsiteReportsDAO;

/**
 * The body of an onsite report sent to the server: the report's fields without the local ids.
 */
public class OnsiteReportPost {
    private final ContentValues values;

    public OnsiteReportPost(OnsiteReportData report) {
        values = report.toCv();
        // Removing ID does nothing for an unstored report, because its toCv row has no such key.
        values.remove(OnsiteReportsDAO.ID);
        values.remove(OnsiteReportsDAO.SERVER_ID);
    }

    public ContentValues getValues() {
        return values;
    }
}

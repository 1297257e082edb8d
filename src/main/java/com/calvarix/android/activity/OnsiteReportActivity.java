/*
 * Collects a wind report for the position passed in through startForResult and sends it in two
 * steps. sendReport builds an OnsiteReportData and OnsiteReportsDAO stores it; only in the insert
 * callback is the report posted through RequestManager. A failed post keeps the user on the form
 * with a message. A successful post returns the same latitude and longitude under the keys they
 * came in with.
 */
package com.calvarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvarix.android.R;
import com.calvarix.android.data.OnsiteReportData;
import com.calvarix.android.database.OnsiteReportsDAO;
import com.calvarix.android.request.PostOnsiteReportRequest;
import com.calvarix.android.request.RequestManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The user reports the wind at a position. The report is stored, then posted; once the server
 * took it, the position goes back to the map.
 */
public class OnsiteReportActivity extends Activity {
    /**
     * Used both in the start intent and in the result.
     */
    private static final String LAT_KEY = "onsite_report_lat_key";
    private static final String LON_KEY = "onsite_report_lon_key";

    private double lat;
    private double lon;
    private EditText narrative;
    private EditText note;
    private EditText avg;
    private EditText gust;
    private EditText direction;

    public static void startForResult(Activity activity, double lat, double lon, int requestCode) {
        Intent intent = new Intent(activity, OnsiteReportActivity.class);
        intent.putExtra(LAT_KEY, lat);
        intent.putExtra(LON_KEY, lon);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onsite_report);
        // A missing extra gives 0, so the report would be made for position 0, 0.
        lat = getIntent().getDoubleExtra(LAT_KEY, 0);
        lon = getIntent().getDoubleExtra(LON_KEY, 0);

        ((TextView) findViewById(R.id.reportPosition)).setText(String.format(Locale.US, "%.4f, %.4f", lat, lon));
        narrative = (EditText) findViewById(R.id.reportNarrative);
        note = (EditText) findViewById(R.id.reportNote);
        avg = (EditText) findViewById(R.id.reportAvg);
        gust = (EditText) findViewById(R.id.reportGust);
        direction = (EditText) findViewById(R.id.reportDirection);

        findViewById(R.id.btnSendReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
    }

    private void sendReport() {
        // The timestamp is local wall time in the device's default zone and carries no zone in its
        // text. The zone id is sent alongside, so the two together fix the moment.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Each tap builds a new report with a fresh random mobile id, so sending twice stores and
        // posts two reports.
        final OnsiteReportData report = new OnsiteReportData()
                .setMobileObsId(UUID.randomUUID().toString())
                .setTimestamp(format.format(new Date()))
                .setTimezone(TimeZone.getDefault().getID())
                .setAppId(getPackageName())
                .setPrimaryActivity(PreferenceManager.getDefaultSharedPreferences(this).getString("primary_activity", null))
                .setNarrative(narrative.getText().toString())
                .setNote(note.getText().toString())
                .setLatitude(lat)
                .setLongitude(lon)
                .setAvg(number(avg))
                .setGust(number(gust))
                .setDirection((int) number(direction));

        // The post waits for the insert, so the report is on the phone before the server is asked.
        // What gets posted is the object the DAO hands back.
        new OnsiteReportsDAO().insertReportAsync(report, new OnsiteReportsDAO.IOnsiteReportsDAOListener() {
            @Override
            public void onReportInserted(OnsiteReportData inserted) {
                RequestManager.getInstance(OnsiteReportActivity.this).postOnsiteReport(inserted, new PostOnsiteReportRequest.IOnRequestPostedListener() {
                    @Override
                    public void onRequestPosted(boolean success) {
                        // On failure the stored report stays and the form stays open. The user can
                        // tap send again, which makes a new report.
                        if (!success) {
                            Toast.makeText(OnsiteReportActivity.this, R.string.report_not_sent, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK, new Intent().putExtra(LAT_KEY, lat).putExtra(LON_KEY, lon));
                        finish();
                    }
                });
            }

            @Override
            public void onGetReport(OnsiteReportData report) {
            }
        });
    }

    /**
     * Empty or non-numeric text reads as 0: both "" and "abc" give 0.0. The direction field is
     * then cast to int, so "270.9" becomes 270.
     */
    private static double number(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

/*
 * Takes one OnsiteReportsDAO record through insert, read, update and delete-all, comparing the
 * ContentValues from toCv at each step so every stored column is checked at once.
 */
package com.calvarix.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.calvarix.android.data.OnsiteReportData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnsiteReportsDAOTest {

	@Test
	public void insertReadUpdateAndDeleteAll() {
		OnsiteReportsDAO dao = new OnsiteReportsDAO();
		// The server id is beyond int range, which checks that a long value round-trips.
		OnsiteReportData report = new OnsiteReportData().setNarrative("Gusty").setNote("Whitecaps").setLatitude(37.5)
				.setLongitude(-122.25).setAvg(14.5).setDirection(270).setServerId(9000000000L).setTimezone("America/Los_Angeles");
		dao.insertReport(report);
		// insertReport writes the generated row id back into the report object.
		assertNotEquals(-1, report.getId());

		OnsiteReportData read = dao.getReport(report.getId());
		assertEquals(read.toCv(), report.toCv());

		// The setters return the report itself, so the changed object goes straight into the
		// update.
		dao.updateReport(report.setNarrative("Calm").setGust(20));
		assertEquals(report.toCv(), dao.getReport(report.getId()).toCv());

		dao.deleteAllReports();
		assertNull(dao.getReport(report.getId()));
	}
}

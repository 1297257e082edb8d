package com.calvarix.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.calvarix.android.data.Spot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private static ContentValues row(double avg) {
		ContentValues cv = new ContentValues();
		cv.put("_id", 42);
		cv.put("name", "Pier");
		cv.put("wind_direction_text", "NW");
		cv.put("timestamp", "2024-05-01 13:45:00-0700");
		cv.put("wind_desc", "12 mph NW");
		cv.put("wind_direction_deg", 315);
		cv.put("provider", 1047);
		cv.put("status_id", 7);
		cv.put("spot_type", 1);
		cv.put("wind_speed_average", avg);
		cv.put("latitude", 37.5);
		cv.put("longitude", -122.25);
		cv.put("is_favorite", true);
		cv.put("last_wind_ob_utc", 0L);
		return cv;
	}

	/** SpotSetRequest's writes (update by id, insert, then a bulk insert of the same rows) leave one row that reads back into a Spot. */
	@Test
	public void spotRowsStoredAsSpotSetRequestWritesThemReadBackIntoASpot() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals(0, resolver.update(ContentUris.withAppendedId(Spot.CONTENT_URI, 42), row(10.0), null, null));
		resolver.insert(Spot.Spots.CONTENT_URI, row(10.0));
		assertEquals(1, resolver.update(ContentUris.withAppendedId(Spot.CONTENT_URI, 42), row(11.0), null, null));
		assertEquals(1, resolver.bulkInsert(Spot.Spots.CONTENT_URI, new ContentValues[]{row(12.0)}));

		Cursor all = resolver.query(Spot.Spots.CONTENT_URI, new String[]{"_id", "name"}, "is_favorite = 1", null, null);
		assertEquals(1, all.getCount());
		all.close();

		Cursor c = resolver.query(ContentUris.withAppendedId(Spot.CONTENT_URI, 42), null, null, null, null);
		assertTrue(c.moveToFirst());
		Spot spot = new Spot();
		spot.populateFromCursor(c);
		c.close();
		assertEquals(42, spot.getSpotId());
		assertEquals("Pier", spot.getName());
		assertEquals("NW", spot.getWindDirectionTxt());
		assertEquals(315, spot.getWindDirectionDeg());
		assertEquals(1047, spot.getProvider());
		assertEquals(7, spot.getStatusID());
		assertEquals(12.0, spot.getWindSpeedAvg(), 0);
		assertEquals(-122.25, spot.getLongitude(), 0);
		assertTrue(spot.isFavorite());
		assertEquals(1714596300000L, spot.getTimestamp().getTime());
		assertNull(spot.getLastWindObTimestamp());
		Cursor none = resolver.query(ContentUris.withAppendedId(Spot.CONTENT_URI, 43), null, null, null, null);
		assertEquals(0, none.getCount());
		none.close();
	}
}

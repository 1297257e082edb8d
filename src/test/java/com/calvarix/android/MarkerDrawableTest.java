/*
 * Builds a Spot from status, provider, type, direction text and degrees, and average speed, then
 * draws it with MarkerDrawable.getDrawable. The bitmap is compared pixel by pixel with drawable
 * resources, within a tolerance. Each test calls UniversalMapFragment.instance with a mode number
 * before drawing, and the expected icon and label change with that mode. The speed label is looked
 * for in the pixels right of the icon's width.
 */
package com.calvarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calvarix.android.data.Spot;
import com.calvarix.android.fragment.UniversalMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map and list marker icons: which icon a spot gets, its turn to the wind, and the speed beside it. */
@RunWith(RobolectricTestRunner.class)
public class MarkerDrawableTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Bitmap marker(int status, int provider, int type, String direction, int degrees, double avg, boolean selected) {
		Spot spot = new Spot();
		spot.setStatusID(status);
		spot.setProvider(provider);
		spot.setType(type);
		spot.setWindDirectionTxt(direction);
		spot.setWindDirectionDeg(degrees);
		spot.setWindSpeedAvg(avg);
		android.graphics.drawable.BitmapDrawable drawable = new MarkerDrawable().getDrawable(app, spot, selected);
		// A null drawable becomes a null bitmap, so a spot that gets no marker can be checked with
		// assertNull.
		return drawable == null ? null : drawable.getBitmap();
	}

	private Bitmap marker(int status, int provider, int type, String direction) {
		// Defaults are 0 degrees, speed 15 and not selected.
		return marker(status, provider, type, direction, 0, 15, false);
	}

	private static boolean near(int a, int b) {
		// Channels may differ by less than 20. Fully transparent pixels match on alpha alone, so
		// transparent black and transparent white count as equal.
		return Math.abs(Color.alpha(a) - Color.alpha(b)) < 20 && (Color.alpha(a) == 0
				|| Math.abs(Color.red(a) - Color.red(b)) < 20 && Math.abs(Color.green(a) - Color.green(b)) < 20 && Math.abs(Color.blue(a) - Color.blue(b)) < 20);
	}

	/** The marker starts with this icon, pixel for pixel. */
	private void assertIcon(int drawable, Bitmap marker) {
		Bitmap icon = BitmapFactory.decodeResource(app.getResources(), drawable);
		// The marker may be wider than the icon because of the label; only the icon's area from
		// the top-left is compared.
		assertTrue(marker.getWidth() >= icon.getWidth() && marker.getHeight() >= icon.getHeight());
		for (int x = 0; x < icon.getWidth(); x++)
			for (int y = 0; y < icon.getHeight(); y++)
				assertTrue(app.getResources().getResourceEntryName(drawable) + " at " + x + "," + y, near(icon.getPixel(x, y), marker.getPixel(x, y)));
	}

	/** Whether some pixel right of the icon has the colour (the speed text's fill). */
	private static boolean labelHas(Bitmap marker, int iconWidth, int color) {
		// A colour of 0 means any visible pixel counts as label.
		for (int x = iconWidth; x < marker.getWidth(); x++)
			for (int y = 0; y < marker.getHeight(); y++)
				if (Color.alpha(marker.getPixel(x, y)) > 0 && (color == 0 || near(marker.getPixel(x, y), color)))
					return true;
		return false;
	}

	@Test
	public void iconFollowsStatusProviderAndType() {
		UniversalMapFragment.instance(0);
		assertIcon(R.drawable.down, marker(4, 1, 1, "W"));
		assertIcon(R.drawable.down_selected, marker(4, 1, 1, "W", 0, 15, true));
		assertIcon(R.drawable.gray_null, marker(7, 1, 1, "null"));
		assertIcon(R.drawable.gray_arrow_selected, marker(7, 1, 1, "W", 0, 15, true));
		assertIcon(R.drawable.yellow_null, marker(1, 1, 1, ""));
		assertIcon(R.drawable.yellow_arrow, marker(1, 1, 1, "W"));
		assertIcon(R.drawable.green_arrow, marker(1, 1047, 1, "W"));
		assertIcon(R.drawable.dot_aib, marker(1, 1370, 1, "NULL"));
		assertIcon(R.drawable.white_arrow, marker(1, 5, 1, "W"));
		assertIcon(R.drawable.blue_arrow_nowcast, marker(1, 5, 100, "W"));
		assertIcon(R.drawable.poi, marker(1, 5, 138, "null"));
		// Type 2 gets no marker.
		assertNull(marker(1, 5, 2, "W"));
	}

	@Test
	public void modeDirectionAndSpeedShapeTheMarker() {
		UniversalMapFragment.instance(1);
		Bitmap square = marker(1, 1047, 1, "W");
		assertIcon(R.drawable.sw_square, square);
		// The square marker is exactly 24 wide, leaving no room for a label.
		assertEquals(24, square.getWidth());
		assertIcon(R.drawable.poi, marker(1, 5, 101, "W"));
		assertIcon(R.drawable.poi, marker(1, 5, 101, ""));
		// 32 is taken as the icon's width, so the label search starts at x 32.
		assertTrue(labelHas(marker(1, 5, 101, ""), 32, app.getColor(R.color.spot_blue)));

		UniversalMapFragment.instance(4);
		assertIcon(R.drawable.blue_arrow_nowcast, marker(1, 5, 101, ""));

		UniversalMapFragment.instance(3);
		// Turning to 90 degrees makes the corner pixel (1,1) opaque, while at 0 degrees it stays
		// transparent.
		Bitmap turned = marker(1, 1, 1, "E", 90, 15, false);
		assertFalse(near(turned.getPixel(1, 1), 0));
		assertTrue(near(marker(1, 1, 1, "E").getPixel(1, 1), 0));
		assertTrue(labelHas(turned, 32, app.getColor(R.color.spot_yellow)));

		// Speeds 12.5 and 13 draw the same bitmap but 12 does not, so 12.5 is shown rounded up to
		// 13.
		assertTrue(marker(1, 1, 1, "E", 0, 12.5, false).sameAs(marker(1, 1, 1, "E", 0, 13, false)));
		assertFalse(marker(1, 1, 1, "E", 0, 12.5, false).sameAs(marker(1, 1, 1, "E", 0, 12, false)));
		// The bitmap for 999.99 is still wider than 32, yet no label pixel is visible.
		Bitmap unknown = marker(1, 1, 1, "E", 0, 999.99, false);
		assertTrue(unknown.getWidth() > 32);
		assertFalse(labelHas(unknown, 32, 0));
		// The status 4 marker shows no label beside its icon.
		assertFalse(labelHas(marker(4, 1, 1, "E"), 32, 0));
	}
}

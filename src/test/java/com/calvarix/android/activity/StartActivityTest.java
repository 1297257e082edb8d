package com.calvarix.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvarix.android.CalvaRixApplication;
import com.calvarix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

	/** The start as the README's start command runs it: it also writes target/start.png. */
	@Test
	public void startShowsRootAndWritesScreenshot() throws Exception {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.root));

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void startReplacesUnknownPrimaryActivityAndKeepsKnownOne() {
		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("primary_activity", "Fish").commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("Sail", PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", null));

		PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).edit().putString("primary_activity", "kite").commit();
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals("kite", PreferenceManager.getDefaultSharedPreferences(CalvaRixApplication.getInstance()).getString("primary_activity", null));
	}
}

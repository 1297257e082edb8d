/*
 * Fetches one legend PNG over HTTP on its own thread into a ".part" file beside the target path.
 * The file is renamed into place only when the whole body arrived and no cancel came. One message
 * then goes to the handler, whose boolean "message" is true only if that rename succeeded. The
 * path is fixed in the constructor from the wind and temperature unit preferences, so a unit
 * change needs a new instance.
 */
package com.calvarix.android.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one legend image to <external files>/Wind Alert/legend/<name>/<orientation>/<wind
 * unit>/<temperature unit>.png, the path the map decodes, then sends the handler a message whose
 * boolean "message" tells whether the file was written.
 */
public class DownloadLegend extends Thread {
	private final String url;
	private final Handler handler;
	private final File file;
	/**
	 * Volatile because cancel() sets it on the caller's thread while run() reads it on this one.
	 */
	private volatile boolean cancelled;

	public DownloadLegend(Activity activity, String legendName, String orientation, String url, Handler handler) {
		this.url = url;
		this.handler = handler;
		String windUnit = PreferenceManager.getDefaultSharedPreferences(activity).getString("wind_speed_unit", "kph");
		String temperatureUnit = PreferenceManager.getDefaultSharedPreferences(activity).getString("temperature_unit", "C");
		// Units are lower-cased; for example, legend "wind", orientation "portrait" and defaults
		// "kph" and "C" end in legend/wind/portrait/kph/c.png.
		file = new File(activity.getExternalFilesDir(null) + "/Wind Alert" + "/legend/" + legendName + "/" + orientation
				+ "/" + windUnit.toLowerCase() + "/" + temperatureUnit.toLowerCase() + ".png");
	}

	public void cancel() {
		cancelled = true;
		// The interrupt may wake a blocked read, but the flag is what the copy loop and the end of
		// run() check.
		interrupt();
	}

	@Override
	public void run() {
		boolean downloaded = false;
		// Writing to a separate file means a cut-off transfer never leaves a truncated PNG at the
		// path that is read.
		File part = new File(file.getPath() + ".part");
		try {
			file.getParentFile().mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 leaves downloaded false, and the handler still gets a
			// message.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					// The loop can stop on cancel before reaching -1, so the rename below checks
					// the flag again.
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
				}
				downloaded = !cancelled && part.renameTo(file);
			}
			connection.disconnect();
		} catch (Exception e) {
			Log.e("DownloadLegend", "Legend download failed: " + e.getMessage());
		}
		// Runs on every path; after a successful rename the part file is already gone and this
		// does nothing.
		part.delete();
		// A cancelled download posts no message at all.
		if (cancelled) return;
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("message", downloaded);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}

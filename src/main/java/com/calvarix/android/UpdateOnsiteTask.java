/*
 * Adds reports to a cluster manager off the UI thread. Then, on the UI thread, it notifies the
 * listener and reclusters.
 */
package com.calvarix.android;

import android.app.Activity;
import android.os.AsyncTask;

import com.calvarix.android.data.OnsiteReportGet;
import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.derektrauger.library.imaging.ImageManager;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the onsite reports to the cluster manager, then, on the UI thread, tells the listener
 * (onOnsiteReportLoaded) and clusters them. It never calls onGetOnsiteReports, which starts a new
 * task.
 */
public class UpdateOnsiteTask extends AsyncTask<Void, Void, OnsiteReportGet> {
	private final Activity activity;
	private final List<OnsiteReportGet> reports;
	private final ClusterManager<OnsiteReportGet> clusterManager;
	private final GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener;

	public UpdateOnsiteTask(Activity activity, ImageManager imageManager, List<OnsiteReportGet> reports,
							ClusterManager<OnsiteReportGet> clusterManager,
							GetOnsiteReportsRequest.IOnGetOnsiteReportsListener listener) {
		this.activity = activity;
		// Copied so a caller changing its list cannot disturb the loop; null gives an empty run.
		this.reports = reports == null ? new ArrayList<OnsiteReportGet>() : new ArrayList<>(reports);
		this.clusterManager = clusterManager;
		this.listener = listener;
	}

	@Override
	protected OnsiteReportGet doInBackground(Void... params) {
		OnsiteReportGet last = null;
		for (OnsiteReportGet report : reports) {
			if (isCancelled()) return null;
			// Holds the manager's lock for each add, shutting out other code that locks the same
			// manager.
			synchronized (clusterManager) {
				clusterManager.addItem(report);
			}
			last = report;
		}
		// This is the last report added, or null for an empty list, and it is the value the
		// listener receives.
		return last;
	}

	@Override
	protected void onPostExecute(OnsiteReportGet last) {
		if (isCancelled() || activity == null) return;
		if (listener != null) listener.onOnsiteReportLoaded(last);
		// Clustering runs only after all the adds, so every report is included at once.
		clusterManager.cluster();
	}
}

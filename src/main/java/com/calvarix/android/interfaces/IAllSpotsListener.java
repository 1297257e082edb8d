package com.calvarix.android.interfaces;

import com.calvarix.android.request.GetOnsiteReportsRequest;
import com.calvarix.android.request.SpotSetRequest;

/**
 * Receives both spot sets and onsite reports, so one listener serves every map request.
 */
public interface IAllSpotsListener extends SpotSetRequest.IOnSpotSetRequestListener,
		GetOnsiteReportsRequest.IOnGetOnsiteReportsListener {
}

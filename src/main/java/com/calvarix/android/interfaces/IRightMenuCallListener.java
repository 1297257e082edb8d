package com.calvarix.android.interfaces;

import com.calvarix.android.data.Spot;

/**
 * Callbacks for the right menu; onSetData takes a spot id and map mode, or a Spot.
 */
public interface IRightMenuCallListener {
	public void onShowRightMenu();
	public void onSetData(int spotId, int mode);
	public void onSetData(Spot spot);
	public void onClearSpot();
}

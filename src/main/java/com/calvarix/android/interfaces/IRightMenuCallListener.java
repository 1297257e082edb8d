package com.calvarix.android.interfaces;

import com.calvarix.android.data.Spot;

/**
 * Callbacks for the right menu; onSetData takes two ints or a Spot.
 */
public interface IRightMenuCallListener {
	public void onShowRightMenu();
	public void onSetData(int first, int second);
	public void onSetData(Spot spot);
	public void onClearSpot();
}

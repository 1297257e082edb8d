/*
 * Subclasses implement onClickConfirmed. setMarker must be given the marker whose window holds the
 * view, because a touch made while no marker is set is not consumed.
 */
package com.calvarix.android.interfaces;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a marker's info window: a tap on the view is handed to
 * onClickConfirmed with the marker whose window is shown.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {
	private Marker marker;

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only the finger lifting counts as a tap; down and move events return false and pass on
		// to other handlers.
		if (event.getAction() == MotionEvent.ACTION_UP && marker != null) {
			onClickConfirmed(view, marker);
			return true;
		}
		return false;
	}

	protected abstract void onClickConfirmed(View view, Marker marker);
}

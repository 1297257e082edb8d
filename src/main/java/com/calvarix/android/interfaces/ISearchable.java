/*
 * The host forwards its search key press to the current screen through onSearchRequested.
 */
package com.calvarix.android.interfaces;

/**
 * A screen that runs its own search when the host's search key is pressed.
 */
public interface ISearchable {
	public void onSearchRequested();
}

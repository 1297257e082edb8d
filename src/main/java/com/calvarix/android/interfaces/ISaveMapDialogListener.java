/*
 * onShowDialog asks the host to open the dialog, and onChoiceMade follows either of its buttons.
 */
package com.calvarix.android.interfaces;

/**
 * The host of the map: asked to show the save-map dialog, and told when either of its buttons
 * was pressed.
 */
public interface ISaveMapDialogListener {
	public void onChoiceMade();
	public void onShowDialog();
}

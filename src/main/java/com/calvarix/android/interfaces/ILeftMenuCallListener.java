/*
 * Content screens call these to change the menu's mode or refresh its top.
 */
package com.calvarix.android.interfaces;

/**
 * Calls from content screens to the host's left menu.
 */
public interface ILeftMenuCallListener {
	public void onSetMode(int mode);
	public void onUpdateTop();
}

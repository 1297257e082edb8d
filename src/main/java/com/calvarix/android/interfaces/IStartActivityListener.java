/*
 * A single call, hideMenu, that the host uses to close any open side menu.
 */
package com.calvarix.android.interfaces;

/**
 * The host closes whichever side menu is open.
 */
public interface IStartActivityListener {
	public void hideMenu();
}

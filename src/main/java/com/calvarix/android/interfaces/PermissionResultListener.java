/*
 * PermissionRequestFragment calls one of these for each request it answers.
 */
package com.calvarix.android.interfaces;

/**
 * The answer to one runtime permission request.
 */
public interface PermissionResultListener {
	public void onPermissionAllowed();
	public void onPermissionDenied();
}

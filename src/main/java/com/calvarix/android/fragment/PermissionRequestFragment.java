/*
 * Gives callers a single yes-or-no callback for a permission. requestPermission either answers at
 * once or stores the listener and starts the system request, and onRequestPermissionsResult then
 * hands the answer to that listener.
 */
package com.calvarix.android.fragment;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.calvarix.android.interfaces.PermissionResultListener;

/**
 * A fragment that asks for one runtime permission at a time and answers through a
 * PermissionResultListener.
 */
public class PermissionRequestFragment extends BaseFragment {
	/**
	 * Matched in onRequestPermissionsResult, so answers to other requests of this fragment are
	 * ignored.
	 */
	private static final int PERMISSION_REQUEST = 20;
	private PermissionResultListener permissionResultListener;

	/**
	 * Calls onPermissionAllowed at once when the permission is already granted; otherwise asks
	 * for it and answers from onRequestPermissionsResult.
	 */
	public void requestPermission(PermissionResultListener listener, String permission) {
		if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
			listener.onPermissionAllowed();
		} else {
			permissionResultListener = listener;
			requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST && permissionResultListener != null) {
			PermissionResultListener listener = permissionResultListener;
			// The listener is cleared before it is called, so a repeated or late result reaches it
			// only once.
			permissionResultListener = null;
			// An empty grantResults, which the platform gives when the request is interrupted,
			// counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				listener.onPermissionAllowed();
			} else {
				listener.onPermissionDenied();
			}
		}
	}
}

/*
 * Host methods that swap or stack content screens, with or without a back stack entry.
 */
package com.calvarix.android.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Puts a screen into the host's content container.
 */
public interface IFragmentLoader {
	public void replaceFragment(Fragment fragment);
	public void replaceFragmentNoBackstack(Fragment fragment);
	public void addFragment(Fragment fragment);
}

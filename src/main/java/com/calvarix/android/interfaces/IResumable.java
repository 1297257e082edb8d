/*
 * Lets a content screen refresh itself when the host calls resume on showing it again.
 */
package com.calvarix.android.interfaces;

/**
 * A content screen that the host tells when it is in front again.
 */
public interface IResumable {
	public void resume();
}

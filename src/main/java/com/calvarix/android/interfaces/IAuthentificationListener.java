/*
 * Implemented by screens that start account requests; LoginFragment hides its progress bar on each
 * answer.
 */
package com.calvarix.android.interfaces;

/**
 * Answers of the sign-in, sign-out and token requests.
 */
public interface IAuthentificationListener {
	public void loginSuccess();
	public void loginFailed();
	public void logoutSuccess();
	public void loadPreferencesData();
}

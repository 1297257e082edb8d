package com.calvarix.android;

import android.app.Application;

public class CalvaRixApplication extends Application {

	private static CalvaRixApplication instance;

	public static CalvaRixApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}

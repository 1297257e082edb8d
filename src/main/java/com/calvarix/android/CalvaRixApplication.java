package com.calvarix.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CalvaRixApplication extends Application {

	private static CalvaRixApplication instance;

	public static CalvaRixApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The menu header loads its avatar through the image loader.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}

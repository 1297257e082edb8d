/*
 * The process-wide application object stores itself for static access and sets up the shared image
 * loader once, when the process starts. It also builds the display options used for graph
 * thumbnails.
 */
package com.calvarix.android;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CalvaRixApplication extends Application {

	private static CalvaRixApplication instance;

	/**
	 * Returns null until onCreate has run.
	 */
	public static CalvaRixApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance returns this application for the rest of the process. The
		// image loader is then initialised here, before any screen can display an image through
		// it.
		instance = this;
		// The menu header loads its avatar through the image loader.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * Options for the list's graph thumbnails: cached in memory and on disc, the placeholder while
	 * loading and on failure.
	 */
	public DisplayImageOptions getGraphImageOptions() {
		// Builds a new options object on every call.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnLoading(R.drawable.placeholder)
				.showImageOnFail(R.drawable.placeholder)
				.build();
	}
}

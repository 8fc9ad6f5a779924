/*
 * Runs once per process before any activity is created, so every ImageLoader.getInstance() caller
 * finds the loader already initialised.
 */
package com.wz.wechatfilemanager;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up ImageLoader once for every screen, with Cst.mUILOptions as its default options.
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(Cst.mUILOptions)
				.build());
	}
}

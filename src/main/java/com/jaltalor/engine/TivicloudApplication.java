package com.jaltalor.engine;

import android.app.Application;
import android.content.Context;

/**
 * Base Application of a game on the platform: passes the application events to
 * TivicloudPlatform, which attaches the Application to the engine in onCreate.
 */
public class TivicloudApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		TivicloudPlatform.onApplicationAttachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TivicloudPlatform.onApplicationCreate(this);
	}

	@Override
	public void onTerminate() {
		TivicloudPlatform.onApplicationTerminate(this);
		super.onTerminate();
	}
}

package com.jaltalor.engine.controller;

import android.app.Activity;

/**
 * Holds the game's current Activity, which EngineController.getContext() returns.
 * TivicloudPlatform.init sets it to the activity that initialised the platform.
 */
public class LifecycleManager {

	private Activity currentActivity;

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * Null until setCurrentActivity has run.
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}
}

/*
 * Keeps the login screen and two other activities in soft references and reports whether a login
 * is still running. beginLogin sets the request flag and opens OriginalLoginActivity with the
 * engine's screen orientation. relaunchLogin opens the same screen without touching the flag, and
 * resetLogin clears the flag and the login reference. isLoginInProgress needs both the flag and a
 * live, non-finishing activity stored through setLoginActivity.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;
import android.content.Intent;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.Lifecycle;
import com.jaltalor.ui.origin.OriginalLoginActivity;

import java.lang.ref.SoftReference;

public class LoginActivityManager implements Lifecycle {

	private boolean loginRequested = false;
	private boolean loginDismissed = false;

	/**
	 * The system may reclaim soft references under memory pressure, so each getter can return null
	 * even after its setter ran.
	 */
	private SoftReference<Activity> loginActivity;
	private SoftReference<Activity> activeActivity;
	private SoftReference<Activity> pendingActivity;

	@Override
	public void init(PlatformConfig config) {
	}

	@Override
	public void release() {
	}

	private void startLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, OriginalLoginActivity.class);
		intent.putExtra("screen_orientation", EngineController.getInstance().getScreenOrientation());
		activity.startActivity(intent);


	}

	public void resetLogin() {
		loginRequested = false;
		if (loginActivity != null) {
			loginActivity.clear();
			loginActivity = null;
		}
	}

	public void beginLogin(Activity activity) {
		loginRequested = true;
		startLoginActivity(activity);
	}


	public void clearActiveActivity() {
		if (activeActivity != null) {
			activeActivity.clear();
			activeActivity = null;
		}
	}


	public void relaunchLogin(Activity activity) {
		startLoginActivity(activity);
	}

	public Activity getActiveActivity() {
		return activeActivity == null ? null : activeActivity.get();
	}

	public void setActiveActivity(Activity activity) {
		activeActivity = new SoftReference<Activity>(activity);
	}

	public Activity getPendingActivity() {
		return pendingActivity == null ? null : pendingActivity.get();
	}

	public void setPendingActivity(Activity activity) {
		pendingActivity = new SoftReference<Activity>(activity);
	}

	public Activity getLoginActivity() {
		return loginActivity == null ? null : loginActivity.get();
	}

	public void setLoginActivity(Activity activity) {
		loginActivity = new SoftReference<Activity>(activity);
	}

	/**
	 * Returns true only if beginLogin ran since the last resetLogin and the stored login activity
	 * is still reachable and not finishing; right after beginLogin, before setLoginActivity is
	 * called, it returns false.
	 */
	public boolean isLoginInProgress() {
		if (!loginRequested)
			return false;

		if (loginActivity == null)
			return false;

		Activity activity = loginActivity.get();
		if (activity == null)
			return false;

		return !activity.isFinishing();
	}
}

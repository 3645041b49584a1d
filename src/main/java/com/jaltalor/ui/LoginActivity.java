/*
 * Base for login screens. On create it registers itself with the engine's login activity manager
 * and keeps the support fragment manager for subclasses; on destroy it resets that login state.
 * Start, stop and activity results go to the platform singleton before the default handling.
 */
package com.jaltalor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;

public abstract class LoginActivity extends FragmentActivity {

	protected FragmentManager fragmentManager;

	private boolean isOutsideTouch(Activity activity, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decorView = activity.getWindow().getDecorView();
		// A touch counts as outside when it lies more than the window touch slop beyond any edge
		// of the decor view. For example, with a slop of 16 a touch at x = -10 is still inside.
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		TivicloudPlatform.getInstance().onActivityResult(requestCode,
				resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EngineController.getInstance().getLoginActivityManager().setLoginActivity(this);
		fragmentManager = getSupportFragmentManager();

	}

	@Override
	protected void onDestroy() {
		// Unlike onCreate, this checks for a missing engine instance before resetting.
		if (EngineController.getInstance() != null) {
			EngineController.getInstance().getLoginActivityManager().resetLogin();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		TivicloudPlatform.getInstance().onActivityStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		TivicloudPlatform.getInstance().onActivityStop();
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An outside ACTION_DOWN is consumed here, so it never reaches Activity's default touch
		// handling.
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				&& (isOutsideTouch(this, event)))
			return true;

		return super.onTouchEvent(event);
	}

}

package com.jaltalor.engine.manager;

import android.app.Activity;
import android.content.Intent;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.User;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.event.handler.SwitchUserHandler;
import com.jaltalor.event.handler.UserInfoHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.event.handler.UserLogoutHandler;
import com.jaltalor.manager.UserManager;
import com.jaltalor.ui.user.OriginalUserCenterWebActivity;
import com.jaltalor.utils.Debug;

import java.lang.ref.SoftReference;

/**
 * Base of the game-facing user manager. Each request keeps the caller's activity and swaps the
 * caller's handler of that kind (the previous one is unregistered, the new one registered), so a
 * repeated request does not answer the game twice; handlers of different kinds stay registered
 * side by side, e.g. the login handler still hears the login that follows a switch of user.
 */
public abstract class AbstractUserManager implements UserManager {

	private static final String TAG = "AbstractUserManager";

	protected SoftReference<Activity> activityRef;

	private UserLoginHandler lastLoginHandler;
	private UserLogoutHandler lastLogoutHandler;
	private SwitchUserHandler lastSwitchUserHandler;
	private UserInfoHandler lastUserInfoHandler;

	protected GameUserInfo gameUserInfo;

	protected abstract void doLogin();

	protected abstract void doLogout();

	protected abstract void doSwitchUser();

	/**
	 * The activity of the last request; the engine's context when none was given or it was
	 * reclaimed.
	 */
	protected Activity getActivityContext() {
		return (Activity) (activityRef == null || activityRef.get() == null ? EngineController.getInstance().getContext() : activityRef.get());
	}

	private void swapHandler(EventHandler last, EventHandler handler) {
		if (last != null) {
			EngineController.getInstance().getEventDispatcher().unregisterEventHandler(last);
		}
		if (handler != null) {
			EngineController.getInstance().getEventDispatcher().registerEventHandler(handler);
		}
	}

	@Override
	public void requestLogin(Activity activity, UserLoginHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		swapHandler(lastLoginHandler, handler);
		lastLoginHandler = handler;
		doLogin();
	}

	@Override
	public void requestSwitchUser(Activity activity, SwitchUserHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		swapHandler(lastSwitchUserHandler, handler);
		lastSwitchUserHandler = handler;
		doSwitchUser();
	}

	/**
	 * Opens the user center for the active user, as the float menu does; without an active user
	 * nothing opens.
	 */
	@Override
	public void requestUserCenter(Activity activity, UserInfoHandler handler) {
		activityRef = new SoftReference<Activity>(activity);
		swapHandler(lastUserInfoHandler, handler);
		lastUserInfoHandler = handler;

		User user = EngineController.getInstance().getUserManager().getActiveUser();
		if (user == null) {
			Debug.i(TAG, "requestUserCenter : no active user");
			return;
		}
		Intent intent = new Intent(getActivityContext(), OriginalUserCenterWebActivity.class);
		intent.putExtra("screen_orientation", EngineController.getInstance().getScreenOrientation());
		intent.putExtra("userId", user.getUserId());
		intent.putExtra("loginToken", user.getToken());
		getActivityContext().startActivity(intent);
	}

	@Override
	public void requestLogout(UserLogoutHandler handler) {
		swapHandler(lastLogoutHandler, handler);
		lastLogoutHandler = handler;
		doLogout();
	}

	/**
	 * Keeps the game's role as last reported.
	 */
	@Override
	public void updateGameUserInfo(GameUserInfo gameUserInfo) {
		Debug.i(TAG, "updateGameUserInfo");
		this.gameUserInfo = gameUserInfo;
	}
}

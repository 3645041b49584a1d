/*
 * Connects the user-manager hooks to the login screen and to server logout. The constructor sets
 * up Google sign-in with the engine context cast to an Activity, and sets up a Facebook helper.
 * Login opens the login activity through LoginActivityManager. Switching user clears the active
 * user, asks the server to log out, then dispatches a UserLogoutEvent and reopens login whatever
 * the result. Login and switch requests are ignored while a login screen is open.
 */
package com.jaltalor.engine.manager.impl;

import android.app.Activity;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.manager.AbstractUserManager;
import com.jaltalor.entity.User;
import com.jaltalor.event.UserLogoutEvent;
import com.jaltalor.event.handler.SwitchUserHandler;
import com.jaltalor.event.handler.UserInfoHandler;
import com.jaltalor.event.handler.UserLoginHandler;
import com.jaltalor.network.LogoutRequest;

public class UserManagerImpl extends AbstractUserManager {

	GoogleSignInHelper googleSignInHelper = new GoogleSignInHelper();
	FacebookSignInHelper facebookSignInHelper;

	public UserManagerImpl() {

		// The cast throws unless the engine context is an Activity.
		googleSignInHelper.init((Activity)(EngineController.getInstance().getContext()));
		facebookSignInHelper = new FacebookSignInHelper();
		facebookSignInHelper.init();

	}


	@Override
	protected void doLogin() {
		EngineController.getInstance().getLoginActivityManager().beginLogin(getActivityContext());
	}

	@Override
	protected void doLogout() {
		EngineController.getInstance().getUserManager().requestLogout();
	}

	@Override
	protected void doSwitchUser() {
		final User activeUser = EngineController.getInstance().getUserManager().getActiveUser();
		// Without a user id and token there is nothing to send, so it reports logout code 1 with
		// no user and reopens login at once.
		if (activeUser == null || activeUser.getToken() == null || activeUser.getUserId() == null) {
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(1, null));
			EngineController.getInstance().getLoginActivityManager().relaunchLogin(getActivityContext());
			return;
		}

		// The active user is cleared before the server answers, so it stays cleared even when the
		// logout fails; the captured activeUser is still passed on success.
		EngineController.getInstance().getUserManager().clearActiveUser();

		new LogoutRequest(activeUser.getUserId(), activeUser.getToken()) {
			@Override
			protected void onLogoutFailure(int resultCode, String errorMessage) {
				// Failure sends code 1 with a null user and success sends code 0 with the former
				// user. Both paths use relaunchLogin, which leaves LoginActivityManager's request
				// flag unchanged.
				EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(1, null));
				EngineController.getInstance().getLoginActivityManager().relaunchLogin(UserManagerImpl.this.getActivityContext());
			}

			@Override
			protected void onLogoutSuccess() {
				EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(0, activeUser));
				EngineController.getInstance().getLoginActivityManager().relaunchLogin(UserManagerImpl.this.getActivityContext());
			}
		}.execute();
	}

	public FacebookSignInHelper getFacebookSignInHelper() {
		return facebookSignInHelper;
	}

	public GoogleSignInHelper getGoogleSignInHelper() {
		return googleSignInHelper;
	}

	@Override
	public void requestLogin(Activity activity, UserLoginHandler listener) {
		// A login is already in progress.
		if (EngineController.getInstance().getLoginActivityManager().isLoginInProgress()) {
			return;
		}
		super.requestLogin(activity, listener);
	}

	@Override
	public void requestSwitchUser(Activity activity, SwitchUserHandler listener) {
		// Uses the same guard as requestLogin, so a switch request is dropped while a login screen
		// is open.
		if (EngineController.getInstance().getLoginActivityManager().isLoginInProgress()) {
			return;
		}
		super.requestSwitchUser(activity, listener);
	}

	@Override
	public void requestUserCenter(Activity activity, UserInfoHandler listener) {
       super.requestUserCenter(activity, listener);
	}
}

package com.jaltalor.engine.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltalor.engine.PlatformConfig;
import com.jaltalor.engine.manager.UserInfoCache;
import com.jaltalor.entity.User;
import com.jaltalor.event.UserLogoutEvent;
import com.jaltalor.network.LogoutRequest;
import com.jaltalor.utils.Debug;

/**
 * The engine's account store (EngineController.getUserManager()): the active user, the last login
 * token and the login history. The token is kept in the shared preferences "account_store" until
 * the user is cleared, so it outlives the process while the active user does not.
 */
public class AccountStore implements UserInfoCache {

	private static final String TAG = "AccountStore";
	private static final String PREFS_NAME = "account_store";
	private static final String KEY_LOGIN_TOKEN = "login_token";

	private SharedPreferences preferences;
	private LoginHistory loginHistory;
	private volatile User activeUser;

	/**
	 * Opens the stored token and login history of the application.
	 */
	@Override
	public void init(PlatformConfig config) {
		Context context = EngineController.getInstance().getApplicationContext();
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		loginHistory = new LoginHistory(context);
	}

	/**
	 * Forgets the active user in memory; the stored token stays.
	 */
	@Override
	public void release() {
		activeUser = null;
	}

	/**
	 * Stores the token of this login and adds the user name to the login history (a null or empty
	 * name is not added).
	 */
	@Override
	public void saveLoginInfo(String userId, String userName, String token) {
		preferences.edit().putString(KEY_LOGIN_TOKEN, token).apply();
		loginHistory.addUsername(userName);
	}

	/**
	 * Null when nobody is logged in.
	 */
	public User getActiveUser() {
		return activeUser;
	}

	public void setActiveUser(User user) {
		activeUser = user;
	}

	/**
	 * Logs the user out locally: the active user and the stored token are gone.
	 */
	public void clearActiveUser() {
		activeUser = null;
		preferences.edit().remove(KEY_LOGIN_TOKEN).apply();
	}

	/**
	 * The token of the last login that was not logged out, also from an earlier run; null if none.
	 */
	public String getCachedToken() {
		return preferences.getString(KEY_LOGIN_TOKEN, null);
	}

	public LoginHistory getLoginHistory() {
		return loginHistory;
	}

	/**
	 * Sets the e-mail just bound to the active user's account.
	 */
	public void updateEmail(String email) {
		User user = activeUser;
		if (user != null) {
			user.setEmail(email);
		}
	}

	/**
	 * Like a switch of user, the user is cleared before the logout request, so it is gone whether
	 * the server accepts the logout or not. Success dispatches UserLogoutEvent(0, user); no active
	 * user or a failed request dispatches UserLogoutEvent(1, null).
	 */
	public void requestLogout() {
		final User user = activeUser;
		if (user == null) {
			Debug.i(TAG, "requestLogout : no active user");
			EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(1, null));
			return;
		}

		clearActiveUser();

		new LogoutRequest(user.getUserId(), user.getToken()) {
			@Override
			protected void onLogoutSuccess() {
				EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(0, user));
			}

			@Override
			protected void onLogoutFailure(int errorCode, String errorMsg) {
				Debug.w(TAG, "logout failed " + errorCode + " , " + errorMsg);
				EngineController.getInstance().getEventDispatcher().dispatchEvent(new UserLogoutEvent(1, null));
			}
		}.execute();
	}
}

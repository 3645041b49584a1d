package com.jaltalor.engine.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltalor.utils.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * User names that logged in on this device, newest first, for the login screen's drop-down. Kept
 * in the shared preferences "login_history" as a JSON array, so it survives restarts.
 */
public class LoginHistory {

	private static final String PREFS_NAME = "login_history";
	private static final String KEY_USERNAMES = "usernames";

	private final SharedPreferences preferences;
	private final ArrayList<String> usernames = new ArrayList<String>();

	public LoginHistory(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			JSONArray stored = new JSONArray(preferences.getString(KEY_USERNAMES, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				usernames.add(stored.getString(i));
			}
		} catch (JSONException e) {
			Debug.w("LoginHistory", "stored history unreadable");
			Debug.w(e);
		}
	}

	/**
	 * A copy: the caller may change it without changing the history.
	 */
	public synchronized ArrayList<String> getUsernames() {
		return new ArrayList<String>(usernames);
	}

	/**
	 * Moves the name to the front; null or empty names are not kept.
	 */
	public synchronized void addUsername(String username) {
		if (username == null || username.isEmpty()) {
			return;
		}
		usernames.remove(username);
		usernames.add(0, username);
		save();
	}

	public synchronized void removeUsername(String username) {
		if (usernames.remove(username)) {
			save();
		}
	}

	private void save() {
		preferences.edit().putString(KEY_USERNAMES, new JSONArray(usernames).toString()).apply();
	}
}

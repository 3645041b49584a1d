package com.jaltalor.entity;

import java.io.Serializable;

/**
 * A logged-in platform account. The token is the login token the server issued for this session;
 * thirdPlatformName is null for e-mail and guest logins.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String displayName;
	private String token;
	private String thirdPlatformName;
	private String email;

	public User(String userId, String displayName, String token, String thirdPlatformName) {
		this.userId = userId;
		this.displayName = displayName;
		this.token = token;
		this.thirdPlatformName = thirdPlatformName;
	}

	public String getUserId() {
		return userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getToken() {
		return token;
	}

	public String getThirdPlatformName() {
		return thirdPlatformName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

package com.jaltalor.entity;

import java.io.Serializable;

/**
 * The game role that shares, passed to the share page as an Intent extra. Note the spelling: the
 * setter is setGameUserName, the getter getGameUsername.
 */
public class ShareInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String gameUserId;
	private String gameUsername;
	private String serverId;
	private String serverName;
	private String gameExtra;

	public String getGameUserId() {
		return gameUserId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public String getGameUsername() {
		return gameUsername;
	}

	public void setGameUserName(String gameUsername) {
		this.gameUsername = gameUsername;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getGameExtra() {
		return gameExtra;
	}

	public void setGameExtra(String gameExtra) {
		this.gameExtra = gameExtra;
	}
}

package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * The user that the request's credentials belong to.
 */
public class CloudServerUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;

	public CloudServerUserInfo(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}

package com.torlelin.cloudserver.api;

import org.springframework.security.authentication.LockedException;

/**
 * The cloud server refused the request because the account is locked.
 */
public class CloudAccountLockedException extends LockedException {
	private static final long serialVersionUID = 1L;

	public CloudAccountLockedException(String message) {
		super(message);
	}
}

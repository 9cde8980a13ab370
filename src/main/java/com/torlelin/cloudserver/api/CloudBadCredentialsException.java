/*
 * A Spring Security BadCredentialsException subtype; the no-argument constructor supplies a fixed
 * default message, and both constructors hand the message to the parent.
 */
package com.torlelin.cloudserver.api;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * The cloud server refused the credentials.
 */
public class CloudBadCredentialsException extends BadCredentialsException {
	private static final long serialVersionUID = 1L;

	public CloudBadCredentialsException() {
		this("Bad credentials");
	}

	public CloudBadCredentialsException(String message) {
		super(message);
	}
}

package com.torlelin.cloudserver.api;

/**
 * The JSON body of the server's 401 answer.
 */
public class ErrorResponse {

	public enum Reason {
		BAD_CREDENTIALS,
		ACCOUNT_LOCKED
	}

	public Reason reason;
	public String message;
}

/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.torlelin.cloudagent.api;

public class NVOpenConnectionException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public NVOpenConnectionException(String message) {
		super(message);
	}

}

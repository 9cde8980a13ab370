package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;

/**
 * Is responsible for running shell commands on a device.
 */
public interface ShellService {
	/**
	 * 10 * 1000 = 10000, in the same unit adbShell takes as timeout.
	 */
	int defaultTimeout = 10 * 1000;

	String adbShell(final long timeout,IADBCommand command, final String... params);



	/**
	 * Shell using default timeout.
	 * 
	 * @param command
	 *            command
	 * @param params
	 *            parameters
	 * @return shell
	 * @see #adbShell(long, IADBCommand, java.lang.String...)
	 */
	default String adbShellWithDefaultTimeout(IADBCommand command, final String... params) {
		return adbShell(defaultTimeout,command, params);
	}

	String EXPERI_USER_IDENT = "experiUser";

	/**
	 * Always throws, so a raw parameter list is rejected unless an implementation overrides this.
	 */
	default String userAdbShell(final long timeout, final String... params) {
		throw new InternalException(null, "Illegal adb run detected. Please use ADBCommand tool to run adb commands.", InternalException.INTERNAL_ERROR);
	}

}

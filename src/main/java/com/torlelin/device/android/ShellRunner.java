package com.torlelin.device.android;

/**
 * Provides functionality to run ADB shell commands in background.
 */
public interface ShellRunner  extends ShellService {
	/**
	 * Returns the started process together with a future for its output.
	 */
	CommandLineRunResult startShellRunner(String... com) throws Exception;
}

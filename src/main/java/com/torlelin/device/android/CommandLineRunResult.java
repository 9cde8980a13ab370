/*
 * Pairs a started process with a future holding its text output.
 */
package com.torlelin.device.android;

import java.util.concurrent.Future;

public class CommandLineRunResult {
	public Process process = null;
	public Future<String> output = null;
}

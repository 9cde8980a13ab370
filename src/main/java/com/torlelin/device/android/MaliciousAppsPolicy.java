/*
 * Lists the ways to handle malicious apps, each carrying a lowercase string value.
 */
package com.torlelin.device.android;

public enum MaliciousAppsPolicy {
	KILL("kill"), UNINSTALL("uninstall"), IGNORE("ignore");

	private final String value;

	MaliciousAppsPolicy(final String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}

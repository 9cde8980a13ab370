/*
 * Sends an explicit broadcast for an action to the given package and receiver pairs.
 */
package com.torlelin.device.android;

import org.apache.commons.lang3.tuple.Pair;

public interface IBroadcastActionExecutor {
	void sendExplicitBroadcast(String action, Pair<String, String>... targetPackageNameAndReceiver);
}

/*
 * Callback that receives an app name and an event string when an app block event happens.
 */
package com.torlelin.device.app;

public interface DeviceAppBlockEventListener {
	void onAppBlockEvent(String appName,String event);
}

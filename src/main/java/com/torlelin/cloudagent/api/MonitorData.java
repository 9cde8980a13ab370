/*
 * Serializable snapshot of a string map together with orientation, current app package and
 * activity, and navigation bar height. All values are set once in the constructor and read back
 * through getters.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.Map;

public class MonitorData implements Serializable {

	private static final long serialVersionUID = 412059131983770978L;
	/**
	 * The caller's map is stored as passed and not copied, so later changes the caller makes to it
	 * show through getData.
	 */
	private final Map<String, String> data;
	private final int orientation;
	private final String currentAppPackage;
	private final String currentAppActivity;
	private final int navigationBarHeight;

	public MonitorData(Map<String, String> data, int orientation, String currentAppPackage, String currentAppActivity,
                       int navigationBarHeight) {
		this.data = data;
		this.orientation = orientation;
		this.currentAppPackage = currentAppPackage;
		this.currentAppActivity = currentAppActivity;
		this.navigationBarHeight = navigationBarHeight;
	}

	public Map<String, String> getData() {
		return data;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getCurrentAppPackage() {
		return currentAppPackage;
	}

	public String getCurrentAppActivity() {
		return currentAppActivity;
	}

	public int getNavigationBarHeight() {
		return navigationBarHeight;
	}
}

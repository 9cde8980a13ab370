package com.torlelin.device.android;

import java.io.Serializable;

/**
 * UI object that can be found after dumping UI using UiAutomator.
 */
public class UiObject implements Serializable {
	String clazz;
	String bounds;

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getBounds() {
		return bounds;
	}

	public void setBounds(String bounds) {
		this.bounds = bounds;
	}

	/**
	 * Matches elements whose class and bounds both equal these fields; a null field is formatted
	 * as "null".
	 */
	public String toXpath() {
		return String.format("//*[@class='%s' and @bounds='%s']", getClazz(), getBounds());
	}
}

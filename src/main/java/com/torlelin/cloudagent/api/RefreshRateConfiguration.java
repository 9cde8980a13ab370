/*
 * Serializable, mutable settings bean holding an enable flag, separate iOS and Android arrays for
 * latency and fps breakdowns, and a monitor interval in seconds. Setters store the arrays by
 * reference, and getters return those same arrays.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class RefreshRateConfiguration implements Serializable {
	private static final long serialVersionUID = 121L;
	/**
	 * Starts false, but as a Boolean it can be set to null, so code that unboxes getEnable must
	 * allow for that.
	 */
	private Boolean enable = false;
	private int[] iosLatencyBreakdown;
	private int[] iosFpsBreakdown;
	private int[] androidLatencyBreakdown;
	private int[] androidFpsBreakdown;
	/**
	 * Stays 0 until setMonitorIntervalInSec is called.
	 */
	private int monitorIntervalInSec;

	public Boolean getEnable() {
		return enable;
	}

	public void setEnable(Boolean enable) {
		this.enable = enable;
	}

	public int[] getIosLatencyBreakdown() {
		return iosLatencyBreakdown;
	}

	public void setIosLatencyBreakdown(int[] iosLatencyBreakdown) {
		this.iosLatencyBreakdown = iosLatencyBreakdown;
	}

	public int[] getIosFpsBreakdown() {
		return iosFpsBreakdown;
	}

	public void setIosFpsBreakdown(int[] iosFpsBreakdown) {
		this.iosFpsBreakdown = iosFpsBreakdown;
	}

	public int[] getAndroidLatencyBreakdown() {
		return androidLatencyBreakdown;
	}

	public void setAndroidLatencyBreakdown(int[] androidLatencyBreakdown) {
		this.androidLatencyBreakdown = androidLatencyBreakdown;
	}

	public int[] getAndroidFpsBreakdown() {
		return androidFpsBreakdown;
	}

	public void setAndroidFpsBreakdown(int[] androidFpsBreakdown) {
		this.androidFpsBreakdown = androidFpsBreakdown;
	}

	public int getMonitorIntervalInSec() {
		return monitorIntervalInSec;
	}

	public void setMonitorIntervalInSec(int monitorIntervalInSec) {
		this.monitorIntervalInSec = monitorIntervalInSec;
	}

}

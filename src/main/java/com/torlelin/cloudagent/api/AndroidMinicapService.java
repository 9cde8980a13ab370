package com.torlelin.cloudagent.api;

import java.io.InputStream;

/**
 * Allows getting a socket to view/control minicap for android devices.
 */
public interface AndroidMinicapService {

	/**
	 * Starts android 'remote control' screen capture using 'minicap' utility.
	 * 
	 * @param udid
	 *            device serial number
	 */
	void startScreenConnection(String udid, int port,
							   int localFullDeviceWidth, int localFullDeviceHeight);

	/**
	 * width, height and quality fix the stream format. setScreenQuality and setScreenRefreshRate
	 * adjust it per udid afterwards.
	 */
	InputStream createScreenStream(String udid, int width, int height, int quality);
	/**
	 * Stops android 'remote control'.
	 * 
	 * @param deviceSerialNumber
	 *            device serial number
	 */
	void stopScreenConnection(String deviceSerialNumber);

	/**
	 * Returns the port used to serve the device
	 */
	int getDeviceServingPort(String udid);

	void setScreenQuality(String udid, int quality);

	void setScreenRefreshRate(String udid, int fps);

}

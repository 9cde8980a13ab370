package com.torlelin.device.ios.connection;

import com.torlelin.device.DeviceInfoInterface;

/**
 * Returns a boxed Boolean, so an implementation may answer null.
 */
public interface IXcAutomationCustomizer {

	/**
	 * Override this method to return true if and only if the XcAutomation
	 * may connect to a PaltielX running on the device.
	 * @return true if and only if the XcAutomation may connect to a PaltielX running on the device.
	 */
	Boolean shouldConnectToRunningPaltielX(DeviceInfoInterface device);
	
}

package com.torlelin.cloudagent.api;

import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Implementations must also provide every UIAutomatorRemote method.
 */
public interface AndroidDevicesService extends UIAutomatorRemote {
	String ALLANDROIDDEVICES = "androidDevices";

	/**
	 * A listener is identified by the pair of client key and listener string. Removal passes the
	 * same pair.
	 */
	public void addAndroidDeviceListChangeListener(byte[] clientKey,String listener);
	public void removeAndroidDeviceListChangeListener(byte[] clientKey,String listener);

	/**
	 * Reboots the device
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 */
	void rebootDevice(String deviceSerialNumber);

	/**
	 * Check if the device is online and ready
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 * @return "true" if the device is running and online, and "false" if the
	 *         device is down or offline
	 */
	boolean isOnline(String deviceSerialNumber);

	byte[] getDeviceScreenshot(String deviceSerialNumber);

	/**
	 * This port and getDeviceLoggingServicePort are separate services and are read independently.
	 */
	int getAndroidConnectionServingPort();

	String getDeviceProperty(String deviceSerialNumber, String property);

	String getDeviceSystemProperty(String deviceSerialNumber, String property);

	void chromeNavigate(String deviceSerialNumber, String url);

	String chromeExecuteJavaScript(String deviceSerialNumber, String js,
                                   long timeout);

	boolean chromeWaitForPageToLoad(String deviceSerialNumber,
                                    long timeout);

	void chromeClose(String deviceSerialNumber);

	boolean chromeIsCurrentTabActive(String deviceSerialNumber, int index);

	/*
	 * Chrome Logger
	 */
	void chromeInitClient(String udid, boolean isTransparentBrowser,long timeout) throws Exception;

	String chromeGetActiveTabId(String udid);

	List<String> chromeGetTabIdList(String udid);

	boolean chromeSwitchToTab(String udid, String tabId);

	/*
	 * ChromeDriverService
	 */
	String chromeDriverExecuteScript(String deviceSerialNumber, String js,
                                     long timeout);

	void chromeDriverNavigate(String deviceSerialNumber, String url);

	String chromeDriverGetActiveTabId(String udid);

	List<String> chromeDriverGetTabIdList(String udid);

	boolean chromeDriverSwitchToTab(String udid, String tabId);

	void chromeDriverClose(String udid);

	/*
	 * Android Logger
	 */
	void registerAndroidLogger(String udid, byte[] listenerClientKey);

	void stopAndroidLogger(String udid, byte[] loggerListenerKey);

	boolean isAndroidLoggerRunning(byte[] loggerListenerKey);

	/**
	 * Deprecated udid form. The other overload looks up a logger by the listener key used with
	 * registerAndroidLogger and stopAndroidLogger.
	 */
	@Deprecated
	boolean isAndroidLoggerRunning(String udid);

	int getDeviceLoggingServicePort();

	String[] getAllAndroidDevices();

	boolean isAdbConnected();

	/**
	 * Reboots the device
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 */
	void rebootDevice(String deviceSerialNumber, String options);

	String getName(String deviceSerialNumber);

	String getLanguage(String deviceSerialNumber);

	/**
	 * The battery value arrives through a Future, so it may complete after this call returns.
	 */
	Future<Integer> getBattery(String deviceSerialNumber);

	String uninstallPackage(String deviceSerialNumber, String packageName);

	void installPackage(String deviceSerialNumber, String item, boolean rc,
                        String[] o);

	String getCollectedDeviceEvents(String deviceSerialNumber);

	void startCollectingDeviceEvents(String deviceSerialNumber);

	/**
	 * Deprecated. pullFilePathToDHM returns a path into the download hash map instead of a local
	 * File.
	 */
	@Deprecated
	File pullFile(String deviceSerialNumber, String remotePath, String localPath);

	/**
	 * 
	 * @return download hash map path of file
	 */
	String pullFilePathToDHM(String deviceSerialNumber, String remotePath);

	void pushFile(String deviceSerialNumber, String containerLocalPath,
                  String clientTemporaryPath);

	/**
	 * Takes the same device, localPort and targetPort triple that createForward was given.
	 */
	void removeForward(String device, int localPort, int targetPort);

	void createForward(String device, int localPort, int targetPort);

	String executeShellCommand(String deviceSerialNumber, String command,
                               long timeout);

	/**
	 * Check if the device state is offline
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 * @return "true" if the device is offline, and "false" otherwise
	 */
	boolean isOffline(String deviceSerialNumber);

	/**
	 * Check if the device type is emulator
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 * @return "true" if the device type is emulator, and "false" otherwise
	 */
	boolean isEmulator(String deviceSerialNumber);

	/**
	 * Get the properties set on the device
	 * 
	 * @param deviceSerialNumber
	 *            The id of the device
	 * @return Map of device properties. See <i>adb shell getprop</i>
	 */
	Map<String, String> getProperties(String deviceSerialNumber);

	long getDevicePixels(String device);

	// UIAutomator methods

	String instrumentedDump(String udid, boolean isLegacyMode) throws IOException;

	/**
	 * locator is varargs and last, so it may be omitted or split into several parts.
	 */
	OperationResult instrumentedOperation(String udid, String operation,
										  int action, int direction, int distance, int maxTries, String text, String... locator);

	void instrumentedClose(String udid);

	/**
	 * The method name is spelled "Visable" and must be used as is.
	 */
	Result instrumentedMakeElementVisable(String udid,
												 String layersCounter, String locator, int maxTries);

	String instrumentedCallReflection(String udid, String location, int index,
											 String param);

	double instrumentedGetInstrumentationVersion(String udid);

	String instrumentedGetAttribute(String udid, String layers,
										   String locator, int index, String attribute);

	void instrumentedNativeClick(String udid, String layers, String locator,
									int index);

	void instrumentedSendKeys(String udid, String layers, String locator,
								 int index, String text);

	void instrumentedSetOrientation(String udid, boolean isHorizontal);

	Result instrumentedIdentifyElements(String udid, String layers,
			String locator);

	Result instrumentedIdentifyElement(String udid, String layers,
			String locator, int index);

	void instrumentedSetSecurityMode(String udid, String locator);

	/**
	 * port is passed as a String while timeout is an int.
	 */
	void instrumentedInitAndroidDeviceControl(String udid, String ip,
                                              String port, int timeout, String packageName, boolean removeOtherInstances);

	void disableUIAutomator(String udid);
	void enableUIAutomator(String udid);
	AndroidScreenService getAndroidScreenService();

	void triggerGetAndroidDevicesMap();
}

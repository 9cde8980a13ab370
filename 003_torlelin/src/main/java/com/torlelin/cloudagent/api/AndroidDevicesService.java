/*
 * Declares the calls a client can make against Android devices, on top of everything inherited
 * from UIAutomatorRemote and DeviceOperations; almost every method names its target device by a
 * string identifier. The calls cover device state and properties, screenshots as raw bytes,
 * browser navigation and tab switching in two parallel method families, logger registration keyed
 * by a byte token, shell commands, port forwards, file transfer, package install and removal,
 * instrumented element operations, and language, region and Wi-Fi settings. REMOTING_PATH is a
 * constant path string that implementers and callers can share.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.LanguageAndRegionInfo;
import com.torlelin.device.android.instrumentation.Result;
import com.torlelin.image.OperationResult;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public interface AndroidDevicesService extends UIAutomatorRemote, DeviceOperations {

	/**
	 * Interface fields are implicitly public static final, so this path is a compile-time constant
	 * visible wherever the interface is.
	 */
	String REMOTING_PATH = "/remoting/AndroidServices";

    void rebootDevice(String device);

    boolean isOnline(String deviceName);

    byte[] getDeviceScreenshot(String deviceName);

    String getDeviceProperty(String udid, String property);

    String getDeviceSystemProperty(String udid, String property);

    void chromeNavigate(String deviceId, String url);

    /**
     * The timeout here is a plain long with no unit in its name, unlike timeoutSeconds on
     * chromeWaitForPageToLoad and timeOutInSec on executeShellCommand.
     */
    String chromeExecuteJavaScript(String deviceId, String script, long scheduleTimeout);

    boolean chromeWaitForPageToLoad(String udid, long timeoutSeconds);

    void chromeClose(String udid);

    boolean chromeIsCurrentTabActive(String udid, int sleepTime);

    void chromeInitClient(String udid, boolean txt, long chromeTimeout) throws Exception;

    String chromeGetActiveTabId(String udid);

    List<String> chromeGetTabIdList(String udid);

    boolean chromeSwitchToTab(String udid, String tabId);

    /**
     * The chromeDriver methods mirror the chrome methods above in name and shape: execute,
     * navigate, active tab, tab list, switch and close.
     */
    String chromeDriverExecuteScript(String udid, String script, long timeout);

    void chromeDriverNavigate(String udid, String url);

    String chromeDriverGetActiveTabId(String udid);

    List<String> chromeDriverGetTabIdList(String udid);

    boolean chromeDriverSwitchToTab(String udid, String tabId);

    void chromeDriverClose(String udid);

	/**
	 * Registration, stop and the token-based running check all take the same byte[] token, so a
	 * caller passes the token it registered with to query or stop that logger.
	 */
	void registerAndroidLogger(String udid, byte[] loggerToken);

	void stopAndroidLogger(String udid, byte[] loggerToken);

	boolean isAndroidLoggerRunning(byte[] loggerToken);

	/**
	 * @deprecated Use {@link #isAndroidLoggerRunning(byte[])} instead
	 */
	@Deprecated
	boolean isAndroidLoggerRunning(String udid);

	int getDeviceLoggingServicePort();

	String[] getAllAndroidDevices();

	boolean isAdbConnected();

	/**
	 * Unlike the one-argument overload, this rebootDevice takes its timeout as a String, so an
	 * implementation has to parse it.
	 */
	void rebootDevice(String udid, String timeoutStr);

	String getName(String inuid);

	String getLanguage(String deviceName);

	@ProblematicForRemoting
	Future<Integer> getBattery(String deviceName);

	String uninstallPackage(String pathOfAPKOnServer, String deviceName);

	void installPackage(String APKPathOnServer, String fileName, boolean installingSignedFile, String[] extraArgs);

	String getCollectedDeviceEvents(String deviceId);

	void startCollectingDeviceEvents(String deviceId);

	@Deprecated
	File pullFile(String deviceId, String sourcePathOnDevice, String destFilePathOnServer);

	String pullFilePathToDHM(String sourcePathOnDevice, String deviceName);

	void pushFile(String deviceName, String sourcePath, String targetPath);

	void removeForward(String deviceName, int hostPort, int destPort);

    void createForward(String deviceName, int hostPort, int destPort);

	String executeShellCommand(String deviceName, String command, long timeOutInSec);

	boolean isOffline(String deviceName);

	boolean isEmulator(String deviceName);
	
	Map<String, String> getProperties(String deviceName);

	long getDevicePixels(String deviceUdid);

	/**
	 * Together with chromeInitClient, one of only two methods declared here with a checked
	 * exception.
	 */
	String instrumentedDump(String deviceId, boolean ui1) throws IOException;

	/**
	 * Start and end coordinates come first, then a varargs tail, so callers may pass any number of
	 * extra parameters, including none.
	 */
	OperationResult instrumentedOperation(String operation, String deviceId, int x, int y, int endX, int endY,
			String param, String... additionalParams);

	void instrumentedClose(String deviceId);

	Result instrumentedMakeElementVisable(String deviceId, String classId, String attributes, int timeout);

	String instrumentedCallReflection(String elementClass, String methodName, int methodNum, String args);

	double instrumentedGetInstrumentationVersion(String deviceId);

	String instrumentedGetAttribute(String deviceId, String elementClass, String idValue, int timeoutSec, String attribute);

	void instrumentedNativeClick(String deviceId, String idValue, String type, int timeoutSec);

	void instrumentedSendKeys(String deviceId, String idValue, String type, int timeoutSec, String value);

	void instrumentedSetOrientation(String deviceId, boolean isVertical);

	Result instrumentedIdentifyElements(String deviceId, String idValue, String type);

	Result instrumentedIdentifyElement(String deviceId, String idValue, String type, int timeoutSec);

	void instrumentedSetSecurityMode(String deviceId, String mode);

	void instrumentedInitAndroidDeviceControl(String deviceId, String reportDir, String addonsDir,
			int engineCompatible, String serverPath, boolean dhm);

	void disableUIAutomator(String deviceId);

	void enableUIAutomator(String deviceId);

	void triggerGetAndroidDevicesMap();

	void setDeviceLanguage(@DeviceId String deviceId, String language);

	String getDeviceLanguage(@DeviceId String deviceId);

	List<String> getDeviceSupportedLanguages(@DeviceId String deviceId);

	void setDeviceRegion(@DeviceId String deviceId, String region);

	String getDeviceRegion(@DeviceId String deviceId);

	List<String> getDeviceSupportedRegions(@DeviceId String deviceId);

	void setWiFi(String wifiConfiguration, String wifiPassword, String deviceId);

	void setWiFiProxy(String wifiConfiguration, String wifiPassword, String wifiName, String wifiHost, int wifiPort,
			String deviceId);

	@Deprecated
	boolean unlockDevice(@DeviceId String deviceId);

	LanguageAndRegionInfo getDeviceLanguageAndRegionInfo(@DeviceId String deviceId);

	void setDeviceLanguageAndRegion(@DeviceId String deviceId, String language, String region);

	void webCleanup(@DeviceId String deviceId);
}

package com.torlelin.cloudagent.api;

import com.torlelin.device.android.UiAutomatorDeviceProp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IosDevicesService {

	/**
	 * These key strings are exchanged through this interface. Changing a value changes what both
	 * sides match on.
	 */
	String NS_BUNDLE_ID = "NSBundleId";
	String NS_BUNDLE_DISPLAY_NAME = "NSBundleDisplayName";

	/**
	 * The device id comes last here, after the quality value.
	 */
	void setDeviceQuality(int quality, @DeviceId String udid);

	@Deprecated
	void installApplication(String appName, @DeviceId String deviceId);

	/**
	 * The directory comes before the device id, and both are Strings, so swapped arguments still
	 * compile.
	 */
	void installApplicationFromStorage(String tmpAppDir, @DeviceId String deviceId);

	/**
	 * uninstall ios application
	 * 
	 * @param appName
	 *            application bundle id
	 * @param udid
	 *            id of device to run on
	 */
	void uninstallApplication(String appName, @DeviceId String udid);
	
	void applicationClearData(@DeviceId String deviceId, String appName);
	
	/**
	 * get device event log 
	 * 
	 * @param duration
	 * 	amount of time (milliseconds) to collect events from device log  
	 * @param udid
	 *            id of device to run on 
	 */
	String getDeviceLog(@DeviceId String udid, long duration);
	
	/**
	 * get SIM Cards identifiers (code / IMEI) of device manager state 
	 * 
	 * @param udid device to run on
	 * @return
	 * 	return map of sim cards number->simCard Code or SIM Cards from ios SIMCardsManager
	 */
	public Map<UiAutomatorDeviceProp, String> getSimCardIdentifiers(@DeviceId String udid);
	
	/**
	 * Extraction of Carrier and SIMStateIds 
	 * @param udid
	 */
	public Map<UiAutomatorDeviceProp, String> getDeviceCarrier(@DeviceId String udid);
	
	/** 
	 * get iOS device properties { productName=iPhone OS, modelName=iPhone 6+, osVersion=9.2, buildVersion=13C75, productType=iPhone7,1, deviceClass=iPhone }
	 *  
	 * @param udid
	 *             id of device to run on
	 * @return a Map of device properties
	 */
	Map<String, String> getDeviceProperties(@DeviceId String udid);

	void startApplication(@DeviceId String udid, String bundleId);
	
	void rebootDevice(@DeviceId String udid);

	byte[] getDeviceScreenshotPng(@DeviceId String udid);

	/**
	 * Caution: Sets up an Instrument client connection while starting an application on device... 
	 * 
	 * @param appPath
	 * @param udid
	 * @param scriptPath
	 * @param iosDeviceName
	 */
	void createInstrumentsConnection(String appPath, @DeviceId String udid, String scriptPath, String iosDeviceName);

	void initInstrumentsConnection(String appPath, @DeviceId String udid, String iosDeviceName);

	String[] getInstrumentsConnectionOutput(@DeviceId String udid);

	void createWebinspectorConnection(@DeviceId String udid);

	void webinspectorNavigate(@DeviceId String udid, String url);

	/**
	 * The overload below adds an Integer buffer. Being boxed, that argument can be null.
	 */
	String webinspectorRunJs(@DeviceId String udid, String script);

	String webinspectorRunJs(@DeviceId String udid, String script, Integer buffer);

	void webinspectorClose(@DeviceId String udid);

	Map<Integer, String[]> webinspectorGetTabs(@DeviceId String udid);

	void sendHome(@DeviceId String udid);
	
	/**
	 * execute [CFBundleShortVersionString,CFBundleName,CFBundleVersion] args
	 * with specific bundle-id
	 * @param udid
	 * @param bundleId
	 * @return Map<String,String> where key is [CFBundleShortVersionString,CFBundleName,CFBundleVersion]
	 */
	Map<String, String> getAppProps(@DeviceId String udid , String bundleId);

	/**
	 * This deprecated form has no excludeHidden flag. New callers use the overload below and state
	 * whether hidden apps are wanted.
	 */
	@Deprecated
	List<IosApplicationInfo> getApplicationsInfo( @DeviceId String deviceId);
	List<IosApplicationInfo> getApplicationsInfo(@DeviceId String udid, boolean excludeHidden);

	List<IosRunningProcess> getRunningProcesses(@DeviceId String udid);
		
	String[] getRunningApplications(@DeviceId String deviceId);

	/**
	 * Returns true if the instruments connection is running.
	 * @param deviceId
	 */
	boolean isUiAutomationConnectionAvailable(@DeviceId String deviceId);

	/**
	 * This overload takes no service type. The form further down takes an int type, for which
	 * IosScreenClient passes SLICING_ALGORITHM (1) or CACHING_ALGORITHM (2) and then opens its
	 * forwarder socket on the returned port.
	 */
	int startScreenServer( @DeviceId String deviceId);
	
	/**
	 * The bundle id comes first and the device id second, the reverse of applicationClearData.
	 * Both are Strings, so a swap compiles silently.
	 */
	boolean killApplication(String bundleId, @DeviceId String deviceId);
	
	void closeInstrumentsConnection(@DeviceId String deviceId);

	boolean getCachedInstrumentsConnection(@DeviceId String deviceId);

	String getLastFrontMostApp(@DeviceId String deviceId);
	
	String getCurrentFrontMostApp(@DeviceId String deviceId);
	
	void setCurrentFrontMostApp(@DeviceId String deviceId, String bundleId);
	
	/**
	 * One double is followed by five ints, with height before width. The order must be kept
	 * exactly when calling.
	 */
	void setDeviceCachedImageParameters(@DeviceId String udid, double scale, int compressionQuality,
                                        int height, int width, int rate);

	/**
	 * API to start either the slicing or the caching screen service
	 * @param udid
	 * @param screenProviderServiceType
	 * @return if service was started now return port, if it exists, then returns existing port
	 */
	int startScreenServer( @DeviceId String udid, int screenProviderServiceType );

	void uninstallBlackListApplications(@DeviceId String udid, Collection<BlacklistApplicationInfo> blackListApplications);

	List<String> getConnectedIosDeviceIds();

	@Deprecated
	void configFastScreenshoter(boolean enableFastShooter, long delayBetweenScreenshots);

	void createXCConnection(@DeviceId String deviceUdid, String bundlePath, String configuration);

	void closeXCConnection(@DeviceId String deviceUdid);
	
	boolean isXCConnectionAvailable(@DeviceId String deviceUdid);
	
	void verifyDeviceStable(@DeviceId String deviceUdid);
	
	void closeXCConnectionForcibly(@DeviceId String deviceUdid);
	
	@Deprecated
	public boolean isValeriaEnabled(@DeviceId String udid, String version, CloudApiOpReasoning reasoning);
		
	/**
	 * start iOS-debug server.
	 * @return status of service - true for start, or false for failed to start.
	 */
	boolean startIosDebugServer();

	/**
	 * stop iOS-debug server. kill process
	 * @return status of action - true for success, or false for failed to stop.
	 */
	boolean stopIosDebugService();
	
	/**
	 * set device location, in case of EM based ios, set location latitude, longitude of device.
	 * @param deviceId - ADB/NV device identifier
	 * @param latitude - latitude value needed as string
	 * @param longitude - latitude value needed as string
	 * @return status of action - OK or FAILED.
	 */
	int setLocation(@DeviceId String deviceId, String latitude, String longitude);

	/**
	 * clear device location values.
	 * @param deviceId - ADB/NV device identifier
	 * @return status of action - OK or FAILED.
	 */
	int clearLocation(@DeviceId String deviceId);

	/**
	 * get plist file by device identifier.
	 * @param deviceId - ADB/NV device identifier
	 * @return packed array (qzip) of plist file.
	 */
	byte[] getPlistFileById(@DeviceId String deviceId);

	// syslog APIs
	void stopSyslogCollection(@DeviceId String deviceId);
	String getSyslogData(@DeviceId String deviceId);
	byte[] getDeviceScreenshot(@DeviceId String udid);
	
	//iDeviceMonitor APIs
	/**
	 * Start device resource info polling mechanism and store last requested info.
	 * This call is negative, if exists session alive.
	 * start polling without logging to user directory.
	 * 
	 * @param udid the device runId
	 */
	void startDeviceResourceUsageInfo( @DeviceId String udid);
	
	/**
	 * Stop and close device resource info session.
	 * @param udid
	 * @Throws RuntimeException if session doesn't exists.
	 */
	void stopDeviceResourceUsageInfo( @DeviceId String udid);
	
	/**
	 * Start device resource info polling mechanism and store last requested info.
	 * This call is negative, if exists session alive.
	 * Start polling with/without logging to user directory (dependes of startLogging value).
	 * 
	 * @param udid the device runId
	 * @param startLogging if true start logging polling sample each 1 seconds.
	 */
	void startDeviceResourceUsageInfo( @DeviceId String udid, Boolean startLogging);
	
	/**
	 * The boxed Boolean flags here and in the matching start overload allow null. The meaning of
	 * null is left to implementations.
	 */
	void stopDeviceResourceUsageInfo( @DeviceId String udid, Boolean isStopLogging );
	
	/**
	 * Gets the sample of (battery/cpu/memory) and more... information on device request and return it .
	 * @param udid the device runId
	 * @return list of array, each array can be: battery, memory, cpu 
	 */
	IosDeviceResourceInfo getDeviceLastResourceInfo( @DeviceId String udid);

	/**
	 * Gets the sample from the iDevice monitor, containing [ memory cpu battery ]
	 * @param udid
	 */
	IosDeviceMonitorSample getLastSysmonSample( @DeviceId String udid);
	
	/**
	 * Start energy polling mechanism
	 * 
	 * @param udid - the device runId
	 * @param bundleId - required application bundleId.
	 */
	void startEnergyMonitor(@DeviceId String udid , String bundleId);
	
	/* Gets the last logBean -> as a csv from device either app energy or proc energy */
	String getLastEnergySample(@DeviceId String udid, String bundleId);
	
	/**
	 * Stop energy polling mechanism and flush gathered information.
	 * @param udid - the device runId
	 * @param bundleId - required application bundleId.
	 */
	void stopEnergyMonitor(@DeviceId String udid  , String bundleId);

	/**
	 * This returns a boolean and takes no options, while IosAutomationService.unlock returns a
	 * String and takes a map of unlock options.
	 */
	boolean unlockDevice(@DeviceId String udid );
	
	@Deprecated
	boolean isUsingFastScreenShooter(@DeviceId String udid );
	
	/**
	 * Returns the list of installed applications in the device
	 * @param deviceId the runId of the device
	 * @param includeSystemApps true to also return system applications
	 * @return list of installed applications in the device
	 */
	List<String> getInstalledApplications(@DeviceId String deviceId, boolean includeSystemApps);

	/**
	 * The collection uses the BlacklistApplicationInfo type although the parameter is named
	 * whitelist. The type alone does not tell which list a caller holds.
	 */
	void uninstallAllButWhiteListApplications(@DeviceId String udid, Collection<BlacklistApplicationInfo> whitelist);
	
	/**
	 * The map form sets several collections at once under string keys. The overload below sets the
	 * collection for one device.
	 */
	void setRestrictedApps(Map<String, Collection<RestrictedAppInfo>> restrictedApps);

	void setRestrictedApps(@DeviceId String udid, Collection<RestrictedAppInfo> restrictedApps);

	/**
	 * Notify the IOS device manager on connection start.
	 * @param udid ios device udid 
	 * @param screenProviderServiceType the type of connection ( SLICING or CACHING )
	 */
	public void onScreenshotSupplierConnectionStart(@DeviceId String udid, ScreenConnectionListener.ScreenProviderServiceType screenProviderServiceType);

	/**
	 * Notify the IOS device manager on connection stop.
	 * @param udid ios device udid
	 * @param screenProviderServiceType the type of connection ( SLICING or CACHING )
	 */
	public void onScreenshotSupplierConnectionStop(@DeviceId String udid, ScreenConnectionListener.ScreenProviderServiceType screenProviderServiceType);

	/**
	 * Registration takes no device id, so this signature does not tie a listener to one device.
	 */
	void addListener(ScreenConnectionListener listener );
	void removeListener(ScreenConnectionListener listener );

	/**
	 * 
	 * @param udid
	 * @return the devices pixels: usually for retina >1 , 2 devices
	 */
	long getDevicePixels(@DeviceId String udid);

	/**
	 * Checks if the device needs trust to enable running commands on it
	 * @param udid
	 * @return true if device needs trust, false otherwise
	 */
	boolean isDeviceNeedsTrust(@DeviceId String udid );
	
	/**
	 * Kills all running apps besides SpringBoard and Maps
	 * @param udid
	 */
	void killAllRunningApps(@DeviceId String udid);

	/**
	 * Handle connected emulator , verify boot status of emulator based on its UUID
	 * @param emulatorId
	 * @param deviceState
	 */
	void handleConnectedEmulator(String emulatorId, DeviceConnectionMessage.STATUS deviceState);

	/**
	 *  Sending unregister request to ios-dev-server.
	 */
	void unregisterFromStateNotifications();
	
	/**
	 * Start Accessibility inspector service on iOS device
	 * @param udid id of device to run on 
	 */
	void accessibilityInspectorStartService(@DeviceId String udid, AccessibilityInspectorCallback callback, String pid_or_name,
            long timeout) throws Exception;
	
	/**
	 * Stop Accessibility inspector service on iOS device
	 * @param udid id of device to run on 
	 */
	void accessibilityInspectorStopService(@DeviceId String udid);
	
	/**
	 * Perform accessibility action.
	 */
	void accessibilityInspectorPerformAction(@DeviceId String udid, String action);
	
	/**
	 * Perform accessibility move.
	 */
	void accessibilityInspectorMove(@DeviceId String udid, String Direction);
	
	boolean isAppRestricted(@DeviceId String deviceId, String bundleId);
	
	/**
	 * Tries to reinitialize the iOS device without waiting for USB reconnection.
	 * @param udid
	 */
	public default void tryToReinitIosDevice(String udid) {
		// This defaults to not waiting for USB reconnection, so implementers provide only the
		// two-argument form. Neither overload marks udid with @DeviceId.
		tryToReinitIosDevice(udid, false);
	}
	/**
	 * Tries to reinitialize the iOS device.
	 * @param udid
	 */
	void tryToReinitIosDevice(String udid, boolean waitUsbReconnection);
}

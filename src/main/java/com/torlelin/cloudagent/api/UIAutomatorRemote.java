/*
 * Declares remote operations on Android devices driven through a UI automation layer: gestures and
 * text input, screen and monitor streams, window hierarchy dumps, device properties, mock
 * location, connectivity, battery, clipboard and app policy. Apart from the two port getters,
 * every method takes a string device key first, named deviceId, serialNumber or venueKey depending
 * on the method. Many methods declare throws Exception, so callers have to catch the general type.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.AutomatorKey;
import com.torlelin.device.MockLocation;
import com.torlelin.device.android.MaliciousAppsPolicy;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.android.UiObject;
import com.torlelin.device.block.BlockInstractions;
import com.torlelin.image.OperationResult;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface UIAutomatorRemote {

	boolean uiautomatorInit(String deviceId) throws IOException;

	void uiautomatorClose(String deviceId);

	/**
	 * This name is overloaded: this four-argument form returns nothing, while the seven-argument
	 * uiautomatorSendText further down returns an OperationResult and may throw Exception.
	 */
	void uiautomatorSendText(String deviceId, String text, int base64, boolean showKeyboard);

	void uiautomatorInjectText(String deviceId, String text);

	void uiautomatorSetQuality(String deviceId, int value);

	void uiautomatorSetRefresh(String deviceId, int value);

	String uiautomatorGetDeviceTime(String deviceId);

	String uiautomatorRunAdbShell(String deviceId, String params);

	Rectangle uiautomatorIdentifyElement(String deviceId, String value, String id, int timeout,
										 boolean alt, boolean isCallback, String venueKey) throws Exception;

	void uiautomatorPinch(String deviceId, boolean method, boolean scrolldown,
						  int timeout, int dev, int percent) throws Exception;

	void uiautomatorSetFlickSwipe(String deviceId, boolean value);

	boolean uiautomatorFlickSwipe(String deviceId, int deltaX, int deltaY, int dev,
								  int unk1, int unk2) throws Exception;

	void uiautomatorStartBatteryMonitor(String deviceId, boolean replace) throws Exception;

	void uiautomatorStopBatteryMonitor(String deviceId);

	String uiautomatorDumpWindowHierarchy(String deviceId);

	/**
	 * Deprecated; the overload below also takes a list of package names.
	 */
	@Deprecated
	String uiautomatorDumpAllWindowsHierarchy(String deviceId);

	String uiautomatorDumpAllWindowsHierarchy(String deviceId, List<String> includePackages);

	boolean uiautomatorSkipChromeFirstRunActivity(String deviceId);

	void uiautomatorChangeOrientation(String deviceId, boolean deltaX);

	void uiautomatorDoubleClick(String deviceId, int deltaX, int deltaY, long curTime) throws Exception;

	void uiautomatorClick(String deviceId, int deltaX, int deltaY) throws Exception;

	void uiautomatorLongClick(String deviceId, int deltaX, int deltaY, int timeout) throws Exception;

	void uiautomatorTouchDown(String deviceId, int deltaX, int deltaY);

	void uiautomatorTouchMove(String deviceId, int deltaX, int deltaY);

	void uiautomatorTouchUp(String deviceId, int deltaX, int deltaY);

	OperationResult uiautomatorSendText(String deviceId, String text, int timeout, int deltaY, int refreshrate, int button,
            String string3) throws Exception;

	OperationResult uiautomatorSwipeText(String deviceId, String downtext, int IMGBOUNDSX, int IMGBOUNDSY, int IMGBOUNDSW,
            int IMGBOUNDSH, String direction) throws Exception;

	void uiautomatorUnlockDevice(String deviceId);

	void uiautomatorHome(String deviceId);

	/**
	 * deltaX and pinchLength are long while the other coordinates are int, so callers passing int
	 * values widen them automatically, but the reverse needs a cast.
	 */
	boolean uiautomatorSwipe(String deviceId, long deltaX, int deltaY, int to, int startX, int startY, long pinchLength, boolean isCallback,
							 Dimension bounds) throws Exception;

	String uiautomatorGetForegroundPackage(String deviceId) throws Exception;

	String uiautomatorGetDisplayMetrics(String deviceId);

	Dimension uiautomatorGetDisplayMetricsFast(String deviceId);

	/**
	 * Each of these two calls returns an InputStream for the given device; stopScreenStream and
	 * setScreenMode below are separate calls on the same device id.
	 */
	InputStream createMonitorsStream(String deviceId);

	InputStream createScreenStream(String deviceId);

	boolean isAppRestricted(String deviceId, String venueName);

	boolean isActivityInAppBlock(String serialNumber, String activityName);

	void setScreenMode(String deviceId, ScreenRunMode recorder);

	void stopScreenStream(String deviceId);

	void startUIAutomatorMonitorConnection(String deviceId);

	void startUIAutomatorScreenConnection(String deviceId);

	/**
	 * Both port getters return a boxed Integer and take no device key, so within this interface
	 * the ports are not per device; unboxing a null result throws NullPointerException.
	 */
	Integer getUiautomatorMonitorServicePort();

	Integer getUiautomatorImagesServicePort();

	String getUiAutomatorProp(String deviceId, UiAutomatorDeviceProp prop);

	/**
	 * This returns a boxed Boolean, so a null result is possible, and unboxing it at the call site
	 * throws NullPointerException.
	 */
	Boolean uiautomatorIsFingerprintHardwareAvailable(String deviceId);

	void uiautomatorSetLocation(String deviceId, MockLocation location);

	void uiautomatorClearLocation(String deviceId);

	MockLocation uiautomatorGetLocation(String deviceId);

	boolean uiautomatorIsMockLocationSupported(String deviceId);

	void uiautomatorEnableMockLocation(String deviceId);

    /**
     * Here the image coordinates and sizes are passed as strings, unlike the int bounds taken by
     * uiautomatorSwipeText above.
     */
    OperationResult uiautomatorSetWheelValue(String deviceId, String imgLocX, String imgLocY, String imgLocW, String imgLocH, String downText) throws Exception;

    OperationResult uiautomatorSwipeWheelBySteps(String deviceId, String x,String y, String w, String h,String swipeStepsCount) throws Exception;

	void uiautomatorSetConnection(String deviceId, String type, boolean enabled);

	boolean uiautomatorGetConnectionStatus(String deviceId, String type);

    UiObject[] findByUiAutomator(String deviceId, String selector, boolean paramBoolean);

    void uiautomatorLockScreenDisplay(String serialNumber, boolean isLock);

    void setBatteryReportInPercents(String venueKey , boolean percentRestingBattery );

    Double getFullBatteryCapacity(String serialNumber);

    /**
     * The varargs use a generic Pair type, so call sites get an unchecked generic array creation
     * warning; passing no extras yields an empty array, not null.
     */
    void sendExplicitBroadcast(String deviceId, String action, Pair<String, String>... extras);

	void updateAndroidUserPolicies(String deviceId, BlockInstractions blockInstractions);

	void uiautomatorCloseRecentApps(String deviceId) throws Exception;

	boolean uiautomatorLongPressKey(String serialNumber, AutomatorKey keyString) throws Exception;

	void addDangerousPermissions(String serialNumber, String[] packageNames) throws Exception;

	void setMaliciousAppPolicy(String venueKey, MaliciousAppsPolicy policy) throws Exception;

	List<String> getMaliciousApps(String serialNumber) throws Exception;

	void setClipboardText(String venueKey, String sdata);

	String getClipboardText(String venueKey);


}

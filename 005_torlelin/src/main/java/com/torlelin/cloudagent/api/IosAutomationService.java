/*
 * Declares iOS device operations, each addressed by a device id and published under REMOTING_PATH
 * with a two-minute type-level timeout. The operations cover touches, swipes, typing, keyboard
 * control, orientation, picker wheels, alerts, app launch and kill, image settings and
 * accessibility element queries. The device id parameter is named udid in most methods and uid in
 * others. Deprecated overloads describe an element by a JSON string plus an x/y/width/height
 * rectangle, while their replacements take an AXUIElement. The deprecated map-based alert calls
 * sit beside the List<AlertRule> methods near the end.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.commons.outcome.Outcome;
import com.torlelin.device.AlertRule;
import com.torlelin.device.ios.connection.AXUIElement;
import com.torlelin.device.ios.connection.IosViewController;
import com.torlelin.device.ios.connection.ScreenProperties;
import com.torlelin.device.ios.connection.ScriptOptions;
import com.torlelin.service.common.Timeout;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Two minutes, half the timeout declared on AgentManagementService.
 */
@Timeout(unit = TimeUnit.MINUTES, value = 2)
public interface IosAutomationService {
    String REMOTING_PATH = "/remoting/IosAutomationService";

    String getVersion(String udid);

    /**
     * The async flag lets a caller choose whether the click is awaited; the other touch methods
     * have no such flag.
     */
    void click(String udid, int x, int y, boolean async);

    void repeatedClick(String uid, int x, int y, boolean cyclic, int times, int delay, int intervalsToCompareNewUiDump);

    void type(String udid, String text);

    /**
     * The retry argument is a String rather than a number or boolean; the Point overload below
     * locates the field by coordinates instead.
     */
    void clearText(String udid, String retry);

    void clearText(String uid, Point location);

    String getKeyboardState(String udid);

    void closeKeyboard(String udid);

    void toggleKeyboardConnection(String udid);

    void clearSafariCache(String udid);

    String dump(String uid, String filter);

    void sendSwipe(String udid, int fromX, int fromY, int toX, int toY, long duration, boolean smoothScroll, int sticky);

    void longClick(String udid, int x, int y, long duration);

    void changeOrientation(String udid, boolean flip);

    String getOrientation(String udid, boolean isLive);

    String getDeviceOrientation(String udid);

    void pinch(String udid, Point finger1, Point finger2, Point pinchToPoint1, Point pinchToPoint2, long duration);

    /**
     * The element is given as an AXUIElement, and the target as either an int index or value or a
     * string value.
     */
    void select(String uid, AXUIElement element, int indexOrValue, String strValue, boolean identifier, boolean dontSendSet, String action);

    void movePickerWheelBy(String uid, AXUIElement element, int offset, int indexOfPicker, String direction, String act);

    String[] getPickerValues(String uid, AXUIElement element, int indexOfPicker, String applicationVersion);

    /**
     * Deprecated JSON-plus-rectangle form; the AXUIElement overloads of select, movePickerWheelBy
     * and getPickerValues above replace this family.
     */
    @Deprecated
    void select(String uid, String json, int x, int y, int width, int height, String strValue, String action, boolean identifier, boolean dontSendSet);

    @Deprecated
    void select(String uid, String json, int x, int y, int width, int height, String strValue, String action, boolean identifier, boolean dontSendSet, String applicationVersion);

    @Deprecated
    void movePickerWheelBy(String uid, String json, int x, int y, int width, int height, String direction, int offset, String act);

    @Deprecated
    void movePickerWheelBy(String uid, String json, int x, int y, int width, int height, String direction, int offset, String act, String applicationVersion);

    @Deprecated
    String[] getPickerValues(String uid, String json, int x, int y, int width, int height, int indexOfPicker);

    @Deprecated
    String[] getPickerValues(String uid, String json, int x, int y, int width, int height, int indexOfPicker, String applicationVersion);

    void setImageQuality(String udid, int quality);

    /**
     * The deprecated alert calls take an untyped map; setAlertHandlingRules,
     * deleteAlertHandlingRules and addAlertHandlingRules near the end take typed AlertRule lists.
     */
    @Deprecated
    void handleAllAlerts(String udid, Map<String, Object> map);

    @Deprecated
    boolean didHandleAllAlerts(String udid, Map<String, Object> map, String after);

    @Deprecated
    boolean didHandleAllAlerts(String udid, Map<String, Object> map);

    @Deprecated
    void setAlertsHandlingRules(String udid, Map<String, Object> map);

    String getDeviceTime(String udid);

    void activateVoiceAssistance(String udid, String text);

    void setImageRate(String udid, int imageRate);

    void clickVolume(String udid, boolean up);

    void clickPower(String udid);

    Dimension getScreenSize(String udid);

    /**
     * The boolean result reports the launch; env is passed to the app, and relaunch and withUI
     * choose how the launch runs.
     */
    boolean launchApp(String udid, String appId, long startupTimeMillis, Map<String, Object> env, boolean withUI, boolean relaunch);

    String getFrontMostAppDisplayName(String udid);

    void setImageScaleFactor(String udid, int imageScaleFactor);

    String restartPaltiel(String udid);

    void performGesture(String udid, String gesture, int params);

    void home(String udid);

    void doubleHome(String udid);

    String getLocalWiFiAddress(String udid);

    String getDeviceLockStatus(String udid);

    String unlock(String udid, Map<String, Object> params);

    @Deprecated
    boolean launchPaltielAgain(String udid);

    /**
     * Returns an Outcome, while killApp below returns nothing and needs an explicit bundle id.
     */
    Outcome killFrontMostApp(String udid);

    void killApp(String udid, String bundleId);

    String getLocation(String udid);

    boolean isGetLocationSupported(String udid);

    void enableGetLocation(String udid);

    String getDeviceLanguageCode(String udid);

    boolean elementSendText(String udid, String elementId, String text);

    String elementAtPoint(String uid, int x, int y);

    String getLocalWiFiSSID(String udid);

    String getFocusedElement(String udid);

    List<String> getElementChildren(String udid, String elementId);

    String getParentElement(String udid, String elementId);

    Map<String, Object> fetchAttributes(String udid, String elementId, List<String> nativeElementSetting);

    void elementSetAttribute(String udid, String elementId, int attribute, String value);

    String bundleIDFromPid(String udid, int pid);

    void forceTouch(String udid, int x, int y, int pressureTime);

    void updateIosConfigurations(Map<String, Object> config);

    void deviceUpdated(String uid);

    /**
     * Takes no device id, unlike the other operations here; everything it needs arrives in the
     * script and its ScriptOptions.
     */
    String executeUIScript(String script, ScriptOptions scriptOptions);

    ScreenProperties screenProperties(String uid);

    Map<String, Object> hardwareInformation(String uid);

    /**
     * Only the set variant returns an Outcome; delete and add return nothing.
     */
    Outcome setAlertHandlingRules( String udid,  List<AlertRule> rules);

    void deleteAlertHandlingRules( String udid,  List<AlertRule> rules);

    void addAlertHandlingRules( String udid,  List<AlertRule> rules);

    /**
     * Returns an array rather than a List, unlike the other multi-value queries here.
     */
    IosViewController[] frontMostViewControllers(String udid);
}

package com.torlelin.cloudagent.api;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;

public interface IosAutomationService {

	String getVersion(@DeviceId String deviceId);
	void click(@DeviceId String deviceId, int x, int y, boolean temp_);
	void repeatedClick(@DeviceId String deviceId, int xSource, int ySource, boolean singleClick, int count, 
			int millis_between_clicks, int fingerDownDuration_ms);
	
	void type(@DeviceId String deviceId, String data);
	
	void clearText(@DeviceId String deviceId, Point pt);
	
	/**
	 * Possible states: Manual, Connected, Not Connected;
	 */
	String getKeyboardState(@DeviceId String deviceId) ;
	
	void closeKeyboard(@DeviceId String deviceId);
	void toggleKeyboardConnection(@DeviceId String deviceId);
	void clearSafariCache(@DeviceId String deviceId);

	String dump(@DeviceId String deviceId, String format);
	
	/**
	 * Durations in this interface mix types: sendSwipe and longClick take a long, while
	 * repeatedClick and forceTouch take ints. Check the range when forwarding a long into an int
	 * form.
	 */
	void sendSwipe(@DeviceId String deviceId, int x_source, int y_source, int x_dest, int y_dest, long millis, boolean hold, int numberOfClicks);
	
	void longClick(@DeviceId String deviceId, int x, int y, long duration);
	
	void changeOrientation(@DeviceId String deviceId, boolean isLandscape);
	
	String getOrientation(@DeviceId String deviceId, boolean isPortrait);
	
	String getDeviceOrientation(@DeviceId String deviceId);
	
	void pinch(@DeviceId String deviceId, Point ptSource1, Point ptDest1, Point ptSource2, Point ptDest2, long millis);

	/**
	 * This matches the overload below except for its trailing arg2 string. Keep both parameter
	 * lists in step when changing either.
	 */
	void select(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y, String mode,
                String arg1, boolean square, boolean swipe);

	void select(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y, String mode, String arg1,
                boolean square, boolean swipe, String arg2);

	/**
	 * The overload below adds a trailing bundleId; otherwise the two match argument for argument.
	 */
	void movePickerWheelBy(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y,
						   String direction, int moveDist, String actionName);

	void movePickerWheelBy(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y,
						   String direction, int moveDist, String actionName, String bundleId);

	/**
	 * The overload below differs only by a trailing bundleId.
	 */
	String[] getPickerValues(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y, int valuesNumber);
	
	String[] getPickerValues(@DeviceId String deviceId, String view, int source_x, int source_y, int dest_x, int dest_y, int valuesNumber, String bundleId);
	
	/**
	 * This, setImageRate and setImageScaleFactor take plain ints with no range stated in this
	 * interface, so any bounds are left to implementations.
	 */
	public void setImageQuality(@DeviceId String deviceId, int quality);

	public String getDeviceTime( @DeviceId String deviceId);

	/**
	 * Sets the handlers for all alerts ( usually Home Screen Alerts )
	 * @param deviceId the UDID
	 * @param options depending on implementation, keys can be viewNames, AccountIds or any identifier of the alerts, to value (mapped to true/false or specific action like click and so on ).
	 * 		  passing null or empty map will turn all rules of.
	 */
	void handleAllAlerts(@DeviceId String deviceId, Map<String, Object> options);

	/**
	 * Returns true if all alerts were handled and will no longer be handled by the agent.
	 * That means that all alerts appeared after the last request for automation
	 * @param deviceId the UDID
	 * @param configuration depending on implementation, keys can be viewNames, AccountIds or any identifier of the alerts,
	 *                      to value (mapped to true/false, or to a string with parameters)
	 * @return true if handled all the alerts since the last command and don't expect to handle any new ones.
	 */
	boolean didHandleAllAlerts(@DeviceId String deviceId, Map<String, Object> configuration);

	/**
	 * This adds a verificationJson string to the two-argument form and returns the same boolean
	 * answer.
	 */
	boolean didHandleAllAlerts(@DeviceId String deviceId, Map<String, Object> configuration, String verificationJson);

	/**
	 * Instead of the touch event, always use the accessibility to tap the proper elements based on identified properties
	 * @param deviceId the UDID
	 * @param configuration <accountId, accountName, auto (based on properties of the alerts we know) >
	 */
	void setAlertsHandlingRules(@DeviceId String deviceId, Map<String, Object> configuration);

	/**
	 * Call to siri to perform certain operations. 
	 * @param deviceId
	 * @param command
	 */
	public void activateVoiceAssistance(@DeviceId String deviceId, String command);

	public void setImageRate(@DeviceId String deviceId, int rate);
	
	/**
	 * Simulate a volume button ("up" / "down") button press 
	 * @param deviceId
	 * @param up
	 */
	void clickVolume(@DeviceId String deviceId, boolean up);

	/**
	 * Simulate a power button press 
	 * @param deviceId
	 */
	void clickPower(@DeviceId String deviceId);
	
	/**
	 * Return the dimensions of the screen
	 * 
	 * @param deviceId
	 */
	Dimension getScreenSize(@DeviceId String deviceId);

	/**
	 * Two booleans sit at the end, so a swapped pair still compiles. Pass useSafari and meis in
	 * this order.
	 */
	void launch(@DeviceId String deviceId, String url, long timeout, Map<String, Object> configuration,
                boolean useSafari, boolean meis);

	String getFrontMostAppDisplayName(@DeviceId String deviceId);
	
	void setImageScaleFactor(@DeviceId String deviceId, int scaleFactor);
	
	String restartPaltiel(@DeviceId String deviceId);
	
	void performGesture(@DeviceId String deviceId, String configuration, int timeout);
	
	void home(@DeviceId String deviceId);

	void doubleHome(@DeviceId String deviceId);

	String getLocalWiFiAddress(@DeviceId String deviceId);
	
	/**
	 * Optimistically returns unlocked, but when proper implementation will be added, values can be locked / unlocked.
	 * @param deviceId
	 * @return "unlocked"
	 */
	String getDeviceLockStatus(@DeviceId String deviceId);
	
	/**
	 * Unlocks device
	 * @param deviceId
	 */
	String unlock(@DeviceId String deviceId, Map<String, Object> unlockOptions);
	
	/**
	 * Checks if Paltiel is available on device. If not it will start Paltiel. 
	 * @param deviceId
	 * @return true or false (if agent has started)
	 */
	@Deprecated
	boolean launchPaltielAgain(@DeviceId String deviceId);
	
	void killApp(@DeviceId String deviceId, String bundleId);
	
	String getLocation(@DeviceId String deviceId );
	
	boolean isGetLocationSupported(@DeviceId String deviceId );
	
	void enableGetLocation(@DeviceId String deviceId );
	
	String getDeviceLanguageCode(@DeviceId String deviceId);
	
	/**
	 * This method will send text to iOS element without any touch activity ( in order to not use keys code or touches which will generate actions on other elements . )
	 * @param deviceId the runId of the device
	 * @param elementLocator text to find the element
	 * @param txt the actual text to be set onto the element.
	 * @return true if successful, false if failed.
	 */
	boolean elementSendText(@DeviceId String deviceId, String elementLocator, String txt);
	
	/**
	 * Returns the element locator description, that can be used for further element related actions
	 * @param deviceId
	 * @param x coordinate
	 * @param y coordinate
	 * @return elementLocator
	 */
	String elementAtPoint(@DeviceId String deviceId, int x, int y);
	
	/**
	 * returns WiFi network SSID
	 * @param deviceId
	 * @return SSID / No WiFi indication
	 */
	String getLocalWiFiSSID(@DeviceId String deviceId);
	
	/**
	 * Returns current focused element for keyboard input or null, if not focus.
	 * @param deviceId
	 */
	String getFocusedElement(@DeviceId String deviceId);
	
	/**
	 * Returns element children element, in case element has no children return null
	 * @param deviceId
	 * @return children elementJson or null
	 */
	List<String> getElementChildren(@DeviceId String deviceId, String elementLocator);
	
	/**
	 * Return parent element of input one, in case element has no parent return null
	 * @param deviceId
	 * @return parent elementJson or null
	 */
	String getParentElement(@DeviceId String deviceId, String elementLocator);

	Map<String, Object> fetchAttributes(@DeviceId String deviceId, String elementLocator, List<String> attributes);

	String bundleIDFromPid(@DeviceId String deviceId, int pid);

	void forceTouch(@DeviceId String deviceId, int deviceX, int deviceY, int deviceDuration);
	
	/**
	 * This is the only method here without a device id.
	 */
	void updateIosConfigurations(Map<String, Object> config);
	
	/**
	 * Only the device id is passed. What changed is not part of this call.
	 */
	void deviceUpdated(@DeviceId String deviceId);
}

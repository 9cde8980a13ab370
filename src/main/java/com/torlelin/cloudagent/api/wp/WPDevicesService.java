/*
 * Declares remote device operations. WPScreenClient uses only startScreenServer, taking the
 * returned port to open a forwarded socket.
 */
package com.torlelin.cloudagent.api.wp;

public interface WPDevicesService {

    void setDeviceQuality(int numQuality, String quality);

    String getDeviceLog(int numQuality, String[] logType);

    int startScreenServer(String serialNumber);

    void runCodedUITest(String serialNumber, String uiTestId, boolean isDebug);

    String runCommandOnDevice(String serialNumber, String targetName, String commandName, int timeout);

    String runWP8Command(int quality, String[] args);

}

package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.device.android.IADBCommand;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The agent can respond to these commands over TCP
 */
public interface AgentManagementService {

    public static final int WINDOWS_AGENT = 0;
    public static final int MAC_AGENT = 1;

    /**
     * get the android port of this agent
     */
    int getAndroidPort();

    /**
     * 	get the ios port of this agent
     */
    int getIosPort();

    /**
     * check for the agent version
     * @return ver string
     */
    String getVersion();

    /**
     * checks if its simulator
     * @return simulator or not
     */
    boolean isSimulator();

    /**
     * get the OS type
     * 	MAC_AGENT = 1, WINDOWS_AGENT = 0
     * @return OS type
     */
    int getOSType();

    /**
     * opens a tunnel to a device
     * @param deviceId
     * @param targetHost
     * @param targetPort
     * @param tunneltype
     * @param timeoutSeconds
     * @return tunnel id
     * @throws AgentManagementException throwed in cas of failure
     */
    int openTunnel(final String deviceId, final String targetHost, final String targetPort, final String tunneltype, final int timeoutSeconds) throws AgentManagementException;

    void openTunnel(final String deviceId, final String targetHost, final String targetPort, final String tunneltype, final int debugPort, final int timeoutSeconds);

    /**
     * closes the tunnel
     * @param tunnelId
     */
    void closeTunnel(int tunnelId);
    void removeDeviceOwnership(String deviceId);

    void resetIos();

    void resetAndroid();

    String runAdbCommandTool(long timeout, String deviceId, IADBCommand command, String... args);

    String clientRunAdbCommand(long timeout, boolean shell, String... args);

    String runAdbShell(long timeout, String... args);

    /**
     * get a free port
     * @return
     */
    int getFreePort();

    /**
     * send a block of test data
     * @param bytes
     * @return the test data block
     */
    byte[] sendTestData(int bytes);

    /**
     * get the agent timestamp
     * @return
     */
    long getStartupTimestamp();

    /**
     * get the map of running devices
     * @return
     */
    Map<String, String> getAdbDevicesOutputMap();

    /**
     * get the device serial number for udid iOS returns as is
     * @param deviceId
     * @return adb serial
     */
    String getDeviceSerialNumber(String deviceId);

    /**
     * set bluetooth device serial number
     * @param deviceId
     * @param state
     */
    void setBluetoothDeviceSerialNumber(String deviceId, String state);

    /**
     * uninstalls blacklisted apps
     * @param deviceId
     * @param blackList
     */
    void uninstallBlackListApplications(final String deviceId, final Collection<BlacklistApplicationInfo> blackList);
    List<AudioLine> getAudioLines();
    void startAudioPlay(final String deviceId, final String effect);
    void stopAudioPlay(final String deviceId);

    /**
     * checks if audi is playing in device
     * @param deviceId
     * @return is playing or not
     */
    boolean isAudioPlaying(final String deviceId);

    /**
     * checks whether audio is recording for the device
     * @param deviceId
     * @return is recordin or not
     */
    boolean isAudioRecording(final String deviceId);

    /**
     * start audio record
     * @param deviceId
     */
    void startAudioRecording(final String deviceId);
    String stopAudioRecording(final String deviceId);

    /**
     * updates the cambrionix port status
     * @param deviceId
     * @param serial
     * @param state
     */
    void setCambrionixPortStatus(final String deviceId, String serial, int state);
    Map<Integer,String> getCambrionixDeviceMapping(final String deviceId);
    void upgradeAgent(final String seetestUrl);
    void restartAgent();
    boolean pair(final String deviceId, final String key);
    void unpair(final String deviceId);
    String getPairedTo();

    /**
     *  get the installed applications in device
     * @param deviceId
     * @param ignoreSystemApps
     */
    List<String> getInstalledApplications(final String deviceId, final boolean ignoreSystemApps);

    void uninstallAllButWhiteListApplications(final String deviceId, final Collection<BlacklistApplicationInfo> whiteList);
    void resetUsbConnection(final String deviceId, final Integer usbPort) throws Exception;
    void setLoggingLevel(final String loggingLevel);
    void resetLoggingLevel();
    List<String> getAvailableComPorts(final String deviceId);

    /**
     * send the command to the mSSB service on a target device
     * @param deviceId
     * @param command
     * @return
     */
    byte[] sendMssbCommand(final String deviceId, int command);

    void setAndroidScreenshotMode(String mode);
    String getAndroidScreenshotMode();
    boolean getAndroidNewUiAutomator();

    boolean canRunXCTests();
    String xcodeSdk();

    /**
     * @deprecated
     *
     * @param bundlePath - path to xctest bundle
     * @return A map of suite -> tests.
     * @throws IOException
     */
    @Deprecated
    Map<String, Set<String>> suiteAndTestOfXctestBundle(final String bundlePath) throws IOException;

    /**
     * Clear any remote url cache for any report type data
     */
    void clearSeeTestReporterUrlCache();

    /**
     * get the cambrionix version
     * @param deviceId
     * @return
     */
    String getCambrionixVersion(String deviceId);

    /**
     * get the Dhm Host name
     * @return
     */
    String getDhmHostName();

    /**
     * update the grid log line for the device
     * @param deviceId
     * @param line
     */
    void updateGridLogLine(String deviceId, String line);

    /**
     * update the shapes that needs to be drawn on the device.
     * @param deviceId
     * @param shape
     */
    void updateShapeToDraw(String deviceId, DrawShape shape);

    /**
     * set whether user adb commands are restricted
     * @param restrict
     */
    void setUserAdbRestrictPolicy(boolean restrict);

    /**
     * get the xcode version
     * @return
     */
    String getXcodeVersion();

    /**
     * get the os version of the machine
     * @return
     */
    String getOsVersion();
    
    /**
     * create a report and upload logs to the filesystem
     * @param reportId
     * @param deviceId
     * @param imageName
     * @param type
     * @param destinationPath
     * @param sizeInKilobytes
     * @param md5Checksum
     * @param customProperties
     * @return
     */
    String createReportAndUploadLogsFile(String reportId,
    		String deviceId,
    		String imageName,
    		String type,
    		String destinationPath,
            Long sizeInKilobytes,
            String md5Checksum,
    		Map<String, String> customProperties);
    
    String getDeviceIp(String serial, String deviceId);
    String getDeviceWifiSSID(String serial, String deviceId);
    
    void updateAndAddLogsFileToExistReport(String reportId,
    		String relativeReportLocation,
    		String timeStamp,
    		String deviceId,
    		String destinationPath,
    		Map<String, String> customProperties);
    
    void provideCloudServerAddress(String host, int port, boolean secured, List<String> serverIps, String tcpTowsKey);

    void fireMuxDeviceDetached(int i);

    @Deprecated
    void provideDhmId(Long dhmId);

    void provideFileStorageAddress(@Nonnull String fileStorageAddress);

    Map<String, Object> testAgentToServerConnectivity();
    void provideGenerateVideoReport(boolean generateVideoReport);
    void updateIosConfigurations(Map<String, Object> map);

    void deviceUpdated(String deviceNameJson, boolean add);
}

/*
 * Declares the operations of a device-host agent service, published for remoting under
 * REMOTING_PATH. The operations cover tunnels, adb commands, audio lines, Cambrionix ports,
 * pairing, logging, Xcode queries, report uploads and connectivity checks, plus a set of
 * provide/configure calls that push settings to the agent. A four-minute timeout is declared on
 * the whole type, and methods tagged FastOperation are marked apart from the rest. Three methods
 * have bodies: currentTime reads the local clock, and the string-OS overloads of getDeviceIp and
 * getDeviceWifiSSID convert the name with MobileOs.get and delegate, so an implementation must
 * supply only the MobileOs overloads.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.bluetooth.BluetoothAdapterInfo;
import com.torlelin.cloud.model.server.RegionalServiceType;
import com.torlelin.cloudagent.api.a2s.VideoReportConfiguration;
import com.torlelin.cloudagent.api.config.DHMConfigurationInfo;
import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.commons.os.MobileOs;
import com.torlelin.commons.outcome.Value;
import com.torlelin.device.android.IADBCommand;
import com.torlelin.nvproxyserver.api.PortRange;
import com.torlelin.service.common.Category;
import com.torlelin.service.common.ServiceUri;
import com.torlelin.service.common.Timeout;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Declared once at type level, so it covers the interface as a whole rather than any single
 * method.
 */
@Timeout(unit = TimeUnit.MINUTES, value = 4)
public interface AgentManagementService {
    /**
     * Remoting path for this service; the iOS automation and network condition services declare
     * their own paths under the same /remoting/ prefix.
     */
    String REMOTING_PATH = "/remoting/AgentService";

    /**
     * Agent host codes 0 and 1; as interface fields they are implicitly public static final.
     */
    int WINDOWS_AGENT = 0;
    int MAC_AGENT = 1;

    /**
     * Tagged with the FastOperation category; the same tag recurs on the short queries and setters
     * below, while untagged methods carry only the type-level timeout.
     */
    @Category(FastOperation.class)
    String getVersion();

    @Category(FastOperation.class)
    boolean isSimulator();

    @Category(FastOperation.class)
    int getOSType();

    /**
     * The default returns epoch milliseconds from the JVM where it executes; an implementation may
     * override it.
     */
    @Category(FastOperation.class)
    default long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * This overload returns an int and declares the checked AgentManagementException. The
     * six-argument overload below returns nothing and takes the tunnel port as an int. Both take
     * ports as strings for the remote side, while closeTunnel takes an int.
     */
    int openTunnel(String uid, String remoteHost, String remotePort, String targetHost, int timeout) throws AgentManagementException;

    void openTunnel(String uid, String targetHost, String targetPort, String tunnelHost, int tunnelPort, int timeout);

    void closeTunnel(int port);

    void removeDeviceOwnership(String udid);

    void resetIos();

    /**
     * Parameters trail as varargs, so callers may pass none.
     */
    String runAdbCommandTool(long timeout, String toolName, IADBCommand command, String... params);

    String clientRunAdbCommand(long timeout, boolean stderr, String... params);

    String runAdbShell(long timeout, String... params);

    int getFreePort();

    byte[] sendTestData(int sizeInKbs);

    @Category(FastOperation.class)
    long getStartupTimestamp();

    String getDeviceSerialNumber(String uid);

    void setBluetoothDeviceSerialNumber(String uid, String serialNumber);

    void uninstallBlackListApplications(String uid, Collection<BlacklistApplicationInfo> applications);

    List<AudioLine> getAudioLines();

    /**
     * Each deprecated audio method here has a replacement overload that also takes an
     * audioLineName.
     */
    @Deprecated
    void startAudioPlay(String uid, String filePath);

    void startAudioPlay(String uid, String audioLineName, String filePath);

    @Deprecated
    void stopAudioPlay(String uid);

    void stopAudioPlay(String uid, String audioLineName);

    @Deprecated
    boolean isAudioPlaying(String uid);

    boolean isAudioPlaying(String uid, String audioLineName);

    void waitForAudioPlayToEnd(String uid, String audioLineName, int timeout);

    @Deprecated
    boolean isAudioRecording(String uid);

    boolean isAudioRecording(String uid, String audioLineName);

    @Deprecated
    void startAudioRecording(String uid);

    void startAudioRecording(String uid, String audioLineName);

    @Deprecated
    String stopAudioRecording(String uid);

    /**
     * Unlike the deprecated form, which returns a plain String, the result here is wrapped in a
     * Value.
     */
    Value<String> stopAudioRecording(String uid, String audioLineName);

    void setCambrionixPortStatus(String cambrionixSerial, String port, int status);

    /**
     * May return null, so callers must check before reading the port mapping.
     */
    @Nullable
    Map<Integer, String> getCambrionixDeviceMapping(String cambrionixSerial);

    void upgradeAgent(String uri);

    void restartAgent();

    /**
     * Returns a boxed Boolean that is allowed to be null, so a caller has three cases to handle;
     * unpair also returns Boolean but carries no nullability annotation.
     */
    @Category(FastOperation.class)
    @Nullable
    Boolean pair(String user, String pairingKey);

    @Category(FastOperation.class)
    Boolean unpair(String pairingKey);

    @Category(FastOperation.class)
    String getPairedTo();

    List<String> getInstalledApplications(String udid, boolean withIcon);

    void uninstallAllButWhiteListApplications(String udid, Collection<BlacklistApplicationInfo> applications);

    /**
     * Declares the broad checked Exception, so every caller must catch or rethrow it.
     */
    void resetUsbConnection(String uid, Integer delay) throws Exception;

    void setLoggingLevel(String loggingLevel);

    void resetLoggingLevel();

    List<String> getAvailableComPorts(String agentUid);

    byte[] sendMssbCommand(String uid, int timeout);

    @Category(FastOperation.class)
    void setAndroidScreenshotMode(String mode);

    @Category(FastOperation.class)
    String getAndroidScreenshotMode();

    /**
     * Null is accepted as a third state besides true and false.
     */
    @Category(FastOperation.class)
    void setAndroidUninstallOnUpgrade(@Nullable Boolean uninstallOnUpgrade);

    @Category(FastOperation.class)
    boolean getAndroidNewUiAutomator();

    boolean canRunXCTests();

    String xcodeSdk();

    @Deprecated
    Map<String, Set<String>> suiteAndTestOfXctestBundle(String xcTestPath) throws IOException;

    @Nullable
    String getCambrionixVersion();

    String getDhmHostName();

    void updateGridLogLine(String uid, String logLine);

    void updateShapeToDraw(String uid, DrawShape drawShape);

    @Category(FastOperation.class)
    void setUserAdbRestrictPolicy(boolean restrictUserAdb);

    String getXcodeVersion();

    @Category(FastOperation.class)
    String getOsVersion();

    String createReportAndUploadLogsFile(String userName, String projectName, String serverAddress, String testName, String udid, Long pid,
            String configName, Map<String, String> cloudInfo);

    /**
     * Converts the OS name with MobileOs.get before delegating; what an unrecognised name yields
     * depends on MobileOs.get.
     */
    default String getDeviceIp(String uid, String deviceOs) {
        return getDeviceIp(uid, MobileOs.get(deviceOs));
    }

    String getDeviceIp(String uid, MobileOs mobileOs);

    /**
     * Same string-to-MobileOs conversion and delegation as getDeviceIp.
     */
    default String getDeviceWifiSSID(String uid, String deviceOs) {
        return getDeviceWifiSSID(uid, MobileOs.get(deviceOs));
    }

    String getDeviceWifiSSID(String uid, MobileOs mobileOs);

    void updateAndAddLogsFileToExistReport(String userName, String projectName, String serverAddress, String testName, String filePath, Map<String, String> cloudInfo);

    void provideCloudServerAddress(String agentHost, int port, boolean secure, List<String> serverUris, String agentUri);

    void fireMuxDeviceDetached(int muxId);

    /**
     * The file storage address must not be null, whereas the reporter address below may be.
     */
    @Category(FastOperation.class)
    void provideFileStorageAddress(@Nonnull String fileStorageAddress);

    @Category(FastOperation.class)
    void provideReporterAddress(@Nullable String reporterAddress);

    @Category(FastOperation.class)
    Map<String, Object> testAgentToServerConnectivity();

    @Category(FastOperation.class)
    void provideVideoReportConf(VideoReportConfiguration videoReportConf);

    @Category(FastOperation.class)
    void provideMaxTransactionDurationInMinutes(long maxTransactionDurationInMinutes);

    @Category(FastOperation.class)
    void provideHarRecordingMimeTypes(@Nullable String mimeTypes);

    @Category(FastOperation.class)
    void provideHarRecordingDestinationPorts(List<PortRange> ports);

    void updateIosConfigurations(Map<String, Object> config);

    @Category(FastOperation.class)
    void provideAndroidExperitestLogs(boolean enabled);

    void provideAndroidWorkProfile(boolean enabled);

    void deviceUpdated(String uid, boolean resetDriver);

    void clearSignedFiles();

    boolean getConnectivityStatus(RegionalServiceType serviceType);

    boolean getReporterConnectivityStatus();

    boolean getDockerSwarmConnectivityStatus(@Nonnull ServiceUri endpointUri);

    boolean getNvConnectivityStatus(ServiceUri serviceUri);

    @Category(FastOperation.class)
    void configureFavicon(@Nullable FaviconDto faviconDto);

    @Category(FastOperation.class)
    void configureAndroidSimulateCaptureDir(@Nullable String captureDir);

    /**
     * Annotated non-null, so callers may iterate the result without a null check.
     */
    @Nonnull
    List<BluetoothAdapterInfo> getBluetoothAdapters();

    void createRemoteDebugSession(DeviceReservationInfo deviceReservationInfo);

    void setPendoAccessKey(String pendoAccessKey);

    void updateConfiguration(DHMConfigurationInfo configurationInfo);

    void prepareLldbServerSession(String uid);

    void prepareSymlinkForLLDB(String uid, String resolvedPath, String target) throws IOException;
}

/*
 * Declares the operations a cloud agent calls on the server, nearly all keyed by a device id or
 * udid, along with the path and header strings used to reach them. Only signatures appear here, so
 * behaviour lives in the implementing classes. The path constants build on each other:
 * REMOTING_PATH is the root, and DEVICE_PATH extends it. Several calls work in pairs, such as
 * loading and unloading a SIM card, or starting and finishing an application test.
 */
package com.torlelin.cloudagent.api.a2s;

import com.torlelin.cloudagent.api.CloudNvAgentInfoDto;
import com.torlelin.cloudagent.api.CloudServerSim;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.cloudagent.api.Reporter;
import com.torlelin.cloudagent.api.ReservationDeviceInfo;
import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.commons.outcome.Value;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.filestore.FileId;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface AgentToServerFacade
{
    String REMOTING_PATH = "/remoting/AgentToServerFacade";

    /**
     * Evaluates to "/remoting/AgentToServerFacade/device/". The trailing slash means any text
     * appended to it becomes a child segment of the device path.
     */
    String DEVICE_PATH = REMOTING_PATH + "/" + "device/";

    String SCREENSHOT_RESOURCE = "/screenshot";

    /**
     * Name of the HTTP header that carries the agent key; only the header name is defined here,
     * not its value.
     */
    String API_KEY_HEADER = "Cloud-Agent-Key";

    void releaseDevice(String deviceId, String userId, String reason);

    void endSessionAndKeepDevice(String deviceId, String activeClientId, String androidSession);

    void reportProblem(String deviceId, String type, String details);

    void sendFeedback(String type, Long productId, String subject, String message, String email);

    boolean isInstallTaskFinished(long slaveInstallId);

    void uploadAppToServer(String uploadServerUrl, String surrogateId, String originalMd5, String appName, long sz, boolean attach, boolean sign, boolean force);

    /**
     * @return a slaveInstallId, used to query for isInstallTaskFinished
     */
    long installAppOnDevice(String deviceId, String appPath, boolean reinstall);

    void installServerApp(ServerAppQualifier app, boolean hidden, String clientId, String token, Long projectId);

    void sendUpdatedApplicationList(String deviceId, String clientId, long fingerprint, String xmlPart);

    /**
     * Requests cloud-agent information.
     *
     * @param poolId pool id to filter by
     */
    CloudNvAgentInfoDto getNvAgentInfo(String poolId);

    /**
     * Sends command to server to notify it about a change in applied/canceled NV Profile on specific device
     */
    void applyOrCancelNvProfile(String deviceId, String nvProfileName, String action, String browser);

    void extendReservation(long seconds, String clientId, String deviceUdid);

    void loadSimToDevice(String udid, long fileId);

    void unLoadSimToDevice(String udid);

    List<CloudServerSim> getAvailableSimCardForDevice(String udid);

    CloudServerSim getDeviceSimCard(String udid);

    /**
     * The result may be null, so callers must handle a device that has no passcode.
     */
    @Nullable String getPasscode(String udid);

    void sendDeviceCommand(String udid, String command);

    void sendDeviceShape(String udid, DrawShape shape);

    boolean isRunAdbEnabledForUser();

    boolean isSignIosDistApps();

    void fireIosInitialization(String udid);

    /**
     * Takes two separate property sets: plain string pairs, and values keyed by
     * UiAutomatorDeviceProp. The persist and isSetByUs flags are passed through to the
     * implementation unchanged.
     */
    void setDeviceProperties(String udid, Map<String, String> props, boolean persist,
                             Map<UiAutomatorDeviceProp, String> uiAutomatorProps, boolean isSetByUs);

    void setIosDeviceToOffline(String udid);

    long getSignedPaltielXId(String profile, String udid);

    Value<FileId> resultFileIdForPaltielX(long id);

    Map<String, String> getDhmIosDevicesUidsAndStatuses();

    void updateIosDevicesToServer(List<String> connectedDevices, List<String> disconnectedDevices);

    void testConnectivity();

    ReservationDeviceInfo getDeviceInfo(String udid);

    void reportFileTransferOperation(String ok, String deviceUdid, FileTransferOperation operation, byte[] data, String path, Long transactionId);

    /**
     * The image bytes may be null, but the width and height are still required.
     */
    @Deprecated
    void sendDeviceScreenshot(String udid, @Nullable byte[] screenshotImage, int screenshotWidth, int screenshotHeight);

    /**
     * The three phases a file transfer report can describe, passed to reportFileTransferOperation
     * along with the data bytes and the path.
     */
    public enum FileTransferOperation {
        START, CHUNK, END
    }

    Reporter getSeeTestReporter();

    void finishAppTest(String appTestId);

    void reportDeviceRebooted(String deviceId);

    void runSTAWOnSTM(String stawId, String nodeId, long timeout);

    void createViewLink(String testId, String udid, long applicationTestStartTime);

    void sendAdbOutputmap(Map<String, String> linkedHashMap);

    void onAndroidDeviceStatusChange(DeviceConnectionMessage currentState);

    String getRdbDownloadLink(String guid);

    String getTunClientDownloadLink(String guid);
    void stopNetworkTunnel(String guid, Long lastConnectionTimeInSec);

    String fetchNetworkTunnelingModeForDevice(String udid);

    void startApplicationTest(String testId, String deviceId);

    /**
     * The sessionId may be null; the appTestId and reason must be supplied.
     */
    void finishApplicationTest(String appTestId, String reason, @Nullable Long sessionId);
}

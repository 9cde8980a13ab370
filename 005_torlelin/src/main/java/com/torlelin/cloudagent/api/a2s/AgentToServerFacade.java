/*
 * Declares the operations a cloud agent invokes on the server. By signature they cover device
 * release and reservation, app upload and install, SIM cards, iOS and Android device state,
 * network tunnels, file transfer, test runs and a file repository. Apart from one default overload
 * every method is abstract, so all behaviour lives in implementations. The string constants give a
 * base remoting path, a device sub-path derived from it and a header name. Two orders of calls
 * show in the signatures: an install hands back a token that is later polled for completion, and a
 * file transfer is reported as a start, chunks and an end under one operation id.
 */
package com.torlelin.cloudagent.api.a2s;

import com.torlelin.cloud.model.DeviceStatusEx;
import com.torlelin.cloud.model.execution.TestStatus;
import com.torlelin.cloudagent.api.CloudNvAgentInfoDto;
import com.torlelin.cloudagent.api.CloudServerSim;
import com.torlelin.cloudagent.api.DeviceControlService;
import com.torlelin.cloudagent.api.NvStatus;
import com.torlelin.cloudagent.api.ReservationDeviceInfo;
import com.torlelin.cloudagent.api.execution.plan.TestId;
import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.commons.outcome.Value;
import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.filestore.FileId;
import com.torlelin.service.common.Timeout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * API of Agent requests to Cloud Server.
 */
public interface AgentToServerFacade {
    /**
     * Interface fields are implicitly public, static and final; DEVICE_PATH is built from this
     * value, so changing it moves both paths.
     */
    String REMOTING_PATH = "/remoting/AgentToServerFacade";
    /**
     * Resolves to "/remoting/AgentToServerFacade/device/", ending in a slash so that whatever is
     * appended starts a new path segment.
     */
    String DEVICE_PATH = REMOTING_PATH + "/device/";
    String SCREENSHOT_RESOURCE = "/screenshot";
    /**
     * Holds only the header name; the key value sent under it is not kept here.
     */
    String API_KEY_HEADER = "Cloud-Agent-Key";

    public void releaseDevice(String accountId, String deviceUid, Long projectId, String user, boolean deleteDevice);

    public void endSessionAndKeepDevice(String accountId, String deviceUid, String advisedUser);

    public void reportProblem(String accountId, String deviceUid, String msg);

    public void sendFeedback(String accountId, Long projectId, String user, String itemId, String feedback);

    /**
     * Checks if install on device is finished/closed/canceled.
     *
     * @param installToken as returned from {@link #installAppOnDevice(String, String, boolean)}
     * @return true, if install task is finished/closed/canceled. False, if not yet.
     */
    public boolean isInstallTaskFinished(long installToken);

    /**
     * Forwards every argument unchanged and fixes the trailing isString flag to false, so callers
     * that never set that flag reach the nine-argument method with it false.
     */
    public default void uploadAppToServer(String appFile, String extension, String deviceUid, String userName,
            long projectID, boolean needToInstall, boolean simulateCapture, boolean supportFingerprint) {
        uploadAppToServer(appFile, extension, deviceUid, userName, projectID, needToInstall, simulateCapture,
                supportFingerprint, false);
    }

    public void uploadAppToServer(String appFile, String extension, String deviceUid, String userName,
            long projectID, boolean needToInstall, boolean simulateCapture, boolean supportFingerprint,
            boolean isString);

    public long installAppOnDevice(String accountId, String tokenValue, boolean force);

    public void installServerApp(ServerAppQualifier app, boolean keepData, String udid, String user, Long tunnelId);

    public void sendUpdatedApplicationList(String accountId, String udid, long userId, String user);

    public CloudNvAgentInfoDto getNvAgentInfo(String agentId);

    public void applyOrCancelNvProfile(String accountId, String udid, String advisedUser, String actionKey);

    public void extendReservation(long additionalTime, String accountId, String udid);

    public void loadSimToDevice(String deviceUuid, long simNumber);

    public void unLoadSimToDevice(String deviceUuid);

    public List<CloudServerSim> getAvailableSimCardForDevice(String deviceUid);

    public CloudServerSim getDeviceSimCard(String deviceUid);

    /**
     * The result is nullable, so callers must handle a missing passcode rather than assume a
     * string.
     */
    @Nullable
    public String getPasscode(String udid);

    public void sendDeviceCommand(String accountId, String udid);

    public void sendDeviceShape(String userId, DrawShape shape);

    public boolean isRunAdbEnabledForUser();

    /**
     * Check if user allows the signing of distribute apps by the Agent
     *
     * @return true if signing of distribution apps by the Agent is allowed
     */
    public boolean isSignIosDistApps();

    public void fireIosInitialization(String serial);

    /**
     * Only airplaneMode is marked nullable; the other arguments carry no such annotation.
     */
    public void setDeviceProperties(String udid, Map<String, String> props, boolean isTablet,
            Map<UiAutomatorDeviceProp, String> uiAutomatorImageSizes, boolean isNFCAvailable,
            @Nullable String airplaneMode);

    public void setIosDeviceToOffline(String udid);

    /**
     * Only this method carries a Timeout annotation, set to five minutes, and it returns the
     * FileId inside a Value wrapper rather than bare.
     */
    @Timeout(value = 5, unit = TimeUnit.MINUTES)
    public Value<FileId> getSignedCyder(String deviceUid, String wdaToken);

    public Map<String, String> getDhmIosDevicesUidsAndStatuses();

    public void updateIosDevicesToServer(List<String> devicesIds, List<String> remoteIds);

    public void testConnectivity();

    public ReservationDeviceInfo getDeviceInfo(String deviceId);

    /**
     * These are the kinds of step passed to reportFileTransferOperation; the chunk and
     * contentLength arguments travel with each step, whatever its kind.
     */
    public enum FileTransferOperation {
        START,
        CHUNK,
        END
    }

    public void reportFileTransferOperation(String accountId, String operationId, FileTransferOperation operation,
            byte[] chunk, String source, Long contentLength);

    public void notifyManualReportCreated(String accountId, String deviceId, String user, Long projectId,
            long creationTime, String appVersion, String osVersion, String network, String networkType, String directory);

    @Deprecated
    public void sendDeviceScreenshot(String deviceId, @Nullable byte[] screenshot, int width, int height);

    public String getSeeTestReporterURI();

    public void finishAppTest(String execId);

    public void reportDeviceRebooted(String udid);

    public void runSTAWOnSTM(String adbIopDeviceUid, String password, long timeout, @Nullable FocusedApplication app);

    public void createViewLink(String deviceUid, String expName, long notificationId);

    public void sendAdbOutputmap(Map<String, DeviceStatusEx> devices);

    public void onAndroidDeviceStatusChange(String serial, DeviceStatusEx status);

    public String getRdbDownloadLink(String key);

    public String getTunClientDownloadLink(String key);

    public void stopNetworkTunnel(String udid, Long stopTime);

    public NvStatus fetchNetworkTunnelingModeForDevice(String udid);

    public void startApplicationTest(String expId, String runId);

    /**
     * runId may be null, so an application test can be finished without a TestId.
     */
    public void finishApplicationTest(String appId, @Nullable TestId runId, List<TestRunTestResult> testResults);

    /**
     * Leaving out public changes nothing, because interface methods are implicitly public and
     * abstract.
     */
    void notifyAboutDeviceSessionWithoutConnection(String accessKey, String user, String projectId,
            DeviceControlService.WebControlType reservationType, boolean connectionFailed);

    public String getAuthCode(String udid, Long tokenValidity);

    public void requestAlertRulesUpdateForDevice(String deviceId, boolean isFlutter);

    public void updateBtAdapterState(String udid, String addr, BluetoothEvent state);

    public boolean isKeepUnlocked(String serial);

    public void addOrUpdateWebStudioUserData(String userId, Map<String, Object> webStudioUserDataMap);

    public void setReportStatus(String udid, TestStatus status);

    public FileId getFileFromRepository(Long projectId, String uniqueName);

    /**
     * Takes the same projectId and uniqueName pair that getFileFromRepository looks up by,
     * alongside both a FileId and a separate String fileId2.
     */
    public void saveInfoAboutFile(FileId fileId, Long projectId, String uniqueName, String fileId2, String fileRepositoryAccessKey,
            String accessKey, long expTime);
}

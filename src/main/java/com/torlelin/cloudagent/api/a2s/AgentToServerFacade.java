/*
 * Declares a remote facade of operations, most keyed by a seetestId string, covering device
 * release and sessions, app uploads and installs, SIM cards, device properties, screenshots, file
 * transfers, reporting and network tunnels. Its two constants give the key header name and the
 * remoting path for the facade. Implementations are not shown, so each method's contract rests
 * only on its signature.
 */
package com.torlelin.cloudagent.api.a2s;

import com.torlelin.cloudagent.api.CloudNvAgentInfoDto;
import com.torlelin.cloudagent.api.CloudNvProfile;
import com.torlelin.cloudagent.api.CloudServerSim;
import com.torlelin.cloudagent.api.DeviceConnectionMessage;
import com.torlelin.cloudagent.api.Reporter;
import com.torlelin.cloudagent.api.shapes.DrawShape;
import com.torlelin.device.android.UiAutomatorDeviceProp;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface AgentToServerFacade {
    /**
     * Interface fields are implicitly public static final, so this header name is shared with
     * every implementation and caller.
     */
    String API_KEY_HEADER = "Cloud-Agent-Key";
    String REMOTING_PATH = "/remoting/AgentToServerFacade";

    /**
     * userId is a String here and in endSessionAndKeepDevice, extendReservation and
     * createViewLink, but a Long in sendFeedback, installServerApp and stopNetworkTunnel and a
     * primitive long in runSTAWOnSTM, so callers must convert per method.
     */
    void releaseDevice(String seetestId, String userId, String deviceLicense);

    /**
     * Ends the session while keeping the device.
     */
    void endSessionAndKeepDevice(String seetestId, String userId, String license);

    void reportProblem(String seetestId, String message, String license);

    void sendFeedback(String type, Long userId, String location, String email, String message);

    boolean isInstallTaskFinished(long id);

    /**
     * The long applicationSize and the three booleans are positional, so callers must keep their
     * order when passing flags.
     */
    void uploadAppToServer(String appPath, String appName, String applicationId, String applicationType, long applicationSize, boolean uninstallFirst, boolean isOptimizeForInstrumentation, boolean isPublic);

    long installAppOnDevice(String pathOnServer, String seetestId, boolean instrument);

    void installServerApp(ServerAppQualifier serverAppQualifier, boolean instrument, String seetestId, String license, Long userId);

    void sendUpdatedApplicationList(String type, String xml, long time, String seetestId, Long userId);

    CloudNvAgentInfoDto getNvAgentInfo(String sudoReportServerUrl);

    CloudNvProfile applyOrCancelNvProfile(String sudoReportServerUrl, String type, String id, String predicate);

    void extendReservation(long minutes, String seetestId, String userId);

    void loadSimToDevice(String sim, long simCardId);

    void unLoadSimToDevice(String sim);

    List<CloudServerSim> getAvailableSimCardForDevice(String seetestId);

    CloudServerSim getDeviceSimCard(String seetestId);

    String getPasscode(String seetestId);

    boolean deviceWsIsLive(String seetestId);

    void sendDeviceCommand(String seetestId, String cmd);

    void sendDeviceShape(String seetestId, DrawShape drawShape);

    boolean isRunAdbEnabledForUser();

    boolean isSignIosDistApps();

    void fireIosInitialization(String seetestId);

    /**
     * Android-specific values travel in a map keyed by UiAutomatorDeviceProp, separate from the
     * plain string map of changed info.
     */
    void setDeviceProperties(String seetestId,
                             Map<String, String> changedInfo,
                             boolean isOEMSegmentEnabled,
                             Map<UiAutomatorDeviceProp, String> uiAutomatorValues,
                             boolean fingerprintHardwareAvailable);

    void setIosDeviceToOffline(String seetestId);

    long getSignedPaltielXId(String appLocation, String username);

    String resultFileIdForPaltielX(long resultId);

    Map<String, String> getDhmIosDevicesUidsAndStatuses();

    void updateIosDevicesToServer(List<String> devicesToUpdate, List<String> context);

    void testConnectivity();

    /**
     * data and errorMessage are both passed for every operation kind, so one signature serves the
     * START, CHUNK and END steps.
     */
    void reportFileTransferOperation(String seetestId,
                                     String path,
                                     FileTransferOperation operation,
                                     byte[] data,
                                     String errorMessage,
                                     Long userId);

    /**
     * The image bytes carry no size of their own here, so width and height are passed alongside as
     * separate ints.
     */
    void sendDeviceScreenshot(String seetestId, byte[] screenshot, int screenshotWidth, int screenshotHeight);

    /**
     * Marked deprecated, so calls to it draw a compiler warning; getSeeTestReporter below returns
     * a Reporter object instead of a string.
     */
    @Deprecated
    String getSeeTestReporterUrl();

    Reporter getSeeTestReporter();

    void finishAppTest(String jobId);

    void reportDeviceRebooted(String seetestId);

    void runSTAWOnSTM(String scriptName, String seetestId, long userId);

    void createViewLink(String seetestId, String userId, long dir);

    void sendAdbOutputmap(Map<String, String> output);

    void onAndroidDeviceStatusChange(DeviceConnectionMessage message);

    String getRdbDownloadLink(String platform);

    String getTunClientDownloadLink(String platform);

    void stopNetworkTunnel(String seetestId, Long userId);

    String fetchNetworkTunnelingModeForDevice(String seetestId);

    void startApplicationTest(String seetestId, String launchInfo);

    /**
     * @param userId deviceSession userId, may be null
     */
    void finishApplicationTest(String seetestId, String jobId, @Nullable Long userId);

    /**
     * Nested in an interface, this enum is implicitly public and static.
     */
    enum FileTransferOperation {
        START,
        CHUNK,
        END
    }
}

/*
 * Declares start, stop, cancel and availability calls for a HAR recording keyed by device uid,
 * under a one-minute type-level timeout. stopHarRecording takes the report file to write, and
 * getHarAvailability returns an Outcome for a named HAR file at an endpoint.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.commons.outcome.Outcome;
import com.torlelin.service.common.ServiceUri;
import com.torlelin.service.common.Timeout;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Remote service for HAR recording on devices.
 */
@Timeout(value = 1, unit = TimeUnit.MINUTES)
public interface NetworkConditionService {
    String REMOTING_PATH = "/remoting/NetworkConditionService";

    /**
     * Recording options may be null, and nothing else marks them optional.
     */
    void startHarRecording(String deviceUid, String reportName, @Nullable String recordingOptions);

    void stopHarRecording(String deviceUid, File reportFile);

    void cancelHarRecording(String deviceUid);

    Outcome getHarAvailability(String deviceUid, String harFile, ServiceUri endpointServerUri);

}

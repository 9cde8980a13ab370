/*
 * Carries the settings for one performance transaction on a device: which monitors to run, whether
 * to record video or a HAR file, and whether and where to publish results. Instances start from
 * newBuilder, which rejects a blank device id. The monitor and publish setters are
 * package-private, so only code in this package, such as the builder, can turn them on, while
 * transaction id, video and HAR can be set by any caller. Every flag starts false and can only be
 * switched to true.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

/**
 * @see PerformanceTransactionOptionsBuilder
 */
public final class PerformanceTransactionOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Duration DEFAULT_NV_SAMPLE_POLLING_INTERVAL = Duration.ofSeconds(1);
    public static final String DEFAULT_NV_PROFILE_NAME = "3G-average";
    /**
     * A profile of exactly this name, compared case-sensitively, turns the network monitor off
     * even after withNvMonitor was called.
     */
    public static final String NO_NV_MONITOR_PROFILE_NAME = "NONE";

    private String transactionId;
    private String deviceId;
    private boolean withCpuMemoryMonitors = false;
    private boolean withBatteryMonitor = false;
    private boolean withVideo = false;
    private boolean withNvMonitor;
    private String nvProfileName;
    /**
     * Kept as a plain long with whatever unit the caller of withNvMonitor uses, while the default
     * above is a Duration.
     */
    private long nvPollingInterval;
    private boolean withHarFile = false;
    private boolean shouldPublish;
    private ReporterCredentials reporterCredentials;
    private Long managerTestId;

    public static PerformanceTransactionOptionsBuilder newBuilder(String deviceId) {
        // isBlank treats null, empty and whitespace-only ids alike, so none of them reaches the
        // constructor.
        if (StringUtils.isBlank(deviceId))
            throw new IllegalArgumentException("device Id cannot be empty");

        return new PerformanceTransactionOptionsBuilder(deviceId);
    }

    PerformanceTransactionOptions(String deviceId) {
        this.deviceId = deviceId;
    }

    public void useTransactionId(String id) {
        this.transactionId = id;
    }

    void withCpuMemoryMonitors() {
        this.withCpuMemoryMonitors = true;
    }

    void withBatteryMonitor() {
        this.withBatteryMonitor = true;
    }

    /**
     * A null profile name is stored as is and makes isWithNvMonitor throw NullPointerException.
     */
    void withNvMonitor(String nvProfileName, long pollingInterval) {
        this.withNvMonitor = true;
        this.nvProfileName = nvProfileName;
        this.nvPollingInterval = pollingInterval;
    }

    /**
     * Stores both arguments as given, null included.
     */
    void publish(ReporterCredentials reporterCredentials, Long managerTestId) {
        this.shouldPublish = true;
        this.reporterCredentials = reporterCredentials;
        this.managerTestId = managerTestId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void withVideo() {
        this.withVideo = true;
    }

    public void withHarFile() {
        this.withHarFile = true;
    }

    public String getNvProfileName() {
        return nvProfileName;
    }

    public long getNvPollingInterval() {
        return nvPollingInterval;
    }

    public boolean isWithCpuMemoryMonitors() {
        return withCpuMemoryMonitors;
    }

    public boolean isWithBatteryMonitor() {
        return withBatteryMonitor;
    }

    public boolean isWithNvMonitor() {
        // The && short-circuit skips nvProfileName while withNvMonitor was never called and the
        // name is still null. Example: after withNvMonitor("NONE", 1) this returns false; after
        // withNvMonitor("3G-average", 1) it returns true.
        return this.withNvMonitor && !this.nvProfileName.equals(NO_NV_MONITOR_PROFILE_NAME);
    }

    public boolean isWithVideo() {
        return withVideo;
    }

    public boolean isWithHarFile() {
        return withHarFile;
    }

    public boolean shouldPublish() {
        return shouldPublish;
    }

    public ReporterCredentials getReporterCredentials() {
        return reporterCredentials;
    }

    public Long getManagerTestId() {
        return managerTestId;
    }
}

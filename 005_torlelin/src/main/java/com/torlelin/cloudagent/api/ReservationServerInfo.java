/*
 * A serializable snapshot of cloud server settings for a reservation: host and base URL, support
 * email and feedback flags, network tunneling mode and state, refresh rate settings, application
 * size limit and an optional reservation extension time. Values are set once in the constructor;
 * tunnelingActive is the only field that can change afterwards, through setInitialTunnelingState.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ReservationServerInfo implements Serializable {
    /**
     * Changing this value makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 121L;
    private final String cloudServerHost;
    private final String cloudServerBaseUrl;
    private final boolean supportEmailConfigured;
    private final boolean isFeedbackEnabled;
    private final boolean isFeedbackCommentsRequired;
    /**
     * Not final, but no method reassigns it after construction; the same holds for
     * applicationMaxSizeMegabyte, refreshRateConfiguration and extendReservationTimeInMinutes.
     */
    private NvStatus networkTunnelingMode;
    private boolean tunnelingActive;
    private int applicationMaxSizeMegabyte;
    private RefreshRateConfiguration refreshRateConfiguration;
    /**
     * Null means no extension time was supplied.
     */
    @Nullable
    private Integer extendReservationTimeInMinutes;

    /**
     * Parameter order differs from field order: cloudServerHost comes eighth, after
     * refreshRateConfiguration, so argument mix-ups between the two Strings compile silently.
     */
    public ReservationServerInfo(final String cloudServerBaseUrl,
                                 final boolean supportEmailConfigured,
                                 final boolean isFeedbackEnabled,
                                 final boolean isFeedbackCommentsRequired,
                                 final NvStatus networkTunnelingMode,
                                 final boolean tunnelingActive,
                                 final RefreshRateConfiguration refreshRateConfiguration,
                                 final String cloudServerHost,
                                 final int applicationMaxSizeMegabyte,
                                 @Nullable
                                 final Integer extendReservationTimeInMinutes) {
        this.cloudServerBaseUrl = cloudServerBaseUrl;
        this.supportEmailConfigured = supportEmailConfigured;
        this.isFeedbackEnabled = isFeedbackEnabled;
        this.isFeedbackCommentsRequired = isFeedbackCommentsRequired;
        this.networkTunnelingMode = networkTunnelingMode;
        this.tunnelingActive = tunnelingActive;
        this.refreshRateConfiguration = refreshRateConfiguration;
        this.cloudServerHost = cloudServerHost;
        this.applicationMaxSizeMegabyte = applicationMaxSizeMegabyte;
        this.extendReservationTimeInMinutes = extendReservationTimeInMinutes;
    }

    /**
     * Reads tunnelingActive despite the different name.
     */
    public boolean getDeviceTunnelingStatus() {
        return tunnelingActive;
    }

    public String getCloudServerBaseUrl() {
        return cloudServerBaseUrl;
    }

    public boolean isSupportEmailConfigured() {
        return supportEmailConfigured;
    }

    public boolean isFeedbackEnabled() {
        return isFeedbackEnabled;
    }

    public boolean isFeedbackCommentsRequired() {
        return isFeedbackCommentsRequired;
    }

    public NvStatus getNetworkTunnelingMode() {
        return networkTunnelingMode;
    }

    /**
     * The only mutator, and it overwrites the tunnelingActive value set by the constructor.
     */
    public void setInitialTunnelingState(final boolean initialTunnelingState) {
        this.tunnelingActive = initialTunnelingState;
    }

    public RefreshRateConfiguration getRefreshRateConfiguration() {
        return refreshRateConfiguration;
    }

    public String getCloudServerHost() {
        return cloudServerHost;
    }

    public int getApplicationMaxSizeMegabyte() {
        return applicationMaxSizeMegabyte;
    }

    @Nullable
    public Integer getExtendReservationTimeInMinutes() {
        return extendReservationTimeInMinutes;
    }
}

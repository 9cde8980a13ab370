/*
 * Describes one session as a serializable value, tying a user and a device id to the web control
 * type and the session statistics. The fields are public and final and are read directly, since
 * there are no getters.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.a2s.SessionStats;

import java.io.Serializable;

public class STMSession implements Serializable {
    private static final long serialVersionUID = 121L;

    public final String user;
    public final String deviceId;
    public final DeviceControlService.WebControlType webControlType;
    public final SessionStats stats;

    public STMSession(String user, String deviceId, DeviceControlService.WebControlType webControlType, SessionStats stats) {
        this.user = user;
        this.deviceId = deviceId;
        this.webControlType = webControlType;
        this.stats = stats;
    }
}

/*
 * Immutable serializable record pairing a device ID with a connection status; both fields are set
 * once by the constructor and only read afterwards.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class DeviceConnectionMessage implements Serializable {
	public enum STATUS{
		CONNECT,DISCONNECT, UNAUTHORIZED, ERROR;
	}

	private final STATUS status;
    private final String deviceID;


	public String getDeviceID() {
		return deviceID;
	}

	public STATUS getStatus() {
		return status;
	}

    /**
     * Neither argument is checked, so a null ID or status is stored as given.
     */
    public DeviceConnectionMessage(String deviceID, STATUS status) {
        this.deviceID = deviceID;
        this.status = status;
    }

}

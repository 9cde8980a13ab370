/*
 * Immutable, serializable message that pairs a device ID with a connection status. The nested
 * STATUS enum has one predicate per constant, so callers can branch on a status without comparing
 * constants themselves.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class DeviceConnectionMessage implements Serializable {
    private final STATUS status;
    private final String deviceID;

    /**
     * A fixed serialVersionUID keeps streams written by other builds readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 7530958006003587995L;

    public String getDeviceID() {
        return deviceID;
    }

    public STATUS getStatus() {
        return status;
    }

    public DeviceConnectionMessage(String deviceID, STATUS status) {
        this.deviceID = deviceID;
        this.status = status;
    }

    @Override
    public String toString() {
        // Example output: deviceID: 'abc', status: 'CONNECT'; a null ID or status prints as null.
        return "deviceID: '" + deviceID + "', status: '" + status + "'";
    }

    public enum STATUS {
        CONNECT,
        DISCONNECT,
        UNAUTHORIZED,
        ERROR,
        INITIALIZE;

        public boolean isConnect() {
            return this == CONNECT;
        }

        public boolean isDisconnect() {
            return this == DISCONNECT;
        }

        public boolean isUnauthorized() {
            return this == UNAUTHORIZED;
        }

        public boolean isError() {
            return this == ERROR;
        }

        public boolean isInitialize() {
            return this == INITIALIZE;
        }
    }
}

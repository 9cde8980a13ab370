package com.torlelin.cloudagent.api;

/**
 * Thrown when a device could not be opened for a reservation.
 */
public class DeviceOpenFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceOpenFailureException(String message) {
        super(message);
    }
}

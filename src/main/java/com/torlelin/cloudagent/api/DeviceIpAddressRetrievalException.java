package com.torlelin.cloudagent.api;

/**
 * This exception is thrown when the IP address of a device cannot be retrieved.
 */
public class DeviceIpAddressRetrievalException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The two-argument constructor keeps the underlying
     * failure as the cause.
     */
    private static final long serialVersionUID = 7262841028546590191L;

    public DeviceIpAddressRetrievalException(String message) {
        super(message);
    }

    public DeviceIpAddressRetrievalException(String message, Throwable cause) {
        super(message, cause);
    }

}

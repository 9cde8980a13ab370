/*
 * String constants for device connection states; the private constructor blocks instances, and
 * three values are adb's lowercase state words.
 */
package com.torlelin.cloudagent.api.a2s;

public class AdbStatus {
    public static final String INIT = "INIT";
    public static final String ERROR = "ERROR";
    public static final String ONLINE = "device";
    public static final String OFFLINE = "offline";
    public static final String UNAUTHORIZED = "unauthorized";

    private AdbStatus() {
    }
}

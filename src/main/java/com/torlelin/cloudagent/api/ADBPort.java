/*
 * Holds the default port number for reaching the adb server.
 */
package com.torlelin.cloudagent.api;

public final class ADBPort {
    /**
     * 5037 is the standard port the adb server listens on.
     */
    public static final int DEFAULT = 5037;
}

package com.torlelin.device.android;

/**
 * How an Android device's screen is captured.
 */
public enum ScreenRunMode {
}

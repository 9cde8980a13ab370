/*
 * Maps device platforms to display strings and back. The static block fills a reverse map once for
 * exact lookups, while getDeviceTypeIgnoreCase scans all constants; both fall back to UNKNOWN.
 */
package com.torlelin.device;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
    ANDROID("Android"),
    IOS_APP("iOS"),
    IOS("iOS JailBroken"),
    WP8("Windows Phone"),
    BB("BlackBarry"),
    WINDOWS("Windows"),
    DUMMY("Dummy"),
    UNKNOWN("Unknown");

    private final String deviceType;
    private static final Map<String, DeviceType> reverseMap = new HashMap<>();

    static {
        for (DeviceType env : values()) {
            // Every display string is distinct, including "iOS" and "iOS JailBroken", so no key is
            // overwritten and each string maps to one constant.
            reverseMap.put(env.getDeviceTypeString(), env);
        }
    }

    DeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceTypeString() {
        return this.deviceType;
    }

    public static DeviceType getDeviceType(String deviceType) {
        if (deviceType == null) {
            return DeviceType.UNKNOWN;
        }

        // Exact, case-sensitive match: "iOS" gives IOS_APP, while "ios" gives UNKNOWN.
        DeviceType result = reverseMap.get(deviceType);
        return result != null ? result : DeviceType.UNKNOWN;
    }

    public static DeviceType getDeviceTypeIgnoreCase(String candidate) {
        // Folds IOS_APP into IOS, so "ios" gives IOS, unlike getDeviceType("iOS"), which gives
        // IOS_APP; a null candidate matches nothing and gives UNKNOWN.
        return Arrays.stream(values()).filter(t->t.deviceType.equalsIgnoreCase(candidate)).findAny()
                .map(t -> t == IOS_APP ? IOS : t)
                .orElse(UNKNOWN);
    }

    public boolean isIOS() {
        return this == IOS_APP || this == IOS;
    }

    public boolean isAndroid() {
        return this == ANDROID;
    }
}

/*
 * Maps category names to enum constants and back: toDeviceCategory ignores letter case and falls
 * back to UNKNOWN, and toString gives the upper-case constant name, so
 * toDeviceCategory(c.toString()) returns c for every constant.
 */
package com.torlelin.device;

public enum DeviceCategory {
    PHONE,
    TABLET,
    WATCH,
    UNKNOWN;

    @Override
    public String toString() {
        switch (this) {
            case PHONE:
                return "PHONE";
            case TABLET:
                return "TABLET";
            case WATCH:
                return "WATCH";
            default:
                return "UNKNOWN";
        }
    }

    public static DeviceCategory toDeviceCategory(String category) {
        if (category == null) return DeviceCategory.UNKNOWN;
        // Input is lowercased before matching, so "Tablet" gives TABLET; null and any unmatched
        // text such as "laptop" both give UNKNOWN.
        switch (category.toLowerCase()) {
            case "phone":
                return DeviceCategory.PHONE;
            case "tablet":
                return DeviceCategory.TABLET;
            case "watch":
                return DeviceCategory.WATCH;
            default:
                return DeviceCategory.UNKNOWN;
        }
    }}

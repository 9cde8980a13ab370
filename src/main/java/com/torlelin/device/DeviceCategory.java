/*
 * Lists device categories, each printing as its uppercase constant name, and maps free-text
 * category strings onto them, falling back to UNKNOWN.
 */
package com.torlelin.device;

public enum DeviceCategory {
    PHONE {
        @Override
        public String toString() {
            return "PHONE";
        }
    }, TABLET {
        @Override
        public String toString() {
            return "TABLET";
        }
    }, WATCH {
        @Override
        public String toString() {
            return "WATCH";
        }
    },
    UNKNOWN {
        @Override
        public String toString() {
            return "UNKNOWN";
        }
    }, CHROMEBOOK {
        @Override
        public String toString() {
            return "CHROMEBOOK";
        }
    };

    /**
     * Matching ignores case, so "Tablet" and "TABLET" both give TABLET; null, an empty string or
     * an unlisted word such as "tv" gives UNKNOWN, so callers never receive null.
     */
    public static DeviceCategory toDeviceCategory(String category) {
        if (category != null) {
            switch (category.toLowerCase()) {
                case "phone":
                    return DeviceCategory.PHONE;
                case "tablet":
                    return DeviceCategory.TABLET;
                case "watch":
                    return DeviceCategory.WATCH;
                case "chromebook":
                    return DeviceCategory.CHROMEBOOK;
                default:
                    return DeviceCategory.UNKNOWN;
            }
        }
        return DeviceCategory.UNKNOWN;
    }
}

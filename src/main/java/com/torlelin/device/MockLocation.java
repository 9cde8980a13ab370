/*
 * Validated latitude, longitude and optional altitude for a mocked location, plus the intent keys
 * and action names that carry it. String constructors trim and parse each value, then delegate to
 * the double constructors. The double constructors range-check the values and throw
 * IllegalArgumentException with a message that names the field.
 */
package com.torlelin.device;

import java.io.Serializable;

public class MockLocation implements Serializable {
    static final long serialVersionUID = 22L;

    public static final String INTENT_KEY_MLOC_ACTION = "Action";
    public static final String ACTION_CLEAR_MOCK = "ClearMockLocation";
    public static final String ACTION_MOCK_LOCATION = "SetMockLocation";
    public static final String INTENT_KEY_LATITUDE = "IntentMockLatitude";
    public static final String INTENT_KEY_LONGITUDE = "IntentMockLongitude";
    public static final String INTENT_KEY_ALTITUDE = "IntentMockAltitude";
    public static final String INTENT_KEY_ACCURACY = "IntentMockAccuracy";
    public static final String INTENT_KEY_BEARING = "IntentMockBearing";
    public static final String INTENT_KEY_SPEED = "IntentMockSpeed";

    public static final String LATITUDE_STR = "Latitude";
    public static final String LONGITUDE_STR = "Longitude";
    public static final String ALTITUDE_STR = "Altitude";

    private double latitude;
    private double longitude;
    private double altitude;

    public MockLocation() {
        // Both checks pass for 0, so this gives latitude, longitude and altitude of 0.
        latitude = validateValue(0, LATITUDE_STR, -90, 90);
        longitude = validateValue(0, LONGITUDE_STR, -180, 180);
    }

    /**
     * Null or blank text fails with an "empty" message; any parse failure, e.g. "12a", becomes an
     * IllegalArgumentException saying a decimal number is expected.
     */
    private static double validateParse(String str, String name) {
        if (str == null || str.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is invalid. It cannot be empty");
        }
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException(name + " is invalid. It should be a decimal number");
        }
    }

    /**
     * Bounds are inclusive: latitude 90 passes, while 90.5 fails with "Latitude is invalid. It
     * should be in the range from -90 to 90".
     */
    private static double validateValue(double val, String name, int min, int max) {
        if (val > max || val < min) {
            String f = "%s is invalid. It should be in the range from %d to %d";
            f = String.format(f, name, min, max);
            throw new IllegalArgumentException(f);
        }
        return val;
    }

    /**
     * Two-value forms leave altitude at its default of 0 without a range check.
     */
    public MockLocation(String latitude, String longitude) {
        this(validateParse(latitude, MockLocation.LATITUDE_STR),
                validateParse(longitude, MockLocation.LONGITUDE_STR));
    }

    public MockLocation(String latitude, String longitude, String altitude) {
        this(validateParse(latitude, MockLocation.LATITUDE_STR),
                validateParse(longitude, MockLocation.LONGITUDE_STR),
                validateParse(altitude, MockLocation.ALTITUDE_STR));
    }

    public MockLocation(double latitude, double longitude) {
        this.latitude = validateValue(latitude, LATITUDE_STR, -90, 90);
        this.longitude = validateValue(longitude, LONGITUDE_STR, -180, 180);
    }

    public MockLocation(double latitude, double longitude, double altitude) {
        this.latitude = validateValue(latitude, LATITUDE_STR, -90, 90);
        this.longitude = validateValue(longitude, LONGITUDE_STR, -180, 180);
        // Altitude has its own range, -430 to 8848, checked only by the three-value constructors.
        this.altitude = validateValue(altitude, ALTITUDE_STR, -430, 8848);
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public double altitude() {
        return altitude;
    }

    @Override
    public String toString() {
        // Joins the three values in order latitude,longitude,altitude, with commas.
        return String.join(",", prepare(latitude), prepare(longitude), prepare(altitude));
    }

    private String prepare(double coordinate) {
        // A whole number gets 0.000001 added before printing, so 0 prints as 1.0E-6, because
        // Double.toString uses scientific notation below 0.001; fractional values print unchanged.
        return String.valueOf(Math.round(coordinate) == coordinate ? coordinate + 0.000001 : coordinate);
    }
}

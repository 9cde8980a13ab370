/*
 * Holds regex strings for checking device, project, application and user names and passwords; both
 * device-name patterns are built from one shared character set, so editing it changes what each
 * accepts and rejects.
 */
package com.torlelin.cloud.model.server;

public abstract class CloudValidationUtils {
    private static final String DEVICE_NAME_VALID_CHARACTERS = "a-zA-Z_0-9-.'(){} #";

    public static final String DEVICE_NAME_INVALID_PATTERN = "[^" + DEVICE_NAME_VALID_CHARACTERS + "]";

    public static final String ONLY_GOOD_CHARACTERS = "[a-zA-Z_0-9-. ]*";
    public static final String PROJECT_NAME_GOOD_CHARACTERS = "[a-zA-Z_0-9-.'@ ]*";
    /**
     * Unlike the star patterns, this one uses plus, so a device name needs at least one character.
     */
    public static final String DEVICE_NAME_GOOD_CHARACTERS = "^[" + DEVICE_NAME_VALID_CHARACTERS + "]+$";
    public static final String USERNAME_GOOD_CHARACTERS = "[a-zA-Z_0-9-.@#*$!?%~ ]*";
    public static final String PASSWORD_GOOD_CHARACTERS = "^[ -~]+$"; // Range from space to ~
    public static final String APPLICATION_UNIQUE_NAME_GOOD_CHARACTERS = "[a-zA-Z_0-9-.@]*";
}

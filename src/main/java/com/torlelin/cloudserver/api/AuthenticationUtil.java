/*
 * Encodes a user name and a login project id into one combined user name, joined by
 * PROJECT_SEPARATOR, and splits such a name back into its user name and project id by the index
 * constants. Plain names without the separator pass through: the user name comes back unchanged
 * and the project id comes back null.
 */
package com.torlelin.cloudserver.api;

public class AuthenticationUtil {
    public static final String PROJECT_SEPARATOR = "__PRJID__";
    public static final int USERNAME_INDEX = 0;
    public static final int PROJECT_ID_INDEX = 1;
    @Deprecated
    public static final String AUTH_DETAILS_ORIGINAL = "AUTH_DETAILS";
    @Deprecated
    public static final String AUTH_DETAILS_PROJECT_ID = "AUTH_PROJECT_ID";

    public static final String AUTH_DETAILS_MISSING_PROJECT_ID = "0";

    /**
     * For example, user name "u1" with project id "7" gives "u1__PRJID__7", and the two extract
     * methods below turn that back into "u1" and "7".
     */
    public static String buildComplexUsername(String username, String loginProjectId) {
        return username + PROJECT_SEPARATOR + loginProjectId;
    }

    public static String extractUsernameFromComplexUsername(String complexUsername) {
        if (complexUsername == null || complexUsername.isEmpty()) {
            return complexUsername;
        }
        if (complexUsername.contains(PROJECT_SEPARATOR)) {
            String[] parts = complexUsername.split(PROJECT_SEPARATOR);
            return parts[USERNAME_INDEX];
        } else {
            return complexUsername;
        }
    }

    /**
     * Null or empty input and names without the separator all give null rather than an empty
     * string.
     */
    public static String extractProjectIdFromComplexUsername(String complexUsername) {
        if (complexUsername == null || complexUsername.isEmpty()) {
            return null;
        }
        if (complexUsername.contains(PROJECT_SEPARATOR)) {
            String[] parts = complexUsername.split(PROJECT_SEPARATOR);
            return parts[PROJECT_ID_INDEX];
        } else {
            return null;
        }
    }
}

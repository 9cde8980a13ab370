/*
 * Fixed user-facing denial messages for the file repository; the project and user variants end in
 * a space or colon-space so a name can be appended.
 */
package com.torlelin.cloudagent.api;

public class FileRepositoryMessages {
    public static final String MSG_FILE_REPOSITORY_NOT_ALLOWED_GLOBAL = "The file repository feature is not enabled for this cloud";
    public static final String MSG_FILE_REPOSITORY_NOT_ALLOWED_FOR_PROJECT = "The file repository feature is not enabled for project ";
    public static final String MSG_FILE_REPOSITORY_MODIFICATION_NOT_ALLOWED_FOR_USER = "Modification of the file repository is not allowed for user: ";
}

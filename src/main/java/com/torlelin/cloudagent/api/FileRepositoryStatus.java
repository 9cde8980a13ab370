/*
 * Four file repository access levels, ranging from disabled to read-write.
 */
package com.torlelin.cloudagent.api;

public enum FileRepositoryStatus {
    DISABLED_FOR_CLOUD, DISABLED_FOR_PROJECT, READ, READ_WRITE
}

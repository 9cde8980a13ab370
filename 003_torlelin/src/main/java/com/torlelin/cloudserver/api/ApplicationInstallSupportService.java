/*
 * Defines a remote service that returns signed application info for installing an app. It also
 * provides a static helper that turns app metadata into the property map used for file storage.
 * Keys in that map come from FileStoragePropertyKey, either from an enum value's toString() or
 * from one of its plain string constants. The helper's output has the same Map<String, String>
 * shape as the iOS install method's input.
 */
package com.torlelin.cloudserver.api;

import com.torlelin.commons.os.MobileOs;
import com.torlelin.filestore.FileId;
import com.torlelin.service.common.Timeout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

@Timeout(unit = TimeUnit.MINUTES, value = 8)
public interface ApplicationInstallSupportService {
    String REMOTING_PATH = "/remoting/ApplicationInstallSupportService";

    /**
     * Blank appBuild and uniqueName are left out, and so is a projectId that is null or not
     * positive, so 0 and -5 are both skipped. The appName and appVersion entries are always added,
     * even when null. The os argument must be non-null because name() is called on it.
     */
    static Map<String, String> describeForFileStorage(String appName, String appVersion, String appBuild, String uniqueName, Long projectId, MobileOs os) {
        Map<String, String> properties = new HashMap<>();
        properties.put(FileStoragePropertyKey.APP_NAME.toString(), appName);
        // The appVersion argument is stored under the build-version key, and appBuild is stored
        // below under the release-version key.
        properties.put(FileStoragePropertyKey.APP_BUILD_VERSION, appVersion);
        if( StringUtils.isNotBlank(appBuild)) {
            properties.put(FileStoragePropertyKey.APP_RELEASE_VERSION, appBuild);
        }
        if( StringUtils.isNotBlank(uniqueName)) {
            properties.put(FileStoragePropertyKey.APP_UNIQUE_NAME.toString(), uniqueName);
        }
        if( projectId != null && projectId > 0 ) {
            properties.put(FileStoragePropertyKey.APP_PROJECT_ID.toString(), String.valueOf(projectId));
        }
        properties.put(FileStoragePropertyKey.APP_OS, os.name());
        return properties;
    }


    SignedApplicationInfo getFileForInstall(long projectId, String appName, String appVersion, String appBuild, String uniqueKey, boolean enableOutsourcing, String originalMd5, boolean signApp, boolean overrideWithS) ;

    SignedApplicationInfo getFileForInstallIos(Map<String, String> properties, FileId fileId, String appVersion, boolean enableOutsourcing) ;
}

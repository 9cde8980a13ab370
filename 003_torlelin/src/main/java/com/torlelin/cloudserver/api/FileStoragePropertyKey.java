/*
 * Maps each stored-file property to its string key, and toString() returns that key rather than
 * the constant name. Three further keys are plain String constants rather than enum values.
 * Callers therefore pass those three directly instead of calling toString().
 */
package com.torlelin.cloudserver.api;

public enum FileStoragePropertyKey {
    APP_NAME ("app.name"),
    @Deprecated
    APP_VERSION ("app.version"),
    @Deprecated
    APP_BUILD ("app.build"),
    APP_UNIQUE_NAME ("app.unique.name"),
    APP_IS_INSTRUMENTED ("app.is.instrumented"),
    APP_PROJECT_ID ("project.id"),
    APP_ORIGINAL_APP_MD5 ("original.md5"),
    APP_IOS_SIGNED_BUNDLE_ID ("ios.signed.bundle.id"),
    APP_IS_CAMERA_INSTRUMENT ("flag.camera"),
    APP_IS_FINGERPRINT_INSTRUMENT ("flag.fingerprint"),
    SIGNING_PROFILE_UUID ("profile_uuid"),
    SIGNING_KEYSTORE_MD5 ("key.id"),
    SIGNING_INSTRUMENT_VERSION ("instrumentation.version"),
    ICON_ORIGINAL_APP_MD5 ("icon.orig.app.md5"),
    APP_EMBEDDED_PROVISION_PROFILE_MD5 ("app.embedded.provision.profile"),
    APP_ENTITLEMENTS_OVERRIDE ("app.entitlements.override");

    private final String key;
    /**
     * These keys are not enum values, so values() and valueOf() never return them.
     */
    public static final String APP_BUILD_VERSION = "app.buildVersion";
    public static final String APP_RELEASE_VERSION = "app.releaseVersion";
    public static final String APP_OS = "app.os";

    FileStoragePropertyKey(String keyStr) {
        this.key = keyStr;
    }

    public String getKey() { return key; }
    @Override
    public final String toString() {
        return getKey();
    }
}

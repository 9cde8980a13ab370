/*
 * Maps each constant to a dotted or underscored string key and makes that key its text form, so
 * any string use yields the key rather than the constant name. Further keys sit alongside as plain
 * static strings.
 */
package com.torlelin.cloudserver.api;

public enum FileStoragePropertyKey {

    APP_NAME("app.name"),
    @Deprecated
    APP_VERSION("app.version"),
    @Deprecated
    APP_BUILD("app.build"),
    APP_UNIQUE_NAME("app.unique.name"),
    APP_IS_INSTRUMENTED("app.is.instrumented"),
    APP_PROJECT_ID("project.id"),
    APP_ORIGINAL_APP_MD5("original.md5"),
    APP_IOS_SIGNED_BUNDLE_ID("ios.signed.bundle.id"),
    APP_IS_CAMERA_INSTRUMENT("flag.camera"),
    APP_IS_FINGERPRINT_INSTRUMENT("flag.fingerprint"),
    SIGNING_PROFILE_UUID("profile_uuid"),
    SIGNING_KEYSTORE_MD5("key.id"),
    SIGNING_INSTRUMENT_VERSION("instrumentation.version"),
    APPLE_CERTIFICATE_ISSUER_OU("apple.certificate.issuer"),
    ICON_ORIGINAL_APP_MD5("icon.orig.app.md5"),
    APP_EMBEDDED_PROVISION_PROFILE_MD5("app.embedded.provision.profile"),
    APP_ENTITLEMENTS_OVERRIDE("app.entitlements.override");

    private final String key;

    /**
     * These are not enum constants, so values() and valueOf never see them.
     */
    public static final String APP_BUILD_VERSION = "app.buildVersion";
    public static final String APP_RELEASE_VERSION = "app.releaseVersion";
    public static final String APP_OS = "app.os";

    public static final String SKIN_NAME = "skin.name";
    public static final String SKIN_VERSION = "skin.version";
    public static final String FILE_REPOSITORY_PROJECT_ID = "project_id";
    public static final String FILE_REPOSITORY_UNIQUE_NAME = "unique_name";
    public static final String FILE_REPOSITORY_FILE_ID = "file_id";

    FileStoragePropertyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Being final stops any constant body from overriding it. valueOf still takes the constant
     * name, so APP_PROJECT_ID prints as project.id, but valueOf("project.id") throws
     * IllegalArgumentException.
     */
    @Override
    public final String toString() {
        return getKey();
    }
}

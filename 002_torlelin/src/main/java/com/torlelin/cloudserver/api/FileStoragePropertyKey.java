/*
 * Gives each enum constant a fixed string key, and toString returns that key, so logging or
 * concatenating APP_PROJECT_ID yields "project.id". Constant names and keys do not always match;
 * for example, SIGNING_KEYSTORE_MD5 maps to "key.id".
 */
package com.torlelin.cloudserver.api;

@SuppressWarnings("unused")
public enum FileStoragePropertyKey {
	APP_NAME("app.name"),
	APP_VERSION("app.version"),
	APP_BUILD("app.build"),
	APP_UNIQUE_NAME("app.unique.name"),
	APP_IS_INSTRUMENTED("app.is.instrumented"),
	APP_FILE_ID("app.file.id"),
	APP_PROJECT_ID("project.id"),
	APP_ORIGINAL_APP_MD5("original.md5"),
	APP_IOS_SIGNED_BUNDLE_ID("ios.signed.bundle.id"),
	APP_IS_CAMERA_INSTRUMENT("flag.camera"),
	APP_IS_FINGERPRINT_INSTRUMENT("flag.fingerprint"),
	APP_INSTRUMENTATION_FILE("android.instrument.apk"),
	APP_FILE_TYPE("file.type"),
	SIGNING_PROFILE_UUID("profile_uuid"),
	SIGNING_KEYSTORE_MD5("key.id"),
	SIGNING_INSTRUMENT_VERSION("instrumentation.version"),
	ICON_ORIGINAL_APP_MD5("icon.orig.app.md5"),
	APP_EMBEDDED_PROVISION_PROFILE_MD5("app.embedded.provision.profile"),
	APP_ENTITLEMENTS_OVERRIDE("app.entitlements.override");

	private final String key;

	FileStoragePropertyKey(String keyString) {
		key = keyString;
	}

	public String getKey() {
		return key;
	}

	@Override
	public final String toString() {
		return getKey();
	}
}

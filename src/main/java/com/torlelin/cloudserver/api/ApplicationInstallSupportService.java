/*
 * Remote contract that returns a SignedApplicationInfo for a project, app name, version, build and
 * device. REMOTING_PATH holds the path string for this service.
 */
package com.torlelin.cloudserver.api;

public interface ApplicationInstallSupportService {

	public static final String REMOTING_PATH = "/remoting/ApplicationInstallSupportService";

	public SignedApplicationInfo getFileForInstall(long projectId, String appName, String appVersion, String appBuild, String deviceId, boolean isFresh, String candidateMd5, boolean enableCameraInstrument, boolean enableFingerprintInstrument);

}

/*
 * Immutable, serializable holder of the three identifiers that getFileForInstall returns: the app
 * file id, the bundle id and the instrumentation APK file id. None of them is checked, so any may
 * be null.
 */
package com.torlelin.cloudserver.api;

import java.io.Serializable;

public class SignedApplicationInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String appFileId;
	private final String bundleId;
	private final String instrumentationApkFileId;

	public SignedApplicationInfo(String appFileId, String bundleId, String instrumentationApkFileId)
	{
		this.appFileId = appFileId;
		this.bundleId = bundleId;
		this.instrumentationApkFileId = instrumentationApkFileId;
	}

	public String getAppFileId()
	{
		return appFileId;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	public String getInstrumentationApkFileId()
	{
		return instrumentationApkFileId;
	}
}

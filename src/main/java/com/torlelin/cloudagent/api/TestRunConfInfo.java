/*
 * Holds the inputs for one test run as a serializable value: app and test bundle file ids, the
 * device type, a map of string properties, the access key and the project name, all fixed by the
 * constructor.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.DeviceType;

import java.io.Serializable;
import java.util.Map;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class structure, and changing
 * the fields or methods breaks deserialization of older streams.
 */
public class TestRunConfInfo implements Serializable {
	public String getAppBundleFileId() {
		return appBundleFileId;
	}

	public String getTestBundleFileId() {
		return testBundleFileId;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public Map<String, String> getTestPro() {
		return testPro;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getProjectName() {
		return projectName;
	}

	private final String appBundleFileId;
	private final String testBundleFileId;
	private final DeviceType deviceType;
	/**
	 * The caller's map is stored as given, not copied, so later changes to that map show through
	 * getTestPro().
	 */
	private final Map<String, String> testPro;
	private final String accessKey;
	private final String projectName;

	public TestRunConfInfo(String appBundleFileId, String testBundleFileId, DeviceType deviceType, Map<String, String> testPro, String accessKey, String projectName) {
		this.appBundleFileId = appBundleFileId;
		this.testBundleFileId = testBundleFileId;
		this.deviceType = deviceType;
		this.testPro = testPro;
		this.accessKey = accessKey;
		this.projectName = projectName;
	}
}

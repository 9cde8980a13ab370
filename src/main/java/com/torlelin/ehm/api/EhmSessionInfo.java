/*
 * Serializable description of a session request: the target device, session and user, the host and
 * port under the dhm names, the project, heap size, execution type and automation properties. The
 * constructor checks the required strings and the port up front. The fields are protected so
 * EhmSessionState can read them directly when copying.
 */
package com.torlelin.ehm.api;

import java.io.Serializable;
import java.util.Properties;

import org.springframework.util.Assert;

@SuppressWarnings("unused")
public class EhmSessionInfo implements Serializable
{
	protected String sessionId;
	protected String deviceId;
	protected String dhmHost;
	protected int dhmPort;
	protected String username;
	protected Long projectId;
	protected int heapMemory;
	protected ExecutionType executionType;
	protected Properties automationProperties;

	public EhmSessionInfo(String dhmHost, int dhmPort, String deviceId, String sessionId, String username, Long projectId, int heapMemory, ExecutionType executionType, Properties automationProperties)
	{
		// hasText rejects null, empty and whitespace-only strings with IllegalArgumentException,
		// so construction fails instead of building a partial object. projectId, heapMemory,
		// executionType and automationProperties are not checked.
		Assert.hasText(dhmHost, "dhmHost should not be empty");
		Assert.hasText(deviceId, "deviceId should not be empty");
		Assert.hasText(sessionId, "sessionId should not be empty");
		Assert.hasText(username, "username should not be empty");
		// Zero is rejected too, not only negative values.
		Assert.isTrue(dhmPort>0, "DHM  port is negative");
		this.dhmHost = dhmHost;
		this.dhmPort = dhmPort;
		this.deviceId = deviceId;
		this.sessionId = sessionId;
		this.username = username;
		this.projectId = projectId;
		this.heapMemory = heapMemory;
		this.executionType = executionType;
		// The Properties object is stored as given, not copied, so later changes by the caller
		// show through.
		this.automationProperties = automationProperties;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getDhmHost()
	{
		return dhmHost;
	}

	public int getDhmPort()
	{
		return dhmPort;
	}

	public String getUsername()
	{
		return username;
	}

	public Long getProjectId()
	{
		return projectId;
	}

	public int getHeapMemory()
	{
		return heapMemory;
	}

	public ExecutionType getExecutionType() { return executionType; }

	public Properties getAutomationProperties()	{ return automationProperties; }

	/**
	 * A null executionType makes both of these checks return false.
	 */
	public boolean isAppiumGridSession() { return executionType == ExecutionType.APPIUM_GRID;    }

	public boolean isWebAutomationSession() { return executionType == ExecutionType.WEB_AUTOMATION; }

	@Override
	public String toString() {
		return "EhmSessionInfo{" +
				"sessionId='" + sessionId + '\'' +
				", deviceId='" + deviceId + '\'' +
				", dhmHost='" + dhmHost + '\'' +
				", dhmPort=" + dhmPort +
				", username='" + username + '\'' +
				", projectId=" + projectId +
				", heapMemory=" + heapMemory +
				", executionType=" + executionType +
				", automationProperties=" + automationProperties +
				'}';
	}
}

/*
 * Extends the session request with runtime data for a session: start and last-use times, the local
 * port, liveness, the socket port and the agent's clock at creation.
 */
package com.torlelin.ehm.api;

import java.util.Properties;

public class EhmSessionState extends EhmSessionInfo
{
	private long staredTime;
	private long lastUsed;

	/** Local to the machine in which this STA resides. */
	private int port;
	/** Whether the session is alive. */
	private boolean isAlive;
	/** Port of socket in STA to connect */
	private Integer socketPort;
	/** The current time in agent time when the state was created **/
	private long agentCurrentTime;

	/**
	 * Builds a minimal state with a heap of 256 and empty properties. port stays 0, isAlive false,
	 * socketPort null and agentCurrentTime 0.
	 */
	public EhmSessionState(String sessionId, String deviceId, String dhmHost, int dhmPort, long startedTime, long lastUsed,
							 String username, Long projectId, ExecutionType executionType)
	{
		super(dhmHost, dhmPort, deviceId, sessionId, username, projectId, 256, executionType, new Properties());
		this.staredTime = startedTime;
		this.lastUsed = lastUsed;
	}

	/**
	 * Copies the info fields but takes executionType from the parameter, ignoring the one in info.
	 * info must still pass the superclass checks.
	 */
	public EhmSessionState(EhmSessionInfo info, long startedTime, long lastUsed, int port, boolean isAlive, ExecutionType executionType, Integer socketPort)
	{
		super(info.dhmHost, info.dhmPort, info.deviceId, info.sessionId, info.username, info.projectId, info.heapMemory, executionType, info.getAutomationProperties());
		this.staredTime = startedTime;
		this.lastUsed = lastUsed;
		this.port = port;
		this.isAlive = isAlive;
		this.socketPort = socketPort;
		// Stamped with the clock of the JVM that builds the object.
		this.agentCurrentTime = System.currentTimeMillis();
	}

	@Override
	public String toString()
	{
		// Leaves out username, projectId, port, isAlive and agentCurrentTime.
		return "EhmSessionState{" +
				"sessionId='" + sessionId + '\'' +
				", startedTime=" + staredTime +
				", lastUsed=" + lastUsed +
				", deviceId='" + deviceId + '\'' +
				", dhmHost='" + dhmHost + '\'' +
				", dhmPort=" + dhmPort +
				", socketPort=" + socketPort +
				'}';
	}

	/**
	 * @deprecated use {@link EhmSessionState#getStartedTime()}
	 */
	@Deprecated
	public long getStaredTime()
	{
		return getStartedTime();
	}

	public long getStartedTime()
	{
		return staredTime;
	}

	public long getLastUsed()
	{
		return lastUsed;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isAlive()
	{
		return isAlive;
	}

	public Integer getSocketPort()
	{
		return socketPort;
	}

	public long getAgentCurrentTime()
	{
		return agentCurrentTime;
	}
}

/*
 * Remote interface for managing sessions, obtained from EhmClientFactory.create. It re-declares
 * getAllSessions from ServerToAgentFacadeBase with @Override.
 */
package com.torlelin.ehm.api;

import java.util.Collection;

public interface EhmFacade extends ServerToAgentFacadeBase {

	String getVersion();

	EhmSessionState createStaForSessionId(EhmSessionInfo sessionInfo, Ehm2CloudConnectionInfo ehm2CloudConnectionInfo) throws EhmException;

	void removeStaBySessionId(String sessionId, String reason);

	void removeAllSessions();

	@Override
	Collection<EhmSessionState> getAllSessions();

	EhmSessionState getEhmSessionPerDevice(String deviceId);

}

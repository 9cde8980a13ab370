/*
 * Implementers supply only getAllSessions, and the deprecated getCurrentSate default just
 * delegates to it.
 */
package com.torlelin.ehm.api;

import java.util.Collection;

public interface ServerToAgentFacadeBase {

	@Deprecated
	default Collection<EhmSessionState> getCurrentSate() {
		return getAllSessions();
	}

	Collection<EhmSessionState> getAllSessions();

}

/*
 * Defines the server-to-agent calls for running tests: set up with session info, run configuration
 * and an execution id, run a list of tests, finish by session id, and refresh a session's last
 * use.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.execution.plan.TestId;
import com.torlelin.ehm.api.EhmSessionInfo;
import com.torlelin.ehm.api.EhmSessionState;
import com.torlelin.ehm.api.ServerToAgentFacadeBase;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface TestRunFacade extends ServerToAgentFacadeBase {

    void updateLastUse(String sessionId);

	@Override
	Collection<EhmSessionState> getAllSessions();

	/**
	 * The default returns null rather than an empty list, so callers must check for null unless an
	 * implementation overrides it.
	 */
	default List<TestId> testIdFromTestBundle(String testAppFileId, String xcschemeFileId) throws IOException {
		return null;
	}

	void init(EhmSessionInfo ehmSessionInfo, TestRunConfInfo testRunConfInfo, long executionId);

	void run(String wireMockId, List<TestId> tests);

	void finish(String sessionId);
}

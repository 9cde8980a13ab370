package com.torlelin.cloudagent.api;

/**
 * Thrown by the agent when a management operation fails.
 */
public class AgentManagementException extends Exception {
    private static final long serialVersionUID = 1L;

    public AgentManagementException(String message) {
        super(message);
    }
}

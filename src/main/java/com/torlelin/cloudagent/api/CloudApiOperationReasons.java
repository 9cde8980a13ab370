package com.torlelin.cloudagent.api;

/**
 * The reasons a CloudApiOpReasoning records by ordinal, so new constants go at the end.
 */
public enum CloudApiOperationReasons {
    TEMPORARILY_IN_9_0,
    OPERATION_TIMEOUT,
    SOCKET_CONNECTION_ERROR,
    NOT_ALIVE,
    INTENTIONALLY,
    OTHER_ERROR,
    REBOOT,
    REINIT,
    TERMINATED
}

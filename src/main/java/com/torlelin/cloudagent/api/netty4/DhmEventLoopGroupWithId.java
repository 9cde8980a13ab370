package com.torlelin.cloudagent.api.netty4;

/**
 * An event loop group with an id that is unique in the process.
 */
public interface DhmEventLoopGroupWithId {
    long getId();
}

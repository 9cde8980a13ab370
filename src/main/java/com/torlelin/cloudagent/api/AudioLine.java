package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * An audio line of the agent's machine.
 */
public class AudioLine implements Serializable {
    private static final long serialVersionUID = 1L;
}

package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * A process running on an iOS device.
 */
public class IosRunningProcess implements Serializable {
    private static final long serialVersionUID = 1L;
}

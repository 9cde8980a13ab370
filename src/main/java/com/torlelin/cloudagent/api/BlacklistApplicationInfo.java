package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * An application named in a black or white list of a device.
 */
public class BlacklistApplicationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}

package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * An application whose use is restricted on a device.
 */
public class RestrictedAppInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}

package com.torlelin.cloudagent.api;

import java.io.Serializable;

/**
 * The last resource sample taken from an iOS device.
 */
public class IosDeviceResourceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}

package com.torlelin.image;

import java.io.Serializable;

/**
 * The outcome of an image based operation on a device.
 */
public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
}

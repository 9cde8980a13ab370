package com.torlelin.cloudagent.api.shapes;

import java.io.Serializable;

/**
 * A shape the agent draws over a device's screen.
 */
public class DrawShape implements Serializable {
    private static final long serialVersionUID = 1L;
}

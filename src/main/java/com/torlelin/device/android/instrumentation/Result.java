package com.torlelin.device.android.instrumentation;

import java.io.Serializable;

/**
 * The outcome of an instrumented operation on an Android device.
 */
public class Result implements Serializable {
    private static final long serialVersionUID = 1L;
}

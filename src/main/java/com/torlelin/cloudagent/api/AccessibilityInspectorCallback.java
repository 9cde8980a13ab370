/*
 * Single-method callback through which an implementer receives a focused-element string.
 */
package com.torlelin.cloudagent.api;

public interface AccessibilityInspectorCallback {
    void focusedElementDidChange(String element);
}

/*
 * Marker interface with no methods, implemented by both page and frame records.
 */
package com.torlelin.device.ios.connection;

public interface WebInspectorTarget {

}

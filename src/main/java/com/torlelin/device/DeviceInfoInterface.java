/*
 * Device contract exposing a serial number; toString is redeclared, but Object already supplies
 * it.
 */
package com.torlelin.device;

public interface DeviceInfoInterface {
    @Override
    String toString();

    String getSerialNumber();
}

/*
 * Monitor contract that accepts raw samples as plain Objects and reports its device's serial
 * number.
 */
package com.torlelin.device;

public interface DeviceMonitorInterface {

    void addRawSample(Object sample);

    String getDeviceSN();
}

/*
 * Contract for one timed monitoring sample: CPU and memory figures are either added or accumulated
 * per package, and the sample reports totals, battery presence and whether it marks the start of
 * monitoring.
 */
package com.torlelin.cloudagent.api;

import java.util.Date;
import java.util.Set;

public interface IosDeviceMonitorSample {
    Date getTime();

    void setTime(Date time);

    void addCpuAndMemoryMeasurement(String packageName, Double cpu, Double memory);

    void accumulateCpuAndMemoryMeasurement(String packageName, Double cpu, Double memory);

    Set<String> getAllPackages();

    boolean doesContainBatteryInfo();

    Double getTotalCpu();

    Double getTotalMemory();

    String getFormattedTime();

    boolean doesStandForStartMonitoring();
}

package com.torlelin.cloudagent.api;

/**
 * Remote service for the agent's Android emulators, exported at /remoting/AndroidEmulatorServices.
 */
public interface AndroidEmulatorService {
}

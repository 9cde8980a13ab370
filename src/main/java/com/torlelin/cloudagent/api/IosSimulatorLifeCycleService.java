package com.torlelin.cloudagent.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface for controlling simulators state and functionality.
 */
public interface IosSimulatorLifeCycleService {
	
	/**
	 * Checks if simulators manipulation supported.
	 * 
	 * @return (isSupported, description)
	 */
	Pair<Boolean, String> checkSimulatorsSupport();

    /**
     * boot the given simulator to be ready for use.
     *
     * @param unitID        unitID of the simulator to boot.
     * @param options which options send to startSimulator / one of the values: "usesLegacyCache" or "startOnly" or "runGui"
     * @throws Exception    in case of problem for start a simulator.
     */
    boolean bootSimulator(@DeviceId String unitID, Map<String, String> options) throws Exception;

    /**
     * stop running simulator.
     *
     * @param udid simulator unique identifier.
     * @throws Exception in case of problem with stop the simulator.
     */
    boolean shutdownSimulator(@DeviceId String udid) throws Exception;

    /**
     * get list simulators information in the automation host machine.
     *
     * @return simulators metadata /maps/ representing the device (UDID, State, driverId, os)
     * @throws Exception in case list information from device host machine failed.
     */
    List<Map<String, String>> listSimulatorInfo() throws Exception;

    /**
     * get list of OS to related model names
     *
     * For example:
     *
     * 	{
     *
     * 	 11: ["iPhone 4"," iPhone 5"],
     *
     * 	 8:[" iPhone 6"," iPhone 7"]
     *
     * 	}
     *
     * @return the available map of this host machine
     * @throws Exception
     */
    Map<String,Set<String>> getAvailableOSToModel() throws Exception;

    /**
     * Create a simulated instance
     *
     * @param osVersion the osVersion for the new simulator (e.g. 10.2)
     * @param model the model for the new simulator (e.g. iPhone7)
     * @param name name for the simulator
     * @return Create the simulator UUID.
     * @throws Exception in case of failure.
     */
    String createSim(String name, String osVersion, String model) throws Exception;

    /**
     * Delete simulated instance
     * @param udid device udid to delete.
     *
     * @throws Exception in case of failure.
     */
    void deleteSim(@DeviceId String udid) throws Exception;

    /**
     * clean simulated instance
     *
     * @param udid device udid to clean.
     * @throws Exception in case of failure.
     */
    void cleanSim(@DeviceId String udid) throws Exception;
}

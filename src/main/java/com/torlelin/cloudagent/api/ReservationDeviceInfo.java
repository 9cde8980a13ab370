/*
 * Holds a reserved device's descriptive details as one serializable value. Every field is final
 * and set once by the constructor, and each getter returns its field as stored, so nulls and
 * unchecked strings pass through untouched.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.device.DeviceCategory;
import com.torlelin.device.DeviceType;

import java.io.Serializable;

public class ReservationDeviceInfo implements Serializable {
	/**
	 * The same value 121L is used across these API classes; changing it makes streams written with
	 * the old value fail to deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 121L;
	
	private final String uid;
	private final String model;
	private final String name;
	private final DeviceType deviceType;
	private final DeviceCategory category;
	private final String notes;
	private final String manufacturer;
	private final String osVersion;
	private final boolean emulator;
	private final boolean mssbSupported;

	private final String audioIn;
	private final String audioOut;

	/**
	 * The argument order differs from the field order above: manufacturer and notes come right
	 * after name, and osVersion comes before the two enum values, so positional callers must
	 * follow this parameter list, not the field layout.
	 */
	public ReservationDeviceInfo(String uid,
			String model,
			String name,
			String manufacturer,
			String notes,
			String osVersion,
			DeviceType deviceType,
			DeviceCategory category,
			boolean emulator,
			boolean mssbSupported,
			String audioIn,
			String audioOut) {
		this.uid = uid;
		this.model = model;
		this.name = name;
		this.manufacturer = manufacturer;
		this.notes = notes;
		this.osVersion = osVersion;
		this.deviceType = deviceType;
		this.category = category;
		this.emulator = emulator;
		this.mssbSupported = mssbSupported;
		this.audioIn = audioIn;
		this.audioOut = audioOut;
	}

	public String getUid() {
		return uid;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public DeviceCategory getCategory() {
		return category;
	}

	public String getNotes() {
		return notes;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public boolean isEmulator() {
		return emulator;
	}

	public boolean isMssbSupported() {
		return mssbSupported;
	}

	public String getAudioIn() {
		return audioIn;
	}

	public String getAudioOut() {
		return audioOut;
	}

}

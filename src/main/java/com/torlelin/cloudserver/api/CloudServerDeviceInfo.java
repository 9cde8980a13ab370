/*
 * Holds, as a serializable value object, what is known about one device: its identity, state,
 * owner and project, ownership times, the agent that serves it, and hardware details. It also
 * defines fixed strings for device status and OS names. Several flags are stored as nullable
 * wrappers, and their getters report false when no value was set. Equality is based on identity
 * and owner fields only, not on the full state.
 */
package com.torlelin.cloudserver.api;

import java.io.Serializable;

import org.joda.time.DateTime;

public class CloudServerDeviceInfo implements Serializable {
	public static final String STATUS_OFFLINE = "offline";
	public static final String STATUS_ONLINE = "online";
	public static final String STATUS_UNAUTHORIZED = "unauthorized";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_CLEANUP_NOT_RUNNING = "cleanup not running";
	public static final String STATUS_CLEANUP_IN_PROGRESS = "cleanup in progress";
	public static final String STATUS_CLEANUP = "cleanup";
	public static final String STATUS_CLEANUP_FAILED = "cleanup failed";

	public static final String OS_ANDROID = "Android";
	public static final String OS_IOS = "iOS";
	public static final String OS_WINDOWS_PHONE = "Windows Phone";
	public static final String UNKNOWN = "UNKNOWN";

	/* Basic Information */
	private String deviceType;
	private String deviceId;
	private String deviceStatus;
	private String ownerUsername;
	private Long ownerProjectId;
	private String ownerProjectName;
	private String ownerHost;
	private String description;
	/**
	 * This is a primitive, so it reads 0 until it is set.
	 */
	private long currentTimeInMillis;
	private DateTime ownershipStart;
	private DateTime ownershipEnd;
	/**
	 * This starts as UNKNOWN for the no-argument constructor, but the full constructor overwrites
	 * it with whatever it is passed, null included.
	 */
	private String deviceCategory = UNKNOWN;
	private String notes;

	private DateTime lastUsed;

	/* Agent related Info */
	private String agentHost;
	private String agentPort;
	/**
	 * This stays the empty string until setAgentPathById is called. No setter takes a free-form
	 * path.
	 */
	private String agentPath = "";
	private boolean secured = false;
	private String agentLocation;
	private String agentName;

	/**
	 * Null means "not set" and isWaitingForCleanup reports it as DEFAULT_WAITING_FOR_CLEANUP. Only
	 * the primitive setter writes this field, so once set it is never null again.
	 */
	private Boolean waitingForCleanup;

	/* Device Specfic Info */
	private String iosDeviceId;
	private String deviceModel;
	private String deviceModelName;
	private String manufacturer;
	private String osVersion;
	private DateTime adminReleaseTime;
	private Boolean audioSupport;
	private Boolean isEmulator;

	private static final long serialVersionUID = 1L;
	private static final boolean DEFAULT_WAITING_FOR_CLEANUP = false;
	private String agentInternalHost;
	private String agentInternalPort;
	@Deprecated
	private Boolean fastScreenEnabled;

	public CloudServerDeviceInfo() {
	}

	/**
	 * This sets only the listed fields. Agent path, status, times and the hardware fields keep
	 * their defaults.
	 */
	public CloudServerDeviceInfo(String deviceType, String deviceId, String ownerUsername, String ownerHost,
	                             String description, String agentHost, String agentPort,
	                             String deviceCategory, boolean secured) {
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.ownerUsername = ownerUsername;
		this.ownerHost = ownerHost;
		this.description = description;
		this.agentHost = agentHost;
		this.agentPort = agentPort;
		this.deviceCategory = deviceCategory;
		this.secured = secured;
	}

	public String getDeviceCategory() {
		return this.deviceCategory;
	}

	public void setDeviceCategory(String deviceCategory) {
		this.deviceCategory = deviceCategory;
	}

	public String getDeviceType() {
		return this.deviceType;
	}

	public String getNotes() {
		return this.notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOwnerUsername() {
		return this.ownerUsername;
	}

	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	public String getOwnerHost() {
		return this.ownerHost;
	}

	public void setOwnerHost(String ownerHost) {
		this.ownerHost = ownerHost;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * This writes the same notes field as setNotes.
	 */
	public void setes(String notes) {
		this.notes = notes;
	}

	public DateTime getOwnershipStart() {
		return this.ownershipStart;
	}

	public void setOwnershipStart(DateTime ownershipStart) {
		this.ownershipStart = ownershipStart;
	}

	public DateTime getOwnershipEnd() {
		return this.ownershipEnd;
	}

	public void setOwnershipEnd(DateTime ownershipEnd) {
		this.ownershipEnd = ownershipEnd;
	}

	public String getAgentHost() {
		return this.agentHost;
	}

	public void setAgentHost(String agentHost) {
		this.agentHost = agentHost;
	}

	public String getAgentPort() {
		return this.agentPort;
	}

	public void setAgentPort(String agentPort) {
		this.agentPort = agentPort;
	}

	public String getAgentPath() {
		return this.agentPath;
	}

	/**
	 * For example, an agent id of 12 gives the path "/agent-12".
	 */
	public void setAgentPathById(long agentId) {
		this.agentPath = "/agent-" + agentId;
	}

	public String getDeviceStatus() {
		return this.deviceStatus;
	}

	public void setDeviceStatus(String deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getIosDeviceId() {
		return iosDeviceId;
	}

	public void setIosDeviceId(String iosDeviceId) {
		this.iosDeviceId = iosDeviceId;
	}

	/**
	 * The Windows Phone identifier shares the iosDeviceId field, so setting either value replaces
	 * the other.
	 */
	public String getWpIdentifier() {
		return iosDeviceId;
	}

	public void setWpIdentifier(String wpIdentifier) {
		this.iosDeviceId = wpIdentifier;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceModelName() {
		return deviceModelName;
	}

	public void setDeviceModelName(String deviceModelName) {
		this.deviceModelName = deviceModelName;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	@Override
	public String toString() {
		// This lists only a subset of the fields. Agent, project, model and notes values do not
		// appear.
		return "CloudServerDeviceInfo{" +
				"deviceType='" + deviceType + '\'' +
				", deviceId='" + deviceId + '\'' +
				", deviceStatus='" + deviceStatus + '\'' +
				", ownerUsername='" + ownerUsername + '\'' +
				", ownerHost='" + ownerHost + '\'' +
				", description='" + description + '\'' +
				", ownershipStart=" + ownershipStart +
				", ownershipEnd=" + ownershipEnd +
				", iosDeviceId=" + iosDeviceId +
				", lastUsed=" + lastUsed +
				", secured=" + secured +
				", isEmulator=" + this.isEmulator +
				'}';
	}

	public DateTime getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(DateTime lastUsed) {
		this.lastUsed = lastUsed;
	}

	public String getAgentLocation() {
		return agentLocation;
	}

	public void setAgentLocation(String agentLocation) {
		this.agentLocation = agentLocation;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public long getCurrentTimeInMillis() {
		return currentTimeInMillis;
	}

	public void setCurrentTimeInMillis(long currentTimeInMillis) {
		this.currentTimeInMillis = currentTimeInMillis;
	}

	public Boolean getAudioSupport() {
		// A null wrapper is reported as false, so callers never see null from this getter.
		return audioSupport != null ? audioSupport : false;
	}

	public void setAudioSupport(Boolean audioSupport) {
		this.audioSupport = audioSupport;
	}

	public String getAgentInternalHost() {
		return agentInternalHost;
	}

	public void setAgentInternalHost(String agentInternalHost) {
		this.agentInternalHost = agentInternalHost;
	}

	public String getAgentInternalPort() {
		return agentInternalPort;
	}

	public void setAgentInternalPort(String agentInternalPort) {
		this.agentInternalPort = agentInternalPort;
	}

	public Long getOwnerProjectId() {
		return ownerProjectId;
	}

	public void setOwnerProjectId(Long ownerProjectId) {
		this.ownerProjectId = ownerProjectId;
	}

	public String getOwnerProjectName() {
		return ownerProjectName;
	}

	public void setOwnerProjectName(String ownerProjectName) {
		this.ownerProjectName = ownerProjectName;
	}

	public final DateTime getAdminReleaseTime() {
		return adminReleaseTime;
	}

	public final void setAdminReleaseTime(DateTime adminReleaseTime) {
		this.adminReleaseTime = adminReleaseTime;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	/**
	 * @deprecated no replacement
	 */
	@Deprecated
	public Boolean getFastScreenEnabled() {
		// This always returns false and ignores the stored fastScreenEnabled field, which no
		// setter writes.
		return false;
	}

	/**
	 * Does nothing.
	 *
	 * @deprecated no replacement
	 */
	@Deprecated
	public void setFastScreenEnabled(Boolean fastScreenEnabled) {
	}

	public boolean isEmulator() {
		return isEmulator != null ? isEmulator : false;
	}

	/**
	 * Both setEmulator overloads write the same field. Only the Boolean overload can store null,
	 * which isEmulator then reads as false.
	 */
	public void setEmulator(boolean emulator) {
		isEmulator = emulator;
	}

	/**
	 * @deprecated use {@link #isEmulator()}
	 */
	@Deprecated
	public Boolean getEmulator() {
		return isEmulator();
	}

	/**
	 * @deprecated use {@link #setEmulator(boolean)}
	 */
	@Deprecated
	public void setEmulator(Boolean emulator) {
		isEmulator = emulator;
	}

	/**
	 * Returns true when the device id has exactly two colon-separated parts and the first part
	 * parses as an int. For example, "5554:x" gives true, "a:5554" gives false because "a" is not
	 * a number, and "1:2:3" gives false because it has three parts.
	 */
	public boolean isEmulatorTemplate() {
		if (deviceId == null) {
			return false;
		}
		// String.split drops trailing empty strings, so "12:" yields one part and returns false.
		String[] parts = deviceId.split(":");
		if (parts.length != 2) {
			return false;
		}
		try {
			Integer.parseInt(parts[0]);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean isWaitingForCleanup() {
		return waitingForCleanup != null ? waitingForCleanup : DEFAULT_WAITING_FOR_CLEANUP;
	}

	/**
	 * @deprecated use {@link #isWaitingForCleanup()}
	 */
	@Deprecated
	public Boolean getWaitingForCleanup() {
		return isWaitingForCleanup();
	}

	public void setWaitingForCleanup(boolean waitingForCleanup) {
		this.waitingForCleanup = waitingForCleanup;
	}

	/**
	 * Only type, category, id, owner name, owner host, OS version and the emulator flag are
	 * compared. Two records that differ in status, agent or times still count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CloudServerDeviceInfo that = (CloudServerDeviceInfo) o;

		if (deviceType != null ? !deviceType.equals(that.deviceType) : that.deviceType != null) return false;
		if (deviceCategory != null ? !deviceCategory.equals(that.deviceCategory) : that.deviceCategory != null)
			return false;
		if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null) return false;
		if (ownerUsername != null ? !ownerUsername.equals(that.ownerUsername) : that.ownerUsername != null)
			return false;
		if (ownerHost != null ? !ownerHost.equals(that.ownerHost) : that.ownerHost != null) return false;
		if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null) return false;
		if (isEmulator != null ? !isEmulator.equals(that.isEmulator) : that.isEmulator != null) return false;

		return true;
	}

	/**
	 * The emulator flag is left out of the hash. This keeps the equals contract, because every
	 * hashed field is also compared in equals, so equal objects still get equal hashes. The values
	 * are combined with the usual 31-multiplier pattern, and null fields add 0.
	 */
	@Override
	public int hashCode() {
		int result = deviceType != null ? deviceType.hashCode() : 0;
		result = 31 * result + (deviceCategory != null ? deviceCategory.hashCode() : 0);
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
		result = 31 * result + (ownerUsername != null ? ownerUsername.hashCode() : 0);
		result = 31 * result + (ownerHost != null ? ownerHost.hashCode() : 0);
		result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
		return result;
	}
}

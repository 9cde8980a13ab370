/*
 * Records the user behind a reservation and what that user may do: identity, admin flag, reboot,
 * remote-debug and app upload/delete permissions, plus project and access-key data. Inside this
 * class, values are set only by the constructor and read back unchanged through getters.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class ReservationUserInfo implements Serializable {
	private static final long serialVersionUID = 121L;
	
	private final String username;
	private final boolean isAdmin;
	/**
	 * Not final, like the next two flags, though nothing in this class changes them after
	 * construction.
	 */
	private boolean rebootAllowed;
	private boolean remoteDebugAllowed;
	private boolean userCanUploadDeleteApplications;
	/**
	 * This is a boxed Long, so it can be null; code that unboxes getProjectId() into a long throws
	 * NullPointerException in that case.
	 */
	private final Long projectId;
	private final String projectName;
	private final String accessKey;

	public ReservationUserInfo(String username,
			boolean isAdmin,
			boolean rebootAllowed,
			boolean remoteDebugAllowed,
			boolean userCanUploadDeleteApplications,
			Long projectId,
			String projectName,
			String accessKey) {
		this.username = username;
		this.isAdmin = isAdmin;
		this.rebootAllowed = rebootAllowed;
		this.remoteDebugAllowed = remoteDebugAllowed;
		this.userCanUploadDeleteApplications = userCanUploadDeleteApplications;
		this.projectId = projectId;
		this.projectName = projectName;
		this.accessKey = accessKey;
	}

	public String getUsername() {
		return username;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public boolean isRebootAllowed() {
		return rebootAllowed;
	}

	public boolean isRemoteDebugAllowed() {
		return remoteDebugAllowed;
	}

	public boolean isUserCanUploadDeleteApplications() {
		return userCanUploadDeleteApplications;
	}

	public Long getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getAccessKey() {
		return accessKey;
	}

}

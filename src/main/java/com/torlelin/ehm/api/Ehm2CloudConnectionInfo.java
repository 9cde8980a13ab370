/*
 * Serializable bundle of cloud server connection settings, plus a method that flattens them into
 * one colon-separated string for a chosen address.
 */
package com.torlelin.ehm.api;

import java.io.Serializable;
import java.util.List;

public class Ehm2CloudConnectionInfo implements Serializable {

	private final String serverHost;
	private final List<String> addressesList;//cloud agent addresses list
	private final int serverPort;
	private final String username;
	private final String auth;
	private final boolean serverSecured;
	private final Long projectId;
	private final boolean authIsAnAccessKey;

	public Ehm2CloudConnectionInfo(String serverHost, List<String> addressesList, int serverPort, String username, String auth, boolean serverSecured, Long projectId, boolean authIsAnAccessKey) {

		this.serverHost = serverHost;
		this.addressesList = addressesList;
		this.serverPort = serverPort;
		this.username = username;
		this.auth = auth;
		this.serverSecured = serverSecured;
		this.projectId = projectId;
		this.authIsAnAccessKey = authIsAnAccessKey;
	}

	public String getServerHost() {
		return serverHost;
	}

	public List<String> getAddressesList() {
		return addressesList;
	}

	public int getServerPort() {
		return serverPort;
	}

	public String getUsername() {
		return username;
	}

	public String getAuth() {
		return auth;
	}

	public boolean isServerSecured() {
		return serverSecured;
	}

	public Long getProjectId() {
		return projectId;
	}

	/**
	 * Uses the given address rather than serverHost, and puts a literal true in the fifth field.
	 * Example: address "h1", port 443, username "u", auth "k", secured true, projectId 7 and
	 * access key false give "h1:443:u:k:true:true:7:false". A null projectId appears as "null".
	 */
	public String generateCloudServerConnectionString(String address) {
		return address + ":" + serverPort + ":" + username + ":" + auth + ":true:" + serverSecured + ":" + projectId + ":" + authIsAnAccessKey;
	}
}

/*
 * Serializable carrier of a tunneling server's connection details: host and two ports as strings,
 * a tunneling port as a nullable Integer, a wifi SSID, profile names and the active profile. The
 * constructor sets every field, there are no setters, and getters return the fields as stored.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.util.List;

public class CloudNvAgentInfoDto implements Serializable {

	private String NvServerHost;
	private String NvServerPort;
	private String NvServerProxyPort;
	private Integer nvServerTunnelingPort;
	private String nvServerWifissid;
	private List<String> NvProfiles;
	private CloudNvProfile activeProfile;

	public CloudNvAgentInfoDto(String nvServerHost, String nvServerPort, String nvServerProxyPort,
                               Integer nvServerTunnelingPort, String nvServerWifissid, List<String> nvProfiles,
                               CloudNvProfile activeProfile) {
		NvServerHost = nvServerHost;
		NvServerPort = nvServerPort;
		NvServerProxyPort = nvServerProxyPort;
		this.nvServerTunnelingPort = nvServerTunnelingPort;
		this.nvServerWifissid = nvServerWifissid;
		// The list reference is kept as given and returned unchanged by getNvProfiles, so later
		// changes made by the caller show up here.
		NvProfiles = nvProfiles;
		this.activeProfile = activeProfile;
	}

	public String getNvServerHost() {
		return NvServerHost;
	}

	public String getNvServerPort() {
		return NvServerPort;
	}

	public String getNvServerProxyPort() {
		return NvServerProxyPort;
	}

	public Integer getNvServerTunnelingPort() {
		return nvServerTunnelingPort;
	}

	public String getNvServerWifissid() {
		return nvServerWifissid;
	}

	public List<String> getNvProfiles() {
		return NvProfiles;
	}

	public CloudNvProfile getActiveProfile() {
		return activeProfile;
	}
}

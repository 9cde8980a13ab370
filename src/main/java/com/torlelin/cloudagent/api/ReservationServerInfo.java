/*
 * Bundles the server-side settings handed out with a reservation, as a serializable value. The
 * base URL and the support-email and feedback flags are fixed at construction. The tunneling state
 * is the only value changed afterwards, through setInitialTunnelingState, and it is read back
 * through getDeviceTunnelingStatus.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;

public class ReservationServerInfo implements Serializable {
	private static final long serialVersionUID = 121L;
	
	private final String cloudServerBaseUrl;
	private final boolean supportEmailConfigured;
	private final boolean isFeedbackEnabled;
	private CloudApiNetworkTunnelingMode.NetworkTunnelingMode networkTunnelingMode;
	private boolean tunnelingActive;
	/**
	 * Serializing this object requires the referenced configuration to be serializable whenever
	 * this field is non-null, or writeObject throws NotSerializableException.
	 */
	private RefreshRateConfiguration refreshRateConfiguration;

	public ReservationServerInfo(String cloudServerBaseUrl, boolean supportEmailConfigured,
			boolean isFeedbackEnabled,
			CloudApiNetworkTunnelingMode.NetworkTunnelingMode networkTunnelingMode,
			boolean tunnelingActive,
			RefreshRateConfiguration refreshRateConfiguration) {
		this.cloudServerBaseUrl = cloudServerBaseUrl;
		this.supportEmailConfigured = supportEmailConfigured;
		this.isFeedbackEnabled = isFeedbackEnabled;
		this.networkTunnelingMode = networkTunnelingMode;
		this.tunnelingActive = tunnelingActive;
		this.refreshRateConfiguration = refreshRateConfiguration;
	}

	public boolean getDeviceTunnelingStatus() {
		return tunnelingActive;
	}

	public String getCloudServerBaseUrl() {
		return cloudServerBaseUrl;
	}

	public boolean isSupportEmailConfigured() {
		return supportEmailConfigured;
	}

	public boolean isFeedbackEnabled() {
		return isFeedbackEnabled;
	}

	public CloudApiNetworkTunnelingMode.NetworkTunnelingMode getNetworkTunnelingMode() {
		return networkTunnelingMode;
	}

	/**
	 * Overwrites the value given to the constructor; the setter and getter have different names,
	 * but both use tunnelingActive.
	 */
	public void setInitialTunnelingState(boolean initialTunnelingState) {
		this.tunnelingActive = initialTunnelingState;
	}

	public RefreshRateConfiguration getRefreshRateConfiguration() {
		return refreshRateConfiguration;
	}
}

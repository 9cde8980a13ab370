/*
 * Declares remotely callable operations that check a device's traffic routing and HTTPS reach, and
 * start or stop the proxy for it, each returning an Outcome.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.commons.os.MobileOs;
import com.torlelin.commons.outcome.Outcome;

import java.util.concurrent.TimeUnit;

public interface MITProxyService {
	
	String REMOTING_PATH = "/remoting/MITProxyService";
	
	Outcome isTrafficConfiguredToPassViaMITMProxy(String deviceId, MobileOs mobileOs, long timeout, TimeUnit timeUnit);
	
	Outcome isHTTPSAccessible(String deviceId, MobileOs mobileOs, long timeoutEachAttempt, TimeUnit timeUnit);
	
	Outcome startMitmProxy(String deviceId);
	
	Outcome stopMitmProxy(String deviceId);
}

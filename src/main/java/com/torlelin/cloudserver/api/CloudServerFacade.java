package com.torlelin.cloudserver.api;

import java.util.Collection;

/**
 * The cloud server's remote interface, exported at /remoting/CloudServerFacade.
 */
public interface CloudServerFacade {

	String getVersion();

	/**
	 * @param currentTimeInMillis the caller's clock, for the server to compare with its own
	 * @return the devices the current user can see
	 */
	Collection<CloudServerDeviceInfo> getDevices(long currentTimeInMillis);

	CloudServerUserInfo getCurrentUser();

	Collection<CloudServerProjectInfo> getCurrentUserProjects();
}

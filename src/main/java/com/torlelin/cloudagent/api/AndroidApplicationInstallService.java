/*
 * Remote interface for installing and uninstalling Android apps on a device, served at
 * /remoting/AndroidApplicationInstallService. The device is named by its ID.
 */
package com.torlelin.cloudagent.api;

import java.io.File;

public interface AndroidApplicationInstallService {

	void installAndroidAppFromStorage(String deviceID,String fileContentId, String packageName, boolean install, boolean withSign);
	
	/**
	 * withSigningProp and signApp take the place of the single sign flag of the deprecated
	 * overload.
	 */
	void installAndroidApp(File appFile, File signFile, String deviceID,String packageName, boolean install, boolean withSigningProp, boolean signApp);
	
	void uninstallAndroidApp(String deviceID,String packageName, boolean removeData);
	
	/**
	 * Deprecated overload. The other installAndroidApp splits signing into withSigningProp and
	 * signApp.
	 */
	@Deprecated
	void installAndroidApp(File appFile, File signFile, String deviceID,String packageName, boolean install, boolean sign);
}

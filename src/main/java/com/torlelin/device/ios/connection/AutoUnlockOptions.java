/*
 * Serializable holder of public unlock settings: a user-lock flag, a passcode string and whether
 * the unlock command uses that passcode.
 */
package com.torlelin.device.ios.connection;

import java.io.Serializable;

public class AutoUnlockOptions implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean userLock;
    public String passcode;
    public boolean usePasscodeForUnlockCommand;

    @Override
    public String toString() {
		return "AutoUnlockOptions{" + "userLock=" + userLock + ", passcode='" + passcode + '\'' + ", usePasscodeForUnlockCommand="
				+ usePasscodeForUnlockCommand + '}';
    }
}

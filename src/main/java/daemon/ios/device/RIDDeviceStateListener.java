package daemon.ios.device;

import daemon.ios.forwarder.RIDDeviceState;

/**
 * Told when an assigned device is attached, detached or paired.
 */
public interface RIDDeviceStateListener {
	void deviceStateChanged(RIDDevice device, RIDDeviceState newState);
}

package daemon.ios.forwarder;

/**
 * Device events; the names go out as usbmuxd MessageType values.
 */
public enum RIDDeviceState {
	Attached,
	Detached,
	Paired
}

/*
 * States of a client session, Usbmux until a Listen or Connect request and Closed after close(),
 * plus the plist keys and message-type strings the session uses.
 */
package daemon.ios.forwarder;

public enum RIDSessionType {
    // Handling usbmuxd requests
    Usbmux,
    // Connected as relay
    Connect,
    // Connected as listener
    Listen,

    /**
     * Final state; forwarding loops exit when they see it.
     */
    Closed;

    public static final String PLIST_MESSAGE_TYPE = "MessageType";
    public static final String PLIST_SERIAL_NUMBER = "SerialNumber";
    public static final String PLIST_PROPERTIES = "Properties";
    public static final String PLIST_DEVICE_LIST = "DeviceList";
    public static final String PLIST_DEVICE_ID = "DeviceID";
    public static final String PLIST_PROG_NAME = "ProgName";
    public static final String PLIST_LISTEN = "Listen";
    public static final String PLIST_CONNECT = "Connect";
    public static final String PLIST_LIST_DEVICES = "ListDevices";
}

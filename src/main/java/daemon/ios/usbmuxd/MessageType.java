package daemon.ios.usbmuxd;

/**
 * The usbmuxd message types the daemon handles, by their header code.
 */
public enum MessageType {
  MESSAGE_UNKNOWN(-1),
  MESSAGE_PLIST(8);

  private final int code;

  MessageType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static MessageType byCode(int code) {
    return code == MESSAGE_PLIST.code ? MESSAGE_PLIST : MESSAGE_UNKNOWN;
  }
}

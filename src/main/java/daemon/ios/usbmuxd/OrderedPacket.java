package daemon.ios.usbmuxd;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A usbmuxd packet: the payload behind a little-endian header of length, version, type and tag.
 */
public class OrderedPacket {

  public enum HeaderType {
    USBMUXD;

    /**
     * A plist header, version 1, with length and tag still 0.
     */
    public byte[] getHeader() {
      return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
          .putInt(16).putInt(1).putInt(MessageType.MESSAGE_PLIST.getCode()).putInt(0).array();
    }
  }

  private final byte[] payload;
  private byte[] data;

  public OrderedPacket(byte[] payload) {
    this.payload = payload;
    this.data = payload;
  }

  public void addHeader(int tag) {
    byte[] header = HeaderType.USBMUXD.getHeader();
    data = ByteBuffer.allocate(header.length + payload.length).order(ByteOrder.LITTLE_ENDIAN)
        .put(header).put(payload)
        .putInt(0, header.length + payload.length)
        .putInt(12, tag)
        .array();
  }

  public byte[] getData() {
    return data;
  }
}

/*
 * Holds one usbmuxd frame as raw header and payload bytes, plus its decoded type and tag. The
 * plist view is parsed lazily from the payload and cached, and the header and payload are joined
 * into a single array only when the full frame is requested. Frames that fail to decode get type
 * MESSAGE_UNKNOWN and tag -1. A frame with both arrays null marks end of stream, which isEOF()
 * detects.
 */
package daemon.ios.usbmuxd;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.apache.log4j.Logger;

public class Message {

  private static final Logger log = Logger.getLogger(Message.class);

  public final MessageType type;
  private final byte[] rawHeader;
  private final byte[] rawPayload;

  private byte[] rawMessage = null;
  private NSDictionary plist;
  /**
   * Tag from the header, echoed by the peer so replies can be matched to requests; -1 for
   * undecodable frames.
   */
  private final int messageTag;

  /**
   * Invalid message, could not be decoded from bytes
   */
  Message(byte[] rawHeader, byte[] rawPayload) {
    type = MessageType.MESSAGE_UNKNOWN;
    this.rawHeader = rawHeader;
    this.rawPayload = rawPayload;
    this.messageTag = -1;
  }

  Message(MessageType type, byte[] rawHeader, byte[] rawPayload, int messageTag) {
    this.type = type;
    this.rawHeader = rawHeader;
    this.rawPayload = rawPayload;
    this.messageTag = messageTag;
  }

  /**
   * Converts the value with toString(), so a nested dictionary or array comes back as its string
   * form rather than a typed object.
   */
  public String getPlistValue(String key) {
    if(type == null) throw new IllegalStateException("type is null");
    switch (type) {
      case MESSAGE_PLIST:
        if (getPlist() == null) throw new IllegalStateException("plist is null");
        if (!getPlist().containsKey(key)) throw new IllegalStateException("plist does not contain key " + key);
        return getPlist().get(key).toString();
      default:
        throw new IllegalStateException("type is not MESSAGE_PLIST");
    }
  }

  public synchronized byte[] getRawMessage() {
    if (rawHeader == null) {
      throw new IllegalStateException("empty message");
    }
    // A frame whose payload was never read is sent as its header alone.
    if (rawPayload == null) {
      return rawHeader;
    }
    // Builds the joined array once and reuses it, so repeated sends do not copy again.
    if (rawMessage == null) {
      rawMessage = new byte[rawHeader.length + rawPayload.length];
      System.arraycopy(rawHeader, 0, rawMessage, 0, rawHeader.length);
      System.arraycopy(rawPayload, 0, rawMessage, rawHeader.length, rawPayload.length);
    }

    return rawMessage;
  }

  public boolean isEOF() {
    return type == MessageType.MESSAGE_UNKNOWN && rawHeader == null && rawPayload == null;
  }

  public NSDictionary getPlist() {
    // A failed parse leaves plist null, so the next call parses again and logs again.
    if (plist != null) return plist;

    if(type != MessageType.MESSAGE_PLIST) {
      throw new IllegalStateException("type != MESSAGE_PLIST");
    }
    try {
      plist = (NSDictionary) PropertyListParser.parse(rawPayload);
      return plist;
    } catch (Exception ex) {
      log.error("Failed to parse plist", ex);
    }
    return null;
  }

  public int getMessageTag() {
    return messageTag;
  }

  public byte[] getRawPayload() {
    return rawPayload;
  }
}

/*
 * Reads usbmuxd frames from a session socket reader, a plain InputStream, or a BufferedInputStream
 * without consuming it. Each header holds four little-endian ints: total size including the
 * header, version, type and tag. Version 1 with size at least H_SIZE is required before any
 * payload is read, and size - H_SIZE payload bytes follow. Failures are reported as Message
 * objects, not exceptions: both arrays null means nothing could be read, and header-only means a
 * bad header or payload. The peek path uses mark/reset to decode a frame while leaving the stream
 * position unchanged.
 */
package daemon.ios.usbmuxd;

import daemon.ios.forwarder.RIDClientSession;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class MessageReader {

  /**
   * Header length comes from the shared packet header definition, so it stays in step with the
   * header bytes written elsewhere.
   */
  private static final int H_SIZE = OrderedPacket.HeaderType.USBMUXD.getHeader().length;
  private static final Logger log = Logger.getLogger(MessageReader.class);

  public static Message readOneMessage(RIDClientSession.SocketReader input) throws IOException {

    // One short read is enough to give up here; nothing retries a partial header.
    int bytes = input.read(H_SIZE);
    if (bytes != H_SIZE) {
      // must be something wrong : return a invalid message
      return new Message(null, null);
    }

    // Copies into a new array, so the Message does not share the reader's buffer.
    byte[] header = Arrays.copyOf(input.getBuffer(), H_SIZE);

    ByteBuffer headerBuffer = ByteBuffer.wrap(header);
    headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

    int size = headerBuffer.getInt();           // size
    int version = headerBuffer.getInt();        // version
    int type = headerBuffer.getInt();           // type
    int tag = headerBuffer.getInt();           // tag

    // A header-only Message is returned, so the caller still has the bytes for logging or
    // discarding.
    if(version != 1 || size < H_SIZE) return new Message(header, null);

    // Example: a size field of H_SIZE + 24 makes this read ask for exactly 24 payload bytes, and a
    // size equal to H_SIZE asks for zero.
    bytes = input.read(size - H_SIZE);
    if (bytes != size - H_SIZE) {
      // could not read payload
      return new Message(header, null);
    }

    byte[] packetPayload = Arrays.copyOf(input.getBuffer(), size - H_SIZE);
    return new Message(MessageType.byCode(type), header, packetPayload, tag);
  }

  public static Message readOneMessage(InputStream input, boolean blocking) throws IOException {
    byte[] header = readHeader(input, blocking);
    if(header == null) return new Message(null, null);

    ByteBuffer headerBuffer = ByteBuffer.wrap(header);
    headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

    int size = headerBuffer.getInt();           // size
    int version = headerBuffer.getInt();        // version
    int type = headerBuffer.getInt();           // type
    int tag = headerBuffer.getInt();            // tag

    // No payload is read here, so the caller decides how to resync.
    if(version != 1 || size < H_SIZE) return new Message(header, null);

    // Once its header is consumed, the payload is read even in non-blocking mode, or the stream
    // would lose its framing.
    byte[] packetPayload = readPayload(input, size - H_SIZE, true);
    return new Message(MessageType.byCode(type), header, packetPayload, tag);
  }

  public static Message peekOneMessage(BufferedInputStream input, boolean blocking) throws IOException {
    byte[] header = peekHeader(input, blocking);
    if(header == null) return new Message(null, null);

    ByteBuffer headerBuffer = ByteBuffer.wrap(header);
    headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

    int size = headerBuffer.getInt();           // size
    int version = headerBuffer.getInt();        // version
    int type = headerBuffer.getInt();           // type
    int tag = headerBuffer.getInt();            // tag

    if(version != 1 || size < H_SIZE) return new Message(header, null);

    // Rereads the header bytes via skip inside peekPayload because peekHeader already reset the
    // stream. In non-blocking mode a payload that has not fully arrived yields a Message with the
    // decoded type but a null payload.
    byte[] packetPayload = peekPayload(input, size - H_SIZE, blocking);
    return new Message(MessageType.byCode(type), header, packetPayload, tag);
  }

  private static byte[] peekHeader(BufferedInputStream input, boolean blocking) throws IOException {
    if(!input.markSupported()) {
      throw new IOException("This should not have happened ... Cannot peek into BufferedInputStream.");
    }

    int headerBytesRead = 0;
    try {
      // The mark limit covers only the header; reset in the finally block rewinds on every exit,
      // including the null returns.
      input.mark(H_SIZE);
      byte[] header = new byte[H_SIZE];

      // With blocking off, returning early avoids a read call that would wait for more data.
      if (!blocking && input.available() < header.length) {
        return null;
      }

      int bytesRead = 0;
      do {
        if ((bytesRead = input.read(header, headerBytesRead, header.length - headerBytesRead)) <= 0) {
          // could not read header
          return null;
        } else {
          headerBytesRead += bytesRead;
        }
      } while (headerBytesRead != H_SIZE);
      return header;
    } finally {
      input.reset();
    }
  }

  private static byte[] peekPayload(BufferedInputStream input, int payloadSize, boolean blocking) throws IOException {
    if(!input.markSupported()) {
      throw new IOException("This should not have happened ... Cannot peek into BufferedInputStream.");
    }

    // Counts the header too, since the whole frame must fit in the buffer before the mark can
    // rewind over it.
    if (!blocking && input.available() < H_SIZE + payloadSize) {
      return null;
    }

    try {
      input.mark(H_SIZE + payloadSize);
      // Skipping relies on the header bytes still being buffered from the earlier peek; fewer
      // skipped bytes is treated as an error.
      if(input.skip(H_SIZE) < H_SIZE) {
        throw new IOException("Could not skipp header");
      }
      byte[] payload = new byte[payloadSize];
      int bytesRead = 0;
      while (bytesRead < payloadSize) {
        int n = input.read(payload, bytesRead, payload.length - bytesRead);
        if (n < 0) {
          throw new EOFException("End of stream while reading payload");
        }
        bytesRead += n;
      }
      return payload;
    } finally {
      input.reset();
    }
  }

  private static byte[] readHeader(InputStream input, boolean blocking) throws IOException {
    int headerBytesRead = 0;
    byte[] header = new byte[H_SIZE];

    // Non-blocking callers get null unless a whole header is already buffered, so no partial
    // header is consumed.
    if (!blocking && input.available() < header.length) {
      return null;
    }

    int bytesRead = 0;
    do {
      // Loops because read may return fewer bytes than asked for; a return of 0 or -1 ends the
      // attempt with null.
      if ((bytesRead = input.read(header, headerBytesRead, header.length - headerBytesRead)) <= 0) {
        // could not read header
        return null;
      } else {
        headerBytesRead += bytesRead;
      }
    } while (headerBytesRead != H_SIZE);
    return header;
  }

  private static byte[] readPayload(InputStream input, int payloadSize, boolean blocking) throws IOException {
    if (!blocking && input.available() < payloadSize) {
      return null;
    }

    byte[] payload = new byte[payloadSize];
    int bytesRead = 0;
    // Unlike the header loop, a zero-byte read just loops again, and only -1 (end of stream)
    // raises EOFException.
    while (bytesRead < payloadSize) {
      int n = input.read(payload, bytesRead, payload.length - bytesRead);
      if (n < 0) {
        throw new EOFException("End of stream while reading payload");
      }
      bytesRead += n;
    }

    return payload;
  }
}

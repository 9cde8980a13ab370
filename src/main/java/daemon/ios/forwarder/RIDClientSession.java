/*
 * Bridges one usbmux-style client socket to the local host or to a device host. While the state is
 * Usbmux, an executor task reads plist messages. Listen gets an ack plus one Attached message per
 * known device, and the session then goes to the handler. Connect opens a device socket, forwards
 * the request with the real device id and starts two tasks that copy raw bytes each way.
 * ListDevices is answered locally, and anything else is relayed to the local debug port. Each of
 * two shared arrays is filled by one reader and sent by its paired writer, and close() sets
 * Closed, which ends every loop.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceHost;
import daemon.ios.device.RIDDeviceStore;
import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.MessageType;
import daemon.ios.usbmuxd.OrderedPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

import static daemon.ios.forwarder.RIDSessionType.PLIST_CONNECT;
import static daemon.ios.forwarder.RIDSessionType.PLIST_DEVICE_ID;
import static daemon.ios.forwarder.RIDSessionType.PLIST_DEVICE_LIST;
import static daemon.ios.forwarder.RIDSessionType.PLIST_LISTEN;
import static daemon.ios.forwarder.RIDSessionType.PLIST_LIST_DEVICES;
import static daemon.ios.forwarder.RIDSessionType.PLIST_MESSAGE_TYPE;
import static daemon.ios.forwarder.RIDSessionType.PLIST_PROG_NAME;
import static daemon.ios.forwarder.RIDSessionType.PLIST_PROPERTIES;

public class RIDClientSession {
    private static final Logger log = Logger.getLogger(RIDClientSession.class);
    /**
     * Shared across all sessions; incrementAndGet makes the first session #1, and the number is
     * used only in toString.
     */
    private static final AtomicInteger sessionCounter = new AtomicInteger(0);

    /**
     * 512 KiB, the size of each of the two per-session arrays and the most a count-0 read can
     * return.
     */
    private static final int MAX_BUFFER_SIZE = 512*1024;

    private final int sessionNumber = sessionCounter.incrementAndGet();
    private final AtomicInteger tag = new AtomicInteger(1);

    private RIDSessionType sessionType;
    private Socket clientSocket;
    private SocketReader clientReader;
    private SocketWriter clientWriter;
    private Socket hostSocket;
    private SocketReader hostReader;
    private SocketWriter hostWriter;
    private final ExecutorService executorService;
    private final RIDDeviceStore deviceStore;
    private RIDDevice device;
    private String clientName;


    /**
     * Private, so sessions are created only through handleNewClient.
     */
    private RIDClientSession(Socket clientSocket, ExecutorService executorService, RIDDeviceStore deviceStore) {
        this.clientSocket = clientSocket;
        try {
            // A timeout of 0 makes reads block until data arrives or the socket closes; if it
            // cannot be set, this is only logged.
            this.clientSocket.setSoTimeout(0);
        } catch (SocketException e) {
            log.warn("Could not set SO timeout on client socket");
        }
        byte[] bufferFromClient = new byte[MAX_BUFFER_SIZE];
        byte[] bufferFromHost = new byte[MAX_BUFFER_SIZE];
        // Readers and writers get suppliers rather than sockets, so the host pair uses whatever
        // hostSocket holds at call time; it is still null here.
        clientReader = new SocketReader(bufferFromClient, "client", () -> clientSocket);
        clientWriter = new SocketWriter(bufferFromHost, "client", () -> clientSocket);

        hostReader = new SocketReader(bufferFromHost, "host", () -> hostSocket);
        // The buffers are cross-wired: the client reader fills bufferFromClient, which hostWriter
        // sends from, and hostReader fills bufferFromHost, which clientWriter sends from, so
        // forwarding needs no copy.
        hostWriter = new SocketWriter(bufferFromClient,"host", () -> hostSocket);

        this.executorService = executorService;
        this.deviceStore = deviceStore;
        sessionType = RIDSessionType.Usbmux;
    }

    /**
     * Reads into buffer from offset 0 and returns the byte count. With count 0 it returns after
     * one non-empty read of up to MAX_BUFFER_SIZE bytes; otherwise it keeps reading until count
     * bytes have arrived. End of stream raises SocketClosedException.
     */
    private int readBytes(int count, InputStream inputStream, String name, byte[] buffer) throws IOException {
        int bytesRead = 0;
        int n = -1;
        try {
            log.trace(toString() + ": Reading from " + name);
            if (count == 0) {
                do {
                    n = inputStream.read(buffer, bytesRead, MAX_BUFFER_SIZE - bytesRead);
                    log.trace(toString() + ": Read " + n + " bytes from " + name);
                    // A zero-length read is retried only while more input is reported available
                    // and space remains; otherwise 0 is returned.
                    if (n == 0) {
                        if (inputStream.available() > 0 && MAX_BUFFER_SIZE - bytesRead > 0)
                            continue;
                    } else {
                        if(n <= 0) {
                            throw new SocketClosedException("Socket closed by " + name);
                        }
                        bytesRead += n;
                    }

                    return bytesRead;
                } while (true);
            }

            // Example: a count of 16 arriving as 10 then 6 bytes returns 16. If the stream ends
            // after the first 10, read gives -1 and the check below throws, discarding the partial
            // data.
            while((n = inputStream.read(buffer, bytesRead, count - bytesRead)) > 0) {
                bytesRead += n;
                log.trace(toString() + ": Read " + n + " bytes from " + name);
                if(bytesRead >= count) {
                    break;
                }
            }

            if(n == -1) {
                throw new SocketClosedException("Socket closed by " + name);
            }

            return bytesRead;
        } finally {
            // Trace-logs at most the first 1000 bytes as text, and skips this when the stream
            // ended.
            if(n != -1) {
                int finalBytesRead = bytesRead;
                IosForwarderHandler.traceLog(log, () -> toString() + ": Read from " + name + ": " + new String(buffer, 0, Math.min(finalBytesRead, 1000)), () -> null);
            }
        }
    }

    /**
     * The only way to create a session; start() submits the read loop, so this returns without
     * blocking.
     */
    static void handleNewClient(Socket clientSocket, ExecutorService executorService, RIDDeviceStore registry) {
        new RIDClientSession(clientSocket, executorService, registry).start();
    }

    private void start() {
        executorService.submit(() -> {
            // The loop runs only in Usbmux state. Listen and Connect return from the task, and any
            // exception closes the session, which sets Closed and so ends the loop.
            while(sessionType == RIDSessionType.Usbmux) {
                try {
                    Message msg = MessageReader.readOneMessage(clientReader);
                    if (msg.isEOF()) {
                        log.warn(toString() + ": Client closed connection.");
                        close();
                        return;
                    }

                    if(msg.type == MessageType.MESSAGE_PLIST) {
                        String type = msg.getPlistValue(PLIST_MESSAGE_TYPE);
                        // The first message carrying ProgName fixes clientName, which then appears
                        // in toString.
                        if(clientName == null && msg.getPlist().containsKey(PLIST_PROG_NAME)) {
                            clientName = msg.getPlist().get(PLIST_PROG_NAME).toString();
                        }

                        log.info(toString() + ": Got message from client with type: " + type);
                        switch(type) {
                            case PLIST_LISTEN:
                                // Replies reuse the client's tag and count up: with tag 5 and two
                                // devices, the ack uses 5, the Attached messages use 6 and 7, and
                                // 8 goes to addDeviceListener.
                                int j = msg.getMessageTag();

                                writePlist(clientWriter, ackPlist(), j++);

                                Set<RIDDevice> devices = deviceStore.getCurrentDeviceList();
                                for (RIDDevice dev : devices) {
                                    writePlist(clientWriter, deviceAttachedPlist(dev), j++);
                                }

                                // Returning ends this task without closing the client socket,
                                // which stays open for the listener registered below.
                                sessionType = RIDSessionType.Listen;
                                log.trace(toString() + ": Transforming session to state: Listen");
                                IosForwarderHandler.getInstance().addDeviceListener(this, j);
                                return;
                            case PLIST_CONNECT:
                                // A missing or non-numeric DeviceID throws here, and the catch
                                // below closes the session.
                                int virtualDeviceID = ((NSNumber)msg.getPlist().get(PLIST_DEVICE_ID)).intValue();
                                device = deviceStore.findDeviceByVirtualID(virtualDeviceID);

                                if (device == null) {
                                    throw new Exception("Unknown device id: " + virtualDeviceID);
                                }

                                // Known but unassigned devices are refused the same way, by
                                // throwing into the catch that closes the session.
                                if (!deviceStore.isAssigned(device)) {
                                    throw new Exception("Trying to connect to unassigned device: " + device);
                                }

                                // A socket opened earlier by the default branch to the local host
                                // is replaced by one to the device.
                                if(hostSocket != null) {
                                    try {
                                        hostSocket.close();
                                    } catch (Exception ex) {
                                        log.warn("Could not close hostSocket when tranforming to Connect state", ex);
                                    }
                                }
                                hostSocket = device.newHostSocket();
                                try {
                                    hostSocket.setSoTimeout(0);
                                } catch (SocketException e) {
                                    log.warn("Could not set SO timeout on host socket");
                                }

                                NSDictionary plist = msg.getPlist();
                                // The client addresses devices by virtual id, so the request is
                                // rewritten in place with the real id before it reaches the device
                                // host.
                                plist.put(PLIST_DEVICE_ID, device.getRealID());

                                writePlist(hostWriter, plist, msg.getMessageTag());

                                sessionType = RIDSessionType.Connect;
                                IosForwarderHandler.getInstance().registerDeviceSession(this, device);

                                // Forward remaining data
                                executorService.submit(new ForwardRunnable(clientReader, hostWriter));
                                // From here the two tasks move raw bytes, client to host and host
                                // to client, each through its shared array, until either side
                                // closes.
                                executorService.submit(new ForwardRunnable(hostReader, clientWriter));
                                return;
                            case PLIST_LIST_DEVICES:
                                // Answered locally from the device store with the client's tag;
                                // the loop then waits for the next request.
                                writePlist(clientWriter, devicesPlist(), msg.getMessageTag());
                                continue;
                            default:
                                // The socket to the local host on the debug port is opened once and
                                // reused for later requests in this session.
                                if (hostSocket == null) {
                                    hostSocket = RIDDeviceHost.socketFactoryForURI(IosForwarderHandler.LOCAL_URI)
                                            .createSocket(IosForwarderHandler.LOCAL_URI.getHost(), IosForwarderHandler.IOS_DEBUG_PORT);
                                    try {
                                        hostSocket.setSoTimeout(0);
                                    } catch (SocketException e) {
                                        log.warn("Could not set SO timeout on host socket");
                                    }
                                }

                                // Forward to host
                                writePlist(hostWriter, msg.getPlist(), msg.getMessageTag());

                                // Read response
                                Message response = MessageReader.readOneMessage(hostReader);

                                // Responses to ReadBUID and ReadPairRecord are never written to
                                // the trace log.
                                if (log.isTraceEnabled() && !type.matches("ReadBUID|ReadPairRecord")) {
                                    log.trace("Got response from host: \n" + response.getPlist().toXMLPropertyList());
                                }

                                // Forward to client
                                writePlist(clientWriter, response.getPlist(), response.getMessageTag());
                                // Each relayed request gets exactly one response before the next
                                // client message is read.
                                continue;
                        }
                    } else {
                        // Thrown into the general catch below, which closes the session.
                        throw new IllegalStateException(toString() + "Expected type MESSAGE_PLIST but got " + msg.type);
                    }

                } catch(SocketClosedException e) {
                    log.warn(toString() + ": closing session - " + e.getMessage());
                    close();
                } catch(Exception e) {
                    log.warn(toString() + ": Failed to handle usbmuxd message", e);
                    close();
                }
            }
        }, Void.class);
    }

    /**
     * Synchronized and idempotent: a second call sees Closed and returns. The host socket is still
     * closed if closing the client socket fails. Forwarding tasks stop as well: a blocked read
     * fails once its socket closes, and a later read gets null from its supplier and throws.
     * ForwardRunnable then sees Closed and exits.
     */
    synchronized void close() {
        if(sessionType == RIDSessionType.Closed) return;
        log.info(toString() + ": Closing session.");
        try {
            clientSocket.close();
            clientSocket = null;
        } catch (IOException e) {
            log.warn(toString() + ": Could not properly close client socket.");
        }
        try {
            if(hostSocket != null) {
                hostSocket.close();
                hostSocket = null;
            }
        } catch (IOException e) {
            log.warn(toString() + ": Could not properly close host socket.");
        }
        clientReader = null;
        clientWriter = null;
        hostReader = null;
        hostWriter = null;
        sessionType = RIDSessionType.Closed;
    }

    private NSDictionary deviceAttachedPlist(RIDDevice dev) {
        NSDictionary plist = new NSDictionary();
        // Also stores the virtual id in the device's own properties dictionary, so the Properties
        // entry sent to the client carries the virtual id.
        dev.getProperties().put(PLIST_DEVICE_ID, dev.getVirtualId());
        plist.put(PLIST_DEVICE_ID, dev.getVirtualId());
        plist.put(PLIST_MESSAGE_TYPE, "Attached");
        plist.put(PLIST_PROPERTIES, dev.getProperties());
        return plist;
    }

    /**
     * Builds DeviceList as an array of full Attached dictionaries, one per device in the store's
     * current set, in its iteration order.
     */
    private NSDictionary devicesPlist() {
        NSDictionary plist = new NSDictionary();
        Set<RIDDevice> devices = deviceStore.getCurrentDeviceList();
        NSArray array = new NSArray(devices.size());

        int j = 0;
        for (RIDDevice dev : devices) {
            array.setValue(j++, deviceAttachedPlist(dev));
        }

        plist.put(PLIST_DEVICE_LIST, array);
        return plist;
    }

    /**
     * Result with Number 0, sent as the first reply to Listen.
     */
    private NSDictionary ackPlist() {
        NSDictionary ack = new NSDictionary();
        ack.put(PLIST_MESSAGE_TYPE, "Result");
        ack.put("Number", 0);
        return ack;
    }

    public String toString() {
        // Prefix for every log line; the device part shows the first five characters of the UDID
        // and the host URI.
        return "[" + getClass().getSimpleName() + " #" + sessionNumber + ", state: " + sessionType +
                ", client: " + (clientName != null ? clientName : "UNKNOWN") +
                ", device: " + (device != null ? device.getUDID().substring(0,5) + "@" + device.getHostURI() : "UNKNOWN")+
                "]";
    }

    /**
     * Serializes the plist as XML, lets OrderedPacket prepend a header carrying tag, and sends it
     * through writer. The packet is copied into the writer's array, so it must fit in
     * MAX_BUFFER_SIZE.
     */
    void writePlist(SocketWriter writer, NSDictionary plist, int tag) throws IOException {
        OrderedPacket orderedPacket = new OrderedPacket(plist.toXMLPropertyList().getBytes());
        orderedPacket.addHeader(tag);
        writer.write(orderedPacket.getData(), orderedPacket.getData().length);
    }

    public RIDSessionType getType() {
        return sessionType;
    }

    SocketWriter getClientWriter() {
        return clientWriter;
    }

    /**
     * Reads from whichever socket the supplier returns at call time into one fixed array;
     * getBuffer exposes that array so callers can use the bytes just received.
     */
    public class SocketReader {
        private final byte[] buffer;
        private final String name;
        private final Supplier<Socket> socketSupplier;

        SocketReader(byte[] buffer, String name, Supplier<Socket> socketSupplier) {
            this.buffer = buffer;
            this.name = name;
            this.socketSupplier = socketSupplier;
        }

        public int read(int count) throws IOException {
            InputStream inputStream = socketSupplier.get().getInputStream();
            return readBytes(count, inputStream, name, buffer);
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

    /**
     * Sends from one fixed array that is shared with the opposite-direction reader, so write(int)
     * sends the bytes that reader just put there.
     */
    class SocketWriter {
        private final byte[] buffer;
        private final String name;
        private final Supplier<Socket> socketSupplier;

        SocketWriter(byte[] buffer, String name, Supplier<Socket> socketSupplier) {
            this.buffer = buffer;
            this.name = name;
            this.socketSupplier = socketSupplier;
        }

        /**
         * Sends the first bytes of the array and flushes. It is synchronized on the writer, so a
         * plist written from another thread cannot interleave with forwarded bytes on the same
         * socket.
         */
        synchronized void write(int bytes) throws IOException {
            OutputStream outputStream = socketSupplier.get().getOutputStream();
            IosForwarderHandler.traceLog(log, () -> RIDClientSession.this.toString() + ": Writing " + bytes + " bytes to " + name, () -> null);
            IosForwarderHandler.traceLog(log, () -> RIDClientSession.this.toString() + ": Bytes: " + new String(buffer, 0, Math.min(bytes, 1000)), () -> null);
            outputStream.write(buffer, 0, bytes);
            IosForwarderHandler.traceLog(log, () -> RIDClientSession.this.toString() + ": Wrote " + bytes + " bytes to " + name, () -> null);

            outputStream.flush();
        }

        /**
         * Holds the writer's lock across both the copy and the send, so no other write through
         * this writer can overwrite the array in between.
         */
        public synchronized void write(byte[] data, int length) throws IOException {
            System.arraycopy(data, 0, buffer, 0, length);
            write(length);
        }
    }

    /**
     * Marks end of stream, so callers can tell a closed peer apart from other I/O failures.
     */
    private class SocketClosedException extends IOException {
        SocketClosedException(String s) {
            super(s);
        }
    }

    /**
     * Copies raw bytes one way: each pass reads whatever one read returns and writes exactly that
     * many bytes through the paired writer.
     */
    private class ForwardRunnable implements Runnable {
        private final SocketReader reader;
        private final SocketWriter writer;

        private ForwardRunnable(SocketReader reader, SocketWriter writer) {
            this.reader = reader;
            this.writer = writer;
        }

        public void run() {
            log.debug(RIDClientSession.this.toString() + ": Starting ForwardRunnable from " + reader.name + " to " + writer.name);
            // Stops once close() sets Closed or the thread is interrupted. The condition is
            // checked only between passes, so a blocked read ends through the exception it throws
            // when its socket closes.
            while (sessionType != RIDSessionType.Closed && !Thread.currentThread().isInterrupted()) {
                int read;
                try {
                    read = reader.read(0);
                    writer.write(read);
                } catch (SocketClosedException | SocketException exception) {
                    log.info(RIDClientSession.this.toString() + ": SocketClosedException " + exception.getMessage());
                    close();
                    break;
                } catch (SocketTimeoutException e) {
                    log.warn(RIDClientSession.this.toString() + ": Read timeout, retry.");
                } catch (Exception e) {
                    // Failures after the session is already closed follow from close() and are
                    // only logged; earlier ones close the session.
                    if(sessionType != RIDSessionType.Closed) {
                        if(e.getCause() instanceof SocketException) {
                            log.info(RIDClientSession.this.toString() + ": SocketClosedException " + e.getMessage());
                        } else {
                            log.warn(RIDClientSession.this.toString() + ": Unexpected exception", e);
                        }
                        close();
                        break;
                    } else {
                        log.info(RIDClientSession.this.toString() + ": Got exception, session has already been closed - " + e.getMessage());
                    }
                }
            }

            log.debug(RIDClientSession.this.toString() + ": Ending ForwardRunnable from " + reader.name + " to " + writer.name);
        }
    }
}

/*
 * Represents one machine that runs usbmux, either local or reached remotely, together with the
 * devices it has reported. getListenStream opens a connection, sends a Listen request and returns
 * the stream on which attach and detach events arrive. The store's monitor then calls
 * deviceAttached and deviceDetached, which keep every record keyed by virtual ID and only flip its
 * connected flag. Socket factories are cached per URI in a static map that all hosts share.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.torlelin.cloudagent.api.tcpoverws.TowsSocketFactory;

import daemon.ios.forwarder.IosForwarderHandler;
import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.MessageType;
import daemon.ios.usbmuxd.OrderedPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

/**
 * Encapsulates one remote machine that can host remote devices.
 */
public class RIDDeviceHost {

	private static ConcurrentHashMap<URI, SocketFactory> SOCKET_FACTORIES = new ConcurrentHashMap<>();

	public static SocketFactory socketFactoryForURI(URI uri) {
		// One factory is made per distinct URI and then reused. A local host gets the Unix-socket
		// factory; a remote host gets a TowsSocketFactory built from the full URI when it has a
		// path, otherwise from its host and port, secured only for https.
		return SOCKET_FACTORIES.computeIfAbsent(uri, u -> {
			if (isLocalHost(u)) {
				return new RIDDeviceStore.RIDAFUNIXSocketFactory();
			} else {
				boolean isSecured = u.getScheme().equals("https");
				TowsSocketFactory factory;
				if (u.getPath() != null && !u.getPath().isEmpty()) {
					factory = new TowsSocketFactory(u, isSecured);
				} else {
					factory = new TowsSocketFactory(u.getHost(), u.getPort(), isSecured);
				}
				return factory;
			}
		});
	}

	private final URI uri;
	private final Map<Integer, RIDDevice> virtualIdToDevice = new HashMap<>();
	private Socket listenSocket;
	private final SocketFactory hostSocketFactory;
	private final IosForwarderHandler handler;

	RIDDeviceHost(URI uri, IosForwarderHandler handler) {
		this.uri = uri;
		hostSocketFactory = socketFactoryForURI(getURI());
		this.handler = handler;
	}

	RIDDevice deviceByRealID(int realID) {
		// This is a linear scan: if several records share the real ID, whichever one the map
		// yields first is returned, and null is returned when none match.
		return virtualIdToDevice.values().stream().filter(d -> d.getRealID() == realID).findFirst().orElse(null);
	}

	RIDDevice deviceByVirtualID(int virtualId) {
		return virtualIdToDevice.get(virtualId);
	}

	static boolean isLocalHost(URI uri) {
		InetAddress addr;
		try {
			// A name that cannot be resolved counts as remote. Wildcard and loopback addresses
			// count as local, and any other address is local only if a network interface on this
			// machine owns it.
			addr = InetAddress.getByName(uri.getHost());
		} catch (UnknownHostException e) {
			return false;
		}
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;

		try {
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	InputStream getListenStream() throws Exception {
		// With an open listen socket, a throwaway connection checks that the host is still
		// reachable. If it fails, the socket is closed and cleared so the next call reconnects, and
		// the error is rethrown.
		if (listenSocket != null && !listenSocket.isClosed()) {
			try {
				Socket trySocket = hostSocketFactory.createSocket(getURI().getHost(), IosForwarderHandler.IOS_DEBUG_PORT);
				trySocket.close();

				return listenSocket.getInputStream();
			} catch (Exception e) {
				closeListenSocket();
				listenSocket = null;
				throw e;
			}
		}
		listenSocket = hostSocketFactory.createSocket(getURI().getHost(), IosForwarderHandler.IOS_DEBUG_PORT);
		Message message;
		try {
			// The ten-second timeout covers only the Listen handshake; afterwards it drops to 100
			// ms so that reads on the listen stream return quickly when no events are pending.
			listenSocket.setSoTimeout(10000);
			listenSocket.setKeepAlive(true);

			OrderedPacket listenMessage = createPlistMessage("Listen", 0);

			listenSocket.getOutputStream().write(listenMessage.getData());
			listenSocket.getOutputStream().flush();

			message = MessageReader.readOneMessage(listenSocket.getInputStream(), true);
		} catch (Exception e) {
			// Without the reply the socket is not listening, so the next call starts over.
			closeListenSocket();
			throw e;
		}
		// The reply is accepted only as a plist whose Number is 0. EOF, another message type, a
		// missing Number or any other value closes the socket and raises an IOException.
		if (message.isEOF() || message.type != MessageType.MESSAGE_PLIST || !message.getPlist().containsKey("Number")
				|| ((NSNumber) message.getPlist().get("Number")).intValue() != 0) {
			closeListenSocket();
			throw new IOException("Unexpected response to \"Listen\" message");
		}
		listenSocket.setSoTimeout(100);

		return listenSocket.getInputStream();
	}

	private OrderedPacket createPlistMessage(String messageType, int tag) {
		NSDictionary plist = new NSDictionary();

		plist.put("BundleID", "com.torlelin.RID");
		plist.put("ClientVersionString", "Experitest's Remote USB multiplexer");
		plist.put("MessageType", messageType);
		plist.put("ProgName", "RID");
		plist.put("kLibUSBMuxVersion", 3);

		OrderedPacket opacket = new OrderedPacket(plist.toXMLPropertyList().getBytes());
		opacket.addHeader(tag);
		return opacket;
	}

	void closeListenSocket() throws IOException {
		// This only closes the socket: the field keeps the closed socket, which getListenStream
		// treats as absent because it checks isClosed.
		if (listenSocket != null)
			listenSocket.close();
	}

	public URI getURI() {
		return uri;
	}

	synchronized RIDDevice deviceAttached(NSDictionary properties, int virtualId) {
		RIDDevice newDevice = new RIDDevice(getURI(), properties, virtualId);
		// Mark any old device records for the same UDID as disconnected
		virtualIdToDevice.values().forEach(dev -> {
			if (dev != null && dev.getUDID().equals(newDevice.getUDID())) {
				dev.setConnected(false);
			}
		});
		newDevice.setConnected(true);
		virtualIdToDevice.put(newDevice.getVirtualId(), newDevice);
		return newDevice;
	}

	synchronized RIDDevice deviceDetached(int id) {
		// The ID here is the host's real device ID, as carried in a Detached message, not the
		// virtual ID; the record is kept and only marked disconnected.
		RIDDevice dev = deviceByRealID(id);
		dev.setConnected(false);
		return dev;
	}

	synchronized Set<RIDDevice> getConnectedDevices() {
		return virtualIdToDevice.values().stream().filter(dev -> dev != null && dev.isConnected())
				.collect(Collectors.toSet());
	}
}

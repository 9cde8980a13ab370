package stubs.usbmuxd;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for usbmuxd and the iOS devices behind it (not the real usbmuxd): the usbmux plist
 * protocol (ListDevices, Listen with Attached and Detached, Connect, ReadBUID, ReadPairRecord) on
 * a unix socket path and/or a TCP port. The devices come from a plist data file (BUID, and Devices:
 * dictionaries with SerialNumber, DeviceID, ProductID, LocationID, ConnectionType and an optional
 * PairRecord); editing the file attaches and detaches devices. A connection made with Connect
 * echoes what it receives.
 * <p>
 * Usage: {@code UsbmuxdStandIn <devices.plist> [--unix <path>] [--tcp <port>]}
 */
public class UsbmuxdStandIn {

	private static final int HEADER = 16;
	private static final int PLIST = 8;

	private final File devicesFile;
	private volatile NSDictionary data;
	private long loadedAt;
	private final List<OutputStream> listeners = new CopyOnWriteArrayList<>();
	private final List<AutoCloseable> servers = new CopyOnWriteArrayList<>();

	public UsbmuxdStandIn(File devicesFile) throws Exception {
		this.devicesFile = devicesFile;
		reload();
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "usbmuxd-devices");
			t.setDaemon(true);
			return t;
		}).scheduleWithFixedDelay(() -> {
			try {
				reload();
			} catch (Exception e) {
				System.err.println("usbmuxd stand-in: cannot read " + devicesFile + ": " + e);
			}
		}, 500, 500, TimeUnit.MILLISECONDS);
	}

	public static void main(String[] args) throws Exception {
		UsbmuxdStandIn usbmuxd = new UsbmuxdStandIn(new File(args[0]));
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("--unix")) {
				usbmuxd.listenUnix(Path.of(args[i + 1]));
			} else if (args[i].equals("--tcp")) {
				usbmuxd.listenTcp(Integer.parseInt(args[i + 1]));
			}
		}
		System.out.println("usbmuxd stand-in serving " + args[0]);
		Thread.currentThread().join();
	}

	public UsbmuxdStandIn listenUnix(Path path) throws IOException {
		Files.deleteIfExists(path);
		ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(path));
		servers.add(server);
		acceptLoop(() -> {
			SocketChannel client = server.accept();
			return new Connection(Channels.newInputStream(client), Channels.newOutputStream(client), client);
		});
		return this;
	}

	public UsbmuxdStandIn listenTcp(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		servers.add(server);
		acceptLoop(() -> {
			Socket client = server.accept();
			return new Connection(client.getInputStream(), client.getOutputStream(), client);
		});
		return this;
	}

	public void close() throws Exception {
		for (AutoCloseable server : servers) {
			server.close();
		}
	}

	private record Connection(InputStream in, OutputStream out, AutoCloseable socket) {
	}

	private interface Accept {
		Connection next() throws IOException;
	}

	private void acceptLoop(Accept accept) {
		Thread acceptor = new Thread(() -> {
			while (true) {
				Connection client;
				try {
					client = accept.next();
				} catch (IOException e) {
					return;
				}
				new Thread(() -> {
					try (AutoCloseable closing = client.socket()) {
						serve(client.in(), client.out());
					} catch (Exception ignored) {
						// the client went away
					}
				}, "usbmuxd-client").start();
			}
		}, "usbmuxd-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void serve(InputStream input, OutputStream out) throws Exception {
		DataInputStream in = new DataInputStream(input);
		while (true) {
			byte[] header = new byte[HEADER];
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return;
			}
			ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			int length = h.getInt();
			// The version and message type fields are read and ignored, so any packet is parsed as
			// a plist. usbmuxd checks both fields and answers an unsupported version with an error
			// result.
			h.getInt();
			h.getInt();
			int tag = h.getInt();
			byte[] payload = new byte[length - HEADER];
			in.readFully(payload);
			NSDictionary request = (NSDictionary) PropertyListParser.parse(payload);
			String type = request.objectForKey("MessageType").toJavaObject().toString();
			switch (type) {
			case "ListDevices":
				NSDictionary list = new NSDictionary();
				list.put("DeviceList", new NSArray(devices().stream().map(d -> event("Attached", d)).toArray(NSObject[]::new)));
				write(out, list, tag);
				break;
			case "Listen":
				write(out, result(0), tag);
				synchronized (out) {
					listeners.add(out);
					for (NSDictionary device : devices()) {
						write(out, event("Attached", device), 0);
					}
				}
				break;
			case "Connect":
				// Only DeviceID is read from the request. PortNumber is ignored, and the stream is
				// echoed back, whereas usbmuxd would connect it to that port on the device.
				int id = ((Number) request.objectForKey("DeviceID").toJavaObject()).intValue();
				if (devices().stream().noneMatch(d -> deviceId(d) == id)) {
					write(out, result(2), tag);
					break;
				}
				write(out, result(0), tag);
				input.transferTo(out);
				return;
			case "ReadBUID":
				NSDictionary buid = new NSDictionary();
				buid.put("BUID", data.objectForKey("BUID"));
				write(out, buid, tag);
				break;
			case "ReadPairRecord":
				String udid = request.objectForKey("PairRecordID").toJavaObject().toString();
				NSDictionary device = devices().stream().filter(d -> udid.equals(d.objectForKey("SerialNumber").toJavaObject()))
						.findFirst().orElse(null);
				if (device == null || !device.containsKey("PairRecord")) {
					write(out, result(2), tag);
				} else {
					NSDictionary record = new NSDictionary();
					record.put("PairRecordData", new NSData(((NSDictionary) device.objectForKey("PairRecord")).toXMLPropertyList()
							.getBytes(StandardCharsets.UTF_8)));
					write(out, record, tag);
				}
				break;
			default:
				write(out, result(1), tag);
			}
		}
	}

	private synchronized void reload() throws Exception {
		if (devicesFile.lastModified() == loadedAt) {
			return;
		}
		List<NSDictionary> before = data == null ? List.of() : devices();
		loadedAt = devicesFile.lastModified();
		data = (NSDictionary) PropertyListParser.parse(devicesFile);
		Map<Integer, NSDictionary> after = devices().stream().collect(Collectors.toMap(UsbmuxdStandIn::deviceId, d -> d));
		for (NSDictionary gone : before) {
			if (after.remove(deviceId(gone)) == null) {
				NSDictionary detached = new NSDictionary();
				detached.put("MessageType", "Detached");
				detached.put("DeviceID", deviceId(gone));
				notifyListeners(detached);
			}
		}
		for (NSDictionary added : after.values()) {
			notifyListeners(event("Attached", added));
		}
	}

	private void notifyListeners(NSDictionary message) {
		for (OutputStream listener : listeners) {
			try {
				synchronized (listener) {
					write(listener, message, 0);
				}
			} catch (IOException e) {
				listeners.remove(listener);
			}
		}
	}

	private List<NSDictionary> devices() {
		return Arrays.stream(((NSArray) data.objectForKey("Devices")).getArray()).map(d -> (NSDictionary) d)
				.collect(Collectors.toList());
	}

	private static int deviceId(NSDictionary device) {
		return ((Number) device.objectForKey("DeviceID").toJavaObject()).intValue();
	}

	private static NSDictionary event(String type, NSDictionary device) {
		NSDictionary properties = new NSDictionary();
		device.forEach((k, v) -> {
			if (!k.equals("PairRecord")) {
				properties.put(k, v);
			}
		});
		NSDictionary message = new NSDictionary();
		message.put("MessageType", type);
		message.put("DeviceID", deviceId(device));
		message.put("Properties", properties);
		return message;
	}

	private static NSDictionary result(int number) {
		NSDictionary result = new NSDictionary();
		result.put("MessageType", "Result");
		result.put("Number", number);
		return result;
	}

	private static void write(OutputStream out, NSDictionary message, int tag) throws IOException {
		byte[] payload = message.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.write(ByteBuffer.allocate(HEADER + payload.length).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(HEADER + payload.length).putInt(1).putInt(PLIST).putInt(tag).put(payload).array());
			out.flush();
		}
	}
}

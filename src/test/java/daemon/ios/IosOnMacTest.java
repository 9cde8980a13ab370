package daemon.ios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import daemon.Daemon;
import daemon.ios.usbmuxd.Message;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.usbmuxd.UsbmuxdStandIn;

/**
 * The usbmuxd stand-in (J8) and the iOS relay (J9), with the daemon started through the macOS
 * launcher, the machine's usbmuxd played by the usbmuxd stand-in, and the agent stand-in in a
 * network namespace of its own, so that its address is not this machine's. Runs as root.
 */
class IosOnMacTest {

	private static final String NAMESPACE = "rid-test-agent";
	private static final String AGENT_HOST = "10.77.9.2";
	private static final int AGENT_PORT = 8090;
	private static final String REMOTE_UDID = "00008101-001A2B3C4D5E6F70";
	/**
	 * The socket that iOS tools use. On takeover the daemon moves the socket it finds here to
	 * ORIGINAL and leaves MARKER behind.
	 */
	private static final File USBMUXD = new File("/var/run/usbmuxd");
	private static final File ORIGINAL = new File("/var/run/usbmuxd_experi");
	private static final File MARKER = new File("/var/run/.usbmuxd_replaced");

	private static UsbmuxdStandIn localUsbmuxd;
	private static Process agent;
	/**
	 * The daemon's user.home, shared by every daemon started in this class.
	 */
	private static Path home;
	/**
	 * The daemon of the current test. It is null once a test has already stopped it.
	 */
	private Process daemon;

	@BeforeAll
	static void startStandIns() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")) && new File("/usr/sbin/ip").exists(),
				"needs root and iproute2");
		// The test creates and later deletes /var/run/usbmuxd itself, so it only runs where no
		// usbmuxd socket exists.
		assumeTrue(!USBMUXD.exists() && !ORIGINAL.exists(), "this machine has a usbmuxd of its own");
		localUsbmuxd = new UsbmuxdStandIn(new File("stubs/data/usbmuxd-local.plist")).listenUnix(USBMUXD.toPath());
		run("ip", "netns", "add", NAMESPACE);
		// A veth pair: rid-test0 stays on the host and rid-test1 is moved into the namespace. Each
		// end then gets an address and is brought up, and the namespace's loopback is brought up
		// too.
		run("ip", "link", "add", "rid-test0", "type", "veth", "peer", "name", "rid-test1");
		run("ip", "link", "set", "rid-test1", "netns", NAMESPACE);
		run("ip", "addr", "add", "10.77.9.1/24", "dev", "rid-test0");
		run("ip", "link", "set", "rid-test0", "up");
		run("ip", "netns", "exec", NAMESPACE, "ip", "addr", "add", AGENT_HOST + "/24", "dev", "rid-test1");
		run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "rid-test1", "up");
		run("ip", "netns", "exec", NAMESPACE, "ip", "link", "set", "lo", "up");
		agent = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, java(), "-cp", System.getProperty("java.class.path"),
				"stubs.agent.AgentStandIn", String.valueOf(AGENT_PORT), "--devices", "stubs/data/usbmuxd-agent.plist")
				.redirectErrorStream(true).redirectOutput(new File("target/agent-stand-in.log")).start();
		home = Files.createTempDirectory("daemon-home");
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		if (agent != null) {
			agent.destroyForcibly().waitFor();
		}
		// localUsbmuxd is set only once both assumptions passed, so the namespace and link are
		// only deleted when this class created them.
		if (localUsbmuxd != null) {
			new ProcessBuilder("ip", "netns", "del", NAMESPACE).start().waitFor();
			new ProcessBuilder("ip", "link", "del", "rid-test0").start().waitFor();
			localUsbmuxd.close();
			Files.deleteIfExists(USBMUXD.toPath());
		}
	}

	@AfterEach
	void stopDaemon() throws InterruptedException {
		// destroy asks the daemon to exit normally, which is the path that gives usbmuxd back. The
		// wait is bounded to 20 s.
		if (daemon != null) {
			daemon.destroy();
			daemon.waitFor(20, TimeUnit.SECONDS);
		}
	}

	@Test
	void takesOverUsbmuxdPassesRequestsOnAndGivesItBack() throws Exception {
		startDaemon();
		// After takeover, the original socket has been moved aside and the marker written.
		assertTrue(ORIGINAL.exists() && MARKER.exists());
		assertFalse(Files.getPosixFilePermissions(home.resolve(Daemon.PRODUCT_NAME).resolve("log4j.properties"))
				.contains(PosixFilePermission.OTHERS_WRITE), "only the daemon's user may change its logging");
		try (UsbmuxClient client = new UsbmuxClient()) {
			List<String> serials = waitForDevices(1);
			assertEquals(List.of("a1b2c3d4e5f60718293a4b5c6d7e8f9012345678"), serials);
		}
		try (UsbmuxClient client = new UsbmuxClient()) {
			// ReadBUID is passed on to the original usbmuxd, and the reply must carry the same
			// tag.
			Message buid = client.request("ReadBUID", 4);
			assertEquals(4, buid.getMessageTag());
			assertEquals("5E2F1A8C-0B7D-4C21-9F3E-6A1D2B3C4E5F", buid.getPlistValue("BUID"));
		}

		// A forced kill skips the daemon's cleanup. The next daemon must recover from the takeover
		// left behind and list devices again.
		daemon.destroyForcibly().waitFor();
		assertTrue(ORIGINAL.exists(), "a killed daemon leaves its takeover behind");
		startDaemon();
		assertEquals(List.of("a1b2c3d4e5f60718293a4b5c6d7e8f9012345678"), waitForDevices(1));

		daemon.destroy();
		daemon.waitFor(20, TimeUnit.SECONDS);
		daemon = null;
		assertFalse(ORIGINAL.exists() || MARKER.exists());
		try (UsbmuxClient client = new UsbmuxClient()) {
			assertEquals("5E2F1A8C-0B7D-4C21-9F3E-6A1D2B3C4E5F", client.request("ReadBUID", 1).getPlistValue("BUID"));
		}
	}

	@Test
	void relaysARemoteDeviceUnderAVirtualIdUntilStopped() throws Exception {
		startDaemon();
		waitForDevices(1);
		try (UsbmuxClient listener = new UsbmuxClient()) {
			// Listen is acknowledged with Number "0", and then an Attached event follows for the
			// local device that already exists.
			Message ack = listener.request("Listen", 5);
			assertEquals(5, ack.getMessageTag());
			assertEquals("0", ack.getPlistValue("Number"));
			assertEquals("Attached", listener.read().getPlistValue("MessageType"));

			// A successful start answers 200 with an empty body.
			assertEquals("", command("start&type=ios&host=" + AGENT_HOST + "&port=" + AGENT_PORT + "&udid=" + REMOTE_UDID
					+ "&agentPath=agent-3"));
			Message attached = listener.read();
			assertEquals("Attached", attached.getPlistValue("MessageType"));
			// The event tags the daemon sends here must be above 6. Detached must come later with
			// a larger tag than Attached.
			assertTrue(attached.getMessageTag() > 6);
			NSDictionary properties = (NSDictionary) attached.getPlist().get("Properties");
			// The serial number is the UDID with its hyphen removed.
			assertEquals("00008101001A2B3C4D5E6F70", properties.get("SerialNumber").toString());
			int virtualId = Integer.parseInt(attached.getPlistValue("DeviceID"));
			// Remote devices get ids of 1000 or more.
			assertTrue(virtualId >= 1000);
			// The local device plus the one started remote device. Other devices the agent lists
			// stay hidden.
			assertEquals(2, waitForDevices(2).size(), "only the started device of the agent is listed");

			// A repeated start for a running device answers with an empty body here, and the 32 s
			// of heartbeats that follow must keep the session running.
			assertEquals("", command("start&type=ios&host=" + AGENT_HOST + "&port=" + AGENT_PORT + "&udid=" + REMOTE_UDID
					+ "&agentPath=agent-3"));
			long end = System.currentTimeMillis() + 32000;
			while (System.currentTimeMillis() < end) {
				assertEquals("", command("heartbeat&udid=" + REMOTE_UDID));
				Thread.sleep(2000);
			}
			assertEquals("", command("check_if_device_running&udid=" + REMOTE_UDID), "a second start keeps the session alive");

			try (UsbmuxClient device = new UsbmuxClient()) {
				// Connect goes through the virtual id to the remote device over the agent. The
				// bytes written must come back unchanged, 14 of them.
				Message connected = device.request("Connect", 9, "DeviceID", virtualId, "PortNumber", 0x7ef2);
				assertEquals(9, connected.getMessageTag());
				assertEquals("0", connected.getPlistValue("Number"));
				device.out.write("lockdown hello".getBytes(StandardCharsets.US_ASCII));
				assertEquals("lockdown hello", new String(device.in.readNBytes(14), StandardCharsets.US_ASCII));
			}

			assertEquals("", command("stop&udid=" + REMOTE_UDID));
			// Stopping detaches the device under the same virtual id.
			Message detached = listener.read();
			assertEquals("Detached", detached.getPlistValue("MessageType"));
			assertEquals(String.valueOf(virtualId), detached.getPlistValue("DeviceID"));
			assertTrue(detached.getMessageTag() > attached.getMessageTag());
		}
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s until the daemon has no connection left to the agent's usbmuxd.
		while (!agentUsbmuxdConnections().isEmpty()) {
			assertTrue(System.currentTimeMillis() < end, "the daemon still listens to the agent: " + agentUsbmuxdConnections());
			Thread.sleep(200);
		}
	}

	/**
	 * The open connections to the agent's usbmuxd.
	 */
	private static String agentUsbmuxdConnections() throws Exception {
		// ss runs inside the namespace and lists established TCP connections whose source port is
		// 27015, the agent side. -H drops the header, so empty output means no connections.
		Process p = new ProcessBuilder("ip", "netns", "exec", NAMESPACE, "ss", "-Htn", "state", "established", "sport", "=", ":27015")
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return output;
	}

	private void startDaemon() throws Exception {
		// A separate JVM on this classpath whose user.home is the shared temporary home. Its
		// output goes to target/mac-daemon.log.
		daemon = new ProcessBuilder(java(), "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				"stubs.mac.MacLauncher").redirectErrorStream(true).redirectOutput(new File("target/mac-daemon.log")).start();
		long end = System.currentTimeMillis() + 20000;
		// Up only when both takeover files exist and the HTTP test command answers. The wait lasts
		// at most 20 s.
		while (!MARKER.exists() || !ORIGINAL.exists() || !isUp()) {
			assertTrue(System.currentTimeMillis() < end, "the daemon did not take over usbmuxd");
			Thread.sleep(200);
		}
	}

	private static boolean isUp() {
		try {
			// A refused connection while the daemon is starting counts as not up.
			return command("test").startsWith("Connection");
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The serial numbers ListDevices answers, once there are the given number of them.
	 */
	private static List<String> waitForDevices(int count) throws Exception {
		// Polls ListDevices for up to 20 s. The test only accepts the exact count.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (UsbmuxClient client = new UsbmuxClient()) {
				List<String> serials = new ArrayList<>();
				for (NSObject device : ((NSArray) client.request("ListDevices", 3).getPlist().get("DeviceList")).getArray()) {
					serials.add(((NSDictionary) ((NSDictionary) device).get("Properties")).get("SerialNumber").toString());
				}
				if (serials.size() == count) {
					return serials;
				}
			} catch (IOException e) {
				// after a killed daemon, the new one may still be recovering usbmuxd
			}
			assertTrue(System.currentTimeMillis() < end, "ListDevices did not show " + count + " devices");
			// The heartbeat keeps a remote session alive during the wait. When no session runs,
			// the error reply is ignored.
			command("heartbeat&udid=" + REMOTE_UDID);
			Thread.sleep(500);
		}
	}

	private static String command(String query) throws IOException {
		// The query is appended after "command=", so callers pass the command name and its extra
		// parameters.
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + Daemon.HTTP_PORT + "/?command=" + query).openConnection();
		// Error replies are read from the error stream, so refusals come back as text instead of
		// exceptions.
		return new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	/**
	 * The java launcher of the JVM running the tests.
	 */
	private static String java() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test, and the message shows the command line and its merged
		// output.
		assertEquals(0, p.waitFor(), String.join(" ", command) + ": " + output);
	}
}

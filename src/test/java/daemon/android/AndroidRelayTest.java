package daemon.android;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudagent.api.ADBPort;

import daemon.Daemon;
import daemon.DaemonRunning;
import forwarder.Forwarder;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.agent.AgentStandIn;

/**
 * The Android relay through the daemon's HTTP commands, to the agent stand-in, whose adb port
 * leads to an echo server.
 */
class AndroidRelayTest {

	/**
	 * Echo server that stands in for adbd on the agent's side.
	 */
	private static ServerSocket echo;
	private static AgentStandIn agent;
	private static int agentPort;

	@BeforeAll
	static void startAgent() throws Exception {
		DaemonRunning.send("command=test");
		echo = new ServerSocket(0);
		// The accept loop starts one thread per connection, and that thread copies input back to
		// output until the client closes.
		Thread echoThread = new Thread(() -> {
			while (!echo.isClosed()) {
				try {
					Socket s = echo.accept();
					new Thread(() -> {
						try (s) {
							s.getInputStream().transferTo(s.getOutputStream());
						} catch (IOException ignored) {
						}
					}).start();
				} catch (IOException ignored) {
				}
			}
		});
		// A daemon thread, so that the loop blocked in accept does not keep the JVM alive.
		echoThread.setDaemon(true);
		echoThread.start();
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		agent = new AgentStandIn(Map.of(ADBPort.DEFAULT, echo.getLocalPort()), Map.of()).start(agentPort);
	}

	@AfterAll
	static void stopAgent() throws IOException {
		agent.close();
		echo.close();
	}

	/**
	 * Restores WebSocket mode after each test, so that a test that switches to raw mode does not
	 * affect the next one.
	 */
	@AfterEach
	void useWebSocket() {
		DaemonRunning.setAppProperty("android.use.websocket", "true");
	}

	private static void start(String udid) throws IOException {
		assertEquals(200, DaemonRunning.send("command=start&type=android&host=127.0.0.1&port=" + agentPort + "&udid=" + udid).code);
	}

	private static void assertRelayEchoes(String text) throws IOException {
		// The relay is reached on the local ADB default port, the same way an adb client would
		// reach it.
		try (Socket adb = new Socket("127.0.0.1", ADBPort.DEFAULT)) {
			adb.setSoTimeout(5000);
			byte[] sent = text.getBytes(StandardCharsets.US_ASCII);
			adb.getOutputStream().write(sent);
			// readNBytes waits for the whole reply. The 5 s timeout turns a lost echo into a
			// failure instead of a hang.
			assertArrayEquals(sent, adb.getInputStream().readNBytes(sent.length));
		}
	}

	private static void assertRelayClosed() {
		// Once the relay stops, nothing listens on the port, so connecting must be refused.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", ADBPort.DEFAULT).close());
	}

	@Test
	void relaysOverWebSocketAndStopFreesThePort() throws Exception {
		start("ws-device");
		assertEquals("START command is invalid as remote debugging is already running",
				DaemonRunning.send("command=start&type=android&host=127.0.0.1&port=" + agentPort + "&udid=ws-device").body);
		assertEquals(200, DaemonRunning.send("command=check_if_device_running&udid=ws-device").code);
		// Written like an adb request, with a four-hex-digit length prefix: 000c is 12, the length
		// of "host:version". The echo server returns it unchanged.
		assertRelayEchoes("000chost:version");
		assertEquals(200, DaemonRunning.send("command=stop&udid=ws-device").code);
		assertRelayClosed();
	}

	@Test
	void relaysRawWithTheForwarderTrigger() throws Exception {
		DaemonRunning.setAppProperty("android.use.websocket", "false");
		start("raw-device");
		// Twenty separate connections in raw mode. Each one must open its own relay connection
		// with the forwarder trigger.
		for (int i = 0; i < 20; i++) {
			assertRelayEchoes("000chost:devices" + i);
		}
		DaemonRunning.send("command=stop&udid=raw-device");
	}

	@Test
	void stoppingOneOfTwoDevicesKeepsTheRelay() throws Exception {
		start("first");
		start("second");
		// The relay is shared. Stopping one device must keep the port open until the last device
		// stops.
		DaemonRunning.send("command=stop&udid=first");
		assertRelayEchoes("still here");
		DaemonRunning.send("command=stop&udid=second");
		assertRelayClosed();
	}

	@Test
	void sessionWithoutHeartbeatStopsByItself() throws Exception {
		start("quiet");
		// Heartbeats every 2 s for 25 s keep the session alive. After that the heartbeats stop,
		// and the session must end by itself within 35 s.
		long end = System.currentTimeMillis() + 25000;
		while (System.currentTimeMillis() < end) {
			assertEquals(200, DaemonRunning.send("command=heartbeat&udid=quiet").code);
			Thread.sleep(2000);
		}
		assertRelayEchoes("kept");
		long silentFrom = System.currentTimeMillis();
		while (DaemonRunning.send("command=check_if_device_running&udid=quiet").code == 200) {
			assertTrue(System.currentTimeMillis() - silentFrom < 35000, "the session did not stop");
			Thread.sleep(500);
		}
		assertRelayClosed();
	}

	@Test
	void logsTrafficOnceSwitchedOn() throws Exception {
		// The daemon picks the property up from app.properties later. Forwarder.logTraffic shows
		// when it has done so, and the test waits up to 35 s.
		DaemonRunning.setAppProperty("log.traffic", "true");
		try {
			long end = System.currentTimeMillis() + 35000;
			while (!Forwarder.logTraffic) {
				assertTrue(System.currentTimeMillis() < end, "log.traffic was not picked up");
				Thread.sleep(500);
			}
			start("logged");
			assertRelayEchoes("000chost:track-devices");
			DaemonRunning.send("command=stop&udid=logged");
			// Gives the logger time to write the line before the log file is read.
			Thread.sleep(500);
			String log = Files.readString(DaemonRunning.HOME.resolve(Daemon.PRODUCT_NAME).resolve("daemon.log"));
			// Data sent toward the device is logged with a ">>> " prefix.
			assertTrue(log.contains(">>> 000chost:track-devices"), "no traffic line in the log");
		} finally {
			// Switched off again even if the test fails, because the daemon is shared.
			DaemonRunning.setAppProperty("log.traffic", "false");
		}
	}
}

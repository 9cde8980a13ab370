/*
 * Sends HTTP commands to the daemon and checks status codes, reply bodies and the files in its
 * data folder. The daemon is the one started by DaemonRunning in a temporary home. The tests use
 * made-up device ids that are never started, so they only see refusals and do not change device
 * state.
 */
package daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import daemon.DaemonRunning.Reply;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class HttpCommandsTest {

	@Test
	void startsWithItsDataFolderAndAnswersTest() throws Exception {
		// The first use of DaemonRunning runs its static block, which points user.home at a
		// temporary folder and starts the daemon.
		Reply reply = DaemonRunning.send("command=test");
		assertEquals(200, reply.code);
		assertEquals("Connection to website is now approved in your browser!", reply.body);
		// The data folder is HOME/PRODUCT_NAME. Both files must exist after the first command.
		assertTrue(Files.exists(DaemonRunning.HOME.resolve(Daemon.PRODUCT_NAME).resolve("app.properties")));
		assertTrue(Files.exists(DaemonRunning.HOME.resolve(Daemon.PRODUCT_NAME).resolve("daemon.log")));
	}

	@Test
	void answersItsVersionAndRefusesUnknownCommands() throws Exception {
		Reply version = DaemonRunning.send("command=GET_VERSION");
		assertEquals(200, version.code);
		// The version must begin with three dot-separated numbers, such as 1.2.3, followed by
		// anything.
		assertTrue(version.body.matches("\\d+\\.\\d+\\.\\d+.*"), version.body);
		Reply unknown = DaemonRunning.send("command=reboot");
		assertEquals(400, unknown.code);
		assertEquals("Unknown Command", unknown.body);
		// A query with no command parameter gets the same refusal as an unknown command.
		assertEquals("Unknown Command", DaemonRunning.send("udid=1").body);
	}

	@Test
	void refusesCommandsForDevicesThatAreNotRunning() throws Exception {
		// "nobody" never had a session, so each device command must answer 400 with its own
		// message.
		Reply check = DaemonRunning.send("command=check_if_device_running&udid=nobody");
		assertEquals(400, check.code);
		assertEquals("CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device nobody", check.body);
		assertEquals("Invalid HEARTBEAT command: Remote debugging session has not started yet for device nobody",
				DaemonRunning.send("command=heartbeat&udid=nobody").body);
		assertEquals("Invalid STOP command: No remote debugging session running for device nobody",
				DaemonRunning.send("command=stop&udid=nobody").body);
		assertEquals("Missing deviceId parameter in STOP command", DaemonRunning.send("command=stop").body);
	}

	@Test
	void refusesBadStartCommands() throws Exception {
		// The port parameter is left out. The other three parameters are present.
		Reply missing = DaemonRunning.send("command=start&type=android&host=localhost&udid=u1");
		assertEquals(400, missing.code);
		assertEquals("Missing parameter in START command", missing.body);
		assertEquals("Unsupported device type in START command",
				DaemonRunning.send("command=start&type=wp&host=localhost&port=1&udid=u1").body);
		assertEquals("Invalid port parameter in START command",
				DaemonRunning.send("command=start&type=android&host=localhost&port=x&udid=u1").body);
		// This expected reply holds only where the daemon does not detect a Mac.
		assertEquals("iOS remote debugging is only supported on Mac machine",
				DaemonRunning.send("command=start&type=ios&host=localhost&port=1&udid=u1").body);
	}
}

package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;

import daemon.DaemonRunning;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.cloud.CloudServerStandIn;
import utils.AppPropConst;
import utils.CloudServerCom;
import utils.Utils;

/**
 * The command line, run as its users run it, against the cloud server stand-in and the running
 * daemon.
 */
class CommandLineTest {

	private static CloudServerStandIn cloud;
	private static int cloudPort;

	@BeforeAll
	static void startCloudServer() throws Exception {
		// The daemon is contacted before anything else, so setup fails here if it does not answer.
		DaemonRunning.send("command=test");
		try (ServerSocket free = new ServerSocket(0)) {
			cloudPort = free.getLocalPort();
		}
		cloud = new CloudServerStandIn(Path.of("stubs/data/cloud-server.json")).start(cloudPort);
	}

	@AfterAll
	static void stopCloudServer() {
		cloud.close();
	}

	private static final class Run {
		final int exit;
		final String output;

		/**
		 * All output is read before waiting, so the child never blocks on a full pipe. Standard
		 * error is merged into this output by `cli`.
		 */
		Run(Process process) throws Exception {
			output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			exit = process.waitFor();
		}
	}

	/**
	 * Starts `cli.Command` in a fresh JVM with this test's Java and class path, and its user home
	 * set to `DaemonRunning.HOME`.
	 */
	private static ProcessBuilder cli(String... args) {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + DaemonRunning.HOME, "-cp", System.getProperty("java.class.path"), "cli.Command"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/**
	 * login with a user name and password typed at a console.
	 */
	private static Run login(String user, String password, String... options) throws Exception {
		String command = String.join(" ", cli().command()) + " login --server 127.0.0.1 --port " + cloudPort + " "
				+ String.join(" ", options);
		// `script -qec` runs the line under a pseudo-terminal, so the console prompts read the
		// typed lines. `/dev/null` discards the typescript.
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
		// The user name and password answer the two prompts in order.
		process.getOutputStream().write((user + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
		return new Run(process);
	}

	private static String stored(AppPropConst key) {
		return Utils.getPropFromAppPropFile(key.toString());
	}

	@Test
	void storesCheckedCredentialsEncryptedAndCleansThem() throws Exception {
		// A wrong password must be refused before anything is written, so no user name is stored.
		Run refused = login("alice", "wrong");
		assertTrue(refused.output.contains("Failed to connect to cloud server - bad credentials"), refused.output);
		assertNull(stored(AppPropConst.USER_NAME));

		// bob has two projects and gives none, so the login stops and lists them.
		Run several = login("bob", "bob-pw");
		assertTrue(several.output.contains("The user must choose project, available projects are: Mobile, Web"), several.output);

		Run alice = login("alice", "alice-pw");
		assertTrue(alice.output.contains("Logged in to 127.0.0.1:" + cloudPort + ", project Mobile"), alice.output);
		// The stored value differs from the plain name, yet reads back as "alice", which shows it
		// is kept encrypted.
		assertNotEquals("alice", stored(AppPropConst.USER_NAME));
		assertEquals("alice", Utils.readUserNameFromAppPropFile());
		assertEquals("alice-pw", Utils.readPasswordFromAppPropFile());
		assertEquals("Mobile", stored(AppPropConst.PROJECT_NAME));

		Run clean = new Run(cli("clean").start());
		assertEquals(0, clean.exit, clean.output);
		// After `clean`, every `StoredData` key must be gone from the app properties.
		for (Command.StoredData key : Command.StoredData.values()) {
			assertNull(Utils.getPropFromAppPropFile(key.toString()), key.name());
		}
	}

	@Test
	void startsOnlyADeviceReservedForTheUserAndStopsIt() throws Exception {
		Run login = new Run(cli("login", "--server", "127.0.0.1", "--port", String.valueOf(cloudPort), "--access-key", "ak-alice-7f3c").start());
		assertEquals(0, login.exit, login.output);
		Run others = new Run(cli("start", "emulator-5556").start());
		assertEquals(1, others.exit);
		assertTrue(others.output.contains("Device emulator-5556 is not reserved for you in project Mobile or is not online"), others.output);
		assertEquals(1, new Run(cli("start", "emulator-5558").start()).exit, "an offline device");

		// `start` keeps running until the device is stopped, so it is left in the background. The
		// loop polls the daemon every 300 ms for up to 20 s and fails early if the process dies.
		Process start = cli("start", "emulator-5554").redirectOutput(new File("target/cli-start.log")).start();
		long end = System.currentTimeMillis() + 20000;
		while (DaemonRunning.send("command=check_if_device_running&udid=emulator-5554").code != 200) {
			assertTrue(System.currentTimeMillis() < end && start.isAlive(), "the device did not start");
			Thread.sleep(300);
		}
		Run stop = new Run(cli("stop", "emulator-5554").start());
		assertTrue(stop.output.contains("Remote debugging of emulator-5554 stopped"), stop.output);
		// Stopping the device must also end the waiting `start` process. Afterwards the daemon
		// answers 400 for that device.
		assertTrue(start.waitFor(15, TimeUnit.SECONDS), "start keeps running after stop");
		assertEquals(400, DaemonRunning.send("command=check_if_device_running&udid=emulator-5554").code);
	}

	@Test
	void resolvesProjectsAndReservationsAsTheServerTellsThem() {
		// The project name is the fifth argument; "Games" is not among bob's projects.
		CloudServerCom noSuchProject = new CloudServerCom("127.0.0.1", cloudPort, "bob", "bob-pw", "Games", false, false);
		assertEquals("Failed to connect to cloud server - project doesn't exist",
				assertThrows(RuntimeException.class, noSuchProject::initConnectionToServer).getMessage());

		CloudServerCom bobInWeb = new CloudServerCom("127.0.0.1", cloudPort, "bob", "bob-pw", "Web", false, false);
		bobInWeb.initConnectionToServer();
		// A device counts only when it is reserved for this user, in the chosen project, and
		// online.
		assertTrue(bobInWeb.isReservedForUserFromCloudAndStatusIsOnLine("emulator-5560"));
		assertFalse(bobInWeb.isReservedForUserFromCloudAndStatusIsOnLine("emulator-5556"), "reserved in another project");
		assertFalse(bobInWeb.isReservedForUserFromCloudAndStatusIsOnLine("emulator-5554"), "reserved by another user");
	}

	@Test
	void storedSecretsAreEncryptedAnew() throws IOException {
		// Storing the same password twice must give two different stored strings because each
		// encryption draws a new IV, yet both decrypt to the same text.
		Utils.storePasswordAtAppPropFile("s3cret");
		String first = stored(AppPropConst.USER_PASSWORD);
		Utils.storePasswordAtAppPropFile("s3cret");
		assertNotEquals(first, stored(AppPropConst.USER_PASSWORD));
		assertFalse(first.contains("s3cret"));
		assertEquals("s3cret", Utils.readPasswordFromAppPropFile());
	}

	@Test
	void aDeviceReportedAgainIsTheSameDevice() {
		List<CloudServerDeviceInfo> reports = new ArrayList<>();
		// The two reports differ only in owner project id and last-used time. The test expects
		// equality and hashing to ignore both, so the set keeps one device.
		for (long at : new long[] {1000, 2000}) {
			CloudServerDeviceInfo device = new CloudServerDeviceInfo();
			device.setDeviceId("emulator-5554");
			device.setOwnerProjectId(at);
			device.setLastUsed(new DateTime(at));
			reports.add(device);
		}
		assertEquals(reports.get(0), reports.get(1));
		assertEquals(1, new HashSet<>(reports).size());
	}
}

/*
 * Starts the daemon process and reports its version. `main` reads the app properties, sets up
 * logging next to them, loads the trust store, opens the HTTP command server, then starts the iOS
 * forwarder. The `--secured` and `--verbose` flags are read from the raw argument list.
 * `getVersion` lazily loads and caches the version from a class-path resource.
 */
package daemon;

import com.sun.net.httpserver.HttpServer;

import daemon.ios.forwarder.IosForwarderHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

import utils.Configuration;
import utils.Utils;

/**
 * The start of the daemon: its settings, logging, trust store, the HTTP command server and the
 * usbmuxd stand-in on macOS. Options: --secured (agents are reached over TLS), --verbose.
 */
public class Daemon {

	private static final Logger _log = Logger.getLogger(Daemon.class);
	public static final String PRODUCT_NAME = "remote-debugging-daemon";
	public static final int HTTP_PORT = 29186;
	private static String version;

	public static void main(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		// The data directory is the parent of the app properties file, so `daemon.log` and
		// `log4j.properties` always sit beside it.
		File appPropFile = Utils.getOrCreateAppPropFile(PRODUCT_NAME);
		Configuration.getInstance().configure(PRODUCT_NAME, appPropFile.getPath());
		File dataDir = appPropFile.getParentFile();
		Utils.initLogger(new File(dataDir, "daemon.log").getPath(), options.contains("--verbose"),
				new File(dataDir, "log4j.properties"));
		Utils.loadTrustStoreFromAppProp();

		// Binding to the loopback address means only processes on this machine reach the command
		// server; a backlog of 0 lets the system choose its default queue length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
		server.createContext("/", new RemoteDebuggingHttpCommandsHandler(options.contains("--secured")));
		server.start();
		IosForwarderHandler.getInstance().init();
		_log.info("Daemon " + getVersion() + " answers on port " + HTTP_PORT);
	}

	/**
	 * Synchronized so concurrent first calls load the file once; the resource name is resolved
	 * relative to the `daemon` package. A file without a `version` key leaves the field null, so
	 * every call reads it again.
	 */
	public static synchronized String getVersion() {
		if (version == null) {
			Properties p = new Properties();
			try (InputStream in = Daemon.class.getResourceAsStream("version.properties")) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("version.properties is missing", e);
			}
			version = p.getProperty("version");
		}
		return version;
	}
}

package daemon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the daemon once per test run, with its data folder in a temporary home, and sends it
 * commands the way a browser does.
 */
public final class DaemonRunning {

	public static final Path HOME;

	static {
		try {
			HOME = Files.createTempDirectory("daemon-home");
			System.setProperty("user.home", HOME.toString());
			Daemon.main(new String[0]);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static final class Reply {
		public final int code;
		public final String body;

		Reply(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	/**
	 * @param query the query string, e.g. "command=test"
	 */
	public static Reply send(String query) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + Daemon.HTTP_PORT + "/?" + query).openConnection();
		int code = con.getResponseCode();
		try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new Reply(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Sets a property in the daemon's app.properties.
	 */
	public static void setAppProperty(String key, String value) {
		utils.Utils.storePropertyAtAppPropFile(key, value);
	}

	private DaemonRunning() {
	}
}

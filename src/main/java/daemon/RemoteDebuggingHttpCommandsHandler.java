/*
 * Serves an HTTP command API for a local daemon that starts and stops remote-debugging port
 * forwarding for Android and iOS devices and manages iOS device-support symbol folders. Each
 * request's command query parameter picks a handler, and each handler returns null on success or
 * an error text; handle() turns that into the status code and body. START registers a session per
 * device udid in a concurrent map, then starts forwarding and a monitor thread. HEARTBEAT
 * refreshes the session's time, and either the monitor or STOP tears the forwarding down and
 * removes the entry. Symbol commands shell out to macOS tools to check, create, copy or delete
 * folders under Xcode's iOS DeviceSupport path.
 */
package daemon;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.IosForwarderHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import utils.OSDetector;
import utils.ShellExecution;
import utils.Utils;

public class RemoteDebuggingHttpCommandsHandler implements HttpHandler {

	private static Logger _log = Logger.getLogger(RemoteDebuggingHttpCommandsHandler.class);
	/**
	 * Milliseconds a session may go without a heartbeat before its monitor thread stops it; the
	 * monitor wakes every half of this, 10000 ms.
	 */
	private static final long MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT = 20000;
	/**
	 * Shared serializer for the JSON bodies returned by CHECK_IOS_SYMBOLS.
	 */
	private static final Gson gson =  new Gson();
	/**
	 * Live sessions keyed by device udid; read and written both by HTTP request threads and by
	 * each session's monitor thread, hence the concurrent map created in the constructor.
	 */
	private Map<String, RemoteDebuggingSession> deviceRemoteDebuggingSessionsMap = null;
	/**
	 * Copied into every new session as its agent-secured flag and passed on from there to the
	 * forwarders.
	 */
	private final boolean isSecure;
	/**
	 * Location relative to a home folder; the symbol commands also use it as a substring that a
	 * destination path must contain.
	 */
	public static final String IOS_SYMBOLS_BASIC_PATH = "/Library/Developer/Xcode/iOS DeviceSupport";
	/**
	 * Default symbols root for the user running the daemon, used when a request gives no
	 * destination or directory.
	 */
	public static final String IOS_SYMBOLS_PATH = System.getProperty("user.home") + IOS_SYMBOLS_BASIC_PATH;

	/**
	 * Per-device state for one START: where the agent is reached, plus the heartbeat time and stop
	 * flag that the monitor thread polls.
	 */
	private class RemoteDebuggingSession {
		private String deviceType = null;
		private String agentHost = null;
		private int agentPort = 0;
		private String agentPath = null;
		private String deviceId = null;
		private boolean isAgentSecured;
		/**
		 * Set at construction, so a new session gets the full heartbeat window before its first
		 * HEARTBEAT arrives.
		 */
		private long lastHeartbeatTime = System.currentTimeMillis();
		/**
		 * Volatile because it is set by request threads or by the monitor itself and read by the
		 * monitor loop on its own thread.
		 */
		private volatile boolean stopHeartbeatThread = false;

		public RemoteDebuggingSession(String deviceType, String agentHost,
				int agentPort, String agentPath, String deviceId, boolean isAgentSecured) {
			this.deviceType = deviceType;
			this.agentHost = agentHost;
			this.agentPort = agentPort;
			this.agentPath = agentPath;
			this.deviceId = deviceId;
			this.isAgentSecured = isAgentSecured;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public long getLastHeartbeatTime() {
			return lastHeartbeatTime;
		}

		public void setLastHeartbeatTime(long lastHeartbeatTime) {
			this.lastHeartbeatTime = lastHeartbeatTime;
		}

		public boolean shouldStopHeartbeatThread() {
			return stopHeartbeatThread;
		}

		public void setStopHeartbeatThread(boolean stopHeartbeatThread) {
			this.stopHeartbeatThread = stopHeartbeatThread;
		}

		public String getDeviceType() {
			return deviceType;
		}

		public String getAgentHost() {
			return agentHost;
		}

		public int getAgentPort() {
			return agentPort;
		}

		public String getAgentPath() {
			return agentPath;
		}

		public boolean isAgentSecured() {
			return isAgentSecured;
		}

		@Override
		public String toString() {
			return "RemoteDebuggingSession{" +
					"deviceType='" + deviceType + '\'' +
					", agentHost='" + agentHost + '\'' +
					", agentPort=" + agentPort +
					", agentPath=" + agentPath +
					", deviceId='" + deviceId + '\'' +
					'}';
		}
	}

	/**
	 * Query values map to these in getCommandFromRequest; the names differ for two of them:
	 * check_symbols gives CHECK_IOS_SYMBOLS and upload_symbols gives COPY_IOS_SYMBOLS.
	 */
	enum Command {
		START, HEARTBEAT, STOP, TEST, UNKNOWN, CHECK_IF_DEVICE_RUNNING, CHECK_IOS_SYMBOLS, GENERATE_IOS_SYMBOLS, DELETE_IOS_SYMBOLS, COPY_IOS_SYMBOLS, GET_VERSION
	}

	public RemoteDebuggingHttpCommandsHandler(boolean isSecure) {
		_log.info("Starting RemoteDebuggingHttpCommandsHandler");
		deviceRemoteDebuggingSessionsMap = new ConcurrentHashMap<>();
		this.isSecure = isSecure;
	}

	/**
	 * Dispatches on the command, then maps the handler's string to a status: null becomes an empty
	 * 200, the TEST reply and the version text are sent as 200, and any other text is treated as
	 * an error and sent with 400. For example, STOP on an unknown udid returns a message, so the
	 * client sees 400.
	 */
	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
	    _log.info("Got HTTP request: " + httpExchange.getRequestURI());
		String response = null;
		int returnCode = HttpURLConnection.HTTP_OK;
		switch (getCommandFromRequest(httpExchange)) {
		case START:
			response = handleStartCommand(httpExchange);
			break;
		case HEARTBEAT:
			response = handleHeartbeatCommand(httpExchange);
			break;
		case STOP:
			response = handleStopCommand(httpExchange);
			break;
		case TEST:
			response = "test";
			break;
		case CHECK_IF_DEVICE_RUNNING:
			response = handleCheckIfDeviceRunningCommand(httpExchange);
			break;
		case CHECK_IOS_SYMBOLS:
			response = handleCheckIOSSymbolsCommand(httpExchange);
			break;
		case GENERATE_IOS_SYMBOLS:
			response = handleGenerateSymbolsCommand(httpExchange);
			break;
		case DELETE_IOS_SYMBOLS:
			response = handleDeleteSymbolsCommand(httpExchange);
			break;
		case COPY_IOS_SYMBOLS:
			response = handleCopyIOSSymbolsCommand(httpExchange);
			break;
		case GET_VERSION:
			response = Daemon.getVersion();
			break;
		default:
			response = "Unknown Command";
			break;
		}

		if (response == null) {
			response = "";
		} else if (response.equals("test")) {
			response = "Connection to website is now approved in your browser!";
		} else if (!response.equals(Daemon.getVersion())) {
			returnCode = 400;
		}

		// Lets a page from any origin read the reply.
		httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");

		byte[] body = response.getBytes();
		// getResponseCode is -1 until headers are sent; CHECK_IOS_SYMBOLS sends its own headers
		// and status (200, 400 or 542), so this skips a second send and keeps that status while
		// still writing the body.
		if (100 > httpExchange.getResponseCode()) {
			httpExchange.sendResponseHeaders(returnCode, body.length);
		}
		OutputStream os = httpExchange.getResponseBody();
		os.write(body);
		os.close();
	}

	/**
	 * Scans a raw query for the first name=value pair whose name matches ignoring case, and
	 * URL-decodes its value as UTF-8. Pairs without '=' or with an empty value are skipped, so a
	 * later pair of the same name can still match. Only the text between the first and second '='
	 * is kept: 'udid=a%3Db' gives 'a=b', while 'udid=a=b' gives 'a'. Returns null when the query
	 * is null or no pair matches.
	 */
	String getQueryParameterValueIgnoreCase(String query, String parameterName) {
		if (query == null) {
			return null;
		}

		String[] paramsAndValues = query.split("&");
		for (String paramAndValue : paramsAndValues) {
			String[] fragments = paramAndValue.split("=");
			// Parameter is case insensitive, Its value is case sensitive
			if (fragments[0] != null && fragments[0].equalsIgnoreCase(parameterName)) {
				if (fragments.length > 1) {
					try {
						return URLDecoder.decode(fragments[1], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						_log.error("Failed to decode: " + fragments[1], e);
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Reads the command value and compares it in lowercase, so 'command=START' and 'Command=start'
	 * both give START; an absent or unrecognised value gives UNKNOWN, which handle() answers with
	 * 'Unknown Command'.
	 */
	Command getCommandFromRequest(HttpExchange httpExchange) {
		String commandValue = getQueryParameterValueIgnoreCase(httpExchange.getRequestURI().getRawQuery(), "command");
		if (commandValue == null) {
			return Command.UNKNOWN;
		}

		switch (commandValue.toLowerCase()) {
			case "start":
				return Command.START;
			case "stop":
				return Command.STOP;
			case "heartbeat":
				return Command.HEARTBEAT;
			case "test":
				return Command.TEST;
			case "check_if_device_running":
				return Command.CHECK_IF_DEVICE_RUNNING;
			case "check_symbols":
				return Command.CHECK_IOS_SYMBOLS;
			case "generate_symbols":
				return Command.GENERATE_IOS_SYMBOLS;
			case "delete_symbols":
				return Command.DELETE_IOS_SYMBOLS;
			case "upload_symbols":
				return Command.COPY_IOS_SYMBOLS;
			case "get_version":
				return Command.GET_VERSION;
			default:
				return Command.UNKNOWN;
		}
	}

	/**
	 * True while the udid has a session entry; entries exist from a successful START until STOP or
	 * a heartbeat timeout removes them.
	 */
	boolean isRemoteDebuggingRunning(String deviceId) {
		return this.deviceRemoteDebuggingSessionsMap.containsKey(deviceId);
	}

	/**
	 * Validates type, host, port and udid, then builds a session and starts it; returns null on
	 * success or the error text. An empty agentPath is normalised to null before it reaches the
	 * forwarder, and iOS is accepted only on macOS.
	 */
	String handleStartCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getRawQuery();
		String response;
		String deviceType = getQueryParameterValueIgnoreCase(query, "type");
		String agentHost = getQueryParameterValueIgnoreCase(query, "host");
		String agentPort = getQueryParameterValueIgnoreCase(query, "port");
		String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
		String agentPath = getQueryParameterValueIgnoreCase(query, "agentPath");
		if (null != agentPath && agentPath.isEmpty()) {
			agentPath = null;
		}
		if (deviceType == null || agentHost == null || agentPort == null || deviceId == null) {
			response = "Missing parameter in START command";
			_log.error(response);
			return response;
		}

		if (!deviceType.equalsIgnoreCase("android") && !deviceType.equalsIgnoreCase("ios")) {
			response = "Unsupported device type in START command";
			_log.error(response);
			return response;
		}

		if (deviceType.equalsIgnoreCase("ios") && !OSDetector.isOsx()) {
			response = "iOS remote debugging is only supported on Mac machine";
			_log.error(response);
			return response;
		}

		// A non-numeric port such as 'abc' ends here with the invalid-port message.
		int port = 0;
		try {
			port = Integer.parseInt(agentPort);
		} catch (NumberFormatException e) {
			response = "Invalid port parameter in START command";
			_log.error(response);
			return response;
		}

		// Only Android refuses a second START for a running udid; an iOS START goes on and
		// replaces the existing session below.
		if (!deviceType.equalsIgnoreCase("ios")) {
			if (isRemoteDebuggingRunning(deviceId)) {
				response = "START command is invalid as remote debugging is already running";
				_log.error(response);
				return response;
			}
		}

		RemoteDebuggingSession session = new RemoteDebuggingSession(deviceType, agentHost, port, agentPath, deviceId, isSecure);
		// Forwarding starts first, so if it throws, no monitor thread runs and no map entry is
		// added; the exception message becomes the response.
		try {
			startForwarding(session);
			startHeartbeatMonitoringThread(session);
			// A restarted iOS session replaces the old one, whose monitor would otherwise stop it.
			RemoteDebuggingSession replaced = deviceRemoteDebuggingSessionsMap.put(deviceId, session);
			if (replaced != null) {
				stopHeartbeatMonitoringThread(replaced);
			}
			_log.info("START command for device " + session.getDeviceId());
		} catch (Exception e) {
			_log.error("Error starting forwarding for rdb session " + session, e);
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Sets the session's heartbeat time to now, which restarts the monitor's 20000 ms window; a
	 * udid with no session gives an error text and therefore a 400.
	 */
	String handleHeartbeatCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getRawQuery();
		String response;

		String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
		if (deviceId == null) {
			response = "Missing deviceId parameter in HEARTBEAT command";
			_log.error(response);
			return response;
		}

		RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "Invalid HEARTBEAT command: Remote debugging session has not started yet for device " + deviceId;
			_log.error(response);
			return response;
		}

		session.setLastHeartbeatTime(System.currentTimeMillis());
		return null;
	}

	/**
	 * Tears a session down in the same order the monitor uses on timeout: stop forwarding, raise
	 * the monitor's stop flag, then drop the map entry. If stopForwarding throws, the later steps
	 * are skipped, so the session stays registered and its monitor keeps running.
	 */
	String handleStopCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getRawQuery();
		String response;

		String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
		if (deviceId == null) {
			response = "Missing deviceId parameter in STOP command";
			_log.error(response);
			return response;
		}

		RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "Invalid STOP command: No remote debugging session running for device " + deviceId;
			_log.error(response);
			return response;
		}

		try {
			stopForwarding(session);
			stopHeartbeatMonitoringThread(session);
			deviceRemoteDebuggingSessionsMap.remove(deviceId);
			_log.info("STOP command for device " + session.getDeviceId());
		} catch (Exception e) {
			_log.error("Error starting forwarding for rdb session " + session, e);
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Returns null, and so an empty 200, when the udid has a session, and a message, which
	 * handle() sends as 400, when it has none; clients read the answer from the status.
	 */
	String handleCheckIfDeviceRunningCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getRawQuery();
		String response;

		String deviceId = getQueryParameterValueIgnoreCase(query, "udid");
		if (deviceId == null) {
			response = "Missing deviceId parameter in CHECK_IF_DEVICE_RUNNING command";
			_log.error(response);
			return response;
		}

		_log.info("CHECK_IF_DEVICE_RUNNING command for device " + deviceId);
		RemoteDebuggingSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device " + deviceId;
			_log.info(response);
			return response;
		}
		return null;
	}

	/**
	 * Runs stat on /dev/console, which prints the owner's uid and user name, and cut keeps the
	 * second field, the console owner's user name.
	 */
	@VisibleForTesting
	String getCurrentConsoleOwner() throws IOException {
		String consoleOwnerCmd = "stat -f '%u %Su' /dev/console | cut -d\" \" -f2";
		return ShellExecution.runMacCommand(consoleOwnerCmd).trim();
	}

	/**
	 * Parses the output of last: it keeps lines still marked 'logged in' and takes the first
	 * space-separated field as the user name. Names are trimmed, deduplicated and blanks dropped;
	 * the comparator moves the console owner to the front and treats all other pairs as equal.
	 */
	@VisibleForTesting
	Stream<String> getLoggedInUsers() throws IOException {
		String consoleOwner = getCurrentConsoleOwner();
		String loggedUsersCommand = "last | grep \"logged in\" | cut -f 1 -d \" \"";
		String loggedInUsers = ShellExecution.runMacCommand(loggedUsersCommand);
		return Arrays.stream(loggedInUsers.split(System.lineSeparator()))
					.map(String::trim)
					.distinct()
					.filter(un -> !un.isEmpty())
					.sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
	}

	/**
	 * Applies another distinct and the same console-owner-first sort to getLoggedInUsers; the
	 * all-users symbols check relies on this order to put the owner's folder first.
	 */
	@VisibleForTesting
	Stream<String> getLoggedInUsersOrdered() throws IOException {
		String consoleOwner = getCurrentConsoleOwner();
		return getLoggedInUsers()
					.distinct()
					.sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
	}

	/**
	 * Looks the user up with dscacheutil, keeps the 'dir:' line and the text after its colon;
	 * trimming removes the leading space, so 'dir: /Users/someone' gives '/Users/someone'.
	 */
	@VisibleForTesting
	String getUserHomeFolder(String userName) throws IOException {
		String userHomeFolderCmd = "dscacheutil -q user -a name " + userName + " | grep ^dir | cut -d\":\" -f2";
		String path = ShellExecution.runMacCommand(userHomeFolderCmd);
		return path.trim();
	}

	/**
	 * An IOException from listing users propagates to the caller, while a failed home lookup only
	 * drops that user; users whose home is not an existing directory are skipped too.
	 */
	private List<PathExistsResult> checkSymbolsForVersionExistsForAllUsers(String version) throws IOException {

		// Get a unique set of user home folders, with the console owner first
		return getLoggedInUsersOrdered()
				.map(n -> {
					try {
						return getUserHomeFolder(n);
					} catch (IOException e) {
						_log.warn("Cannot get user home folder for " + n, e);
						// The null is removed by the nonNull filter that follows.
						return null;
					}
				})
				.filter(Objects::nonNull)
				.filter(p -> new File(p).isDirectory())

			// For each of these home folders, check for the symbols path
				.map(userHomePath -> Paths.get(
						userHomePath,
						IOS_SYMBOLS_BASIC_PATH
				).toAbsolutePath())
				.map(path -> new PathExistsResult(path.toFile().toString(),
												  Paths.get(path.toString(), version, ".finalized").toFile().exists()))
				.collect(Collectors.toList());
	}

    /**
     * Answers with JSON: one result for an explicit path, or a list covering each logged-in user's
     * symbols folder. Symbols for a version count as present only when
     * '<path>/<version>/.finalized' exists; path '/x' with version '16.0' tests
     * '/x/16.0/.finalized'. Unlike the other handlers, this one sends its own status and CORS
     * headers before returning, so handle() only writes the body.
     */
    String handleCheckIOSSymbolsCommand(HttpExchange httpExchange) throws IOException {
        String response;
        String query = httpExchange.getRequestURI().getRawQuery();
        String path = getQueryParameterValueIgnoreCase(query, "path");
        String version = getQueryParameterValueIgnoreCase(query, "version");

        if (version == null) {
            response = "Missing parameter in CHECK_IOS_SYMBOLS command";
            _log.error(response);
            // The status is sent here, so handle() finds it already set and does not send its own.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, response.length());
            return response;
        }

        if (path != null && !(path.trim().isEmpty())) {
            _log.info("CHECK_IOS_SYMBOLS command at path:" + path + " version: " + version);
			response = gson.toJson(new PathExistsResult(path, Paths.get(path, version, ".finalized").toFile().exists()));
        } else {
        	try {
				_log.info("CHECK_IOS_SYMBOLS command in all users folders. iOS version: " + version);
				response = gson.toJson(checkSymbolsForVersionExistsForAllUsers(version));
			} catch (IOException e) {
				String homeDirectoryError = "CHECK_IOS_SYMBOLS command - unable to find user home directory";
				// Distinct status code so a missing home directory is told apart from a broken command
				int HOME_DIRECTORY_NOT_FOUND = 542;
				_log.error(homeDirectoryError);
				httpExchange.sendResponseHeaders(HOME_DIRECTORY_NOT_FOUND, homeDirectoryError.length());
				return homeDirectoryError;
        	}
		}
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        // The length matches the byte array handle() writes, since both use getBytes() with the
        // default charset.
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, response.getBytes().length);
        return response;
    }

	/**
	 * Builds a device-support folder '<dest>/<version>' from a bundled template: unzip into a temp
	 * directory, set the Info.plist Version to the Xcode version, copy to the destination and open
	 * its permissions. A folder that already has '.finalized' is left alone; one without it is
	 * treated as partial and deleted first.
	 */
	String handleGenerateSymbolsCommand(HttpExchange httpExchange) {
		String response;
		String query = httpExchange.getRequestURI().getRawQuery();
		String dir = getQueryParameterValueIgnoreCase(query, "dest");
		String version = getQueryParameterValueIgnoreCase(query, "version");
		String xcodeVersion = getQueryParameterValueIgnoreCase(query, "xcodeVersion");
		if (version == null) {
			response = "Missing deviceId parameter in GENERATE_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}

		// With no xcodeVersion given, the installed Xcode's version number is taken from the
		// 'Xcode x.y' line of xcodebuild -version.
		if (xcodeVersion == null || xcodeVersion.trim().isEmpty()) {
			//Get xcode version
			try{
				xcodeVersion = ShellExecution.runMacCommand("xcodebuild -version | grep ^Xcode | cut -d' ' -f2").trim();
				_log.info("Using Xcode version " + xcodeVersion);
			} catch (IOException e) {
				response = "GENERATE_IOS_SYMBOLS: can't find Xcode installation. Request rejected.";
				_log.error(response);
				return response;
			}
		}

		if ( dir == null || dir.trim().isEmpty()) {
			dir = IOS_SYMBOLS_PATH;
		}
		// The version is joined onto dest and then checked: with the default root and version
		// '16.0' the target lies inside the root and passes, while '..' or '.' fails.
		File directory = new File(dir, version);
		if (!isWithinSymbolsPath(new File(dir), directory)) {
			response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + new Exception("Destination path is not valid: " + dir);
			_log.error(response);
			return response;
		}
		boolean exist = directory.exists();
		if (exist) {
			boolean finalized = new File(directory, ".finalized").exists();
			if (finalized) {
				response = "GENERATE_IOS_SYMBOLS: symbols already exist at path:" + dir + " - didn't generate symbols";
				return response;
			} else {
				try {
					FileUtils.deleteDirectory(directory);
				} catch (IOException e) {
					_log.debug("GENERATE_IOS_SYMBOLS: un-finalised dir exists, failed to delete it", e);
					response = "GENERATE_IOS_SYMBOLS: partially downloaded symbols already exist at path:" + dir + " and cannot be deleted - didn't generate symbols";
					return response;
				}
			}
		}

		File temp = null;
		try {
			temp = Files.createTempDirectory("seetest-remote-debugging-daemon").toFile();

			File folder = new File(temp, "ios-symbols-template");
			Utils.unzipArchive(new File("./bin/native/ios-symbols-template.zip"), folder);
			// Renaming appends the version to the folder path, so 'ios-symbols-template' with
			// '16.0' becomes 'ios-symbols-template16.0' in the same temp directory; the next line
			// points folder at that new name.
			folder.renameTo(new File(folder.getAbsoluteFile() + version));
			folder = new File(folder.getAbsoluteFile() + version);

			changeVersionAtInfoPlist(folder, xcodeVersion);
			FileUtils.copyDirectory(folder, directory);

			// Escape single quotes so the path stays one quoted shell argument
			ShellExecution.runMacCommandThrows("chmod -R 777 '" + directory.getAbsolutePath().replace("'", "'\\''") + "'");
			_log.info("GENERATE_IOS_SYMBOLS command at path:" + dir + " version: " + version);
		} catch (Exception e) {
			response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + e;
			_log.error(response);
			return response;
		} finally {
			// Removes the temp directory on success and failure alike; deleteQuietly accepts a
			// null temp when creating it failed.
			FileUtils.deleteQuietly(temp);
		}
		return null;
	}

	/**
	 * Accepts target only when, once both are made absolute and normalised, it lies strictly below
	 * base and its path contains the DeviceSupport segment. With base
	 * '/Users/someone/Library/Developer/Xcode/iOS DeviceSupport', version '16.0' gives true;
	 * '../..' normalises to '/Users/someone/Library/Developer' and gives false; '.' equals base
	 * and gives false. Malformed paths also give false.
	 */
	private static boolean isWithinSymbolsPath(File base, File target) {
		try {
			Path basePath = base.toPath().toAbsolutePath().normalize();
			Path targetPath = target.toPath().toAbsolutePath().normalize();
			return targetPath.toString().contains(IOS_SYMBOLS_BASIC_PATH)
					&& targetPath.startsWith(basePath)
					&& !targetPath.equals(basePath);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Rewrites the Version key of the template's Info.plist in place as XML. A missing file or any
	 * parse or save failure becomes a RuntimeException, which the generate handler catches and
	 * reports.
	 */
	private void changeVersionAtInfoPlist(File folder, String version) {
		File infoPlist = new File(folder, "Info.plist");
		if (!infoPlist.exists()) {
			throw new RuntimeException("Failed to identify Info.plist");
		}
		NSDictionary rootDict = null;
		try {
			rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
			rootDict.put("Version", version);
			PropertyListParser.saveAsXML(rootDict, infoPlist);
		} catch (Exception e) {
			throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
		}
	}


	/**
	 * Copies a source directory tree into dest, merging with existing content. An empty dest means
	 * the current user's symbols root; any other dest must contain the DeviceSupport segment once
	 * normalised. A src that is not a directory fails with an error text.
	 */
	String handleCopyIOSSymbolsCommand(HttpExchange httpExchange) {
		String response;
		String query = httpExchange.getRequestURI().getRawQuery();
		String src = getQueryParameterValueIgnoreCase(query, "src");
		String dest = getQueryParameterValueIgnoreCase(query, "dest");
		if (src == null) {
			response = "Missing parameter in COPY_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}

		try {
			if (!new File(src).isDirectory()) {
				throw new Exception("Source path is not directory: " + src);
			}
			if (dest == null || dest.trim().isEmpty()) {
				dest = IOS_SYMBOLS_PATH;
			} else if (!Paths.get(dest).toAbsolutePath().normalize().toString().contains(IOS_SYMBOLS_BASIC_PATH)) {
				throw new Exception("Destination path is not valid: " + dest);
			}
			FileUtils.copyDirectory(new File(src), new File(dest));
			_log.info("COPY_IOS_SYMBOLS command from:" + src + " to: " + dest);
		} catch (Exception e) {
			response = "COPY_IOS_SYMBOLS : Failed to copy from: " + src + " to: " + dest + " with exception: " + e;
			_log.error(response);
			return response;
		}
		return null;
	}


	/**
	 * Deletes '<dir>/<version>', with dir defaulting to the user's symbols root. The target must
	 * be an existing directory and pass isWithinSymbolsPath, so the root itself or anything
	 * outside it is refused. Failures return an error text naming the target.
	 */
	String handleDeleteSymbolsCommand(HttpExchange httpExchange) {
		String response;
		String query = httpExchange.getRequestURI().getRawQuery();
		String dir = getQueryParameterValueIgnoreCase(query, "dir");
		String version = getQueryParameterValueIgnoreCase(query, "version");
		if (version == null) {
			response = "Missing parameter in DELETE_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}
		File f = null;
		try {
			if ( dir == null || dir.trim().isEmpty()) {
				dir = IOS_SYMBOLS_PATH;
			}
			f = new File(dir, version);
			if (!f.isDirectory() || !isWithinSymbolsPath(new File(dir), f)) {
				throw new Exception("delete path is not valid: " + f.getPath());
			}
			FileUtils.deleteDirectory(f);
			_log.info("DELETE_IOS_SYMBOLS at path:" + f);
		} catch (Exception e) {
			response = "DELETE_IOS_SYMBOLS : Failed to delete: " + f + " with exception: " + e;
			_log.error(response);
			return response;
		}
		return null;
	}

	/**
	 * Starts one monitor thread per session. It sleeps 10000 ms between checks and ends when the
	 * stop flag is raised. It also ends after finding more than 20000 ms since the last heartbeat,
	 * and then stops forwarding and removes the entry itself. A session whose heartbeats stop is
	 * therefore removed between roughly 20 and 30 s after the last one.
	 */
	private void startHeartbeatMonitoringThread(final RemoteDebuggingSession session) {
		session.setStopHeartbeatThread(false);
		Thread heartbeatMonitoringThread = new Thread("Remote Debugging Heartbeat Monitoring Thread for device " + session.getDeviceId()) {
			@Override
			public void run() {
				while (!session.shouldStopHeartbeatThread()) {
					try {
						// Interruption is ignored and the loop goes on to check the flag, so
						// stopping relies on the flag rather than on interrupts.
						Thread.sleep(MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT / 2);
					} catch (InterruptedException e) {
					}

					// Checking again if we should stop the thread (to make sure this thread wasn't awaken due to explicit stop thread request)
					if (session.shouldStopHeartbeatThread()) {
						return;
					}

					if (System.currentTimeMillis() - session.getLastHeartbeatTime() > MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT) {
						_log.info("Stopping remote debugging session as no heartbeat received for device " + session.getDeviceId());
						stopForwarding(session);
						stopHeartbeatMonitoringThread(session);  // Setting the stop thread flag
						deviceRemoteDebuggingSessionsMap.remove(session.getDeviceId());
						return;
					}
				}
			};
		};
		heartbeatMonitoringThread.start();
	}

	/**
	 * Only raises the flag; the thread notices it after its current sleep, up to 10000 ms later,
	 * and exits without touching forwarding or the map.
	 */
	private void stopHeartbeatMonitoringThread(RemoteDebuggingSession session) {
		session.setStopHeartbeatThread(true);
	}

	/**
	 * iOS sessions go to the iOS forwarder, and every other type, which after START's checks means
	 * Android, goes to the ADB forwarder; each receives the udid, agent address, path and secured
	 * flag.
	 */
	private void startForwarding(RemoteDebuggingSession session) {
		if (session.getDeviceType().equalsIgnoreCase("ios")) {
			IosForwarderHandler.getInstance().start(session.getDeviceId(), session.getAgentHost(), session.getAgentPort(), session.getAgentPath(), session.isAgentSecured());
		} else {
			ADBForwarderHandler.getInstance().start(session.getDeviceId(), session.getAgentHost(), session.getAgentPort(), session.getAgentPath(), session.isAgentSecured());
		}
	}

	/**
	 * For Android, the whole ADB forwarder is stopped when its state reports exactly one device;
	 * otherwise only this udid is removed. Any other type removes the udid from the iOS forwarder.
	 */
	private void stopForwarding(RemoteDebuggingSession session) {
		if (session.getDeviceType().equalsIgnoreCase("android")) {
			if (ADBForwarderHandler.getInstance().mState.getDevicesCount() == 1) {
				ADBForwarderHandler.getInstance().stop();
			} else {
				ADBForwarderHandler.getInstance().removeDevice(session.getDeviceId());
			}
		} else {
			IosForwarderHandler.getInstance().removeDevice(session.getDeviceId());
		}
	}
}

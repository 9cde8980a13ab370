/*
 * Takes over the macOS usbmuxd Unix socket by moving /var/run/usbmuxd to a replacement path and
 * binding its own AFUNIX server socket at the original path, then hands each accepted client to
 * RIDClientSession. Device assignments are held in RIDDeviceStore: the local host is assigned in
 * init and remote hosts per UDID in start. The store reports state changes back here; each change
 * is written as a plist to every listen channel, and a detach closes that device's sessions. After
 * getInstance, init schedules a binding task that retries every 2 seconds until BOUND is set. A
 * shutdown hook and a marker file put the original socket back, and a replacement left over at
 * startup triggers recovery, which may kill a java process found through lsof.
 */
package daemon.ios.forwarder;

import com.dd.plist.NSDictionary;

import daemon.ForwarderHandler;
import daemon.ios.device.RIDAbstractAssignment;
import daemon.ios.device.RIDAssignmentByHost;
import daemon.ios.device.RIDAssignmentByUDID;
import daemon.ios.device.RIDDevice;
import daemon.ios.device.RIDDeviceStateListener;
import daemon.ios.device.RIDDeviceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

import utils.NamedThreadFactory;
import utils.OSDetector;

public class IosForwarderHandler implements ForwarderHandler, RIDDeviceStateListener {
	
	private static final Logger _log = Logger.getLogger(IosForwarderHandler.class);
	/**
	 * Path the real usbmuxd socket is moved to while this process owns /var/run/usbmuxd; finding
	 * it at startup means an earlier takeover was never undone.
	 */
	public static final String USBMUXD_REPLACEMENT = "/var/run/usbmuxd_experi";
	/**
	 * Marker created after a successful takeover and deleted on shutdown or rollback; if it is
	 * present during recovery, the socket at the original path is deleted without looking up its
	 * owner.
	 */
	private static final String RECOVER_USBMUXD = "/var/run/.usbmuxd_replaced";
	private static final String JAVA_PROCESS_NAME = "java";
	
	/**
	 * Host assigned to the store in init; stays null if the literal fails to parse in the static
	 * block.
	 */
	final static URI LOCAL_URI;
	public final static int IOS_DEBUG_PORT = 27015;

	/**
	 * Calls the suppliers only when trace logging is on, so costly messages are never built
	 * otherwise; a null supplier logs null in its place.
	 */
	public static void traceLog(Logger l, Supplier<Object> o, Supplier<Throwable> t) {
		if (l.isTraceEnabled()) {
			l.trace(o != null ? o.get() : null, t != null ? t.get() : null);
		}
	}

	/**
	 * Static, so it is shared by every instance: the binding task sets it and AcceptingThread
	 * accepts on it.
	 */
	private static AFUNIXServerSocket serverSocket;
	private static Thread acceptThread;
	
	static {
		URI uri = null;
		try {
			uri = new URI("http://127.0.0.1/var/run/usbmuxd");
		} catch (URISyntaxException e) {
			_log.error(e);
		}
		LOCAL_URI = uri;
		// The three File constants are blank finals, so this block must assign them.
		usbmuxdFile = new File("/var/run/usbmuxd");
		usbmuxdReplacementFile = new File(USBMUXD_REPLACEMENT);
		usbmuxdNeedsRecovery = new File(RECOVER_USBMUXD);
	}
	
	/**
	 * Runs the binding loop from init and any task passed to execute, on five threads named with
	 * the ios-rid- prefix.
	 */
	private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(5, new NamedThreadFactory("ios-rid-"));
	/**
	 * The binding task skips its work while this is true, and AcceptingThread waits on this
	 * object's monitor until it is true; every change is made and notified under that monitor.
	 */
	private static final AtomicBoolean BOUND = new AtomicBoolean(false);

	/**
	 * Volatile, so the double-checked locking in getInstance never publishes a partly built
	 * instance.
	 */
	private static volatile IosForwarderHandler mInstance = null;
	
	private final RIDDeviceStore deviceStore = new RIDDeviceStore(this);
	/**
	 * Guarded by this object's monitor; sessions are added by registerDeviceSession and closed all
	 * at once when their device detaches.
	 */
	private final Map<RIDDevice, Set<RIDClientSession>> sessions = new HashMap<>();
	private final ExecutorService executor;
	
	/**
	 * Read and changed only inside synchronized methods of this object.
	 */
	private final List<RIDListenChannel> deviceListeners = new LinkedList<>();
	
	private static final File usbmuxdFile; // would need to implement different file on windows
	private static final File usbmuxdReplacementFile;
	private static final File usbmuxdNeedsRecovery; // new empty file to check if we must do clean up on app crash

	/**
	 * Registered only after the socket has been moved, so on exit it moves the real socket back.
	 */
	private final Thread hook = new Thread(this::performOnShutDown);

	private void performOnShutDown() {
		// The marker is deleted even if this rename fails.
		if (!usbmuxdReplacementFile.renameTo(usbmuxdFile)) {
			_log.warn("Could not rename usbmuxd_experi");
		}
		deleteRecoveryNeededFile();
	}

	private void addRecoveryNeededFile() {
		// An existing marker is left as it is and only logged.
		if (usbmuxdNeedsRecovery.exists()) {
			_log.warn("Could not create recovery file - already exists");
			return;
		}
		try {
			if (!usbmuxdNeedsRecovery.createNewFile()) {
				_log.warn("Could not create recovery file");
			}
		} catch (IOException e) {
			_log.error("Failed to create recovery needed file", e);
		}
	}

	private void deleteRecoveryNeededFile() {
		try {
			// Files.delete throws when the marker is missing; that case is only logged.
			Files.delete(usbmuxdNeedsRecovery.toPath());
		} catch (IOException e) {
			_log.error("Failed to delete recovery needed file", e);
		}
	}

	private IosForwarderHandler() {
		executor = Executors.newCachedThreadPool();
	}
	
	/**
	 * @return the singleton instance
	 */
	public static IosForwarderHandler getInstance() {
		if (mInstance == null) {
			synchronized (IosForwarderHandler.class) {
				if (mInstance == null) {
					mInstance = new IosForwarderHandler();
				} 
			}
		}
		return mInstance;
	}

	/**
	 * We should check if usbmuxd_experi exists, meaning that another instance of this service is running
	 * in this case that instance should be shut down, otherwise usbmuxd be in invalid state
	 */
	private void verifyUSBMuxdStateOnStart() throws IOException {
		// If recovery fails, only a warning is logged; the binding task will then find the
		// replacement on every run and return without binding.
		if (usbmuxdReplacementFile.exists()) { 
			_log.warn("Another service is already bound to " + usbmuxdReplacementFile.getAbsolutePath());
			if(recoverUSBMuxd()) {
				return;
			} else {
				_log.warn("Failed to recover usbmuxd on start");
			}
		}
	}
	
	public void init() throws Exception {
		// On other systems nothing is assigned or scheduled.
		if (!OSDetector.isOsx()) {
			return;
		}

		deviceStore.assign(new RIDAssignmentByHost(LOCAL_URI));

		verifyUSBMuxdStateOnStart();

		// Starts at once and reruns 2 seconds after each run ends; every exception is caught
		// inside, because one escaping would cancel all later runs.
		EXECUTOR_SERVICE.scheduleWithFixedDelay(() -> {
			try {
				if (BOUND.get()) {
					return;
				}
				// not bound yet, removing hook so it is not registered twice
				Runtime.getRuntime().removeShutdownHook(hook);
				if (usbmuxdReplacementFile.exists()) {
					_log.warn("Another service is already bound to "
								  + usbmuxdReplacementFile.getAbsolutePath());
					return;
				}
				// Counts as moved only if renameTo succeeds and the target then exists; otherwise
				// this run gives up and the next one retries.
				if (usbmuxdFile.renameTo(usbmuxdReplacementFile) && usbmuxdReplacementFile.exists()) {
					Runtime.getRuntime().addShutdownHook(hook);
					addRecoveryNeededFile();
					try {
						serverSocket = AFUNIXServerSocket.newInstance();
					} catch (UnsatisfiedLinkError ule) {
						_log.fatal("Got unsatisfied link error for AFUNIXLibrary," +
								           " make sure bin folder is available in vmOptions", ule);
						throw ule;
					}
					// The original path is free after the rename, so clients connecting to usbmuxd
					// now reach this socket; the backlog is Integer.MAX_VALUE.
					serverSocket.bind(new AFUNIXSocketAddress(usbmuxdFile), Integer.MAX_VALUE);
					_log.info("usbmuxd bound successfully.");
				} else {
					_log.warn("Could not move " + usbmuxdFile.getAbsolutePath() + " to "
							+ usbmuxdReplacementFile.getAbsolutePath());
					return;
				}
				
				// Setting and notifying under the monitor keeps AcceptingThread from missing the
				// wake-up between its check of BOUND and its wait.
				synchronized (BOUND) {
					BOUND.set(true);
					BOUND.notifyAll();
				}
				
				// Later runs return early while BOUND stays true, so a thread is started only
				// after a successful binding.
				acceptThread = new AcceptingThread();
				acceptThread.start();
			} catch (Exception | LinkageError ex) {
				try {
					// serverSocket can be null or never bound here; any failure to close it is
					// only logged.
					serverSocket.close();
				} catch (Exception e) {
					_log.warn("Could not close unbound serverSocket");
				}
				if (acceptThread != null) {
					acceptThread.interrupt();
				}
				if (!usbmuxdReplacementFile.renameTo(usbmuxdFile)) {
					_log.warn("Could not mv " + usbmuxdReplacementFile + " " + usbmuxdFile);
				}
				deleteRecoveryNeededFile();
				synchronized (BOUND) {
					BOUND.set(false);
					BOUND.notifyAll();
				}
				_log.warn("usbmuxd binding failed", ex);
			}
		}, 0, 2, TimeUnit.SECONDS);

	}

	/**
	 * This method is used to recover usbmuxd, in case:
	 * - previous run failed on shutdown
	 * - some platform service is already in use with this name
	 * @return true on successful recovery false otherwise
	 */
	private boolean recoverUSBMuxd() throws IOException {
		// Example: if the replacement exists and the original path does not, the file is just
		// renamed back. If both exist, the original path is deleted and replaced only when the
		// marker exists or a java process owning one of the two socket paths was killed; the
		// /private check runs only if the first check returned false.
		if (!usbmuxdReplacementFile.exists()) {
			throw new IllegalStateException(String.format("Don't attempt recovery if the file: %s is not present", usbmuxdReplacementFile.getName()));
		}

		if (!usbmuxdFile.exists()) {
			_log.debug("usbmuxd does not exist, just rename usbmuxd_experi");
			return renameUSBMuxd(USBMUXD_REPLACEMENT, "/var/run/usbmuxd");
		} else if (usbmuxdNeedsRecovery.exists() || killPreviousSocketOwner("") || killPreviousSocketOwner("/private")) {
			return deleteAndReplaceOriginalUSBMuxd();
		} else {
			return false;
		}
	}

	private boolean killPreviousSocketOwner(String dirPrefix) throws IOException {
		// dirPrefix is either "" or "/private", so both paths to the socket are checked
		String usbMuxd = dirPrefix + "/var/run/usbmuxd";
		ProcessInfo owner = whoOpenedUnixSocket(usbMuxd);
		if (owner == null) {
			return false;
		} else {
			_log.debug(String.format("File: %s owner is: %s", usbMuxd, owner));
			// Only an owner whose lsof COMMAND is java, in any case, is killed; any other owner
			// leaves the socket in place and gives false.
			if (owner.getCommand().equalsIgnoreCase(JAVA_PROCESS_NAME)) {
				killProcess(owner.getPid());
				return true;
			} else {
				return false;
			}
		}
	}

	private boolean deleteAndReplaceOriginalUSBMuxd() throws IOException {
		String usbMuxd = "/var/run/usbmuxd";
		// Throws IOException if the path is already gone, and the exception reaches init.
		Files.delete(Paths.get(usbMuxd));
		return renameUSBMuxd(USBMUXD_REPLACEMENT, "/var/run/usbmuxd");
	}

	/**
	 * Moves originalFile to destination; succeeds only if renameTo returns true and the source no
	 * longer exists.
	 */
	private boolean renameUSBMuxd(String originalFile, String destination) {
		File localUsbmuxdFile = new File(destination);
		File localUsbmuxdExperiFile = new File(originalFile);
		if (!localUsbmuxdExperiFile.renameTo(localUsbmuxdFile)) {
			_log.error(String.format("Failed to rename file: %s", localUsbmuxdExperiFile.getAbsolutePath()));
			return false;
		} else if (localUsbmuxdExperiFile.exists()) {
			_log.error(String.format("Failed to rename %s as replacement file still exists", localUsbmuxdExperiFile.getAbsolutePath()));
			return false;
		} else {
			return true;
		}
	}

	private ProcessInfo whoOpenedUnixSocket(String file) throws IOException {
		// Stderr is inherited while stdout is piped for reading. Reading stops at end of output or
		// at the first empty line, and the first line containing the path wins, so the header line
		// is skipped.
		ProcessBuilder builder = new ProcessBuilder("lsof", file);
		builder.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
		Process process = builder.start();

		try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
			 BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
			String currLine;
			while ((currLine = bufferedReader.readLine()) != null && currLine.length() != 0) {
				if (currLine.contains(file)) {
					return new ProcessInfo(currLine);
				}
			}
		}

		return null;
	}

	private void killProcess(String pid) throws IOException {
		// Waits at most 5 seconds and never checks the exit status, so the caller treats the kill
		// as done either way.
		ProcessBuilder builder = new ProcessBuilder("kill", "-9", pid);
		builder.inheritIO().redirectOutput(ProcessBuilder.Redirect.PIPE);
		Process process = builder.start();
		try {
			process.waitFor(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Example of lsof output:
	 * COMMAND     PID USER   FD   TYPE     DEVICE    SIZE/OFF NODE NAME
	 * java     12620   user  555u  unix 0x2f1b4d700      0t0  ->0x2f1b66e10
	 */
	class ProcessInfo {
		private String command;
		private String pid;
		private String user;
		private String fd;

		public String getCommand () {
			return command;
		}

		public String getPid () {
			return pid;
		}

		public String getUser () {
			return user;
		}

		public String getFd () {
			return fd;
		}

		ProcessInfo (String line) {
			// Splits on runs of whitespace; for the sample line this gives command java, pid
			// 12620, user user and fd 555u. A line with fewer than four fields throws
			// ArrayIndexOutOfBoundsException.
			String[] fileParams = line.split("\\s+");
			command = fileParams[0];
			pid = fileParams[1];
			user = fileParams[2];
			fd = fileParams[3];
		}

		@Override public String toString () {
			return "Command: " + command + " pid: " + pid + " user: " + user + " fd: " + fd;
		}
	}

	@Override
	public void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
		try {
			URI addr = new URI(remoteAddress);
		if (addr.getScheme() != null) {
			switch (addr.getScheme().toLowerCase()) {
			case "https": 
				remoteAddress = addr.getHost();
				isSecured = true;
				break;
			case "http":
			default:
				remoteAddress = addr.getHost();
				isSecured = false;
				break;
			}	
		} 
	
		if (remotePort == 443) {
			isSecured = true;
		}
		
		if (remotePath != null && !remotePath.startsWith("/")) {
			remotePath = "/" + remotePath;
		}
		
		URI hostURI = new URIBuilder()
				.setHost(remoteAddress)
				.setScheme(isSecured ? "https" : "http")
				.setPort(remotePort).setPath(remotePath)
				.build();
		
			deviceStore.assign(new RIDAssignmentByUDID(udid, hostURI));

			_log.info("iOS forwarding started for udid " + udid + " on agent " + remoteAddress + ":" + remotePort);
			
		} catch (Exception e) {
			String msg = String.format("Failed to add device=%s to remote debug", udid);
			_log.error(msg, e);
			throw new RuntimeException(msg);
		}
	}

	@Override
	public void stop() {
	}

	public void removeDevice(String deviceId) {
		// Unassigns every assignment the store holds for this UDID; an unknown UDID changes
		// nothing.
		deviceStore.findAssignmentsForUDID(deviceId).stream()
				.map(RIDAbstractAssignment::getAssignmentID).forEach(deviceStore::unAssign);
	}

	public static void main(String[] args) throws IOException {

	}


	/**
	 * If the write fails, the session is closed, and the public overload then drops the listener
	 * by its Closed type. On Detached, every session of the device is closed and removed, and a
	 * failure on one session is logged without stopping the others.
	 */
	private void deviceStateChanged(RIDDevice dev, RIDDeviceState newState, RIDListenChannel listener) {
		NSDictionary plist = devicePlist(dev, newState);
		try {
			listener.getSession().writePlist(listener.getSession().getClientWriter(),
					plist, listener.incrementAndGetTag());
		} catch (IOException e) {
			if (_log.isTraceEnabled()) {
				_log.trace("Could not notify listen channel, removing it", e);
			} else {
				_log.warn("Could not notify listen channel, removing it: " + e.getMessage());
			}
			// the listener is dropped once its session is closed
			listener.getSession().close();
		}

		if (newState == RIDDeviceState.Detached) {
			synchronized (this) {
				if (sessions.containsKey(dev)) {
					sessions.remove(dev).forEach(session -> {
						try {
							session.close();
						} catch (Exception e1) {
							if (_log.isTraceEnabled()) {
								_log.trace("Could not end session.", e1);
							} else {
								_log.warn("Could not end session: " + e1.getMessage());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Properties appear only for Attached; the DeviceID put after putAll overrides any DeviceID
	 * among the device's own properties.
	 */
	private NSDictionary devicePlist(RIDDevice dev, RIDDeviceState state) {
		NSDictionary plist = new NSDictionary();

		plist.put("DeviceID", dev.getVirtualId());
		plist.put("MessageType", state.name());

		if (state == RIDDeviceState.Attached) {
			NSDictionary props = new NSDictionary();
			props.putAll(dev.getProperties());
			props.put("DeviceID", dev.getVirtualId());

			plist.put("Properties", props);
		}

		return plist;
	}

	@Override
	public synchronized void deviceStateChanged(RIDDevice device, RIDDeviceState newState) {
		for ( int i = 0; i < deviceListeners.size(); i++ ) {

			deviceStateChanged(device, newState, deviceListeners.get(i));
		}

		deviceListeners.removeIf(l -> l.getSession().getType() == RIDSessionType.Closed);
	}

	/**
	 * The Thread is only used as a Runnable: its run method runs on the pool and the thread itself
	 * is never started.
	 */
	public void execute(Thread task, long fixedDelay, TimeUnit timeUnit) {
		EXECUTOR_SERVICE.scheduleWithFixedDelay(task, 0, fixedDelay, timeUnit);
	}

	/**
	 * initialTag is the first tag value the channel counts up from with each notification.
	 */
	synchronized void addDeviceListener(RIDClientSession session, int initialTag) {
		deviceListeners.add(new RIDListenChannel(session, initialTag));
	}

	/**
	 * A set per device, so adding the same session twice keeps only one copy.
	 */
	synchronized void registerDeviceSession(RIDClientSession session, RIDDevice device) {
		if (!sessions.containsKey(device)) {
			sessions.put(device, new HashSet<>());
		}

		// multiple sessions to device (unlikely but possible that itms will open another port to device)
		sessions.get(device).add(session);
	}

	private class AcceptingThread extends Thread {
		private Logger log = Logger.getLogger(AcceptingThread.class);
		private boolean closed = false;
		
		/**
		 * interrupted() clears the flag as it tests it. An IOException while bound is logged and
		 * retried after a 1 ms sleep; if the rollback has interrupted this thread, that sleep
		 * throws at once and the loop ends. While unbound, an IOException ends the loop.
		 */
		public void run() {
			try {
				while (!closed) {
					try {
						if (interrupted()) {
							throw new InterruptedException();
						}

						// Rechecks BOUND after each wake-up, so a notify that leaves it false only
						// leads to another wait.
						while (!BOUND.get()) {
							synchronized (BOUND) {
								if (!BOUND.get()) {
									BOUND.wait();
								}
							}
							if (interrupted()) {
								throw new InterruptedException();
							}
						}

						Socket clientSocket = serverSocket.accept();
						log.info("Accepted new client socket");

						RIDClientSession.handleNewClient(clientSocket, executor, deviceStore);
					} catch (IOException e) {
						if (BOUND.get()) {
							log.error("An error occured during accepting clients.", e);
							Thread.sleep(1);
						} else {
							log.debug("Exception after forwarder has been closed: " + e.getMessage());
							break;
						}
					}
				}
			} catch (InterruptedException interrupted) {
				log.debug("Interrupted.");
			}

			log.debug("Shutting down.");
		}
	}
}

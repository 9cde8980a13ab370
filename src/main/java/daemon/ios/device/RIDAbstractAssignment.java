/*
 * Base class for a device assignment. Each instance takes a process-wide unique ID, names the host
 * whose devices it covers, and decides for each device whether it is assigned. For a remote host,
 * setUp builds a service client to that host's agent and asks it to start the iOS debug server,
 * and throws if the agent declines.
 */
package daemon.ios.device;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;

import daemon.ForwarderHandler;

import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public abstract class RIDAbstractAssignment {

	private static final Logger log = Logger.getLogger(RIDAbstractAssignment.class);

	protected IosDevicesService iosDevicesService;
	private static final AtomicInteger ASSIGNMENT_ID = new AtomicInteger(0);
	/**
	 * IDs come from a static counter that starts at 0, so the first assignment of any subclass
	 * gets 0 and the next gets 1.
	 */
	private final int assignmentID = ASSIGNMENT_ID.getAndIncrement();

	protected RIDAbstractAssignment() {
	}

	public abstract boolean isAssigned(RIDDevice device);

	public abstract URI requiresMonitoringHost();

	public void setUp() {
		URI hostURI = requiresMonitoringHost();
		if (RIDDeviceHost.isLocalHost(hostURI)) {
			return;
		}
		String remoteHost = hostURI.getHost();
		String remotePath = hostURI.getPath();
		int remotePort = hostURI.getPort();
		boolean isSecured = hostURI.getScheme().equals("https");

		// A URI with a path goes through the path-based service exporter, and one without a path
		// uses a direct host-and-port client; both get a one-second timeout and use TLS only for
		// the https scheme.
		if (remotePath == null || remotePath.isEmpty()) {
			iosDevicesService = AgentManagementClientFactory.createIosService(remoteHost, remotePort,
					(int) TimeUnit.SECONDS.toMillis(1), isSecured);
		} else {
			iosDevicesService = ForwarderHandler.createServiceExporter(remoteHost, remotePort, remotePath,
					(int) TimeUnit.SECONDS.toMillis(1), isSecured, "IosServices", IosDevicesService.class);
		}

		boolean success = iosDevicesService.startIosDebugServer();
		if (!success) {
			String msg = "Could not start iOS debug server on agent";
			log.error(msg);
			throw new RuntimeException(msg);
		}
	}

	public void tearDown() {
	}

	public abstract boolean equals(Object other);

	public abstract int hashCode();

	public final int getAssignmentID() {
		return assignmentID;
	}
}

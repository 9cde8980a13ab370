/*
 * Selects devices by their host URI alone, so every device of that host matches. It reports that
 * host as the one to monitor, and two instances are equal when their URIs are equal.
 */
package daemon.ios.device;

import java.net.URI;

/**
 * Assigns every device of one host.
 */
public class RIDAssignmentByHost extends RIDAbstractAssignment {

	private final URI hostURI;

	public RIDAssignmentByHost(URI hostURI) {
		this.hostURI = hostURI;
	}

	@Override
	public boolean isAssigned(RIDDevice device) {
		// A null `hostURI` field fails here with a NullPointerException; a device with a null URI
		// simply does not match.
		return hostURI.equals(device.getHostURI());
	}

	@Override
	public URI requiresMonitoringHost() {
		return hostURI;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RIDAssignmentByHost && hostURI.equals(((RIDAssignmentByHost) other).hostURI);
	}

	@Override
	public int hashCode() {
		return hostURI.hashCode();
	}
}

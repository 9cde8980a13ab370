/*
 * Selects exactly one device by its UDID together with its host URI. Both must match, so the same
 * UDID on another host is not assigned. Equality and hash use the same pair, so duplicate
 * assignments collapse in hash-based collections.
 */
package daemon.ios.device;

import java.net.URI;
import java.util.Objects;

/**
 * Assigns the device with one UDID on one host.
 */
public class RIDAssignmentByUDID extends RIDAbstractAssignment {

	private final String udid;
	private final URI hostURI;

	public RIDAssignmentByUDID(String udid, URI hostURI) {
		this.udid = udid;
		this.hostURI = hostURI;
	}

	public String getUDID() {
		return udid;
	}

	@Override
	public boolean isAssigned(RIDDevice device) {
		// Checking the UDID first skips the URI comparison for every other device on the host.
		return udid.equals(device.getUDID()) && hostURI.equals(device.getHostURI());
	}

	@Override
	public URI requiresMonitoringHost() {
		return hostURI;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RIDAssignmentByUDID && udid.equals(((RIDAssignmentByUDID) other).udid)
				&& hostURI.equals(((RIDAssignmentByUDID) other).hostURI);
	}

	@Override
	public int hashCode() {
		return Objects.hash(udid, hostURI);
	}
}

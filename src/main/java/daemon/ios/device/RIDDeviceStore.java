/*
 * Tracks device assignments and the hosts they need, and turns host device events into state
 * notifications for the forwarder handler. Assigning or unassigning recomputes the monitored hosts
 * and reports devices that became visible or are no longer covered. A background monitor reads
 * each host's Listen stream for Attached, Detached and Paired events. A device is reported only
 * while at least one assignment claims it.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.google.common.collect.Sets;

import daemon.ios.forwarder.IosForwarderHandler;
import daemon.ios.forwarder.RIDDeviceState;
import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class RIDDeviceStore implements RIDDeviceAssignmentHandler {

	private final Logger log = Logger.getLogger(RIDDeviceStore.class);
	private static final int INITIAL_VIRTUAL_ID = 1000;

	private final IosForwarderHandler handler;
	private final Map<URI, RIDDeviceHost> registeredHosts = new ConcurrentHashMap<>();
	private final Map<Integer, RIDAbstractAssignment> assignmentIds = new ConcurrentHashMap<>();
	private int virtualId = INITIAL_VIRTUAL_ID;

	public RIDDeviceStore(IosForwarderHandler handler) {
		this.handler = handler;
		// The host monitor is passed to the handler's execute method with a two-second value at
		// construction, before any assignment or host exists.
		handler.execute(new HostsMonitorTask(), 2, TimeUnit.SECONDS);
	}

	private RIDDeviceHost computeHost(URI hostURI) {
		return registeredHosts.computeIfAbsent(hostURI, (uri) -> new RIDDeviceHost(uri, handler));
	}

	/**
	 * Updates host list after the assignment table had changed
	 */
	private void updateHosts() {
		// The required hosts are exactly the distinct monitoring hosts of the current assignments,
		// so with no assignments every registered host is dropped.
		Set<URI> requiredHosts = assignmentIds.values().stream().map(RIDAbstractAssignment::requiresMonitoringHost)
				.collect(Collectors.toSet());
		// The key set of a ConcurrentHashMap allows removal while this view over it is iterated. A
		// dropped host's listen connection is closed with it.
		Sets.difference(registeredHosts.keySet(), requiredHosts).forEach(uri -> {
			try {
				registeredHosts.remove(uri).closeListenSocket();
			} catch (IOException e) {
				log.warn("Could not close listen socket " + uri, e);
			}
		});
		// Newly required hosts are registered without opening a connection; the monitor opens
		// their Listen socket on its next pass.
		Sets.difference(requiredHosts, registeredHosts.keySet()).forEach(this::computeHost);
	}

	@Override
	public synchronized int assign(RIDAbstractAssignment info) {
		// Devices are compared by identity, since RIDDevice defines no equals, so the difference
		// below yields only the records that became visible; for example, with A visible before
		// and A and B after, only B is reported as Attached.
		Set<RIDDevice> deviceListBefore = getCurrentDeviceList();
		assignmentIds.put(info.getAssignmentID(), info);
		try {
			// A failing setUp is only logged: the assignment stays registered and its host is
			// still monitored.
			info.setUp();
		} catch (Exception ex) {
			log.warn("Could not set up assignment", ex);
		}
		updateHosts();
		Set<RIDDevice> deviceListAfter = getCurrentDeviceList();
		Sets.difference(deviceListAfter, deviceListBefore)
				.forEach(d -> handler.deviceStateChanged(d, RIDDeviceState.Attached));
		return info.getAssignmentID();
	}

	@Override
	public synchronized void unAssign(int assignmentId) {
		// The device list is taken before removal, so devices covered only by this assignment are
		// still found even if updateHosts drops their host; each one that no remaining assignment
		// matches is reported as Detached.
		Set<RIDDevice> deviceList = getCurrentDeviceList();
		RIDAbstractAssignment assignment = assignmentIds.remove(assignmentId);
		updateHosts();
		for (RIDDevice attachedDevice : deviceList) {
			if (!isAssigned(attachedDevice)) {
				handler.deviceStateChanged(attachedDevice, RIDDeviceState.Detached);
			}
		}
		assignment.tearDown();
	}

	/**
	 * Returns devices that are currently assigned to clients
	 *
	 * @return Set of assigned devices
	 */
	public Set<RIDDevice> getCurrentDeviceList() {
		// Only connected records are considered, so a device replaced by a newer record for the
		// same UDID is not returned twice.
		return registeredHosts.values().stream().map(RIDDeviceHost::getConnectedDevices).flatMap(Collection::stream)
				.filter(this::isAssigned).collect(Collectors.toSet());
	}

	/**
	 * Finds an assigned device by its virtual ID
	 */
	public RIDDevice findDeviceByVirtualID(int virtualDeviceID) {
		// IDs below 1000 are never handed out as virtual IDs, so they are looked up as real device
		// IDs on local hosts only; for example, 5 matches the local device that its host reports
		// as 5.
		if (virtualDeviceID < INITIAL_VIRTUAL_ID)
			return findLocalDeviceByRealID(virtualDeviceID);
		RIDDevice device;
		for (RIDDeviceHost host : registeredHosts.values()) {
			if ((device = host.deviceByVirtualID(virtualDeviceID)) != null)
				return device;
		}
		return null;
	}

	/**
	 * Search for non-RID devices, which is what you are expected to get when
	 * using virtualId < INITIAL_VIRTUAL_ID
	 */
	private RIDDevice findLocalDeviceByRealID(int virtualDeviceID) {
		RIDDevice device;
		for (RIDDeviceHost host : registeredHosts.values()) {
			if (!RIDDeviceHost.isLocalHost(host.getURI()))
				continue;
			if ((device = host.deviceByRealID(virtualDeviceID)) != null) {
				return device;
			}
		}
		return null;
	}

	public boolean isAssigned(RIDDevice device) {
		return assignmentIds.values().stream().anyMatch(assignment -> assignment.isAssigned(device));
	}

	public List<RIDAbstractAssignment> findAssignmentsForUDID(String deviceId) {
		return assignmentIds.values().stream().filter(
				assignment -> assignment instanceof RIDAssignmentByUDID && deviceId.equals(((RIDAssignmentByUDID) assignment).getUDID()))
				.collect(Collectors.toList());
	}

	/**
	 * Socket factory that returns a connection to the local usbmux
	 */
	public static class RIDAFUNIXSocketFactory extends SocketFactory {
		@Override
		public Socket createSocket(String host, int port) throws IOException {
			// Every overload ignores host and port and connects to the same fixed Unix-domain
			// socket path, so all local hosts share one usbmux endpoint.
			return AFUNIXSocket.connectTo(new AFUNIXSocketAddress(new File("/var/run/usbmuxd_experi")));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port) throws IOException {
			return createSocket("", port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			return createSocket("", port);
		}
	}

	/**
	 * Monitors the facility for signals from all registered hosts regarding devices
	 * being attached or detached
	 */
	private class HostsMonitorTask extends Thread {

		private final Logger log = Logger.getLogger(HostsMonitorTask.class);

		@Override
		public void run() {
			try {
				// Hosts are polled one after another, and an error on one host is handled inside
				// the loop so the remaining hosts are still read.
				for (RIDDeviceHost host : registeredHosts.values()) {
					try {
						InputStream inputStream = host.getListenStream();
						Message message;
						// Reading stops at EOF or when a read throws; with the 100 ms listen
						// timeout, a quiet host ends the loop through a timeout exception.
						while (!(message = MessageReader.readOneMessage(inputStream, false)).isEOF()) {
							if (message.type != MessageType.MESSAGE_PLIST) {
								log.error("Unrecognized message on Listen channel of " + host.getURI() + ": "
										+ new String(message.getRawMessage()));
								continue;
							}
							NSDictionary plist = message.getPlist();
							IosForwarderHandler.traceLog(log, () -> "Received plist from host: " + plist.toXMLPropertyList(), null);
							String messageType = plist.get("MessageType").toString();
							log.debug("Received message type: " + messageType + " from host: " + host.getURI());

							RIDDevice newDevice;
							RIDDevice oldDevice;
							RIDDevice existingDevice;
							int id;
							if ("Attached".equals(messageType)) {
								NSDictionary properties = (NSDictionary) plist.get("Properties");
								// Each Attached event takes the next virtual ID, so the first gets
								// 1000 and the next 1001, even when the same device attaches
								// again.
								newDevice = host.deviceAttached(properties, virtualId++);
								log.debug("Device Attached: " + newDevice.getUDID());
								if (isAssigned(newDevice)) {
									handler.deviceStateChanged(newDevice, RIDDeviceState.Attached);
								}
							} else if ("Detached".equals(messageType)) {
								// Detached and Paired events carry the host's real DeviceID, so
								// the record is found by its real ID and not by its virtual ID.
								id = ((NSNumber) plist.get("DeviceID")).intValue();
								oldDevice = host.deviceDetached(id);
								log.debug("Device Detached: " + oldDevice.getUDID());
								if (isAssigned(oldDevice)) {
									handler.deviceStateChanged(oldDevice, RIDDeviceState.Detached);
								}
							} else if ("Paired".equals(messageType)) {
								id = ((NSNumber) plist.get("DeviceID")).intValue();
								existingDevice = host.deviceByRealID(id);
								log.debug("Device Paired: " + existingDevice.getUDID());
								if (isAssigned(existingDevice)) {
									handler.deviceStateChanged(existingDevice, RIDDeviceState.Paired);
								}
							} else {
								log.error("Unrecognized message on Listen channel of " + host.getURI() + ": "
										+ new String(message.getRawMessage()));
								continue;
							}
						}
					} catch (Exception ex) {
						// A timeout, detected by exception type or by the word timeout in the
						// message in any letter case, only means that no event arrived, and the
						// listen socket stays open for the next pass.
						boolean isTimeout = ex.getMessage() != null
								&& ex.getMessage().toLowerCase().contains("timeout");
						isTimeout |= ex instanceof SocketTimeoutException;
						if (!isTimeout) {
							log.error("Could not read message " + host.getURI(), ex);
							try {
								host.closeListenSocket();
							} catch (Exception ex2) {
								log.warn("Could not close listen socket " + host.getURI(), ex2);
							}
							try {
								// Any other failure treats the host as lost: its socket is closed
								// and each connected device is marked detached, and the assigned
								// ones are reported as Detached.
								host.getConnectedDevices().forEach((d) -> {
									host.deviceDetached(d.getRealID());
									if (isAssigned(d)) {
										handler.deviceStateChanged(d, RIDDeviceState.Detached);
									}
								});
							} catch (Exception ex3) {
								log.warn("Could not notify devices detached after host disconnected " + host.getURI(),
										ex3);
							}
						}
					}
				}
			} catch (Exception ex) {
				// Catching here stops an error raised while iterating the hosts from escaping run.
				log.error("Could not iterate registered hosts", ex);
			}
		}
	}

}

/*
 * Holds one device reported on a host's usbmux Listen channel: its host URI, a UDID taken from the
 * serial number, the host's real device ID and a locally given virtual ID. It also keeps a
 * connected flag that is safe across threads and starts as true.
 */
package daemon.ios.device;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import daemon.ios.forwarder.IosForwarderHandler;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encapsulates a remote iDevice
 */
public class RIDDevice {

	private final URI hostURI;
	private final String UDID;
	private final int realId;
	private final int virtualId;
	private final AtomicBoolean connected = new AtomicBoolean(true);
	private final NSDictionary properties;

	public RIDDevice(URI hostURI, NSDictionary properties, int virtualId) {
		this.properties = properties;
		this.hostURI = hostURI;
		String serial = ((NSString) properties.get("SerialNumber")).getContent();
		if (serial.length() == 24) {
			// 24-character serials get a dash after the first 8 characters
			serial = serial.substring(0, 8) + "-" + serial.substring(8);
		}
		UDID = serial;
		realId = ((NSNumber) properties.get("DeviceID")).intValue();
		// The dictionary passed in is changed in place: its DeviceID becomes the virtual ID, so
		// getProperties shows the virtual ID while the host's own ID survives only in realId.
		properties.put("DeviceID", new NSNumber(virtualId));
		this.virtualId = virtualId;
	}

	public String getUDID() {
		return UDID;
	}

	public URI getHostURI() {
		return hostURI;
	}

	public void setConnected(boolean connected) {
		this.connected.set(connected);
	}

	public int getVirtualId() {
		return virtualId;
	}

	public boolean isConnected() {
		return connected.get();
	}

	public int getRealID() {
		return realId;
	}

	public NSDictionary getProperties() {
		return properties;
	}

	public Socket newHostSocket() throws IOException {
		// For a local host the factory ignores the host name and port and opens the local Unix
		// socket; otherwise it connects to the debug port on the URI's host.
		return RIDDeviceHost.socketFactoryForURI(hostURI).createSocket(hostURI.getHost(), IosForwarderHandler.IOS_DEBUG_PORT);
	}
}

package daemon.ios;

import com.dd.plist.NSDictionary;

import daemon.ios.usbmuxd.Message;
import daemon.ios.usbmuxd.MessageReader;
import daemon.ios.usbmuxd.OrderedPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * A usbmuxd client on /var/run/usbmuxd, as iOS tools are.
 */
final class UsbmuxClient implements AutoCloseable {

	final SocketChannel channel;
	final InputStream in;
	final OutputStream out;

	UsbmuxClient() throws IOException {
		// Opened as a UNIX domain socket channel, which needs no native library.
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.connect(UnixDomainSocketAddress.of("/var/run/usbmuxd"));
		in = Channels.newInputStream(channel);
		out = Channels.newOutputStream(channel);
	}

	/**
	 * keysAndValues alternates String keys and values, so an odd count fails on the missing value.
	 */
	Message request(String type, int tag, Object... keysAndValues) throws IOException {
		NSDictionary plist = new NSDictionary();
		plist.put("MessageType", type);
		plist.put("ProgName", "test");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			plist.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		// The plist is sent as XML, and addHeader puts the tag into the header so that the reply
		// can be matched to it.
		OrderedPacket packet = new OrderedPacket(plist.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
		packet.addHeader(tag);
		out.write(packet.getData());
		return read();
	}

	Message read() throws IOException {
		return MessageReader.readOneMessage(in, true);
	}

	@Override
	public void close() throws IOException {
		// Closing the channel also ends in and out, which were made from it.
		channel.close();
	}
}

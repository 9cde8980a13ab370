/*
 * Checks three rules of the usbmux code. OrderedPacket puts a little-endian header in front of a
 * payload, and MessageReader parses that header back into type, tag and payload. readOneMessage
 * waits for a payload that arrives late, while peekOneMessage returns without it. RIDDevice keeps
 * a device's real ID, writes a virtual ID into its DeviceID property and formats its UDID from the
 * serial number.
 */
package daemon.ios.usbmuxd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dd.plist.NSDictionary;

import daemon.ios.device.RIDDevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class UsbmuxRulesTest {

	@Test
	void packetsCarryALittleEndianPlistHeaderThatTheReaderTakesApart() throws Exception {
		OrderedPacket packet = new OrderedPacket("abc".getBytes(StandardCharsets.US_ASCII));
		packet.addHeader(7);
		// The header is four little-endian ints: the total length 19 (16 header bytes plus 3
		// payload bytes), then 1, then 8, then the tag 7. The payload follows it.
		assertArrayEquals(new byte[] {19, 0, 0, 0, 1, 0, 0, 0, 8, 0, 0, 0, 7, 0, 0, 0, 'a', 'b', 'c'}, packet.getData());

		Message message = MessageReader.readOneMessage(new ByteArrayInputStream(packet.getData()), true);
		assertEquals(MessageType.MESSAGE_PLIST, message.type);
		assertEquals(7, message.getMessageTag());
		assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), message.getRawPayload());

		byte[] otherType = packet.getData().clone();
		// Byte 8 is the low byte of the third header int. Changing it from 8 to 3 makes the reader
		// report MESSAGE_UNKNOWN instead of failing, and the message is still not EOF.
		otherType[8] = 3;
		Message unknown = MessageReader.readOneMessage(new ByteArrayInputStream(otherType), true);
		assertEquals(MessageType.MESSAGE_UNKNOWN, unknown.type);
		assertFalse(unknown.isEOF());
	}

	@Test
	void aMessageWhosePayloadIsLateIsNotTornApart() throws Exception {
		OrderedPacket packet = new OrderedPacket("<plist>late</plist>".getBytes(StandardCharsets.US_ASCII));
		packet.addHeader(3);
		byte[] data = packet.getData();

		PipedOutputStream toReader = new PipedOutputStream();
		PipedInputStream reading = new PipedInputStream(toReader);
		// Only the 16 header bytes and the first 4 payload bytes go in now. The other 15 payload
		// bytes follow from another thread 200 ms later, so readOneMessage has to block until the
		// whole payload is there.
		toReader.write(data, 0, 20);
		CompletableFuture.runAsync(() -> {
			try {
				Thread.sleep(200);
				toReader.write(data, 20, data.length - 20);
			} catch (Exception ignored) {
			}
		});
		Message read = MessageReader.readOneMessage(reading, false);
		assertArrayEquals(Arrays.copyOfRange(data, 16, data.length), read.getRawPayload());

		PipedOutputStream toPeeker = new PipedOutputStream();
		BufferedInputStream peeking = new BufferedInputStream(new PipedInputStream(toPeeker));
		toPeeker.write(data, 0, 20);
		// The timeout makes a peek that blocks on the 15 missing bytes fail the test instead of
		// hanging it.
		Message peeked = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> MessageReader.peekOneMessage(peeking, false));
		assertNull(peeked.getRawPayload(), "a peek does not wait for the rest of the payload");
	}

	@Test
	void aRemoteDeviceIsShownUnderItsVirtualId() {
		NSDictionary properties = new NSDictionary();
		properties.put("SerialNumber", "00008101001A2B3C4D5E6F70");
		properties.put("DeviceID", 7);
		// The constructor takes DeviceID 7 from the properties as the real ID and overwrites that
		// entry in the same dictionary with the virtual ID 1004.
		RIDDevice device = new RIDDevice(URI.create("http://10.0.0.2:8090"), properties, 1004);
		assertEquals(7, device.getRealID());
		assertEquals(1004, device.getVirtualId());
		assertEquals("1004", properties.get("DeviceID").toString());
		// A 24-character serial gets a dash after its eighth character, while the 40-character
		// serial below is returned unchanged.
		assertEquals("00008101-001A2B3C4D5E6F70", device.getUDID());

		properties.put("SerialNumber", "a1b2c3d4e5f60718293a4b5c6d7e8f9012345678");
		assertEquals("a1b2c3d4e5f60718293a4b5c6d7e8f9012345678",
				new RIDDevice(URI.create("http://127.0.0.1/var/run/usbmuxd"), properties, 1005).getUDID());
	}
}

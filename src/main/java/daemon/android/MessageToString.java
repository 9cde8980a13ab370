package daemon.android;

import io.netty.buffer.Unpooled;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Renders a Netty 3 buffer's readable bytes for the traffic log, without consuming them.
 */
public final class MessageToString {

	private MessageToString() {
	}

	public static String channelBufferToString(ChannelBuffer buffer) {
		return com.torlelin.cloudagent.api.netty4.MessageToString.messageAsString(Unpooled.wrappedBuffer(buffer.toByteBuffer()));
	}
}

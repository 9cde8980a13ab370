/*
 * Netty client-side handler for one WebSocket connection. The first inbound message completes the
 * HTTP upgrade through the handshaker, and later frames are handled by kind. Binary payloads go to
 * the supplied consumer, pings are answered with pongs, close frames close the channel, and pongs
 * are only logged. Failures other than an already-closed channel are logged and end the
 * connection.
 */
package daemon.android;

import forwarder.Forwarder;

import java.nio.channels.ClosedChannelException;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.util.CharsetUtil;

class WebSocketClientHandler extends SimpleChannelUpstreamHandler {

    private static final Logger _log = Logger.getLogger(WebSocketClientHandler.class);

    private final WebSocketClientHandshaker handshaker;
    private final Consumer<ChannelBuffer> dataConsumer;
    /**
     * Prefix put before every log message; it starts as a single space.
     */
    private String name;

    public WebSocketClientHandler(WebSocketClientHandshaker handshaker, Consumer<ChannelBuffer> dataConsumer) {
        this.handshaker = handshaker;
        this.dataConsumer = dataConsumer;
        this.name = " ";
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        _log.trace(name + "channelOpen " + e.getChannel());
        // An entry is also queued only when the global traffic-logging flag is set, and it is
        // passed as a supplier rather than as a built string.
        if (Forwarder.logTraffic){
            LogQueue.addInfo(_log, () -> "SHL> channelOpen " + e.getChannel());
        }
        super.channelOpen(ctx, e);
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        _log.trace(name + "channelConnected " + e.getChannel());
        super.channelConnected(ctx, e);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
        _log.trace(name + "WebSocket Client closed! " + ctx.getChannel());
        super.channelClosed(ctx, e);
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Channel ch = ctx.getChannel();
        // Until the handshake completes, the inbound message is taken to be the server's upgrade
        // response; finishHandshake completes the upgrade on this channel, and nothing is
        // forwarded for it.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (HttpResponse) e.getMessage());
            _log.trace(name + "WebSocket Client connected! " + ctx.getChannel());
            return;
        }

        // An HTTP response after the handshake is a protocol error; Netty delivers the thrown
        // exception to exceptionCaught, which logs it and closes the channel.
        if (e.getMessage() instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) e.getMessage();
            throw new IllegalStateException(
                    "unexpected response (status=" + response.getStatus() + ", content="
                            + response.getContent().toString(CharsetUtil.UTF_8) + ')');
        }

        WebSocketFrame frame = (WebSocketFrame) e.getMessage();
        if (frame instanceof BinaryWebSocketFrame) {
            BinaryWebSocketFrame binaryWebSocketFrame = (BinaryWebSocketFrame) frame;

            ChannelBuffer binaryData = binaryWebSocketFrame.getBinaryData();
            // The frame's buffer is handed to the consumer as it is; no copy is made here.
            dataConsumer.accept(binaryData);

        } else if (frame instanceof PongWebSocketFrame) {
            _log.trace(name + "WebSocket Client received pong " + ctx.getChannel());
        } else if (frame instanceof CloseWebSocketFrame) {
            _log.info(name + "WebSocket Client received close " + ctx.getChannel());
            // A received close frame ends the connection without a close frame being sent back.
            ch.close();
        } else if (frame instanceof PingWebSocketFrame) {
            _log.trace(name + "WebSocket Client received ping, response with pong " + ctx.getChannel());
            // The pong echoes the ping's payload; other frame kinds, such as text frames, match no
            // branch and are dropped.
            ch.write(new PongWebSocketFrame(frame.getBinaryData()));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // A ClosedChannelException means the channel is already gone, so it is ignored with no log
        // entry and no second close.
        if (e.getCause() != null && e.getCause() instanceof ClosedChannelException) {
            return;
        }

        _log.warn(name + "exception in ws connection " + e.getChannel(), e.getCause());
        e.getChannel().close();
    }
}

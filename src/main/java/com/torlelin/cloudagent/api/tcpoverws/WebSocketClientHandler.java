/*
 * Completes a WebSocket client handshake and then passes the payloads of binary frames to a
 * consumer. The first message must be the handshake's full HTTP response, which the handshaker
 * validates; each later message is expected to be a WebSocket frame. Pings are answered with
 * pongs, a close frame closes the channel, and pongs are only logged. Exceptions other than
 * ClosedChannelException are logged and close the channel.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.channels.ClosedChannelException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebSocketClientHandler extends SimpleChannelInboundHandler<Object> {
    private final static Logger _log = LoggerFactory.getLogger(WebSocketClientHandler.class);
    private final WebSocketClientHandshaker handshaker;
    private final Consumer<ByteBuf> dataConsumer;
    /**
     * The trailing space makes the name a log prefix.
     */
    private String name;


    WebSocketClientHandler(WebSocketClientHandshaker handshaker, Consumer<ByteBuf> dataConsumer, String name) {
        this.handshaker = handshaker;
        this.dataConsumer = dataConsumer;
        this.name = name + " ";
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        _log.trace("{}.channelOpen {}", name, ctx.channel());

        super.channelRegistered(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        _log.trace("{}.channelConnected {}", name, ctx.channel());

        super.channelActive(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        _log.trace("{}.WebSocket Client closed! {}", name, ctx.channel());
        super.channelUnregistered(ctx);
    }


    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, Object msg) {
        Channel ch = ctx.channel();
        // Until the handshake completes, msg is cast to FullHttpResponse, so the response must
        // arrive already aggregated; a rejected handshake throws and ends up in exceptionCaught.
        if (!handshaker.isHandshakeComplete()) {
            handshaker.finishHandshake(ch, (FullHttpResponse) msg);
            _log.trace("{}WebSocket Client connected! {}", name, ch);
            return;
        }
        // Once the handshake is complete, any HTTP response is an error, and the exception closes
        // the channel through exceptionCaught.
        if (msg instanceof HttpResponse) {
            HttpResponse response = (HttpResponse) msg;
            throw new IllegalStateException("unexpected response (status=" + response.status() + ", content="
                                            + ProxyHandler.getMessageContentInUTF8(response) + ')');
        }

        WebSocketFrame frame = (WebSocketFrame) msg;
        if (frame instanceof BinaryWebSocketFrame) {
            // The consumer receives the buffer without a retain, and SimpleChannelInboundHandler
            // releases the frame after this method returns, so data kept beyond the call must be
            // copied or retained. touch only records a leak-detection hint.
            ByteBuf binaryData = frame.content().touch();
            dataConsumer.accept( binaryData);
        } else if (frame instanceof PongWebSocketFrame) {
            _log.trace("{}WebSocket Client received pong {}", name, ch);
        } else if (frame instanceof CloseWebSocketFrame) {
            _log.info("{}WebSocket Client received close {}", name, ch);
            // The channel is closed without sending a close frame back; text and continuation
            // frames match no branch and are dropped.
            ch.close();
        } else if (frame instanceof PingWebSocketFrame) {
            _log.trace("{}WebSocket Client received ping, response with pong {}", name, ch);
            // The payload is copied because the incoming frame is released after channelRead0
            // returns.
            ch.writeAndFlush(new PongWebSocketFrame(frame.content().copy()));
        }
    }

    /**
     * The exception itself is tested here, whereas ProxyHandler tests its cause.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
        if (e instanceof ClosedChannelException) {
            return;
        }
        _log.warn(name + ".exception in ws connection " + ctx.channel(), e);
        ctx.channel().close();

    }
}

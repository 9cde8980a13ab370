/*
 * Tunnels a Netty channel through an HTTP proxy with a CONNECT request before the application
 * handlers take over. When the channel registers, a promise is created; when it becomes active,
 * this handler moves behind a fresh HTTP response decoder and request encoder and sends CONNECT to
 * the target, with Basic credentials if a user is set. The first proxy reply decides the outcome:
 * 200 succeeds the promise, strips the codec and this handler, and appends the handlers given to
 * setHandlers. Other statuses, unexpected message types, write errors, exceptions and early
 * unregistration fail the promise. Callers read the result through getProxyConnect; separate locks
 * guard the promise reference and the codec flag.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.PrematureChannelClosureException;
import io.netty.handler.codec.base64.Base64;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;
import io.netty.util.NetUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable allows this instance to be removed and re-added to its own pipeline during the
 * handshake; the fields below hold the tunnel state of a single connection.
 */
@ChannelHandler.Sharable
class ProxyHandler extends SimpleChannelInboundHandler<Object> {

    private static final Logger _log = LoggerFactory.getLogger(ProxyHandler.class);

    private final String name;

    private final String proxyUser;
    private final String proxyPass;
    private final SocketAddress targetAddress;


    private final ReadWriteLock proxyConnectLock;
    /**
     * Set once a non-407 HTTP response has been handled; until then, reads are treated as the
     * proxy reply and lifecycle events drive the promise.
     */
    private final AtomicBoolean finished;

    private final Lock proxyHttpCodecConfiguredLock;
    /**
     * True while the proxy codec and this handler sit at the pipeline tail; guarded by
     * proxyHttpCodecConfiguredLock so adding and removing each happen once per configuration.
     */
    private boolean proxyHttpCodecConfigured;
    /**
     * Null until channelRegistered runs, so getProxyConnect can return null before registration.
     */
    private ChannelPromise proxyConnect;
    /**
     * Name/handler pairs appended in list order once the proxy answers; removeProxyHttpCodec
     * iterates this, so it must be set before that reply is read.
     */
    private LinkedList<Pair<String, ChannelHandler>> handlers;


    public ProxyHandler(SocketAddress target, String proxyUser, String proxyCred, String name) {

        targetAddress = target;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyCred;
        // The trailing space lets the name serve directly as a log prefix.
        this.name = name + " ";

        proxyConnectLock = new ReentrantReadWriteLock();
        finished = new AtomicBoolean(false);

        proxyHttpCodecConfiguredLock = new ReentrantLock();
        proxyHttpCodecConfigured = false;


    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        Channel channel = ctx.channel();
        _log.trace("{}channelOpen {}", name, channel);

        // A new promise is created on each registration, but only while the tunnel is not yet
        // established.
        if (!finished.get()) {
            proxyConnectLock.writeLock().lock();
            try {
                proxyConnect = channel.newPromise();
            } finally {
                proxyConnectLock.writeLock().unlock();
            }
        }

        super.channelRegistered(ctx);

    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        _log.trace("{}channelConnected {}", name, ctx.channel());
        // Downstream handlers get channelActive once the CONNECT request has been written, not
        // when the proxy answers; if the write fails they never get it from here and the promise
        // fails instead.
        if (!finished.get()) {
            proxyConnect(ctx).addListener(future -> {
                if (future.isSuccess()) {
                    super.channelActive(ctx);
                }
            });
        } else {
            super.channelActive(ctx);
        }


    }

    private ChannelFuture proxyConnect(ChannelHandlerContext ctx) {
        // The codec must be in place first, so the request below is encoded and the proxy reply is
        // decoded before reaching channelRead0.
        addProxyHttpCodec(ctx.pipeline());

        // this is the proxy request, which will allow us to connect to the actual server via proxy (as a connect)
        String host = toSocketAddressString(targetAddress);
        DefaultHttpRequest req = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.CONNECT, host);
        req.headers().set(HttpHeaderNames.HOST, host);
        if (proxyUser != null) {
            // user:pass is encoded as UTF-8 and then as Base64 without line breaks (the false
            // flag); for example "u:p" becomes "Basic dTpw". Both buffers are released once the
            // string is built.
            ByteBuf channelBuffer = Unpooled.copiedBuffer(proxyUser + ':' + proxyPass, CharsetUtil.UTF_8);
            ByteBuf encode = Base64.encode(channelBuffer, false);
            String auth = "Basic " + encode.toString(CharsetUtil.US_ASCII);
            channelBuffer.release();
            encode.release();
            req.headers().set(HttpHeaderNames.PROXY_AUTHORIZATION, auth);
        }

        Channel channel = ctx.channel();
        proxyConnectLock.writeLock().lock();
        try {
            // Writing on the channel starts at the pipeline tail, so the request passes through
            // proxyEncoder; this listener only reports write failures, and the tunnel's success is
            // decided by the reply.
            return channel.writeAndFlush(req).addListener(f -> {
                if (!f.isSuccess()) {
                    setProxyConnectFailure(f.cause());
                }
            });
        } finally {
            proxyConnectLock.writeLock().unlock();
        }

    }


    private static String toSocketAddressString(SocketAddress sa) {
        if (sa instanceof InetSocketAddress) {
            InetSocketAddress addr = (InetSocketAddress) sa;

            String port = String.valueOf(addr.getPort());
            StringBuilder sb;

            // Unresolved and wildcard addresses both take the host-string branch rather than the
            // numeric form.
            if (!addr.isUnresolved() && !addr.getAddress().isAnyLocalAddress()) {
                // Received the Inet address,
                // example 127.0.0.1:80.
                InetAddress address = addr.getAddress();
                String hostString = NetUtil.toAddressString(address);
                sb = newSocketAddressStringBuilder(hostString, port, address instanceof Inet4Address);
            } else {
                // Received the Inet HostName, like netty.io:80.
                String hostString = addr.getHostString();
                // A host string that is a bare IPv6 literal, such as "fe80::1", is bracketed; any
                // other host string is left as it is, like IPv4.
                sb = newSocketAddressStringBuilder(hostString, port, !NetUtil.isValidIpV6Address(hostString));
            }
            return sb.append(':').append(port).toString();
        } else {
            _log.warn("toSocketAddressString - returning non-Inet proxy host for headers - {}", sa);
            return sa.toString();
        }
    }

    /**
     * Returns only the host part (bracketed for IPv6) and leaves ':' and the port to the caller;
     * the capacity is sized for the finished string.
     */
    private static StringBuilder newSocketAddressStringBuilder(String host, String port, boolean ipv4) {
        int hostLen = host.length();
        if (ipv4) {
            // Include 1 for the ':' char before the port.
            return new StringBuilder(hostLen + 1 + port.length()).append(host);
        }
        // Include 3 for ipv6 [ ] and : chars. If the length updates as the port is appended a
        // resize will be required.
        StringBuilder stringBuilder = new StringBuilder(hostLen + 3 + port.length());
        // The length check keeps an empty host away from charAt; "[::1]" is kept as is, while
        // "::1" becomes "[::1]".
        if (hostLen > 1 && host.charAt(0) == '[' && host.charAt(hostLen - 1) == ']') {
            return stringBuilder.append(host); // host already enclosed with '[' and ']'
        } else {
            return stringBuilder.append('[').append(host).append(']');
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        _log.trace("{}WebSocket Client closed! {}", name, ctx.channel());
        // tryFailure leaves a promise that has already completed unchanged, so a close after
        // success does not overwrite that success.
        if (!finished.get()) {
            setProxyConnectFailure(new PrematureChannelClosureException());
        }

        super.channelUnregistered(ctx);
    }


    @Override
    protected void channelRead0(final ChannelHandlerContext ctx, Object msg) {
        // Until finished is set, every inbound message is treated as the proxy reply; after that,
        // messages are passed on to the next handler.
        if (!finished.get()) {
            finishProxyConnect(ctx, msg);
        } else {
            ctx.fireChannelRead(msg);
        }

    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        super.channelReadComplete(ctx);
    }

    /**
     * Exceptions thrown here go to this handler's exceptionCaught, which logs them and closes the
     * channel. A 407 reply fails without setting finished or removing the codec.
     */
    private void finishProxyConnect(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpResponse) {
            HttpResponse message = (HttpResponse) msg;
            HttpResponseStatus status = message.status();
            if (status.equals(HttpResponseStatus.PROXY_AUTHENTICATION_REQUIRED)) {
                IllegalStateException illegalStateException =
                        new IllegalStateException("unexpected proxy response (status="
                                                  + message.status() + ", content=" + getMessageContentInUTF8(message) + ')');
                setProxyConnectFailure(illegalStateException);
                throw illegalStateException;

            }
            // The proxy phase ends before the status is checked; for example, a 502 reply restores
            // the pipeline and then fails the promise.
            finished.set(true);
            removeProxyHttpCodec(ctx.pipeline());
            if (status.equals(HttpResponseStatus.OK)) {
                setProxyConnectSuccess();
            } else {
                IllegalStateException illegalStateException =
                        new IllegalStateException("unexpected proxy response (status="
                                                  + message.status() + ", content=" + getMessageContentInUTF8(message) + ')');
                setProxyConnectFailure(illegalStateException);
                throw illegalStateException;
            }
        } else {
            IllegalStateException illegalStateException =
                    new IllegalStateException("unexpected response type " + msg.getClass().getCanonicalName());
            setProxyConnectFailure(illegalStateException);
            throw illegalStateException;

        }
    }

    /**
     * A ByteBufHolder such as a full response yields its body; a plain decoded HttpResponse is not
     * a ByteBufHolder, so its toString is used.
     */
    static String getMessageContentInUTF8(Object message) {
        String s;

        if (message instanceof ByteBufHolder) {
            s = ((ByteBufHolder) message).content().toString(CharsetUtil.UTF_8);
        } else {
            s = String.valueOf(message);
        }
        return s;
    }


    /**
     * Reverses addProxyHttpCodec and then appends the handlers from setHandlers; the flag makes a
     * second call do nothing.
     */
    private void removeProxyHttpCodec(ChannelPipeline pipeline) {
        proxyHttpCodecConfiguredLock.lock();
        try {
            if (proxyHttpCodecConfigured) {
                proxyHttpCodecConfigured = false;
                pipeline.remove("proxyDecoder");
                pipeline.remove("proxyEncoder");
                pipeline.remove(this);
                handlers.forEach(h -> pipeline.addLast(h.getKey(), h.getValue()));

            }
        } finally {
            proxyHttpCodecConfiguredLock.unlock();
        }
    }

    /**
     * Removing this handler and re-adding it puts it after the codec, under the name
     * "proxyHandler"; the flag prevents a second call from adding duplicate names, which Netty
     * rejects.
     */
    private void addProxyHttpCodec(ChannelPipeline pipeline) {
        proxyHttpCodecConfiguredLock.lock();
        try {
            if (!proxyHttpCodecConfigured) {
                pipeline.remove(this);
                pipeline.addLast("proxyDecoder", new HttpResponseDecoder());
                pipeline.addLast("proxyEncoder", new HttpRequestEncoder());
                pipeline.addLast("proxyHandler", this);
                proxyHttpCodecConfigured = true;
            }
        } finally {
            proxyHttpCodecConfiguredLock.unlock();
        }
    }

    /**
     * Only exceptions whose cause is a ClosedChannelException are dropped silently without closing
     * the channel; every other exception is logged and closes it.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable e) {


        if (!finished.get()) {
            setProxyConnectFailure(e);
        }

        if (e.getCause() != null && (e.getCause() instanceof ClosedChannelException)) {
            return;
        }
        _log.warn("exception in ws connection {} (channel: {}", name, ctx.channel(), e);
        ctx.channel().close();
    }

    /**
     * Only the reference is stored; the list is read when the tunnel succeeds.
     */
    public void setHandlers(LinkedList<Pair<String, ChannelHandler>> handlers) {
        this.handlers = handlers;
    }

    /**
     * The read lock keeps this read consistent with channelRegistered, which replaces the promise
     * under the write lock.
     */
    public ChannelFuture getProxyConnect() {
        proxyConnectLock.readLock().lock();
        try {
            return proxyConnect;
        } finally {
            proxyConnectLock.readLock().unlock();
        }
    }

    private void setProxyConnectFailure(Throwable cause) {
        // The read lock is enough here because only the reference is read; replacing it takes the
        // write lock. A promise that is already complete keeps its first result.
        proxyConnectLock.readLock().lock();
        try {
            if (proxyConnect != null) {
                proxyConnect.tryFailure(cause);
            } else {
                _log.warn("Cannot setFailure({}) of not yet created proxyConnect (connection: {})", cause, name);
            }
        } finally {
            proxyConnectLock.readLock().unlock();
        }
    }

    /**
     * trySuccess has no effect if a failure has already completed the promise.
     */
    private void setProxyConnectSuccess() {
        proxyConnectLock.readLock().lock();
        try {
            if (proxyConnect != null) {
                proxyConnect.trySuccess();
            } else {
                _log.warn("Cannot setSuccess() of not yet created proxyConnect (connection: {})", name);
            }
        } finally {
            proxyConnectLock.readLock().unlock();
        }
    }

}

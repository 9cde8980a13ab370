/*
 * Opens a client WebSocket connection over Netty and exposes it as a pair of blocking Java
 * streams, so byte-oriented code can run over binary WebSocket frames. The constructor builds the
 * pipeline, optionally through an HTTP proxy, connects and completes the handshake before
 * returning. Incoming frame bytes reach writeBuffer, which queues copies in OurInputStream;
 * readers block on that queue, and reads are paused and resumed as the queue grows and drains.
 * Bytes written to OurOutputStream are collected and sent as one binary frame per flush. The
 * closed flag, set once by close(), makes both streams fail or end.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import com.torlelin.cloudagent.api.GlobalTrustConf;
import com.torlelin.cloudagent.api.netty4.Netty4Utils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SimpleTrustManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OurWsImpl {
    private static final Logger _log = LoggerFactory.getLogger(OurWsImpl.class);
    /**
     * Also serves as the time limit, in seconds, for the encoder-removal signal after the
     * handshake.
     */
    private static final long WAIT_FOR_WS_HANDSHAKE_TIMEOUT_SEC = 3;

    /**
     * Connection-wide flag, flipped once by close(); the output stream checks it on every call,
     * while the input stream keeps a separate flag of its own.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private final Channel channel;
    private OurOutputStream outputStream = new OurOutputStream();
    private OurInputStream inputStream = new OurInputStream();
    private final String additionalInfo;
    /**
     * Soft limit on queued inbound bytes, 5 * 1024 * 1024 = 5,242,880; above it the channel stops
     * reading, and above twice this amount addData throws.
     */
    private final int inBufferSize = 5 * 1024 * 1024;  //5M
    /**
     * True while channel reads are paused because the inbound queue grew past inBufferSize;
     * addData sets it and waitForHeadBuffer clears it when the queue runs empty.
     */
    private AtomicBoolean inboundBlocked = new AtomicBoolean(false);
    /**
     * Read wait in milliseconds; only values above zero bound the wait, so zero or a negative
     * value waits forever.
     */
    private int soTimeout = 0; //infinite

    /**
     * Blocks until the TCP connection, any proxy tunnel and the WebSocket handshake are done; any
     * failure closes what was opened and surfaces as a RuntimeException.
     */
    OurWsImpl(String additionalInfo, URI uri, Bootstrap clientBootstrap) {
        this.additionalInfo = additionalInfo;
        try {
            // TLS is used for both wss and https schemes; for any other scheme the pipeline gets
            // no ssl handler.
            boolean ssl = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            final SslContext sslCtx;
            if (ssl) {
                // The server's certificate must also be issued for the host of the URI.
                SslContextBuilder sslContextBuilder = SslContextBuilder.forClient().trustManager(new PreconfiguredTrustManagerFactory())
                        .endpointIdentificationAlgorithm("HTTPS");
                sslCtx = sslContextBuilder.build();
            } else {
                sslCtx = null;
            }

            // Version 13 handshake with no subprotocol, extensions not allowed and a maximum frame
            // payload of 256 * 1024 bytes.
            final WebSocketClientHandshaker handshaker =
                    WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13,
                            null, false, new DefaultHttpHeaders(), 256 * 1024);

            // Capacity one: the encoder's handlerRemoved puts a single token here, which the
            // constructor waits for after the handshake.
            ArrayBlockingQueue<Object> waitTillEncoderRemoved = new ArrayBlockingQueue<>(1);
            InetSocketAddress remoteAddress = new InetSocketAddress(uri.getHost(), uri.getPort());
            // Null means a direct connection; otherwise the left side is the proxy handler and the
            // right side the proxy's socket address to dial.
            Pair<ProxyHandler, SocketAddress> proxyConf = configureProxy(uri);

            ChannelHandler initializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) {
                    ChannelPipeline pipeline = ch.pipeline();
                    // Kept in pipeline order: ssl first when present, then HTTP decoder, 1 MiB
                    // aggregator, encoder and the WebSocket handler last.
                    LinkedList<Pair<String, ChannelHandler>> handlers = new LinkedList<>();
                    if (sslCtx != null) {
                        handlers.add(Pair.of("ssl", sslCtx.newHandler(ch.alloc(), uri.getHost(), uri.getPort())));
                    }
                    handlers.add(Pair.of("decoder", new HttpResponseDecoder()));
                    handlers.add(Pair.of("aggregator", new HttpObjectAggregator(1048576)));
                    // Overridden only to signal removal; the finally block sends the token even if
                    // the superclass removal throws.
                    HttpRequestEncoder encoder = new HttpRequestEncoder() {
                        @Override
                        public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
                            try {
                                super.handlerRemoved(ctx);
                            } finally {
                                waitTillEncoderRemoved.add(Boolean.TRUE);
                            }
                        }
                    };
                    handlers.add(Pair.of("encoder", encoder));
                    // The handler gets a method reference to writeBuffer, tying incoming payloads
                    // to this instance's input stream.
                    handlers.add(Pair.of("ws-handler", new WebSocketClientHandler(handshaker, OurWsImpl.this::writeBuffer, additionalInfo)));
                    // With a proxy, only the proxy handler enters the pipeline at first and is
                    // handed the whole list; without one, the list is added directly in order.
                    if (proxyConf != null) {
                        ProxyHandler proxyHandler = proxyConf.getKey();
                        proxyHandler.setHandlers(handlers);
                        pipeline.addLast("proxyHandler", proxyHandler);
                    } else {
                        handlers.forEach(h -> pipeline.addLast(h.getKey(), h.getValue()));
                    }
                }
            };

            clientBootstrap.handler(initializer);
            ChannelFuture future;
            // Through a proxy, the first sync waits for the TCP connection to the proxy, and the
            // second future, from the proxy handler, is then waited on before the handshake.
            if (proxyConf != null) {
                future = clientBootstrap.connect(proxyConf.getRight());
                future.sync();
                future = proxyConf.getKey().getProxyConnect();
            } else {
                future = clientBootstrap.connect(remoteAddress);
            }

            // Waiting here makes the channel available before the handshake is started on it.
            ChannelFuture sync = future.sync();
            channel = sync.channel();

            //Wait for connection establishing
            handshaker.handshake(channel).sync();

            // A null poll means no token arrived within three seconds; this only logs, and
            // construction continues.
            if (waitTillEncoderRemoved.poll(WAIT_FOR_WS_HANDSHAKE_TIMEOUT_SEC, TimeUnit.SECONDS) == null) {
                _log.warn("{} HttpRequestEncoder has not been removed during {}s, which might cause a problem in further sending binary information over a web-socket: they should not be sent unless encoder is removed because they should not pass through it",
                        additionalInfo, WAIT_FOR_WS_HANDSHAKE_TIMEOUT_SEC);
            }


            // When the channel closes for any reason, close() runs; a later call finds the flag
            // already set and does nothing.
            channel.closeFuture().addListener(cf -> {
                if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                    _log.debug("{} close of stream detected - closing input stream {}", additionalInfo, inputStream.code);
                }
                close();
            });

            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}socket connected IN : {}, OUT : {}", additionalInfo, inputStream.code, outputStream.code, new Exception());
            }
        } catch (Exception e) {
            // The channel field may not be assigned yet when this runs, and close() checks it for
            // null before using it.
            close();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Could not connect to " + uri);
        }
    }

    /**
     * Asks the default ProxySelector which proxy to use for this URI, returning null when the
     * connection should go direct.
     */
    private Pair<ProxyHandler, SocketAddress> configureProxy(URI remoteAddress) throws URISyntaxException {
        // ws and wss are rewritten to http and https, keeping every other URI part, before the
        // selector is asked.
        if (remoteAddress.getScheme().equals("ws") || remoteAddress.getScheme().equals("wss")) {
            String scheme = "ws".equals(remoteAddress.getScheme()) ? "http" : "https";
            remoteAddress = new URI(scheme, remoteAddress.getUserInfo(), remoteAddress.getHost(), remoteAddress.getPort(),
                    remoteAddress.getPath(), remoteAddress.getQuery(), remoteAddress.getFragment());
        }
        List<Proxy> proxies = ProxySelector.getDefault().select(remoteAddress);
        if (proxies == null || proxies.isEmpty()) {
            return null;
        }
        // A list made only of DIRECT entries also means no proxy is needed.
        if (proxies.stream().allMatch(proxy -> proxy.type().equals(Proxy.Type.DIRECT))) {
            return null;
        }
        // Only the first proxy is used; the rest are ignored apart from the warning below.
        Proxy proxy = proxies.get(0);

        if (proxies.size() > 1) {
            _log.warn("configureProxy - found multiple proxies, will use the first one - {}", proxy);
        }
        // The handler targets the real remote host and port, while the address to dial is the
        // proxy's own.
        return Pair.of(getProxyHandler(remoteAddress), fixSocketAddress(proxy.address()));
    }

    /**
     * Rebuilds a proxy address from its text form when that text carries a host name before the
     * slash; null stays null, and a parse failure logs and returns the address unchanged.
     */
    private SocketAddress fixSocketAddress(SocketAddress address) {
        if (address == null) {
            return null;
        }
        //this fix is here for some cases when address is 'proxy.localdomain/192.168.0.241:8080'
        //instead of '192.168.0.241:8080'
        try{
            String add = address.toString();
            String legalPrefix = "/";
            // Text starting with a slash has no host name part, so the address is already usable
            // as it stands.
            if (add.startsWith(legalPrefix)) {
                return address;
            }
            // 'name/ip' keeps the ip; an unresolved 'name/<unresolved>' keeps the name
            String host = add.substring(0, add.indexOf(":"));
            // For 'proxy/ip:8080' the host becomes 'ip'; for 'proxy/<unresolved>:8080' it becomes
            // 'proxy', so that name is resolved again.
            host = host.endsWith("/<unresolved>") ? host.substring(0, host.indexOf("/")) : host.substring(host.indexOf("/") + 1);
            // The port is everything after the first colon, so 'host:8080' gives 8080.
            int port = Integer.parseInt(add.substring(add.indexOf(":")+1));
            return new InetSocketAddress(host, port);
        } catch (Exception e) {
            _log.error("Failed to fix address: " + address.toString(), e);
            return address;
        }
    }

    /**
     * Credentials come from the http.proxyUser and http.proxyPassword system properties and are
     * null when those are not set.
     */
    private ProxyHandler getProxyHandler(URI remoteAddress) {
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyCred = System.getProperty("http.proxyPassword");
        InetSocketAddress add = new InetSocketAddress(remoteAddress.getHost(), remoteAddress.getPort());
        return new ProxyHandler(add, proxyUser, proxyCred, "proxyHandler");
    }

    /**
     * Takes effect on the next read that has to wait for data; a read already waiting keeps its
     * old limit.
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public int getSoTimeout() {
        return this.soTimeout;
    }

    /**
     * Collects bytes in memory and sends them as a single binary frame on each flush; every write
     * method throws IOException once the connection flag is set.
     */
    private class OurOutputStream extends OutputStream {
        /**
         * Identity hash used only to tell streams apart in log lines.
         */
        int code = System.identityHashCode(this);
        private ByteArrayOutputStream delegate = new ByteArrayOutputStream();

        @Override
        public void write(byte[] b) throws IOException {
            write(b, 0, b.length);
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public synchronized void write(int b) throws IOException {
            if (closed.get()) {
                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}OUT {} write", additionalInfo, code);
            }
            delegate.write(b);
            // Single-byte writes are batched until 16 bytes are pending, so a byte-by-byte writer
            // sends frames of 16 bytes rather than one per byte.
            if (delegate.size() >= 16) {
                flush();
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed.get()) {
                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}OUT {} write {}", additionalInfo, code, len);
            }
            delegate.write(b, off, len);
            // Array writes are sent at once, so each call becomes one frame holding any earlier
            // pending bytes as well.
            flush();
        }

        @Override
        public synchronized void flush() throws IOException {
            if (closed.get()) {
                throw new IOException(additionalInfo + "OUT " + code + " tows socket is closed");
            }
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}OUT {} flush ", additionalInfo, code);
            }
            // The pending bytes are taken and the buffer reset before sending, so if send throws,
            // those bytes are not kept for a retry.
            byte[] bytes = delegate.toByteArray();
            delegate.reset();
            send(bytes);
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}OUT {} sent {}", additionalInfo, code, bytes.length);
            }
        }
    }

    /**
     * Blocking input stream over a queue of byte buffers filled by addData from the Netty side;
     * reads take from the head and put partly read buffers back at the head, so byte order is
     * kept.
     */
    public class OurInputStream extends InputStream {
        int code = System.identityHashCode(this);
        /**
         * Unbounded deque, so memory is limited only by the pause at inBufferSize and the overflow
         * check in addData.
         */
        private final LinkedBlockingDeque<ByteBuffer> data = new LinkedBlockingDeque<>();
        /**
         * Own flag, set by closeStream; once set and the queue is drained, reads return -1 instead
         * of waiting.
         */
        private AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * This buffer is offered on close so that a reader blocked in take() or poll() wakes up. It
         * carries no data: taking it gives end of stream.
         */
        private final ByteBuffer EMPTY_MARKER = ByteBuffer.allocate(0);
        /**
         * Running count of queued bytes, kept by increaseSize and decreaseSize so available()
         * needs no walk over the queue.
         */
        private AtomicInteger size = new AtomicInteger(0);
        private AtomicInteger sizeCheckCounter = new AtomicInteger(0);

        /**
         * Returns the next byte as 0..255, -1 at end of stream, or throws IOException when
         * soTimeout passes with no data.
         */
        @Override
        public synchronized int read() throws IOException {
            try {

                ByteBuffer take = waitForHeadBuffer();
                if (take == null) {
                    if (closed.get()) {
                        return -1;
                    }
                    if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                        _log.debug("{}IN {} read failed", additionalInfo, code);
                    }
                    throw new IOException(additionalInfo + "IN " + code + "Read timeout");
                }
                byte b = take.get();
                returnBufferIfNotEmpty(take);
                // Masking keeps a byte of 0xFF from being returned as -1, which would mean end of
                // stream.
                return b & 0xFF;
            } catch (InterruptedException e) {
                if (closed.get()) {
                    return -1;
                }
                throw new IOException(e);
            }
        }

        /**
         * A buffer with bytes left goes back to the front, and its remaining count is added back
         * to size.
         */
        private void returnBufferIfNotEmpty(ByteBuffer take) {
            if (take.hasRemaining()) {
                data.addFirst(take);
                increaseSize(take);
            }
        }

        /**
         * Called with the bytes still remaining, so adding and later removing the same buffer
         * keeps size balanced.
         */
        private void increaseSize(ByteBuffer take) {
            size.accumulateAndGet(take.remaining(), (left, right) -> left + right);
        }


        private void decreaseSize(ByteBuffer take) {
            if (take != null) {
                size.accumulateAndGet(take.remaining(), (left, right) -> left - right);
            }
        }

        /**
         * Returns the head buffer with its bytes removed from size, or null on timeout, on a
         * closed and empty stream, or when the close marker is taken.
         */
        private ByteBuffer waitForHeadBuffer() throws InterruptedException {
            ByteBuffer take = null;
            // Data queued before the close is still handed out. Once the queue is empty, a closed
            // stream gives null without waiting, so reads then return -1.
            if (null == (take = data.poll()) && !closed.get()) {
                //before waiting for new data lets check if we need to unblock channel
                if (inboundBlocked.compareAndSet(true, false)) {
                    if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                        _log.debug("{}IN  {} setting inbound chanel readable", additionalInfo, code);
                    }
                    Netty4Utils.resumeChannelReadability(channel);
                }
                if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                    _log.debug("{}IN  {} trying to read for {} millis", additionalInfo, code, soTimeout);
                }
                // soTimeout is read here on each wait, so a change applies from the next read that
                // blocks.
                if (soTimeout > 0) {
                    take = data.poll(soTimeout, TimeUnit.MILLISECONDS);
                } else {
                    take = data.take();
                }
            }
            // The marker is compared by identity; it is never returned to callers and its removal
            // does not change size.
            if (take == EMPTY_MARKER) {
                return null;
            }
            if (take != null) {
                decreaseSize(take);
            }
            return take;
        }

        /**
         * Waits only for the first buffer and then copies from later ones without waiting, so it
         * may return fewer than len bytes.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            try {
                ByteBuffer take = waitForHeadBuffer();
                if (take == null) {
                    if (closed.get()) {
                        return -1;
                    }
                    if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                        _log.debug("{}IN {} read(byte[], int off, int len) failed, len={}", additionalInfo, code, len);
                    }
                    throw new IOException("Read timeout on " + channel);
                }

                // Example: len 10 with queued buffers of 4 and 8 bytes copies 4, then 6 of the
                // next, puts the 2 left back at the front and returns 10.
                int result = 0;
                while (take != null) {
                    if (len <= 0) {
                        break;
                    }
                    if (take.remaining() >= len) {
                        take.get(b, off, len);
                        result += len;
                        returnBufferIfNotEmpty(take);
                        take = null;
                    } else {
                        int remaining = take.remaining();
                        take.get(b, off, remaining);
                        off += remaining;
                        len -= remaining;
                        result += remaining;
                        // poll without waiting: once the queue is empty, take becomes null and the
                        // loop ends with what was copied.
                        take = data.poll();
                        decreaseSize(take);
                    }
                }
                if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                    _log.debug("{}IN  {} read {}", additionalInfo, code, result);
                }
                return result;
            } catch (InterruptedException e) {
                if (closed.get()) {
                    return -1;
                }
                throw new IOException(e);
            }
        }

        /**
         * Reports the queued byte count, not just the head buffer, so a read may block less than
         * this suggests but never need wait while it is positive.
         */
        @Override
        public int available() {
            return size.get();
        }

        @Override
        public synchronized int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        /**
         * The inherited skip reads and discards through read(byte[], int, int), so it may wait or
         * throw like a read.
         */
        @Override
        public synchronized long skip(long n) throws IOException {
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}IN  {} skipping {} bytes", additionalInfo, code, n);
            }
            long skip = super.skip(n);
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}IN  {} skip", additionalInfo, code);
            }
            return skip;
        }

        @Override
        public void close() {
            closeStream();
        }

        /**
         * Marks the stream closed and, only when nothing is queued, offers the marker to wake a
         * reader blocked in take() or poll().
         */
        private void closeStream() {
            closed.set(true);
            // With bytes still queued no marker is added; readers drain them and then see the
            // closed flag in waitForHeadBuffer.
            if (available() == 0) {
                try {
                    if (!data.offer(EMPTY_MARKER, 50, TimeUnit.MILLISECONDS)) {
                        _log.warn("Failed to add EMPTY_MARKER to queue, space is not available");
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Adds a buffer at the tail and applies backpressure; the buffer is queued before any
         * check, so even an overflow leaves it in the queue.
         */
        public void addData(ByteBuffer buffer) {
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}IN {} add data {}", additionalInfo, code, buffer.remaining());
            }
            data.addLast(buffer);
            increaseSize(buffer);
            if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                _log.debug("{}IN {} data added", additionalInfo, code);
            }
            // Only the first crossing pauses reads; later calls find inboundBlocked already true
            // and skip the pause.
            if (size.get() > inBufferSize) {
                if (OurWsImpl.this.inboundBlocked.compareAndSet(false, true)) {
                    _log.warn("{}IN  {} setting inbound chanel not readable", additionalInfo, code);
                    Netty4Utils.pauseChannelReadability(channel);
                }
                if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                    _log.debug("{}IN {} buffer size if already {}", additionalInfo, code, inBufferSize);
                }
            }
            // Recounts all queued bytes instead of trusting size; above 2 * 5,242,880 = 10,485,760
            // bytes the call throws, and the exception reaches whoever called writeBuffer.
            int[] sum = {0};
            data.forEach(d -> {
                sum[0] += d.remaining();
            });
            if (sum[0] > 2 * inBufferSize) {
                _log.error("{}IN  {} chanel [{}] - buffer overflow, current size in bytes: {}", additionalInfo, code, channel, sum[0]);
                throw new BufferOverflowException();
            }
        }
    }

    /**
     * The same stream instance is returned every time, so all callers share one read position.
     */
    public InputStream getInputStream() {
        return this.inputStream;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    public boolean isConnected() {
        return alive();
    }

    public boolean isClosed() {
        return !alive();
    }

    final void writeBuffer(ByteBuf buff) {
        // The readable bytes are copied out of the Netty buffer before being queued. An empty frame
        // carries no data, so nothing is queued for it.
        if (buff.isReadable()) {
            inputStream.addData(ByteBuffer.wrap(ByteBufUtil.getBytes(buff)));
        }
    }

    /**
     * Wraps the array without copying it into one binary frame; the write is asynchronous, and a
     * failed send is only logged by the listener.
     */
    public void send(byte[] bytes) {
        if (alive()) {
            ByteBuf binaryData = Unpooled.wrappedBuffer(bytes);
            BinaryWebSocketFrame binaryFrame = new BinaryWebSocketFrame(binaryData);
            writeAndFlushChannel(binaryFrame);
        } else {
            throw new RuntimeException(additionalInfo + " OUT tows socket is closed");
        }
    }

    /**
     * Returns the future so callers may wait on it; the listener logs the frame on success at
     * debug level and on failure as an error.
     */
    private ChannelFuture writeAndFlushChannel(Object msg) {
        ChannelFuture future = channel.writeAndFlush(msg);
        future.addListener(l -> {
            if (l.isSuccess()) {
                if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                    _log.debug("Sent a BinaryWebSocketFrame " + msg);
                }
            } else {
                _log.error("{} Failed to send a BinaryWebSocketFrame {}", additionalInfo, msg);
            }
        });
        return future;
    }

    /**
     * The channel check also covers a remote close that the closeFuture listener has not yet
     * handled.
     */
    public boolean alive() {
        return !closed.get() && channel != null && channel.isOpen();
    }

    /**
     * compareAndSet runs the shutdown only once, whether called by the user, the close listener or
     * the constructor's error path.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // The input stream is closed first so blocked readers wake and return -1 instead of
            // waiting for data that will not come.
            inputStream.closeStream();
            if (channel != null) {
                try {
                    if (Netty4Utils.shouldDebugNettyTraffic(_log)) {
                        _log.debug("closing tows socket from {}",  channel.localAddress());
                    }
                    // A close frame is queued before the channel is closed, and the call then
                    // waits for the close to finish.
                    channel.writeAndFlush(new CloseWebSocketFrame());
                    channel.close();
                    channel.closeFuture().sync();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so callers still see that the thread was
                    // interrupted during the wait.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Ignores both init forms and always hands out the trust managers held by GlobalTrustConf,
     * used for the TLS context built in the constructor.
     */
    private static class PreconfiguredTrustManagerFactory extends SimpleTrustManagerFactory {

        @Override
        protected void engineInit(KeyStore keyStore) {

        }

        @Override
        protected void engineInit(ManagerFactoryParameters managerFactoryParameters) {

        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return GlobalTrustConf.instance().getTrustManagers();
        }
    }
}

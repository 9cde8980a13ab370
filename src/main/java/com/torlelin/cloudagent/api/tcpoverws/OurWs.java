/*
 * Provides a Socket whose streams come from an OurWsImpl connection built on a Netty Bootstrap
 * with its own event loop group. init must run first: it fills in a default host, scheme and port
 * from the URI, creates the loop group and the bootstrap, registers the group's closer with
 * ReleaseResourcesOnFinalize, and then builds the OurWsImpl. The stream, liveness, timeout and
 * close calls all delegate to that OurWsImpl. close runs its body at most once: it closes the
 * impl, then shuts the loop group down and waits for it to end. The channel class used by the
 * bootstrap wraps each pipeline() result in a forwarding pipeline.
 */
package com.torlelin.cloudagent.api.tcpoverws;

import com.torlelin.cloudagent.api.ReleaseResourcesOnFinalize;
import com.torlelin.cloudagent.api.netty4.DhmNioEventLoopGroup;
import com.torlelin.cloudagent.api.netty4.DhmNioEventLoopGroupSource;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelProgressivePromise;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.EventExecutorGroup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every overridden method reads ourImpl, which only init sets, so calling one before init throws
 * NullPointerException.
 */
class OurWs extends Socket {

	/**
	 * Host used when the URI has no host part.
	 */
	private static final String LOCAL_HOST_IP = "127.0.0.1";

	/**
	 * Passed to Bootstrap.channel(Class), so Netty creates it reflectively; it must stay public
	 * static with a no-argument constructor.
	 */
	public static class OurWsNioSocketChannel extends NioSocketChannel {

		@Override
		public ChannelPipeline pipeline() {
			// Each call allocates a new wrapper, so two calls return distinct objects backed by
			// the same pipeline; comparing the returned pipelines by identity is never true.
			return new OurWsChannelPipeline(super.pipeline());
		}
	}

	/**
	 * Forwards every call unchanged to basePipeline and returns the base pipeline's own result, so
	 * chained calls such as addLast(...).addLast(...) continue on the base pipeline rather than on
	 * this wrapper.
	 */
	private static class OurWsChannelPipeline implements ChannelPipeline {

		/**
		 * The channel's real pipeline, which receives every forwarded call.
		 */
		private final ChannelPipeline basePipeline;

		OurWsChannelPipeline(ChannelPipeline basePipeline) {
			this.basePipeline = basePipeline;
		}

		@Override
		public ChannelPipeline addFirst(String name, ChannelHandler handler) {
			return basePipeline.addFirst(name, handler);
		}

		@Override
		public ChannelPipeline addFirst(EventExecutorGroup group, String name, ChannelHandler handler) {
			return basePipeline.addFirst(group, name, handler);
		}

		@Override
		public ChannelPipeline addLast(String name, ChannelHandler handler) {
			return basePipeline.addLast(name, handler);
		}

		@Override
		public ChannelPipeline addLast(EventExecutorGroup group, String name, ChannelHandler handler) {
			return basePipeline.addLast(group, name, handler);
		}

		@Override
		public ChannelPipeline addBefore(String baseName, String name, ChannelHandler handler) {
			return basePipeline.addBefore(baseName, name, handler);
		}

		@Override
		public ChannelPipeline addBefore(EventExecutorGroup group, String baseName, String name, ChannelHandler handler) {
			return basePipeline.addBefore(group, baseName, name, handler);
		}

		@Override
		public ChannelPipeline addAfter(String baseName, String name, ChannelHandler handler) {
			return basePipeline.addAfter(baseName, name, handler);
		}

		@Override
		public ChannelPipeline addAfter(EventExecutorGroup group, String baseName, String name, ChannelHandler handler) {
			return basePipeline.addAfter(group, baseName, name, handler);
		}

		@Override
		public ChannelPipeline addFirst(ChannelHandler... handlers) {
			return basePipeline.addFirst(handlers);
		}

		@Override
		public ChannelPipeline addFirst(EventExecutorGroup group, ChannelHandler... handlers) {
			return basePipeline.addFirst(group, handlers);
		}

		@Override
		public ChannelPipeline addLast(ChannelHandler... handlers) {
			return basePipeline.addLast(handlers);
		}

		@Override
		public ChannelPipeline addLast(EventExecutorGroup group, ChannelHandler... handlers) {
			return basePipeline.addLast(group, handlers);
		}

		@Override
		public ChannelPipeline remove(ChannelHandler handler) {
			return basePipeline.remove(handler);
		}

		@Override
		public ChannelHandler remove(String name) {
			return basePipeline.remove(name);
		}

		@Override
		public <T extends ChannelHandler> T remove(Class<T> handlerType) {
			return basePipeline.remove(handlerType);
		}

		@Override
		public ChannelHandler removeFirst() {
			return basePipeline.removeFirst();
		}

		@Override
		public ChannelHandler removeLast() {
			return basePipeline.removeLast();
		}

		@Override
		public ChannelPipeline replace(ChannelHandler oldHandler, String newName, ChannelHandler newHandler) {
			return basePipeline.replace(oldHandler, newName, newHandler);
		}

		@Override
		public ChannelHandler replace(String oldName, String newName, ChannelHandler newHandler) {
			return basePipeline.replace(oldName, newName, newHandler);
		}

		@Override
		public <T extends ChannelHandler> T replace(Class<T> oldHandlerType, String newName, ChannelHandler newHandler) {
			return basePipeline.replace(oldHandlerType, newName, newHandler);
		}

		@Override
		public ChannelHandler first() {
			return basePipeline.first();
		}

		@Override
		public ChannelHandlerContext firstContext() {
			return basePipeline.firstContext();
		}

		@Override
		public ChannelHandler last() {
			return basePipeline.last();
		}

		@Override
		public ChannelHandlerContext lastContext() {
			return basePipeline.lastContext();
		}

		@Override
		public ChannelHandler get(String name) {
			return basePipeline.get(name);
		}

		@Override
		public <T extends ChannelHandler> T get(Class<T> handlerType) {
			return basePipeline.get(handlerType);
		}

		@Override
		public ChannelHandlerContext context(ChannelHandler handler) {
			return basePipeline.context(handler);
		}

		@Override
		public ChannelHandlerContext context(String name) {
			return basePipeline.context(name);
		}

		@Override
		public ChannelHandlerContext context(Class<? extends ChannelHandler> handlerType) {
			return basePipeline.context(handlerType);
		}

		@Override
		public Channel channel() {
			return basePipeline.channel();
		}

		@Override
		public List<String> names() {
			return basePipeline.names();
		}

		@Override
		public Map<String, ChannelHandler> toMap() {
			return basePipeline.toMap();
		}

		@Override
		public ChannelPipeline fireChannelRegistered() {
			return basePipeline.fireChannelRegistered();
		}

		@Override
		public ChannelPipeline fireChannelUnregistered() {
			return basePipeline.fireChannelUnregistered();
		}

		@Override
		public ChannelPipeline fireChannelActive() {
			return basePipeline.fireChannelActive();
		}

		@Override
		public ChannelPipeline fireChannelInactive() {
			return basePipeline.fireChannelInactive();
		}

		@Override
		public ChannelPipeline fireExceptionCaught(Throwable cause) {
			return basePipeline.fireExceptionCaught(cause);
		}

		@Override
		public ChannelPipeline fireUserEventTriggered(Object event) {
			return basePipeline.fireUserEventTriggered(event);
		}

		@Override
		public ChannelPipeline fireChannelRead(Object msg) {
			return basePipeline.fireChannelRead(msg);
		}

		@Override
		public ChannelPipeline fireChannelReadComplete() {
			return basePipeline.fireChannelReadComplete();
		}

		@Override
		public ChannelPipeline fireChannelWritabilityChanged() {
			return basePipeline.fireChannelWritabilityChanged();
		}

		@Override
		public ChannelPipeline flush() {
			return basePipeline.flush();
		}

		@Override
		public ChannelFuture bind(SocketAddress localAddress) {
			return basePipeline.bind(localAddress);
		}

		@Override
		public ChannelFuture connect(SocketAddress remoteAddress) {
			return basePipeline.connect(remoteAddress);
		}

		@Override
		public ChannelFuture connect(SocketAddress remoteAddress, SocketAddress localAddress) {
			return basePipeline.connect(remoteAddress, localAddress);
		}

		@Override
		public ChannelFuture disconnect() {
			return basePipeline.disconnect();
		}

		@Override
		public ChannelFuture close() {
			return basePipeline.close();
		}

		@Override
		public ChannelFuture deregister() {
			return basePipeline.deregister();
		}

		@Override
		public ChannelFuture bind(SocketAddress localAddress, ChannelPromise promise) {
			return basePipeline.bind(localAddress, promise);
		}

		@Override
		public ChannelFuture connect(SocketAddress remoteAddress, ChannelPromise promise) {
			return basePipeline.connect(remoteAddress, promise);
		}

		@Override
		public ChannelFuture connect(
				SocketAddress remoteAddress, SocketAddress localAddress, ChannelPromise promise) {
			return basePipeline.connect(remoteAddress, localAddress, promise);
		}

		@Override
		public ChannelFuture disconnect(ChannelPromise promise) {
			return basePipeline.disconnect(promise);
		}

		@Override
		public ChannelFuture close(ChannelPromise promise) {
			return basePipeline.close(promise);
		}

		@Override
		public ChannelFuture deregister(ChannelPromise promise) {
			return basePipeline.deregister(promise);
		}

		@Override
		public ChannelOutboundInvoker read() {
			return basePipeline.read();
		}

		@Override
		public ChannelFuture write(Object msg) {
			return basePipeline.write(msg);
		}

		@Override
		public ChannelFuture write(Object msg, ChannelPromise promise) {
			return basePipeline.write(msg, promise);
		}

		@Override
		public ChannelFuture writeAndFlush(Object msg, ChannelPromise promise) {
			return basePipeline.writeAndFlush(msg, promise);
		}

		@Override
		public ChannelFuture writeAndFlush(Object msg) {
			return basePipeline.writeAndFlush(msg);
		}

		@Override
		public ChannelPromise newPromise() {
			return basePipeline.newPromise();
		}

		@Override
		public ChannelProgressivePromise newProgressivePromise() {
			return basePipeline.newProgressivePromise();
		}

		@Override
		public ChannelFuture newSucceededFuture() {
			return basePipeline.newSucceededFuture();
		}

		@Override
		public ChannelFuture newFailedFuture(Throwable cause) {
			return basePipeline.newFailedFuture(cause);
		}

		@Override
		public ChannelPromise voidPromise() {
			return basePipeline.voidPromise();
		}

		@Override
		public Iterator<Map.Entry<String, ChannelHandler>> iterator() {
			return basePipeline.iterator();
		}

	}

	/**
	 * Wraps the event loop group as a Closeable, so ReleaseResourcesOnFinalize and OurWs.close can
	 * both shut it down.
	 */
	private static final class CloseBootstrap implements Closeable {
		private final EventLoopGroup loopGroup;

		private CloseBootstrap(EventLoopGroup loopGroup) {
			this.loopGroup = loopGroup;
		}

		@Override
		public void close() {
			// shutdownGracefully() only starts the shutdown, so the wait below makes close()
			// return only once the group's threads have finished, unless the waiting thread is
			// interrupted; its interrupt flag is then kept.
			loopGroup.shutdownGracefully();
			try {
				loopGroup.terminationFuture().sync();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before logging, so callers further up can still
				// see the interrupt.
				_log.error("Failure in terminationFuture().sync()", e);
			}
		}
	}

	private static Logger _log = LoggerFactory.getLogger(OurWs.class);
	/**
	 * Lets exactly one close() call, even among concurrent callers, run the release steps.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	/**
	 * Set by init; the same object is registered with ReleaseResourcesOnFinalize and closed in
	 * close().
	 */
	private CloseBootstrap bootstrap;
	/**
	 * Set by init; every stream, liveness and timeout call delegates to it.
	 */
	private OurWsImpl ourImpl;

	public void init(URI uri, String remoteDescription) {
		// The label is remoteDescription, or the URI text if that is null, with a trailing space
		// appended.
		String optionalLabel = (remoteDescription == null ? uri.toString() : remoteDescription) + " ";
		String host = uri.getHost();
		host = host == null ? LOCAL_HOST_IP : host; // default to localhost
		String scheme = uri.getScheme();
		scheme = scheme == null ? "http" : scheme; // default to HTTP
		int port = uri.getPort();
		// URI.getPort() returns -1 when the URI has no port. Schemes are compared without regard
		// to case, so WSS also maps to 443.
		if (port == -1) {
			if ("http".equalsIgnoreCase(scheme) || "ws".equalsIgnoreCase(scheme)) {
				port = 80;
			} else if ("https".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
				port = 443;
			} else {
				// For any other scheme the port stays -1, which the URI constructor below treats
				// as no port, so the rebuilt URI has none.
				port = -1;
			}
		}

		// The group belongs to this socket alone; CloseBootstrap shuts it down when the socket
		// closes.
		EventLoopGroup elg = new DhmNioEventLoopGroup(new DhmNioEventLoopGroupSource(getClass()));
		// This local Netty Bootstrap shadows the field of the same name; the field holds the
		// CloseBootstrap assigned below.
		Bootstrap bootstrap = new Bootstrap().group(elg).channel(OurWsNioSocketChannel.class);

		try {
			// Rebuilds the URI with the defaulted scheme, host and port; user info is passed as
			// null, so any user info in the input URI is dropped.
			URI filledUri = new URI(scheme, null, host, port, uri.getPath(), uri.getQuery(), uri.getFragment());
			// The closer is assigned and registered before OurWsImpl is built, so the group is
			// already registered for release if that constructor throws.
			this.bootstrap = new CloseBootstrap(elg);
			ReleaseResourcesOnFinalize.register(this, this.bootstrap);
			this.ourImpl = new OurWsImpl(optionalLabel, filledUri, bootstrap);
		} catch (URISyntaxException impossible) {
			throw new IllegalStateException();
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return ourImpl.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return ourImpl.getOutputStream();
	}

	/**
	 * isConnected and isClosed are both derived from alive(), so this socket always reports
	 * exactly one of the two, unlike a plain Socket, which can be neither connected nor closed.
	 */
	@Override
	public boolean isConnected() {
		return alive();
	}

	@Override
	public boolean isClosed() {
		return !alive();
	}

	/**
	 * Liveness comes only from the impl, not from the closed flag, so the socket can report itself
	 * closed before close() is ever called.
	 */
	public boolean alive() {
		return ourImpl.alive();
	}

	/**
	 * Order matters: the impl is closed first, then ReleaseResourcesOnFinalize is told this socket
	 * was closed explicitly, and finally the loop group is shut down. That last step blocks the
	 * caller until the group's threads end.
	 */
	@Override
	public void close() {
		// compareAndSet lets only the first caller through; later or concurrent calls return at
		// once without waiting for the release to finish.
		if (closed.compareAndSet(false, true)) {
			ourImpl.close();
			ReleaseResourcesOnFinalize.activelyClose(this);
			this.bootstrap.close();
		}
	}

	/**
	 * The closed check uses alive() rather than the closed flag. Zero passes the checks and is
	 * handed to the impl unchanged; negative values are rejected with IllegalArgumentException
	 * instead of SocketException.
	 */
	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		if (isClosed()) {
			throw new SocketException("Socket is closed");
		}
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout can't be negative");
		}

		ourImpl.setSoTimeout(timeout);
	}

	/**
	 * Unlike the setter, there is no closed check here, so the impl's value is returned even after
	 * the socket has closed.
	 */
	@Override
	public synchronized int getSoTimeout() {
		return ourImpl.getSoTimeout();
	}
}

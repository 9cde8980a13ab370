package stubs.agent;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameDecoder;
import io.netty.handler.codec.http.websocketx.WebSocket13FrameEncoder;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import stubs.usbmuxd.UsbmuxdStandIn;

/**
 * Stand-in for the cloud agent (not the real agent): one TCP port that serves
 * <ul>
 * <li>{@code [/path]/experi_ws_forward?port=N}: binary WebSocket frames relayed both ways to TCP
 * port N of this machine;</li>
 * <li>the raw relay: a connection that opens with 'F', 'W' and a 4-byte big-endian port is piped
 * to that port;</li>
 * <li>{@code [/path]/remoting/<service>}: Spring HttpInvoker calls (a serialized RemoteInvocation in,
 * a RemoteInvocationResult out), answered by the handlers given to the constructor.</li>
 * </ul>
 * A port map sends a requested port to another local port, since on one machine the agent's adb
 * port 5037 is the daemon's own.
 * <p>
 * The iOS services start a usbmuxd stand-in on port 27015 with the devices of a data file.
 * <p>
 * Usage: {@code AgentStandIn <port> [--map requested=local]... [--devices usbmuxd-devices.plist]}
 */
public class AgentStandIn {

	private static final int IOS_DEBUG_PORT = 27015;

	private final Map<Integer, Integer> portMap;
	private final Map<String, Function<RemoteInvocation, Object>> services;
	private final EventLoopGroup group = new NioEventLoopGroup();
	private Channel serverChannel;

	public AgentStandIn(Map<Integer, Integer> portMap, Map<String, Function<RemoteInvocation, Object>> services) {
		this.portMap = portMap;
		this.services = services;
	}

	public static void main(String[] args) throws Exception {
		Map<Integer, Integer> portMap = new HashMap<>();
		File devices = new File("stubs/data/usbmuxd-agent.plist");
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("--map")) {
				String[] pair = args[i + 1].split("=");
				portMap.put(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
			} else if (args[i].equals("--devices")) {
				devices = new File(args[i + 1]);
			}
		}
		new AgentStandIn(portMap, Map.of("IosServices", iosServices(devices))).start(Integer.parseInt(args[0]));
		System.out.println("Agent stand-in listening on port " + args[0] + ", port map " + portMap);
	}

	/**
	 * IosDevicesService: startIosDebugServer makes sure a usbmuxd stand-in with the given devices
	 * listens on the agent's iOS debug port 27015 and answers true; other methods fail.
	 */
	public static Function<RemoteInvocation, Object> iosServices(File devices) {
		UsbmuxdStandIn[] usbmuxd = new UsbmuxdStandIn[1];
		return invocation -> {
			if (!invocation.getMethodName().equals("startIosDebugServer")) {
				throw new UnsupportedOperationException(invocation.getMethodName() + " is not served by the agent stand-in");
			}
			synchronized (usbmuxd) {
				if (usbmuxd[0] == null) {
					try {
						usbmuxd[0] = new UsbmuxdStandIn(devices).listenTcp(IOS_DEBUG_PORT);
					} catch (Exception e) {
						throw new IllegalStateException("Could not start usbmuxd on port " + IOS_DEBUG_PORT, e);
					}
				}
			}
			return true;
		};
	}

	public AgentStandIn start(int port) throws InterruptedException {
		serverChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast("detect", new ProtocolDetector());
					}
				}).bind(port).sync().channel();
		return this;
	}

	public void close() {
		serverChannel.close().syncUninterruptibly();
		group.shutdownGracefully();
	}

	/**
	 * Opens a connection to a local port, pipes what it sends back to the given channel in frames
	 * made by wrap, and installs the relay of the given channel's messages to it. A failed connect
	 * closes the given channel.
	 */
	private void relay(ChannelHandlerContext ctx, int requestedPort, Function<ByteBuf, Object> wrap) {
		Channel from = ctx.channel();
		int port = portMap.getOrDefault(requestedPort, requestedPort);
		ChannelFuture target = new Bootstrap().group(from.eventLoop()).channel(NioSocketChannel.class)
				.option(ChannelOption.TCP_NODELAY, true)
				.handler(new ChannelInboundHandlerAdapter() {
					@Override
					public void channelRead(ChannelHandlerContext c, Object msg) {
						from.writeAndFlush(wrap.apply((ByteBuf) msg));
					}

					@Override
					public void channelInactive(ChannelHandlerContext c) {
						from.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
					}
				}).connect("127.0.0.1", port);
		target.addListener(f -> {
			if (!f.isSuccess()) {
				from.close();
			}
		});
		// Messages that come before the connection is made wait for it, in order.
		ctx.pipeline().addAfter(ctx.name(), "relay", new ChannelInboundHandlerAdapter() {
			@Override
			public void channelRead(ChannelHandlerContext c, Object msg) {
				if (msg instanceof PingWebSocketFrame) {
					from.writeAndFlush(new PongWebSocketFrame(((PingWebSocketFrame) msg).content()));
				} else if (msg instanceof CloseWebSocketFrame) {
					ReferenceCountUtil.release(msg);
					from.close();
				} else {
					Object data = msg instanceof WebSocketFrame ? ((WebSocketFrame) msg).content() : msg;
					target.addListener(f -> {
						if (f.isSuccess()) {
							target.channel().writeAndFlush(data);
						} else {
							ReferenceCountUtil.release(data);
						}
					});
				}
			}

			@Override
			public void channelInactive(ChannelHandlerContext c) {
				target.channel().close();
			}
		});
	}

	/**
	 * Tells the raw relay ('F', 'W', port) from HTTP by the first bytes. A WebSocket upgrade is
	 * answered here, since the daemon sends its first frames without waiting for the answer.
	 */
	private class ProtocolDetector extends ByteToMessageDecoder {
		@Override
		protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
			if (in.readableBytes() < 2) {
				return;
			}
			if (in.getByte(in.readerIndex()) == 'F' && in.getByte(in.readerIndex() + 1) == 'W') {
				if (in.readableBytes() >= 6) {
					relay(ctx, in.skipBytes(2).readInt(), buf -> buf);
					ctx.pipeline().remove(this);
				}
				return;
			}
			String text = in.toString(StandardCharsets.ISO_8859_1);
			int headEnd = text.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				return;
			}
			String[] head = text.substring(0, headEnd).split("\r\n");
			QueryStringDecoder target = new QueryStringDecoder(head[0].split(" ")[1]);
			if (target.path().endsWith("/experi_ws_forward") && target.parameters().containsKey("port")) {
				in.skipBytes(headEnd + 4);
				String key = Arrays.stream(head).filter(h -> h.toLowerCase().startsWith("sec-websocket-key:"))
						.map(h -> h.substring(h.indexOf(':') + 1).trim()).findFirst().orElse("");
				ctx.writeAndFlush(Unpooled.copiedBuffer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
						+ "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept(key) + "\r\n\r\n", StandardCharsets.ISO_8859_1));
				relay(ctx, Integer.parseInt(target.parameters().get("port").get(0)), BinaryWebSocketFrame::new);
				ctx.pipeline().addAfter(ctx.name(), "ws-encoder", new WebSocket13FrameEncoder(false))
						.addAfter(ctx.name(), "ws-decoder", new WebSocket13FrameDecoder(true, false, 64 * 1024 * 1024));
			} else {
				ctx.pipeline().addAfter(ctx.name(), "http", new HttpServerCodec())
						.addAfter("http", "aggregate", new HttpObjectAggregator(64 * 1024 * 1024))
						.addAfter("aggregate", "handler", new HttpHandler());
			}
			ctx.pipeline().remove(this);
		}
	}

	private static String accept(String key) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
			String path = new QueryStringDecoder(request.uri()).path();
			String service = path.substring(path.lastIndexOf('/') + 1);
			if (path.contains("/remoting/") && services.containsKey(service)) {
				invoke(ctx, services.get(service), request.content());
			} else {
				respond(ctx, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
			}
		}

		private void invoke(ChannelHandlerContext ctx, Function<RemoteInvocation, Object> service, ByteBuf body)
				throws IOException, ClassNotFoundException {
			RemoteInvocationResult result;
			try (ObjectInputStream in = new ObjectInputStream(new ByteBufInputStream(body))) {
				result = new RemoteInvocationResult(service.apply((RemoteInvocation) in.readObject()));
			} catch (RuntimeException e) {
				result = new RemoteInvocationResult(e);
			}
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			try (ObjectOutputStream out = new ObjectOutputStream(new ByteBufOutputStream(response.content()))) {
				out.writeObject(result);
			}
			response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/x-java-serialized-object");
			respond(ctx, response);
		}

		private void respond(ChannelHandlerContext ctx, FullHttpResponse response) {
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			ctx.writeAndFlush(response);
		}
	}
}

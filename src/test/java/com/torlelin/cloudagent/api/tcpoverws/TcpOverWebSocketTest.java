package com.torlelin.cloudagent.api.tcpoverws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.agent.AgentStandIn;

/**
 * TCP over WebSocket, the way the iOS relay reaches the agent, through the agent stand-in to a
 * local server.
 */
class TcpOverWebSocketTest {

	/**
	 * Shared by all tests and closed in stopAgent.
	 */
	private static AgentStandIn agent;
	private static int agentPort;

	@BeforeAll
	static void startAgent() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			agentPort = free.getLocalPort();
		}
		// Empty maps are passed because the tunnels here go to ports given in each request.
		agent = new AgentStandIn(Map.of(), Map.of()).start(agentPort);
	}

	@AfterAll
	static void stopAgent() {
		agent.close();
	}

	@Test
	void readsWhatThePeerSentBeforeClosingThenEndOfStream() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// The peer writes "bye" and closes straight away, so the data and the close both reach
			// the tunnel before the test reads.
			CompletableFuture.runAsync(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write("bye".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException ignored) {
				}
			});
			try (Socket ws = new TowsSocketFactory("127.0.0.1", agentPort, false).createSocket("127.0.0.1", server.getLocalPort())) {
				// The pause lets the close arrive first, so readAllBytes must return the buffered
				// "bye" and then stop at end of stream instead of dropping the data.
				Thread.sleep(500);
				assertEquals("bye", new String(ws.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
			}

			// This peer sends nothing and closes after 300 ms, while the reader below is already
			// blocked.
			CompletableFuture.runAsync(() -> {
				try (Socket s = server.accept()) {
					Thread.sleep(300);
				} catch (IOException | InterruptedException ignored) {
				}
			});
			try (Socket quiet = new TowsSocketFactory("127.0.0.1", agentPort, false).createSocket("127.0.0.1", server.getLocalPort())) {
				assertEquals(-1, quiet.getInputStream().read(), "a reader waiting when the peer closes gets end of stream");
			}
		}
	}

	@Test
	void anEmptyFrameGivesNoData() throws Exception {
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try (ServerSocket server = new ServerSocket(0)) {
			// Builds the WebSocket directly on the agent's forward endpoint, with the target port
			// in the query string.
			OurWsImpl ws = new OurWsImpl("test ", URI.create("ws://127.0.0.1:" + agentPort + "/experi_ws_forward?port=" + server.getLocalPort()),
					new Bootstrap().group(group).channel(NioSocketChannel.class));
			// An empty buffer before the data must not be delivered as a read of zero bytes or as
			// end of stream.
			ws.writeBuffer(Unpooled.EMPTY_BUFFER);
			ws.writeBuffer(Unpooled.wrappedBuffer(new byte[] {'x', 'y'}));
			InputStream in = ws.getInputStream();
			assertEquals('x', in.read());
			ws.writeBuffer(Unpooled.EMPTY_BUFFER);
			// After 'x' has been read, only 'y' is left. The empty frame in between must not make
			// the read return 0, so the read returns 1.
			assertEquals(1, in.read(new byte[4], 0, 4));
			ws.close();
		} finally {
			group.shutdownGracefully();
		}
	}

	@Test
	void goesThroughANamedProxyAndClosesWhenItRefuses() throws Exception {
		// Saved so that the finally block can put it back even if an assertion fails.
		ProxySelector original = ProxySelector.getDefault();
		try (ServerSocket proxy = new ServerSocket(0)) {
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxy.getLocalPort())));
				}

				@Override
				public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				}
			});
			// Acts as the proxy: reads the first 7 bytes of the request and answers 407. It then
			// drains until the client closes. A 5 s read timeout makes it return the exception
			// text, which fails the assertion below.
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				try (Socket s = proxy.accept()) {
					s.setSoTimeout(5000);
					InputStream in = s.getInputStream();
					String head = new String(in.readNBytes(7), StandardCharsets.US_ASCII);
					s.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
					while (in.read() >= 0) {
						// up to the proxy client's close
					}
					return head;
				} catch (IOException e) {
					return e.toString();
				}
			});
			NioEventLoopGroup group = new NioEventLoopGroup(1);
			try {
				// The proxy refuses, so the OurWsImpl constructor must throw instead of returning
				// an unconnected socket.
				assertThrows(RuntimeException.class, () -> new OurWsImpl("test ", URI.create("ws://10.77.1.1:8090/experi_ws_forward?port=1"),
						new Bootstrap().group(group).channel(NioSocketChannel.class)));
				// "CONNECT" only comes back once the proxy has seen end of stream, so this also
				// checks that the client closed its proxy connection.
				assertEquals("CONNECT", request.get(10, TimeUnit.SECONDS), "the proxy was asked, then its connection closed");
			} finally {
				group.shutdownGracefully();
			}
		} finally {
			ProxySelector.setDefault(original);
		}
	}
}

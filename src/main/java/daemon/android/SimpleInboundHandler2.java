package daemon.android;

import com.torlelin.cloudagent.api.ADBPort;
import com.torlelin.cloudagent.api.GlobalTrustConf;

import forwarder.Forwarder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.function.Supplier;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketVersion;
import org.jboss.netty.handler.ssl.SslContext;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.ssl.util.SimpleTrustManagerFactory;

/**
 * This is based on SimpleInboundHandler, with some methods split so that subclasses can override them.
 *
 * This is a pass through handler that wraps its traffic in a websocket
 */
public class SimpleInboundHandler2 extends SimpleChannelUpstreamHandler {

    private final static Logger _log = Logger.getLogger(SimpleInboundHandler2.class);

    private final ClientSocketChannelFactory cf;
    /**
     * Guards the same write-then-pause and resume pairs as in SimpleInboundHandler, across this
     * handler and the websocket handler built in setupPipeline.
     */
    private final Object trafficLock = new Object();

    // This lock guards against the race condition that overrides the
    // OP_READ flush for inboundChannels output flooding scenario.
    private volatile Channel outboundChannel;
    private final String mRemoteHost;
	private final int mRemotePort;
	/**
	 * An optional path prefix for the websocket URI; null or empty means the root.
	 */
	private String agentPath;
    private boolean secured;

    // this is the port on the android side, as an alternative to the local port
	// that is forwarded according to the mRemotePort
	private int mRemoteInnerPort;
    /**
     * This is created per init call. setupPipeline and connectAndSend both use it, so it must be
     * set before either runs.
     */
    private ClientBootstrap clientBootstrap;

	/**
	 * The same inner-port rule applies: remoteInnerPort equal to remotePort becomes 5037.
	 */
	public SimpleInboundHandler2(ClientSocketChannelFactory cfactory, String remoteHost, int remotePort, String agentPath, boolean secured, int remoteInnerPort) {
		cf = cfactory;
		mRemoteHost = remoteHost;
		mRemotePort = remotePort;
		this.agentPath = agentPath;
		this.secured = secured;

		// the default here is the traditional adb port number
		mRemoteInnerPort = ((remoteInnerPort == remotePort) ? ADBPort.DEFAULT : remoteInnerPort);
	}

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        init(e.getChannel(), null);
    }

    public void init(final Channel inboundChannel, byte[] message) {
		
		// Suspend incoming traffic until connected to the outbound critter.
		//
		// Without this, we'd run into a problem:
		// 1. < Client connects
		// 2. > Forwarder connects to critter
		// 3. < Client sends 'GET / HTTP.1.0'
		// 4. > Forwarder sends 'GET / HTTP.1.0' to critter
		// 5. < Client sends data
		// 6. > Forwarder sends data to peer before connection established
		// 7. (data lost)
		inboundChannel.setReadable(false);

        // The handshaker needs the target URI, so the URI is built first.
        final URI uri = getUri();

        clientBootstrap = new ClientBootstrap(cf);
        final WebSocketClientHandshaker handshaker =
                new WebSocketClientHandshakerFactory().
                        newHandshaker(uri, WebSocketVersion.V13, null, false, Collections.emptyMap());
        // The pipeline factory must be installed before connect, because the connect builds the
        // outbound pipeline from it.
        setupPipeline(inboundChannel, handshaker);

        connectAndSend(inboundChannel, message, handshaker);
    }

    /**
     * outboundChannel is set only after the connect succeeds, and client reading resumes only
     * after the handshake. When a message is given, reading also waits for that message's write to
     * complete, so client bytes cannot overtake it.
     */
    protected void connectAndSend(Channel inboundChannel, byte[] message, WebSocketClientHandshaker handshaker) {
        ChannelFuture future = clientBootstrap.connect(new InetSocketAddress(mRemoteHost, mRemotePort));
        future.addListener(connected -> {

            if (connected.isSuccess()) {
                // Connection attempt succeeded: do "websocket handshake" after successfully connected to outbound channel

                outboundChannel = connected.getChannel();
                if (!inboundChannel.isConnected()) {
                    // The client left while connecting, before there was an outbound channel to close.
                    outboundChannel.close();
                    return;
                }
                final ChannelFuture handshake = handshaker.handshake(outboundChannel);
                handshake.addListener(handshakeResult -> {
                    if (!handshakeResult.isSuccess()) {
                        _log.warn("Could not WS handshake for inbound channel " + inboundChannel, handshakeResult.getCause());
                        // A failed handshake closes the client. channelClosed then flush-closes
                        // the outbound connection.
                        inboundChannel.close();
                    } else if (message != null) {
                        ChannelBuffer buffMessage = ChannelBuffers.copiedBuffer(message);
                        // future.getChannel() is the same channel as outboundChannel here.
                        future.getChannel().write(new BinaryWebSocketFrame(buffMessage)).addListener(sent -> {
                            // Begin to accept incoming traffic.
                            inboundChannel.setReadable(true);
                        });
                    } else {
                        // Begin to accept incoming traffic.
                        inboundChannel.setReadable(true);
                    }
                });

            } else {
                // Close the connection if the connection attempt has failed.
                _log.warn("Could not connect outbound for inbound channel " + inboundChannel, connected.getCause());
                // After a failed connect, outboundChannel stays null, so channelClosed skips the
                // outbound side.
                inboundChannel.close();
            }
        });
    }

    protected void setupPipeline(final Channel inboundChannel, final WebSocketClientHandshaker handshaker) {
        clientBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                final ChannelPipeline pipeline = Channels.pipeline();
                if (secured) {
                    try {
                        // SSL goes first in the pipeline, so the HTTP and websocket bytes pass
                        // through it. Host and port are given to the handler as the peer.
                        SslHandler sslHandler = SslContext.newClientContext(new MySimpleTrustManagerFactory()).
                                newHandler(mRemoteHost, mRemotePort);
                        // The agent's certificate must also be issued for mRemoteHost.
                        SSLParameters sslParameters = sslHandler.getEngine().getSSLParameters();
                        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                        sslHandler.getEngine().setSSLParameters(sslParameters);
                        pipeline.addLast("ssl", sslHandler);
                    } catch (SSLException e) {
                        // Without the SSL handler no outbound pipeline can be built, so the client
                        // is closed as well.
                        inboundChannel.close();
                        throw new RuntimeException("Could not setup SSL contect", e);
                    }
                }
                pipeline.addLast("decoder", new HttpResponseDecoder());
                // Aggregated HTTP content is capped at 1048576 bytes (1 MiB).
                pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
                pipeline.addLast("encoder", new HttpRequestEncoder());
                // Backward direction: buffers passed on by the websocket handler are written to
                // the client. When the client side is full, outbound reading pauses until the
                // override below resumes it.
                final WebSocketClientHandler handler = new WebSocketClientHandler(handshaker, channelBuffer -> {
                    if (Forwarder.logTraffic) {
                        LogQueue.addInfo(_log, () -> "SHL>" +
                                channelShortDescription(outboundChannel) + " <<< " + "got message of size" + channelBuffer.readableBytes());
                    }
                    synchronized (trafficLock) {
                        inboundChannel.write(channelBuffer);
                        if (!inboundChannel.isWritable()) {
                            // If inbound channel impl indicates that lower level transport buffers are nearly full,
                            // pause the outbound channel (stop reading);
                            // after the lower level transport buffers become ready again,
                            // "resume reading" will be received in the inbound handler
                            // channelInterestChanged method.
                            outboundChannel.setReadable(false);
                        }
                    }
                }) {
                    // Resumes client reading once the outbound transport drains. This is the
                    // counterpart of the pause in messageReceived.
                    @Override
                    public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
                        // If inbound channel impl indicates that lower level transport buffers are ready again, resume reading on
                        // outbound channel
                        synchronized (SimpleInboundHandler2.this.trafficLock) {
                            if (e.getChannel().isWritable()) {
                                inboundChannel.setReadable(true);
                            }
                        }
                    }

                    @Override
                    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
                        // When the websocket side closes, the client is flushed and closed.
                        SimpleInboundHandler2.closeOnFlush(inboundChannel);
                    }
                };
                pipeline.addLast("ws-handler", handler);

                return pipeline;
            }
        });
    }

    protected URI getUri() {
        final StringBuilder sb = new StringBuilder();
        sb.append(secured ? "wss" : "ws").append("://");
        sb.append(mRemoteHost).append(":").append(mRemotePort);
        if (StringUtils.isEmpty(agentPath)) {
            sb.append("/");
        } else {
            if (!agentPath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(agentPath).append("/");
        }
        sb.append("experi_ws_forward").append("?port=").append(mRemoteInnerPort);
        final String uriAsString = sb.toString();
        URI uri = null;
        try {
            uri = new URI(uriAsString);
        } catch (URISyntaxException e) {
            // A host or path that cannot form a URI escapes init as an unchecked exception.
            throw new RuntimeException("Could not create uri from " + uriAsString, e);
        }
        return uri;
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
		final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
		final MutableString content = new MutableString();
		if (Forwarder.logTraffic) {
			LogQueue.addInfo(_log, () -> "SHL>" +
					channelShortDescription(e.getChannel()) + " >>> " +
					content.set(MessageToString.channelBufferToString(msg)));
		}
        ChannelFuture res = null;
        try {
            synchronized (trafficLock) {
                // Each inbound buffer is sent as exactly one binary websocket frame.
                res = outboundChannel.write(new BinaryWebSocketFrame(msg));
                if (!outboundChannel.isWritable()) {
                    // If outbound channel impl indicates that lower level transport buffers are nearly full,
                    // pause the inbound readability (stop reading); after the outbound channel lower layer
                    // transport buffers become ready again as indication will be received in the
                    // outboundHandler.channelInterestChanged method
                    e.getChannel().setReadable(false);
                }
            }
        } catch (Throwable t) {
            LogQueue.addError(_log, () -> "SHL> Failed to forward on " +
                    channelShortDescription(e.getChannel()) + " >>> " +
                    content.getOrSet(() -> MessageToString.channelBufferToString(msg)), t);
            throw t;
        }
        if (res != null && Forwarder.logTraffic) {
            res.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture f) throws Exception {
                    if (!f.isSuccess()) {
                        LogQueue.addWarn(_log, () -> "SHL> Failed to foreward " +
                                channelShortDescription(e.getChannel()) + " >>> " +
                                content.getOrSet(() -> MessageToString.channelBufferToString(msg)));
                    }
                }
            });
        }
	}

	@Override
	public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
		// If inbound channel impl indicates that lower level transport buffers are ready again, resume reading on
		// outbound channel
        synchronized (trafficLock) {
            // outboundChannel stays null until the connect succeeds.
            if (e.getChannel().isWritable() && outboundChannel != null) {
                outboundChannel.setReadable(true);
            }
        }
	}

	@Override
	public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
	    // outboundChannel is null if the connect failed or has not finished; nothing needs closing
	    // then.
	    if (outboundChannel != null) {
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " +
                        channelShortDescription(e.getChannel()));
            }
            closeOnFlush(outboundChannel);
        }
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
		LogQueue.addError(_log, "Exception caught : ", e.getCause());
		if (Forwarder.logTraffic) {
			LogQueue.addInfo(_log, () -> "SHL> Close >>>channel: " +
					channelShortDescription(e.getChannel()));
		}
		closeOnFlush(e.getChannel());
	}

	static void closeOnFlush(Channel ch) {
		if (ch.isConnected()) {
			ChannelFuture res = ch.write(ChannelBuffers.EMPTY_BUFFER);
			res.addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	/**
	 * This expects outboundChannel to be set. The format is the same as in SimpleInboundHandler,
	 * e.g. "51234 (=> 40100 ..>5037)".
	 */
	private String channelShortDescription(final Channel ch) {

        // ports only: remote of the given channel, local of the outbound channel, inner port
        final StringBuilder sb = new StringBuilder(32);
        sb.append(getSocketAddressPort(ch.getRemoteAddress()));
        sb.append(" (=> ");
        sb.append(getSocketAddressPort(outboundChannel.getLocalAddress()));
        sb.append(" ..>").append(mRemoteInnerPort);
        return sb.append(')').toString();
	}

	private static Integer getSocketAddressPort(SocketAddress sa) {
		return (sa == null ? null : ((InetSocketAddress) sa).getPort());
	}

	private static final class MutableString {
		private String mS = null;

		String set(String s) {
			mS = s;
			return s;
		}
		
		String getOrSet(Supplier<String> composer) {
			return (mS == null ? set(composer.get()) : mS);
		}
	}

    /**
     * Trust decisions come from GlobalTrustConf's trust managers. Both init variants ignore their
     * arguments.
     */
    private static class MySimpleTrustManagerFactory extends SimpleTrustManagerFactory {
        @Override
        protected void engineInit(KeyStore keyStore) throws Exception {

        }

        @Override
        protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws Exception {

        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            return GlobalTrustConf.instance().getTrustManagers();
        }
    }
}

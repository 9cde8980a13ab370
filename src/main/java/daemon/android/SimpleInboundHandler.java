package daemon.android;

import com.torlelin.cloudagent.api.ADBPort;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import forwarder.Forwarder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Relays raw bytes between an accepted inbound channel and one outbound connection to
 * mRemoteHost:mRemotePort. Every outbound stream starts with the forwarder trigger for
 * mRemoteInnerPort, followed by the optional initial message.
 */
public class SimpleInboundHandler extends SimpleChannelUpstreamHandler {

    private final static Logger _log = Logger.getLogger(SimpleInboundHandler.class);

    private final ClientSocketChannelFactory cf;
    /**
     * The inner outbound handler shares this lock. Each write-then-pause and each resume, in both
     * directions, runs under it, so a pause decided from a stale isWritable() cannot land after
     * the matching resume.
     */
    private final Object trafficLock = new Object();

    // This lock guards against the race condition that overrides the
    // OP_READ flush for inboundChannels output flooding scenario.
    private volatile Channel outboundChannel;
    private final String mRemoteHost;
    private final int mRemotePort;

    // this is the port on the android side, as an alternative to the local port
    // that is forwarded according to the mRemotePort
    private int mRemoteInnerPort;

    /**
     * If remoteInnerPort equals remotePort, the inner port falls back to 5037. For example, (h,
     * 5555, 5555) gives inner port 5037, while (h, 5555, 6000) keeps 6000.
     */
    public SimpleInboundHandler(ClientSocketChannelFactory cfactory, String remoteHost, int remotePort, int remoteInnerPort) {
        cf = cfactory;
        mRemoteHost = remoteHost;
        mRemotePort = remotePort;

        // the default here is the traditional adb port number
        mRemoteInnerPort = ((remoteInnerPort == remotePort) ? ADBPort.DEFAULT : remoteInnerPort);
    }

    @Override
    public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        init(e.getChannel(), null);
    }

    /**
     * channelOpen passes a null message. A non-null message is sent on the outbound connection
     * right after the trigger, before any further client bytes are read.
     */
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

        // Start the connection attempt.
        ClientBootstrap cb = new ClientBootstrap(cf);
        // There is one outbound handler per inbound channel; it holds that channel so replies can
        // be written back to it.
        SimpleOutboundHandler outboundHandler = new SimpleOutboundHandler(inboundChannel);
        cb.getPipeline().addLast("handler", outboundHandler);
        ChannelFuture f = cb.connect(new InetSocketAddress(mRemoteHost, mRemotePort));

        // outboundChannel is assigned before the connect completes, so messageReceived and
        // channelClosed never see null once init has run. No client bytes reach it early because
        // reading stays off until the connect succeeds.
        outboundChannel = f.getChannel();
        outboundHandler.mCounterpartHandler = this;
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                if (future.isSuccess() && !inboundChannel.isConnected()) {
                    // The client left while connecting; its channelClosed found nothing to close.
                    future.getChannel().close();
                } else if (future.isSuccess()) {
                    // Connection attempt succeeded:
                    // write initial forwarder trigger
                    byte[] prefix = AgentManagementClientFactory.composeForwarderTrigger(mRemoteInnerPort);
                    // The bytes are copied into the buffer, so later changes to the array do not
                    // alter what is sent.
                    ChannelBuffer buffPrefix = ChannelBuffers.copiedBuffer(prefix);
                    future.getChannel().write(buffPrefix);

                    if (message != null) {
                        ChannelBuffer buffMessage = ChannelBuffers.copiedBuffer(message);
                        future.getChannel().write(buffMessage);
                    }

                    // Begin to accept incoming traffic, once the trigger is queued ahead of it.
                    inboundChannel.setReadable(true);
                } else {
                    // Close the connection if the connection attempt has failed.
                    LogQueue.addError(_log, () -> "could not open socket to " + mRemotePort,
                            future.getCause());
                    // Closing the inbound channel fires channelClosed. closeOnFlush then leaves
                    // the unconnected outbound channel alone.
                    inboundChannel.close();
                }
            }
        });
    }

    @Override
    public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
        final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
        // The rendered message is cached here, so the info log, the error log and the failure
        // listener render it at most once between them.
        final MutableString content = new MutableString();
        if (Forwarder.logTraffic) {
            LogQueue.addInfo(_log, () -> "SHL>" +
                    channelShortDescription(e.getChannel()) + " >>> " +
                    content.set(MessageToString.channelBufferToString(msg)));
        }
        ChannelFuture res = null;
        try {
            synchronized (trafficLock) {
                res = outboundChannel.write(msg);
                // Back-pressure: stop reading the client while the outbound transport is full. The
                // outbound handler's channelInterestChanged resumes reading.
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
            // Rethrown so the failure still reaches exceptionCaught, which closes the channel.
            throw t;
        }
        // The failure listener is attached only while traffic logging is on; otherwise write
        // failures are not reported here.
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
            // outboundChannel is null only if init has not run yet.
            if (e.getChannel().isWritable() && outboundChannel != null) {
                outboundChannel.setReadable(true);
            }
        }
    }

    @Override
    public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
        // With no outbound channel, there is nothing to close on the other side.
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

    /**
     * Writing an empty buffer and closing when it completes lets writes already queued go out
     * first. A channel that is not connected is left untouched.
     */
    public static void closeOnFlush(Channel ch) {
        if (ch.isConnected()) {
            ChannelFuture res = ch.write(ChannelBuffers.EMPTY_BUFFER);
            res.addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Holds at most one rendered string. getOrSet computes a value only when nothing has been set
     * yet.
     */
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
     * This expects outboundChannel to be set. The output looks like " 51234 (=> 40100 ..>5037)",
     * and an absent address prints "null".
     */
    private String channelShortDescription(final Channel ch) {
        // ports only: remote of the inbound channel, local of the outbound channel, inner port
        final StringBuilder sb = new StringBuilder(" ");
        sb.append(getSocketAddressPort(ch.getRemoteAddress()));
        sb.append(" (=> ");
        sb.append(getSocketAddressPort(outboundChannel.getLocalAddress()));
        sb.append(" ..>").append(mRemoteInnerPort);
        return sb.append(')').toString();
    }

    private static Integer getSocketAddressPort(SocketAddress sa) {
        // Any non-null address is assumed to be an InetSocketAddress.
        return (sa == null ? null : ((InetSocketAddress) sa).getPort());
    }

    /**
     * Backward direction, from the outbound connection to the client. It is non-static so it
     * shares trafficLock, the logger and mRemoteInnerPort with the enclosing handler.
     */
    public class SimpleOutboundHandler extends SimpleChannelUpstreamHandler {

        private final Channel inboundChannel;

        // This is the inbound handler whose channel is the other end, for messages pouring backward
        public SimpleInboundHandler mCounterpartHandler;

        SimpleOutboundHandler(final Channel inboundChannel) {
            this.inboundChannel = inboundChannel;
        }

        @Override
        public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
            final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
            final MutableString content = new MutableString();
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(SimpleInboundHandler._log, () -> "SHL>" +
                        channelShortDescription(e.getChannel()) + " <<< " +
                        content.set(MessageToString.channelBufferToString(msg)));
            }
            ChannelFuture res = null;
            try {
                synchronized (trafficLock) {
                    res = inboundChannel.write(msg);
                    if (!inboundChannel.isWritable()) {
                        // If inbound channel impl indicates that lower level transport buffers are nearly full,
                        // pause the outbound channel (stop reading);
                        // after the lower level transport buffers become ready again,
                        // "resume reading" will be received in the inbound handler
                        // channelInterestChanged method.
                        if (Forwarder.logTraffic) {
                            LogQueue.addWarn(SimpleInboundHandler._log, () -> "inboundChannel in: " +
                                    channelShortDescription(e.getChannel()) + " <<< is not writable to trasmit: " +
                                    content.getOrSet(() -> MessageToString.channelBufferToString(msg)));
                        }
                        // This pauses reading from the outbound connection, not the client. The
                        // enclosing handler's channelInterestChanged resumes it once the client
                        // side drains.
                        e.getChannel().setReadable(false);
                    }
                }
            } catch (Throwable t) {
                LogQueue.addError(SimpleInboundHandler._log, () -> "SHL> Failed to forward on " +
                        channelShortDescription(e.getChannel()) + " <<< " +
                        content.getOrSet(() -> MessageToString.channelBufferToString(msg)), t);
                throw t;
            }
            if (res != null && Forwarder.logTraffic) {
                res.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture f) throws Exception {
                        if (!f.isSuccess()) {
                            LogQueue.addWarn(SimpleInboundHandler._log, () -> "SHL> Failed to backward " +
                                    channelShortDescription(e.getChannel()) + " <<< " +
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
                // The outbound transport has drained, so client reading resumes. This is the
                // counterpart of the pause in the enclosing messageReceived.
                if (e.getChannel().isWritable()) {
                    inboundChannel.setReadable(true);
                }
            }
        }

        @Override
        public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(SimpleInboundHandler._log, () -> "SHL> Close <<<channel: " +
                        channelShortDescription(e.getChannel()));
            }
            // When the outbound side closes, the client channel is flushed and closed.
            closeOnFlush(inboundChannel);
        }

        @Override
        public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
            LogQueue.addError(SimpleInboundHandler._log, "Exception caught : ", e.getCause());
            if (Forwarder.logTraffic) {
                LogQueue.addInfo(SimpleInboundHandler._log, () -> "SHL> Close <<<channel: " +
                        channelShortDescription(e.getChannel()));
            }
            closeOnFlush(e.getChannel());
        }

        /**
         * Format: local port of this outbound channel, inner port, then the client's remote port,
         * e.g. " 40100 (<..5037 >= 51234)".
         */
        String channelShortDescription(final Channel ch) {
            // ports only: local of the outbound channel, inner port, remote of the inbound channel
            final StringBuilder sb = new StringBuilder(" ");
            sb.append(getSocketAddressPort(ch.getLocalAddress()));
            sb.append(" (<..").append(mRemoteInnerPort);
            sb.append(" >= ");
            sb.append(getSocketAddressPort(inboundChannel.getRemoteAddress()));
            return sb.append(')').toString();
        }
    }
}

package forwarder;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import daemon.android.LogQueue;
import daemon.android.MessageToString;
import daemon.android.SimpleInboundHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicLong;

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
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

/**
 * Relays one accepted connection of a {@link Forwarder} to remoteHost:remotePort. With a non-zero
 * remoteInnerPort the outbound stream opens with the agent's forwarder trigger for that port.
 */
class ForwarderInboundHandler extends SimpleChannelUpstreamHandler {
  private static Logger _log = Logger.getLogger(ForwarderInboundHandler.class);

  private final ClientSocketChannelFactory cf;
  private final String remoteHost;
  private final int remotePort;
  private final int remoteInnerPort;
  private final ChannelGroup channels;

  /** The forwarder's last use, shared by all its connections. */
  final AtomicLong forwarderLastUsedTime;
  /** This connection's last use. */
  final AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
  /** Guards each write-then-pause and resume pair of both directions. */
  final Object trafficLock = new Object();

  private volatile Channel outboundChannel;

  ForwarderInboundHandler(final ClientSocketChannelFactory cf, final String remoteHost, final int remotePort,
      final int remoteInnerPort, AtomicLong forwarderLastUsedTime, ChannelGroup channels) {
    this.cf = cf;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    this.remoteInnerPort = remoteInnerPort;
    this.forwarderLastUsedTime = forwarderLastUsedTime;
    this.channels = channels;
  }

  @Override
  public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
    final Channel inboundChannel = e.getChannel();
    channels.add(inboundChannel);
    // Suspend incoming traffic until connected to the remote host.
    inboundChannel.setReadable(false);

    ClientBootstrap cb = new ClientBootstrap(cf);
    cb.getPipeline().addLast("handler", new OutboundHandler(this, inboundChannel));
    ChannelFuture f = cb.connect(new InetSocketAddress(remoteHost, remotePort));
    outboundChannel = f.getChannel();
    channels.add(outboundChannel);
    f.addListener(new ChannelFutureListener() {
      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        if (future.isSuccess() && !inboundChannel.isConnected()) {
          // The client left while connecting; its channelClosed found nothing to close.
          future.getChannel().close();
        } else if (future.isSuccess()) {
          if (remoteInnerPort != 0) {
            future.getChannel().write(ChannelBuffers.wrappedBuffer(
                AgentManagementClientFactory.composeForwarderTrigger(remoteInnerPort)));
          }
          inboundChannel.setReadable(true);
        } else {
          LogQueue.addError(_log, () -> "could not connect to " + remoteHost + ":" + remotePort, future.getCause());
          inboundChannel.close();
        }
      }
    });
  }

  @Override
  public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
    final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
    forwarderLastUsedTime.lazySet(System.currentTimeMillis());
    lastUsedTime.lazySet(System.currentTimeMillis());
    if (Forwarder.logTraffic) {
      LogQueue.addInfo(_log, () -> e.getChannel() + " >>> " + MessageToString.channelBufferToString(msg));
    }
    synchronized (trafficLock) {
      outboundChannel.write(msg);
      // If the remote side is saturated, stop reading until it becomes writable again.
      if (!outboundChannel.isWritable()) {
        e.getChannel().setReadable(false);
      }
    }
  }

  @Override
  public void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
    synchronized (trafficLock) {
      if (e.getChannel().isWritable() && outboundChannel != null) {
        outboundChannel.setReadable(true);
      }
    }
  }

  @Override
  public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
    if (outboundChannel != null) {
      closeOnFlush(outboundChannel);
    }
  }

  @Override
  public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) throws Exception {
    LogQueue.addError(_log, "Exception caught : ", e.getCause());
    closeOnFlush(e.getChannel());
  }

  /**
   * Closes the channel once the writes queued on it are flushed, as the Android relay does.
   */
  static void closeOnFlush(Channel ch) {
    SimpleInboundHandler.closeOnFlush(ch);
  }
}

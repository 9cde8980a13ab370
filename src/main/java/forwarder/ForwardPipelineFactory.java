/*
 * Builds the Netty pipeline for each connection accepted by the forwarder's server socket. Each
 * pipeline holds one ForwarderInboundHandler, which gets the client channel factory, the remote
 * host, port and inner port, the forwarder's shared last-used timestamp and its channel group.
 * Every connection therefore reaches the same remote target and updates the same shared state.
 */
package forwarder;

import java.util.concurrent.atomic.AtomicLong;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

class ForwardPipelineFactory implements ChannelPipelineFactory {

  private final ClientSocketChannelFactory cf;
  private final String remoteHost;
  private final int remotePort;

  private AtomicLong lastUsedTime;
  private ChannelGroup channels;
  private int remoteInnerPort;

  public ForwardPipelineFactory(final ClientSocketChannelFactory cf,
      final String remoteHost, final int remotePort,
      final int remoteInnerPort,
      AtomicLong lastUsedTime, ChannelGroup channels) {
    this.cf = cf;
    this.remoteHost = remoteHost;
    this.remotePort = remotePort;
    this.remoteInnerPort = remoteInnerPort;
    this.lastUsedTime = lastUsedTime;
    this.channels = channels;
  }

  /**
   * Netty calls this once per accepted channel, so each connection gets its own handler instance
   * while the timestamp and channel group are shared.
   */
  public ChannelPipeline getPipeline() throws Exception {
    final ChannelPipeline p = Channels.pipeline();
    p.addLast("handler", new ForwarderInboundHandler(cf, remoteHost, remotePort, remoteInnerPort, lastUsedTime, channels));
    return p;
  }
}

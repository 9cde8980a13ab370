/*
 * Handles traffic coming back from the remote side of one forwarded connection and writes it to
 * the matching client (inbound) channel. It refreshes the inbound handler's timestamps on each
 * message and can log the traffic. Flow control is done under the inbound handler's trafficLock:
 * the remote channel stops reading while the client channel is saturated, and the client channel
 * resumes reading once the remote channel becomes writable. Closing either way flushes and closes
 * the peer.
 */
package forwarder;

import daemon.android.LogQueue;
import daemon.android.MessageToString;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

class OutboundHandler extends SimpleChannelUpstreamHandler {
  private static Logger _log = Logger.getLogger(OutboundHandler.class);

  private final Channel inboundChannel;
  private ForwarderInboundHandler forwarderInboundHandler;


  OutboundHandler(final ForwarderInboundHandler forwarderInboundHandler, final Channel inboundChannel) {
    this.forwarderInboundHandler = forwarderInboundHandler;
    this.inboundChannel = inboundChannel;
  }

  @Override
  public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e)
      throws Exception {
    final ChannelBuffer msg = (ChannelBuffer) e.getMessage();
    // lazySet is enough because the timestamps are only read later for idle checks, not for
    // ordering with the write.
    forwarderInboundHandler.forwarderLastUsedTime.lazySet(System.currentTimeMillis());
    forwarderInboundHandler.lastUsedTime.lazySet(System.currentTimeMillis());

    // The message text is built in a lambda, so the buffer is turned into a string only when
    // traffic logging is on.
    if(Forwarder.logTraffic) {
      LogQueue.addInfo(_log, () ->
        e.getChannel() + " <<< " + MessageToString.channelBufferToString(msg));
    }

    // Holds the same lock the inbound handler uses, so the readable flags set on the two channels
    // cannot interleave.
    synchronized (forwarderInboundHandler.trafficLock) {
      inboundChannel.write(msg);

      // If inboundChannel is saturated, do not read from the outboundChannel
      // until it becomes writable again.
      if (!inboundChannel.isWritable()) {
        e.getChannel().setReadable(false);
      }
    }
  }

  @Override
  public void channelInterestChanged(final ChannelHandlerContext ctx,
      final ChannelStateEvent e) throws Exception {
    synchronized (forwarderInboundHandler.trafficLock) {
      // Here the event channel is the remote connection; once it can take writes again, client
      // reads are turned back on.
      if (e.getChannel().isWritable()) {
        // If outboundChannel is not saturated anymore, continue accepting
        // the incoming traffic from the inboundChannel.
        inboundChannel.setReadable(true);
      }
    }
  }

  @Override
  public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e)
      throws Exception {
    // Closes the client channel only after pending writes are flushed, so data already relayed is
    // not lost.
    ForwarderInboundHandler.closeOnFlush(inboundChannel);
  }

  @Override
  public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e)
      throws Exception {
    _log.error("Exception caught : ", e.getCause());
    // Closes the remote channel that raised the error; its channelClosed callback then closes the
    // client side.
    ForwarderInboundHandler.closeOnFlush(e.getChannel());
  }
}

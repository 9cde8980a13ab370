/*
 * Listens on a local TCP port and relays each accepted connection to a remote host and port
 * through Netty 3. run() creates four cached thread pools, one boss and one worker pool for the
 * server side and the same for outbound client connections. It then installs
 * ForwardPipelineFactory and binds the listening socket. A shared AtomicLong timestamp and channel
 * group go to every connection's handler. usable() treats the forwarder as usable while it is
 * still open and has seen traffic within the last hour. close() stops listening and releases the
 * Netty resources on a background thread.
 */
package forwarder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

import utils.Utils;

/**
 * Port forwarder based on Netty.
 */
public class Forwarder  {
  private static Logger _log = Logger.getLogger(Forwarder.class);

  /**
   * Shared by every forwarder and read by the handlers on each message; volatile so the refresh
   * thread's updates are seen without locking.
   */
  public static volatile boolean logTraffic = Utils.readLogTraffic(false);
  /**
   * Core size 0, so the scheduled refresh runs on a thread created as needed rather than one kept
   * alive permanently.
   */
  private static final ScheduledExecutorService refreshLogTraffic = new ScheduledThreadPoolExecutor(0);

  static {
    // Rereads the traffic-logging flag every 31 seconds after a 31 second initial delay, passing
    // the current value as the fallback.
    refreshLogTraffic.scheduleWithFixedDelay(() -> {
      logTraffic = Utils.readLogTraffic(logTraffic);
    }, 31, 31, TimeUnit.SECONDS);
  }

  protected final SocketAddress localAddress;
  protected final SocketAddress remoteAddress;
  private ServerBootstrap bootstrap;

  /**
   * Starts at construction time, so a new forwarder counts as recently used for its first hour
   * even without traffic.
   */
  private AtomicLong lastUsedTime = new AtomicLong(System.currentTimeMillis());
  private ClientSocketChannelFactory clientFactory;
  private ExecutorService clientBossExecutor;
  private ExecutorService bossExecutor;
  private ExecutorService clientExecutor;
  private ExecutorService workerExecutor;
  private Channel serverChannel;
  protected String name;
  public static final boolean isMac = false;

  private ChannelGroup channels = new DefaultChannelGroup();
  /**
   * Set only by the host/port constructor; forwarders built from SocketAddress objects keep 0.
   */
  private int mRemoteInnerTargetPort;

  public Forwarder(String tunnelName, final int localPort, final String remoteHost, final int remotePort,
      final int remoteInnerPort) throws UnknownHostException {
    // Resolves the local host and the remote name eagerly, so an unknown host fails here with
    // UnknownHostException rather than in run().
    this(tunnelName, new InetSocketAddress(InetAddress.getLocalHost(), localPort), new InetSocketAddress(InetAddress.getByName(remoteHost), remotePort));
    this.mRemoteInnerTargetPort = remoteInnerPort;
  }

  public Forwarder(String tunnelName, final SocketAddress local, final SocketAddress remote) {
    this.name = tunnelName;
    this.localAddress = local;
    this.remoteAddress = remote;
  }

  @Deprecated
  public int getLocalPort() {
    if(localAddress instanceof  InetSocketAddress) {
      return ((InetSocketAddress)localAddress).getPort();
    }
    throw new NotImplementedException("port cannot be retrieved for AFUNIXSocketAddress");
  }

  /**
   * Assumes an InetSocketAddress; any other address type gives a ClassCastException.
   */
  public int getRemotePort() {
    return ((InetSocketAddress)remoteAddress).getPort();
  }

  public ChannelGroup getChannels() {
    return channels;
  }

  public void run() throws IOException {

    _log.info("Forwarding *:" +  ((InetSocketAddress)localAddress).getPort() + " to "
      + ((InetSocketAddress)remoteAddress).getHostName() + ':' + ((InetSocketAddress)remoteAddress).getPort() + " ...");

    // Thread names carry the tunnel name and both ports, for example "tunnel:8100->9000", so each
    // forwarder's threads can be told apart.
    final String threadNamePrefix = name + ":" + ((InetSocketAddress)localAddress).getPort() + "->" + ((InetSocketAddress)remoteAddress).getPort();

    // Each pool has no core threads, an unbounded maximum and a SynchronousQueue, so a thread is
    // started whenever none is idle and is dropped after 60 seconds idle.
    this.bossExecutor = new ThreadPoolExecutor(
        0, Integer.MAX_VALUE,
        60L, TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        new CustomizableThreadFactory(threadNamePrefix + " srv bos "));

    this.clientExecutor = new ThreadPoolExecutor(
        0, Integer.MAX_VALUE,
        60L, TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new CustomizableThreadFactory(threadNamePrefix + " srv cli "));

    bootstrap = new ServerBootstrap(
        new NioServerSocketChannelFactory(bossExecutor, clientExecutor));

    this.clientBossExecutor = new ThreadPoolExecutor(
        0, Integer.MAX_VALUE,
        60L, TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        new CustomizableThreadFactory(threadNamePrefix + " wrk bos "));

    this.workerExecutor = new ThreadPoolExecutor(
          0, Integer.MAX_VALUE,
          60L, TimeUnit.SECONDS,
          new SynchronousQueue<>(),
          new CustomizableThreadFactory(threadNamePrefix + " wrk cli "));

    this.clientFactory = new NioClientSocketChannelFactory(clientBossExecutor, workerExecutor);

    // INBOUND
    bootstrap.setPipelineFactory(
        new ForwardPipelineFactory(clientFactory, ((InetSocketAddress)remoteAddress).getHostName(), ((InetSocketAddress)remoteAddress).getPort(), mRemoteInnerTargetPort, lastUsedTime, channels));

    // Binds the local port on the wildcard address, so the host part of localAddress is not used
    // for listening.
    serverChannel = bootstrap.bind(new InetSocketAddress(((InetSocketAddress)localAddress).getPort()));
  }

  public void close() {
    if (bootstrap != null) {
      try {
        // Blocks until the listening channel has closed; already accepted connections are not
        // closed by this call.
        ChannelFuture channelFuture = serverChannel.close().await();
        if(!channelFuture.isSuccess()) {
          _log.error("error closing server channel", channelFuture.getCause());
        }
      } catch (InterruptedException e) {
        _log.error("error closing server channel", e);
      }
      // release resources on a separate thread so close() does not block; a closed forwarder is
      // no longer usable
      final ServerBootstrap closedBootstrap = bootstrap;
      bootstrap = null;
      // Releasing external resources shuts down the executors and waits for them, which is why it
      // runs off the caller's thread.
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          closedBootstrap.releaseExternalResources();
          clientFactory.releaseExternalResources();
        }
      };
      new Thread(runnable).start();
    }
  }

  public long getLastUsedTime() {
    return lastUsedTime.get();
  }

  public boolean usable() {
    // Example: last traffic 59 minutes ago gives true, 61 minutes ago gives false, and any
    // forwarder after close() gives false.
    return bootstrap != null && System.currentTimeMillis() - getLastUsedTime() < 60 * 60 * 1000;
  }

  @Override
  public String toString() {
    return "Forwarder{" +
        name  + ":" +
        ((InetSocketAddress)localAddress).getPort() + "-->" +
        getRemotePort() + ", " +
        DateFormat.getDateTimeInstance().format(new Date(getLastUsedTime())) +
        ",usable = " + usable() +
        " channels = (" + channels.size() + ")" +
        Arrays.toString(channels.toArray()) +
        '}';
  }

  public String getName() {
    return name;
  }
}

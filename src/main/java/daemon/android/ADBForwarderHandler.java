/*
 * Runs one loopback listener on the default adb port that relays each accepted connection to the
 * agent given by the first `start` call. Later `start` calls only record their device, and their
 * remote arguments are not used until `stop` tears the listener down. Every accepted channel and
 * the listener itself join one channel group, so `stop` can close them all at once. The handler's
 * methods synchronize on the instance, while the device set is concurrent so its count can be read
 * without that lock.
 */
package daemon.android;

import com.torlelin.cloudagent.api.ADBPort;

import daemon.ForwarderHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import utils.NamedThreadFactory;

/**
 * Relays the local adb port to the adb server of the agent that the first started device is on.
 * Every accepted connection goes through {@link SimplePipelineFactory}. The listener stays while
 * any started device remains.
 */
public class ADBForwarderHandler implements ForwarderHandler {

	private static final Logger _log = Logger.getLogger(ADBForwarderHandler.class);
	private static final ADBForwarderHandler instance = new ADBForwarderHandler();

	/**
	 * Public so callers can read the started-device count. It is cleared by `stop` and shrunk one
	 * device at a time by `removeDevice`.
	 */
	public final State mState = new State();
	/**
	 * Holds the bound listener and every accepted connection, so one close of the group ends them
	 * all.
	 */
	private final ChannelGroup channels = new DefaultChannelGroup("adb-relay");
	private ServerBootstrap bootstrap;
	private ClientSocketChannelFactory clientFactory;

	public static ADBForwarderHandler getInstance() {
		return instance;
	}

	@Override
	public synchronized void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured) {
		// A null bootstrap means no listener is running. Only this first call builds the thread
		// pools and binds the port; each pool uses daemon threads with its own name prefix.
		if (bootstrap == null) {
			clientFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(new NamedThreadFactory("adb-out-")),
					Executors.newCachedThreadPool(new NamedThreadFactory("adb-out-io-")));
			bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
					Executors.newCachedThreadPool(new NamedThreadFactory("adb-in-")),
					Executors.newCachedThreadPool(new NamedThreadFactory("adb-in-io-"))));
			SimplePipelineFactory relay = new SimplePipelineFactory(clientFactory, remoteAddress, remotePort, ADBPort.DEFAULT,
					remotePath, isSecured);
			bootstrap.setPipelineFactory(() -> {
				ChannelPipeline pipeline = relay.getPipeline();
				// Added first so the channel joins the group before the relay's own handlers see
				// it open.
				pipeline.addFirst("group", new SimpleChannelUpstreamHandler() {
					@Override
					public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
						channels.add(e.getChannel());
						super.channelOpen(ctx, e);
					}
				});
				return pipeline;
			});
			// Lets the port be bound again soon after `stop`, even while old connections linger in
			// TIME_WAIT.
			bootstrap.setOption("reuseAddress", true);
			try {
				channels.add(bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ADBPort.DEFAULT)));
			} catch (RuntimeException e) {
				// Releases the freshly built factories and resets the bootstrap, so a later
				// `start` can try to bind again from scratch.
				stop();
				throw new RuntimeException("Could not listen on the adb port " + ADBPort.DEFAULT + ": " + e.getMessage(), e);
			}
			_log.info("Relaying adb port " + ADBPort.DEFAULT + " to agent " + remoteAddress + ":" + remotePort);
		}
		// The device is recorded on every call, including the first. Adding a udid that is already
		// present changes nothing.
		mState.devices.add(udid);
	}

	/**
	 * Closes the listener and the relayed connections.
	 */
	@Override
	public synchronized void stop() {
		mState.devices.clear();
		if (bootstrap != null) {
			// Waits until the listener and all relayed connections are closed before releasing the
			// pools that drive them.
			channels.close().awaitUninterruptibly();
			bootstrap.releaseExternalResources();
			clientFactory.releaseExternalResources();
			bootstrap = null;
			_log.info("Stopped relaying adb port " + ADBPort.DEFAULT);
		}
	}

	/**
	 * Only forgets the device; the listener keeps running even when the count reaches 0.
	 */
	public synchronized void removeDevice(String udid) {
		mState.devices.remove(udid);
	}

	/**
	 * The devices whose relay is started.
	 */
	public static class State {
		private final Set<String> devices = ConcurrentHashMap.newKeySet();

		public int getDevicesCount() {
			return devices.size();
		}
	}
}

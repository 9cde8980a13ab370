package daemon.android;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

import utils.Utils;

/**
 * {@link org.jboss.netty.channel.ChannelPipelineFactory} which takes care to setup the Android proxy implementation.
 * It sets up the pipeline to use the given ClientSocketChannelFactory for outbound connections.
 *
 */
public class SimplePipelineFactory implements ChannelPipelineFactory {
    private final ClientSocketChannelFactory cf;
	private final String remoteHost;
	private final int remotePort;
	/**
	 * A value equal to remotePort makes the handlers use inner port 5037.
	 */
	private int remoteInnerPort;
	private String remotePath;
	private boolean secured;

	public SimplePipelineFactory(ClientSocketChannelFactory cf, String remoteHost, int remotePort, int remoteInnerPort, String remotePath, boolean secured) {
		this.cf = cf;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.remoteInnerPort = remoteInnerPort;
		this.remotePath = remotePath;
		this.secured = secured;
	}

	/**
	 * Each call builds a new handler, and each handler keeps state for one connection, such as
	 * outboundChannel. It must not be shared between pipelines.
	 */
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline p = Channels.pipeline();
		// A missing property selects websocket forwarding; any value other than "true" selects the
		// raw forwarder.
		final String prop = Utils.getPropFromAppPropFile("android.use.websocket");
		// websocket forwarding unless the property is set to something other than "true"
		final boolean useWs = prop == null || "true".equals(prop);
		if (useWs) {
			SimpleInboundHandler2 simpleInHandler = new SimpleInboundHandler2(cf, remoteHost, remotePort, remotePath, secured, remoteInnerPort);
			p.addLast("handler", simpleInHandler);
		} else {
			SimpleInboundHandler sih =  new SimpleInboundHandler(cf, remoteHost, remotePort, remoteInnerPort);
            p.addLast("handler", sih);
		}
		return p;
	}
}

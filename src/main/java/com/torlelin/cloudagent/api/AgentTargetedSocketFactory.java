package com.torlelin.cloudagent.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates sockets, optionally through the system proxy.
 *
 * Sockets targeting the remote host are passed to the agent's forwarder
 * for the requested port.
 */
public class AgentTargetedSocketFactory extends SocketFactory {
	public static final Logger _log = LoggerFactory.getLogger(AgentTargetedSocketFactory.class);
	private final String remoteHost;
	private final int remotePort;
	private final InetAddress address;
	private final int defaultConnectionTimeout = 60000;
	private final SocketFactory delegate;

	/**
	 * if set, forwarded sockets are configured for this device
	 * */
	private final String udid;
	private final boolean secured;

	/**
	 * An empty udid means forwarded sockets are configured without a device, as
	 * configureForwarderSocket treats null and empty the same way.
	 */
	public AgentTargetedSocketFactory(String remoteHost, int remotePort, boolean secured) {
		this(remoteHost, remotePort, secured, "");
	}

	/**
	 *
	 * @param remoteHost A UNIT DNS NAME OR IP (not a whole url)
	 */
	public AgentTargetedSocketFactory(String remoteHost, int remotePort, boolean secured, String udid) {
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.secured = secured;

		// createConnectedTunnel casts delegate to SSLSocketFactory whenever secured is true, so
		// this branch must supply an SSL factory.
		if (secured) {
			delegate = GlobalTrustConf.instance().getSslSocketFactory();
		} else {
			delegate = SocketFactory.getDefault();
		}

		// The host is resolved once, here. An unknown host fails construction with
		// IllegalStateException instead of failing at connect time. The InetAddress overloads
		// compare against this cached address.
		try {
			address = InetAddress.getByName(remoteHost);
		} catch (UnknownHostException e) {
			throw new IllegalStateException("remote host " + remoteHost + " unknown", e);
		}

		this.udid = udid;
	}

	/**
	 *
	 * @param hostname
	 * @return true if we can forward this remote host (fetch byName/byAddr and compare it with remote
	 */
	private boolean shouldForward(String hostname) {
		if (hostname.equalsIgnoreCase(remoteHost)){
			return true;
		}

		try {
			for (InetAddress addr : InetAddress.getAllByName(hostname)) {
				if (addr.getHostName().equalsIgnoreCase(remoteHost)) {
					return true;
				}
			}
			return false;
		} catch (UnknownHostException e) {
			_log.warn("cannot get addr from hostName", e);
			return false;
		}
	}

	/**
	 *
	 * @param addr
	 * @return true if addr.addr == remoteHost
	 */
	private boolean shouldForward(InetAddress addr) {
		// InetAddress equality compares the IP only, so any name that resolved to the same IP
		// matches.
		return addr.equals(address);
	}

	/**
	 * Example: with http.agent unset and java.version "17.0.2" this gives "Java/17.0.2". With
	 * http.agent "X" it gives "X Java/17.0.2".
	 */
	private String javaHttpAgentStr() {
		String javaVersion = System.getProperty("java.version");
		String httpAgent = System.getProperty("http.agent");
		if (httpAgent == null) {
			httpAgent = "Java/" + javaVersion;
		} else {
			httpAgent += " Java/" + javaVersion;
		}
		return httpAgent;
	}

	// sends an HTTP CONNECT to the proxy and waits for the tunnel to be established
	private void doTunnelHandshake(Socket tunnel, String host, int port)
			throws IOException
	{
		// Basic proxy auth is added only when both standard properties are set. A user without a
		// password sends no Proxy-Authorization header.
		String tunnelUserName = System.getProperty("http.proxyUser");
		String tunnelPassword = System.getProperty("http.proxyPassword");
		OutputStream out = tunnel.getOutputStream();

		String msg = "CONNECT " + host + ":" + port +" HTTP/1.0"+"\n"+"User-Agent: "
				+ javaHttpAgentStr();
		if (tunnelUserName != null && tunnelPassword != null) {
			Base64.Encoder enc = Base64.getEncoder();
			String encodedPassword = enc.encodeToString((tunnelUserName + ":" + tunnelPassword).getBytes());

			msg += "\nProxy-Authorization: Basic " + encodedPassword;
		}
		msg += "\nContent-Length: 0";
		msg += "\nPragma: no-cache";
		msg += "\r\n\r\n";

		// The credential token is masked before logging. The regex keeps the header name and
		// replaces the token with ***.
		_log.error(msg.replaceAll("(Proxy-Authorization: Basic )\\S+", "$1***"));

		byte b[];
		try {
			/*
			 * HTTP is a 7-bit protocol. We have to use 'US-ASCII'
			 * here.
			 */
			b = msg.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			/* If ASCII7 isn't there, something serious is wrong, but.. */
			b = msg.getBytes();
		}
		out.write(b);
		out.flush();

		/*
		 * We need to store the reply so we can create a detailed
		 * error message to the user.
		 */
		byte[] reply = new byte[200];
		// At most 200 bytes of the status line are kept for the error message. Longer lines are
		// truncated.
		int replyLen = 0;
		int newlinesSeen = 0;
		boolean headerDone = false;     /* Done on first newline */

		InputStream in = tunnel.getInputStream();

		// The loop ends at the blank line that closes the headers: two '\n' with only '\r' between
		// them. Any other byte resets the count, and only bytes before the first '\n' are stored.
		while (newlinesSeen < 2) {
			int i = in.read();
			if (i < 0) {
				throw new IOException("Unexpected EOF from Proxy");
			}
			if (i == '\n') {
				headerDone = true;
				++newlinesSeen;
			} else if (i != '\r') {
				newlinesSeen = 0;
				if (!headerDone    &&
						replyLen < reply.length) {
					reply[replyLen++] = (byte) i;
				}
			}
		}

		/*
		 * Converting the byte array to a string is slightly wasteful
		 * in the case where the connection was successful, but it's
		 * insignificant compared to the network overhead.
		 */
		String replyStr;
		try {
			replyStr = new String(reply, 0, replyLen, "ASCII7");
		} catch (UnsupportedEncodingException ignored) {
			replyStr = new String(reply, 0, replyLen);
		}

		/* We check for Connection Established so that any HTTP version
		 * in the status line is accepted
		 */
		if (replyStr.toLowerCase().indexOf("200 connection established") == -1){
			_log.error(replyStr);
			throw new IOException("Unable to tunnel through "
					+ ". Proxy returns\"" + replyStr + "\"");

		}

		_log.debug("tunneling hanshake was successful");
	}


	@Override
	public Socket createSocket() throws IOException {
		// Unconnected socket from the delegate. When secured, it is an unconnected SSL socket.
		return delegate.createSocket ();
	}

	/**
	 * Returns null when proxy is null. When secured, it connects to the proxy, sends CONNECT, then
	 * layers TLS over the tunnel with autoClose true, so closing the SSL socket also closes the
	 * tunnel.
	 */
	private Socket createConnectedTunnel(Proxy proxy, String remoteHost, int targetPort) throws IOException {
		if(proxy != null) {
			// first, setup a tunnel to the proxy. if ssl needed - handshake, wrap the
			// tunnel in a ssl socket and start the hanshake
			Socket tunnel = new Socket(proxy);
			if (secured) {
				try {
					tunnel.connect(proxy.address());
					// do the connect/auth handshake
					doTunnelHandshake(tunnel, remoteHost, targetPort);
				} catch (IOException e) {
					try{tunnel.close();}catch(Exception ignored){}
					throw e;
				}
				// wrap the tunnel with an ssl socket - do not close the tunnel
				tunnel = ((SSLSocketFactory) delegate).createSocket(tunnel, remoteHost, targetPort, true);
				((SSLSocket) tunnel).addHandshakeCompletedListener(new HandshakeCompletedListener() {
					@Override
					public void handshakeCompleted(HandshakeCompletedEvent event) {
						_log.debug("Handshake Finished!");
						_log.trace("\t CipherSuite :" + event.getCipherSuite());
						_log.trace("\t SessionId: " + event.getSession());
						_log.trace("\t PeerHost: " + event.getSession().getPeerHost());

					}
				});
			} else {
				InetSocketAddress destination = new InetSocketAddress(remoteHost, targetPort);
				tunnel.connect(destination, defaultConnectionTimeout);
			}
			return tunnel;
		}
		return null;
	}

	/**
	 * Returns the first proxy only when it is not DIRECT. Returns null for an empty list,
	 * all-DIRECT results, a DIRECT first entry, or an invalid URI.
	 */
	private Proxy createProxy(String host) {
		// The clone lets the password be dropped from the log without touching the live system
		// properties.
		Properties loggedProperties = (Properties) System.getProperties().clone();
		loggedProperties.remove("http.proxyPassword");
		_log.trace("in com.torlelin.cloudagent.api.AgentTargetedSocketFactory.createProxy - sys props: {}",
				loggedProperties);
		List<Proxy> proxies;
		String scheme = secured?"https":"http";
		try {
			_log.trace("in AgentTargetedSocketFactory.createProxy - setting java.net.useSystemProxies to true");
			// This sets a process-wide system property on every call, not only for this factory.
			System.setProperty("java.net.useSystemProxies", "true");
			// The URI scheme follows secured, so the https or http proxy settings are selected.
			proxies = ProxySelector.getDefault().select(new URI(scheme, host, null, null));
			if (proxies != null && !proxies.isEmpty()) {
				if (proxies.stream ().allMatch (proxy -> proxy.type ().equals (Proxy.Type.DIRECT))) {
					_log.trace ("in AgentTargetedSocketFactory.createProxy - all proxies are direct");
					return null;
				} else if(proxies.size() > 1) {
					_log.warn("in AgentTargetedSocketFactory.createProxy - found multiple proxies, will use the first one");
				}
				final Proxy proxy = proxies.get (0);
				if(proxy.type ().equals (Proxy.Type.DIRECT)){
					_log.trace("in AgentTargetedSocketFactory.createProxy - non-direct proxies found, but the first one is direct so not using proxy");
				} else {
					_log.trace("in AgentTargetedSocketFactory.createProxy - returning {}", proxy.toString ());
					return proxy;
				}
			} else {
				_log.trace ("in AgentTargetedSocketFactory.createProxy - no proxies");
			}
		} catch (URISyntaxException e) {
			// no proxy
			_log.warn("in AgentTargetedSocketFactory.createProxy - proxy detection issue for {}", host, e);
		}

		return null;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {

		Proxy proxy = createProxy(host);
		Socket socket;
		// A forwarded host is reached at remotePort, and the requested port is handed to the
		// forwarder below. Any other host is reached at the requested port.
		boolean forward = shouldForward(host);
		int connectPort = forward ? remotePort : port;

		if(proxy != null) {
			socket = createConnectedTunnel(proxy, host, connectPort);
		}
		else {
			socket = delegate.createSocket();
			InetSocketAddress destination = new InetSocketAddress(host, connectPort);
			try {
				socket.connect(destination, defaultConnectionTimeout);
			} catch (IOException e) {
				try{socket.close();}catch(Exception ignored){}
				throw e;
			}
		}

		// Forwarded sockets are bound to the requested port through the agent forwarder. Other
		// sockets are returned already connected.
		if (forward) {
			return configureSocket(port, socket);
		} else {
			return socket;
		}
	}

	/**
	 * If forwarder setup fails, the socket is closed before rethrowing so it is not leaked. Close
	 * errors are ignored so the original IOException surfaces.
	 */
	private Socket configureSocket(int port, Socket socket) throws IOException {
		try {
			// if fwd failed - close socket
			return configureForwarderSocket(port, socket);
		}catch(IOException e){
			try{socket.close();}catch(Exception ignored){}
			throw e;
		}
	}

	private Socket configureForwarderSocket(int targetPort, Socket socket) throws IOException {
		if (null != udid && !udid.isEmpty()) {
			return AgentManagementClientFactory.configureForwarderSocket(socket, targetPort, udid);
		} else {
			return AgentManagementClientFactory.configureForwarderSocket(socket, targetPort);
		}
	}

	/**
	 * Forwarded hosts are bound locally and then connected to remotePort. Others go to the default
	 * factory with the requested port and no proxy lookup.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		if (shouldForward(host)) {
			Socket socket = createSocket();
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(new InetSocketAddress(host, remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return getDefault().createSocket(host, port, localHost, localPort);
	}

	/**
	 * Matching is by IP against the cached address. No proxy lookup is done on this path.
	 */
	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		if (shouldForward(host)) {
			Socket socket = createSocket();
			socket.connect(new InetSocketAddress(host, remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return getDefault().createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		if (shouldForward(address)) {
			Socket socket = createSocket();
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(address, remotePort), defaultConnectionTimeout);
			return configureSocket(port, socket);
		}
		return getDefault().createSocket(address, port, localAddress, localPort);
	}
}

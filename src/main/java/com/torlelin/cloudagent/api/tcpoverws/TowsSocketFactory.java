package com.torlelin.cloudagent.api.tcpoverws;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Optional;

import javax.net.SocketFactory;

/**
 * A socket factory that will connect to a forwarding server via WebSockets. Each time that createSocket is called
 * this factory will send a WS request to that server
 */
public class TowsSocketFactory extends SocketFactory {

    /**
     * Stays empty unless the URI has a path.
     */
    private String urlPath = "";
    private final String udid;
    private final String originalHostName;
    private final int originalHostPort;
    private final boolean secureHost;
    private String additionalInfo;

    /**
     * Constructs a factory which connects to the provided host name and port. That is,
     * the factory will send a request to
     * ws(s)://originalHostName:originalHostPort/experi_ws_forward?port=[requested port]
     *
     * @param originalHostName the host of the forwarding server
     * @param originalHostPort the port of the forwarding server
     * @param secureHost       if true will use wss instead of ws
     */
    public TowsSocketFactory(String originalHostName, int originalHostPort, boolean secureHost) {
        this.originalHostName = originalHostName;
        this.originalHostPort = originalHostPort;
        this.secureHost = secureHost;
        // An empty udid means createSocket adds no udid parameter.
        this.udid = "";
    }

    /**
     * Constructs a factory which when connecting the provided URI will be connected.
     * That is when asked to create a socket, this factory will connect to:
     * ws(s)://[Host]:[Port][Path]/experi_ws_forward?port=[requested port]
     * If the Port is -1 will assume 80/443 according to original protocol
     *
     * @param uri        the URI to connect to (used to derive host, port and path)
     * @param secureHost if true will use wss instead of ws
     */
    public TowsSocketFactory(URI uri, boolean secureHost) {
        this(uri, secureHost, "");
    }

    /**
     * Constructs a factory which when connecting the provided URI will be connected.
     * That is when asked to create a socket, this factory will connect to:
     * ws(s)://[Host]:[Port][Path]/experi_ws_forward?port=[requested port]&udid=...
     * If the Port is -1 will assume 80/443 according to original protocol
     *
     * @param uri        the URI to connect to (used to derive host, port and path)
     * @param secureHost if true will use wss instead of ws
     * @param udid       the device's udid, can be null for desktop use
     */
    public TowsSocketFactory(URI uri, boolean secureHost, String udid) {
        originalHostName = uri.getHost();
                                    /* determine the port*/
        if (uri.getPort() == -1) {
            if ("http".equalsIgnoreCase(uri.getScheme())
                || "ws".equalsIgnoreCase(uri.getScheme())) {
                originalHostPort = 80;
            } else if ("https".equalsIgnoreCase(uri.getScheme())
                       || "wss".equalsIgnoreCase(uri.getScheme())) {
                originalHostPort = 443;
            } else {
                originalHostPort = -1;
            }
        } else {
            originalHostPort = uri.getPort();
        }
        if (uri.getPath() != null && !uri.getPath().isEmpty()) {
            urlPath = uri.getPath();
            if (!urlPath.startsWith("/")) {
                urlPath = "/" + urlPath;
            }
        }
        this.secureHost = secureHost;
        // A null udid is stored as "" so createSocket can test isEmpty().
        this.udid = Optional.ofNullable(udid).orElse("");
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The host argument is not used; only the requested port goes into the query.
        String scheme = secureHost ? "wss" : "ws";
        String udidParam = udid.isEmpty() ? "" : String.format("&udid=%s", udid);
        URI uri = URI.create(String.format("%s://%s:%d%s/experi_ws_forward?port=%d%s",
                scheme, originalHostName, originalHostPort, urlPath, port, udidParam));
        OurWs ws = new OurWs();
        ws.init(uri, additionalInfo);
        // Reads on the returned socket time out after 30000 ms.
        ws.setSoTimeout(30000);
        return ws;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        // Local address and port are ignored.
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // The address is reduced to its literal, which the two-argument overload then ignores.
        return createSocket(address.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address, port);
    }

    /**
     * any additional string that is passed to each created socket.
     *
     * @param additionalInfo any string that will be passed to created sockets
     */
    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}

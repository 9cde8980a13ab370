package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.tcpoverws.TowsSocketFactory;
import com.torlelin.cloudagent.api.wp.WPDevicesService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class AgentManagementClientFactory {
    public static final int MAX_HTTP_CONN_POOL_SIZE = 100; // at most 100 connections
    /**
     * Each proxy gets its own connection manager and talks to a single scheme/host/port route. So
     * this per-route cap effectively limits one proxy to 15 concurrent connections, below the
     * pool-wide limit of 100.
     */
    public static final int MAX_PER_ROUTE_CONNECTIONS = 15;
    /**
     * Applied as the TCP connect timeout through RequestConfig. Waiting for response bytes is
     * governed separately by the per-call soTimeout.
     */
    public static final int CONNECTION_TIMEOUT = 30000; // 30 seconds
    /**
     * Milliseconds. It is read only when a timeout-less overload builds a proxy, so a later change
     * does not affect proxies that already exist.
     */
    private static int defaultReadTimeout = 60000;

    /**
     * The new value is used only by proxies created after this call.
     */
    public static void setDefaultReadTimeout(int timeout) {
        AgentManagementClientFactory.defaultReadTimeout = timeout;
    }

    private static final Logger log = LoggerFactory
            .getLogger(AgentManagementClientFactory.class);

    /**
     * Compared against udid.length() in configureForwarderSocket; any other length is rejected
     * before anything is written.
     */
    private static final int UDID_LENGTH = 36;

    /**
     * One instance serves every client built here; it keeps only a fixed exception list and no
     * per-request state.
     */
    private static DefaultHttpRequestRetryHandler noHttpResponseRetryhandler = new ApiHttpRequestRetryHandler();

    /**
     * Inserted by getServiceExporter between the optional path and the service name. The legacy
     * callers strip it from their full paths with replace or removeStart so it is not doubled. For
     * example, "/remoting/AgentService" becomes "AgentService", and the final URL again ends in
     * "/remoting/AgentService".
     */
    private static final String REMOTING_PREFIX = "/remoting/";

    /**
     * Passes the current defaultReadTimeout, read at call time, as the socket timeout.
     */
    @Deprecated
    public static AgentManagementService create(String remoteHost, int remotePort,
                                                boolean secured) {
        return AgentManagementClientFactory.create(remoteHost, remotePort, defaultReadTimeout, secured);
    }

    @Deprecated
    public static AgentManagementService create(String remoteHost, int remotePort,
                                                String path, boolean secured) {
        return AgentManagementClientFactory.create(remoteHost, remotePort, path, defaultReadTimeout, secured);
    }

    @Deprecated
    public static AgentManagementService create(String remoteHost, int remotePort,
                                                int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "/remoting/AgentService".replace(REMOTING_PREFIX, ""), AgentManagementService.class);
    }

    @Deprecated
    public static AgentManagementService create(String remoteHost, int remotePort,
                                                String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                "/remoting/AgentService".replace(REMOTING_PREFIX, ""), AgentManagementService.class);
    }

    /**
     * The service name is already bare, so no prefix stripping is needed.
     */
    public static AndroidMinicapService createMinicap(String remoteHost,int remotePort, int soTimeout, boolean secured){
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "MinicapService", AndroidMinicapService.class);
    }

    public static AndroidMinicapService createMinicap(String remoteHost,int remotePort, String path, int soTimeout, boolean secured){
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                "MinicapService", AndroidMinicapService.class);
    }

    @Deprecated
    public static AndroidDevicesService createAndroidService(String remoteHost,
                                                             int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "/remoting/AndroidServices".replace(REMOTING_PREFIX, ""), AndroidDevicesService.class);
    }

    @Deprecated
    public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost,
                                                                      int remotePort, int soTimeout, boolean secured) {
        // removeStart strips only a leading "/remoting/", which here yields
        // "AndroidEmulatorServices", the same as replace would.
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                StringUtils.removeStart("/remoting/AndroidEmulatorServices", "/remoting/"),
                AndroidEmulatorService.class);
    }

    @Deprecated
    public static AndroidDevicesService createAndroidService(String remoteHost,
                                                             int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                "/remoting/AndroidServices".replace(REMOTING_PREFIX, ""), AndroidDevicesService.class);
    }

    @Deprecated
    public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost,
                                                                      int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                StringUtils.removeStart("/remoting/AndroidEmulatorServices", "/remoting/"),
                AndroidEmulatorService.class);
    }

    @Deprecated
    public static IosAutomationService createIosAutomationService(String remoteHost,
                                                                  int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                StringUtils.removeStart("/remoting/IosAutomationService", "/remoting/"),
                IosAutomationService.class);
    }

    @Deprecated
    public static AndroidApplicationInstallService createAndroidApplicationInstallService(String remoteHost,
                                                                                          int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                StringUtils.removeStart("/remoting/AndroidApplicationInstallService", "/remoting/"),
                AndroidApplicationInstallService.class);
    }

    /**
     * Every call creates a new factory and a new HttpClient, so each returned proxy owns its own
     * connection pool. A null or empty path contributes nothing to the URL. A path without a
     * leading slash gets one added, so "x" becomes "/x". configureService is always called with
     * configureProxy true, so JVM proxy system properties apply to every proxy built here.
     */
    private static <T> T getServiceExporter(String remoteHost, int remotePort,
                                            int soTimeout,
                                            boolean secured, String path,
                                            String serviceName, Class<T> interfaceClass) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        String scheme = secured ? "https" : "http";
        if ((path != null) && !path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }

        factory.setServiceUrl(scheme + "://" + remoteHost + ":" + remotePort + (path == null ? "" : path)
                + REMOTING_PREFIX + serviceName);
        // Both the URL and the interface must be set before configureService, because
        // afterPropertiesSet there builds the proxy from them.
        factory.setServiceInterface(interfaceClass);
        configureService(factory, soTimeout, MAX_HTTP_CONN_POOL_SIZE,
                MAX_PER_ROUTE_CONNECTIONS, CONNECTION_TIMEOUT, true);
        // Returns the proxy that was created during afterPropertiesSet in configureService, which
        // is the object registered for resource release.
        return (T) factory.getObject();
    }

    @Deprecated
    public static IosDevicesService createIosService(String remoteHost, int remotePort,
                                                     String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                StringUtils.removeStart("/remoting/IosServices", "/remoting/"),
                IosDevicesService.class);
    }

    @Deprecated
    public static IosDevicesService createIosService(String remoteHost, int remotePort,
                                                     int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                StringUtils.removeStart("/remoting/IosServices", "/remoting/"),
                IosDevicesService.class);
    }

    @Deprecated
    public static IosDevicesService createIosService(String remoteHostWithPort,
                                                     int soTimeout, boolean secured) {
        // Expects "host:port". With no colon, tokens[1] throws ArrayIndexOutOfBoundsException, and
        // a non-numeric port throws NumberFormatException. Only the first two colon-separated
        // tokens are used.
        String[] tokens = remoteHostWithPort.split(":");
        int remotePort = Integer.parseInt(tokens[1]);
        return createIosService(tokens[0], remotePort, soTimeout, secured);
    }

    @Deprecated
    public static IosAutomationService createIosAutomationService(String remoteHost, int remotePort,
                                                                  int soTimeout, boolean secured) {
        return createIosAutomationService(remoteHost, remotePort, "", soTimeout, secured);
    }

    @Deprecated
    public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(
            String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return createIosSimulatorLifeCycleService(remoteHost, remotePort, "",
                soTimeout, secured);
    }

    @Deprecated
    public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(
            String remoteHost, int remotePort, String path, int soTimeout,
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                StringUtils.removeStart("/remoting/IosSimulatorLifeCycleService",
                        "/remoting/"), IosSimulatorLifeCycleService.class);
    }

    @Deprecated
    public static DeviceControlService createDeviceControlService(String remoteHost,
                                                                  int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "/remoting/DeviceControlService".replace(REMOTING_PREFIX, ""), DeviceControlService.class);
    }

    public static WPDevicesService createWPService(String remoteHost, int remotePort,
                                                   int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "WPServices", WPDevicesService.class);
    }

    public static PerformanceTransactionService createPerformanceTransactionService(
            String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "PerformanceTransactionService",
                PerformanceTransactionService.class);
    }

    public static IosAccessibilityService createIosAccessibilityService(
            String remoteHost, int remotePort, String path, int soTimeout,
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                "IosAccessibilityService",
                IosAccessibilityService.class);
    }

    public static IosInstrumentationService createIosInstrumentationService(
            String remoteHost, int remotePort, String path, int soTimeout,
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path,
                "IosInstrumentationService",
                IosInstrumentationService.class);
    }

    public static NetworkConditionService createNetworkConditionService(
            String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "",
                "NetworkConditionService",
                NetworkConditionService.class);
    }

    /**
     * Order matters here. The request executor must be installed before afterPropertiesSet creates
     * the proxy. The proxy must exist before it can be registered with its client. The
     * registration uses the same ReleaseResourcesOnFinalize registry on which closeClient calls
     * activelyClose.
     */
    public static void configureService(HttpInvokerProxyFactoryBean factory,
                                        int soTimeout, int maxPoolSize, int maxPerRoute,
                                        int connectionTimeout, boolean configureProxy) {
        Closeable closable = configureHttpClient(connectionTimeout, soTimeout,
                factory, maxPoolSize, maxPerRoute, configureProxy);
        factory.afterPropertiesSet();
        Object object = factory.getObject();
        ReleaseResourcesOnFinalize.register(object, closable);
    }

    private static CloseableHttpClient configureHttpClient(int connectionTimeout,
                                                           int soTimeout,
                                                           HttpInvokerProxyFactoryBean factory,
                                                           int maxPoolSize,
                                                           int maxPerRoute,
                                                           boolean configureProxy) {
        // The client is both handed to the executor and returned, so the caller can register it as
        // the Closeable tied to the proxy.
        CloseableHttpClient defaultHttpClient = createDefaultHttpClient(connectionTimeout, soTimeout, maxPoolSize,
                maxPerRoute, configureProxy);
        HttpComponentsHttpInvokerRequestExecutor httpInvokerRequestExecutor = new HttpComponentsHttpInvokerRequestExecutor(
                defaultHttpClient);
        factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
        return defaultHttpClient;
    }

    private static CloseableHttpClient createDefaultHttpClient(int connectionTimeout,
                                                               int soTimeout,
                                                               int maxPoolSize, int maxPerRoute,
                                                               boolean configureProxy) {
        // registering https with the default SSL socket factory and hostname verifier
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Takes the JVM-wide HTTPS defaults at build time. A default installed through
        // HttpsURLConnection before this call is used; one installed afterwards does not reach
        // clients that already exist.
        javax.net.ssl.SSLSocketFactory sslSocketFactory = HttpsURLConnection
                .getDefaultSSLSocketFactory();
        // Only the "http" and "https" schemes are registered, matching the two schemes
        // getServiceExporter can produce.
        Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier))
                .build();
        // The socket read timeout in milliseconds. A remote call that receives no bytes for this
        // long fails with a SocketTimeoutException. Per java.net.Socket semantics, 0 means wait
        // indefinitely.
        SocketConfig sc = SocketConfig.custom().setSoTimeout(soTimeout).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
        connectionManager.setMaxTotal(maxPoolSize);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        connectionManager.setDefaultSocketConfig(sc);
        // Only the connect timeout is set; the other RequestConfig timeouts keep HttpClient's
        // defaults.
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(connectionTimeout).build();
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setConnectionManager(connectionManager)
                .setDefaultRequestConfig(rc)
                .setRetryHandler(noHttpResponseRetryhandler);
        // useSystemProperties makes the builder honour standard JVM networking properties, such as
        // the http.proxyHost and https.proxyHost settings.
        if(configureProxy){
            httpClientBuilder.useSystemProperties();
        }
        return httpClientBuilder.build();
    }

    /**
     * Same "host:port" parsing and failure cases as the createIosService(String, int, boolean)
     * overload.
     */
    public static WPDevicesService createWPService(String remoteHostWithPort,
                                                   int soTimeout, boolean secured) {
        String[] tokens = remoteHostWithPort.split(":");
        int remotePort = Integer.parseInt(tokens[1]);
        return createWPService(tokens[0], remotePort, soTimeout, secured);
    }

    @Deprecated
    public static void closeClient(Object service) {
        // A null service is ignored, so callers may close unconditionally.
        if (service == null) {
            return;
        }
        ReleaseResourcesOnFinalize.activelyClose(service);
    }

    /**
     * Delegates with an empty udid.
     */
    public static SocketFactory getRemoteAgentSocketFactory(String host, int port,
                                                            String path, boolean isSecured) {
        return getRemoteAgentSocketFactory(host, port, path, isSecured, "");
    }

    public static SocketFactory getRemoteAgentSocketFactory(String host, int port,
                                                            String path, boolean isSecured, String udid) {
        // The path is appended verbatim, so it must begin with "/". Otherwise the text joins the
        // port number, and URI.create rejects it or misreads it.
        URI uri;
        if ((path == null) || path.isEmpty()) {
            uri = URI.create((isSecured ? "https" : "http") + "://" + host + ":"
                    + port);

        } else {
            uri = URI.create((isSecured ? "https" : "http") + "://" + host + ":"
                    + port + path);
        }
        return new TowsSocketFactory(uri, isSecured, udid);
    }

    public static Socket createForwarderSocket(String serverHost, int serverPort,
                                               int forwardedPort, boolean secured)
            throws IOException {
        return createForwarderSocket(serverHost, serverPort, "", forwardedPort, secured);
    }

    /**
     * Chooses one of three transports. A non-empty serverPath tunnels through TowsSocketFactory,
     * with forwardedPort passed as the socket's port argument. Otherwise secured selects a default
     * TLS socket or a plain one to serverHost:serverPort. All three paths then write the same
     * 6-byte forwarding header.
     */
    public static Socket createForwarderSocket(String serverHost, int serverPort,
                                               String serverPath, int forwardedPort, boolean secured)
            throws IOException {
        Socket result;
        if ((serverPath != null) && !serverPath.isEmpty()) {
            result = getRemoteAgentSocketFactory(serverHost, serverPort, serverPath,
                    secured).createSocket(serverHost, forwardedPort);
        } else if (secured) {
            SocketFactory sf = javax.net.ssl.SSLSocketFactory.getDefault();
            result = sf.createSocket(serverHost, serverPort);
        } else {
            result = new Socket(serverHost, serverPort);
        }
        // Header layout: the ASCII bytes 'F' and 'W', then the port as a 4-byte big-endian int,
        // which is ByteBuffer's default order. For example, port 8080 gives 46 57 00 00 1F 90.
        // array() returns all 6 backing bytes, regardless of the buffer's position.
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte) 'F');
        buff.put((byte) 'W');
        buff.putInt(forwardedPort);
        // If the header cannot be written, the socket is closed so it does not leak, and the
        // original IOException is rethrown. Any failure while closing is discarded so it cannot
        // mask that exception.
        try {
            result.getOutputStream().write(buff.array());
        } catch (IOException e) {
            try {
                result.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
        return result;
    }

    /**
     * Sends a port forwarding request for the specified device and port over the connected socket.
     */
    public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort, String udid) throws IOException {
        // Validation happens before anything is written, so a null or wrong-length udid leaves the
        // socket untouched.
        if (null == udid) {
            throw new IllegalArgumentException(
                    "Failed to create a remote connection - provided UDID was null.");
        }
        if (UDID_LENGTH != udid.length()) {
            throw new IllegalArgumentException(
                    "Failed to create a remote connection - provided UDID lenght is different than expected " + UDID_LENGTH + ".");
        }
        // Text request in UTF-8, with a space after "FS" and a trailing space. For example, port
        // 5000 gives "FS port=5000&udid=" followed by the 36-character udid and a space. Unlike
        // createForwarderSocket, a failed write does not close the socket; the caller keeps
        // ownership.
        String forwardingRequestString = String.format("%c%c port=%d&udid=%s ", 'F', 'S', forwardedPort, udid);
        log.trace("Configure port forwarding of port {} for simulator {} will send forwarding request {}.", forwardedPort, udid, forwardingRequestString);
        connectedSocket.getOutputStream().write(forwardingRequestString.getBytes(StandardCharsets.UTF_8));
        return connectedSocket;
    }

    /**
     * Sends a port forwarding request for the specified port over the connected socket.
     */

    public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort) throws IOException {
        // Writes the same 6 bytes as composeForwarderTrigger. The caller keeps ownership of the
        // socket even when the write fails.
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte) 'F');
        buff.put((byte) 'W');
        buff.putInt(forwardedPort);
        connectedSocket.getOutputStream().write(buff.array());
        return connectedSocket;
    }

    /**
     * Creates the forwarding trigger buffer.
     */
    public static byte[] composeForwarderTrigger(int forwardedPort) {
        // Returns the header bytes for callers that write them to their own stream.
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte) 'F');
        buff.put((byte) 'W');
        buff.putInt(forwardedPort);
        return buff.array();
    }

    /**
     * Reimplements the retry decision and does not call the parent's retryRequest. It reuses the
     * parent's requestIsAborted and handleAsIdempotent helpers.
     */
    private static class ApiHttpRequestRetryHandler extends
            DefaultHttpRequestRetryHandler {
        /**
         * Failures that retrying cannot cure. The contains check catches exact classes, and the
         * loop below catches subclasses, such as SSLHandshakeException under SSLException.
         */
        private List<Class<? extends IOException>> nonRetriableClasses = Arrays
                .asList(InterruptedIOException.class,
                        UnknownHostException.class, ConnectException.class,
                        SSLException.class);

        public ApiHttpRequestRetryHandler() {
            // Sets the parent's retry count of 2 and requestSentRetryEnabled; the limit is
            // enforced again by hand below.
            super(2, true);
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
            exception = Args.notNull(exception, "Exception parameter");
            context = Args.notNull(context, "HTTP context");

            log.trace("noHttpResponseRetryhandler called for: {}", exception.getClass());

            // executionCount counts attempts made so far, starting at 1. Retries are allowed after
            // attempts 1 and 2, so a request runs at most 3 times.
            if (executionCount > 2) {
                return false;
            }
            if (this.nonRetriableClasses.contains(exception.getClass())) {
                return false;
            } else {
                for (Class<? extends IOException> rejectException : nonRetriableClasses) {
                    if (rejectException.isInstance(exception)) {
                        return false;
                    }
                }
            }
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();

            // A request the caller aborted must not be resent.
            if (requestIsAborted(request)) {
                return false;
            }

            // Under the parent's rule, only requests without an enclosed entity count as
            // idempotent. Invoker calls post a serialized body, so they usually fall through to
            // the checks below.
            if (handleAsIdempotent(request)) {
                return true;
            }

            // Retried even though the request was sent. Here the server closed the connection
            // without answering, which can happen on a stale pooled connection.
            if (exception instanceof NoHttpResponseException) {
                log.warn("NoHttpResponseException unexpectedly received. Retry number {}", executionCount, exception);
                return true;
            }
            // For any other IOException, retry only if the request was not fully sent.
            return !clientContext.isRequestSent();
        }
    }
}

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

    /**
     * Total connections in each proxy's own pool. The limit is per client, not shared across
     * proxies.
     */
    public static final int MAX_HTTP_CONN_POOL_SIZE = 100;

    /**
     * Connection limit per route for each pool.
     */
    public static final int MAX_PER_ROUTE_CONNECTIONS = 15;

    /**
     * Connect timeout in milliseconds (30000) for every proxy built by getServiceExporter.
     */
    public static final int CONNECTION_TIMEOUT = 30 * 1000;

    /**
     * Read timeout in milliseconds used by the overloads that take no soTimeout. It is read when
     * such an overload is called.
     */
    private static int defaultReadTimeout = 60 * 1000; // 1 minute default read timeout

    /**
     * Set the default timeout for method invocation on all created agent management objects. 
     * Changing this will only affect new objects created after this call. Objects which were  
     * previously created will maintain their original timeout
     * @param timeout
     */
    public static void setDefaultReadTimeout(final int timeout) {
        defaultReadTimeout  = timeout;
    }

    private static final Logger log = LoggerFactory.getLogger(AgentManagementClientFactory.class);

    /**
     * Exact UDID length that the UDID overload of configureForwarderSocket accepts.
     */
    private static final int UDID_LENGTH = 36;

    /**
     * One handler instance is shared by every client. Its state is a fixed list of exception
     * classes plus the retry count.
     */
    private static DefaultHttpRequestRetryHandler noHttpResponseRetryhandler =
            new ApiHttpRequestRetryHandler();

    /**
     * Takes its read timeout from the current defaultReadTimeout.
     */
    public static AgentManagementService create(String remoteHost, 
            int remotePort, boolean secured) {
        return create(remoteHost, remotePort, defaultReadTimeout, secured);
    }

    public static AgentManagementService create(String remoteHost, 
            int remotePort, String path, boolean secured) {
        return create(remoteHost, remotePort, path, 
                defaultReadTimeout,
                secured);
    }

    public static AgentManagementService create(String remoteHost, 
            int remotePort, int soTimeout, boolean secured) {
        // An empty path puts /remoting directly after host:port.
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AgentService", 
                AgentManagementService.class);
    }

    public static AgentManagementService create(String remoteHost, 
            int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "AgentService", 
                AgentManagementService.class);
    }

    public static AndroidMinicapService createMinicap(String remoteHost, 
            int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "MinicapService", 
                AndroidMinicapService.class);
    }

    public static AndroidMinicapService createMinicap(String remoteHost, 
            int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "MinicapService", 
                AndroidMinicapService.class);
    }

    public static AndroidDevicesService createAndroidService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AndroidServices", 
                AndroidDevicesService.class);
    }

    public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "AndroidEmulatorServices", 
                AndroidEmulatorService.class);
    }

    public static AndroidDevicesService createAndroidService(String remoteHost, 
            int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, 
                path, "AndroidServices", 
                AndroidDevicesService.class);
    }

    public static AndroidEmulatorService createAndroidEmulatorService(String remoteHost, 
            int remotePort, 
            String path, 
            int soTimeout, 
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, 
                path, "AndroidEmulatorServices", 
                AndroidEmulatorService.class);
    }

    public static IosAutomationService createIosAutomationService(String remoteHost, 
            int remotePort, 
            String path, 
            int soTimeout, 
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, 
                path, "IosAutomationService", 
                IosAutomationService.class);
    }

    public static AndroidApplicationInstallService createAndroidApplicationInstallService(String remoteHost, 
            int remotePort, 
            String path, 
            int soTimeout, 
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, 
                path, "AndroidApplicationInstallService", 
                AndroidApplicationInstallService.class);
    }


    @SuppressWarnings("unchecked")
    private static <T> T getServiceExporter(String remoteHost, int remotePort, int soTimeout, boolean secured, String path, 
            String serviceName, Class<T> interfaceClass) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        String scheme = secured ? "https" : "http";
        if (path != null && !path.isEmpty() && !path.startsWith("/")) {
            path = "/" + path;
        }
        factory.setServiceUrl(scheme + "://" + remoteHost + ":" + remotePort + (path == null ? "" : path) + "/remoting/" + serviceName);
        factory.setServiceInterface(interfaceClass);
        // Passing true lets proxy settings from the JVM system properties apply to every service
        // client.
        configureService(factory, soTimeout, MAX_HTTP_CONN_POOL_SIZE, MAX_PER_ROUTE_CONNECTIONS,
                CONNECTION_TIMEOUT, true);
        return (T) factory.getObject();
    }

    public static IosDevicesService createIosService(String remoteHost, int remotePort, String path, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, "IosServices", IosDevicesService.class);
    }

    public static IosDevicesService createIosService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "IosServices", IosDevicesService.class);
    }

    /**
     * Expects "host:port". A string without a colon throws ArrayIndexOutOfBoundsException, and a
     * non-numeric port throws NumberFormatException.
     */
    public static IosDevicesService createIosService(String remoteHostWithPort,
            int soTimeout,
            boolean secured) {
        final String[] tokens = remoteHostWithPort.split(":");
        final int remotePort = Integer.parseInt(tokens[1]);
        return createIosService(tokens[0], remotePort, soTimeout, secured);
    }

    public static IosAutomationService createIosAutomationService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return createIosAutomationService(remoteHost, remotePort, "", soTimeout, secured);
    }

    public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(String remoteHost, 
            int remotePort, 
            int soTimeout, 
            boolean secured) {
        return createIosSimulatorLifeCycleService(remoteHost, remotePort, "", soTimeout, secured);
    }

    public static IosSimulatorLifeCycleService createIosSimulatorLifeCycleService(String remoteHost, 
            int remotePort, 
            String path,
            int soTimeout, 
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, 
                "IosSimulatorLifeCycleService", 
                IosSimulatorLifeCycleService.class);
    }

    public static DeviceControlService createDeviceControlService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "DeviceControlService", DeviceControlService.class);
    }

    public static WPDevicesService createWPService(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", "WPServices", WPDevicesService.class);
    }

    public static IosScreenStreamService createIosScreenStreamService(String remoteHost, 
            int remotePort, int soTimeout, boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, "", 
                "IosScreenService", IosScreenStreamService.class);
    }

    public static IosScreenStreamService createIosScreenStreamService(String remoteHost, 
            int remotePort, 
            String path, 
            int soTimeout, 
            boolean secured) {
        return getServiceExporter(remoteHost, remotePort, soTimeout, secured, path, 
                "IosScreenService", IosScreenStreamService.class);
    }

    /**
     * The request executor must be set before afterPropertiesSet, which creates the proxy. The
     * client is then registered against that proxy object so it is closed together with it.
     */
    public static void configureService(HttpInvokerProxyFactoryBean factory,
            int soTimeout,
            int maxPoolSize,
            int maxPerRoute,
            int connectionTimeout,
            boolean configureProxy) {
        Closeable closable = configureHttpClient(connectionTimeout, soTimeout, factory, maxPoolSize, maxPerRoute, configureProxy);
        factory.afterPropertiesSet();
        Object object = factory.getObject();
        ReleaseResourcesOnFinalize.register(object, closable);
    }

    private static CloseableHttpClient configureHttpClient(int connectionTimeout, int soTimeout, HttpInvokerProxyFactoryBean factory,
            int maxPoolSize,
            int maxPerRoute, boolean configureProxy) {
        CloseableHttpClient defaultHttpClient = createDefaultHttpClient(connectionTimeout, soTimeout, maxPoolSize, maxPerRoute, configureProxy);
        HttpComponentsHttpInvokerRequestExecutor httpInvokerRequestExecutor = new HttpComponentsHttpInvokerRequestExecutor(defaultHttpClient);
        factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
        return defaultHttpClient;
    }


    /**
     * Uses the JVM's HttpsURLConnection default SSL socket factory and hostname verifier as they
     * are when this runs. Trust settings changed later do not reach clients already built.
     */
    private static CloseableHttpClient createDefaultHttpClient(int connectionTimeout,
            int soTimeout,
            int maxPoolSize,
            int maxPerRoute,
            boolean configureProxy) {
        final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        final SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder
                .<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier)).build();
        // soTimeout is the socket read timeout. The connect timeout is set separately in
        // RequestConfig.
        SocketConfig sc = SocketConfig.custom().setSoTimeout(soTimeout).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
        connectionManager.setMaxTotal(maxPoolSize);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        connectionManager.setDefaultSocketConfig(sc);
        RequestConfig rc = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .build();
        HttpClientBuilder httpClientBuilder =  HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(rc)
                .setRetryHandler(noHttpResponseRetryhandler);

        // useSystemProperties makes the builder read the standard JVM networking properties, such
        // as the proxy host and port.
        if (configureProxy) {
            httpClientBuilder.useSystemProperties();
        }

        return httpClientBuilder.build();
    }

    /**
     * Allows two retries with retrying of sent requests enabled, so a call can be made at most
     * three times.
     */
    private static class ApiHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

        public ApiHttpRequestRetryHandler() {
            super(2, true);
        }

        /**
         * Failures of these kinds, or of any subclass, are never retried, because repeating the
         * request would not help: a timeout, an unknown host, a refused connection or a TLS error.
         */
        private List<Class<? extends IOException>> nonRetriableClasses = Arrays.asList(
                InterruptedIOException.class,
                UnknownHostException.class,
                ConnectException.class,
                SSLException.class);

        @Override
        public boolean retryRequest(IOException exception, int executionCount,
                HttpContext context) {
            exception = Args.notNull(exception, "Exception parameter");
            context = Args.notNull(context, "HTTP context");
            log.trace("noHttpResponseRetryhandler called for: {}", exception.getClass());
            // executionCount counts attempts so far. After the third failure the count is 3, which
            // is greater than 2, so retrying stops.
            if (executionCount > this.getRetryCount()) {
                // Do not retry if over max retry count
                return false;
            }
            // An exact class match is checked first. The loop then catches subclasses; for
            // example, SSLHandshakeException is an SSLException and is not retried.
            if (this.nonRetriableClasses.contains(exception.getClass())) {
                return false;
            } else {
                for (Class<? extends IOException> rejectException : this.nonRetriableClasses) {
                    if (rejectException.isInstance(exception)) {
                        return false;
                    }
                }
            }
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();
            if (requestIsAborted(request)) {
                return false;
            }
            // The default rule treats only requests without a body as idempotent. Spring's HTTP
            // invoker posts a serialized body, so its calls normally skip this and reach the
            // checks below.
            if (handleAsIdempotent(request)) {
                // Retry if the request is considered idempotent
                return true;
            }
            // A missing response is retried even though the request was sent, so the remote method
            // can run again on the agent.
            if (exception instanceof NoHttpResponseException) {
                log.warn("NoHttpResponseException unexpectedly received. Retry number {}", executionCount, exception);
                return true;
            }
            // Any other IOException is retried only if the request had not been fully sent.
            return !clientContext.isRequestSent();
        }

    }

    /**
     * Same "host:port" parsing and failures as the createIosService overload.
     */
    public static WPDevicesService createWPService(String remoteHostWithPort, int soTimeout, boolean secured) {
        final String[] tokens = remoteHostWithPort.split(":");
        final int remotePort = Integer.parseInt(tokens[1]);
        return createWPService(tokens[0], remotePort, soTimeout, secured);
    }


    /**
     * A null service is ignored. Otherwise the HTTP client registered for this proxy is closed now
     * instead of at finalization.
     */
    public static void closeClient(Object service) {
        if (service == null) {
            return;
        }
        ReleaseResourcesOnFinalize.activelyClose(service);
    }

    public static SocketFactory getRemoteAgentSocketFactory(String host, 
            int port,
            String path,
            boolean isSecured) {
        return getRemoteAgentSocketFactory(host, port, path, isSecured, "");
    }

    public static SocketFactory getRemoteAgentSocketFactory(String host, 
            int port,
            String path,
            boolean isSecured,
            String udid) {
        if (path != null && !path.isEmpty()) {
            String scheme = isSecured ? "https" : "http";
            URI uri = URI.create(scheme + "://" + host + ":" + port + path);
            return new TowsSocketFactory(uri, isSecured, udid);
        }
        return new AgentTargetedSocketFactory(host, port, isSecured, udid);
    }

    public static Socket createForwarderSocket(String serverHost, int serverPort, int forwardedPort, boolean secured) throws IOException {
        return createForwarderSocket(serverHost, serverPort, "", forwardedPort, secured);
    }

    public static Socket createForwarderSocket(String serverHost, 
            int serverPort, 
            String serverPath,
            int forwardedPort, 
            boolean secured) throws IOException {
        // With a path, the socket is made through that path's factory and addressed to
        // serverHost:forwardedPort. Without a path, it connects straight to serverHost:serverPort.
        Socket result;
        if (serverPath != null && !serverPath.isEmpty()) {
            result = AgentManagementClientFactory
                    .getRemoteAgentSocketFactory(serverHost, serverPort, serverPath, secured)
                    .createSocket(serverHost, forwardedPort);
        } else {
            if (secured) {
                SocketFactory sf = SSLSocketFactory.getDefault();
                result = sf.createSocket(serverHost, serverPort);
            } else {
                result = new Socket(serverHost, serverPort);
            }
        }
        // A 6-byte header: 'F', 'W', then the port as a 4-byte big-endian int, which is
        // ByteBuffer's default order. Port 8080 gives 46 57 00 00 1F 90.
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte)'F');
        buff.put((byte)'W');
        buff.putInt(forwardedPort);
        try {
            result.getOutputStream().write(buff.array());
        } catch (IOException e) {
            // The socket is closed if the header cannot be written, so the caller never receives a
            // half-set-up socket. The original exception is rethrown.
            try{result.close();}catch(Exception ignored){}
            throw e;
        }
        return result;
    }


    /**
     * Build the port forwarding request for TCP Connection.
     *
     * The header "FS" indicates a port forwarding request.
     * After this header a white space follows.
     * Next field is the port to which to forward the agent tcp communication.
     * Following the port number comes the UDID of the iOS device or the existing Simulator,
     * followed by a white space.
     * The udid parameter must contain 36 characters.
     *
     * @param connectedSocket Tcp connection to the server that supports port forwarding.
     * @param forwardedPort TCP port of the application on a target device.
     * @param udid Unique serial number of the device.
     * @return Connected socket that will be pipelined to the forwarded port.
     * @throws IOException if writing the request fails
     */
    public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort, final String udid) throws IOException {
        // Both checks run before anything is written, so a bad UDID leaves the socket untouched.
        if(null == udid) {
            throw new IllegalArgumentException("Failed to create a remote connection - provided UDID was null.");
        }
        if(UDID_LENGTH != udid.length()) {
            throw new IllegalArgumentException("Failed to create a remote connection - provided UDID lenght is different than expected " + UDID_LENGTH + ".");
        }
        char magic1 = 'F';
        char magic2 = 'S';
        // This produces a text header rather than a binary one. Port 5000 gives "FS
        // port=5000&udid=" followed by the 36-character UDID and a trailing space, which is then
        // sent as UTF-8.
        String forwardingRequestString = String.format("%c%c port=%d&udid=%s ", magic1, magic2, forwardedPort, udid);
        log.trace("Configure port forwarding of port {} for simulator {} will send forwarding request {}.",
                forwardedPort,
                udid,
                forwardingRequestString
                );
        connectedSocket.getOutputStream().write(forwardingRequestString.getBytes(StandardCharsets.UTF_8));

        return connectedSocket;
    }

    /**
     * Writes the same 6-byte FW header as createForwarderSocket onto an already connected socket.
     * Unlike that method, it does not close the socket if the write fails.
     */
    public static Socket configureForwarderSocket(Socket connectedSocket, int forwardedPort) throws IOException {
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte)'F');
        buff.put((byte)'W');
        buff.putInt(forwardedPort);
        connectedSocket.getOutputStream().write(buff.array());

        return connectedSocket;
    }

    /**
     * Returns the 6-byte FW header without writing it, for callers that send it themselves.
     */
    public static byte[] composeForwarderTrigger(int forwardedPort) {
        ByteBuffer buff = ByteBuffer.allocate(6);
        buff.put((byte)'F');
        buff.put((byte)'W');
        buff.putInt(forwardedPort);
        return buff.array();
    }

}

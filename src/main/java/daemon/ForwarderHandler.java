package daemon;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Starts and stops the relays of one kind of device to a remote agent.
 */
public interface ForwarderHandler {

	void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured);

	void stop();

	/**
	 * A proxy to the agent's remote service at [scheme]://host:port[path]/remoting/[serviceName].
	 */
	@SuppressWarnings("unchecked")
	static <T> T createServiceExporter(String host, int port, String path, int soTimeout, boolean secured,
			String serviceName, Class<T> serviceInterface) {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceUrl((secured ? "https" : "http") + "://" + host + ":" + port + (path == null ? "" : path)
				+ "/remoting/" + serviceName);
		factory.setServiceInterface(serviceInterface);
		AgentManagementClientFactory.configureService(factory, soTimeout, AgentManagementClientFactory.MAX_HTTP_CONN_POOL_SIZE,
				AgentManagementClientFactory.MAX_PER_ROUTE_CONNECTIONS, AgentManagementClientFactory.CONNECTION_TIMEOUT, true);
		return (T) factory.getObject();
	}
}

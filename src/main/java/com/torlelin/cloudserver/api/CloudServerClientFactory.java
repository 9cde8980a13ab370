package com.torlelin.cloudserver.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;

public class CloudServerClientFactory {
	private static String authorization;

	/**
	 * Creates a cloud server client.
	 *
	 * @param serverHostname CloudServer host name
	 * @param serverPort     the CloudServer port
	 * @return an instance of {@link CloudServerFacade}
	 */
	public static CloudServerFacade create(String serverHostname, int serverPort) {
		return create(serverHostname, serverPort, 30000);
	}

	/**
	 * Creates a cloud server client with a specific read timeout.
	 *
	 * @param serverHostname         CloudServer host name
	 * @param serverPort             the CloudServer port
	 * @param readTimeoutMilliseconds the read time out in milliseconds
	 * @return an instance of {@link CloudServerFacade}
	 */
	public static CloudServerFacade create(String serverHostname, int serverPort,
	                                       int readTimeoutMilliseconds) {
		return create(serverHostname, serverPort, 30000, readTimeoutMilliseconds, false);
	}

	/**
	 * Creates a cloud server client with a specific read timeout.
	 *
	 * @param serverHostname         CloudServer host name
	 * @param serverPort             the CloudServer remote port
	 * @param connectTimeout         the connect timeout in milliseconds
	 * @param readTimeoutMilliseconds the read time out in milliseconds
	 * @return an instance of {@link CloudServerFacade}
	 */
	public static CloudServerFacade create(String serverHostname, int serverPort, int connectTimeout,
	                                       int readTimeoutMilliseconds, boolean isSecureConnection) {
		CloudHttpInvokerProxyFactoryBean proxyFactory = new CloudHttpInvokerProxyFactoryBean();
		String httpPrefix = isSecureConnection ? "https://" : "http://";
		proxyFactory.setServiceUrl(httpPrefix + serverHostname + ":" + serverPort + "/remoting/CloudServerFacade");
		proxyFactory.setServiceInterface(CloudServerFacade.class);
		proxyFactory.setHttpInvokerRequestExecutor(createRequestExecutor(connectTimeout, readTimeoutMilliseconds));
		proxyFactory.afterPropertiesSet();
		return (CloudServerFacade) proxyFactory.getObject();
	}

	private static HttpInvokerRequestExecutor createRequestExecutor(int connectTimeout, int readTimeout) {
		CloudAuthenticationSimpleHttpInvokerRequestExecutor requestExecutor =
				new CloudAuthenticationSimpleHttpInvokerRequestExecutor();
		requestExecutor.setConnectTimeout(connectTimeout);
		requestExecutor.setReadTimeout(readTimeout);
		return requestExecutor;
	}

	/**
	 * Does nothing.
	 * @deprecated no replacement, the client does not need to be closed.
	 * @param server the CloudServerFacade instance
	 */
	@Deprecated
	public static void closeClient(Object server) {
	}

	/**
	 * Does nothing.
	 *
	 * @param server the CloudServerFacade instance
	 */
	public static void closeClient(CloudServerFacade server) {
	}

	public static void clearCredentials() {
		CloudServerClientFactory.authorization = null;
	}

	private static String basicAuthorization(String username, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((username + ':' + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void setCredentials(String username, String password) {
		authorization = basicAuthorization(username, password);
	}

	public static void setCredentials(String username, String password, String loginProjectId, boolean complexAuthDetails) {
		authorization = basicAuthorization(username, password);

		if (complexAuthDetails) {
			if (loginProjectId == null || loginProjectId.isEmpty()) {
				loginProjectId = AuthenticationUtil.AUTH_DETAILS_MISSING_PROJECT_ID;
			}
			String complexUsername = AuthenticationUtil.buildComplexUsername(username, loginProjectId);
			authorization = basicAuthorization(complexUsername, password);
		}
	}

	static String getAuthorization() {
		return authorization;
	}

	public static void setCredentials(String accessKey) {
		authorization = accessKey != null ? "Bearer " + accessKey : null;
	}
}

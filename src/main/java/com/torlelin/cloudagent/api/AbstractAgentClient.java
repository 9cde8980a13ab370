/*
 * Base for agent clients that share one static HttpClient. Subclasses supply the credentials, and
 * each instance lazily builds one proxy per supported service type. get maps a service class to
 * its memoized supplier. On first use, the supplier calls createService, which builds a proxy
 * against targetUri through HttpInvokerClientFactory. It applies a per-service configurator and
 * then the subclass's credentials.
 */
package com.torlelin.cloudagent.api;

import com.torlelin.commons.globaltrustconf.GlobalTrustConf;
import com.torlelin.service.common.Credentials;
import com.torlelin.service.common.LongOperation;
import com.torlelin.service.common.ServiceUri;
import com.torlelin.service.common.client.HttpInvokerClientFactory;
import com.torlelin.service.common.client.ServiceClientBuilder;
import com.google.common.base.Suppliers;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.impl.client.CloseableHttpClient;

public abstract class AbstractAgentClient {

	protected final static long DEFAULT_TIMEOUT = 30000l;

	/**
	 * Built once when the class loads and shared by every instance and subclass. It uses a
	 * 30-second timeout, up to 100 connections and the SSL context from GlobalTrustConf.
	 */
	protected static final CloseableHttpClient httpClient = (CloseableHttpClient) new ServiceClientBuilder(
			ServiceClientBuilder.HTTP_CLIENT_FACTORY)
					.setTimeout(DEFAULT_TIMEOUT)
					.setMaxConnections(100)
					.setSslContext(GlobalTrustConf.instance().getSslContext())
					.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build();

	/**
	 * The memoized proxies capture this value when they are first created. Reassigning it after a
	 * get call does not redirect proxies that are already cached.
	 */
	protected ServiceUri targetUri;

	/**
	 * Guava's memoize builds the proxy on the first get and returns the same instance afterwards,
	 * across threads as well.
	 */
	final Supplier<AndroidDevicesService> androidDeviceService = Suppliers
			.memoize(this::createAndroidDeviceService);

	final Supplier<IosDevicesService> iosDeviceService = Suppliers.memoize(this::createIosDeviceService);

	final Supplier<IosAutomationService> iosAutomationService = Suppliers
			.memoize(this::createIosAutomationService);

	final Supplier<AgentManagementService> agentManagementService = Suppliers
			.memoize(this::createAgentManagementService);

	public AbstractAgentClient(ServiceUri targetUri) {
		this.targetUri = targetUri;
	}

	/**
	 * @return The credentials to use in the service request
	 */
	public abstract Credentials getCredentials();

	private AndroidDevicesService createAndroidDeviceService() {
		return createService(AndroidDevicesService.class, "/remoting/AndroidServices",
				factory -> factory.setCategoryTimeout(LongOperation.class,
						(int) AndroidDevicesService.LONG_OPERATION_TIMEOUT));
	}

	private IosDevicesService createIosDeviceService() {
		// Methods in the LongOperation category get 180000 ms, that is 3 minutes.
		return createService(IosDevicesService.class, "/remoting/IosServices",
				factory -> factory.setCategoryTimeout(LongOperation.class,
						180000));
	}

	private IosAutomationService createIosAutomationService() {
		return createService(IosAutomationService.class,
				"/remoting/IosAutomationService");
	}

	private AgentManagementService createAgentManagementService() {
		return createService(AgentManagementService.class, "/remoting/AgentService",
				factory -> factory.setCategoryTimeout(FastOperation.class,
						(int) DEFAULT_TIMEOUT));
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> serviceType) {
		// Identity comparison, so only these four exact classes are accepted. A null serviceType
		// fails every comparison and then throws NullPointerException at getName.
		if (AndroidDevicesService.class == serviceType) {
			return (T) this.androidDeviceService.get();
		} else if (IosDevicesService.class == serviceType) {
			return (T) this.iosDeviceService.get();
		} else if (IosAutomationService.class == serviceType) {
			return (T) this.iosAutomationService.get();
		} else if (AgentManagementService.class == serviceType) {
			return (T) this.agentManagementService.get();
		} else {
			throw new IllegalArgumentException("Invalid service type " + serviceType.getName());
		}
	}

	public ServiceUri getTargetUri() {
		return targetUri;
	}

	protected <T> T createService(Class<T> clazz, String remotingPath) {
		return createService(clazz, remotingPath, factory -> {});
	}

	protected <T> T createService(Class<T> clazz, String remotingPath,
			Consumer<HttpInvokerClientFactory<T>> configurator) {
		HttpInvokerClientFactory<T> clientFactory = new HttpInvokerClientFactory(httpClient, targetUri);
		clientFactory.setServiceInterface(clazz);
		clientFactory.setServiceUrl(remotingPath);
		// The configurator runs before credentials are attached. getCredentials is called once per
		// service type per instance, because the results are memoized.
		configurator.accept(clientFactory);
		clientFactory.setCredentials(getCredentials());
		return (T) clientFactory.getObject();
	}
}

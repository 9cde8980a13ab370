/*
 * Sends HTTP invoker requests with an Authorization header read from the static state held by
 * CloudServerClientFactory, and chooses a proxy for each connection from the system proxy
 * settings. It also turns 401 responses into cloud credential exceptions. The base executor calls
 * openConnection, then prepareConnection, and after the request validateResponse. So credentials
 * set on the factory apply to the next request made through any executor of this type.
 */
package com.torlelin.cloudserver.api;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

public class CloudAuthenticationSimpleHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor {

	@Override
	protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
		super.prepareConnection(connection, contentLength);
		// A null value, as after clearCredentials, means the request goes out with no
		// Authorization header.
		String authorization = CloudServerClientFactory.getAuthorization();
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
		}
	}

	@Override
	protected HttpURLConnection openConnection(HttpInvokerClientConfiguration config) throws IOException {
		logger.trace(" starting com.torlelin.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor.openConnection");
		Proxy proxy = createProxy(config);
		logger.trace(" in openConnection - proxy chosen is " + proxy);
		// When createProxy returns null, the connection is forced direct and never falls back to a
		// JVM default proxy.
		URLConnection con = new URL(config.getServiceUrl()).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
		if (!(con instanceof HttpURLConnection)) {
			throw new IOException("Service URL ["
					+ config.getServiceUrl()
					+ "] does not resolve to an HTTP connection");
		}
		return (HttpURLConnection) con;
	}

 	private Proxy createProxy(HttpInvokerClientConfiguration config) {
 		logger.trace(" starting com.torlelin.cloudserver.api.CloudAuthenticationSimpleHttpInvokerRequestExecutor.createProxy");
		try {
		URI uri = new URL(config.getServiceUrl()).toURI();
		logger.trace(" in createProxy - URI is " + uri);
		// This sets a JVM-wide system property, so it affects every later proxy lookup in the
		// process, not just this executor.
		System.setProperty("java.net.useSystemProxies", "true");
		List<Proxy> proxies = ProxySelector.getDefault().select(uri);
		logger.trace(" in createProxy - select result is " + (proxies == null ? null : proxies.stream().map(Proxy::toString).collect(Collectors.joining(","))));
		if (proxies == null || proxies.isEmpty()) {
			return null;
		}
		// A proxy is used only if the selector's first entry is not DIRECT. When every entry is
		// DIRECT, or the first one is, the connection goes direct.
		if (proxies.stream().allMatch(proxy -> proxy.type().equals(Proxy.Type.DIRECT))) {
			return null;
		}
		Proxy proxy = proxies.get(0);
		if (proxy.type().equals(Proxy.Type.DIRECT)) {
			return null;
		}
		logger.trace(" in createProxy - returning " + proxy);
		return proxy;
		} catch (URISyntaxException | MalformedURLException e) {
			logger.trace(" in createProxy - returning null");
			return null;
		}
	}

	@Override
	protected void validateResponse(HttpInvokerClientConfiguration config, HttpURLConnection con) throws IOException {
		// On a 401 the error body may raise a more specific exception first. If there is no body,
		// or it cannot be read as JSON, the generic bad credentials exception below is thrown.
		// Other status codes go to the base check.
		if (con.getResponseCode() == 401) {
			try (InputStream errorStream = con.getErrorStream()) {
				if (errorStream != null) {
					interpretError(errorStream);
				}
			}
			throw new CloudBadCredentialsException();
		}
		super.validateResponse(config, con);
	}

	private void interpretError(InputStream errorStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = errorStream.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		String content = baos.toString("UTF-8");

		// Only a body that starts with '{' is parsed as a JSON ErrorResponse. A reason of
		// ACCOUNT_LOCKED raises the locked exception, and any other reason raises bad credentials,
		// each carrying the server's message.
		if (!content.isEmpty() && content.charAt(0) == '{') {
			ErrorResponse response;
			try {
				response = new Gson().fromJson(content, ErrorResponse.class);
			} catch (JsonParseException e) {
				logger.warn("Error parsing unauthorized response " + content, e);
				// Returning here lets validateResponse throw its generic bad credentials exception
				// instead.
				return;
			}
			if (response.reason == ErrorResponse.Reason.ACCOUNT_LOCKED) {
				throw new CloudAccountLockedException(response.message);
			} else {
				throw new CloudBadCredentialsException(response.message);
			}
		}
	}

}

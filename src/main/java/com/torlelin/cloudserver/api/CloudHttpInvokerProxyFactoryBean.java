package com.torlelin.cloudserver.api;

import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.security.core.AuthenticationException;

/**
 * A proxy to the cloud server that lets the server's refusals reach the caller as they are,
 * rather than wrapped in a RemoteAccessException.
 */
public class CloudHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {

	@Override
	protected RemoteAccessException convertHttpInvokerAccessException(Throwable ex) {
		if (ex instanceof AuthenticationException) {
			return null;
		}
		return super.convertHttpInvokerAccessException(ex);
	}
}

/*
 * Builds Spring HTTP invoker client proxies for two remote interfaces on one host and port. The
 * two methods differ only in the URL path and the interface.
 */
package com.torlelin.ehm.api;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.TestRunFacade;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

@SuppressWarnings("unused")
public class EhmClientFactory {

    public static EhmFacade create(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        final String scheme = secured ? "https" : "http";
        factory.setServiceUrl(scheme+"://" + remoteHost + ":" + remotePort + "/remoting/EhmFacade");
        factory.setServiceInterface(EhmFacade.class);

        // configure the service
        AgentManagementClientFactory.configureService(factory, soTimeout, 100, 5, 5000, false);

        // soTimeout is passed through to configureService together with fixed settings that both
        // methods share.
        return (EhmFacade) factory.getObject();
    }

    /**
     * Same construction as create, but against the /remoting/TestRunFacade path with the
     * TestRunFacade interface.
     */
    public static TestRunFacade createTestRunFacade(String remoteHost, int remotePort, int soTimeout, boolean secured) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        final String scheme = secured ? "https" : "http";
        factory.setServiceUrl(scheme+"://" + remoteHost + ":" + remotePort + "/remoting/TestRunFacade");
        factory.setServiceInterface(TestRunFacade.class);

        // configure the service
        AgentManagementClientFactory.configureService(factory, soTimeout, 100, 5, 5000, false);

        return (TestRunFacade) factory.getObject();
    }
}

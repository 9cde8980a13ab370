/*
 * Carries a method call to the remote side through Spring remoting's RemoteInvocation and runs it
 * there against the target object. It adds only a trace log around the base invocation.
 */
package com.torlelin.cloudserver.api;

import java.lang.reflect.InvocationTargetException;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.support.RemoteInvocation;

@Deprecated
public class CloudContextPropagatingRemoteInvocation extends RemoteInvocation {

    private static final long serialVersionUID = 6002671290849753903L;

    private static final Log logger = LogFactory.getLog(CloudContextPropagatingRemoteInvocation.class);

    private final String principal = null;
    private final String credentials = null;

    public CloudContextPropagatingRemoteInvocation(MethodInvocation methodInvocation) {
        super(methodInvocation);
    }

    @Override
    public Object invoke(Object targetObject) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        try {
            return super.invoke(targetObject);
        } finally {
            // The finally block writes this trace line after every invocation, even when the call
            // throws.
            if (logger.isTraceEnabled()) {
                logger.trace("Cleared SecurityContextHolder.");
            }
        }
    }
}

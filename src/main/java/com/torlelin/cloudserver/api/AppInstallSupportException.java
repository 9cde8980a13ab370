/*
 * Unchecked exception with the four usual constructor forms. As a RuntimeException, callers need
 * not declare or catch it.
 */
package com.torlelin.cloudserver.api;

public class AppInstallSupportException extends RuntimeException {

    public AppInstallSupportException()
    {
    }

    public AppInstallSupportException(String message)
    {
        super(message);
    }

    public AppInstallSupportException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AppInstallSupportException(Throwable cause)
    {
        super(cause);
    }

}

/*
 * Lets upload failures be thrown as the HTTP client's protocol exception, carrying only a message.
 */
package com.torlelin.cloudagent.api;

import org.apache.http.client.ClientProtocolException;

public class FileUploadException extends ClientProtocolException {

    public FileUploadException(final String s) {
        super(s);
    }
}
